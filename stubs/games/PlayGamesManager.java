// Stand-in for Play Games sign-in: sign-in is not reached, so it stays signed out,
// and nothing is sent; each call that would send writes one Logcat line instead.
package games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class PlayGamesManager {

    public interface StatusListener {
        void onStatusChanged(Boolean signedIn);
    }

    private StatusListener statusListener = null;

    public PlayGamesManager(Activity activity, String store, String apiKey, String scoresId, String gameId, boolean tvMode) {
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void signIn() {
        Log.i("PlayGames", "sign-in not reached: signed out");
        onStart();
    }

    public void onStart() {
        if (statusListener != null) statusListener.onStatusChanged(false);
    }

    public void onStop() {
    }

    public boolean isSignedIn() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void submitScore(String board, int score, String metadata) {
        notSent("score " + score + " on " + board + " (" + metadata + ")");
    }

    public void performAction(String action, String parm1, String parm2) {
        notSent("action " + action + " " + parm1 + " " + parm2);
    }

    public void openUrl(String url) {
        notSent("url " + url);
    }

    public void refresh() {
        notSent("refresh");
    }

    public void setValue(String key, int value) {
        notSent("value " + key + " = " + value);
    }

    public void logEvent(String key, String value, String namespace) {
        notSent("event " + namespace + "/" + key + " = " + value);
    }

    private void notSent(String what) {
        Log.i("PlayGames", "signed out, not sent: " + what);
    }

}
