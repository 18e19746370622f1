package com.ixverix.dibeta;

import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowLooper;

/** Test support for the screen tests: finding views and waiting for worker threads. */
final class Screens {
    private Screens() {}

    /** Runs the main looper until cond holds (worker threads post their results there); fails after timeoutMs. */
    static void waitUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("not within " + timeoutMs + " ms");
    }

    /** Every view under root, root first, in layout order. */
    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Every view of the type under root, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (View v : all(root)) if (type.isInstance(v)) out.add(type.cast(v));
        return out;
    }

    /** The first view of the type under root that passes the test, or null. */
    static <T extends View> T find(View root, Class<T> type, Predicate<? super T> test) {
        for (T v : all(root, type)) if (test.test(v)) return v;
        return null;
    }

    /** The first view of the type under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, v -> true);
    }

    /** The first TextView (or Button, EditText) under root showing exactly this text, or null. */
    static TextView byText(View root, String text) {
        return find(root, TextView.class, t -> text.contentEquals(t.getText()));
    }

    /** The first TextView under root whose text starts with prefix, or null. */
    static TextView startingWith(View root, String prefix) {
        return find(root, TextView.class, t -> t.getText().toString().startsWith(prefix));
    }

    /** The first TextView under root whose text contains part, or null. */
    static TextView containing(View root, String part) {
        return find(root, TextView.class, t -> t.getText().toString().contains(part));
    }

    /** The text of every TextView under root, in layout order. */
    static List<String> textList(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : all(root, TextView.class)) out.add(t.getText().toString());
        return out;
    }

    /** Every text under root, one per line. */
    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (String t : textList(root)) sb.append(t).append('\n');
        return sb.toString();
    }
}
