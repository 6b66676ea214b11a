/*
 * Checks reminders. Toggles for every day or for one weekday set a single repeating AlarmManager
 * alarm, and a time dialog moves it. The choice survives reopening the screen, a fired alarm leads
 * to AlertActivity, and a boot broadcast sets saved alarms again. Alarms are read back from
 * ShadowAlarmManager, and their trigger times are decoded with the default Calendar, so the hour
 * and weekday checks use local time.
 */
package com.sydevel.stresskomp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemindersActivityTest {
	Application app = RuntimeEnvironment.getApplication();

	List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Activity.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The only alarm is a repeating one at hh:mm, on the given day (0 any), within one repeat from now. */
	void assertAlarm(int day, int hour, int minute) {
		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		long now = System.currentTimeMillis();
		// A daily alarm repeats every INTERVAL_DAY and a weekday one every seven days. The trigger
		// must be in the future but no more than one interval ahead, so the next occurrence was
		// chosen.
		assertEquals(day == 0 ? AlarmManager.INTERVAL_DAY : 7 * AlarmManager.INTERVAL_DAY, alarm.interval);
		assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + alarm.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		// Times are compared as minutes since midnight, e.g. 7:05 gives 7·60 + 5 = 425.
		assertEquals(hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		if (day != 0)
			assertEquals(day, at.get(Calendar.DAY_OF_WEEK));
	}

	static boolean checked(Activity a, int id) {
		return ((ToggleButton) a.findViewById(id)).isChecked();
	}

	@Test
	public void dailyAndWeekdayRemindersWithTimeDialog() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		RemindersActivity r = Robolectric.buildActivity(RemindersActivity.class).setup().get();
		assertEquals("Kl 12:00", ((TextView) r.findViewById(R.id.button3)).getText().toString());
		// radio0 is the every-day toggle, which starts at 12:00.
		r.findViewById(R.id.radio0).performClick();
		assertAlarm(0, 12, 0);

		// radioN maps to Calendar day N+1, so radio3 is WEDNESDAY (4). It clears the every-day
		// toggle and replaces that alarm, leaving one alarm in all.
		r.findViewById(R.id.radio3).performClick();
		assertFalse(checked(r, R.id.radio0));
		assertAlarm(Calendar.WEDNESDAY, 12, 0);

		r.findViewById(R.id.button3).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		TimePicker picker = d.findViewById(R.id.timePicker1);
		assertEquals(12, (int) picker.getCurrentHour());
		picker.setCurrentHour(7);
		picker.setCurrentMinute(5);
		d.findViewById(R.id.btnPick).performClick();
		assertEquals("Kl 07:05", ((TextView) r.findViewById(R.id.button3)).getText().toString());
		assertAlarm(Calendar.WEDNESDAY, 7, 5);
		// 425 is 7:05 in minutes, saved under the same index as radio3 and button3.
		assertEquals(425, PreferenceManager.getDefaultSharedPreferences(app).getInt("remindertime3", 0));

		// A freshly built screen restores the toggle and the time from preferences.
		RemindersActivity reopened = Robolectric.buildActivity(RemindersActivity.class).setup().get();
		assertTrue(checked(reopened, R.id.radio3));
		assertEquals("Kl 07:05", ((TextView) reopened.findViewById(R.id.button3)).getText().toString());

		reopened.findViewById(R.id.radio0).performClick();
		assertFalse(checked(reopened, R.id.radio3));
		// The daily alarm returns to 12:00, so each toggle keeps its own time. A second click
		// below turns it off and leaves no alarm at all.
		assertAlarm(0, 12, 0);
		reopened.findViewById(R.id.radio0).performClick();
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void alarmShowsAlertAndYesOpensHome() {
		ActivityController<RemindersActivity> reminders = Robolectric.buildActivity(RemindersActivity.class).setup();
		reminders.get().findViewById(R.id.radio0).performClick();
		reminders.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The alarm fires while the reminders screen is stopped. Its intent is started from the
		// application, so it is read from shadowOf(app).
		shadowOf((AlarmManager) app.getSystemService(Activity.ALARM_SERVICE)).fireAlarm(alarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());

		// Built from the alarm's intent, AlertActivity shows its prompt at once as an AlertDialog.
		AlertActivity a = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		assertEquals("Dags för Stresskompetens och din återhämtningsstund?", HomeActivityTest.alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Yes opens HomeActivity with the same flags as the tab bar uses.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION, home.getFlags());
	}

	@Test
	public void alertNoGoesHomeScreenAndNoAlertWhileAppInFront() {
		AlertActivity a = Robolectric.buildActivity(AlertActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No starts the launcher's home screen, which leaves the app.
		assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// The earlier dialog is cleared so the null check below can only pass if no new dialog
		// appeared.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(HomeActivity.class).setup();
		// With HomeActivity set up, a new AlertActivity finishes at once and shows nothing.
		assertTrue(Robolectric.buildActivity(AlertActivity.class).setup().get().isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void bootSetsSavedAlarmsAgain() {
		// 600 minutes is 10:00, and index 5 maps to FRIDAY (6). The idle lets the broadcast reach
		// the app's receiver before the alarm is checked.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hasalarm5", true).putInt("remindertime5", 600).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertAlarm(Calendar.FRIDAY, 10, 0);
	}
}
