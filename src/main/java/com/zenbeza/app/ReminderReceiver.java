/*
 * Handles the alarm broadcast by assigning a random trace id, logging how late it arrived and
 * asking the audio service to play, all before any notification work. It then posts a
 * high-priority alarm notification whose tap and full-screen intent open MainActivity with the
 * reminder text and id. The channel, and whether the notification itself carries the horse sound,
 * depend on whether the service request was accepted.
 */
package com.zenbeza.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.util.UUID;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * A channel's sound is fixed once the channel exists, so the sounding variant and the silent
     * variant need separate ids.
     */
    private static final String CHANNEL_ID = "super_klara_reminders_horse_v4";
    private static final String NATIVE_CHANNEL_ID = "super_klara_reminders_native_v5";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Captured first and passed to the audio service, which measures its 10 s start deadline
        // from this moment.
        long receivedElapsed = SystemClock.elapsedRealtime();
        String trace = UUID.randomUUID().toString();
        // Lateness is wall time now minus the scheduled time. Example: scheduled 1,000,000 and now
        // 1,002,500 → 2,500 ms. It is reported as unknown when the extra is missing.
        long scheduled = intent == null ? 0L : intent.getLongExtra("scheduledAtMillis", 0L);
        ReminderTrace.event(
            trace,
            "RECEIVER_RECEIVED",
            "scheduledWallMs=" + scheduled
                + " latenessMs=" + (scheduled == 0L ? "unknown" : System.currentTimeMillis() - scheduled)
                + " method=" + (intent != null && "setAlarmClock".equals(intent.getStringExtra("alarmMethod"))
                    ? "setAlarmClock" : "legacy_or_unknown")
        );
        // The audio service is started before any of the notification work below.
        boolean serviceRequested = ReminderAudioService.start(context, trace, receivedElapsed);
        ReminderTrace.state(context, trace, "RECEIVER_STATE");

        // When the audio service was requested it plays the sound, so its channel is silent;
        // otherwise the notification channel plays the sound itself.
        String channelId = serviceRequested ? NATIVE_CHANNEL_ID : CHANNEL_ID;
        String text = intent != null ? intent.getStringExtra("text") : null;
        if (text == null || text.trim().isEmpty()) {
            text = "Podsetnik";
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the receiver returns with only the audio request made.
        if (nm == null) return;
        // android.resource URI naming the raw horse sound, used as the channel or builder sound
        // when the service was not requested.
        Uri horseSound = Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.horse
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Super Klara podsetnici", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Alarmi i podsetnici koje postavlja Super Klara");
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            channel.setSound(serviceRequested ? null : horseSound, aa);
            channel.enableVibration(true);
            nm.createNotificationChannel(channel);
        }

        // Without notification permission nothing is posted; the audio request above is unaffected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ReminderTrace.event(trace, "NOTIFICATION_PERMISSION_DENIED", "audioRequestIndependent=true");
            return;
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.putExtra("openReminder", true);
        openIntent.putExtra("reminderText", text);
        openIntent.putExtra("reminderId", intent != null ? intent.getStringExtra("reminderId") : "");
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String reminderId = intent != null ? intent.getStringExtra("reminderId") : "";
        // Uses the reminder id's hash when there is one. Otherwise it uses current time masked to
        // a non-negative 31-bit value, which gives each id-less notification its own
        // PendingIntent.
        int requestCode = (reminderId != null && !reminderId.isEmpty())
            ? reminderId.hashCode()
            : (int) (System.currentTimeMillis() & 0x7FFFFFFFL);
        PendingIntent openPi = PendingIntent.getActivity(
            context, requestCode, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(context, channelId);
        } else {
            b = new Notification.Builder(context);
        }
        b.setContentTitle("Super Klara — PODSETNIK")
         .setContentText(text)
         .setSmallIcon(android.R.drawable.ic_dialog_info)
         .setAutoCancel(true)
         .setContentIntent(openPi)
         .setPriority(Notification.PRIORITY_MAX)
         .setCategory(Notification.CATEGORY_ALARM)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setFullScreenIntent(openPi, true);

        // Before Android 8 there are no channels, so sound and vibration go on the builder. The
        // pattern is 0 ms delay, 500 on, 300 off, 500 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!serviceRequested) b.setSound(horseSound);
            b.setVibrate(new long[] { 0, 500, 300, 500 });
        }

        // Equal ids give equal notification ids, so a repeated reminder replaces its earlier
        // notification.
        int notificationId = (reminderId != null && !reminderId.isEmpty())
                ? reminderId.hashCode()
                : (int) (System.currentTimeMillis() & 0x7FFFFFFFL);
        nm.notify(notificationId, b.build());
        ReminderTrace.event(trace, "NOTIFICATION_POSTED", "channel=" + channelId);
    }
}
