package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleToolActivityTest {

    @Test
    public void theSampleConvertedToSrtKeepsEachCueToItsOwnText() {
        SubtitleToolActivity a = Robolectric.buildActivity(SubtitleToolActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Screens.byText(root, "粘贴示例").performClick();
        Screens.byText(root, "解析并转换").performClick();    // the target format starts at SRT
        assertEquals("1\n00:00:01,000 --> 00:00:03,000\n欢迎使用字幕工具箱\n\n"
                + "2\n00:00:03,500 --> 00:00:06,000\n本工具完全在本机运行\n\n"
                + "3\n00:00:06,500 --> 00:00:09,000\n不联网，不上传，保护隐私\n\n",
                Screens.find(root, EditText.class).getText().toString());
    }

    @Test
    public void anAssScriptConvertsToSrt() {
        SubtitleToolActivity a = Robolectric.buildActivity(SubtitleToolActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        EditText in = Screens.find(root, EditText.class);
        in.setText("[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\i1}你好，世界{\\i0}\\N第二行, 好\n");
        Screens.byText(root, "解析并转换").performClick();
        assertEquals("1\n00:00:01,500 --> 00:00:03,000\n你好，世界\n第二行, 好\n\n", in.getText().toString());
    }
}
