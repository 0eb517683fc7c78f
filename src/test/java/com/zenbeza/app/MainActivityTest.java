package com.zenbeza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    @Config(shadows = ShadowPlayBilling.class)
    public void startLoadsTheWebAppWithBothBridgesAndDestroyClosesBilling() {
        ShadowPlayBilling.reset();
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();

        assertEquals("https://webapp.example/", shadowOf(AppHost.webView(activity)).getLastLoadedUrl());
        assertTrue(AppHost.bridge(activity, "AndroidReminder") instanceof AndroidReminderBridge);
        assertTrue(AppHost.bridge(activity, "TeslaBilling") instanceof TeslaBillingBridge);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        controller.pause().stop().destroy();
        assertTrue(ShadowPlayBilling.ended);
    }

    @Test
    public void reminderFromNotificationShowsItsText() {
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, reminder("Lek")).setup();
        assertEquals("Lek", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        controller.newIntent(reminder("Voda"));
        assertEquals("Voda", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static Intent reminder(String text) {
        return new Intent().putExtra("openReminder", true).putExtra("reminderText", text);
    }
}
