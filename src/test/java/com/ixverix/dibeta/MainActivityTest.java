package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.2.3";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    @Test
    public void searchThatMatchesNothingShowsEmptyList() {
        install("org.example.notes", "Notes Demo");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.searchBox.setText("org.example.notes");
        assertEquals(1, a.listView.getAdapter().getCount());
        a.searchBox.setText("zz-no-such-app");
        assertEquals(0, a.listView.getAdapter().getCount());
        assertTrue(a.emptyView.getVisibility() == View.VISIBLE);
    }
}
