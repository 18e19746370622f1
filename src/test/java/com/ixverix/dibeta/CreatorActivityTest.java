package com.ixverix.dibeta;

import static com.ixverix.dibeta.Screens.startingWith;
import static com.ixverix.dibeta.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class CreatorActivityTest {

    @Test
    public void aCreatedSiteGetsItsTwoLinksAndJoinsTheList() throws Exception {
        StubBackend.ensureStarted();
        // As the drawer's "官网创作" opens it.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CreatorActivity.class).putExtra("mode", "site");
        CreatorActivity a = Robolectric.buildActivity(CreatorActivity.class, i).setup().get();
        View root = a.getWindow().getDecorView();
        waitUntil(() -> startingWith(root, "加载中…") == null, 20000);
        assertTrue(startingWith(root, "加载失败") == null);

        Screens.byText(root, "＋ 新建官网创作").performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        Screens.find(ask.getWindow().getDecorView(), EditText.class).setText("山间民宿");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask, 20000);
        AlertDialog links = ShadowAlertDialog.getLatestAlertDialog();
        String msg = String.valueOf(shadowOf(links).getMessage());
        // The public link (the message's last line) opens for anyone it is sent to.
        String view = msg.substring(msg.lastIndexOf('\n') + 1);
        assertTrue(view, view.startsWith("https://creator.example/creator-view?id="));
        HttpURLConnection c = (HttpURLConnection) new URL(view).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) { assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("山间民宿")); }

        links.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();    // 稍后: back to the list
        waitUntil(() -> startingWith(root, "● 山间民宿") != null, 20000);
        assertNotNull(startingWith(root, "官网 · 收集中 · 0 份答卷 · https://creator.example/creator-view?id="));
    }

    @Test
    public void deletingAWorkInItsEditorGoesBackToTheListWithoutIt() throws Exception {
        StubBackend.ensureStarted();
        ActivityController<CreatorActivity> c = Robolectric.buildActivity(CreatorActivity.class).setup();    // 问卷创作
        View root = c.get().getWindow().getDecorView();
        waitUntil(() -> startingWith(root, "加载中…") == null, 20000);
        Screens.byText(root, "＋ 新建问卷创作").performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        Screens.find(ask.getWindow().getDecorView(), EditText.class).setText("读者调查");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask, 20000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();    // 去编辑内容
        waitUntil(() -> Screens.byText(root, "🗑 删除作品") != null, 20000);
        Screens.byText(root, "🗑 删除作品").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();    // 确认删除
        waitUntil(() -> Screens.byText(c.get().getWindow().getDecorView(), "—— 我的作品 ——") != null
                && startingWith(c.get().getWindow().getDecorView(), "加载中…") == null, 20000);
        View list = c.get().getWindow().getDecorView();
        assertNull(startingWith(list, "编辑 · 读者调查"));
        assertNull(startingWith(list, "● 读者调查"));
    }

    @Test
    public void aCoverPickedAcrossARecreationIsRefusedWithoutACrash() throws Exception {
        StubBackend.ensureStarted();
        ActivityController<CreatorActivity> c = Robolectric.buildActivity(CreatorActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        waitUntil(() -> startingWith(root, "加载中…") == null, 20000);
        Screens.byText(root, "＋ 新建问卷创作").performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        Screens.find(ask.getWindow().getDecorView(), EditText.class).setText("封面测试");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask, 20000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();    // 去编辑内容
        waitUntil(() -> Screens.byText(root, "🖼 从相册选封面并上传") != null, 20000);
        Screens.byText(root, "🖼 从相册选封面并上传").performClick();
        int req = shadowOf(c.get()).getNextStartedActivityForResult().requestCode;

        c.recreate();    // rotated while the picker is open: the new screen has no work loaded
        Uri img = Uri.parse("content://picker.test/cover.jpg");
        shadowOf(c.get().getContentResolver()).registerInputStream(img, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        c.get().onActivityResult(req, Activity.RESULT_OK, new Intent().setData(img));
        waitUntil(() -> "尚未加载作品".equals(ShadowToast.getTextOfLatestToast()), 20000);
    }
}
