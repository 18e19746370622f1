package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void everyScreenEntryStartsItsScreen() {
        MainActivity a = home();
        int screens = 0;
        for (MainActivity.DrawerEntry e : a.drawerEntries) {
            if (e.target == null) continue;
            screens++;
            e.row.performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertNotNull(e.label, i);
            assertEquals(e.label, e.target.getName(), i.getComponent().getClassName());
            if (e.extraKey != null) assertEquals(e.label, e.extraValue, i.getStringExtra(e.extraKey));
        }
        assertTrue(screens >= 8);
    }

    @Test
    public void intercomRowOpensIntercom() {
        MainActivity a = home();
        View root = a.getWindow().getDecorView();
        Screens.find(root, View.class, v -> "打开侧边栏".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        Screens.find(root, View.class, v -> "远程对讲（按住说话）".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        assertEquals(IntercomActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginSavesTheSessionTheClientsReadAndLogoutClearsIt() {
        MainActivity a = home();
        a.showAccountDialog();
        a.onAuthDone(false, "alice", false, null, "密码错误");
        assertEquals("登录失败：密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(new CloudAccountStore(a).isLoggedIn());

        CloudAccountApi.AuthResult r = new CloudAccountApi.AuthResult();
        r.token = "tok-42";
        r.account.role = "patron";
        a.onAuthDone(false, "alice", true, r, null);
        CloudAccountStore clients = new CloudAccountStore(a.getApplicationContext());
        assertEquals("tok-42", clients.getToken());
        assertEquals("alice", clients.getUsername());
        assertEquals("patron", clients.getRole());
        assertEquals("云端账号：alice", a.accountLine.getText().toString());

        a.showAccountDialog();
        a.logoutCloud();
        assertFalse(clients.isLoggedIn());
        assertEquals("", clients.getToken());
    }

    @Test
    public void tappedConversationOpensChatOnThatMessage() throws Exception {
        MainActivity a = home();
        new LocalMessageStore(a).hideConversation(7);
        a.showMessageCenter();
        LocalMessageApi.Page page = new LocalMessageApi.Page();
        page.ok = true;
        page.messages.add(LocalMessageApi.msgFromJson(new JSONObject(
                "{\"id\":7,\"nick\":\"gone\",\"text\":\"hidden here\",\"time\":1}")));
        page.messages.add(LocalMessageApi.msgFromJson(new JSONObject(
                "{\"id\":42,\"nick\":\"小明\",\"text\":\"你好\",\"time\":1700000000000,\"isSystem\":true,"
                        + "\"comments\":[{\"id\":1,\"nick\":\"阿花\",\"text\":\"收到\",\"time\":1700000001000}]}")));
        a.onConversations(true, page, null);

        assertEquals(1, a.conversationList.getAdapter().getCount());
        View row = a.conversationList.getAdapter().getView(0, null, a.conversationList);
        a.conversationList.performItemClick(row, 0, 42);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(42L, i.getLongExtra("msg_id", -1));
        assertEquals("小明", i.getStringExtra("nick"));
        assertTrue(i.getBooleanExtra("system", false));
    }
}
