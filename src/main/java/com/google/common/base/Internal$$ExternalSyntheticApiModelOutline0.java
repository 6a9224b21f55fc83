/*
 * Static factories that each pass their arguments straight to one Android constructor:
 * NotificationChannel, AudioFocusRequest.Builder or DelegateLastClassLoader; the two no-argument
 * methods do nothing.
 */
package com.google.common.base;

import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

import dalvik.system.DelegateLastClassLoader;

public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * The int becomes the builder's focus-gain type.
     */
    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    /**
     * str is the class path, searched before the parent loader.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }
}
