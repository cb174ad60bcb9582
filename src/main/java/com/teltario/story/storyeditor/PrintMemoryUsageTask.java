/*
 * Shows the Dalvik, native and total heap use in a debug TextView and refreshes it every second.
 * Each run reads the sizes, formats three lines in megabytes, sets the text and posts itself again
 * on its Handler. The view is held weakly, so the loop stops once the TextView is collected.
 * destroy() nulls the fields so that the next run returns without reposting. The static helpers
 * give single readings for use elsewhere.
 */
package com.teltario.story.storyeditor;

import android.os.Debug;
import android.os.Handler;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class PrintMemoryUsageTask implements Runnable {
    private WeakReference<TextView> tvDebug;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the task must be
     * created on a looper thread and runs there.
     */
    private Handler mHandler = new Handler();

    private StringBuffer mDbgStringBuffer;

    public PrintMemoryUsageTask(TextView textView) {
        this.tvDebug = new WeakReference<TextView>(textView);
        mDbgStringBuffer = new StringBuffer(10000);
    }

    @Override
    public void run() {
        if (tvDebug == null || mDbgStringBuffer == null)
            return;

        TextView textView = tvDebug.get();
        if (textView == null)
            return;

        long sizeNativeSizeTotal, sizeNativeSizeAllocated;
        long totalMax, totalAllocated;
        long dalvikMax, dalvikFree, dalvikAllocated;

        sizeNativeSizeTotal = Debug.getNativeHeapSize();
        sizeNativeSizeAllocated = Debug.getNativeHeapAllocatedSize();
        Runtime runtime = Runtime.getRuntime();
        // totalMemory is the heap the runtime currently holds, not its upper limit, so the "max"
        // figures are current heap sizes. For example, 24 MB held and 6 MB free give 18 MB
        // allocated.
        dalvikMax = runtime.totalMemory();
        dalvikFree = runtime.freeMemory();
        dalvikAllocated = dalvikMax - dalvikFree;

        totalMax = sizeNativeSizeTotal + dalvikMax;
        totalAllocated = sizeNativeSizeAllocated + dalvikAllocated;

        float dalA, dalM, dalP, natS, natM, natP, totS, totM, totP;
        // Dividing by 1048576 (2^20) converts bytes to megabytes.
        dalA = dalvikAllocated / 1048576f;
        dalM = dalvikMax / 1048576f;
        dalP = dalvikAllocated / (float) dalvikMax * 100;
        natS = sizeNativeSizeAllocated / 1048576f;
        natM = sizeNativeSizeTotal / 1048576f;
        natP = sizeNativeSizeAllocated / (float) sizeNativeSizeTotal * 100;
        totS = totalAllocated / 1048576f;
        totM = totalMax / 1048576f;
        totP = totalAllocated / (float) totalMax * 100;

        // One buffer is cleared and reused on each tick instead of a new one being built every
        // second.
        mDbgStringBuffer.delete(0, mDbgStringBuffer.length());
        // Each line shows allocated over size with one decimal, for example "D:18.0/24.0".
        mDbgStringBuffer.append(String.format("D:%2.1f/%2.1f\n", dalA, dalM, dalP));
        mDbgStringBuffer.append(String.format("N:%2.1f/%2.1f\n", natS, natM, natP));
        mDbgStringBuffer.append(String.format("T:%2.1f/%2.1f", totS, totM, totP));

        textView.setText(mDbgStringBuffer.toString());

        if (mHandler != null) {
            // Reposting from inside run() makes the one-second loop; it ends only when the view is
            // gone or destroy() has run.
            mHandler.postDelayed(this, 1000);
        }
    }

    public static long getDalvikAllocated() {
        long dalvikMax, dalvikFree, dalvikAllocated;
        Runtime runtime = Runtime.getRuntime();
        dalvikMax = runtime.totalMemory();
        dalvikFree = runtime.freeMemory();
        dalvikAllocated = dalvikMax - dalvikFree;

        return dalvikAllocated;
    }

    public static long getNativeAllocated() {
        return Debug.getNativeHeapAllocatedSize();
    }

    /**
     * An already posted run still fires once after this, but it finds tvDebug null and returns
     * without reposting.
     */
    public void destroy() {
        mHandler = null;
        mDbgStringBuffer = null;
        tvDebug = null;
    }
}
