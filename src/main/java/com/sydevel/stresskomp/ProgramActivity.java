/*
 * Shows the shared list of audio training programs and lets the user play, download or delete each
 * one. PopulateAudio builds one tappable block per active entry of appState.listStressFiles. A tap
 * goes through listAction, which either opens the player or, for a file not yet on the device,
 * opens AskDownload. AskDownload measures free space into FreeBytes, lets the user pick internal
 * or external storage, and starts a DownloadFile task with a progress dialog. DownloadDone and
 * DeleteFiles both reload the local list and rebuild the rows, so colours and tags stay in step
 * with appState.
 */
package com.sydevel.stresskomp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

public class ProgramActivity extends Activity
{
	/**
	 * Set in onCreate before any other lifecycle call, so onResume and onPause can dereference it
	 * without a null check.
	 */
	public MyApp appState = null; 
	/**
	 * Slot 0 holds internal and slot 1 external free bytes, matching the DownloadDir values in
	 * AskDownload. If a storage query fails, its slot keeps the value from an earlier dialog, or 0
	 * the first time.
	 */
	long [] FreeBytes = new long[2];
	ProgressDialog progressDialog = null;
	/**
	 * Created only when a download starts; the progress dialog's cancel button sets isCancelled on
	 * it.
	 */
	DownloadFile pDownloadFile = null;
	
	@Override
	public void onResume ()
	{
		super.onResume();
		Log.d("ProgramActivity", "onResume");
		appState.setAppActive();
		// Rebuilding on every resume picks up changes made elsewhere, such as a new
		// ActiveStressFile.
		PopulateAudio();
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		Log.d("ProgramActivity", "onPause");   
		appState.setAppInactive();
	}
	
	@Override
	public void onStop ()
	{
		super.onStop();
		Log.d("ProgramActivity", "onStop");   
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_program);
		Log.d("ProgramActivity", "onCreate");
		
		// The cast only succeeds when the application object is a MyApp; otherwise it throws
		// ClassCastException.
		appState = (MyApp)getApplicationContext();

