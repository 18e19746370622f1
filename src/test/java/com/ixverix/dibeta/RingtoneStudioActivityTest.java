package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingtoneStudioActivityTest {

    @Test
    public void recommendedFeatureCardOpensItsScreen() {
        RingtoneStudioActivity a = Robolectric.buildActivity(RingtoneStudioActivity.class).setup().get();
        View card = (View) MessageHubTest.withText(a.getWindow().getDecorView(), "歌曲变调").getParent();
        card.performClick();
        assertEquals(PitchStudioActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
