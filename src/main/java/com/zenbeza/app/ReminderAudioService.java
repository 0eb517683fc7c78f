/*
 * Plays the raw horse sound once on the alarm stream, from a short-lived foreground service
 * started by the reminder receiver. The static start() takes a 15 s partial wake lock keyed by the
 * trace id, stores it in a shared static map and requests the service. onStartCommand promotes the
 * service to the foreground and rejects starts older than 10 s. It then takes its own 20 s wake
 * lock, drops the handoff lock, requests transient audio focus and prepares the player
 * asynchronously. Completion, player error, focus loss, the 20 s timeout or a failed progress
 * sample all end in finishPlayback, which releases everything and stops the service.
 */
package com.zenbeza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class ReminderAudioService extends Service {
    private static final String CHANNEL = "super_klara_alarm_playback";
    private static final String TAG = "KlaraReminderAudio";
    /**
     * Maximum age of a start, measured with elapsedRealtime from the moment the receiver got the
     * broadcast. It is checked once in onStartCommand and again when the player is prepared.
     */
    private static final long START_DEADLINE_MS = 10_000L;
    // Wake lock held from the receiver until the service takes over with its own playback lock.
    private static final long HANDOFF_WAKE_DEADLINE_MS = 15_000L;
    private static final int NOTIFICATION_ID = 0x534B4155;
    /**
     * Static because start() runs in the receiver before any service instance exists. Access is
     * guarded by synchronizing on the map itself.
     */
    private static final Map<String, PowerManager.WakeLock> HANDOFF_LOCKS = new HashMap<>();
    private static final Handler HANDOFF_HANDLER = new Handler(Looper.getMainLooper());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private PowerManager.WakeLock wakeLock;
    private String trace = "service";
    private long receivedElapsed = 0L;
    private int previousPosition = -1;

    /**
     * Returns true once the platform accepted the start request, which does not prove that sound
     * played. On rejection the handoff lock is released at once and false is returned.
     */
    static boolean start(Context context, String trace, long receivedElapsed) {
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock handoffLock = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "KlaraReminderAudio:handoff"
            );
            // The timed acquire lets the lock lapse after 15 s on its own. The delayed post below
            // also removes the map entry. If another path already released the lock, that post
            // finds no entry and does nothing.
            handoffLock.acquire(HANDOFF_WAKE_DEADLINE_MS);
            synchronized (HANDOFF_LOCKS) {
                HANDOFF_LOCKS.put(trace, handoffLock);
            }
            HANDOFF_HANDLER.postDelayed(
                () -> releaseHandoff(trace, "HANDOFF_TIMEOUT"),
                HANDOFF_WAKE_DEADLINE_MS
            );
            ReminderTrace.event(trace, "HANDOFF_WAKE_ACQUIRED", "limitMs=" + HANDOFF_WAKE_DEADLINE_MS);

            Intent service = new Intent(context, ReminderAudioService.class);
            service.putExtra("audioTrace", trace);
            service.putExtra("receivedElapsed", receivedElapsed);
            ReminderTrace.event(trace, "SERVICE_START_REQUESTED", "");
            ComponentName component;
            // Services started with startForegroundService must call startForeground promptly.
            // onStartCommand does this before any exit path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                component = context.startForegroundService(service);
            } else {
                component = context.startService(service);
            }
            // A null component means no matching service was found. The throw routes this case
            // into the rejection branch below.
            if (component == null) throw new IllegalStateException("Service not resolved");
            ReminderTrace.event(trace, "SERVICE_REQUEST_ACCEPTED", "notPlaybackProof=true");
            return true;
        } catch (RuntimeException e) {
            ReminderTrace.error(trace, "SERVICE_START_REJECTED", e);
            releaseHandoff(trace, "HANDOFF_RELEASE_ON_REJECTION");
            return false;
        }
    }

    /**
     * Removes the entry under the map lock, then releases outside it. A second call for the same
     * trace finds nothing, which makes the four callers (timeout, rejection, service wake, service
     * exit) safe to overlap. wasHeld is false when the timed acquire had already expired.
     */
    private static void releaseHandoff(String trace, String reason) {
        PowerManager.WakeLock lock;
        synchronized (HANDOFF_LOCKS) {
            lock = HANDOFF_LOCKS.remove(trace);
        }
        if (lock == null) return;
        boolean wasHeld = lock.isHeld();
        if (wasHeld) lock.release();
        ReminderTrace.event(trace, reason, "wasHeld=" + wasHeld);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ReminderTrace.event("service", "SERVICE_ON_CREATE", "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra gives the trace "missing" and receivedElapsed 0. Such a
        // start then fails the stale check below.
        String nextTrace = intent == null ? null : intent.getStringExtra("audioTrace");
        if (nextTrace == null) nextTrace = "missing";
        long nextReceived = intent == null ? 0L : intent.getLongExtra("receivedElapsed", 0L);
        ReminderTrace.event(nextTrace, "SERVICE_ON_START_COMMAND", "startId=" + startId + " receiverAgeMs=" + (SystemClock.elapsedRealtime() - nextReceived));
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Low importance and a null sound keep the status notification silent. The
                // MediaPlayer is the only source of the alarm sound.
                NotificationChannel channel = new NotificationChannel(CHANNEL, "Zvuk podsetnika", NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                nm.createNotificationChannel(channel);
            }
            Notification.Builder notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
            notification.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Super Klara — zvuk podsetnika")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_LOW);
            // The fixed id makes repeated starts reuse one notification. Promotion happens before
            // the stale and focus checks, so even rejected starts meet the foreground contract.
            startForeground(NOTIFICATION_ID, notification.build());
            ReminderTrace.event(nextTrace, "FOREGROUND_PROMOTED", "type=mediaPlayback");

            // Tears down any player, focus, wake lock and callbacks left by an earlier start,
            // logged under the old trace, before the new trace replaces it.
            releasePlayback();
            trace = nextTrace;
            receivedElapsed = nextReceived;
            // Example: received at 50,000 ms elapsed, now 61,000 → age 11,000 > 10,000 → rejected.
            // A receivedElapsed of 0 or less is always rejected.
            if (receivedElapsed <= 0 || SystemClock.elapsedRealtime() - receivedElapsed > START_DEADLINE_MS) {
                ReminderTrace.event(trace, "STALE_SERVICE_START_REJECTED", "deadlineMs=" + START_DEADLINE_MS);
                finishPlayback();
                return START_NOT_STICKY;
            }

            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KlaraReminderAudio:playback");
            // The wake lock and the timeout posted below share the 20 s limit, so the lock stays
            // held for as long as playback can last. finishPlayback releases it earlier when
            // playback ends first.
            wakeLock.acquire(20_000L);
            ReminderTrace.event(trace, "PLAYBACK_WAKE_ACQUIRED", "limitMs=20000");
            releaseHandoff(trace, "HANDOFF_RELEASE_AFTER_SERVICE_WAKE");
            handler.postDelayed(timeout, 20_000L);

            ReminderTrace.state(this, trace, "BEFORE_AUDIO_FOCUS");
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            ReminderTrace.event(trace, "AUDIO_FOCUS_REQUESTED", "usage=ALARM gain=TRANSIENT");
            int focus;
            // On Android 8+ the request object is kept so releasePlayback can abandon exactly that
            // request. Older versions abandon by listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes).setOnAudioFocusChangeListener(focusListener, handler).build();
                focus = audioManager.requestAudioFocus(focusRequest);
            } else {
                focus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            ReminderTrace.event(trace, "AUDIO_FOCUS_RESULT", "value=" + focus + " granted=" + (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
            if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                finishPlayback();
                return START_NOT_STICKY;
            }

            player = new MediaPlayer();
            player.setAudioAttributes(attributes);
            // The player holds its own partial wake lock while it is playing.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnCompletionListener(mp -> {
                ReminderTrace.event(trace, "PLAYBACK_COMPLETED", "");
                finishPlayback();
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> {
                ReminderTrace.event(trace, "PLAYER_ERROR", "what=" + what + " extra=" + extra);
                finishPlayback();
                return true;
            });
            player.setOnInfoListener((mp, what, extra) -> {
                ReminderTrace.event(trace, "PLAYER_INFO", "what=" + what + " extra=" + extra);
                return false;
            });
            player.setOnPreparedListener(mp -> {
                // Ignores a prepared callback from a player that is no longer the current one.
                if (mp != player) return;
                ReminderTrace.event(trace, "PLAYER_PREPARED", "receiverAgeMs=" + (SystemClock.elapsedRealtime() - receivedElapsed));
                try {
                    // Asynchronous preparation takes time, so the 10 s age limit is checked again
                    // right before sound starts.
                    if (SystemClock.elapsedRealtime() - receivedElapsed > START_DEADLINE_MS) {
                        ReminderTrace.event(trace, "STALE_PREPARE_REJECTED", "deadlineMs=" + START_DEADLINE_MS);
                        finishPlayback();
                        return;
                    }
                    ReminderTrace.state(this, trace, "BEFORE_PLAYER_START");
                    ReminderTrace.event(trace, "PLAYER_START_CALLED", "");
                    mp.start();
                    ReminderTrace.event(trace, "PLAYER_START_RETURNED", "isPlaying=" + mp.isPlaying() + " audioSession=" + mp.getAudioSessionId() + " notAudibilityProof=true");
                    // Resetting to -1 keeps the first sample from counting as progress. Sampling
                    // starts 250 ms later.
                    previousPosition = -1;
                    handler.postDelayed(progress, 250L);
                } catch (RuntimeException failure) {
                    ReminderTrace.error(trace, "PLAYER_START_FAILED", failure);
                    finishPlayback();
                }
            });
            // The raw resource is read as an offset and a length inside the package file. The
            // descriptor is closed once setDataSource returns.
            try (AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.horse)) {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            }
            ReminderTrace.event(trace, "PLAYER_PREPARE_REQUESTED", "mode=async asset=horse.wav");
            player.prepareAsync();
            return START_NOT_STICKY;
        } catch (Exception e) {
            ReminderTrace.error(nextTrace, "AUDIO_PIPELINE_FAILED", e);
            finishPlayback();
            return START_NOT_STICKY;
        } finally {
            // On the stale and focus-denied paths this is where the handoff lock is released.
            // After a successful wake it is a no-op.
            releaseHandoff(nextTrace, "HANDOFF_RELEASE_ON_SERVICE_EXIT");
        }
    }

    /**
     * Logs PLAYBACK_PROGRESS only when the player is playing and its position grew since the last
     * sample; otherwise it logs PLAYBACK_SAMPLE. Example: previous 1,000 ms, now 2,010 ms, playing
     * → PROGRESS. The routed device is read only on Android 9+. The runnable reschedules itself
     * every second until the player is released.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // Stops the sampling chain once releasePlayback has cleared the player.
            if (player == null) return;
            try {
                int position = player.getCurrentPosition();
                boolean playing = player.isPlaying();
                AudioDeviceInfo route = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? player.getRoutedDevice() : null;
                boolean advanced = previousPosition >= 0 && position > previousPosition;
                ReminderTrace.event(
                    trace,
                    advanced && playing ? "PLAYBACK_PROGRESS" : "PLAYBACK_SAMPLE",
                    "isPlaying=" + playing
                        + " positionMs=" + position
                        + " previousMs=" + previousPosition
                        + " routeType=" + (route == null ? "unknown" : route.getType())
                        + " receiverAgeMs=" + (SystemClock.elapsedRealtime() - receivedElapsed)
                );
                ReminderTrace.state(ReminderAudioService.this, trace, "PLAYBACK_STATE");
                previousPosition = position;
                handler.postDelayed(this, 1000L);
            } catch (RuntimeException e) {
                ReminderTrace.error(trace, "PLAYBACK_SAMPLE_FAILED", e);
                finishPlayback();
            }
        }
    };

    /**
     * Hard 20 s cap, regardless of how long the sound lasts.
     */
    private final Runnable timeout = () -> {
        ReminderTrace.event(trace, "PLAYBACK_TIMEOUT", "limitMs=20000");
        finishPlayback();
    };
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        ReminderTrace.event(trace, "AUDIO_FOCUS_CHANGE", "value=" + change);
        // Permanent and transient loss stop playback. Duck requests and focus gains are only
        // logged.
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) finishPlayback();
    };

    /**
     * Called from many callbacks and may run more than once. The null checks in releasePlayback
     * make repeats harmless. Passing true removes the foreground notification.
     */
    private void finishPlayback() {
        ReminderTrace.event(trace, "PLAYBACK_FINISH", "");
        releasePlayback();
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayback() {
        // Removes callbacks first so a pending timeout or progress sample cannot run against a
        // released player.
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(progress);
        if (player != null) {
            player.release();
            player = null;
        }
        if (audioManager != null) {
            // Abandons focus in the same style it was requested. A null request on Android 8+
            // falls back to abandoning by listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
            audioManager = null;
            focusRequest = null;
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
            ReminderTrace.event(trace, "PLAYBACK_WAKE_RELEASED", "");
        }
    }

    @Override
    public void onDestroy() {
        // Covers the system destroying the service without finishPlayback having run.
        ReminderTrace.event(trace, "SERVICE_ON_DESTROY", "");
        releasePlayback();
        super.onDestroy();
    }
}
