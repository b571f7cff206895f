/*
 * Hosts a bundled or server-hosted HTML5 app in a WebView and links the page to native services
 * through a JavaScript bridge named "Android". Native code calls page functions by loading
 * "javascript:" URLs, and most of these calls wait until the page has reported itself ready.
 * onCreate applies the theme and sets up billing, then initApp builds the WebView, sets up ads and
 * loads the start page 100 ms later, so the bridge exists before the ad managers are handed to it.
 * Key, gamepad, remote and stick input becomes gamepadDown/gamepadUp calls, with per-device flags
 * so each held direction is reported once. The lifecycle callbacks pass pause, resume, start, stop
 * and results on to the ad, billing, games and bridge helpers. A render-process crash rebuilds the
 * WebView, and onDestroy tears it down and ends the process.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowCompat;

import com.bravimex.apps.library.PromoHelper;
import com.bravimex.spending.tracker.R;

import games.PlayGamesManager;

import helpers.AdsHelper;
import helpers.AdsManager;
import helpers.Analytics;
import helpers.AppConfig;
import helpers.CrossPromo;
import helpers.IntentHandler;
import helpers.InterstitialAds;
import helpers.ThemeUtils;

import purchases.BillingManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

/**
 * One activity owns all the app's state. Many fields stay null until onCreate and initApp have
 * run, which is why the lifecycle and forwarding methods check for null before use.
 */
public class WebAppActivity extends AppCompatActivity {

    /**
     * Set only by setupAds, so it stays null when ads are disabled at startup.
     */
    private AdsManager adsManager = null;
    /**
     * Picked in initApp from one of two layout slots, and must be set before createWebView, which
     * adds it to the views the bridge may hide.
     */
    private RelativeLayout bannerContainer;
    public String themeColor = "#333333";

    private InterstitialAds interstitialAds = null;
    /**
     * The three ad ids are read from resources in initApp. setupAds may replace admobId and
     * admobInterstitialId with "0" before handing them to the ad classes.
     */
    private String admobId = null;
    private String admobInterstitialId = null;
    private String admobAppId = null;
    private String marketId = null;
    private String storeType = null;
    private BillingManager billing = null;
    private PromoHelper promoHelper = null;
    private WebAppJavascript webBridge;
    private PlayGamesManager playGames = null;
    /**
     * Registered in initSongPicker during onCreate, as the androidx result API requires, and used
     * by launchSongPicker.
     */
    private ActivityResultLauncher<Intent> songPickerLauncher = null;
    private CrossPromo crossPromo = null;
    private AdsHelper adsHelper;
    /**
     * Set by enableResumeCallback. Together with pageReady it decides whether onResume calls the
     * page's onResume().
     */
    private boolean resumeCallbackEnabled = false;
    /**
     * True until the first dismissSplash call. Only that first dismissal runs the startup checks
     * and shows the banner.
     */
    private boolean splashPending = true;

    private AppWebView webView;
    /**
     * Set in initApp. loadStartUrl loads it, and AppWebViewClient derives from it the origin that
     * is allowed to stay inside the WebView.
     */
    private String startUrl = null;

    /**
     * Each holds a page capture request while the OS permission dialog is open.
     * onRequestPermissionsResult grants it and clears the field once all permissions come back
     * granted.
     */
    private PermissionRequest pendingCameraRequest;
    private PermissionRequest pendingAudioRequest;

    /**
     * Taken from the launch intent and handed to the bridge in createWebView. Clearing it affects
     * only bridges created later, such as the one built after a render crash.
     */
    private Uri pendingDataUri = null;
    private AppConfig appConfig = null;
    private Analytics analytics;
    /**
     * Becomes true in setupAds for store "2" when kid-glove advertising or the no-ads period is
     * on. It is passed to AdsManager and exposed by isKidGloveAds.
     */
    private boolean kidGlove = false;

    private File filesDir;
    /**
     * True from onCreate and onResume, false from onPause. Other code reads it through isActive.
     */
    private boolean active = false;
    /**
     * Read from resources in initApp, then recomputed in setupAds: forced true for store "2" under
     * kid-glove or the no-ads period, false for other stores. While true, updateBannerAds removes
     * the banner.
     */
    private boolean gplayNoAds = false;
    /**
     * When true, isAdsDisabled reports ads off, whatever the purchase state.
     */
    private boolean fgmEnabled = false;

    /**
     * Colour string from the "app_theme" preference, "#000000" when unset. applyTheme refreshes it
     * and updateBannerAds uses it to tint the banner.
     */
    private String appTheme;
    private boolean tvMode = false;

    private boolean audioFocusHeld = false;
    private AudioManager audioManager;
    /**
     * Starts at DENSITY_HIGH (240 dpi) and is replaced by the screen's densityDpi in onCreate.
     * dpToPx divides it by 160.
     */
    private float density = DisplayMetrics.DENSITY_HIGH;
    /**
     * Set when the launch intent is of type "amk". onCreate clears it after passing the payload to
     * billing.
     */
    private boolean amazonKeyPending = false;
    /**
     * Set once a render process is lost and never cleared here. It is read through
     * isRenderCrashed.
     */
    private boolean renderProcessCrashed = false;

    /**
     * All three collections are rebuilt together by refreshInputDevices. gamepadStates holds one
     * press-state record per gamepad id, so every gamepad id has an entry.
     */
    private ArrayList<Integer> gamepadDeviceIds;
    private ArrayList<Integer> keyboardDeviceIds;
    private TreeMap<Integer, GamepadState> gamepadStates;

    /**
     * Stays "0" unless the launch intent or a shortcut extra supplies data. getLaunchData returns
     * it.
     */
    private String launchDataValue = "0";
    /**
     * Set by setPageReady. onResume and updatePlayGamesButton call page functions only while it is
     * true.
     */
    private boolean pageReady = false;


