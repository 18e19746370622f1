package com.ixverix.dibeta;

import static com.ixverix.dibeta.Screens.byText;
import static com.ixverix.dibeta.Screens.find;
import static com.ixverix.dibeta.Screens.startingWith;
import static com.ixverix.dibeta.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class AccompanimentSearchActivityTest {

    @Test
    public void keywordIsSearchedAtOnceAndItsAccompanimentsListed() throws Exception {
        StubBackend.ensureStarted();
        // As QuanminKgeActivity opens it: the parsed work's title.
        AccompanimentSearchActivity a = Robolectric.buildActivity(AccompanimentSearchActivity.class,
                new Intent().putExtra("keyword", " 晴天 ")).setup().get();
        View root = a.getWindow().getDecorView();
        assertEquals("晴天", find(root, EditText.class).getText().toString());
        waitUntil(() -> startingWith(root, "共找到") != null, 20000);
        assertEquals("共找到 1 条，第 1/1 页", startingWith(root, "共找到").getText().toString());
        View card = (View) byText(root, "晴天（翻唱）").getParent();
        assertNotNull(startingWith(card, "练歌的小林 · 全民K歌 · 0:05"));
        assertNotNull(byText(card, "下载"));
    }

    @Test
    public void localSongBecomesAnAccompanimentMp3() throws Exception {
        AccompanimentSearchActivity a = Robolectric.buildActivity(AccompanimentSearchActivity.class,
                new Intent().putExtra("keyword", "")).setup().get();
        File song = MediaTestSupport.ffmpeg(new File(a.getCacheDir(), "song.wav"), "-f", "lavfi", "-i", "sine=frequency=330:duration=3",
                "-f", "lavfi", "-i", "sine=frequency=880:duration=3", "-filter_complex", "[0][1]amerge=inputs=2");
        View root = a.getWindow().getDecorView();
        byText(root, "选择本地歌曲").performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(modes).clickOnItem(0);       // 伴奏（消除人声）
        waitUntil(() -> startingWith(root, "已生成：") != null, 60000);
        String done = startingWith(root, "已生成：").getText().toString();
        File out = new File(done.substring("已生成：".length()));
        assertTrue(out.getParentFile().getName().equals("月明导出伴奏") && out.getName().endsWith(".mp3") && out.length() > 1024);
        assertTrue(a.getSharedPreferences(WorksRegistry.PREFS, 0).getAll().toString().contains(out.getName()));
    }
}