		ImageView tabhome = (ImageView)findViewById(R.id.tabhome);
		tabhome.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v) 
            {
        		Intent intent = new Intent(ProgramActivity.this, HomeActivity.class);
				// REORDER_TO_FRONT brings an existing instance of the target activity forward
				// instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	startActivity(intent);
            }
        });

		ImageView tabplayer = (ImageView)findViewById(R.id.tabplayer);
		tabplayer.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v) 
            {
        		Intent intent = new Intent(ProgramActivity.this, PlayerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	startActivity(intent);
            }
        });

		ImageView tabreminders = (ImageView)findViewById(R.id.tabreminders);
		tabreminders.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v) 
            {
        		Intent intent = new Intent(ProgramActivity.this, RemindersActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	startActivity(intent);
            }
        });

		ImageView tababout = (ImageView)findViewById(R.id.tababout);
		tababout.setOnClickListener(new View.OnClickListener()
		{
            public void onClick(View v) 
            {
        		Intent intent = new Intent(ProgramActivity.this, AboutActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	startActivity(intent);
            }
        });
	}


	/**
	 * Rebuilds the whole list from scratch. Each entry becomes a nested TableLayout whose colour
	 * shows its state: green for the active file, grey when the file exists, reddish otherwise. A
	 * 2-pixel white separator follows each entry.
	 */
	void PopulateAudio()
	{
		appState.hasShownProgram = true;

		TableLayout pView = (TableLayout)findViewById(R.id.content);
		// Clearing first stops repeated calls from onResume, DownloadDone and DeleteFiles from
		// stacking duplicate rows.
		pView.removeAllViews();
		
		for (int i = 0 ; i < appState.listStressFiles.size() ; i++)
		{
			StressFile pFile = appState.listStressFiles.get(i);
			
			// Only active entries get a row. Hidden entries still use up their index, so
			// the visible rows can skip numbers.
			if (pFile.Status == StressFile.STATUS_ACTIVE)
			{
				TableLayout Container = new TableLayout(this);
				Container.setStretchAllColumns(true);   
				
				TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				Container.setLayoutParams(params);
				Container.setPadding(10, 2, 10, 2);
		
				if (appState.ActiveStressFile == i)
					Container.setBackgroundColor(0xff15a88b);		
				else
				{
					if (pFile.FileExists == StressFile.FILE_EXISTING)
						Container.setBackgroundColor(0xffdddddd);
					else
						Container.setBackgroundColor(0xffe5b8b8);
				}
				
				// The tag holds the index into listStressFiles as a string, and both click
				// handlers parse it back. An index stays valid only until the list changes without
				// a rebuild, so every reload here is followed by PopulateAudio.
				Container.setTag(""+i);
				Container.setOnClickListener(new View.OnClickListener() 
				{
		            public void onClick(View v) 
		            {
		            	listAction(v);
		            }
		        });
				
				// Long tap to ask for deletion
				Container.setOnLongClickListener(new View.OnLongClickListener() 
				{
		             @Override
		             public boolean onLongClick(View v) 
		             {
		            	 // Returns true only for non-internal files that exist, which consumes the
		            	 // press and shows the delete prompt. In all other cases it returns false,
		            	 // so releasing the finger is treated as a normal tap.
		            	 int ProgramNum = Integer.parseInt(v.getTag().toString());
		         		 StressFile pFile = appState.listStressFiles.get(ProgramNum); 
		         		 if ((pFile.Internal == 0) && (pFile.FileExists == StressFile.FILE_EXISTING))
		         		 {
		         			 AskDelete(pFile);
		         			 return true;
		         		 }
		                 return false;
		             }
		         });

				pView.addView(Container);
				// getDimension returns pixels, so dividing by density turns the value back into dp
				// for setTextSize, which uses sp. For example, 18dp at density 2.0 gives 36px, and
				// 36 / 2 = 18.
				float scaleRatio = getResources().getDisplayMetrics().density; 

				// Add title
				TextView Title = new TextView(this);
	            // The title is added straight to the container so it fills its own row, while Info
	            // and Length share TR1 with Length right-aligned.
	            Container.addView(Title);
				Title.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				Title.setTextSize((getResources().getDimension(R.dimen.programheader)/ scaleRatio));
				Title.setTextColor(0xff000000);				
				Title.setTypeface(null, Typeface.BOLD);
				Title.setText(pFile.Title);
				
				TableRow TR1 = new TableRow(this);
				Container.addView(TR1);
				TR1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
									
				// Add info
				TextView Info = new TextView(this);
				TR1.addView(Info);
				Info.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				Info.setTextSize((getResources().getDimension(R.dimen.programinfo)/ scaleRatio));
				Info.setTextColor(0xff000000);		
				Info.setText(pFile.Info);

				// Add length
				TextView Length = new TextView(this);
				TR1.addView(Length);
				Length.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				Length.setTextSize((getResources().getDimension(R.dimen.programlength)/ scaleRatio));
				Length.setTextColor(0xff000000);	
				Length.setGravity(Gravity.RIGHT);
				Length.setText(appState.GetFormattedTime(pFile.AudioLength));

				// Add delimiter
				TextView Delimiter = new TextView(this);
				// Added to pView, not to the container, so the separator sits between entries and
				// gets no click handlers.
				pView.addView(Delimiter);
				TableRow.LayoutParams params1 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 2);
				Delimiter.setLayoutParams(params1);
				Delimiter.setBackgroundColor(0xffffffff);
			}
		}
	}
		
	void listAction(View v)
	{
		Log.d("ProgramActivity","listAction tag=" + v.getTag());
		
		// A MemberID of -1 blocks both playing and downloading.
		if (appState.MemberID == -1)
			// User is not verified
			appState.ShowAlert(this, "Du är inte verifierad", "Du måste verifiera dig innan du kan spela upp något mentalt träningsprogram");
		else
		{
			// User is verified
			int ProgramNum = Integer.parseInt(v.getTag().toString());
			StressFile pFile = appState.listStressFiles.get(ProgramNum); 
			
			// Only FILE_NOTEXISTS leads to the download dialog; any other FileExists value goes to
			// the player.
			if (pFile.FileExists == StressFile.FILE_NOTEXISTS)
				AskDownload(pFile);
			else
			{
				// Setting the shared index first also makes PopulateAudio highlight this entry
				// when the list is rebuilt.
				appState.ActiveStressFile = Integer.parseInt(v.getTag().toString());
				Intent intent = new Intent(ProgramActivity.this, PlayerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}		
		}
	}


	/**
	 * Builds the download dialog from a layout whose texts contain a %1 placeholder. The
	 * placeholder is replaced with bold HTML for the title and the formatted size. Each storage
	 * option becomes visible only if its free space could be read, so an unreadable store can't be
	 * picked.
	 */
	void AskDownload(StressFile pFile)
	{
		Log.d("ProgramActivity","File id " + pFile.ProgramID + " not exists");

		final Dialog p = new Dialog(this);
		p.setContentView(R.layout.downloaddialog);
		p.setTitle(getResources().getString(R.string.download_title));
		p.getWindow().setTitleColor(getResources().getColor(R.color.titletextcolor));		
		p.setCancelable(true);

		TextView T1 = (TextView) p.findViewById(R.id.downloadtext1);
		T1.setText(Html.fromHtml(T1.getText().toString().replaceAll("%1", "<B>" + pFile.Title + "</B>")));

		TextView T2 = (TextView) p.findViewById(R.id.downloadtext2);		
		T2.setText(Html.fromHtml(T2.getText().toString().replaceAll("%1", "<B>" + Formatter.formatFileSize(this, pFile.AudioSize) + "</B>")));					
				
		// Hide radio buttons until we've checked space left
		p.findViewById(R.id.storageI).setVisibility(View.GONE);
		p.findViewById(R.id.storageE).setVisibility(View.GONE);
		
		// Check internal storage
		try
		{
			StatFs stat = new StatFs(appState.InternalCacheDir);
			@SuppressLint("NewApi")
			long blockSize = stat.getBlockSize();
			@SuppressLint("NewApi")
			long availableBlocks = stat.getAvailableBlocks();
			// Both factors are held as long before multiplying, so large volumes don't overflow
			// int. For example, 4096 × 1,000,000 = 4,096,000,000, which is above the int maximum.
			FreeBytes[0] = (blockSize) * availableBlocks;
			String	FreeI = Formatter.formatFileSize(this, (blockSize) * availableBlocks);		

			RadioButton btn = (RadioButton) p.findViewById(R.id.storageI);		
			btn.setText(btn.getText().toString() + " (Ledigt: " + FreeI + ")");
			btn.setVisibility(View.VISIBLE);
		}
	    catch (Exception ex)
	    {
			// The internal radio button stays hidden, so it can't be checked and FreeBytes[0] is
			// never consulted.
			Log.d("ProgramActivity","Couldn't get internal storage left");
	    }

		// Check external storage
		// Get free space on external storage
	    try
	    {
			String state = Environment.getExternalStorageState();
		    // External space is only queried when storage is mounted; otherwise its option stays
		    // hidden.
		    if (Environment.MEDIA_MOUNTED.equals(state))
			{
		    	// Mount ok
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				@SuppressLint("NewApi")
				long blockSize = stat.getBlockSize();
				@SuppressLint("NewApi")
				long availableBlocks = stat.getAvailableBlocks();
				FreeBytes[1] = (blockSize) * availableBlocks;
				String	FreeE = Formatter.formatFileSize(this, (blockSize) * availableBlocks);		

				RadioButton btn = (RadioButton) p.findViewById(R.id.storageE);		
				btn.setText(btn.getText().toString() + " (Ledigt: " + FreeE + ")");
				btn.setVisibility(View.VISIBLE);
		    }
	    }
	    catch (Exception ex)
	    {
			Log.d("ProgramActivity","Couldn't get external storage left");
	    }

		// Set cancel button
		Button cancel_button = (Button) p.findViewById(R.id.cancel);
		cancel_button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				p.dismiss();  
			}
		});
		
		// Set download button
		Button download_button = (Button) p.findViewById(R.id.submit);
		download_button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Find which alternative was chosen (internal = 0, external = 1)
				int DownloadDir = -1;
				// DownloadDir stays -1 when neither button is checked, including when both options
				// are hidden.
				if (((RadioButton) p.findViewById(R.id.storageI)).isChecked()) DownloadDir = 0; 
				if (((RadioButton) p.findViewById(R.id.storageE)).isChecked()) DownloadDir = 1;
				
				// Compose destination file name
				String DestPath = "";
				if (DownloadDir == 0) DestPath = appState.InternalCacheDir + "/" + pFile.FileName;
				if (DownloadDir == 1) DestPath = appState.ExternalCacheDir + "/" + pFile.FileName;
				
				// Check if we have chosen an alternative and have enough storage space
				String strTitle = "";
				String strInfo = "";

				if (DownloadDir == -1)
				{
					strTitle = "Inget val gjort";
					strInfo = "Du måste välja en lagringsplats";
				}
				else if (pFile.AudioSize > FreeBytes[DownloadDir])
				{
					strTitle = "Otillräckligt med plats";
					strInfo = "Du kan inte ladda ner träningsprogrammet till den lagringsplatsen";
				}
								
				// A title is set only when a check failed; the download dialog then stays open so
				// the user can choose again.
				if (strTitle != "")
				{
					AlertDialog alertDialog = new AlertDialog.Builder(ProgramActivity.this).create();
					alertDialog.setTitle(strTitle);
					alertDialog.setMessage(strInfo);
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							alertDialog.dismiss();
						}
					});
					alertDialog.setIcon(R.drawable.icon);
					alertDialog.show();
				}
				else
				{
					// We are ready to download
					p.dismiss();

					// Start download
					progressDialog = new ProgressDialog(ProgramActivity.this);
					progressDialog.setMessage("Laddar ner " + pFile.Title + " (" + Formatter.formatFileSize(ProgramActivity.this, pFile.AudioSize) + "). Vänta...");
					progressDialog.setIndeterminate(false);
					// The bar's maximum is the file size in bytes, so the task's progress updates
					// are expected in bytes.
					progressDialog.setMax(pFile.AudioSize);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setCancelable(true);
					progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,"Avbryt",  new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Cancel pressed - cancel download
							pDownloadFile.isCancelled = true; 
						}
					});	
					// The dialog is shown before the task is created, but its button can only
					// reach pDownloadFile once the assignment below has run.
					progressDialog.show();

					// The task gets the dialog, destination path, file entry and this activity, so
					// it can update progress and report back.
					pDownloadFile = new DownloadFile();
					pDownloadFile.pDialog = progressDialog;
					pDownloadFile.appState = appState;
					pDownloadFile.DestPath = DestPath;
					pDownloadFile.pProgramActivity = ProgramActivity.this;
					pDownloadFile.pFile = pFile;
					pDownloadFile.execute();			
				}

			}
		});	
		p.show(); 
	}
	
	
	/**
	 * Reloads the program list from local storage and rebuilds the rows, so the new file's state
	 * and colour show.
	 */
	public void DownloadDone()
	{
		appState.LoadLocalProgramList();
		PopulateAudio();		
	}
	
	
	/**
	 * Only reached from the long-press handler, which has already checked that the file is
	 * non-internal and present.
	 */
	void AskDelete(final StressFile pFile)
	{
		// Ask if we want to delete the program from device
		final AlertDialog alertDialog = new AlertDialog.Builder(ProgramActivity.this).create();
		alertDialog.setTitle("Radera Träningsprogram");
		alertDialog.setMessage("Vill du radera " + pFile.Title + " från din enhet och möjliggöra ny nedladdning?");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ja", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				alertDialog.dismiss();
				DeleteFiles(pFile);
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Nej", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				alertDialog.dismiss();
			}
		});
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.show();			
	}
	
	/**
	 * Tries the internal path and, if mounted, the external one, because the chosen storage isn't
	 * recorded on the entry. File.delete returns false for a missing file, and the result is only
	 * logged.
	 */
	void DeleteFiles(StressFile pFile)
	{
		Log.d("ProgramActivity","Deleting internal " + pFile.FileName);
		String DestPath;
		DestPath = appState.InternalCacheDir + "/" + pFile.FileName;
		File file = new File(DestPath);
		Boolean result = file.delete();
		Log.d("ProgramActivity","Delete " + result);
		
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state))
		{
			Log.d("ProgramActivity","Deleting external " + pFile.FileName);
			DestPath = appState.ExternalCacheDir + "/" + pFile.FileName;
			File file1 = new File(DestPath);
			result = file1.delete();
			Log.d("ProgramActivity","Delete " + result);
	    }
		
		// Reloading before rebuilding lets the rows and their index tags reflect the deleted file.
		appState.LoadLocalProgramList();
		PopulateAudio();		
	}	
 }
