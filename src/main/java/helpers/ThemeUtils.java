/*
 * Colours the activity window's status bar, navigation bar and background from a colour string,
 * and falls back to black when the string does not parse. The four light and dark variants share
 * one routine. They differ only in the background, black or white, and in whether the fullscreen
 * flag is set or cleared. applyTransparent instead clears both bars and lets the content draw
 * behind them.
 */
package helpers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class ThemeUtils {

    public static int parseColor(String color) {

        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            // Color.parseColor accepts forms such as "#RRGGBB" and throws on anything else, so
            // "khaki-ish" gives black.
            return Color.BLACK;
        }

    }

    public static void applyDark(Activity activity, String color) {
        apply(activity, color, Color.BLACK, false);
    }

    public static void applyLight(Activity activity, String color) {
        apply(activity, color, Color.WHITE, false);
    }

    public static void applyDarkFullscreen(Activity activity, String color) {
        apply(activity, color, Color.BLACK, true);
    }

    public static void applyLightFullscreen(Activity activity, String color) {
        apply(activity, color, Color.WHITE, true);
    }

    public static void applyTransparent(Activity activity, String color) {

        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // ** The content, on the theme colour, is drawn behind the bars
        window.setBackgroundDrawable(new ColorDrawable(parseColor(color)));
        // With this set to false, the window adds no inset padding for the bars, so the content
        // reaches under them.
        WindowCompat.setDecorFitsSystemWindows(window, false);

    }

    private static void apply(Activity activity, String color, int background, boolean fullscreen) {

        Window window = activity.getWindow();
        int barColor = parseColor(color);

        window.setStatusBarColor(barColor);
        // The navigation bar and the window background take the fixed black or white, not the
        // theme colour.
        window.setNavigationBarColor(background);
        window.setBackgroundDrawable(new ColorDrawable(background));

        if (fullscreen) {
            // The flag is cleared in the other branch, so switching from a fullscreen variant to a
            // plain one brings the status bar back.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // ** Dark bar icons only where the bar behind them is light
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        // Example: #F0E68C has a luminance of about 0.77, so the bar gets dark icons; the black
        // fallback has luminance 0, so it gets light icons.
        bars.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(barColor) > 0.5);
        // The navigation icons follow the fixed background: dark only on white.
        bars.setAppearanceLightNavigationBars(background == Color.WHITE);

    }

}
