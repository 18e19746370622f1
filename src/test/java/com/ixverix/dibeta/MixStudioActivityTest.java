package com.ixverix.dibeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MixStudioActivityTest {

    private static void recordInApp(MixStudioActivity a) {
        Screens.byText(a.getWindow().getDecorView(), "开始录音").performClick();
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Screens.byText(chooser, "用软件内录制（本应用麦克风）").performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void inAppRecordingAsksForTheMicAndReportsAnEmptyRecording() {
        MixStudioActivity a = Robolectric.buildActivity(MixStudioActivity.class).setup().get();
        recordInApp(a);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, req.requestedPermissions);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("软件内录制失败：未获得麦克风权限，可改用系统录制或选择本地文件", ShadowToast.getTextOfLatestToast());

        // Granted: the recording dialog opens at once; the shadowed recorder writes nothing.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recordInApp(a);
        AlertDialog rec = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("软件内录音", shadowOf(rec).getTitle().toString());
        rec.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("软件内录制失败：录制文件为空，可改用系统录制或选择本地文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePhoneDialogueSceneSelectsThePhoneVoice() {
        MixStudioActivity a = Robolectric.buildActivity(MixStudioActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Spinner scenes = Screens.find(root, Spinner.class, s -> s.getContentDescription().toString().startsWith("场景方案"));
        Spinner voices = Screens.find(root, Spinner.class, s -> s.getContentDescription().toString().startsWith("音色预设"));
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < scenes.getCount(); i++) if ("电话对白".equals(scenes.getItemAtPosition(i))) scenes.setSelection(i);
        ShadowLooper.idleMainLooper();
        assertEquals("电话音", voices.getSelectedItem());
    }

    @Test
    public void chosenSceneSurvivesRotation() {
        ActivityController<MixStudioActivity> c = Robolectric.buildActivity(MixStudioActivity.class).setup();
        Screens.find(c.get().getWindow().getDecorView(), Spinner.class,
                s -> String.valueOf(s.getContentDescription()).startsWith("场景方案")).setSelection(2);
        ShadowLooper.idleMainLooper();
        c.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals("当前：混响「教堂」· 音色「教堂合唱」· 干湿 45/55 · 强度 78%",
                Screens.startingWith(c.get().getWindow().getDecorView(), "当前：").getText().toString());
    }
}
