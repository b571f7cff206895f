/*
 * Reads fixed settings from string resources and keeps per-install values in the private "prefs"
 * store: a random client id, the last version seen and the answer to the ad question.
 * runStartupChecks compares the stored version with the current one and, when they differ, queues
 * an update notice held in memory; hasPendingNotice and showPendingNotice then show that notice
 * once. runAdStartupChecks asks about personalised ads until an answer is stored.
 */
package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.bravimex.spending.tracker.R;
import com.bravimex.webapp.core.WebAppActivity;

import java.util.UUID;

public class AppConfig {

    // ** The answer to the ad question, read by the ads
    public static final String PERSONALISED_ADS = "personalised_ads";

    private final Context context;
    /**
     * Set only by runStartupChecks after a version change, and cleared by showPendingNotice.
     */
    private String pendingNotice = null;

    public AppConfig(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public String getStore() {
        return context.getString(R.string.store);
    }

    public String getApiKey() {
        return context.getString(R.string.api_key);
    }

    public String getTrackingId() {
        return context.getString(R.string.tracking_id);
    }

    public String getAccountId() {
        return context.getString(R.string.account_id);
    }

    public String getClientId() {

        String id = prefs().getString("client_id", null);
        // The first call makes a random UUID and stores it, so every later call and every later
        // launch gets the same id; apply writes to disk in the background, but the in-memory
        // preferences hold the value at once.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString("client_id", id).apply();
        }
        return id;

    }

    public String getHostId() {
        return context.getPackageName();
    }

    public String getAppVersion() {

        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "" when the package is not found, so version comparisons get an empty
            // string, never null.
            return "";
        }

    }

    public void runStartupChecks(Activity activity) {

        String version = getAppVersion();
        String lastVersion = prefs().getString("app_version", null);
        // No notice on a fresh install, where nothing is stored yet. Example: stored "0.9" and
        // current "1.0" queue "<app name> was updated to version 1.0."
        if (lastVersion != null && !lastVersion.contentEquals(version)) {
            pendingNotice = activity.getString(R.string.app_name) + " was updated to version " + version + ".";
        }
        // The version is stored on every run, so the notice is queued only on the first launch
        // after an update.
        prefs().edit().putString("app_version", version).apply();

    }

    public boolean hasPendingNotice() {
        return pendingNotice != null;
    }

    public void showPendingNotice(Activity activity) {

        new AlertDialog.Builder(activity)
                .setMessage(pendingNotice)
                .setPositiveButton("OK", null)
                .show();
        // The notice is cleared as soon as its dialog is shown, so it appears once per update.
        pendingNotice = null;

    }

    public void runAdStartupChecks(WebAppActivity activity) {

        SharedPreferences prefs = prefs();
        // Skipped for kid-glove ads and whenever any answer, yes or no, is already stored.
        if (activity.isKidGloveAds() || prefs.contains(PERSONALISED_ADS)) return;

        // The dialog cannot be cancelled, so it closes only through Yes or No, and each button
        // stores its answer. If the app closes before an answer, the key stays absent and the
        // question is asked again on the next launch.
        new AlertDialog.Builder(activity)
                .setMessage("May the ads in this app be personalised to your interests?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> prefs.edit().putBoolean(PERSONALISED_ADS, true).apply())
                .setNegativeButton("No", (dialog, which) -> prefs.edit().putBoolean(PERSONALISED_ADS, false).apply())
                .show();

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

}
