// Stand-in for the ad service's helper: the activity only makes it and hands it to AdsManager.
package helpers;

import android.app.Activity;

public class AdsHelper {

    public AdsHelper(Activity activity) {
    }

}
