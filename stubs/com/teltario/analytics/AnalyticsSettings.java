/*
 * Stand-in for the device's analytics switch (com.teltario.analytics.AnalyticsSettings, part of
 * the device firmware). Plain stand-in: analytics is reported as switched off, so nothing is sent.
 */
package com.teltario.analytics;

import android.content.Context;

public class AnalyticsSettings {

    public static boolean getEnableAsusAnalytics(Context context) {
        return false;
    }
}
