package com.dortalia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Test support: the backend stand-in with the sample data, started once, and a wait that lets the
 * app's worker threads finish while the main looper runs their posts.
 */
public final class Phone {
    public static final BackendServer server = start();

    private static BackendServer start() {
        BackendServer s = new BackendServer(new File("stubs/data"));
        s.start();
        System.setProperty("app.config.url", s.configUrl());
        return s;
    }

    /** Idles the main looper until the condition gives a value other than null or false. */
    public static <T> T await(Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out waiting");
    }
}
