/*
 * Tests AppConfig, IntentHandler and ThemeUtils only through a launched activity. Each test seeds
 * the "prefs" store before launching, then checks the dialogs, toasts, launch data or window
 * colours that result.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.view.WindowCompat;

import com.bravimex.spending.tracker.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

// ** AppConfig, IntentHandler and ThemeUtils, through the activity as Android starts it
public class HelpersTest extends AppTestBase {

    private static void setPrefs(String key, String value) {
        // Uses commit, not apply, so the value is on disk before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString(key, value).commit();
    }

    private static String message(int shown) {
        // Reads the message of the dialog with the given index, counting from 0, among those shown
        // so far in the test.
        return shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(shown)).getMessage().toString();
    }

    @Test
    public void anUpdateQueuesANoticeThatShowsOnce() {

        // With "0.9" stored and the app at 1.0, dismissing the splash lets the queued notice
        // appear as dialog 0.
        setPrefs("app_version", "0.9");
        launch().getWebBridge().dismissSplash();
        assertEquals("Spending Tracker was updated to version 1.0.", message(0));

        // The second launch finds "1.0" stored, so the first dialog it shows, found at index
        // shown, is not an update notice.
        int shown = ShadowDialog.getShownDialogs().size();
        launch().getWebBridge().dismissSplash();
        assertFalse(message(shown).contains("updated"));

    }

    @Test
    public void theAdQuestionIsAskedOnceAndItsAnswerReachesTheBanner() {

        WebAppActivity activity = launch();
        activity.getWebBridge().dismissSplash();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(0).contains("personalised"));
        // Pressing Yes stores personalised_ads as true.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        activity = launch();
        activity.getWebBridge().dismissSplash();
        // Only the first launch's question is in the list: the stored answer stops the second
        // launch from asking, and a fresh install has no version to compare.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ViewGroup banner = activity.findViewById(R.id.ad_container);
        // The banner that is shown after the answer is stored can be found by the content
        // description "Ad".
        assertEquals("Ad", banner.getChildAt(0).getContentDescription().toString());

    }

    @Test
    public void openedDataBecomesLaunchDataOrAKeyForBilling() throws Exception {

        // The ".AMK" suffix is lowercased to "amk", and the file body is trimmed to "key-123"
        // before the activity checks it.
        File key = File.createTempFile("store", ".AMK");
        Files.write(key.toPath(), " key-123 \n".getBytes());
        WebAppActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(key)));
        assertEquals("This key can't be applied to Spending Tracker.", ShadowToast.getTextOfLatestToast());
        // The key file is not also handed to the page as pending data.
        assertEquals("", activity.getWebBridge().getPendingFileData());

        // The extra text, with its spaces trimmed, becomes the launch data, not the link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.example/b"))
                .putExtra(Intent.EXTRA_TEXT, "  groceries for the week  ");
        assertEquals("groceries for the week", launch(link).getWebBridge().getLaunchData());

        Intent shared = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "a").setData(Uri.parse("https://t.example/long"));
        // With ACTION_SEND, the URI, not the extra text "a", becomes the launch data.
        assertEquals("https://t.example/long", launch(shared).getLaunchData());

        Intent shortcut = launcherIntent().putExtra("wac_shortcut_intent", "new-expense");
        // A launcher intent with a "wac_shortcut_intent" extra has that value as its launch data.
        assertEquals("new-expense", launch(shortcut).getLaunchData());

    }

    private static boolean lightStatusIcons(Window window) {
        return WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars();
    }

    @Test
    public void lightThemeFromPrefsAtCreateAndAgainOnResume() {

        // A light theme: khaki status bar, white navigation bar, and dark status icons because
        // khaki's luminance is above 0.5.
        setPrefs("app_theme", "#F0E68C");
        WebAppActivity activity = launch();
        Window window = activity.getWindow();
        assertEquals(Color.parseColor("#F0E68C"), window.getStatusBarColor());
        assertEquals(Color.WHITE, window.getNavigationBarColor());
        assertTrue(lightStatusIcons(window));

        // An unparseable colour, read again on resume, falls back to black, which gives light
        // status icons.
        setPrefs("app_theme", "khaki-ish");
        controller.pause().resume();
        assertEquals(Color.BLACK, window.getStatusBarColor());
        assertFalse(lightStatusIcons(window));

    }

    /**
     * With the night qualifier, the same prefs produce the dark variant, so the navigation bar is
     * black.
     */
    @Test
    @Config(qualifiers = "night")
    public void darkThemeFollowsNightMode() {

        setPrefs("app_theme", "#224488");
        Window window = launch().getWindow();
        assertEquals(Color.parseColor("#224488"), window.getStatusBarColor());
        assertEquals(Color.BLACK, window.getNavigationBarColor());

    }

}
