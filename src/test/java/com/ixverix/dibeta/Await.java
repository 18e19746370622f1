package com.ixverix.dibeta;

import static org.junit.Assert.fail;

/** Test support: collects one (ok, data, error) callback of the async clients, idling the main looper meanwhile. */
final class Await<T> {
    volatile boolean done, ok;
    volatile T data;
    volatile String error;

    void set(boolean ok, T data, String error) {
        this.ok = ok; this.data = data; this.error = error; this.done = true;
    }

    Await<T> get() {
        Screens.waitUntil(() -> done, 30000);
        return this;
    }

    /** The data of a call that must succeed. */
    T ok() {
        get();
        if (!ok) fail("call failed: " + error);
        return data;
    }
}
