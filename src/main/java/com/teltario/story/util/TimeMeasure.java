/*
 * A stopwatch that logs, at info level under its tag, the milliseconds since it was created or
 * last measured, then restarts from the current time.
 */
package com.teltario.story.util;

import android.text.TextUtils;

import java.util.Calendar;

public class TimeMeasure {
    private static final String TAG = "TimeMeasure";

    private long preTime = 0;

    private String tag = TAG;

    public TimeMeasure() {
        preTime = getSysTime();
    }

    public TimeMeasure(String tag){
        Utility.assertTrue(!TextUtils.isEmpty(tag));

        this.tag = tag;
        preTime = getSysTime();
    }

    public void diffTime() {
        diffTime("");
    }

    /**
     * If the previous mark was 1000 ms and now is 1250 ms, it logs "@ <formatted str> : 250",
     * returns 250 and measures the next call from 1250. str is a format string applied to objs.
     */
    public long diffTime(String str, Object... objs) {

        long cur = getSysTime();
        long diff = (int) (cur - preTime);

        if (str.length() >= 0)
            Log.i(tag, "@ %s : %d", String.format(str, objs), diff);

        preTime = cur;
        return diff;
    }

    public static long getSysTime() {
        return Calendar.getInstance().getTimeInMillis();
    }
}
