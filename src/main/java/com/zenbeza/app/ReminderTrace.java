/*
 * Writes one info line to the system log for each event, tagged with a fixed label and carrying
 * the trace id, three clocks, the process and thread ids, and free-form details. state() adds a
 * snapshot of conditions that decide whether an alarm can wake the device and be heard: lock
 * screen, power and idle modes, exact-alarm access, alarm volume and mute, audio mode and
 * interruption filter. Neither method keeps state, and state() never throws to its caller.
 */
package com.zenbeza.app;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

final class ReminderTrace {
    static final String TAG = "KlaraAlarmTrace";
    static final String REVISION = "HORSE_LOCK_DIAG_1";

    /**
     * Wall time, elapsed time since boot including sleep, and uptime excluding deep sleep are
     * logged together. The gap between elapsed and uptime shows how long the device slept between
     * events.
     */
    static void event(String trace, String event, String details) {
        Log.i(
            TAG,
            REVISION
                + " trace=" + trace
                + " event=" + event
                + " wallMs=" + System.currentTimeMillis()
                + " elapsedMs=" + SystemClock.elapsedRealtime()
                + " uptimeMs=" + SystemClock.uptimeMillis()
                + " pid=" + android.os.Process.myPid()
                + " tid=" + android.os.Process.myTid()
                + " " + details
        );
    }

    static void error(String trace, String event, Throwable error) {
        // Logs only the exception class name, with no message or stack trace.
        event(trace, event, "exception=" + error.getClass().getName());
    }

    /**
     * Any runtime failure, or a missing package entry, is logged as the event name with the suffix
     * _STATE_UNAVAILABLE, so callers on the alarm path carry on.
     */
    static void state(Context context, String trace, String event) {
        try {
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // exactAccess is reported as true below Android 12, where no exact-alarm permission
            // exists.
            event(
                trace,
                event,
                "sdk=" + Build.VERSION.SDK_INT
                    + " appVersionCode=" + info.versionCode
                    + " targetSdk=" + context.getApplicationInfo().targetSdkVersion
                    + " keyguardLocked=" + keyguard.isKeyguardLocked()
                    + " deviceLocked=" + keyguard.isDeviceLocked()
                    + " interactive=" + power.isInteractive()
                    + " idle=" + power.isDeviceIdleMode()
                    + " powerSave=" + power.isPowerSaveMode()
                    + " batteryExempt=" + power.isIgnoringBatteryOptimizations(context.getPackageName())
                    + " exactAccess=" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms())
                    + " alarmVolume=" + audio.getStreamVolume(AudioManager.STREAM_ALARM)
                    + " alarmMuted=" + audio.isStreamMute(AudioManager.STREAM_ALARM)
                    + " audioMode=" + audio.getMode()
                    + " dndFilter=" + notifications.getCurrentInterruptionFilter()
            );
        } catch (RuntimeException | PackageManager.NameNotFoundException e) {
            error(trace, event + "_STATE_UNAVAILABLE", e);
        }
    }
}
