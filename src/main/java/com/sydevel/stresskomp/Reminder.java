/*
 * Keeps one reminder slot and schedules it with AlarmManager. The same class is also the broadcast
 * receiver that the scheduled alarm fires. RemindersActivity builds one instance per slot, bound
 * to a toggle and a time button, and clicks on those buttons go back to the activity. SaveData
 * cancels the slot's earlier alarm and stores the time and alarm flag in default
 * SharedPreferences. When the slot is active it then sets a repeating alarm whose intent targets
 * this class, so onReceive later opens AlertActivity.
 */
package com.sydevel.stresskomp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class Reminder extends BroadcastReceiver {
	
	public MyApp appState = null;
	
	Button btnTime;
	ToggleButton btnSelect;
	/**
	 * HasAlarm mirrors the stored "hasalarm"+Num flag, meaning an alarm is currently scheduled;
	 * isActive is the selection that SaveData acts on.
	 */
	Boolean HasAlarm=false;
	Boolean isActive=false;
	/**
	 * Minutes since midnight; 720 is 12:00.
	 */
	int Minutes;
	int Num;	// 0=dagligen 1=mon 2=tue...
	
	Context context;
	
	RemindersActivity BGA=null;
	
	/**
	 * Android creates receivers through a no-argument constructor; an instance made this way has
	 * no context or buttons, so only onReceive can run on it.
	 */
	public Reminder() {
	}
	
	/**
	 * Has a context for SaveData but no views, so setChecked and UpdateTime need the other
	 * constructor.
	 */
	public Reminder(Context context, int Num) {
		this.context=context;
		this.Minutes=720;
		this.Num=Num;
	}
	
	public Reminder(RemindersActivity BGA, int Num, ToggleButton TButton, Button btnTime) {
		this.BGA=BGA;
		
		this.btnSelect=TButton;
		this.btnTime=btnTime;
		this.Minutes=720;
		this.Num=Num;
   		
		TButton.setTag(""+Num);
		btnTime.setTag(""+Num);
		
		TButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Reminder.this.BGA.clickRadio(Reminder.this);
			}
		});
		
		btnTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Reminder.this.BGA.clickTime(Reminder.this);
			}
		});
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Reminder", "onReceive");
		Log.d("Reminder", "Trying to start activity");
        
        Intent i = new Intent(context, AlertActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i); 
	}
	
	
	public void CheckAlarm() {
		if(HasAlarm) {
			isActive=true;
		}
	}
		
	public void UpdateSelection() {
		if(HasAlarm) {
			setChecked(true);
		} else {
			setChecked(false);
		}
	}
	/**
	 * Pads both parts to two digits, e.g. 545 gives 9 hours and 5 minutes, so "Kl 09:05".
	 */
	public void UpdateTime() {
		int hours=Minutes/60;
		int minutes=Minutes-(hours*60);
		String strHours=""+hours;
		if(hours<10) {
			strHours="0"+hours;
		}
		String strMinutes=""+minutes;
		if(minutes<10) {
			strMinutes="0"+minutes;
		}
		String strTime="Kl "+strHours+":"+strMinutes;
		btnTime.setText(strTime);
	}
	
	/**
	 * Keeps the daily slot 0 and the weekday slots 1 to 7 mutually exclusive: switching slot 0 on
	 * clears and saves all seven weekday slots, and switching a weekday on clears and saves slot
	 * 0. The list must hold the eight reminders indexed by Num.
	 */
	public void ToggleSelect(List<Reminder> listReminders) {
		if(Num==0) {
			if(isActive==false) {
				for(int i=1; i<8; i++) {
					Reminder pRem=listReminders.get(i);
					pRem.setChecked(false);
					pRem.SaveData();
				}
			}
		} else {
			if(isActive==false) {
				Reminder pRem=listReminders.get(0);
				pRem.setChecked(false);
				pRem.SaveData();
			}
		}
		isActive=isActive?false:true;
		SaveData();
	}
	public void setChecked(Boolean selected) {
		btnSelect.setChecked(selected);
		isActive=selected;
	}

	public void SaveData() {
		Context thisContext=null;
		if(BGA!=null) {
			thisContext=BGA;
		} else {
			thisContext=context;
		}
		Log.d("Reminder", "Save Data "+Num+" isActive="+isActive);  
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(thisContext).edit();
		if(HasAlarm) {
			// Ta bort gamla
			Log.d("Reminder", "Deleting alarm " +Num);
			AlarmManager am=(AlarmManager)thisContext.getSystemService(Context.ALARM_SERVICE);
			Intent intent=new Intent(thisContext, Reminder.class);
			// Request code Num+1000 with the same intent matches the PendingIntent used when the
			// alarm was set, so cancel removes only this slot's alarm.
			PendingIntent pi=PendingIntent.getBroadcast(thisContext, (Num+1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(pi);
			HasAlarm=false;
			
			e.putBoolean("hasalarm"+Num, false);
		}
		
		e.putInt("remindertime"+Num, Minutes);
		
		if(isActive) {
			// Create alarm
			Date StartTime = new Date();
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			calendar.setTime(StartTime);
			
			int hours=calendar.get(Calendar.HOUR_OF_DAY);
			int minutes=calendar.get(Calendar.MINUTE);
			int seconds=calendar.get(Calendar.SECOND);
			int totalsec=((hours*60)+minutes)*60+seconds;
			
			// Subtracting the seconds since midnight moves the calendar back to 00:00 today.
			calendar.add(Calendar.SECOND, -totalsec);
			
			// Move to proper day
			while(true) {
				int day=calendar.get(Calendar.DAY_OF_WEEK);
				if(day==(Num+1)) break;
				if(day==1&&Num==7) break;
				if(Num==0)	break;
				calendar.add(Calendar.HOUR, 24);
			}
			
			calendar.add(Calendar.MINUTE, Minutes);
			
			AlarmManager am=(AlarmManager)thisContext.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(thisContext, Reminder.class);
			PendingIntent pi=PendingIntent.getBroadcast(thisContext, (Num+1000), i, PendingIntent.FLAG_UPDATE_CURRENT);
			
			long repeatInterval=AlarmManager.INTERVAL_DAY;
			if(Num!=0) repeatInterval=AlarmManager.INTERVAL_DAY*7;
			// If the time has already passed, start at the next interval
			Calendar now=GregorianCalendar.getInstance();
			// If that moment has passed, it moves one interval later: a daily 08:00 slot saved at
			// 10:00 first fires tomorrow.
			if(calendar.getTimeInMillis()<now.getTimeInMillis()) {
				calendar.add(Calendar.SECOND, (int)repeatInterval/1000);
			}
			
			Log.d("Reminder", "Setting alarm "+Num+" to "+calendar.getTime());
			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), repeatInterval, pi);
			
			e.putBoolean("hasalarm"+Num, true);
			HasAlarm=true;
		}
		
		e.commit();
	}
	
}
