package com.ixverix.dibeta;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

/** Test support: collects one (ok, data, error) callback of the async clients, idling the main looper meanwhile. */
final class Await<T> {
    volatile boolean done, ok;
    volatile T data;
    volatile String error;

    void set(boolean ok, T data, String error) {
        this.ok = ok; this.data = data; this.error = error; this.done = true;
    }

    Await<T> get() {
        long end = System.currentTimeMillis() + 30000;
        while (!done) {
            if (System.currentTimeMillis() > end) fail("no callback within 30 s");
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return this;
    }

    /** The data of a call that must succeed. */
    T ok() {
        get();
        if (!ok) fail("call failed: " + error);
        return data;
    }
}
