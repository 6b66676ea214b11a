/*
 * Serves as the start and login screen and keeps the stored login checked against the server.
 * onCreate initialises MyApp, and onStart redraws the screen: with no member stored it shows the
 * login form, otherwise a welcome text plus either a login check or an app-start stat. A login
 * goes through btnActionLogin, a Fetch to login.php and CallbackLogin, which stores session and
 * member data in MyApp and the default preferences, then loads the program list.
 * CallbackVerifyLogin logs the member out only for a disabled account. CallbackGetPrograms caches
 * the fetched list as a file before MyApp reloads it, and all callbacks arrive on the UI thread
 * through Fetch.
 */
package com.sydevel.stresskomp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HomeActivity extends Activity 
{
	public MyApp appState = null;
	TextView lblInfoText , lblEmail , lblPassword;
	EditText txtEmail , txtPassword;
	Button btnCancel , btnLogin;
	Boolean HideKeyboard = false;
	/**
	 * Kept so CallbackLogin can cancel the long logging-in toast as soon as the server answers.
	 */
	Toast pToast = null;
	
	@Override
	public void onResume()
	{
	    super.onResume(); 
	    Log.d("HomeActivity", "onResume");  

	    // Raises the shared flag that AlertActivity checks, so no reminder dialog appears over
	    // this screen.
	    appState.setAppActive();
	}

	@Override
	public void onPause()
	{
	    super.onPause(); 
	    Log.d("HomeActivity", "onPause");  
	    
	    appState.setAppInactive();
	}

	@Override
	public void onStop()
	{
	    super.onStop(); 
	    Log.d("HomeActivity", "onStop");  
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Log.d("HomeActivity", "onCreate");  
        
        appState = ((MyApp)getApplicationContext());
        // Init runs only while isStarted is false, and since the flag lives in MyApp rather than
        // in this activity, re-creating HomeActivity does not repeat it.
        if ( !appState.isStarted )
        {
        	appState.Init(this);
        	appState.isStarted = true;
        }
        
        appState.setAppActive();
        
        ImageView imgProgram = (ImageView)findViewById(R.id.tabprogram);
        imgProgram.setOnClickListener( new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		Intent mainIntent = new Intent(HomeActivity.this, ProgramActivity.class);
        	    // Same flags as every tab: reuse an open instance of the target screen and switch
        	    // without animation.
        	    mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	    HomeActivity.this.startActivity(mainIntent);
        	}
        });

        ImageView imgPlayer = (ImageView)findViewById(R.id.tabplayer);
        imgPlayer.setOnClickListener( new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		Intent mainIntent = new Intent(HomeActivity.this, PlayerActivity.class);
        		mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	    HomeActivity.this.startActivity(mainIntent);
        	}
        });

        ImageView imgReminders = (ImageView)findViewById(R.id.tabreminders);
        imgReminders.setOnClickListener( new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		Intent mainIntent = new Intent(HomeActivity.this, RemindersActivity.class);
        		mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	    HomeActivity.this.startActivity(mainIntent);
        	}
        });

        ImageView imgAbout = (ImageView)findViewById(R.id.tababout);
        imgAbout.setOnClickListener( new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		Intent mainIntent = new Intent(HomeActivity.this, AboutActivity.class);
        		mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	    HomeActivity.this.startActivity(mainIntent);
        	}
        });
        
        lblInfoText = (TextView)findViewById(R.id.lblInfoText);
        lblEmail = (TextView)findViewById(R.id.lblEmail);
        lblPassword = (TextView)findViewById(R.id.lblPassword);
        txtEmail = (EditText)findViewById(R.id.txtEmail);
        txtPassword = (EditText)findViewById(R.id.txtPassword);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnLogin = (Button)findViewById(R.id.btnLogin);
        
        btnCancel.setOnClickListener( new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		btnActionCancel();
        	}
        });

        btnLogin.setOnClickListener( new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		btnActionLogin();
        	}
        });
    }
	
	@Override
    protected void onStart()
    {
    	super.onStart();

    	// Runs on every start, including a return from another tab, so the screen always follows
    	// the current MemberID and a logged-in member's session is rechecked each time.
    	RedrawView();
    }

	void RedrawView()
	{
		// -1 is the no-member value that both logout paths store.
		if ( appState.MemberID == -1 )
		{
			lblInfoText.setText("Välkommen till Stresskompetens!\n\nDen här första gången så måste du verifiera dig mot vår server. Ange därför din epostadress och lösenord nedan. Om du inte har några inloggningsuppgifter eller har glömt bort dem, kontakta oss på info@support.example");
			
			// Cleared so earlier input never stays in the fields after a logout.
			txtEmail.setText("");
			txtPassword.setText("");
			
			lblEmail.setVisibility(View.VISIBLE);
			lblPassword.setVisibility(View.VISIBLE);
			btnLogin.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
			txtEmail.setVisibility(View.VISIBLE);
			txtPassword.setVisibility(View.VISIBLE);
		}
		else
		{
			lblEmail.setVisibility(View.GONE);
			lblPassword.setVisibility(View.GONE);
			btnLogin.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
			txtEmail.setVisibility(View.GONE);
			txtPassword.setVisibility(View.GONE);
			
			lblInfoText.setText("Välkommen tillbaka till Stresskompetens och din återhämtningsstund!\n\nVälj ditt mentala träningsprogram genom att klicka på Program nedan.");
			
			// Right after a login the server has just accepted the session, so this logs an
			// app-start stat instead of verifying. CallbackLogin sets JustLoggedIn before calling
			// here, and the reset below makes the next start verify again.
			if ( appState.JustLoggedIn == false )
			{
				String QS = "memberid=" + appState.MemberID + "&sessionid=" + appState.SessionID + "&type=2&data=0&extra=0";
				Fetch f = new Fetch("verifylogin.php", QS, this, "CallbackVerifyLogin");  
				f.Execute();
			}
			else
				appState.SaveStat(MyApp.STATTYPE_APPSTART, 0, 0);
			
			appState.JustLoggedIn = false;
		}
	}
	
	void btnActionLogin()
	{
		String Email = txtEmail.getText().toString();

		String Password = txtPassword.getText().toString();

		// Checks run in order, and the first failure shows an alert and sends nothing; a
		// four-character password such as abcd is rejected.
		if ( appState.ValidateEmail(Email) == false )
			appState.ShowAlert(this, "Fel", "Du måste ange en giltig epostadress");
		else if ( Password.length() < 5 )
			appState.ShowAlert(this, "Fel", "Ditt lösenord måste bestå av minst 5 tecken");
		else
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
		
			// The hash, not the typed password, is kept in MyApp, sent to the server and later
			// saved; Email is stored now so CallbackLogin can persist it.
			appState.Password = appState.HashString(Password);
			appState.Email = Email;
			pToast = Toast.makeText(this, "Loggar in...", Toast.LENGTH_LONG);
			pToast.show();
	
			String QS = "email=" + Email + "&password=" + appState.Password;  
			Fetch f = new Fetch("login.php", QS, this, "CallbackLogin");  
			f.Execute();
		}
	}
	
	void btnActionCancel()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
	}
	
	public void CallbackVerifyLogin( Document doc )
	{
		// A null document is treated as no connection: the stored login stays and no program list
		// is fetched.
		if ( doc == null )
		{
			Log.d("CallbackVerifyLogin","No connection");
			return;
		}

		// get a nodelist of <stresskomp> elements
        NodeList nodes = doc.getElementsByTagName("stresskomp");
        Element node = (Element)nodes.item(0);
        int Result = Integer.parseInt(node.getAttribute("result"));

        // Only -2, a disabled account, logs the member out; every other result goes on to fetch
        // the program list.
        if ( Result == -2 )
        {
        	String ErrStr = "Ditt användarkonto är inaktiverat. Kontakta Stresskompetens";
        	
        	// Same reset as the About screen's logout, after which RedrawView brings back the
        	// login form.
        	SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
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
        	
        	appState.ShowAlert(this, "Fel vid verifiering", ErrStr);
        	RedrawView();
        }
        else
        {
        	DownloadProgramList();
        }
	}
	
	public void CallbackLogin( Document doc )
	{
		String ErrStr = "";
		
		// The logging-in toast is cancelled first so it never lingers over the result.
		if ( pToast != null )
			pToast.cancel();
		
		if ( doc == null )
		{
			Toast.makeText(this, "Ingen konstakt med servern", Toast.LENGTH_SHORT).show();
			return;
		}

		// get a nodelist of <stresskomp> elements
        NodeList nodes = doc.getElementsByTagName("stresskomp");
        Element node = (Element)nodes.item(0);
        int Result = Integer.parseInt(node.getAttribute("result"));

        // Results -1, -2, 1 and 2 each map to an error text; any other value, for example 0,
        // counts as success.
        if ( Result == -1 )
        	ErrStr = "Inloggningen misslyckades";

        if ( Result == -2 )
        	ErrStr = "Ditt användarkonto är inaktiverat. Kontakta Stresskompetens";

        if ( Result == 1 )
			ErrStr = "Felaktig epost eller lösenord";

        if ( Result == 2 )
        	ErrStr = "Felaktig epost eller lösenord";
        	
        if ( ErrStr.length() > 0 )
        	appState.ShowAlert(this, "Fel vid inloggning", ErrStr);
        else
        {
        	// Success replies are read as stresskomp, then session with an id, then member with
        	// id, fname, lname and token.
        	Element node1 = (Element)node.getElementsByTagName("session").item(0);
        	appState.SessionID = Integer.parseInt(node1.getAttribute("id"));
        	
			Element node2 = (Element)node1.getElementsByTagName("member").item(0);
			appState.MemberID = Integer.parseInt(node2.getAttribute("id"));
			appState.Fname = node2.getAttribute("fname");
			appState.Lname = node2.getAttribute("lname");
			String token = node2.getAttribute("token");
			
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
			
			e.putInt("memberid", appState.MemberID);
			e.putInt("sessionid", appState.SessionID);
			e.putString("password", appState.Password);
			e.putString("fname", appState.Fname);
			e.putString("lname", appState.Lname);
			e.putString("email", appState.Email);
			// The token is saved only on this path.
			e.putString("oldtoken", token);
			
			e.commit();
			
			// JustLoggedIn is set before RedrawView so that it takes the app-start stat branch
			// instead of verifying the session just created.
			appState.RegisterForNotifications();
			appState.JustLoggedIn = true;
			
			// The program list download runs on its own thread, so RedrawView below does not wait
			// for it.
			DownloadProgramList();
			
			RedrawView();
        }
	}

	void DownloadProgramList()
	{
		String QS = "memberid=" + appState.MemberID + "&sessionid=" + appState.SessionID;
		Fetch f = new Fetch("getprograms.php", QS, this, "CallbackGetPrograms");  
		f.Execute();
	}
	
	public void CallbackGetPrograms(Document doc)
	{
		// With a null document the cached list file is left as it is and is not reloaded.
		if ( doc != null )
		{
			try
			{
				// Overwrites programlist.xml in the internal cache directory on every successful
				// fetch.
				FileWriter fileWriter = new FileWriter(appState.InternalCacheDir + "/" + "programlist.xml");
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
	
	            TransformerFactory tf = TransformerFactory.newInstance();
	            Transformer transformer = tf.newTransformer();
	            StringWriter writer = new StringWriter();
	            // An identity transform turns the DOM back into XML text, which is then written
	            // out in one piece.
	            transformer.transform(new DOMSource(doc), new StreamResult(writer));
	            String output = writer.getBuffer().toString();
	            
	            bufferedWriter.write(output);
	
	            bufferedWriter.close();
			}
			catch( Exception e )
			{
		        Log.d("HomeActivity","Error saving downloaded programlist");
			}
			
			// Runs even when writing failed, so MyApp then reloads whatever list file is already
			// there.
			appState.LoadLocalProgramList();
		}
	}
}
