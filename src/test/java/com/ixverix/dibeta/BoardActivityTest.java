package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class BoardActivityTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    /** Idles the main looper until the board's status line reads "已同步 · 共 N 条发言" with N >= min. */
    private static int syncedCount(BoardActivity a, int min) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            String s = status(a);
            if (s.startsWith("已同步 · 共 ")) {
                int n = Integer.parseInt(s.replaceAll("\\D", ""));
                if (n >= min) return n;
            }
            Thread.sleep(10);
        }
        fail("board never synced: " + status(a));
        return -1;
    }

    private static String status(BoardActivity a) {
        List<View> all = new ArrayList<>();
        collect(a.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof TextView && String.valueOf(v.getContentDescription()).startsWith("连接")) return ((TextView) v).getText().toString();
        }
        return "";
    }

    @Test
    public void sentLineComesBackFromTheBoard() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class).putExtra(BoardActivity.EXTRA_BOARD, "feedback");
        BoardActivity a = Robolectric.buildActivity(BoardActivity.class, i).setup().get();
        int before = syncedCount(a, 0);

        View root = a.getWindow().getDecorView();
        find(root, EditText.class, null).setText("导出按钮点了没反应");
        find(root, TextView.class, "发送").performClick();

        assertEquals(before + 1, syncedCount(a, before + 1));
        RecyclerView rv = find(root, RecyclerView.class, null);
        assertEquals(before + 1, rv.getAdapter().getItemCount());
        assertTrue(new LocalMessageStore(a).getBoardRead("feedback") > 0);
    }
}
