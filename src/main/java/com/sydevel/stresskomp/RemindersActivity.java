/*
 * Screen for editing the eight reminder slots, slot 0 daily and slots 1 to 7 weekly. onCreate sets
 * the layout and wires the tab icons. onResume rebuilds one Reminder per slot, bound to its toggle
 * and time button, then LoadSettings fills in the stored times and alarm flags. Toggle clicks come
 * back through clickRadio. Time clicks come through clickTime, which opens a picker dialog and, on
 * confirm, stores the new time and reschedules.
 */
package com.sydevel.stresskomp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class RemindersActivity extends Activity {
	
	public MyApp appState = null;
	
	/**
	 * Kept in a field so the dialog's button listeners can dismiss it.
	 */
	Dialog TimeDialog=null;
	
	/**
	 * Num of the reminder whose time dialog is open, read back when the pick button is pressed.
	 */
	int ActiveBtnNum=0; // Current active id for button
  
    /**
     * Index equals Num; ToggleSelect, LoadSettings and the pick handler all look reminders up by
     * that index.
     */
    public List<Reminder> listReminders = new ArrayList<Reminder>();
	
	@Override
    public void onResume() {
        super.onResume();
        Log.d("RemindersActivity", "OnResume");
        
        // Paired with setAppInactive in onPause.
        appState.setAppActive();
        // Rebuilt on every resume so each Reminder is bound to the current views and reloads
        // stored state; the order of the adds below is what makes index equal Num.
        listReminders.clear();
        listReminders.add(new Reminder(RemindersActivity.this, 0,(ToggleButton)findViewById(R.id.radio0), (Button)findViewById(R.id.button0))); 
        listReminders.add(new Reminder(RemindersActivity.this, 1,(ToggleButton)findViewById(R.id.radio1), (Button)findViewById(R.id.button1)));
        listReminders.add(new Reminder(RemindersActivity.this, 2,(ToggleButton)findViewById(R.id.radio2), (Button)findViewById(R.id.button2)));
        listReminders.add(new Reminder(RemindersActivity.this, 3,(ToggleButton)findViewById(R.id.radio3), (Button)findViewById(R.id.button3)));
        listReminders.add(new Reminder(RemindersActivity.this, 4,(ToggleButton)findViewById(R.id.radio4), (Button)findViewById(R.id.button4)));
        listReminders.add(new Reminder(RemindersActivity.this, 5,(ToggleButton)findViewById(R.id.radio5), (Button)findViewById(R.id.button5)));
        listReminders.add(new Reminder(RemindersActivity.this, 6,(ToggleButton)findViewById(R.id.radio6), (Button)findViewById(R.id.button6)));
        listReminders.add(new Reminder(RemindersActivity.this, 7,(ToggleButton)findViewById(R.id.radio7), (Button)findViewById(R.id.button7)));
        
        // Must run after the list is filled, because it reads indexes 0 to 7.
        LoadSettings();
    }
    @Override
    public void onPause() {
    	super.onPause();
    	appState.setAppInactive();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	appState = ((MyApp)getApplicationContext());
    	
		setContentView(R.layout.activity_reminders); 
		
		/* MENY */
		ImageView tabhome = (ImageView)findViewById(R.id.tabhome);
		// Each tab uses REORDER_TO_FRONT to bring an existing instance of the target activity
		// forward rather than stack a new one, and NO_ANIMATION to switch without a transition.
		tabhome.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View v) {
    			Intent mainIntent = new Intent(RemindersActivity.this, HomeActivity.class); 
    			mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			RemindersActivity.this.startActivity(mainIntent);
    		}
    	});
		ImageView tabprogram = (ImageView)findViewById(R.id.tabprogram);
		tabprogram.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View v) {
    			Intent mainIntent = new Intent(RemindersActivity.this, ProgramActivity.class); 
    			mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			RemindersActivity.this.startActivity(mainIntent);
    		}
    	});
		ImageView tabplayer = (ImageView)findViewById(R.id.tabplayer);
		tabplayer.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View v) {
    			Intent mainIntent = new Intent(RemindersActivity.this, PlayerActivity.class); 
    			mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			RemindersActivity.this.startActivity(mainIntent);
    		}
    	});
		ImageView tababout = (ImageView)findViewById(R.id.tababout);
		tababout.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View v) {
    			Intent mainIntent = new Intent(RemindersActivity.this, AboutActivity.class); 
    			mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			RemindersActivity.this.startActivity(mainIntent);
    		}
    	});
    }
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
	public void clickRadio(Reminder pReminder) {
		// Passes the whole list so ToggleSelect can clear the slots that conflict with this one.
		pReminder.ToggleSelect(listReminders);
	}
	
	public void clickTime(Reminder pReminder) {
		ActiveBtnNum=pReminder.Num;
		// Splits stored minutes to seed the 24-hour picker, e.g. 450 gives 7 hours and 30 minutes.
		int Hours=pReminder.Minutes/60;
		int Minutes=pReminder.Minutes-Hours*60;
		
		TimeDialog = new Dialog(RemindersActivity.this);
		TimeDialog.setContentView(R.layout.mytimepicker);
		TimeDialog.setTitle("Välj tid");
		
		TimePicker timePicker = (TimePicker) TimeDialog.findViewById(R.id.timePicker1);
		timePicker.setIs24HourView(true);
		
		timePicker.setCurrentHour(Hours);
		timePicker.setCurrentMinute(Minutes);
		
		Button btnCancel = (Button)TimeDialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				TimeDialog.dismiss();
			}
		});
		
		Button btnPick = (Button)TimeDialog.findViewById(R.id.btnPick);
		btnPick.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				TimePicker timePicker = (TimePicker) TimeDialog.findViewById(R.id.timePicker1);
				int Hours = timePicker.getCurrentHour();
				int Minutes= timePicker.getCurrentMinute();
				// Fetches the reminder by the slot number saved when the dialog opened.
				Reminder pReminder=listReminders.get(ActiveBtnNum);
				
				pReminder.Minutes=Hours*60+Minutes;
				pReminder.UpdateTime();
				// Stores the time in every case; the alarm is cancelled and set again with the new
				// time only if the slot is active.
				pReminder.SaveData();
				
				TimeDialog.dismiss();
			}
		});
		
		
		TimeDialog.show();
	}


	
	/**
	 * Missing keys default to 12*60, which is 12:00, and to no alarm; UpdateSelection then checks
	 * the toggle and sets isActive from HasAlarm, so a slot with a stored alarm shows as selected.
	 */
	void LoadSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		for(int i=0; i<8; i++) {
			Reminder pReminder=listReminders.get(i);
			pReminder.Minutes=prefs.getInt("remindertime"+i, 12*60);
			pReminder.HasAlarm=prefs.getBoolean("hasalarm"+i, false);
			pReminder.UpdateSelection();
			pReminder.UpdateTime();
		}
	}
	
}
