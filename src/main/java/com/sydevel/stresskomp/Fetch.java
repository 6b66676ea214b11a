/*
 * Runs one server request off the UI thread through MyApp.fetchXML, then hands the resulting
 * Document to a named callback on the thread that built the Fetch. One constructor takes an
 * activity and the other takes MyApp directly. Execute starts the worker, and the Finished
 * runnable routes the result by callback name.
 */
package com.sydevel.stresskomp;

import android.app.Activity;
import android.os.Handler;

import org.w3c.dom.Document;

public class Fetch
{
	String url = "";
	String QS = "";
	String CallbackFunction = "";
	MyApp appState = null;
	Activity CallbackClass = null;
	Document doc = null;
	Thread fetchThread = null;
	/**
	 * Bound to the constructing thread's looper, so a Fetch must be built on a thread that has
	 * one, such as the UI thread in HomeActivity; Finished runs there.
	 */
	Handler mHandler = new Handler();
	
	Fetch( String url, String QS, Activity CallbackClass, String CallbackFunction )
	{
		this.url = url;
		this.QS = QS;
		this.CallbackClass = CallbackClass;
		this.CallbackFunction = CallbackFunction;
	}
	
	Fetch( String url, String QS, MyApp CallbackClass, String CallbackFunction )
	{
		this.url = url;
		this.QS = QS;
		appState = CallbackClass;
		this.CallbackFunction = CallbackFunction;
	}
	
	void Execute()
	{
		fetchThread = new Thread(new FetchThread());
		fetchThread.start();
	}
	
	public class FetchThread implements Runnable 
	{
        public void run() 
        {
        	// With the activity constructor appState starts null and is taken from the activity
        	// here, so fetchXML always has a MyApp to run on.
        	if ( appState == null )
     			appState = ((MyApp)CallbackClass.getApplicationContext());
            doc = appState.fetchXML(url, QS);
            mHandler.postDelayed(Finished, 0);
        }
    }
	
    public Runnable Finished = new Runnable() 
    {
    	public void run() 
    	{
          	// Names match case-insensitively, and an empty or unknown name drops the result. The
          	// HomeActivity callbacks cast CallbackClass, so they need the activity constructor.
          	if ( !CallbackFunction.equalsIgnoreCase("") )
        	{
       			if ( CallbackFunction.equalsIgnoreCase("CallbackLogin") )
       			{
       				HomeActivity p = (HomeActivity)CallbackClass;
       				p.CallbackLogin(doc);
       			}
       			if ( CallbackFunction.equalsIgnoreCase("CallbackVerifyLogin") )
       			{
       				HomeActivity p = (HomeActivity)CallbackClass;
       				p.CallbackVerifyLogin(doc);
       			}
       			if ( CallbackFunction.equalsIgnoreCase("CallbackSaveStat") )
       			{
       				appState.CallbackSaveStat(doc);
       			}
       			if ( CallbackFunction.equalsIgnoreCase("CallbackGetPrograms") )
       			{
       				HomeActivity p = (HomeActivity)CallbackClass;
       				p.CallbackGetPrograms(doc);
       			}
        	}
    	}
    };
}
