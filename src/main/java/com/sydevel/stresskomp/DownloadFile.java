/*
 * Downloads one program's audio file in the background, writing it to DestPath while the running
 * byte count drives a progress dialog. The caller must fill appState, pFile, DestPath, pDialog and
 * pProgramActivity before execute, since none is checked for null. isCancelled stops the copy loop
 * between chunks, whether it is set from outside or after an exception. onPostExecute then
 * dismisses the dialog and either reports success through DownloadDone or removes the files
 * through DeleteFiles, showing an error alert first when hasError is set.
 */
package com.sydevel.stresskomp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<String, String, String>
{
	public ProgressDialog pDialog = null;
	public String DestPath = null;
	public MyApp appState = null;
	public StressFile pFile;
    public ProgramActivity pProgramActivity = null;
    public Boolean isCancelled = false;
    /**
     * Only ever set together with isCancelled, so onPostExecute can tell a failure from a plain
     * cancel.
     */
    public Boolean hasError = false;
    
    @Override
    protected void onPreExecute() 
    {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... f_url) 
    {
        try 
        {
        	URL url = new URL("https://" + appState.LoginServer + ":" + appState.LoginPort + "/" + appState.LoginFolder + "getprogram.php?memberid=" + appState.MemberID + "&sessionid=" + appState.SessionID + "&programid=" + pFile.ProgramID + "&type=ogg");
            URLConnection connection = url.openConnection();
            connection.connect();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            OutputStream output = new FileOutputStream(DestPath);

            // Chunks of up to 1024 bytes; total is cumulative, so after three full chunks the
            // dialog receives 3072, a byte count rather than a percentage.
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) 
            {
            	// Breaking out still flushes and closes what was written; onPostExecute later
            	// deletes those files because isCancelled is set.
            	if ( isCancelled )
            		break;
            	
                total += count;
                publishProgress("" + total);

                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            // Mode 644 gives the owner read-write access and everyone else read access to the
            // saved file.
            Runtime.getRuntime().exec("chmod 644 " + DestPath);
        } 
        catch (Exception e) 
        {
            Log.e("Error: ", e.getMessage());
            Log.d("DownloadFile", "Download Error");
            
            hasError = true;
            isCancelled = true;
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) 
    {
    	pDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String file_url) 
    {
    	if ( isCancelled )
    	{
    		if ( hasError == true )
    		{
    			// The dialog uses ProgramActivity as its context because a dialog needs an
    			// activity window.
    			final AlertDialog alertDialog = new AlertDialog.Builder(pProgramActivity).create();
                alertDialog.setTitle("Nedladdningsfel");
                alertDialog.setMessage("Kunde inte ladda ner Träningsprogrammet. Kontrollera din Internetuppkoppling och försök igen.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() 
                {
                  public void onClick(DialogInterface dialog, int which) 
                  {
                    alertDialog.dismiss();
                  }
                });
                alertDialog.setIcon(R.drawable.icon);
                alertDialog.show();
    			
                pDialog.dismiss();
                pProgramActivity.DeleteFiles(pFile);
    		}
    		else
    		{
    			Log.d("DownloadFile", "IsCancelled");
                pDialog.dismiss();
    			pProgramActivity.DeleteFiles(pFile);
			}
    	}
    	else
    	{
    		Log.d("DownloadFile", "Done");
            pDialog.dismiss();
            pProgramActivity.DownloadDone();
    	}
    }

}
