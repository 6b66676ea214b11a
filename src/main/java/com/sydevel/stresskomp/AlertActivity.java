/*
 * Shows a reminder dialog with the notification sound, but only when none of the app's own screens
 * is in the foreground. Every onResume runs DisplayAlert, which reads the active flag that the
 * other activities set in onResume and clear in onPause. It finishes at once when that flag is set
 * or when a dialog is already up. The Yes button brings HomeActivity forward, while No leaves the
 * app for the device home screen.
 */
package com.sydevel.stresskomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class AlertActivity extends Activity 
{
	public MyApp appState = null;
	/**
	 * True from showing the dialog until one of its buttons is pressed; stops a second dialog if
	 * the activity resumes meanwhile.
	 */
	Boolean isVisible = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        appState = ((MyApp)getApplicationContext());
    }

	@Override
	public void onPause()
	{
	    super.onPause(); 
	    
	    appState.setAppInactive();
	}

	@Override
	public void onStop()
	{
	    super.onStop(); 
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
	    DisplayAlert();
	}

	void DisplayAlert()
	{
		if ( appState.getAppActive() ) 
		{
			Log.d("AlertActivity", "Not displaying alert dialog. App active");
			appState.setAppActive();
			
			finish();
			return;
		}
		
		Log.d("AlertActivity", "isActive=" + appState.getAppActive());
		if ( isVisible )
		{
			Log.d("AlertActivity", "Not displaying alert dialog. Already visible");
			appState.setAppActive();
			
			finish();
			return;
		}

		Log.d("AlertActivity", "Display alert dialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Stresskompetens");
		// setCancelable(false) keeps the back key from closing the dialog, so the buttons, which
		// reset isVisible, are the only way out.
		builder.setMessage("Dags för Stresskompetens och din återhämtningsstund?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				Intent mainIntent = new Intent(AlertActivity.this, HomeActivity.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    AlertActivity.this.startActivity(mainIntent);
			    
				dialog.dismiss();
				isVisible = false;
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();

				Intent mainIntent = new Intent(Intent.ACTION_MAIN);
				mainIntent.addCategory(Intent.CATEGORY_HOME);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Starts the launcher in its own task, moving the app to the background; this
				// activity is not finished here.
				AlertActivity.this.startActivity(mainIntent);
				
				isVisible = false;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		isVisible = true;
		
		appState.setAppActive();
	    
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), notification);
		// create() returns null when the sound can't be loaded
		if ( mp != null )
		{
			// The player is a local, so this completion listener is the only place it gets
			// released once the sound has played.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer player)
				{
					player.release();
				}
			});
			mp.start();
		}
	}

}
