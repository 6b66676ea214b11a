/*
 * Describes one audio program and works out where its audio file lives: bundled with the app, in
 * the internal cache directory or in the external one. SetInfo fills the fields and makes a first
 * storage guess from the Internal flag. ValidateFile then checks the disk and updates Storage and
 * FileExists together, so the two always agree after a call.
 */
package com.sydevel.stresskomp;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class StressFile {
	public static final int STORAGE_UNDEFINED = 0;
	public static final int STORAGE_BUNDLED = 1;
	public static final int STORAGE_INTERNAL = 2;
	public static final int STORAGE_EXTERNAL = 3;
	
	public static final int FILE_NOTEXISTS = 0;
	public static final int FILE_EXISTING = 1;
	
	public static final int STATUS_INACTIVE = 0;
	public static final int STATUS_ACTIVE = 1;
	
	public MyApp appState = null;
	
	public int Storage;	// defined in constants
	public int FileExists;	// FILE_NOTEXISTS | FILE_EXISTING
	
	public int ProgramID;
	public int Sort;
	public int AudioLength;
	public int AudioSize;
	public int Internal;
	public int Status;
	
	public String Title;
	public String Info;
	public String FileName;
	public String FileNameShort;	// the above minus .ogg
	public int Version;
	
	/**
	 * Passes AudioSize 0, Internal 1, Status 1 and Version 1, so entries built this way count as
	 * bundled and existing.
	 */
	public StressFile(int ProgramID, String Title, String Info, String FileName, int AudioLength, int Sort, MyApp appState) {
		this.appState=appState;
		this.SetInfo(ProgramID, Title, Info, FileName, AudioLength, 0, 1, 1, 1, Sort);
	}
	public StressFile(int ProgramID, String Title, String Info, String FileName, int AudioLength, int AudioSize, int Internal, int Status, int Version, int Sort, MyApp appState) {
		this.appState=appState;
		this.SetInfo(ProgramID, Title, Info, FileName, AudioLength, AudioSize, Internal, Status, Version, Sort);
	}
	
	public void SetInfo(int ProgramID, String Title, String Info, String FileName, int AudioLength, int AudioSize, int Internal, int Status, int Version, int Sort) {
		this.ProgramID=ProgramID;
		this.Title=Title;
		this.Info=Info;
		this.FileName=FileName;
		// replace removes every ".ogg", e.g. "calm.ogg" gives "calm".
		this.FileNameShort = FileName.replace(".ogg", "");
		this.AudioLength=AudioLength;
		this.AudioSize=AudioSize;
		this.Internal=Internal;
		this.Status=Status;
		this.Sort=Sort;
		this.Version=Version;
		
		
		// Only Internal equal to 1 counts as bundled; any other value leaves the file unknown
		// until ValidateFile runs.
		if(Internal==1) {
			this.Storage=StressFile.STORAGE_BUNDLED;
			this.FileExists=FILE_EXISTING;
		} else {
			this.Storage=StressFile.STORAGE_UNDEFINED;
			this.FileExists=FILE_NOTEXISTS;
		}
	}
	
	/**
	 * A bundled file is marked existing without touching the disk. Otherwise the internal cache is
	 * tried first, and external storage is tried only if no internal file exists.
	 */
	void ValidateFile() {
		Log.d("Stressfile", "Validating ID "+ProgramID);
		if(this.Storage==STORAGE_BUNDLED) {
			FileExists=FILE_EXISTING;
			Log.d("StressFile", "Validate: File ID "+ProgramID+" exists bundled");
		} else {
			Storage=STORAGE_UNDEFINED;
			FileExists=FILE_NOTEXISTS;
			// Check internal
			String Path=this.appState.InternalCacheDir+"/"+FileName;
			File pFile = new File(Path);
			if(pFile.exists()) {
				FileExists=FILE_EXISTING;
				Storage=STORAGE_INTERNAL;
				Log.d("StressFile", "Validate: File ID "+ProgramID+" exists internal");
				// A file under 95% of AudioSize counts as missing, e.g. AudioSize 2,000,000
				// rejects files below 1,900,000 bytes; with AudioSize 0 any existing file passes.
				if(pFile.length()<AudioSize*0.95) {
					Log.d("StressFile", "Validate: File ID "+ProgramID+" too small ("+pFile.length()+" vs "+AudioSize);
					Storage=STORAGE_UNDEFINED;
					FileExists=FILE_NOTEXISTS;
					return ;
				} else {
					Log.d("StressFile", "Validate: File ID "+ProgramID+" ok size ("+pFile.length()+" vs "+AudioSize);
					// Both branches return, so an internal copy, even one that is too small, ends
					// the search before external storage is checked.
					return ;
				}
			}
			// Check external
			
			String state = Environment.getExternalStorageState();
			// The external cache path is only checked while external storage is mounted.
			if(Environment.MEDIA_MOUNTED.equals(state)) {
				Path=this.appState.ExternalCacheDir+"/"+FileName;
				pFile= new File(Path);
				if(pFile.exists()) {
					FileExists=FILE_EXISTING;
					Storage=STORAGE_EXTERNAL;
					Log.d("StressFile", "Validate: File ID "+ProgramID+" exists external");
					if(pFile.length()<AudioSize*0.95) {
						Log.d("StressFile", "Validate: File ID "+ProgramID+" too small ("+pFile.length()+" vs "+AudioSize);
						Storage=STORAGE_UNDEFINED;
						FileExists=FILE_NOTEXISTS;
						return ;
					} else {
						Log.d("StressFile", "Validate: File ID "+ProgramID+" ok size ("+pFile.length()+" vs "+AudioSize);
					}
				}
				Log.d("StressFile", "ValidateFile id="+ProgramID+" "+"Not exists");
			} else {
				Log.d("StressFile", "ValidateFile id="+ProgramID+" "+"SD not mounted");
			}
		}
	}
	

}
