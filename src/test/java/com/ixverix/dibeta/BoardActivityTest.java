package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class BoardActivityTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    /** Idles the main looper until the board's status line reads "已同步 · 共 N 条发言" with N >= min; returns N. */
    private static int syncedCount(BoardActivity a, int min) {
        Screens.waitUntil(() -> synced(a) >= min, 20000);
        return synced(a);
    }

    /** N of the status line "已同步 · 共 N 条发言", or -1 while it says something else. */
    private static int synced(BoardActivity a) {
        TextView line = Screens.find(a.getWindow().getDecorView(), TextView.class,
                t -> String.valueOf(t.getContentDescription()).startsWith("连接"));
        String s = line == null ? "" : line.getText().toString();
        return s.startsWith("已同步 · 共 ") ? Integer.parseInt(s.replaceAll("\\D", "")) : -1;
    }

    @Test
    public void sentLineComesBackFromTheBoard() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class).putExtra(BoardActivity.EXTRA_BOARD, "feedback");
        BoardActivity a = Robolectric.buildActivity(BoardActivity.class, i).setup().get();
        int before = syncedCount(a, 0);

        View root = a.getWindow().getDecorView();
        Screens.find(root, EditText.class).setText("导出按钮点了没反应");
        Screens.byText(root, "发送").performClick();

        assertEquals(before + 1, syncedCount(a, before + 1));
        RecyclerView rv = Screens.find(root, RecyclerView.class);
        assertEquals(before + 1, rv.getAdapter().getItemCount());
        assertTrue(new LocalMessageStore(a).getBoardRead("feedback") > 0);
    }
}