    /**
     * Second half of startup, run at the end of onCreate after setContentView and setupBilling.
     * Its order matters: the banner slot must be found before createWebView uses it, and
     * createWebView must run before setupAds, which hands the ad managers to the bridge.
     */
    private void initApp(String filesPath, String statusBarColor) {

        storeType = appConfig.getStore();
        marketId = getString(R.string.ape_market_id);
        admobAppId = getString(R.string.admob_app);
        admobId = getString(R.string.admob_id);
        admobInterstitialId = getString(R.string.admob_interstitial);
        String gamesId = getString(R.string.ape_apps_scores_id);

        // Games support exists only when the scores id is not "0". Otherwise playGames stays null
        // and every forward* method does nothing.
        if (!gamesId.contentEquals("0")) {
            playGames = new PlayGamesManager(this, appConfig.getStore(), appConfig.getApiKey(), getString(R.string.ape_apps_scores_id), getString(R.string.google_play_game_id), isTvMode());
            playGames.setStatusListener(playGamesListener);
        }

        filesDir = new File(filesPath);

        gplayNoAds = getResources().getBoolean(R.bool.gplay_no_ads_period);

        // The banner goes in the upper or the lower slot, depending on a boolean resource.
        if (getResources().getBoolean(R.bool.banner_ad_on_top)) {
            bannerContainer = findViewById(R.id.ad_container_upper);
        } else {
            bannerContainer = findViewById(R.id.ad_container);
        }

        // With transparency on, the base layout pads itself for the system bars but still draws
        // under them, because clipping to padding is off.
        if (allowsTransparency()) {
            ConstraintLayout el = findViewById(R.id.base_layout_view);
            el.setFitsSystemWindows(true);
            el.setClipToPadding(false);
        }

        createWebView();

        String runFromServer = getString(R.string.run_from_server);
        // The bundled asset page is the default. When run_from_server is "1", the URL is built
        // from the app name in lower case with spaces turned into hyphens, then the TV flag and
        // the store. For example, "My App" on a phone with store "2" gives the path
        // "my-app/androidhost/0/2/".
        startUrl = "file:///android_asset/html5/index.html";
        if (runFromServer.contentEquals("1")) {
            String tvModeString = tvMode ? "1" : "0";
            startUrl = "https://www.webapp-host.example/" + getString(R.string.app_name).toLowerCase().replace(" ", "-") + "/androidhost/" + tvModeString + "/" + appConfig.getStore() + "/";
        }

        // The screen orientation is fixed to its current one only when ads are on and banners are
        // not disabled.
        if (!isAdsDisabled() && getString(R.string.disable_banners).contentEquals("N")) {
            lockOrientation();
        }

        adsHelper = new AdsHelper(this);

        setupAds();

        // Fetched before any page call can reach requestAudioFocus, which does nothing while this
        // is null.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // registerForActivityResult has to be called before the activity reaches STARTED, which
        // holds here because initApp runs inside onCreate.
        initSongPicker();

        // ** Load the start page after a short delay
        new Handler().postDelayed(WebAppActivity.this::loadStartUrl, 100);

    }

    /**
     * Runs on every resume, and when a keyboard/D-pad event arrives from an unknown device. It
     * replaces all three collections, so any press flags held by a gamepad are reset to false. A
     * gamepad must report both the joystick and the gamepad source. A remote must report keyboard
     * and D-pad sources and be a non-alphabetic keyboard. One device can be in both lists.
     */
    private void refreshInputDevices() {

        gamepadDeviceIds = new ArrayList<>();
        keyboardDeviceIds = new ArrayList<>();
        gamepadStates = new TreeMap<>();
        
        final int[] ids = InputDevice.getDeviceIds();
        for (int id : ids) {

            InputDevice dev = InputDevice.getDevice(id);
            int sources = dev.getSources();

            boolean gamepad = ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) &&
                    ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD);

            if (gamepad) {
                gamepadDeviceIds.add(id);
                gamepadStates.put(id, new GamepadState());
            }

            boolean keyboard = ((sources & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) &&
                    ((sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) &&
                    (dev.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);

            if (keyboard) keyboardDeviceIds.add(id);

        }

    }

    /**
     * Posts to the UI thread so callers on any thread can send a release to the page.
     */
    private void postGamepadUp(String button, String id) {
        runOnUiThread (() -> sendGamepadUp(button, id));
    }

    /**
     * Returns early when ads are disabled, leaving adsManager and interstitialAds null.
     */
    private void setupAds() {

        if (isAdsDisabled()) return;

        boolean gplayOnly = false;

        // Store "2" re-reads the no-ads period. Kid-glove advertising or that period sets both
        // kidGlove and gplayNoAds.
        if (appConfig.getStore().contentEquals("2")) {

            gplayNoAds = getResources().getBoolean(R.bool.gplay_no_ads_period);
            if ( getResources().getBoolean(R.bool.kid_glove_advertising) || gplayNoAds) {
                kidGlove = true;
                gplayNoAds = true;
            }

            if (getResources().getBoolean(R.bool.admob_gplay_only)) {
                gplayOnly = true;
            }

        } else {
            gplayNoAds = false;
        }

        if (appConfig.getStore().contentEquals("3") && gplayOnly) {
            admobInterstitialId = "0";
            admobId = "0";
        }

        // The interstitial loads straight away, so one may be ready before the page asks for it.
        interstitialAds = new InterstitialAds(this, appConfig.getStore(), admobInterstitialId, null, appConfig.getClientId());
        interstitialAds.load();

        adsManager = new AdsManager(this, appConfig.getStore(), appConfig.getClientId(), admobAppId, admobId, kidGlove, adsHelper);
        adsManager.setAnalytics(analytics);

        // The bridge was built in createWebView before these managers existed, so they are handed
        // to it here.
        webBridge.setAdManagers(adsManager, interstitialAds);

    }

    /**
     * Called in onCreate before initApp, so billing already exists when createWebView passes it to
     * the bridge. Premium purchases go to handlePremiumUpgrade. Coin purchases reach the page on
     * the UI thread.
     */
    private void setupBilling() {

        String paypalId = getString(R.string.paypal_id);
        String gplaySubId = getString(R.string.gplay_sub_id);
        String gplayPremiumSku = getString(R.string.gplay_premium_sku);
        String amazonPremiumSku = getString(R.string.amazon_premium_sku);

        billing = new BillingManager(this, storeType, paypalId, gplaySubId, gplayPremiumSku, amazonPremiumSku, appConfig.getClientId(), appConfig.getAccountId());
        billing.setPremiumListener(this::onPremiumPurchased);
        billing.setApeCoinsListener(this::postApeCoinsPurchased);

        String acp100 = getString(R.string.gplay_ape_coin_100_sku);
        String acp500 = getString(R.string.gplay_ape_coin_500_sku);
        String acp1000 = getString(R.string.gplay_ape_coin_1000_sku);
        String acp2000 = getString(R.string.gplay_ape_coin_2000_sku);
        String acp5000 = getString(R.string.gplay_ape_coin_5000_sku);

        // Each SKU string is paired with the coin amount the page is told about when that SKU is
        // bought, from 100 up to 5000.
        billing.addGooglePlayCoinSku(acp100,100);
        billing.addGooglePlayCoinSku(acp500,500);
        billing.addGooglePlayCoinSku(acp1000,1000);
        billing.addGooglePlayCoinSku(acp2000,2000);
        billing.addGooglePlayCoinSku(acp5000,5000);

        acp100 = getString(R.string.amazon_ape_coin_100_sku);
        acp500 = getString(R.string.amazon_ape_coin_500_sku);
        acp1000 = getString(R.string.amazon_ape_coin_1000_sku);
        acp2000 = getString(R.string.amazon_ape_coin_2000_sku);
        acp5000 = getString(R.string.amazon_ape_coin_5000_sku);

        billing.addAmazonCoinSku(acp100,100);
        billing.addAmazonCoinSku(acp500,500);
        billing.addAmazonCoinSku(acp1000,1000);
        billing.addAmazonCoinSku(acp2000,2000);
        billing.addAmazonCoinSku(acp5000,5000);

        // start comes after all SKUs are registered, so every coin pack is known when billing
        // starts.
        billing.start();

    }

    /**
     * Signs in to the games service only for store "2", with a games id that is not "0" and a
     * created manager. It also returns when appConfig is not yet set.
     */
    private void connectPlayGames() {

        if (appConfig == null) return;
        if (appConfig.getStore().contentEquals("2") && !getString(R.string.google_play_game_id).contentEquals("0") && playGames != null) playGames.signIn();

    }

