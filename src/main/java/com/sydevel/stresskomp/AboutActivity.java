/*
 * Shows the about screen with the app version in its header, lets the user jump to the other tab
 * screens, and offers a hidden logout through a long press on the logo. Tab taps reuse any open
 * instance of the target screen instead of stacking a new one. onResume and onPause raise and
 * lower the shared active flag in MyApp, which AlertActivity reads to decide whether a reminder
 * may appear. Logout wipes the member fields in MyApp and in the default preferences at once. The
 * posted DoLogout runnable then returns to HomeActivity two seconds later.
 */
package com.sydevel.stresskomp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends Activity 
{
	/**
	 * Set in onCreate, which always runs before onResume and onPause, so the lifecycle methods can
	 * use it without a null check.
	 */
	public MyApp appState = null;
	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as DoLogout,
	 * run on the UI thread.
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
	public void onStop()
	{
	    super.onStop(); 
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        appState = ((MyApp)getApplicationContext());
        
        TextView lblHeader = (TextView) findViewById(R.id.lblHeader);
        lblHeader.setText("  Stresskomp v" + appState.getVersionName());
        
        ImageView imgHome = (ImageView)findViewById(R.id.tabhome);
        imgHome.setOnClickListener( new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		Intent mainIntent = new Intent(AboutActivity.this, HomeActivity.class);
        	    // REORDER_TO_FRONT brings an already open HomeActivity forward instead of creating
        	    // a second one, and NO_ANIMATION makes the switch look like a tab change.
        	    mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	    AboutActivity.this.startActivity(mainIntent);
        	}
        });

        ImageView imgProgram = (ImageView)findViewById(R.id.tabprogram);
        imgProgram.setOnClickListener( new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		Intent mainIntent = new Intent(AboutActivity.this, ProgramActivity.class);
        		mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	    AboutActivity.this.startActivity(mainIntent);
        	}
        });
        
        ImageView imgPlayer = (ImageView)findViewById(R.id.tabplayer);
        imgPlayer.setOnClickListener( new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		Intent mainIntent = new Intent(AboutActivity.this, PlayerActivity.class);
        		mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	    AboutActivity.this.startActivity(mainIntent);
        	}
        });

        ImageView imgReminders = (ImageView)findViewById(R.id.tabreminders);
        imgReminders.setOnClickListener( new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		Intent mainIntent = new Intent(AboutActivity.this, RemindersActivity.class);
        		mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	    AboutActivity.this.startActivity(mainIntent);
        	}
        });
        
        ImageView imgLogo = (ImageView)findViewById(R.id.imageLogo);
        imgLogo.setOnLongClickListener( new View.OnLongClickListener() 
        {
			@Override
            public boolean onLongClick(View v) 
			{
				// Returning true consumes the long press so no ordinary click follows it.
				btnActionReset();
        		return true;
            }
        });
        
    }
	
	void btnActionReset()
	{
		// -1 marks no logged-in member, so a long press while logged out shows nothing and
		// schedules no navigation.
		if ( appState.MemberID != -1 )
		{
			Toast pToast = Toast.makeText(this, "Loggar ut...", Toast.LENGTH_LONG);
			pToast.show();
			// Only the navigation waits 2000 ms; the clearing below runs at once, so the stored
			// login is already gone when DoLogout fires.
			pTimer.postDelayed(DoLogout, 2000);
			
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// Each field is reset in MyApp and written under its preference key, keeping memory
			// and storage in step; commit() writes before returning.
			appState.MemberID = -1;
			appState.SessionID = -1;
			appState.Password = "";
			appState.Fname = "";
			appState.Lname = "";
			appState.Email = "";
			e.putInt("memberid", appState.MemberID);
			e.putInt("sessionid", appState.SessionID);
			e.putString("password", appState.Password);
			e.putString("fname", appState.Fname);
			e.putString("lname", appState.Lname);
			e.putString("email", appState.Email);
			e.commit();
		}
	}
	
    private Runnable DoLogout = new Runnable() 
    {
		@Override
		public void run() 
		{
			pTimer.removeCallbacks(DoLogout);
			
    		// HomeActivity's onStart calls RedrawView, which now sees MemberID -1 and shows the
    		// login form.
    		Intent mainIntent = new Intent(AboutActivity.this, HomeActivity.class);
    		mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	    AboutActivity.this.startActivity(mainIntent);
		}
    }; 

}
