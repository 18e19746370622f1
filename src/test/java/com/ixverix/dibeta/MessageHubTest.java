package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MessageHubTest {

    private static void shake(float sum) throws Exception {
        // Both clocks move on, whichever one the shake detector reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Thread.sleep(150);
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShakeToTalk.get().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[]{sum, 0, 0}).build());
    }

    @Test
    public void shakeWithoutMicrophoneShowsBannerOverCurrentPageThatOpensIntercom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As in a fresh process: earlier tests may have attached the app-wide singletons to their own
        // Application. GlobalInbox's page tracking is what hands MessageHub the page on top.
        Field attached = ShakeToTalk.class.getDeclaredField("attached");
        attached.setAccessible(true);
        attached.setBoolean(ShakeToTalk.get(), false);
        ShakeToTalk.get().attach(app);
        app.registerActivityLifecycleCallbacks(GlobalInbox.get());
        ShakeToTalk.setEnabled(app, true);
        CalculatorActivity page = Robolectric.buildActivity(CalculatorActivity.class).setup().get();

        shake(0f);
        shake(30f);                             // a strong shake with no RECORD_AUDIO grant
        shadowOf(Looper.getMainLooper()).idle();

        View banner = Screens.byText(page.findViewById(android.R.id.content), "摇一摇 · 需要麦克风权限");
        assertNotNull(banner);
        ((View) banner.getParent()).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(IntercomActivity.class.getName(), next.getComponent().getClassName());
    }
}
