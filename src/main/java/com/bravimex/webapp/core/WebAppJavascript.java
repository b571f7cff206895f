/*
 * Passes calls from the page's script on to WebAppActivity, the billing manager and the ad
 * managers, and owns at most one looping MediaPlayer for a song. The song player moves through the
 * class's own onPause, onResume and onDestroy, which pause, restart and release it. onStart,
 * onStop, onActivityResult and onRequestPermissionsResult have empty bodies. The pending data URI
 * is read out at most once and is then cleared both here and in the activity.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import helpers.AdsManager;
import helpers.IntentHandler;
import helpers.InterstitialAds;

import purchases.BillingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// ** The bridge the page calls as "Android". The page calls it on another thread:
// ** whatever touches a view, a dialog, a toast or the web view runs on the UI thread.
public class WebAppJavascript {

    private final WebAppActivity activity;
    private Uri pendingDataUri;
    private InterstitialAds interstitialAds;
    private final BillingManager billing;
    private AdsManager adsManager;
    /**
     * Null until loopAudioFromUri succeeds and again after onDestroy; only one player is ever
     * held, because each new song releases the one before it.
     */
    private MediaPlayer songPlayer = null;

    public WebAppJavascript(WebAppActivity activity, ArrayList<View> viewsToHide, File filesDir, Uri pendingDataUri,
                            InterstitialAds interstitialAds, BillingManager billing, AdsManager adsManager) {

        this.activity = activity;
        this.pendingDataUri = pendingDataUri;
        this.interstitialAds = interstitialAds;
        this.billing = billing;
        this.adsManager = adsManager;

    }

    /**
     * showInterstitial reads the field only when its posted task runs on the UI thread, so a swap
     * made here affects every later call.
     */
    public void setAdManagers(AdsManager adsManager, InterstitialAds interstitialAds) {

        this.adsManager = adsManager;
        this.interstitialAds = interstitialAds;

    }

    public void loopAudioFromUri(Uri uri) throws IOException {

        // Releases any earlier song first, so a second call replaces the player instead of
        // stacking a second one; if the new source then fails, nothing is left playing.
        onDestroy();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(activity, uri);
            player.setLooping(true);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // The player that failed to prepare is released before the exception is rethrown, and
            // songPlayer is still null, so no native player is left behind.
            player.release();
            throw e;
        }
        player.start();
        // The field is set only after start, so onPause and onResume never see a player that
        // failed to prepare.
        songPlayer = player;

    }

    public void onPause() {
        if (songPlayer != null && songPlayer.isPlaying()) songPlayer.pause();
    }

    public void onResume() {
        // This also restarts a song that the page itself never paused, because the only check is
        // whether it is playing right now.
        if (songPlayer != null && !songPlayer.isPlaying()) songPlayer.start();
    }

    public void onDestroy() {

        // The null check makes a second call, or the call from loopAudioFromUri when no song
        // exists, do nothing.
        if (songPlayer != null) {
            songPlayer.release();
            songPlayer = null;
        }

    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onCameraPermissionGranted() {
        // Calls the page's global onCameraPermissionGranted function through the activity's script
        // runner.
        activity.runJavascript("javascript:onCameraPermissionGranted()");
    }

    @JavascriptInterface
    public void showSplashLoading(String text) {
        activity.runOnUiThread(() -> activity.showSplashLoading(text));
    }

    @JavascriptInterface
    public void dismissSplash() {
        activity.runOnUiThread(activity::dismissSplash);
    }

    @JavascriptInterface
    public void setSplashImage(String base) {
        activity.runOnUiThread(() -> activity.setSplashImage(base));
    }

    @JavascriptInterface
    public void setPageReady(boolean ready) {
        // Runs on the page's calling thread and is not posted to the UI thread, unlike the splash
        // methods above; enableResumeCallback and getLaunchData behave the same way.
        activity.setPageReady(ready);
    }

    @JavascriptInterface
    public void enableResumeCallback() {
        activity.enableResumeCallback();
    }

    @JavascriptInterface
    public void finishWithResult(String score) {
        activity.runOnUiThread(() -> activity.finishWithResult(score));
    }

    @JavascriptInterface
    public String getLaunchData() {
        return activity.getLaunchData();
    }

    @JavascriptInterface
    public boolean isPurchaseAvailable() {
        return activity.isPurchaseAvailable();
    }

    @JavascriptInterface
    public void showPremiumUpgrade() {

        activity.runOnUiThread(() -> {
            // Both steps run in this order on the UI thread: first the activity's upgrade screen,
            // then the premium purchase flow.
            activity.showPremiumUpgrade();
            billing.purchasePremium();
        });

    }

    @JavascriptInterface
    public void purchaseApeCoins(int coins) {
        activity.runOnUiThread(() -> billing.purchaseCoins(coins));
    }

    @JavascriptInterface
    public void showInterstitial() {
        activity.runOnUiThread(() -> {
            // Null when no interstitial manager was given; in that case the call does nothing.
            if (interstitialAds != null) interstitialAds.show();
        });
    }

    // ** The text of the file the app was opened with, given once; "" when there is none
    @JavascriptInterface
    public String getPendingFileData() {

        // A second call returns "" because the URI was already cleared by the first.
        if (pendingDataUri == null) return "";
        String text = IntentHandler.readText(activity, pendingDataUri);
        // The URI is cleared here and in the activity, so the same file is read at most once.
        pendingDataUri = null;
        activity.clearPendingUri();
        return text;

    }

    @JavascriptInterface
    public void requestCameraPermission() {
        // Runs on the calling thread. The system's answer comes later through the activity's
        // permission callback, not through this method.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 142);
    }

    /**
     * This method and the tracking, error, score and ads methods below pass their arguments
     * unchanged to the activity, on the page's calling thread.
     */
    @JavascriptInterface
    public void trackPurchase(String in, String id, String name) {
        activity.trackPurchase(in, id, name);
    }

    @JavascriptInterface
    public void reportError(String category, String action, String label, boolean fatal) {
        activity.reportError(category, action, label, fatal);
    }

    @JavascriptInterface
    public void forwardScore(String board, int score, String metadata) {
        activity.forwardScore(board, score, metadata);
    }

    @JavascriptInterface
    public void forwardAdsAction(String action, String parm1, String parm2) {
        activity.forwardAdsAction(action, parm1, parm2);
    }

    @JavascriptInterface
    public void forwardAdsUrl(String url) {
        activity.forwardAdsUrl(url);
    }

    @JavascriptInterface
    public void forwardAdsRefresh() {
        activity.forwardAdsRefresh();
    }

    @JavascriptInterface
    public void forwardAdsValue(String key, int value) {
        activity.forwardAdsValue(key, value);
    }

    @JavascriptInterface
    public void forwardAdsEvent(String key, String value, String namespace) {
        activity.forwardAdsEvent(key, value, namespace);
    }

    @JavascriptInterface
    public void postAdsRefresh() {
        activity.postAdsRefresh();
    }

    @JavascriptInterface
    public void launchSongPicker() {
        // Posted to the UI thread because opening the picker starts an activity; the audio focus
        // calls below are not posted.
        activity.runOnUiThread(activity::launchSongPicker);
    }

    @JavascriptInterface
    public void requestAudioFocus() {
        activity.requestAudioFocus();
    }

    @JavascriptInterface
    public void releaseAudioFocus() {
        activity.releaseAudioFocus();
    }

}
