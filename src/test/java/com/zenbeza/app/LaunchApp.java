package com.zenbeza.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app the way the launcher does, on Robolectric as the Android host:
 * mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = AppHost.launch();
        ShadowWebView webView = shadowOf(AppHost.webView(controller.get()));
        System.out.println("loaded: " + webView.getLastLoadedUrl());
        for (String name : new String[] { "AndroidReminder", "TeslaBilling" }) {
            System.out.println("interface " + name + ": " + webView.getJavascriptInterface(name).getClass().getName());
        }
        controller.pause().stop().destroy();
    }
}
