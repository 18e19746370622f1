package com.ixverix.dibeta;

import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Test support for the screen tests against the stand-in backend: waiting and finding views. */
final class Screens {
    private Screens() {}

    /** Idles the main looper until cond holds (background requests answer meanwhile), at most 30 s. */
    static void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("not within 30 s: " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first TextView (or Button, EditText) under root showing exactly this text. */
    static TextView withText(View root, String text) {
        for (View v : all(root)) if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        throw new AssertionError("no view with text " + text);
    }

    /** Every text under root, one per line. */
    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : all(root)) if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }
}
