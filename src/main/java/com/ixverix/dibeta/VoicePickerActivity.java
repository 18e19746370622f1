package com.ixverix.dibeta;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 彩铃制作 · 音色二级选择页：列出云端音色（与彩铃页同为 TtsApi.parseVoices 的顺序），
 * 可逐个试听，点选后把下标以 "voiceIndex" 交回彩铃页。
 */
public class VoicePickerActivity extends CloudPickerActivity {

    private List<TtsApi.Voice> voices = new ArrayList<>();
    private int current = 0;
    private boolean cloudOk = false;
    private boolean previewing = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        current = getIntent() == null ? 0 : getIntent().getIntExtra("voiceIndex", 0);
        buildPage("选择音色", "点音色名称即选用并返回；点「试听」先听一句。", "正在加载云端音色…");
        load();
    }

    private void load() {
        new Thread(() -> {
            try {
                final JSONObject c = TtsApi.caps();
                final boolean ok = c.optBoolean("edgeTts", false);
                final List<TtsApi.Voice> vs = TtsApi.parseVoices(c);
                runOnUiThread(() -> {
                    cloudOk = ok;
                    voices = vs;
                    render();
                });
            } catch (final Throwable t) {
                runOnUiThread(() -> setStatus("音色加载失败：" + t.getMessage()));
            }
        }, "voice-picker-caps").start();
    }

    private void render() {
        listBox.removeAllViews();
        if (voices.isEmpty()) { setStatus("云端暂无可选音色，将使用系统默认"); return; }
        // The page that opened this one may hold an index from an older, longer list.
        if (current < 0 || current >= voices.size()) current = 0;
        setStatus("共 " + voices.size() + " 个音色，当前：" + voices.get(current).name);
        for (int i = 0; i < voices.size(); i++) {
            final int idx = i;
            final TtsApi.Voice v = voices.get(i);
            boolean sel = i == current;
            LinearLayout row = row();
            TextView pick = action((sel ? "✓ " : "") + v.name + (v.tag.isEmpty() ? "" : "（" + v.tag + "）"),
                    sel ? 0xFF2563EB : 0xFF1E2A55, () -> choose(idx));
            A11y.selected(pick, "音色 " + v.name + (v.tag.isEmpty() ? "" : " " + v.tag), sel);
            row.addView(pick, lp(3));
            TextView listen = action("试听", 0xFF0E7490, () -> preview(v));
            A11y.name(listen, "试听音色 " + v.name);
            row.addView(listen, lp(1));
            addRow(row);
        }
    }

    private void choose(int idx) {
        Intent data = new Intent();
        data.putExtra("voiceIndex", idx);
        setResult(RESULT_OK, data);
        finish();
    }

    /** 用这个音色合成一句示例并播放。 */
    private void preview(final TtsApi.Voice v) {
        if (!cloudOk) { toast("云端配音引擎未就绪"); return; }
        if (previewing) return;
        previewing = true;
        setStatus("正在合成「" + v.name + "」的试听…");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("text", "您好，这是" + v.name + "的声音，欢迎致电。");
                body.put("voice", v.id);
                body.put("rate", "+0%");
                body.put("pitch", "+0Hz");
                body.put("volume", "+0%");
                body.put("name", "试听_" + System.currentTimeMillis());
                final JSONObject res = TtsApi.synthesize(body.toString());
                runOnUiThread(() -> {
                    previewing = false;
                    if (!res.optBoolean("ok", false)) { setStatus("试听失败：" + res.optString("error", "未知错误")); return; }
                    play(TtsApi.abs(res.optString("path", "")), v.name);
                });
            } catch (final Throwable t) {
                runOnUiThread(() -> { previewing = false; setStatus("试听失败：" + t.getMessage()); });
            }
        }, "voice-preview").start();
    }

    private void play(String url, String name) {
        try {
            stopPlayer();
            player = new android.media.MediaPlayer();
            player.setDataSource(url);
            player.setOnPreparedListener(mp -> { mp.start(); setStatus("正在试听：" + name); });
            player.setOnCompletionListener(mp -> setStatus("试听完毕：" + name + "，点名称即可选用"));
            player.prepareAsync();
        } catch (Throwable t) { setStatus("播放失败：" + t.getMessage()); }
    }

}
