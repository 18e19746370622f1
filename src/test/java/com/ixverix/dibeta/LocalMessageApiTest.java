package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class LocalMessageApiTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    @Test
    public void postedMessageAndCommentAreListed() {
        String cid = new LocalMessageStore(RuntimeEnvironment.getApplication()).getClientId();
        Await<LocalMessageApi.Msg> post = new Await<>();
        LocalMessageApi.postMessage("小明", "打不开导出目录", cid, null, post::set);
        LocalMessageApi.Msg msg = post.ok();
        assertFalse(msg.isSystem);

        Await<LocalMessageApi.Comment> comment = new Await<>();
        LocalMessageApi.postComment(msg.id, "小红", "换个目录试试", "other-client", null, comment::set);
        long commentId = comment.ok().id;

        Await<LocalMessageApi.Page> page = new Await<>();
        LocalMessageApi.list(page::set);
        LocalMessageApi.Msg listed = null;
        for (LocalMessageApi.Msg m : page.ok().messages) if (m.id == msg.id) listed = m;
        assertNotNull(listed);
        assertEquals("打不开导出目录", listed.text);
        assertEquals(1, listed.comments.size());
        assertEquals(commentId, listed.comments.get(0).id);
        assertEquals("换个目录试试", listed.comments.get(0).text);
    }

    @Test
    public void onlyTheSenderRecallsAndAWrongKeyCannotHide() {
        Await<LocalMessageApi.Msg> post = new Await<>();
        LocalMessageApi.postMessage("甲", "主题", "client-a", null, post::set);
        long msgId = post.ok().id;
        Await<LocalMessageApi.Comment> comment = new Await<>();
        LocalMessageApi.postComment(msgId, "甲", "我的回复", "client-a", null, comment::set);
        long commentId = comment.ok().id;

        Await<Boolean> foreign = new Await<>();
        LocalMessageApi.recallComment(msgId, commentId, "client-b", foreign::set);
        assertFalse(foreign.get().ok);
        Await<Boolean> own = new Await<>();
        LocalMessageApi.recallComment(msgId, commentId, "client-a", own::set);
        assertTrue(own.ok());

        // ChatActivity drops its admin state on an error that names the key or 403.
        Await<Boolean> hide = new Await<>();
        LocalMessageApi.hideMessage(msgId, "not-a-key", hide::set);
        assertFalse(hide.get().ok);
        assertTrue(hide.error, hide.error.contains("403") && hide.error.contains("密钥"));
        Await<Boolean> hideDev = new Await<>();
        LocalMessageApi.hideMessage(msgId, StubBackend.devKey(), hideDev::set);
        assertTrue(hideDev.ok());
    }
}