    /**
     * active is set before super.onResume. The input devices are rescanned so a controller
     * attached while paused is known. For store "3" the WebView is not resumed here, which matches
     * onPause skipping its pause. applyTheme(null) reloads the theme from preferences, so a colour
     * saved while the app was away takes effect.
     */
    @Override
    public void onResume() {

        active = true;
        super.onResume();

        refreshInputDevices();

        if (adsManager != null) adsManager.onResume();
        if (interstitialAds != null) interstitialAds.onResume();
        if (billing != null) billing.onResume();
        if (webBridge != null) webBridge.onResume();

        if (appConfig != null && !appConfig.getStore().contentEquals("3") && webView != null) {

            Log.d("WebAppCore", "resume webview");

            webView.onResume();
            if (getResources().getBoolean(R.bool.pause_timers_on_pause)) {
                webView.resumeTimers();
            }

        }

        if (pageReady && resumeCallbackEnabled) runJavascript("javascript:onResume()");
        applyTheme(null);

    }

    /**
     * The banner is removed and hidden when ads are disabled, when disable_banners is anything
     * other than "N", or during the no-ads period. In TV mode the banner is neither shown nor
     * hidden here.
     */
    public void updateBannerAds() {

        if (isAdsDisabled() || !getString(R.string.disable_banners).contentEquals("N") || gplayNoAds) {
            bannerContainer.removeAllViews();
            bannerContainer.setVisibility(View.GONE);
            return;
        }

        if (!tvMode) adsManager.showBanner(bannerContainer, ThemeUtils.parseColor(appTheme));

    }

    /**
     * Returns false if the app is already ad-free, if store "2" has neither a subscription id nor
     * a premium SKU, or if store "3" has no premium SKU. It also returns false for every store
     * when paypal_id is "0". For example, store "2" with a premium SKU but paypal_id "0" still
     * returns false.
     */
    public boolean isPurchaseAvailable() {

        if (isAdsDisabled()) {
            return false;
        }

        // ** Is this even a paying app?
        if (appConfig.getStore().contentEquals("2") &&
                getString(R.string.gplay_sub_id).contentEquals("0") &&
                getString(R.string.gplay_premium_sku).contentEquals("0") ) {
            return false;
        }

        if (appConfig.getStore().contentEquals("3") &&
            (getString(R.string.amazon_premium_sku).contentEquals("0"))  ) {
            return false;
        }

        if (getString(R.string.paypal_id).contentEquals("0") ) {
            return false;
        }

        return true;

    }

    /**
     * A null text shows "Loading...".
     */
    public void showSplashLoading(String t) {

        if (t == null) t = "Loading...";

        View el = findViewById(R.id.rlSplashScreen);
        el.setVisibility(View.VISIBLE);

        TextView tv = findViewById(R.id.tvSplashLoading);
        tv.setText(t);

    }

    /**
     * Focuses the page's appFrame iframe. dispatchKeyEvent posts this for every key it does not
     * consume itself.
     */
    private void focusWebView() {

        runJavascript("javascript:appFrame.contentWindow.focus()");

    }

    /**
     * Returns the given text to the calling activity as EXTRA_TEXT with RESULT_OK, then closes.
     */
    public void finishWithResult(String score) {

        Intent res = new Intent();
        res.putExtra(Intent.EXTRA_TEXT, score);
        setResult(Activity.RESULT_OK, res);
        finish();

    }

    /**
     * The overlay is hidden on every call, but the startup checks, the pending notice and the
     * first banner run only on the first call. TV mode skips the checks and the notice.
     */
    public void dismissSplash() {

        View el = findViewById(R.id.rlSplashScreen);
        el.setVisibility(View.GONE);

        if (splashPending) {

            if (!tvMode) appConfig.runStartupChecks(this);
            if (!tvMode && appConfig.hasPendingNotice()) appConfig.showPendingNotice(this);

            if (!isAdsDisabled()) appConfig.runAdStartupChecks(this);

            updateBannerAds();

        }

        splashPending = false;

    }

    public void schedulePlayGamesUpdate() {
        runOnUiThread(this::updatePlayGamesButton);
    }

    /**
     * Sends "true" only outside TV mode, for store "2" with a games id other than "0" and a games
     * manager that is not signed in. In every other case it sends "false", and nothing is sent
     * before the page is ready.
     */
    private void updatePlayGamesButton() {

        String flag = "false";
        if (!tvMode && appConfig != null && appConfig.getStore().contentEquals("2") && !getString(R.string.google_play_game_id).contentEquals("0") && playGames != null && !playGames.isSignedIn()) flag = "true";

        if (pageReady) runJavascript("javascript:setPlayGamesButtonVisible(" + flag + ")");

    }

    /**
     * Posts connectPlayGames to the UI thread.
     */
    public void postAdsRefresh() {

        runOnUiThread(this::connectPlayGames);

    }

    /**
     * Goes through runJavascript, which loads any URL, so this works for the asset page and the
     * server URL alike.
     */
    private void loadStartUrl() {

        runJavascript(startUrl);

    }

    /**
     * Null or empty input is ignored, and so is any call while no WebView exists, as during a
     * render-crash rebuild or after teardown.
     */
    public void runJavascript(String js) {
        if (js == null || js.contentEquals("")) return;
        if (webView != null) webView.loadUrl(js);
    }

    /**
     * Only records the start of a purchase in analytics. The store name is "PayPal" unless the
     * store is "2" (Google Play) or "3" (Amazon Appstore).
     */
    public void showPremiumUpgrade() {

        String storeName = "PayPal";
        if (appConfig.getStore().contentEquals("2")) storeName = "Google Play";
        if (appConfig.getStore().contentEquals("3")) storeName = "Amazon Appstore";
        analytics.logPurchaseStarted(getString(R.string.app_name) + " Premium Upgrade", storeName);

    }

    private void onPremiumPurchased(String transactionId) {

        handlePremiumUpgrade(transactionId);

    }

    /**
     * The page is told to finish its premium state after the native banner is gone.
     */
    public void hideBannerAds() {

        bannerContainer.removeAllViews();
        bannerContainer.setVisibility(View.GONE);

        runJavascript("javascript:finalizePremiumAndRemoveBannerAds()");

    }

    /**
     * The premium_price resource must parse as a double. If it does not, Double.parseDouble throws
     * after the banner has been hidden and the price recorded.
     */
    private void handlePremiumUpgrade(String transactionId) {

        Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();

        hideBannerAds();

        crossPromo.recordPremiumPrice(getString(R.string.premium_price));
        analytics.logPurchase(getString(R.string.app_name) + " Premium Upgrade", transactionId, Double.parseDouble(getString(R.string.premium_price)));

    }

    /**
     * Any sign-in change, either way, refreshes the page's games button on the UI thread.
     */
    private PlayGamesManager.StatusListener playGamesListener = new PlayGamesManager.StatusListener() {
        @Override
        public void onStatusChanged(Boolean signedIn) {
            schedulePlayGamesUpdate();
        }
    };

