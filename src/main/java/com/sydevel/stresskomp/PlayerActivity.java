/*
 * Plays the chosen audio program through one MediaPlayer kept in the shared MyApp state, so
 * playback outlives this screen and other activities can choose which file plays next. onStart
 * compares ActiveStressFile with CurrentStressFile and either loads and starts a new file or
 * restores the display for the current one. clickPlay toggles play and pause, uses the button
 * label as the current mode, and records a stat for each change. The UpdateTime runnable, posted
 * on pTimer, moves the time label and slider every 500 ms. It raises the shared isUpdatingSlider
 * flag around its own slider writes so the seek listener ignores them; slider values are whole
 * seconds, the player works in milliseconds.
 */
package com.sydevel.stresskomp;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class PlayerActivity extends Activity {

	/**
	 * Shared application object holding the player, the playing flag, the slider guard and the
	 * file list that every method here reads.
	 */
	MyApp appState;
	TextView lblStressName;
	TextView lblCurrentTime;
	TextView lblTotalTime;
	Button btnPlay;
	SeekBar pSlider;
	/**
	 * Created with no looper argument, so it posts UpdateTime to the thread that builds the
	 * activity.
	 */
	Handler pTimer = new Handler();
	
	@Override
	public void onResume()
	{
		super.onResume();
		appState.setAppActive();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		appState.setAppInactive();
		
	}

    @Override
    public void onStop() {
        super.onStop();
        // Stops the refresh loop while the screen is hidden; onStart restarts it through
        // continuePlay or clickPlay when a file is selected.
        pTimer.removeCallbacks(UpdateTime);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		
		Log.d("PlayerActivity", "onCreate");
		
        appState = ((MyApp) getApplicationContext());
        
        // Starts raised, so slider changes before the first timer tick or a pause neither seek nor
        // pause the player.
        appState.isUpdatingSlider=true;
        
        ImageView imgTabHome = (ImageView) findViewById(R.id.tabhome);
        // Each tab brings an existing instance of its activity to the front without animation
        // instead of stacking a new one, and nothing here stops the player.
        imgTabHome.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(PlayerActivity.this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
        });

        ImageView imgTabProgram = (ImageView) findViewById(R.id.tabprogram);
        imgTabProgram.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(PlayerActivity.this, ProgramActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);

			}
        });        
        
        ImageView imgTabReminders = (ImageView) findViewById(R.id.tabreminders);
        imgTabReminders.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(PlayerActivity.this, RemindersActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
        });
        
        ImageView imgTabAbout = (ImageView) findViewById(R.id.tababout);
        imgTabAbout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(PlayerActivity.this, AboutActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
        });
        
        
        lblStressName=(TextView) findViewById(R.id.lblStressName);
        lblCurrentTime=(TextView) findViewById(R.id.lblCurrentTime);
        lblTotalTime=(TextView) findViewById(R.id.lblTotalTime);
        btnPlay=(Button) findViewById(R.id.btnPlay);
        pSlider=(SeekBar) findViewById(R.id.slider);
        
        btnPlay.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				clickPlay();
			}
        });        

		pSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				Log.d("PlayerActivity", "SeekBarChangedListener");
				Log.d("PlayerActivity", "isUpdatingSlider="+appState.isUpdatingSlider);
				// Writes made by UpdateTime are skipped through the guard; other changes seek the
				// player, e.g. progress 90 seeks to 90000 ms.
				if (!appState.isUpdatingSlider && appState.pAudioPlayer!=null) {
					Log.d("PlayerActivity", "SeekBarChanged");
					int sec = pSlider.getProgress();
					appState.pAudioPlayer.seekTo(sec*1000);
					
					
					// While paused the timer has been removed, so the label must be updated here.
					if (!appState.isPlaying) {
						lblCurrentTime.setText(appState.GetFormattedTime(sec));
					}
				}
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.d("PlayerActivity", "SeekBarTouch");
				Log.d("PlayerActivity", "isUpdatingSlider="+appState.isUpdatingSlider);
				// Pausing during the drag keeps playback from advancing between seeks;
				// onStopTrackingTouch resumes it.
				if (!appState.isUpdatingSlider && appState.pAudioPlayer!=null) {
					appState.pAudioPlayer.pause();
				}
			}
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("PlayerActivity", "SeekBarTouchUp");
				Log.d("PlayerActivity", "isUpdatingSlider="+appState.isUpdatingSlider);
				if (!appState.isUpdatingSlider)
				{
					// With no file chosen the slider snaps back to zero; otherwise playback
					// resumes only if it was playing before the drag.
					if (appState.CurrentStressFile==-1) 
					{
						pSlider.setProgress(0);
					}
					else if (appState.pAudioPlayer!=null && appState.isPlaying) appState.pAudioPlayer.start();					
				}
			}
		});     

	}

	// Refreshes the time label and slider every 500 ms
	private Runnable UpdateTime = new Runnable()
	{
		public void run() {

			// Clears any pending copy first, since continuePlay and clickPlay can both post it, so
			// only one refresh chain runs.
			pTimer.removeCallbacks(UpdateTime);
			
			if (appState.pAudioPlayer != null)
			{
				// Milliseconds are truncated to whole seconds, e.g. 125900 gives 125, matching the
				// slider scale set in updateInfo.
				int sec = appState.pAudioPlayer.getCurrentPosition() / 1000;
				lblCurrentTime.setText(appState.GetFormattedTime(sec));
				
				// Raised around this write so onProgressChanged does not seek to the position just
				// read; lowering it afterwards lets user drags seek.
				appState.isUpdatingSlider=true;
				pSlider.setProgress(sec);
				appState.isUpdatingSlider=false;
				
				appState.pAudioPlayer.isPlaying();
			}
			
			// Reposting forms the loop, which ends only through removeCallbacks in onStop or the
			// pause branch of clickPlay.
			pTimer.postDelayed(UpdateTime, 500);
		}
	};	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		Log.d("PlayerActivity", "onStart");
		// A different file was chosen elsewhere: load it and force the label to Spela so clickPlay
		// takes its play branch and starts it.
		if (appState.ActiveStressFile != appState.CurrentStressFile && appState.ActiveStressFile != -1) 
		{
			appState.CurrentStressFile = appState.ActiveStressFile;
			LoadFile();
			btnPlay.setText("Spela");
			clickPlay();
		}
		else if (appState.CurrentStressFile!=-1)
		{
			updateInfo();
			continuePlay();
		}
	}
	
	
	/**
	 * Replaces the shared player with one for CurrentStressFile, which must be a valid index into
	 * listStressFiles; the old player is stopped and released first.
	 */
	void LoadFile()
	{
		StressFile pFile = appState.listStressFiles.get(appState.CurrentStressFile);
		
		if (appState.pAudioPlayer!=null)
		{
			appState.pAudioPlayer.stop();
			appState.pAudioPlayer.release();			
		}
		
		
		try {
			
	    	String Path = ""; 
	    	// A bundled file plays a raw resource looked up by short name; internal and external
	    	// files build a path under the internal or external cache directory.
	    	if (pFile.Storage==StressFile.STORAGE_BUNDLED)
	    	{
	    		int resID=getResources().getIdentifier(pFile.FileNameShort, "raw", getPackageName());   
	    		appState.pAudioPlayer = MediaPlayer.create(PlayerActivity.this, resID);
	    	}
	    	else
	    	{
	    		if (pFile.Storage==StressFile.STORAGE_INTERNAL) Path = appState.InternalCacheDir;
	    		if (pFile.Storage==StressFile.STORAGE_EXTERNAL) Path = appState.ExternalCacheDir;
	    		Path+="/"+pFile.FileName;

				appState.pAudioPlayer = MediaPlayer.create(PlayerActivity.this, Uri.parse(Path));
	    	}
		} catch (Exception e) {
			Log.d("PlayerActivity", "LoadFile "+e.getMessage());
			// On failure the player is left null, and the null checks elsewhere then skip
			// playback.
			if (appState.pAudioPlayer != null) appState.pAudioPlayer.release();
			appState.pAudioPlayer = null;
		}
		
		if (appState.pAudioPlayer != null)
		{
			Log.d("PlayerActivity", "Adding completionlistener");
			
			// At the end clickPlay takes its pause branch, since the label reads Stoppa while
			// playing, which stops the timer and logs a stop stat; then position and display
			// rewind to zero.
			appState.pAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer arg0) {
					Log.d("PlayerActivity", "Media completed");
					clickPlay();
					appState.pAudioPlayer.seekTo(0);
					lblCurrentTime.setText(appState.GetFormattedTime(0));
					pSlider.setProgress(0);
					
					
				}
				
			});
		}
		
		
		updateInfo();
	    
        
		
	}
	
	/**
	 * Slider max is AudioLength in seconds, e.g. 300 gives a range of 0 to 300; the current-time
	 * label resets to 0:00 whatever the position, and continuePlay corrects it.
	 */
	void updateInfo()
	{
		StressFile pFile = appState.listStressFiles.get(appState.CurrentStressFile);
		lblStressName.setText(pFile.Title);
		
		lblCurrentTime.setText("0:00");
		lblTotalTime.setText(appState.GetFormattedTime(pFile.AudioLength));
		
		pSlider.setMax(pFile.AudioLength);
		
	}
	
	/**
	 * Restores the display on return: restarts the timer even while paused, sets the label from
	 * isPlaying, and moves slider and time label to the player's position.
	 */
	void continuePlay()
	{
		pTimer.postDelayed(UpdateTime, 500);
   		if (appState.isPlaying) btnPlay.setText("Stoppa"); else btnPlay.setText("Spela");
		if (appState.pAudioPlayer != null)
		{
			int sec = appState.pAudioPlayer.getCurrentPosition() / 1000;
			lblCurrentTime.setText(appState.GetFormattedTime(sec));
			pSlider.setProgress(sec);
		}
		
	}
	
	/**
	 * Mode comes from the button label, not the player: Spela means start, anything else means
	 * pause. sec is read before either action so the stat records where play began or stopped.
	 */
	void clickPlay()
	{
		
		if (appState.CurrentStressFile==-1) {
			appState.ShowAlert(PlayerActivity.this, "Inget program valt", "Du m\u00e5ste v\u00e4lja ett mentalt tr\u00e4ningsprogram under fliken Program f\u00f6rst");
		}
		else
		{
			int sec = 0;
			if (appState.pAudioPlayer!=null) sec = appState.pAudioPlayer.getCurrentPosition() / 1000;
			
			if (btnPlay.getText().toString().equalsIgnoreCase("Spela") )
    		{
    			// spela upp
    			if (appState.pAudioPlayer!=null)
    			{

    				// Start only if not already running; timer, label, flag and stat are updated
    				// either way.
    				if (!appState.pAudioPlayer.isPlaying())
    				{
        				appState.pAudioPlayer.start();
    				}
    				
    				pTimer.postDelayed(UpdateTime, 500);
    				
    				
    				btnPlay.setText("Stoppa");
    				appState.isPlaying=true;
    				
    				
    				StressFile pFile = appState.listStressFiles.get(appState.CurrentStressFile);
    				appState.SaveStat(MyApp.STATTYPE_SOUNDPLAY,  pFile.ProgramID, sec);
    				
    				
    				// Stays raised until the first UpdateTime tick lowers it, so drags in that
    				// first half second are ignored.
    				appState.isUpdatingSlider=true;
    			}
    		}
    		else
    		{
    			// pausa
    			if (appState.pAudioPlayer!=null)
    			{
        			appState.pAudioPlayer.pause();
    				pTimer.removeCallbacks(UpdateTime);
    				
    				btnPlay.setText("Spela");
    				appState.isPlaying=false;
    				// Lowered so drags while paused seek directly, with onProgressChanged updating
    				// the label.
    				appState.isUpdatingSlider=false;

    				StressFile pFile = appState.listStressFiles.get(appState.CurrentStressFile);
    				appState.SaveStat(MyApp.STATTYPE_SOUNDSTOP,  pFile.ProgramID, sec);
    				
    			}
    		}			
			
		} 		
	}
}
