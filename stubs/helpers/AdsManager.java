// Stand-in for the banner ads of the ad service: shows one plain placeholder banner,
// the word "Ad" on the given colour; no ad network is reached.
package helpers;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

public class AdsManager {

    private final Activity activity;
    private final String bannerId;
    private final boolean kidGlove;
    private Analytics analytics = null;
    private TextView banner = null;

    public AdsManager(Activity activity, String store, String clientId, String appId, String bannerId, boolean kidGlove, AdsHelper helper) {

        this.activity = activity;
        this.bannerId = bannerId;
        this.kidGlove = kidGlove;

    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void showBanner(RelativeLayout container, int color) {

        onDestroy();
        boolean personalised = !kidGlove && activity.getSharedPreferences("prefs", 0).getBoolean(AppConfig.PERSONALISED_ADS, false);

        banner = new TextView(activity);
        banner.setText("Ad");
        banner.setContentDescription(personalised ? "Ad" : "Ad, non-personalised");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(color);
        banner.setTextColor(ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE);

        container.removeAllViews();
        container.addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, Math.round(50 * activity.getResources().getDisplayMetrics().density));
        container.setVisibility(View.VISIBLE);

        if (analytics != null) analytics.logEvent("Ads", "Banner shown", bannerId, false);

    }

    public void onPause() {
        Log.d("AdsManager", "banner paused");
    }

    public void onResume() {
        Log.d("AdsManager", "banner resumed");
    }

    public void onDestroy() {

        if (banner != null && banner.getParent() != null) ((ViewGroup) banner.getParent()).removeView(banner);
        banner = null;

    }

}
