package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    private static int indexOf(MainActivity home, String text) {
        for (int i = 0; i < home.conversations.size(); i++) if (text.equals(home.conversations.get(i).text)) return i;
        return -1;
    }

    /** What the chat's rows show, each row bound as the list binds it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String bubbles(RecyclerView rv) {
        RecyclerView.Adapter ad = rv.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ad.getItemCount(); i++) {
            RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            sb.append(Screens.texts(h.itemView)).append("--\n");
        }
        return sb.toString();
    }

    @Test
    public void messageWrittenInTheMessageCenterAndACommentShowInChat() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.showMessageCenter();
        Screens.waitUntil(() -> !"正在加载…".equals(home.messageStatus.getText().toString()), 30000);
        assertTrue(home.messageStatus.getText().toString(), !home.messageStatus.getText().toString().startsWith("加载失败"));

        Screens.byText(home.messageDialog.getWindow().getDecorView(), "写新消息").performClick();
        AlertDialog write = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = Screens.all(write.getWindow().getDecorView(), EditText.class);   // nick, body
        String text = "导出目录打不开 " + System.nanoTime();
        fields.get(0).setText("小明");
        fields.get(1).setText(text);
        write.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> indexOf(home, text) >= 0, 30000);

        int pos = indexOf(home, text);
        View row = home.conversationList.getAdapter().getView(pos, null, home.conversationList);
        home.conversationList.performItemClick(row, pos, home.conversations.get(pos).id);
        Intent open = shadowOf(home).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        View root = chat.getWindow().getDecorView();
        RecyclerView list = Screens.find(root, RecyclerView.class);
        EditText input = Screens.find(root, EditText.class, e -> "消息输入框".contentEquals(e.getContentDescription()));
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 1, 30000);   // the post

        input.setText("换个目录试试");
        Screens.byText(root, "发送").performClick();
        Screens.waitUntil(() -> bubbles(list).contains("换个目录试试") && !bubbles(list).contains("正在发送"), 30000);
        String shown = bubbles(list);
        assertEquals(shown, 2, list.getAdapter().getItemCount());
        assertTrue(shown, shown.startsWith("小明 · 原帖") && shown.contains(text));
        assertNotNull(Screens.byText(root, "小明 的会话"));   // the title takes the server's nick
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void tappingAFailedFileUploadSendsTheFileAgain() {
        String cid = new LocalMessageStore(RuntimeEnvironment.getApplication()).getClientId();
        Await<LocalMessageApi.Msg> post = new Await<>();
        LocalMessageApi.postMessage("小明", "日志发不上去 " + System.nanoTime(), cid, null, post::set);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_MSG_ID, post.ok().id).putExtra(ChatActivity.EXTRA_NICK, "小明");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        View root = chat.getWindow().getDecorView();
        RecyclerView list = Screens.find(root, RecyclerView.class);
        EditText input = Screens.find(root, EditText.class, e -> "消息输入框".contentEquals(e.getContentDescription()));
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 1, 30000);   // the post

        Uri log = Uri.parse("content://picker.test/app.log");
        byte[][] content = {new byte[0]};   // still empty at the first try, so that upload fails
        shadowOf(chat.getContentResolver()).registerInputStreamSupplier(log, () -> new ByteArrayInputStream(content[0]));
        Screens.byText(root, "更多").performClick();
        Screens.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "发送文件").performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(log));
        Screens.waitUntil(() -> bubbles(list).contains("发送失败"), 30000);

        content[0] = "崩溃日志".getBytes(StandardCharsets.UTF_8);
        RecyclerView.Adapter ad = list.getAdapter();
        RecyclerView.ViewHolder failed = ad.createViewHolder(list, ad.getItemViewType(1));
        ad.bindViewHolder(failed, 1);
        Screens.byText(failed.itemView, "正在发送文件…").performClick();   // as its state line says
        Screens.waitUntil(() -> bubbles(list).contains("文件：") && !bubbles(list).contains("发送"), 30000);
        assertEquals("", input.getText().toString());
    }
}
