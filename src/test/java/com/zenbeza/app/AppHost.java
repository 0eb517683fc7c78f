package com.zenbeza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does and reaches what it hands to the page. */
final class AppHost {
    private AppHost() {
    }

    static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.zenbeza.app");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    static <T> T bridge(Activity activity, String name) {
        return (T) shadowOf(webView(activity)).getJavascriptInterface(name);
    }
}
