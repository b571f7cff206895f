/*
 * Drives WebAppActivity through Robolectric and checks how it reacts to a launch, lifecycle steps,
 * keys, gamepads, stick motion, ads, a returned result, a render-process crash, migration of an
 * old folder, and destroy. Calls the activity makes to the page show up as "javascript:" URLs
 * loaded into the web view, so most checks read the shadow's last loaded URL. Other checks read
 * Logcat tags, views, the result intent and the main looper's schedule.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import com.bravimex.spending.tracker.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class WebAppActivityTest extends AppTestBase {

    /**
     * The page the activity loads from its bundled assets at start and after a crash.
     */
    private static final String START_PAGE = "file:///android_asset/html5/index.html";

    @Test
    public void launcherStartsTheAppAndLoadsTheStartPage100msLater() {

        // Built here without launch() so the looper is not advanced, and the 100 ms delay before
        // the page loads can be seen.
        controller = Robolectric.buildActivity(WebAppActivity.class, launcherIntent()).setup();
        WebAppActivity activity = controller.get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        WebView webView = webView(activity);
        // The bridge is registered under the name "Android", the name the page calls it by.
        assertSame(activity.getWebBridge(), shadowOf(webView).getJavascriptInterface("Android"));
        assertTrue(log("Billing").contains("not reached"));
        assertTrue(log("Analytics").contains("app version Web App Core v1.0 for Android"));
        // A plain launcher intent gives "0" as the launch data.
        assertEquals("0", activity.getLaunchData());

        // Nothing has loaded yet; 100 ms of looper time later the start page has loaded.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());

        // ** A link to the app's own page stays in the web view, one to another site opens in the browser
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, START_PAGE + "#list"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));
        // Robolectric records started activities instead of running them, so the browser intent
        // can be read back.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/"), browser.getData());

    }

    @Test
    public void pauseAndResumeReachTheWebViewAndThePage() {

        WebAppActivity activity = launch();
        WebAppJavascript bridge = activity.getWebBridge();
        // With the page marked ready and the resume callback enabled, pause and resume each notify
        // both the web view and the page.
        bridge.setPageReady(true);
        bridge.enableResumeCallback();

        controller.pause();
        assertEquals("javascript:onPause()", lastUrl(activity));
        assertTrue(shadowOf(webView(activity)).wasOnPauseCalled());

        controller.resume();
        assertEquals("javascript:onResume()", lastUrl(activity));
        assertTrue(shadowOf(webView(activity)).wasOnResumeCalled());

    }

    @Test
    public void backAndMenuKeysReachThePage() {

        WebAppActivity activity = launch();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on key-down calls the page; after the marker, key-up loads nothing, so only the
        // down press is passed on.
        assertEquals("javascript:interfaceBackPress()", lastUrl(activity));
        mark(activity);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("about:blank", lastUrl(activity));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Menu on key-down calls the page's onMenuPress.
        assertEquals("javascript:onMenuPress()", lastUrl(activity));

    }

    private static InputDevice device(int id, int sources, int keyboardType) {
        return new InputDevice.Builder().setId(id).setName("device " + id).setSources(sources).setKeyboardType(keyboardType).build();
    }

    private static KeyEvent key(int action, int code, int deviceId, int source) {
        // Arguments in order: down time 0, event time 0, action, key code, repeat 0, meta state 0,
        // device id, scan code 0, flags 0, source.
        return new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0, 0, source);
    }

    @Test
    public void gamepadsAndRemotesReachThePage() {

        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // Device 7 is a gamepad and joystick without a keyboard; devices 8 and 9 have a keyboard
        // and d-pad with a non-alphabetic keyboard, like a TV remote.
        int remoteSources = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD;
        shadowOf(input).addInputDevice(device(7, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE));
        shadowOf(input).addInputDevice(device(8, remoteSources, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC));
        // Both devices are added before the launch, so they already exist when the activity
        // starts.
        WebAppActivity activity = launch();

        // ** A held d-pad direction goes down once, until released
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 7, InputDevice.SOURCE_GAMEPAD));
        assertEquals("javascript:gamepadDown('left','7')", lastUrl(activity));
        mark(activity);
        // A second key-down with no key-up in between loads nothing, so the marker stays.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 7, InputDevice.SOURCE_GAMEPAD));
        assertEquals("about:blank", lastUrl(activity));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 7, InputDevice.SOURCE_GAMEPAD));
        assertEquals("javascript:gamepadUp('left','7')", lastUrl(activity));

        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7, InputDevice.SOURCE_GAMEPAD));
        // A key-up with no matching key-down is still reported, here as 'a'.
        assertEquals("javascript:gamepadUp('a','7')", lastUrl(activity));

        // ** The right stick past 0.45
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // An RZ value of 0.8 passes 0.45 on the positive side, which the page receives as 'rdown'.
        coords[0].setAxisValue(MotionEvent.AXIS_RZ, 0.8f);
        // Arguments in order: down time 0, event time 0, move, one pointer, meta state 0, button
        // state 0, x and y precision 1, device 7, edge flags 0, joystick source, flags 0.
        activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords,
                0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0));
        assertEquals("javascript:gamepadDown('rdown','7')", lastUrl(activity));

        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 8, remoteSources));
        // D-pad centre on the remote is reported to the page as 'a'.
        assertEquals("javascript:gamepadDown('a','8')", lastUrl(activity));

        // ** A remote plugged in later is found on its first key
        shadowOf(input).addInputDevice(device(9, remoteSources, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 9, remoteSources));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 9, remoteSources));
        // Device 9 was added after the launch and is still reported by its own id.
        assertEquals("javascript:gamepadDown('up','9')", lastUrl(activity));

    }

    @Test
    public void bannerShowsAfterTheSplashInTheLowerContainer() {

        WebAppActivity activity = launch();
        // The launch sets a fixed orientation instead of leaving it unspecified.
        assertTrue(activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        activity.getWebBridge().dismissSplash();

        ViewGroup container = activity.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        // After the splash is dismissed, the banner fills the lower container and the upper one is
        // hidden.
        assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container_upper).getVisibility());

    }

    @Test
    public void playGamesSignInShowsThePageButton() {

        WebAppActivity activity = launch();
        activity.getWebBridge().setPageReady(true);

        activity.getWebBridge().postAdsRefresh();
        // Once the page is ready, postAdsRefresh tells the page to show its Play Games button.
        assertEquals("javascript:setPlayGamesButtonVisible(true)", lastUrl(activity));

        activity.getWebBridge().forwardScore("weekly", 120, "meta");
        // The score is not sent; the activity logs the score and the board instead.
        assertTrue(log("PlayGames").contains("not sent: score 120 on weekly"));

    }

    @Test
    public void finishWithResultReturnsTheScore() {

        WebAppActivity activity = launch();
        activity.getWebBridge().finishWithResult("1500");

        // The score comes back as EXTRA_TEXT with RESULT_OK, and the activity is finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1500", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());

    }

    @Test
    public void renderProcessGoneReloadsTheStartPageInANewWebView() {

        WebAppActivity activity = launch();
        WebView crashed = webView(activity);
        WebAppJavascript oldBridge = activity.getWebBridge();

        // The crash detail is null here, so the activity handles the crash without reading it.
        shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null);

        // A new web view and a new bridge replace the crashed ones, the start page loads at once,
        // the splash shows "Reloading...", and the crash is logged as an analytics event.
        assertNotSame(crashed, webView(activity));
        assertEquals(START_PAGE, lastUrl(activity));
        assertNotSame(oldBridge, activity.getWebBridge());
        assertSame(activity.getWebBridge(), shadowOf(webView(activity)).getJavascriptInterface("Android"));
        assertEquals("Reloading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
        assertTrue(log("Analytics").contains("event Android WAC Error / WebView Crash / Low Mem?"));

    }

    @Test
    public void filesOfAnOlderFolderAreCopiedOnce() throws Exception {

        Context context = RuntimeEnvironment.getApplication();
        File old = Files.createTempDirectory("old").toFile();
        // The old folder holds save.json, cache, audio and lists/home.json; the prefs point the
        // activity at it.
        for (String name : new String[]{"save.json", "cache", "audio"}) {
            Files.write(new File(old, name).toPath(), name.getBytes());
        }
        new File(old, "lists").mkdir();
        Files.write(new File(old, "lists/home.json").toPath(), "home".getBytes());
        context.getSharedPreferences("prefs", 0).edit()
                .putBoolean("has_init_folder", true).putString("init_folder_path", old.getAbsolutePath()).commit();

        launch();
        File copied = new File(context.getFilesDir(), "save.json");
        // save.json and the nested lists file are copied; cache and audio are not.
        assertEquals("save.json", new String(Files.readAllBytes(copied.toPath())));
        assertEquals("home", new String(Files.readAllBytes(new File(context.getFilesDir(), "lists/home.json").toPath())));
        assertFalse(new File(context.getFilesDir(), "cache").exists());
        assertFalse(new File(context.getFilesDir(), "audio").exists());

        // After the copied file is deleted, the next launch does not copy it again.
        copied.delete();
        launch();
        assertFalse(copied.exists());

    }

    @Test
    public void scriptsAndReports() {

        WebAppActivity activity = launch();

        activity.runScript("refresh()");
        assertEquals("refresh()", shadowOf(webView(activity)).getLastEvaluatedJavascript());

        activity.getWebBridge().reportError("Sync", "Failed", "timeout", false);
        assertTrue(log("Analytics").contains("event Sync / Failed / timeout"));

        activity.getWebBridge().trackPurchase("store", "item-7", "Theme pack");
        assertTrue(log("CrossPromo").contains("purchase store / item-7 / Theme pack"));

    }

    @Test
    public void destroyDropsTheBannerAndSongAndSchedulesTheTeardown() {

        WebAppActivity activity = launch();
        activity.getWebBridge().dismissSplash();
        Uri song = Uri.parse("file:///music/song.mp3");
        // ShadowMediaPlayer prepares only sources that have registered info; here that is 1000 ms
        // of audio with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, song), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player the bridge creates internally, so its state can be checked after
        // destroy.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        try {
            activity.getWebBridge().loopAudioFromUri(song);
        } catch (Exception e) {
            // Wrapped because the test method declares no checked exceptions.
            throw new AssertionError(e);
        }

        // Runs the full teardown in the order Android uses.
        controller.pause().stop().destroy();

        // Destroy removes the banner and releases the song player, which puts it in the END state.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildCount());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        // ** The web view's teardown and the exit wait 400 ms: the looper is not run that far
        assertEquals(SystemClock.uptimeMillis() + 400, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
        // The scheduled teardown has not run yet, so the web view is not destroyed.
        assertFalse(shadowOf(webView(activity)).wasDestroyCalled());

    }

}
