/*
 * Gives tests a launcher intent for WebAppActivity and starts the activity through Robolectric's
 * full setup sequence. It keeps the controller, so tests can later pause, resume or destroy the
 * activity. The static helpers find the web view as the first child of the wvHolder frame, read
 * its last loaded URL from the shadow, and join one tag's Logcat messages.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;


import com.bravimex.spending.tracker.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

// ** Starts WebAppActivity as Android does and reads what it did to its web view and Logcat
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Each launch overwrites this field, so controller steps act on the most recently launched
     * activity.
     */
    protected ActivityController<WebAppActivity> controller;

    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), WebAppActivity.class.getName());
    }

    protected WebAppActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        // Advances the main looper by 100 ms so that work posted with a delay of up to that long,
        // such as loading the start page, has already run when the test looks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return controller.get();
    }

    protected WebAppActivity launch() {
        return launch(launcherIntent());
    }

    protected static WebView webView(WebAppActivity activity) {
        // After a render crash the holder gets a new web view, and this lookup finds the new one
        // because it always reads child 0.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.wvHolder)).getChildAt(0);
    }

    protected static String lastUrl(WebAppActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    // ** Loads a marker, so that a later check sees whether anything else was loaded since
    protected static void mark(WebAppActivity activity) {
        webView(activity).loadUrl("about:blank");
    }

    protected static String log(String tag) {
        // The messages are joined with newlines, so a contains check can match any one entry.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

}
