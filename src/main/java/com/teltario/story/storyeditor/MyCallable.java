/*
 * Callable whose final call runs the overridable callThrow, printing any Throwable and returning
 * null instead of throwing it.
 */
package com.teltario.story.storyeditor;

import java.util.concurrent.Callable;

public class MyCallable<V> implements Callable<V> {
    @Override
    public final V call() throws Exception {
        V ret = null;
        try {
            ret = callThrow();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }

    public V callThrow() {
        return null;
    }
}
