/*
 * Starts the clipboard monitoring service whenever this receiver gets a broadcast, then schedules
 * a restart broadcast one minute later using an alarm that can wake the device. The alarm call
 * depends on the platform version, so the broadcast still arrives on newer versions that defer or
 * batch alarms.
 */
package com.ixlavio.instaSave.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, ClipboardMonitorService.class);
		context.startService(i);

		Intent monitorService = new Intent(context, ClipboardMonitorService.class);
		context.startService(monitorService);
		// Schedule the restart broadcast one minute from now
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent("com.iGOffline.serviceRestarted"), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		assert alarm != null;
		// Cancelling the matching PendingIntent first means repeated broadcasts replace the
		// pending alarm instead of adding another.
		alarm.cancel(pendingIntent);
		// API 23+ uses an exact alarm that may fire in Doze idle, API 19–22 uses setExact because
		// plain set became inexact from API 19, and older versions use set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, pendingIntent);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			alarm.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, pendingIntent);
		else
			alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000, pendingIntent);
	}
}
