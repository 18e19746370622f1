package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void searchThatMatchesNothingShowsEmptyList() throws Exception {
        AppManagerTest.install("org.example.notes", "Notes Demo", false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.searchBox.setText("org.example.notes");
        assertEquals(1, a.listView.getAdapter().getCount());
        a.searchBox.setText("zz-no-such-app");
        assertEquals(0, a.listView.getAdapter().getCount());
        assertTrue(a.emptyView.getVisibility() == View.VISIBLE);
    }
}
