/*
 * Lets web page script schedule one exact alarm per reminder through the system alarm clock. The
 * alarm later delivers a broadcast to ReminderReceiver carrying the reminder id, the text, the
 * trigger time and the alarm method. The method returns true only when the alarm was handed to
 * AlarmManager. It returns false when exact-alarm access is missing, when there is no
 * AlarmManager, or when any step throws.
 */
package com.zenbeza.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class AndroidReminderBridge {
    private final Context context;

    public AndroidReminderBridge(Context context) {
        // Keeps the application context, which outlives any single Activity and can start
        // activities with FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    @JavascriptInterface
    public boolean scheduleReminder(String reminderId, long triggerAtMillis, String text) {
        try {
            Intent intent = new Intent(context, ReminderReceiver.class);
            intent.putExtra("reminderId", reminderId == null ? "" : reminderId);
            intent.putExtra("text", text == null ? "Podsetnik" : text);
            intent.putExtra("scheduledAtMillis", triggerAtMillis);
            intent.putExtra("alarmMethod", "setAlarmClock");
            // The request code is the id's hash, or 0 for a null id. Reminders with equal ids
            // therefore share one PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, and
            // scheduling again replaces the earlier alarm.
            PendingIntent pi = PendingIntent.getBroadcast(
                    context,
                    reminderId == null ? 0 : reminderId.hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return false;

            // On Android 12+ without exact-alarm access, this opens the system page for this
            // package and returns false so the caller can retry. The toast is posted to the main
            // looper because JavascriptInterface calls arrive on a WebView background thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                Intent settings = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settings);
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Dozvolite alarme i podsetnike, pa ponovo postavite podsetnik.", Toast.LENGTH_LONG).show());
                return false;
            }

            Intent show = new Intent(context, MainActivity.class);
            show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent showPi = PendingIntent.getActivity(
                    context,
                    reminderId == null ? 0 : reminderId.hashCode(),
                    show,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // triggerAtMillis is wall-clock time. showPi is what the system opens from its
            // alarm-clock display, and pi is the broadcast fired at the trigger.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, showPi), pi);
            ReminderTrace.event("schedule", "ALARM_SCHEDULED", "method=setAlarmClock triggerWallMs=" + triggerAtMillis);
            return true;
        } catch (Throwable t) {
            ReminderTrace.error("schedule", "ALARM_SCHEDULE_FAILED", t);
            return false;
        }
    }

}
