package com.zenbeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private static final long AT = 1_900_000_000_000L;
    private Application app;
    private ShadowAlarmManager alarms;
    private AndroidReminderBridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exact-alarm access, which a device grants in its settings.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        bridge = AppHost.bridge(AppHost.launch().get(), "AndroidReminder");
    }

    @Test
    public void scheduleSetsOneAlarmClockPerReminder() {
        assertTrue(bridge.scheduleReminder("r1", AT, "Lek"));
        assertTrue(bridge.scheduleReminder("r1", AT, "Lek"));

        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AT, alarm.getAlarmClockInfo().getTriggerTime());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("r1", fired.getStringExtra("reminderId"));
        assertEquals("Lek", fired.getStringExtra("text"));
        assertEquals(AT, fired.getLongExtra("scheduledAtMillis", 0L));
    }

    @Test
    public void withoutExactAlarmAccessNothingIsSetAndSettingsOpen() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);

        assertFalse(bridge.scheduleReminder("r1", AT, "Lek"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void firedReminderStartsTheSoundAndPostsTheNotification() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        Notification notification = fire("Lek").get(0);
        Intent audio = shadowOf(app).getNextStartedService();
        assertEquals(ReminderAudioService.class.getName(), audio.getComponent().getClassName());
        assertNotNull(audio.getStringExtra("audioTrace"));
        assertTrue(audio.getLongExtra("receivedElapsed", 0L) > 0L);
        assertEquals("super_klara_reminders_native_v5", notification.getChannelId());
        assertEquals("Lek", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("openReminder", false));

        assertEquals("Podsetnik", fire(" ").get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void withoutNotificationPermissionOnlyTheSoundIsRequested() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);

        assertTrue(fire("Lek").isEmpty());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    /** Schedules a reminder and sends its alarm's own broadcast; returns what is posted. */
    private List<Notification> fire(String text) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        bridge.scheduleReminder("r-" + text, AT, text);
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getAllNotifications();
    }
}
