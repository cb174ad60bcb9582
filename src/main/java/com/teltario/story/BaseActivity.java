/*
 * Adds analytics tracking to the activity lifecycle. onStart and onStop report the activity to
 * EasyTracker. onResume sets the opt-out flag again on every resume, and sendEventToGA sends a
 * single event. Every path first calls isHaveAnalyticsSetting, which looks up the analytics
 * settings class by reflection, so nothing is tracked when isEnableSendGA is false or that class
 * is absent. Opting in and sending also need a "user" build type (or debugSendEvent) and the flag
 * read from AnalyticsSettings.
 */
package com.teltario.story;

import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.teltario.analytics.AnalyticsSettings;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;

public class BaseActivity extends FragmentActivity {

    /**
     * When true, isUserBuild reports true on every build type, so events are sent from non-user
     * builds too.
     */
    boolean debugSendEvent = false;
    /**
     * When false, isHaveAnalyticsSetting returns false without the class lookup, which turns off
     * all tracking in this class.
     */
    boolean isEnableSendGA = true;

    @Override
    protected void onStart() {
        super.onStart();
        if (isHaveAnalyticsSetting()) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isHaveAnalyticsSetting()) {
            EasyTracker.getInstance(this).activityStop(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isHaveAnalyticsSetting()) {
            // Because this runs on every resume, a change to the setting takes effect when the
            // user comes back to the activity.
            if (isUserBuild() && isInsireASUSEnable()) {
                GoogleAnalytics.getInstance(this).setAppOptOut(false);
            } else {
                GoogleAnalytics.getInstance(this).setAppOptOut(true);
            }
        }
    }

    public void sendEventToGA(String category, String action, String label) {
        // The && order means AnalyticsSettings is only read after the reflection check has found
        // its class.
        if (isHaveAnalyticsSetting() && isUserBuild() && isInsireASUSEnable()) {
            Log.d(getClass().getName(), "Send event to GA!!");
            EasyTracker.getInstance(this).send(MapBuilder.createEvent(category, action, label, null).build());
        }
    }

    public boolean isHaveAnalyticsSetting() {
        if (isEnableSendGA) {
            try {
                // The lookup only checks that the class is present; its result is not used. A miss
                // is logged and leads to false.
                Class.forName("com.teltario.analytics.AnalyticsSettings");
                Log.d(getClass().getName(), "Inspire ASUS build in.");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e(getClass().getName(), "Inspire ASUS didn't build in.");
            }
        }

        return false;
    }

    public boolean isUserBuild() {
        if (debugSendEvent) {
            return true;
        } else {
            // Calling equals on the literal gives false rather than throwing when Build.TYPE is
            // null.
            return ("user".equals(Build.TYPE));
        }
    }

    public boolean isInsireASUSEnable() {
        return AnalyticsSettings.getEnableAsusAnalytics(this);
    }
}
