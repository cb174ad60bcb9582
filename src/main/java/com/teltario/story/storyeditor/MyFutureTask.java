/*
 * FutureTask with public name and sendTime fields; its constructor only forwards the callable.
 */
package com.teltario.story.storyeditor;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class MyFutureTask<V> extends FutureTask<V> {
    public String name;
    public long sendTime;

    public MyFutureTask(Callable<V> callable) {
        super(callable);
    }

}
