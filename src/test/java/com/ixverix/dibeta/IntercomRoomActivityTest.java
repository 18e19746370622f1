package com.ixverix.dibeta;

import static com.ixverix.dibeta.Screens.byText;
import static com.ixverix.dibeta.Screens.find;
import static com.ixverix.dibeta.Screens.startingWith;
import static com.ixverix.dibeta.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class IntercomRoomActivityTest {

    @Test
    public void reopeningWhileInRoomRestartsTalkServiceAndLeavingStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        RoomPrefs.enter(app, "8086", "家人", true);
        IntercomRoomActivity a = Robolectric.buildActivity(IntercomRoomActivity.class).setup().get();
        assertEquals(IntercomRoomService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        startingWith(a.getWindow().getDecorView(), "退出频道").performClick();
        assertFalse(RoomPrefs.inRoom(app));
        assertEquals(IntercomRoomService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void joiningARoomByItsNumberStartsTheTalkService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubBackend.ensureStarted();
        Await<RoomApi.Room> made = new Await<>();
        RoomApi.create("", "周末徒步", "host-cid", "阿青", made::set);
        String no = made.ok().no;

        IntercomRoomActivity a = Robolectric.buildActivity(IntercomRoomActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        find(root, EditText.class).setText(no);
        byText(root, "加入").performClick();
        waitUntil(() -> startingWith(root, "已进入频道") != null, 10000);
        assertEquals("已进入频道 " + no + "「周末徒步」，摇一摇说话", startingWith(root, "已进入频道").getText().toString());
        assertTrue(RoomPrefs.inRoom(app) && !RoomPrefs.isOwner(app));
        assertEquals(IntercomRoomService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failedJoinLeavesYouOutsideWithoutService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubBackend.ensureStarted();
        IntercomRoomActivity a = Robolectric.buildActivity(IntercomRoomActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        EditText no = find(root, EditText.class);
        no.setText("8086");
        byText(root, "加入").performClick();
        // The stand-in hands out six-digit room numbers, so no room 8086 exists.
        waitUntil(() -> startingWith(root, "加入失败") != null, 10000);
        assertTrue(startingWith(root, "加入失败").getText().toString().contains("房间不存在或已解散"));
        assertFalse(RoomPrefs.inRoom(app));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
