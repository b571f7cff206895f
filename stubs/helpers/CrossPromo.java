// Stand-in for the maker's promotion server: each call writes one Logcat line; nothing is sent.
package helpers;

import android.app.Activity;
import android.util.Log;

public class CrossPromo {

    private final String marketId;

    public CrossPromo(Activity activity, String marketId, String store, boolean tvMode, String formFactor) {
        this.marketId = marketId;
    }

    public void setApiKey(String apiKey) {
        Log.i("CrossPromo", marketId + ": api key set");
    }

    public void recordPremiumPrice(String price) {
        Log.i("CrossPromo", marketId + ": premium price " + price);
    }

    public void trackPurchase(String apiKey, String in, String id, String name) {
        Log.i("CrossPromo", marketId + ": purchase " + in + " / " + id + " / " + name);
    }

}
