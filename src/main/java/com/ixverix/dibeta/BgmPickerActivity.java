package com.ixverix.dibeta;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 彩铃制作 · 在线背景音乐选择页：列出云端背景乐预设，可试听，
 * 选用后把 "bgmId" 与 "bgmName" 交回彩铃页。传入的 "bgmId" 标出当前选用的那首。
 */
public class BgmPickerActivity extends CloudPickerActivity {

    private List<TtsApi.BgmPreset> presets = new ArrayList<>();
    private String currentId = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String id = getIntent() == null ? null : getIntent().getStringExtra("bgmId");
        currentId = id == null ? "" : id;
        buildPage("在线背景音乐", "点「试听」先听一遍，点「选用」设为彩铃的背景音乐并返回。", "正在加载在线背景乐…");
        load();
    }

    private void load() {
        new Thread(() -> {
            try {
                final List<TtsApi.BgmPreset> ps = TtsApi.parseBgmPresets(TtsApi.caps());
                runOnUiThread(() -> { presets = ps; render(); });
            } catch (final Throwable t) {
                runOnUiThread(() -> setStatus("背景乐加载失败：" + t.getMessage()));
            }
        }, "bgm-picker-caps").start();
    }

    private void render() {
        listBox.removeAllViews();
        if (presets.isEmpty()) { setStatus("云端暂无在线背景乐，可回上一页导入本地音乐"); return; }
        String curName = "";
        for (TtsApi.BgmPreset p : presets) if (p.id.equals(currentId)) curName = p.name;
        setStatus("共 " + presets.size() + " 首" + (curName.isEmpty() ? "，当前未选用" : "，当前：" + curName));
        for (final TtsApi.BgmPreset p : presets) {
            boolean sel = p.id.equals(currentId);
            LinearLayout row = row();
            TextView name = text((sel ? "✓ " : "🎵 ") + p.name, 14, sel ? 0xFF7DD3FC : 0xFFDCE7FA);
            name.setPadding(dp(8), dp(12), dp(8), dp(12));
            A11y.selected(name, "背景音乐 " + p.name, sel);
            row.addView(name, lp(2));
            TextView listen = action("试听", 0xFF0E7490, () -> preview(p));
            A11y.name(listen, "试听 " + p.name);
            row.addView(listen, lp(1));
            TextView use = action("选用", 0xFF2563EB, () -> choose(p));
            A11y.name(use, "选用 " + p.name + " 作为背景音乐");
            row.addView(use, lp(1));
            addRow(row);
        }
    }

    private void choose(TtsApi.BgmPreset p) {
        Intent data = new Intent();
        data.putExtra("bgmId", p.id);
        data.putExtra("bgmName", p.name);
        setResult(RESULT_OK, data);
        finish();
    }

    private void preview(TtsApi.BgmPreset p) {
        if (p.preview == null || p.preview.isEmpty()) { toast("这首没有试听文件"); return; }
        try {
            stopPlayer();
            player = new android.media.MediaPlayer();
            player.setDataSource(TtsApi.abs(p.preview));
            player.setOnPreparedListener(mp -> { mp.start(); setStatus("正在试听「" + p.name + "」"); });
            player.setOnCompletionListener(mp -> setStatus("「" + p.name + "」试听完毕"));
            player.setOnErrorListener((mp, w, e) -> { setStatus("试听失败：「" + p.name + "」无法播放"); return true; });
            setStatus("正在缓冲「" + p.name + "」…");
            player.prepareAsync();
        } catch (Throwable t) { setStatus("试听失败：" + t.getMessage()); }
    }

}
