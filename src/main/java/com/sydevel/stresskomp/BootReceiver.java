/*
 * On each broadcast it receives, takes the MyApp application object from the context and has it
 * start the app's alarms.
 */
package com.sydevel.stresskomp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive( Context context, Intent intent ) 
	{
	    Log.d("BootReceiver", "Start alarms");  
	    MyApp appState = ((MyApp)context.getApplicationContext());
	    appState.StartAlarms(context);
	    Log.d("BootReceiver", "Started alarms");  
	}
}
