// Stand-in for the interstitial ads of the ad service: one is "loaded" when an ad unit is set,
// and shown as a plain dialog with "Ad" and a Close button; no ad network is reached.
package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class InterstitialAds {

    private final Activity activity;
    private final String adUnitId;
    private boolean ready = false;

    public InterstitialAds(Activity activity, String store, String adUnitId, String fallbackId, String clientId) {

        this.activity = activity;
        this.adUnitId = adUnitId;

    }

    public void load() {
        ready = !adUnitId.contentEquals("0");
    }

    public void show() {

        if (!ready) return;
        ready = false;
        new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setPositiveButton("Close", null)
                .show();
        load();

    }

    public void onPause() {
        Log.d("InterstitialAds", "paused");
    }

    public void onResume() {
        Log.d("InterstitialAds", "resumed");
    }

}
