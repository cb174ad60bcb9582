/*
 * Creates threads named "<name>-0", "<name>-1" and so on, each of which sets its own Android
 * process priority to the given value before running its task.
 */
package com.teltario.story.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {

    private final int mPriority;
    private final AtomicInteger mNumber = new AtomicInteger();
    private final String mName;

    public PriorityThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, mName + '-' + mNumber.getAndIncrement()) {
            @Override
            public void run() {
                // setThreadPriority acts on the calling thread, so it has to run here on the new
                // thread and not in newThread.
                android.os.Process.setThreadPriority(mPriority);
                super.run();
            }
        };
    }

}
