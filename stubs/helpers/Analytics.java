// Stand-in for the analytics service: each call writes one Logcat line (tag "Analytics")
// with the tracker and the values; nothing is sent.
package helpers;

import android.content.Context;
import android.util.Log;

public class Analytics {

    private String trackingId = "";

    public Analytics(Context context) {
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public void addSupplementalTracker(String id, String name) {
        log("supplemental tracker " + id + " for " + name);
    }

    public void logEvent(String category, String action, String label, boolean fatal) {
        log("event " + category + " / " + action + " / " + label + (fatal ? " (fatal)" : ""));
    }

    public void logAppVersion(String version, boolean newSession) {
        log("app version " + version);
    }

    public void logPurchaseStarted(String item, String storeName) {
        log("purchase started: " + item + " on " + storeName);
    }

    public void logPurchase(String item, String transactionId, double price) {
        log("purchase: " + item + ", transaction " + transactionId + ", price " + price);
    }

    private void log(String line) {
        Log.i("Analytics", "[" + trackingId + "] " + line);
    }

}
