/*
 * Gives an Executor for the main thread: the platform one from Android P, otherwise one posting
 * through a main-looper Handler.
 */
package com.evdedex.plugin;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.concurrent.Executor;

public class ContextCompat {
    public static Executor getMainExecutor(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? context.getMainExecutor() : ExecutorCompat.create(new Handler(context.getMainLooper()));
    }
}
