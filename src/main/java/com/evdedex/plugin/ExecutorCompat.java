/*
 * Wraps an Android Handler as an Executor, so each accepted Runnable is posted to the Handler's
 * looper; ContextCompat uses it below Android P.
 */
package com.evdedex.plugin;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ExecutorCompat {
    private ExecutorCompat() {
    }

    public static Executor create(Handler handler) {
        return new ExecutorCompat.HandlerExecutor(handler);
    }

    /**
     * Throws a bare NullPointerException for null, so a null Handler fails at construction and a
     * null Runnable before posting.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        } else {
            return reference;
        }
    }

    private static class HandlerExecutor implements Executor {
        private final Handler mHandler;

        HandlerExecutor(Handler handler) {
            this.mHandler = ExecutorCompat.checkNotNull(handler);
        }

        public void execute(Runnable command) {
            // post returns false when the looper is quitting, and the task is then refused with
            // RejectedExecutionException rather than dropped.
            if (!this.mHandler.post(ExecutorCompat.checkNotNull(command))) {
                throw new RejectedExecutionException(this.mHandler + " is shutting down");
            }
        }
    }
}
