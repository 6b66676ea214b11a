/*
 * Holds app-wide state for an audio player: the logged-in member read from shared preferences, a
 * list of programs seeded with three built-ins and merged with a cached XML program list, and an
 * active flag that is cleared after a delay. Init must run first, because it sets the cache paths,
 * device type, credentials and server settings that the loading, stats and network methods read.
 * Statistics go out through SaveStat only when a session exists. fetchXML posts form fields over
 * HTTPS and returns the reply parsed as a DOM, or null on any failure.
 */
package com.sydevel.stresskomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MyApp extends Application {
	public static final int DEVICE_ANDROID = 0;
	public static final int DEVICE_IOS = 1;
	public static final int SUBDEVICE_PHONE = 0;
	public static final int SUBDEVICE_TABLET = 1;
	public static final int MODEL_FREE = 0;
	public static final int MODEL_PAID = 1;
	public static final int MODEL_HD = 2;
	public static final int MARKET_GOOGLE = 0;
	public static final int MARKET_AMAZON = 1;
	public static final int MARKET_APPLAND = 2;
	public static final int MARKET_APPLE = 3;
	public static final int STATTYPE_APPLOGIN = 1;
	public static final int STATTYPE_APPSTART = 2;
	public static final int STATTYPE_SOUNDPLAY = 3;
	public static final int STATTYPE_APPLOGOUT = 4;
	public static final int STATTYPE_SOUNDSTOP = 5;
	public static final int STATTYPE_AUDIODOWNLOAD = 6;
	public MediaPlayer pAudioPlayer = null;
	/**
	 * Holds DEVICE_ANDROID or DEVICE_IOS. Init always sets DEVICE_ANDROID, and fetchXML sends this
	 * value with every request.
	 */
	public int Device;
	public int SubDevice;
	public List<StressFile> listStressFiles = new ArrayList<StressFile>();
	/**
	 * Both indexes are set to -1 by Init, meaning no program is chosen yet.
	 */
	public int CurrentStressFile;
	public int ActiveStressFile;
	public Boolean isStarted = false;
	private Boolean isActive = false;
	private Boolean keepActive = false;
	public Boolean hasShownProgram = false;
	public Boolean isPlaying = false;
	public Boolean isUpdatingSlider = false;
	public Boolean JustLoggedIn = false;
	/**
	 * -1 means no stored member. SaveStat checks SessionID against -1 to decide whether it may
	 * send anything.
	 */
	public int MemberID = -1;
	public int SessionID = -1;
	public String Fname = "";
	public String Lname = "";
	public String Email = "";
	public String Password = "";
	public String LoginServer = "";
	public String LoginFolder = "";
	public String LoginPort = "";
	/**
	 * A no-argument Handler posts to the looper of the thread that creates this object. The
	 * inactive timer relies on that.
	 */
	public Handler pTimer = new Handler();
	Activity BGA = null;
	public String InternalCacheDir = "";
	public String ExternalCacheDir = "";
	public HomeActivity pHomeActivity;
	
	public void Init(Activity BGA) {
		Log.d("MyApp", "Init");
		
		// The cache paths must be set before LoadLocalProgramList runs, because it reads
		// programlist.xml from InternalCacheDir.
		InternalCacheDir = getCacheDir().getAbsolutePath();
		ExternalCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName();
		
		File f = new File(ExternalCacheDir);
		if (!f.exists())
			f.mkdirs();
		
		Log.d("InternalCacheDir", InternalCacheDir);
		Log.d("ExternalCacheDir", ExternalCacheDir);
		
		this.BGA = BGA;

		// Clears the login fields first, so a missing preference key falls back to these defaults
		// instead of keeping stale values.
		MemberID = -1;
		SessionID = -1;
		Password = "";
		Email = "";
		Fname = "";
		Lname = "";
		Device = DEVICE_ANDROID;
		SubDevice = SUBDEVICE_PHONE;
		
		if (isTablet(BGA))
			SubDevice = SUBDEVICE_TABLET;

		SharedPreferences pSP = PreferenceManager.getDefaultSharedPreferences(BGA);
		MemberID = pSP.getInt("memberid",-1);
		SessionID = pSP.getInt("sessionid",-1);
		Password = pSP.getString("password", "");
		Fname = pSP.getString("fname", "");
		Lname = pSP.getString("lname", "");
		Email = pSP.getString("email", "");

		LoginServer = "www.calmaudio.example";
		LoginFolder = "app/";
		LoginPort = "443";
		
		// The built-ins are added before the cached list is loaded. A cached program with ID 1, 2
		// or 3 then updates that entry through FindStressFile instead of adding a duplicate.
		listStressFiles.add(new StressFile(1, "Stresskompetens grund", "", "stresskompetens1", 1010, 10, this));
		listStressFiles.add(new StressFile(2, "Bara musik", "", "baramusik20min", 1200, 20, this));
		listStressFiles.add(new StressFile(3, "Vågor och musik", "", "wavesandmusic", 1264, 30, this));
		
		LoadLocalProgramList();
		
		ActiveStressFile = -1;
		CurrentStressFile = -1;

		Log.d("AppState", "Res=" + BGA.getResources().getString(R.string.res));
	}
	
	/**
	 * Does nothing when no cached list exists. If parsing fails, doc is null, ParseProgramList
	 * skips it, and the existing entries are still validated and sorted.
	 */
	void LoadLocalProgramList() {
		File f = new File(InternalCacheDir + "/programlist.xml");
		if (f.exists()) {
			Log.d("LoadLocalProgramList", "Found existing program list");
			
			// load
			Document doc;

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			
	        try {
		        DocumentBuilder db = dbf.newDocumentBuilder();
		        doc = db.parse(f);
		    } catch (Exception e) {
		    	doc = null;
		    	Log.d("LoadLocalProgramList", "Error parsing program list");
		    }
			ParseProgramList(doc);
			ValidateProgramList();
			SortProgramList();
		}
	}
	
	/**
	 * Only entries whose Status equals STATUS_ACTIVE are checked. Other statuses are left
	 * untouched.
	 */
	void ValidateProgramList() {
		Log.d("MyApp", "ValidateProgramList");
		
		for (int i = 0; i < listStressFiles.size(); i++) {
			StressFile pFile = listStressFiles.get(i);
			if (pFile.Status == StressFile.STATUS_ACTIVE)
				pFile.ValidateFile();
		}
	}
	
	/**
	 * getAttribute returns an empty string for a missing attribute. parseInt then throws
	 * NumberFormatException, which is not caught here and reaches the caller.
	 */
	void ParseProgramList(Document doc) {
		if (doc != null) {
			NodeList nodes = doc.getElementsByTagName("program");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element El = (Element)nodes.item(i);
				int ProgramID = Integer.parseInt(El.getAttribute("id"));
				String Title = El.getAttribute("title");
				String Info = El.getAttribute("info");
				String FileName = El.getAttribute("oggname");
				int AudioLength = Integer.parseInt(El.getAttribute("length"));
				int AudioSize = Integer.parseInt(El.getAttribute("oggsize"));
				int Internal = Integer.parseInt(El.getAttribute("internal"));
				int Status = Integer.parseInt(El.getAttribute("status"));
				int Version = Integer.parseInt(El.getAttribute("version"));
				int Sort = Integer.parseInt(El.getAttribute("sort"));

				StressFile pFile = FindStressFile(ProgramID);
				if (pFile == null) {
					pFile = new StressFile(ProgramID, Title, Info, FileName, AudioLength, AudioSize, Internal, Status, Version, Sort, this);
					listStressFiles.add(pFile);
				} else
					pFile.SetInfo(ProgramID, Title, Info, FileName, AudioLength, AudioSize, Internal, Status, Version, Sort);
			}
		}
	}
	
	/**
	 * Linear search that returns the first entry with a matching ProgramID, or null when none
	 * matches.
	 */
	StressFile FindStressFile(int ProgramID) {
		int i;
		for (i = 0; i < listStressFiles.size(); i++) {
			if (listStressFiles.get(i).ProgramID == ProgramID)
				return listStressFiles.get(i);
		}
		return null;
	}
	
	/**
	 * Sorts ascending by Sort and repeats passes until one makes no swap. Equal keys are never
	 * swapped, so their relative order is kept. An empty or single-entry list needs no pass,
	 * because the inner loop runs zero times.
	 */
	void SortProgramList() {
		// this is a bubble sort
		Boolean Done = false;
		int i;
		
		while (!Done) {
			Done = true;
			for (i = 0; i < listStressFiles.size()-1; i++) {
				if (listStressFiles.get(i).Sort > listStressFiles.get(i+1).Sort) {
					StressFile pFile = listStressFiles.get(i);
					listStressFiles.set(i, listStressFiles.get(i+1));
					listStressFiles.set(i+1, pFile);
					Done = false;
				}
			}
		}
	}
	
	public Boolean getAppActive() {
		return isActive;
	}
	
	/**
	 * Removing the pending callback cancels any inactive timer that is still running. keepActive
	 * also blocks a callback that has already been queued.
	 */
	public void setAppActive() {
		pTimer.removeCallbacks(SpawnSetInactive);
		isActive = true;
		keepActive = true;
		Log.d("MyApp", "isActive=true");
	}
	
	/**
	 * Becoming inactive is delayed by 3000 ms. A setAppActive call inside that window cancels it,
	 * so a quick switch between activities never reports inactive.
	 */
	public void setAppInactive() {
		Log.d("MyApp", "Delay setInactive");
		keepActive = false;
		pTimer.removeCallbacks(SpawnSetInactive);
		pTimer.postDelayed(SpawnSetInactive, 3000);
	}

	private Runnable SpawnSetInactive  = new Runnable() {
		public void run() {
			if (!keepActive)
				isActive = false;
			else {
				isActive = true;
			}
			Log.d("MyApp SpawnSetInactive", "isActive="+String.valueOf(isActive));
		}
	};
	
	/**
	 * Rebuilds eight reminder slots, 0 to 7. Each reads "remindertime"+i, which defaults to 720,
	 * and "hasalarm"+i, which defaults to false, from the same default preferences Init uses.
	 */
	public void StartAlarms(Context context) {
		int i;
		Reminder pReminder;
		SharedPreferences pSP = PreferenceManager.getDefaultSharedPreferences(this);
		
		for (i = 0; i < 8; i++) {
			pReminder = new Reminder(context, i);
			pReminder.Minutes = pSP.getInt("remindertime"+i, 12*60);
			pReminder.HasAlarm = pSP.getBoolean("hasalarm"+i, false);
			pReminder.CheckAlarm();
			pReminder.SaveData();
		}
	}
	
	/**
	 * Screen size in inches is the diagonal of pixels divided by dpi. For example, 1080 x 1920 at
	 * 440 dpi gives 2.45 x 4.36, about 5.0 inches, so a phone. Any exception is reported as not a
	 * tablet.
	 */
	public boolean isTablet(Activity BGA) {
	    try {
	    	// Compute screen size
	        DisplayMetrics dm = BGA.getResources().getDisplayMetrics();
	        float screenWidth  = dm.widthPixels / dm.xdpi;
	        float screenHeight = dm.heightPixels / dm.ydpi;
	        double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));

	        return (size >= 6);
		    
	    } catch(Throwable t) {
	    	return false;
	    }
	}
	
	/**
	 * Returns only the platform SDK level as text, for example "19".
	 */
	public String getDeviceID() {
		String s = "";
		s += android.os.Build.VERSION.SDK_INT;
		return s;
	}

	/**
	 * For 125 seconds: min = 2, sec = 5, padded to "05", giving "2:05". For 1010 seconds the
	 * result is "16:50". Minutes are not padded or capped.
	 */
	public String GetFormattedTime(int seconds) {
		int min, sec;
		String strSec;
		
		min = seconds/60;
		sec = seconds - min*60;
		strSec = ""+sec;
		if (sec < 10)
			strSec = "0"+sec;
		
		return min + ":" + strSec;
	}
	
	/**
	 * The input is lowercased before hashing, so the result ignores case. BigInteger drops leading
	 * zero digits, so a digest starting with 0x0F prints 31 hex characters, and the loop pads it
	 * back to 32. If MD5 is unavailable, the lowercased text is returned unhashed.
	 */
	public String HashString(String txt) {
		String s = txt.toLowerCase();
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return s;
		}
		
		m.update(s.getBytes());
		String hash = new BigInteger(1, m.digest()).toString(16);
		int len = hash.length();
		for (int i = len; i < 32; i++)
			hash = "0"+hash;
		s = hash.toUpperCase();
		
		return s;
	}
	
	/**
	 * Falls back to "2" if the package lookup throws.
	 */
	public String getVersionName() {
		String versionname = "2";
		
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionname = pi.versionName;
		} catch (Exception e) {
		}
		
		return versionname;
	}
	
	/**
	 * Checks only the length: any string of five or more characters passes.
	 */
	public Boolean ValidateEmail(String Email) {
		if (Email.length() < 5)
			return false;
		return true;
	}
	
	public void RegisterForNotifications() {
	}
	
	public void SaveStat(int Type, int Data, int Extra) {
	    if (SessionID == -1) {// We arent logged in!
	    	Log.d("MyApp", "SaveStat: SessionID=-1");
	    	return;
	    }

	    // The query string is split back into pairs by fetchXML, which also appends version and
	    // device fields.
	    String QS = "memberid="+MemberID+"&sessionid="+SessionID+"&type="+Type+"&data="+Data+"&extra="+Extra;
	    Fetch f = new Fetch("savestat.php", QS, this, "CallbackSaveStat");
	    f.Execute();
	}

	/**
	 * Only logs. The returned document is ignored.
	 */
	public void CallbackSaveStat(Document doc) {
		Log.d("MyApp","CallbackSaveStat");
	}

	/**
	 * Shows a dialog with a single button whose handler does nothing, so pressing it just
	 * dismisses the dialog.
	 */
	public void ShowAlert(Activity BGA, String Title, String Message) {
		new AlertDialog.Builder(BGA)
		.setTitle(Title)
		.setMessage(Message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {/* Do nothing */}})
	 	.show();
	}
	
	/**
	 * Blocks the calling thread for up to a 30 s connect timeout plus a 60 s read timeout.
	 */
	public Document fetchXML(String url, String QS) {
		Document document = null;
		String XMLResponse;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
	    QS += "&version=" + getVersionName() + "&device=" + Device + "&subdevice=" + SubDevice;
	    
	    HttpParams httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
	    HttpConnectionParams.setSoTimeout(httpParams, 60000);

	    HttpClient httpclient = new DefaultHttpClient(httpParams);
	    
	    URI Server = null;
	    try {
			// The path is "/" + LoginFolder + url, for example "/app/savestat.php". If the URI
			// cannot be built, Server stays null and the method returns null without any request.
			Server = new URI("https","",LoginServer,Integer.parseInt(LoginPort),"/"+LoginFolder+url,"","");
		} catch (Exception e) {
			 Log.d("MyApp",e.getMessage());
		}
		if (Server != null) {
	    	HttpPost httppost = new HttpPost(Server);

	    	try {
	    		String pairs[] = QS.split("&");
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(pairs.length);
	            for(int i = 0; i < pairs.length; i++) {
	            	String kv[] = pairs[i].split("=");
	            	// Splits each "key=value" pair. With "a=1", '=' sits at index 1, which is less
	            	// than 2, so the pair is (a, 1). With "a=", index 1 is not less than 1, so the
	            	// pair is (a, "").
	            	if ((pairs[i].indexOf("=") < pairs[i].length()-1)) {
	            		if (kv.length > 0) nameValuePairs.add(new BasicNameValuePair(kv[0], kv[1]));
	            	} else {
	            		nameValuePairs.add(new BasicNameValuePair(kv[0], ""));
	            	}
	            }
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = httpclient.execute(httppost);

	            // The reply is decoded as ISO-8859-1 and rebuilt line by line with the platform
	            // line separator. Each line therefore ends with a separator, including the last
	            // one.
	            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "ISO-8859-1"));
	            StringBuffer sb = new StringBuffer("");
	            String line = "";
	            String NL = System.getProperty("line.separator");
	            while ((line = in.readLine()) != null) {
	            	sb.append(line + NL);
	            }
	            in.close();
	            XMLResponse = sb.toString();
	            Log.d("MyApp",XMLResponse);
	    	} catch (ClientProtocolException e) {
	    		// A network failure leaves an empty reply. That reply then fails to parse, so the
	    		// method returns null.
	    		XMLResponse = "";
	    	} catch (IOException e) {
	    		XMLResponse = "";
	    	}

	    	try {
	    		DocumentBuilder db = dbf.newDocumentBuilder();
	    		document = db.parse(new InputSource(new StringReader(XMLResponse)));
	    	} catch (Exception e) {
	    		document = null;
	    	}
	    	
	    	// Aborting the request releases its connection once the reply has been read or has
	    	// failed.
	    	httppost.abort();
		}
		return document;
	}
}
