// Stand-in for billing (Google Play, Amazon Appstore, PayPal): no store is reached, so nothing
// is owned and every purchase answers unpaid; an Amazon key is always refused.
// completePurchase stands for the store reporting a purchase and is called only by tests.
package purchases;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BillingManager {

    public interface PremiumListener {
        void onPremiumPurchased(String transactionId);
    }

    public interface ApeCoinsListener {
        void onApeCoinsPurchased(int credit);
    }

    private final Activity activity;
    private final String storeType;
    private final String premiumSku;
    private final Map<String, Integer> googlePlayCoins = new HashMap<>();
    private final Map<String, Integer> amazonCoins = new HashMap<>();
    private PremiumListener premiumListener = null;
    private ApeCoinsListener coinsListener = null;
    private boolean premium = false;

    public BillingManager(Activity activity, String storeType, String paypalId, String gplaySubId, String gplayPremiumSku,
                          String amazonPremiumSku, String clientId, String accountId) {

        this.activity = activity;
        this.storeType = storeType;
        if (storeType.contentEquals("2")) premiumSku = gplayPremiumSku;
        else if (storeType.contentEquals("3")) premiumSku = amazonPremiumSku;
        else premiumSku = paypalId;

    }

    public void setPremiumListener(PremiumListener premiumListener) {
        this.premiumListener = premiumListener;
    }

    public void setApeCoinsListener(ApeCoinsListener coinsListener) {
        this.coinsListener = coinsListener;
    }

    public void addGooglePlayCoinSku(String sku, int credit) {
        googlePlayCoins.put(sku, credit);
    }

    public void addAmazonCoinSku(String sku, int credit) {
        amazonCoins.put(sku, credit);
    }

    public void start() {
        Log.i("Billing", "store " + storeType + " not reached: nothing owned");
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    public boolean isPremium() {
        return premium;
    }

    public void applyAmazonKey(String key, String marketId, String appName) {
        Toast.makeText(activity, "This key can't be applied to " + appName + ".", Toast.LENGTH_LONG).show();
    }

    public void purchasePremium() {
        unavailable();
    }

    public void purchaseCoins(int coins) {
        unavailable();
    }

    private void unavailable() {
        Toast.makeText(activity, "Purchases are unavailable.", Toast.LENGTH_LONG).show();
    }

    public void completePurchase(String sku, String orderId) {

        if (sku.contentEquals(premiumSku)) {
            premium = true;
            if (premiumListener != null) premiumListener.onPremiumPurchased(orderId);
            return;
        }

        Map<String, Integer> coins = storeType.contentEquals("2") ? googlePlayCoins
                : storeType.contentEquals("3") ? amazonCoins : Collections.emptyMap();
        Integer credit = coins.get(sku);
        if (credit != null && coinsListener != null) coinsListener.onApeCoinsPurchased(credit);

    }

}
