// Stand-in for the maker's promotion library: promotions are not reached, so they grant no premium.
package com.bravimex.apps.library;

import android.app.Activity;

public class PromoHelper {

    public PromoHelper(Activity activity, String accountId, String clientId, String hostId, boolean tvMode, boolean darkTheme) {
    }

    public boolean isPremium() {
        return false;
    }

}
