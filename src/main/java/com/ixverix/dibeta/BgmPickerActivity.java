package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 彩铃制作 · 在线背景音乐选择页：列出云端背景乐预设，可试听，
 * 选用后把 "bgmId" 与 "bgmName" 交回彩铃页。传入的 "bgmId" 标出当前选用的那首。
 */
public class BgmPickerActivity extends Activity {

    private LinearLayout root, listBox;
    private TextView tvStatus;
    private List<TtsApi.BgmPreset> presets = new ArrayList<>();
    private String currentId = "";
    private android.media.MediaPlayer player;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String id = getIntent() == null ? null : getIntent().getStringExtra("bgmId");
        currentId = id == null ? "" : id;
        try { getWindow().setStatusBarColor(0xFF0B1020); } catch (Throwable t) {}
        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B1020);
        root.setPadding(dp(18), dp(18), dp(18), dp(28));
        scroll.addView(root);
        BackBar.add(this, root);

        TextView title = text("在线背景音乐", 22, 0xFFF2F6FF);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        A11y.name(title, "在线背景音乐");
        root.addView(title);
        root.addView(text("点「试听」先听一遍，点「选用」设为彩铃的背景音乐并返回。", 13, 0xFF9FB0E0));
        tvStatus = text("正在加载在线背景乐…", 13, 0xFF9FB0E0);
        root.addView(tvStatus);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox);
        setContentView(scroll);
        A11y.avoidStatusBar(this, root);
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
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.topMargin = dp(6);
            listBox.addView(row, rp);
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

    private void stopPlayer() {
        if (player != null) { try { player.stop(); } catch (Throwable ignored) {} try { player.release(); } catch (Throwable ignored) {} player = null; }
    }

    @Override protected void onDestroy() { super.onDestroy(); stopPlayer(); }

    // ===== UI 小工具（与彩铃页一致）=====
    private void setStatus(String s) { tvStatus.setText(s); A11y.name(tvStatus, s); }
    private TextView text(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    private LinearLayout.LayoutParams lp(float w) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w); p.setMargins(dp(2), 0, dp(2), 0); return p; }
    private TextView action(String label, int bgColor, Runnable onClick) {
        TextView btn = new TextView(this);
        btn.setText(label); btn.setTextSize(13); btn.setTextColor(0xFFFFFFFF);
        btn.setBackgroundColor(bgColor); btn.setPadding(dp(12), dp(12), dp(12), dp(12));
        btn.setClickable(true); btn.setFocusable(true);
        btn.setMinimumHeight(dp(44));
        btn.setOnClickListener(v -> { try { onClick.run(); } catch (Throwable t) {} });
        return btn;
    }
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable t) {} }
}
