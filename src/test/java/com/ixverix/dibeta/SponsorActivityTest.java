package com.ixverix.dibeta;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SponsorActivityTest {

    private static TextView withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
            TextView t = withText(((ViewGroup) v).getChildAt(k), text);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void showsTheCachedDonorListWithoutNetwork() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ym_sponsor", Context.MODE_PRIVATE).edit()
                .putString("cache_json", "{\"ok\":true,\"updatedAt\":\"2026-01-02\",\"sponsors\":"
                        + "[{\"name\":\"小林\",\"message\":\"加油\"},{\"name\":\" \"},{\"name\":\"阿青\"}]}")
                .commit();
        SponsorActivity a = Robolectric.buildActivity(SponsorActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertNotNull(withText(root, "小林 —— 加油"));
        assertNotNull(withText(root, "阿青"));
        // The blank name is not counted, and a cached list is not marked as synced.
        assertNotNull(withText(root, "共 2 位赞赏者（更新于 2026-01-02）"));
    }
}
