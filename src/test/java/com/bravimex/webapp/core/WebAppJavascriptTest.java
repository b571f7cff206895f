package com.bravimex.webapp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.spending.tracker.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import purchases.BillingManager;

public class WebAppJavascriptTest extends AppTestBase {

    // ** A 1x1 PNG, as the page hands it over
    private static final String PIXEL = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    @Test
    public void pageDrivesTheSplash() {

        WebAppActivity activity = launch();
        WebAppJavascript bridge = activity.getWebBridge();
        ImageView image = activity.findViewById(R.id.ivSplashScreenImage);

        bridge.showSplashLoading("Syncing...");
        assertEquals("Syncing...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());

        bridge.setSplashImage(PIXEL);
        assertEquals(1, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        bridge.setSplashImage(null);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        bridge.dismissSplash();
        assertEquals(View.GONE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertEquals("1.0", activity.getSharedPreferences("prefs", 0).getString("app_version", null));

        // ** The startup checks run the first time only
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        bridge.showSplashLoading(null);
        bridge.dismissSplash();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    }

    @Test
    public void pageShowsAnInterstitial() {

        WebAppActivity activity = launch();
        activity.getWebBridge().showInterstitial();
        assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    }

    private static BillingManager billing(WebAppActivity activity) {
        return ReflectionHelpers.getField(activity, "billing");
    }

    @Test
    public void premiumUpgradeIsUnpaidUntilTheStoreCompletesIt() {

        WebAppActivity activity = launch();
        WebAppJavascript bridge = activity.getWebBridge();
        bridge.dismissSplash();

        assertTrue(bridge.isPurchaseAvailable());
        bridge.showPremiumUpgrade();
        assertTrue(log("Analytics").contains("purchase started: Spending Tracker Premium Upgrade on Google Play"));
        assertEquals("Purchases are unavailable.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isAdsDisabled());

        billing(activity).completePurchase(activity.getString(R.string.gplay_premium_sku), "order-1");

        assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
        ViewGroup banner = activity.findViewById(R.id.ad_container);
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", lastUrl(activity));
        assertTrue(log("CrossPromo").contains("premium price 2.99"));
        assertTrue(log("Analytics").contains("purchase: Spending Tracker Premium Upgrade, transaction order-1, price 2.99"));
        assertTrue(activity.isAdsDisabled());

    }

    @Test
    public void coinPurchaseCreditsThePage() {

        WebAppActivity activity = launch();
        activity.getWebBridge().purchaseApeCoins(500);
        assertEquals("Purchases are unavailable.", ShadowToast.getTextOfLatestToast());

        billing(activity).completePurchase(activity.getString(R.string.gplay_ape_coin_500_sku), "order-2");
        assertEquals("javascript:onApeCoinsPurchased(500)", lastUrl(activity));

    }

    @Test
    public void openedFileReachesThePageOnce() throws Exception {

        File file = File.createTempFile("budget", ".csv");
        Files.write(file.toPath(), "rent,900".getBytes());
        WebAppActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));

        assertEquals("rent,900", activity.getWebBridge().getPendingFileData());
        assertEquals("", activity.getWebBridge().getPendingFileData());

    }

    @Test
    public void pickedSongLoopsAndItsTitleReachesThePage() {

        WebAppActivity activity = launch();
        Uri song = Uri.parse("file:///music/song.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, song), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, song), MediaMetadataRetriever.METADATA_KEY_TITLE, "Rock'n roll");
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

        activity.getWebBridge().launchSongPicker();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(song));

        assertEquals("javascript:wacCustomSongPicked('Rock\\u0027n roll');", lastUrl(activity));
        assertTrue(player[0].isLooping());
        assertTrue(player[0].isPlaying());

        // ** A song that can't be played is reported
        activity.getWebBridge().launchSongPicker();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///music/missing.mp3")));
        assertTrue(log("Analytics").contains("event Android WAC Error / pickSong A"));

    }

    private static class CaptureRequest extends PermissionRequest {

        private final String[] resources;
        String[] granted = null;

        CaptureRequest(String... resources) {
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse("file:///android_asset/");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
        }

    }

    private static void allow(WebAppActivity activity, int requestCode) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        int[] allowed = new int[asked.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(requestCode, asked.requestedPermissions, allowed);
    }

    @Test
    public void cameraAndMicrophoneAreGrantedOnceAllowed() {

        WebAppActivity activity = launch();

        activity.getWebBridge().requestCameraPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        allow(activity, 142);
        assertEquals("javascript:onCameraPermissionGranted()", lastUrl(activity));

        CaptureRequest microphone = new CaptureRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(microphone);
        assertEquals(null, microphone.granted);
        allow(activity, 143);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, microphone.granted);

        CaptureRequest camera = new CaptureRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(camera);
        allow(activity, 142);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, camera.granted);

        // ** Camera and microphone together ask the OS for both
        CaptureRequest both = new CaptureRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(both);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        allow(activity, 142);
        assertArrayEquals(both.getResources(), both.granted);

    }

    @Test
    public void audioFocusFollowsThePageAndPause() {

        WebAppActivity activity = launch();
        activity.getWebBridge().requestAudioFocus();
        assertTrue(activity.isAudioFocusHeld());

        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(AudioManager.class));
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.isAudioFocusHeld());
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(activity.isAudioFocusHeld());

        controller.pause();
        assertFalse(activity.isAudioFocusHeld());

    }

}
