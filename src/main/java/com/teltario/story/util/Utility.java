/*
 * Screen, device and network helpers. initialize caches the default display's metrics and density
 * once per process, with a negative density marking that it has not yet run. isTablet and
 * getScreenWidth(Context) read the shared metrics object, so initialize must be called before
 * them, and getScreenWidth(Context) refreshes that object in place. The Activity overloads query
 * the display directly and need no setup.
 */
package com.teltario.story.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
public final class Utility {
    private static final String TAG = "Utility-Class";
    private static DisplayMetrics mDisplayMetrics = null;

    static float sPixelDensity = -1f;

    public static void initialize(Context context) {
        // Runs only while the density is still -1, so later calls keep the first metrics.
        if (sPixelDensity < 0) {
            mDisplayMetrics = new DisplayMetrics();
            WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
            sPixelDensity = mDisplayMetrics.density;
        }
    }

    public static boolean isCNSKU() {
        // matches needs the whole lowercased value to equal "cn", so "CN" passes and "cnx" does
        // not.
        return SystemProperties.get("ro.product.locale.region").toLowerCase().matches("cn");
    }

    /**
     * Returns the scale that fits the original inside the fit box while keeping its aspect ratio,
     * limited by the tighter side. For 400x200 into 100x100, fitRatio 1 is below 2, so the ratio
     * is 100/400 = 0.25, giving 100x50.
     */
    public static float calculateRatio(int originalWidth, int originalHeight, int fitWidth, int fitHeight) {
        float originalRatio = (float) originalWidth / (float) originalHeight;
        float fitRatio = (float) fitWidth / (float) fitHeight;
        float ratio;
        if (fitRatio < originalRatio) {
            ratio = (float) fitWidth / (float) originalWidth;
        } else {
            ratio = (float) fitHeight / (float) originalHeight;
        }
        return ratio;
    }

    public static boolean isTablet(Context context) {
        // Counts as a tablet if the layout size is xlarge, or if the width in dp reaches 800 in
        // landscape or 600 in portrait. For example, 1200 px at density 2 is 600 dp, a tablet in
        // portrait but not in landscape.
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
                || (isLandscape(context) ? (getScreenWidth(context) / mDisplayMetrics.density >= 800)
                        : (getScreenWidth(context) / mDisplayMetrics.density >= 600)));
    }

    public static double screenSize(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException.
        DisplayMetrics dmL = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dmL);
        // The diagonal is in inches: 1080x1920 at 480 dpi gives 2.25 and 4, so about 4.59.
        double x = (double) dmL.widthPixels / dmL.densityDpi, y = (double) dmL.heightPixels / dmL.densityDpi;
        return Math.sqrt(x * x + y * y);
    }

    public static int getScreenWidth(Context context) {
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        return mDisplayMetrics.widthPixels;
    }

    public static boolean isLandscape(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * By using an activity, get the screen width on the Display.
     */
    public static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * By using an activity, get the screen height on the Display.
     */
    public static int getScreenHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * By using an activity, get the screen height on the Display,
     * adding a 48dp navigation bar when the height is not a multiple of 10.
     */
    public static int getScreenRealHeight(Activity activity) {
        int screenHeightReal = getScreenHeight(activity);

        if (screenHeightReal % 10 != 0) {
            // add the navigation bar height, scaled to the screen density
            screenHeightReal += Math.round((48) * (getScreenDpi(activity) / 160f));
        }
        // At 480 dpi a height of 1794 is not a multiple of 10, so 48 * 3 = 144 is added and 1938
        // is returned.
        return screenHeightReal;
    }

    /**
     * By using an activity, get the dpi on the Display.
     */
    public static int getScreenDpi(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi;
    }

    public static void assertTrue(boolean cond) {
    }

    public static void assertTrue(boolean cond, String message, Object... args) {
    }

    /*
     * Throws a NullPointerException if the object is null; otherwise returns it.
     */
    public static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    public static final boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the info is null, so the result is false.
        return ((networkInfo != null) && networkInfo.isConnectedOrConnecting());
    }
}
