package com.ixverix.dibeta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreatorActivityTest {

    private static boolean hasTextStarting(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return true;
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
            if (hasTextStarting(((ViewGroup) v).getChildAt(k), prefix)) return true;
        return false;
    }

    @Test
    public void unreachableBackendShowsLoadFailureInTheList() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CreatorActivity.class).putExtra("mode", "site");
        CreatorActivity a = Robolectric.buildActivity(CreatorActivity.class, i).setup().get();
        View root = a.getWindow().getDecorView();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !hasTextStarting(root, "加载失败：")) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(hasTextStarting(root, "加载失败："));
        assertTrue(hasTextStarting(root, "官网创作 · 本地版"));
    }
}