    private void initSongPicker() {

        songPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleSongPicked);

    }

    /**
     * String.valueOf turns a missing title into the text "null" before escaping.
     */
    private void notifySongPicked(String name) {

        runJavascript("javascript:wacCustomSongPicked('" + escapeJsString(String.valueOf(name)) + "');");

    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Billing may report from another thread, so the page call is posted to the UI thread.
     */
    private void postApeCoinsPurchased(int credit) {

        runOnUiThread(() -> notifyApeCoinsPurchased(credit));

    }

    private void notifyApeCoinsPurchased(int credit) {

        runJavascript("javascript:onApeCoinsPurchased(" + credit + ")");

    }

    /**
     * The bridge and games manager are started after the framework's own onStart.
     */
    @Override
    public void onStart() {

        super.onStart();
        if (webBridge != null) webBridge.onStart();
        if (playGames != null) playGames.onStart();

    }

    /**
     * The helpers are stopped before super.onStop, which is the reverse of onStart.
     */
    @Override
    public void onStop() {

        if (webBridge != null) webBridge.onStop();
        if (playGames != null) playGames.onStop();
        super.onStop();

    }

    /**
     * Runs from initApp and again after a render crash. The bridge is exposed to the page as
     * window.Android and receives whatever ad and billing objects exist at that moment. Every load
     * from the start origin gets JavaScript, DOM storage, and file and content access.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {

        ArrayList<View> viewsToHide = new ArrayList<>();
        viewsToHide.add(bannerContainer);

        FrameLayout wvHolder = findViewById(R.id.wvHolder);
        webView = new AppWebView(this);
        wvHolder.addView(webView);

        if (allowsTransparency()) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // pendingDataUri is read here, so a cleared field gives a later rebuild no launch URI.
        webBridge = new WebAppJavascript(this, viewsToHide, filesDir, pendingDataUri, interstitialAds, billing, adsManager);
        webView.addJavascriptInterface(webBridge, "Android");
        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppChromeClient());

        webView.setHapticFeedbackEnabled(false);
        webView.setFocusable(true);

        WebSettings webViewSettings = webView.getSettings();

        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDatabaseEnabled(true);
        webViewSettings.setDomStorageEnabled(true);

        webViewSettings.setAllowContentAccess(true);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setAllowFileAccessFromFileURLs(true);
        webViewSettings.setAllowUniversalAccessFromFileURLs(true);

        webViewSettings.setMediaPlaybackRequiresUserGesture(false);

        // When run from the server, cached copies are used even if stale, and the network only
        // when nothing is cached.
        String runFromServer = getString(R.string.run_from_server);
        webViewSettings.setAppCacheEnabled(true);
        if (runFromServer.contentEquals("1")) {
            webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    }

    /**
     * Fixes the orientation the screen has now, so ads and layout stop rotating. The current
     * rotation and which side is longer decide the fixed orientation. For example, ROTATION_90
     * with width 1920 and height 1080 picks LANDSCAPE, and ROTATION_0 falls into the default
     * branch.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void lockOrientation() {

        Display display = ((WindowManager) getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int height;
        int width;
        Point size = new Point();
        display.getSize(size);
        height = size.y;
        width = size.x;

        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_270:
                if (width > height) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            default:
                if (height > width) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }

    }

    /**
     * tvMode is set first because applyTheme and isDarkTheme read it, and the theme is applied
     * before super.onCreate so the window starts with it. setContentView must come before initApp,
     * which looks up views. setupBilling must come before the Amazon key step and before
     * createWebView passes billing to the bridge.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        active = true;

        if (((UiModeManager) getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) tvMode = true;

        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        applyTheme(settings);

        super.onCreate(savedInstanceState);

        IntentHandler.IntentInfo intentHandlerInfo = IntentHandler.parse(this, getIntent());

        // An "amk" intent goes to billing as a key once billing exists. Any other data URI waits
        // for the bridge.
        if (intentHandlerInfo.hasData) {

            if (intentHandlerInfo.type.contentEquals("amk")) {
                amazonKeyPending = true;
            } else {
                pendingDataUri = intentHandlerInfo.dataUri;
            }

        }

        // The longer of the launch data and the trimmed extra wins. For example, launchData "1"
        // with extra " abc " gives "abc". A shortcut extra checked next overrides both.
        if (intentHandlerInfo.hasLaunchData) {

            launchDataValue = intentHandlerInfo.launchData;
            if (intentHandlerInfo.launchExtra.trim().length() > launchDataValue.trim().length()) {
                launchDataValue = intentHandlerInfo.launchExtra.trim();
            }

        }

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("wac_shortcut_intent")) {
            launchDataValue = getIntent().getExtras().getString("wac_shortcut_intent");
        }

        WebAppApplication app = (WebAppApplication) getApplication();
        appConfig = app.getAppConfig();
        analytics = app.getAnalytics();

        promoHelper = new PromoHelper(this, appConfig.getAccountId(), appConfig.getClientId(), appConfig.getHostId(), isTvMode(), isDarkTheme());

        // The form factor is "tv", "firetv" for store "3", "tablet" at 600 dp width or more, and
        // "phone" otherwise. For example, 1200 px at density 2.0 is 600 dp, which gives "tablet".
        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.densityDpi;
        String formFactor = "phone";
        if (tvMode) {
            formFactor = "tv";
            if (appConfig.getStore().contentEquals("3")) formFactor = "firetv";
        } else {
            float widthDp = dm.widthPixels / dm.density;
            if (widthDp >= 600) formFactor = "tablet";
        }

        crossPromo = new CrossPromo(this, getString(R.string.ape_market_id), appConfig.getStore(), tvMode, formFactor);

        String runFromServer = getString(R.string.run_from_server);
        // Analytics setup and the version event run only for bundled builds, where run_from_server
        // is "0".
        if (runFromServer.contentEquals("0")) {

            analytics.setTrackingId(appConfig.getTrackingId());
            crossPromo.setApiKey(appConfig.getApiKey());

            if (tvMode) {
                analytics.logEvent("TV App", "Opened", getString(R.string.app_name), true);
                if (appConfig.getStore().contentEquals("3"))  analytics.logAppVersion("Web App Core v" + getString(R.string.web_app_core) + " for Fire TV", true);
                else analytics.logAppVersion("Web App Core v" + getString(R.string.web_app_core) + " for Android TV", true);
            } else analytics.logAppVersion("Web App Core v" + getString(R.string.web_app_core) + " for Android", true);

            if (!getString(R.string.supplemental_analytics_id).contentEquals("0")) {
                analytics.addSupplementalTracker(getString(R.string.supplemental_analytics_id), getString(R.string.app_name));
            }

        }

        setContentView(R.layout.new_layout);

        if (getResources().getBoolean(R.bool.keep_screen_on))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fgmEnabled = getResources().getBoolean(R.bool.i_fgm);

        storeType = appConfig.getStore();
        marketId = getString(R.string.ape_market_id);

        setupBilling();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (amazonKeyPending) {
            amazonKeyPending = false;
            billing.applyAmazonKey(intentHandlerInfo.payload, marketId, getString(R.string.app_name));
        }

        // ***
        // *** Copy files over from a previously used folder if necessary
        // ***

        SharedPreferences.Editor editor = settings.edit();
        // Data is copied only when an earlier folder was recorded and it differs from the current
        // files folder. Top-level "cache" and "audio" entries are skipped. A failed entry is
        // logged and the rest still copy, and the flag is cleared afterwards, so the copy happens
        // once.
        String filesPath = getFilesDir().getAbsolutePath();
        boolean hasInit = settings.getBoolean("has_init_folder", false);
        String oldFolderPath = settings.getString("init_folder_path", "0");

        if (hasInit) {

            // *** Copy over all stuff in folder, ignoring "cache" and "audio"

            if (!oldFolderPath.contentEquals(filesPath)) {

                File oldFolder = new File(oldFolderPath);
                File[] files = oldFolder.listFiles();
                if (files != null) {

                    for (int i = 0; i < files.length; i++) {

                        File file = files[i];
                        String fileName = file.getName();

                        if (!fileName.contentEquals("cache") && !fileName.contentEquals("audio")) {

                            File dstF = new File(filesPath + "/" + file.getName());

                            try {
                                WebAppActivity.copyFile(file, dstF);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }

                }

            }

            editor.putBoolean("has_init_folder", false);
            editor.apply();

        }

        // appTheme has just been set by applyTheme earlier in onCreate.
        initApp(filesPath, appTheme);

    }

    /**
     * Copies a file or a whole folder. A folder recurses into each of its entries, and an existing
     * destination file is overwritten. The copy uses a 1 KB buffer and stops when read returns -1
     * at end of stream.
     */
    public static void copyFile(File src, File dst) throws IOException {

        // ** A folder is copied with all it holds
        if (src.isDirectory()) {
            dst.mkdirs();
            for (File file : src.listFiles()) copyFile(file, new File(dst, file.getName()));
            return;
        }

        try (
                InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst)
            ) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

        }

    }

    /**
     * The page's onPause() is called even before the page is ready. Audio focus is released before
     * the bridge pauses. For store "3" the WebView is not paused, as in onResume.
     */
    @Override
    public void onPause() {

        active = false;
        if (adsManager != null) adsManager.onPause();
        if (interstitialAds != null) interstitialAds.onPause();
        runJavascript("javascript:onPause()");
        releaseAudioFocus();
        if (webBridge != null) webBridge.onPause();

        super.onPause();

        if (appConfig != null && !appConfig.getStore().contentEquals("3") && webView != null) {
            webView.onPause();
            if (getResources().getBoolean(R.bool.pause_timers_on_pause)) {
                webView.pauseTimers();
            }
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

    }

    /**
     * A null argument re-reads the "prefs" store. There are three branches: transparent bars when
     * allowed, dark fullscreen on TV, or dark/light with or without the status bar. With
     * hide_softkeys set, the non-TV branch also hides both system bars in sticky immersive mode
     * and lets content draw under them.
     */
    public void applyTheme(SharedPreferences settings) {

        if (settings == null) settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        appTheme = settings.getString("app_theme", "#000000");

        if (allowsTransparency()) {

            ThemeUtils.applyTransparent(this, appTheme);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        } else if (isTvMode()) {

            ThemeUtils.applyDarkFullscreen(this, appTheme);

        } else {

            if (getString(R.string.hide_statusbar).contentEquals("1")) {

                if (isDarkTheme()) {
                    ThemeUtils.applyDarkFullscreen(this, appTheme);
                } else {
                    ThemeUtils.applyLightFullscreen(this, appTheme);
                }

            } else {

                if (isDarkTheme()) {
                    ThemeUtils.applyDark(this, appTheme);
                } else {
                    ThemeUtils.applyLight(this, appTheme);
                }

            }

            if (getString(R.string.hide_softkeys).contentEquals("1")) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                // Hide the nav bar and status bar
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            }

        }

    }

    /**
     * Maps remote and D-pad keys to gamepad button names sent to the page. An unmapped key returns
     * false so dispatchKeyEvent keeps handling it. No press state is kept here, so key repeats
     * while held send gamepadDown again.
     */
    private boolean handleRemoteKeyDown(int keyCode, int id) {

        String gbKey;

        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_LEFT:
                gbKey = "left";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                gbKey = "right";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                gbKey = "up";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                gbKey = "down";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                gbKey = "lb";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                gbKey = "rb";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                gbKey = "start";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                gbKey = "a";
                break;
            default:
                return false;

        }

        postGamepadDown(gbKey, Integer.toString(id));
        return true;

    }

    /**
     * Same key-to-name table as handleRemoteKeyDown, so every remote press is matched by a release
     * with the same name.
     */
    private boolean handleRemoteKeyUp(int keyCode, int id) {

        String gbKey;

        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_LEFT:
                gbKey = "left";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                gbKey = "right";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                gbKey = "up";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                gbKey = "down";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                gbKey = "lb";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                gbKey = "rb";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                gbKey = "start";
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                gbKey = "a";
                break;
            default:
                return false;

        }

        postGamepadUp(gbKey, Integer.toString(id));
        return true;

    }

    /**
     * D-pad releases share flags with the left stick in handleMotionAxes, so a release is sent
     * only if a press was recorded. A D-pad key returns true even when nothing is sent. Face,
     * shoulder, menu and thumb buttons carry no state and always send a release.
     */
    private boolean handleGamepadKeyUp(int keyCode, int id) {

        String gbKey;

        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (gamepadStates.get(id).dpadLeft) {
                    postGamepadUp("left", Integer.toString(id));
                    gamepadStates.get(id).dpadLeft = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (gamepadStates.get(id).dpadRight) {
                    postGamepadUp("right", Integer.toString(id));
                    gamepadStates.get(id).dpadRight = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (gamepadStates.get(id).dpadUp) {
                    postGamepadUp("up", Integer.toString(id));
                    gamepadStates.get(id).dpadUp = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (gamepadStates.get(id).dpadDown) {
                    postGamepadUp("down", Integer.toString(id));
                    gamepadStates.get(id).dpadDown = false;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
                gbKey = "lb";
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                gbKey = "rb";
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                gbKey = "y";
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                gbKey = "b";
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                gbKey = "x";
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                gbKey = "a";
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                gbKey = "start";
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                gbKey = "select";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                gbKey = "ls";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                gbKey = "rs";
                break;
            default:
                return false;

        }

        postGamepadUp(gbKey, Integer.toString(id));
        return true;

    }

    /**
     * D-pad presses set the shared flags and are sent once until released, so held keys and stick
     * motion do not repeat. Other buttons are sent on every down event, including key repeats.
     */
    private boolean handleGamepadKeyDown(int keyCode, int id) {

        String gbKey;

        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!gamepadStates.get(id).dpadLeft) {
                    postGamepadDown("left", Integer.toString(id));
                    gamepadStates.get(id).dpadLeft = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!gamepadStates.get(id).dpadRight) {
                    postGamepadDown("right", Integer.toString(id));
                    gamepadStates.get(id).dpadRight = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!gamepadStates.get(id).dpadUp) {
                    postGamepadDown("up", Integer.toString(id));
                    gamepadStates.get(id).dpadUp = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!gamepadStates.get(id).dpadDown) {
                    postGamepadDown("down", Integer.toString(id));
                    gamepadStates.get(id).dpadDown = true;
                }
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
                gbKey = "lb";
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                gbKey = "rb";
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                gbKey = "y";
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                gbKey = "b";
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                gbKey = "x";
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                gbKey = "a";
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                gbKey = "start";
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                gbKey = "select";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                gbKey = "ls";
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                gbKey = "rs";
                break;
            default:
                return false;

        }

        postGamepadDown(gbKey, Integer.toString(id));
        return true;

    }

    /**
     * The back key is always consumed: the page's interfaceBackPress runs on down and repeat
     * actions, never on up. Gamepads are checked before remotes, and a key a gamepad does not map
     * falls through to the remote checks. Any event still unhandled refocuses the page's frame and
     * goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {

        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (ev.getAction() != KeyEvent.ACTION_UP) runJavascript("javascript:interfaceBackPress()");
            return true;

        }

        if (ev.getAction() == KeyEvent.ACTION_DOWN) {

            for (int id : gamepadDeviceIds) {
                if (id == ev.getDeviceId()) {
                    if (handleGamepadKeyDown(ev.getKeyCode(), id)) return true;
                }
            }

            boolean fromKnownKeyboard = false;

            for (int id : keyboardDeviceIds) {
                if (id == ev.getDeviceId()) {
                    if (handleRemoteKeyDown(ev.getKeyCode(), id)) return true;
                    fromKnownKeyboard = true;
                }
            }

            // Keyboard/D-pad event from a device that is not known yet: rescan the input devices
            if (ev.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) && !fromKnownKeyboard) {
                refreshInputDevices();
            }

            switch (ev.getKeyCode()) {

                // The menu key toggles the page toolbar when use_toolbar is "1", and calls
                // onMenuPress otherwise.
                case KeyEvent.KEYCODE_MENU:
                    runJavascript(getString(R.string.use_toolbar).contentEquals("1")
                            ? "javascript:toggleToolbar()"
                            : "javascript:onMenuPress()");
                    return true;

            }

        }

        if (ev.getAction() == KeyEvent.ACTION_UP) {

            for (int id : gamepadDeviceIds) {
                if (id == ev.getDeviceId()) {
                    if (handleGamepadKeyUp(ev.getKeyCode(), id)) return true;
                }
            }

            for (int id : keyboardDeviceIds) {
                if (id == ev.getDeviceId()) {
                    if (handleRemoteKeyUp(ev.getKeyCode(), id)) return true;
                }
            }

        }

        runOnUiThread(this::focusWebView);

        return super.dispatchKeyEvent(ev);

    }

    public boolean allowsTransparency() {

        return getResources().getBoolean(R.bool.allow_transparency);

    }

    /**
     * Every result goes to the bridge and to billing. Only request code 114 also reaches the games
     * manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (webBridge != null) webBridge.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 114) {
            if (playGames != null) playGames.onActivityResult(requestCode, resultCode, data);
        }

        billing.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);

    }

    /*
     * Allows WebView to ask user permission to access media.
     */
    @SuppressLint("NewApi")
    private class AppChromeClient extends WebChromeClient {

        /**
         * Below API 23 both capture resources are granted at once. From API 23, the first capture
         * resource found decides the flow: video uses request code 142 and audio uses 143, and
         * each asks for the OS permissions of every resource in the request. A request naming both
         * resources therefore takes the camera path. A request naming neither reaches the final
         * grant.
         */
        @SuppressLint("NewApi")
        @Override
        public void onPermissionRequest(final PermissionRequest request) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {

                for (String permission : request.getResources()) {

                    switch (permission) {

                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            pendingCameraRequest = request;
                            requestPermissions(capturePermissions(request), 142);
                            return;

                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            pendingAudioRequest = request;
                            requestPermissions(capturePermissions(request), 143);
                            return;

                    }

                }

                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});

            }

        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            // Page console output goes to the debug log with its line and source. Returning true
            // marks the message as handled.
            Log.d("Web App Core",
                    consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());

            return true;

        }

    }

    // ** The OS permissions of every resource that a page's capture request names
    private static String[] capturePermissions(PermissionRequest request) {

        // For example, [VIDEO_CAPTURE, AUDIO_CAPTURE] gives [CAMERA, RECORD_AUDIO,
        // MODIFY_AUDIO_SETTINGS], and an unknown resource adds nothing.
        ArrayList<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (resource.contentEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) permissions.add(Manifest.permission.CAMERA);
            if (resource.contentEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
                permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            }
        }
        return permissions.toArray(new String[0]);

    }

    /**
     * Returns true only when there is at least one result and every result is granted. The empty
     * array of a cancelled dialog returns false.
     */
    private static boolean allGranted(int[] grantResults) {

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return grantResults.length > 0;

    }

    /**
     * Code 142 grants the held camera request, or tells the bridge when no page request is held.
     * Code 143 grants the held audio request. Any other code goes to both the bridge and
     * appConfig.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 142: {
                // If request is cancelled, the result arrays are empty.
                if (allGranted(grantResults)) {

                    if (pendingCameraRequest != null) {
                        pendingCameraRequest.grant(pendingCameraRequest.getResources());
                        pendingCameraRequest = null;
                    } else if (webBridge != null) {
                        webBridge.onCameraPermissionGranted();
                    }

                }
                break;
            }
            case 143: {
                if (allGranted(grantResults)) {
                    if (pendingAudioRequest != null) {
                        pendingAudioRequest.grant(pendingAudioRequest.getResources());
                        pendingAudioRequest = null;
                    }
                }
                break;
            }
            default:
                if (webBridge != null) webBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
                if (appConfig != null) appConfig.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    private class AppWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // ** Only the app's own pages load here, with the bridge and the capture grants: others open in the browser
            Uri start = Uri.parse(startUrl);
            String origin = start.getScheme().contentEquals("file") ? "file:///android_asset/" : start.getScheme() + "://" + start.getAuthority() + "/";
            if (url.startsWith(origin)) return false;

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            // The transparent background is set again after each page load, when transparency is
            // allowed.
            if (allowsTransparency()) webView.setBackgroundColor(Color.TRANSPARENT);

        }

        private void reloadSplash() {
            showSplashLoading("Reloading...");
        }

        /**
         * Returning true tells the system the crash was handled, so the app process survives. The
         * dead view and its bridge are dropped, the crash is logged with the detail text or "Low
         * Mem?", and a fresh WebView loads the start URL at once, without initApp's delay.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

            renderProcessCrashed = true;
            runOnUiThread(this::reloadSplash);
            webBridge = null;

            if (webView != null) {

                FrameLayout fr = findViewById(R.id.wvHolder);
                fr.removeView(webView);
                webView.destroy();
                webView = null;

                if (analytics != null) {
                    String msg = "Low Mem?";
                    if (detail != null) {
                        try {
                            msg = detail.toString();
                        } catch (Exception e) {
                            // ** Keep the default message
                        }
                    }
                    analytics.logEvent("Android WAC Error", "WebView Crash", msg, false);
                }

            }

            createWebView();
            loadStartUrl();

            return true;

        }

    }

    /**
     * Claims to be a text editor so the input method can attach to the page. Joystick move events
     * are refused here so the activity's onGenericMotionEvent receives them instead.
     */
    public class AppWebView extends WebView {

        public AppWebView(Context context) {
            super(context);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {

            if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK) &&
                    event.getAction() == MotionEvent.ACTION_MOVE) return false;
            return super.onGenericMotionEvent(event);

        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            return super.onKeyDown(keyCode, event);

        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }

    }

    /**
     * The helpers are shut down now, and the WebView teardown runs 400 ms later through a posted
     * Handler.
     */
    @Override
    public void onDestroy() {

        if (webBridge != null) webBridge.onDestroy();
        if (adsManager != null) adsManager.onDestroy();
        if (billing != null) billing.onDestroy();

        new Handler().postDelayed(this::destroyWebView, 400);

        super.onDestroy();

    }

    /**
     * Does nothing if the WebView is already gone. Otherwise the page is blanked, the bridge
     * removed, and cache, history and timers cleared before destroy. The process then ends, even
     * when the holder view is no longer found.
     */
    private void destroyWebView() {

        if (webView == null) return;

        FrameLayout fr = findViewById(R.id.wvHolder);
        if (fr != null) {

            if (webBridge != null) {
                webBridge = null;
            }

            fr.removeView(webView);
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.removeJavascriptInterface("Android");
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.onPause();
            webView.destroyDrawingCache();
            webView.pauseTimers();
            webView.destroy();
            webView = null;

            fr.removeAllViews();

        }

        // ** End the process for a clean slate
        System.exit(0);

    }

    /**
     * For store "3" the script goes through loadUrl as a "javascript:" URL. Otherwise
     * evaluateJavascript runs it without reading a result. For example, "foo()" becomes
     * "javascript:foo()" on store "3".
     */
    public void runScript(String script) {

        if (appConfig.getStore().contentEquals("3")) { // ** Amazon store build: run through loadUrl

            runJavascript("javascript:" + script);

        } else { // ** Running Android WebView

            if (webView != null) webView.evaluateJavascript(script, null);

        }

    }

    public String getLaunchData() {
        return launchDataValue;
    }

    /**
     * button and id are put between single quotes without escaping. In this file they come from
     * fixed names and integer device ids.
     */
    private void sendGamepadDown(String button, String id) {

        runJavascript("javascript:gamepadDown('" + button + "','" + id + "')");

    }

    private void postGamepadDown(String button, String id) {

        runOnUiThread (() -> sendGamepadDown(button, id));

    }

    private void sendGamepadUp(String button, String id) {

        runJavascript("javascript:gamepadUp('" + button + "','" + id + "')");

    }

    /**
     * Turns stick and trigger axes into button presses whenever a value passes plus or minus 0.45.
     * X/Y share the D-pad flags, Z/RZ act as the right stick, LTRIGGER or BRAKE is "lt", and
     * RTRIGGER, THROTTLE or GAS is "rt". Each event sends at most one change and then returns. For
     * example, a move to X -0.8, Y 0.9 sends "left" now and "down" on the next move event. Returns
     * false when nothing changed.
     */
    private boolean handleMotionAxes(MotionEvent event, int id) {

        if (gamepadStates == null) return false;

        for (int devId : gamepadDeviceIds) {
            if (devId == event.getDeviceId()) {


                if (event.getAxisValue(MotionEvent.AXIS_X) < -0.45f) {
                    if (!gamepadStates.get(id).dpadLeft) {
                        gamepadStates.get(id).dpadLeft = true;
                        postGamepadDown("left", Integer.toString(id));
                        return true;
                    }
                } else if (gamepadStates.get(id).dpadLeft) {
                    gamepadStates.get(id).dpadLeft = false;
                    postGamepadUp("left", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_X) > 0.45f) {
                    if (!gamepadStates.get(id).dpadRight) {
                        gamepadStates.get(id).dpadRight = true;
                        postGamepadDown("right", Integer.toString(id));
                        return true;
                    }
                } else if (gamepadStates.get(id).dpadRight) {
                    gamepadStates.get(id).dpadRight = false;
                    postGamepadUp("right", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_Y) < -0.45f) {
                    if (!gamepadStates.get(id).dpadUp) {
                        gamepadStates.get(id).dpadUp = true;
                        postGamepadDown("up", Integer.toString(id));
                        return true;
                    }
                } else if (gamepadStates.get(id).dpadUp) {
                    gamepadStates.get(id).dpadUp = false;
                    postGamepadUp("up", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_Y) > 0.45f) {
                    if (!gamepadStates.get(id).dpadDown) {
                        gamepadStates.get(id).dpadDown = true;
                        postGamepadDown("down", Integer.toString(id));
                        return true;
                    }
                } else if (gamepadStates.get(id).dpadDown) {
                    gamepadStates.get(id).dpadDown = false;
                    postGamepadUp("down", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_Z) < -0.45f) {
                    if (!gamepadStates.get(id).rightStickLeft) {
                        gamepadStates.get(id).rightStickLeft = true;
                        postGamepadDown("rleft", Integer.toString(id));
                        return true;
                    }
                } else if (gamepadStates.get(id).rightStickLeft) {
                    gamepadStates.get(id).rightStickLeft = false;
                    postGamepadUp("rleft", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_Z) > 0.45f) {
                    if (!gamepadStates.get(id).rightStickRight) {
                        gamepadStates.get(id).rightStickRight = true;
                        postGamepadDown("rright", Integer.toString(id));
                        return true;
                    }
                } else if (gamepadStates.get(id).rightStickRight) {
                    gamepadStates.get(id).rightStickRight = false;
                    postGamepadUp("rright", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_RZ) < -0.45f) {
                    if (!gamepadStates.get(id).rightStickUp) {
                        gamepadStates.get(id).rightStickUp = true;
                        postGamepadDown("rup", Integer.toString(id));
                        return true;
                    }
                } else if (gamepadStates.get(id).rightStickUp) {
                    gamepadStates.get(id).rightStickUp = false;
                    postGamepadUp("rup", Integer.toString(id));
                    return true;
                }

                if (event.getAxisValue(MotionEvent.AXIS_RZ) > 0.45f) {
                    if (!gamepadStates.get(id).rightStickDown) {
                        gamepadStates.get(id).rightStickDown = true;
                        postGamepadDown("rdown", Integer.toString(id));
                        return true;
                    }
                } else if (gamepadStates.get(id).rightStickDown) {
                    gamepadStates.get(id).rightStickDown = false;
                    postGamepadUp("rdown", Integer.toString(id));
                    return true;
                }

                if (
                        event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f ||
                        event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f
                        ) {
                    if (!gamepadStates.get(id).leftTrigger) {
                        gamepadStates.get(id).leftTrigger = true;
                        postGamepadDown("lt", Integer.toString(id));
                        return true;
                    }
                } else if (gamepadStates.get(id).leftTrigger) {
                    gamepadStates.get(id).leftTrigger = false;
                    postGamepadUp("lt", Integer.toString(id));
                    return true;
                }

                if (
                        event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f ||
                        event.getAxisValue(MotionEvent.AXIS_THROTTLE) > 0.45f ||
                        event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f
                        ) {

                    if (!gamepadStates.get(id).rightTrigger) {

                        gamepadStates.get(id).rightTrigger = true;
                        postGamepadDown("rt", Integer.toString(id));
                        return true;

                    }

                } else if (gamepadStates.get(id).rightTrigger) {

                    gamepadStates.get(id).rightTrigger = false;
                    postGamepadUp("rt", Integer.toString(id));
                    return true;

                }

            }
        }

        return false;

    }

    /**
     * Move events from known gamepads return the axis result without reaching the default handler.
     * Other events go to super.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_MOVE) {

            for (int id : gamepadDeviceIds) {
                if (id == event.getDeviceId()) {
                    return handleMotionAxes(event, id);
                }
            }

        }

        return super.onGenericMotionEvent(event);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public boolean isActive() {
        return active;
    }
    public boolean isAudioFocusHeld() { return audioFocusHeld;}
    public boolean isKidGloveAds() { return kidGlove; }
    public boolean isGplayNoAds() { return gplayNoAds; }
    /**
     * TV mode is always dark. Otherwise the dark_theme resource applies, unless sys_def_theme is
     * set on API 29 or newer. In that case night mode decides, and an undefined mode counts as
     * light.
     */
    public boolean isDarkTheme() {
        if (tvMode) return true;
        boolean dark = getResources().getBoolean(R.bool.dark_theme);
        if (getResources().getBoolean(R.bool.sys_def_theme) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_YES:
                    dark = true;
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    dark = false;
                    break;
            }
        }
        return dark;
    }
    /**
     * Ads are off when any of these holds: the resource flag, demo mode "Y", a billing premium, or
     * a promo premium. Both premium checks are skipped while their helper is null.
     */
    public boolean isAdsDisabled() {

        if (fgmEnabled) return true;
        if (getString(R.string.demo_mode).contentEquals("Y")) return true;
        if (billing != null && billing.isPremium()) return true;
        if (promoHelper != null && promoHelper.isPremium()) return true;

        return false;

    }
    public boolean isTvMode() { return tvMode; }
    public boolean isRenderCrashed() { return renderProcessCrashed; }

    public String getApiKey() {

        return appConfig.getApiKey();

    }

    public String getAppVersion() {

        return appConfig.getAppVersion();

    }

    public Analytics getAnalytics() {

        return analytics;

    }

    /**
     * Scales by densityDpi divided by 160. For example, 480 dpi gives 3.0, so 16 dp becomes 48 px,
     * and the starting 240 dpi gives 1.5.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * (density / DisplayMetrics.DENSITY_DEFAULT));
    }

    public String getUnusedStringP() {
        return null;
    }

    public String getUnusedStringQ() {
        return null;
    }

    public String getUnusedStringR() {
        return null;
    }

    public WebAppJavascript getWebBridge() {
        return webBridge;
    }

    /**
     * One record per gamepad, holding which directions, stick sides and triggers the page
     * currently sees as pressed. It lets presses and releases be sent only on changes.
     */
    private class GamepadState {

        public boolean dpadUp = false;
        public boolean dpadDown = false;
        public boolean dpadLeft = false;
        public boolean dpadRight = false;

        public boolean rightStickUp = false;
        public boolean rightStickDown = false;
        public boolean rightStickLeft = false;
        public boolean rightStickRight = false;
        public boolean leftTrigger = false;
        public boolean rightTrigger = false;

        public boolean spareFlagK = false;
        public boolean spareFlagL = false;
        public boolean spareFlagM = false;
        public boolean spareFlagN = false;
        public boolean spareFlagO = false;
        public boolean spareFlagP = false;
        public boolean spareFlagQ = false;
        public boolean spareFlagR = false;
        public boolean spareFlagS = false;
        public boolean spareFlagT = false;

    }

    public void enableResumeCallback() {

        resumeCallbackEnabled = true;

    }

    public void setPageReady(boolean ready) {

        pageReady = ready;

    }

    public PromoHelper getPromoHelper() {

        return promoHelper;

    }

    /**
     * Always false.
     */
    public boolean isLegacyAudioEnabled() {

        return false;

    }

    /**
     * The flag is set only when the request returns GRANTED. A refused request leaves it
     * unchanged.
     */
    public void requestAudioFocus() {

        if (audioManager == null) return;
        if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) audioFocusHeld = true;

    }

    /**
     * A gain sets the flag. A permanent loss abandons focus and clears it. A transient loss only
     * clears it. Any other change, such as a can-duck loss, leaves it unchanged.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocusHeld = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    audioManager.abandonAudioFocus(audioFocusListener);
                    audioFocusHeld = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    audioFocusHeld = false;
                    break;

            }

        }

    };

    /**
     * The flag is cleared only when abandoning returns GRANTED.
     */
    public void releaseAudioFocus() {

        if (audioManager == null) return;
        int result = audioManager.abandonAudioFocus(audioFocusListener);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) audioFocusHeld = false;

    }

    /**
     * A null argument restores the bundled splash drawable. Otherwise the PNG data-URL prefix is
     * removed and spaces become '+' before Base64 decoding. Input that is not Base64 throws
     * IllegalArgumentException, and bytes that are not an image give a null bitmap, which empties
     * the view.
     */
    public void setSplashImage(String base) {

        ImageView iv = findViewById(R.id.ivSplashScreenImage);

        if (base == null) {
            Drawable d = getResources().getDrawable(R.drawable.splash);
            iv.setImageDrawable(d);
        } else {
            base = base.replace("data:image/png;base64,", "");
            base = base.replace(" ", "+");
            byte[] decodedString = Base64.decode(base.getBytes(), Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString));
            iv.setImageBitmap(bmp);
        }

    }

    /**
     * Affects only bridges created after this call, since createWebView reads the field.
     */
    public void clearPendingUri() {

        pendingDataUri = null;

    }

    /**
     * Does nothing without a cross-promo helper. Any exception from tracking is logged, not
     * thrown.
     */
    public void trackPurchase(String in, String id, String name) {

        if (crossPromo != null) {
            try {
                crossPromo.trackPurchase(appConfig.getApiKey(), in, id, name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Errors are logged only for bundled builds (run_from_server "0") once analytics exists.
     */
    public void reportError(String category, String action, String label, boolean fatal) {

        String runFromServer = getString(R.string.run_from_server);
        if (runFromServer.contentEquals("0") && analytics != null) {
            analytics.logEvent(category, action, label, fatal);
        }

    }

    /**
     * This and the other forward* methods pass straight to the games manager and do nothing when
     * no games id is configured.
     */
    public void forwardScore(String board, int score, String metadata) {

        if (playGames != null) playGames.submitScore(board, score, metadata);

    }

    public void forwardAdsAction(String action, String parm1, String parm2) {

        if  (playGames != null) playGames.performAction(action, parm1, parm2);

    }

    public void forwardAdsUrl(String url) {

        if  (playGames != null) playGames.openUrl(url);

    }

    public void forwardAdsRefresh() {

        if  (playGames != null) playGames.refresh();

    }

    public void forwardAdsValue(String key, int value) {

        if  (playGames != null) playGames.setValue(key, value);

    }

    public void forwardAdsEvent(String key, String value, String namespace) {

        if  (playGames != null) playGames.logEvent(key, value, namespace);

    }

    /**
     * Returns the games manager, which is null when the scores id is "0".
     */
    public PlayGamesManager getAdsManager() {

        return playGames;

    }

    /**
     * Asks for one track from the device's external audio collection. The result arrives in
     * handleSongPicked.
     */
    public void launchSongPicker() {

        Log.d("WAC","LAUNCH THE SONG PICKER!");
        Intent songPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        songPickerLauncher.launch(songPickerIntent);

    }

    /**
     * A cancelled pick has no result data, so the resulting exception is caught and reported as
     * "pickSong A". The same happens while the bridge is gone after a render crash. The title is
     * read from the track's metadata, and the retriever is released before the page is told.
     */
    private void handleSongPicked(ActivityResult result) {

        try {

            Uri uriData = result.getData().getData();
            Log.d("WAC", "GOT URI: " + uriData.getPath());

            webBridge.loopAudioFromUri(uriData);

            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(this, uriData);
            String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            mmr.release();

            runOnUiThread(() -> notifySongPicked(title));

        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) reportError("Android WAC Error", "pickSong A", e.getMessage(), false);
        }

    }

}
