package com.ixverix.dibeta;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 音效均衡器（本地音乐播放器的二级页）：十段图形均衡器 + 十种预设 + 低音增强 + 混响。
 * 每次调整都写入 PlayerPrefs 并立即交给 MusicPlayerHub，边听边调。
 */
public final class EqualizerActivity extends CardPageActivity {
    /** Slider range in dB, matching the ±12 limit PlayerPrefs keeps. */
    private static final int MAX_DB = 12;
    /** Index-aligned with the reverb presets the system engine applies (0..5). */
    private static final String[] REVERB_NAMES = {"无混响", "小房间", "中房间", "大房间", "中型大厅", "大型大厅"};

    private MusicPlayerHub hub;
    private boolean on;
    private short[] curve;
    private int bass, reverb;
    private TextView tvSwitch, tvHw;
    private final SeekBar[] bars = new SeekBar[EqPresets.BAND_HZ.length];
    private final TextView[] vals = new TextView[EqPresets.BAND_HZ.length];
    private final TextView[] presetBtns = new TextView[EqPresets.presetCount()];
    private final TextView[] reverbBtns = new TextView[REVERB_NAMES.length];
    private SeekBar bassBar;
    private TextView tvBass;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        hub = MusicPlayerHub.get();
        hub.init(getApplicationContext());
        on = PlayerPrefs.graphicEqOn(this);
        curve = PlayerPrefs.eqCurve(this);
        bass = PlayerPrefs.eqBass(this);
        reverb = PlayerPrefs.eqReverb(this);
        buildUi();
        refresh();
    }

    private void buildUi() {
        LinearLayout root = pageRoot();
        ScrollView scroll = new ScrollView(this);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);

        body.addView(head("音效均衡器"));
        TextView engine = label("播放引擎：" + hub.engineName() + " · 设备均衡器 " + hub.eqBandCount() + " 段", 12, TEXT_SUB, false);
        engine.setPadding(0, dp(8), 0, 0);
        body.addView(engine);

        tvSwitch = optionRow();
        tvSwitch.setOnClickListener(v -> { on = !on; apply(); refresh(); A11y.onOff(tvSwitch, "十段均衡器", on); });
        body.addView(tvSwitch, marginTop(dp(12)));

        body.addView(section("预设（点一下套用）"));
        LinearLayout row = null;
        for (int i = 0; i < presetBtns.length; i++) {
            if (i % 3 == 0) { row = hrow(); body.addView(row, marginTop(dp(4))); }
            final int idx = i;
            TextView p = optionRow(); p.setGravity(Gravity.CENTER); p.setText(EqPresets.PRESET_NAMES[i]);
            p.setOnClickListener(v -> usePreset(idx));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(dp(2), 0, dp(2), 0);
            row.addView(p, lp);
            presetBtns[i] = p;
        }

        body.addView(section("十段增益（-12 ~ +12 dB）"));
        LinearLayout bandCard = card(CARD, dp(14)); bandCard.setPadding(dp(12), dp(8), dp(12), dp(8));
        for (int i = 0; i < bars.length; i++) {
            final int band = i;
            LinearLayout r = hrow();
            TextView name = label(EqPresets.BAND_LABELS[i], 13, TEXT, false);
            r.addView(name, new LinearLayout.LayoutParams(dp(56), -2));
            SeekBar sb = new SeekBar(this); sb.setMax(MAX_DB * 2);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    if (!fromUser) return;
                    curve[band] = (short) (p - MAX_DB);
                    apply(); refreshBands(); refreshPresets();
                }
                public void onStartTrackingTouch(SeekBar s) {}
                public void onStopTrackingTouch(SeekBar s) { refreshHw(); }
            });
            r.addView(sb, new LinearLayout.LayoutParams(0, dp(44), 1));
            TextView val = label("", 13, ACCENT, false); val.setGravity(Gravity.END);
            r.addView(val, new LinearLayout.LayoutParams(dp(64), -2));
            bars[i] = sb; vals[i] = val;
            bandCard.addView(r);
        }
        body.addView(bandCard, marginTop(dp(4)));

        body.addView(section("低音增强"));
        LinearLayout br = hrow();
        bassBar = new SeekBar(this); bassBar.setMax(1000);
        bassBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) { if (fromUser) { bass = p; refreshBass(); } }
            public void onStartTrackingTouch(SeekBar s) {}
            // The effect is rebuilt only when the finger lifts, not on every step of the drag.
            public void onStopTrackingTouch(SeekBar s) { apply(); }
        });
        br.addView(bassBar, new LinearLayout.LayoutParams(0, dp(44), 1));
        tvBass = label("", 13, ACCENT, false); tvBass.setGravity(Gravity.END);
        br.addView(tvBass, new LinearLayout.LayoutParams(dp(64), -2));
        body.addView(br);

        body.addView(section("混响"));
        LinearLayout rr = null;
        for (int i = 0; i < reverbBtns.length; i++) {
            if (i % 3 == 0) { rr = hrow(); body.addView(rr, marginTop(dp(4))); }
            final int idx = i;
            TextView p = optionRow(); p.setGravity(Gravity.CENTER); p.setText(REVERB_NAMES[i]);
            p.setOnClickListener(v -> { reverb = idx; apply(); refreshReverb(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(dp(2), 0, dp(2), 0);
            rr.addView(p, lp);
            reverbBtns[i] = p;
        }

        Button reset = smallBtn("恢复平坦", "恢复平坦：十段全部归零，关闭低音增强与混响", () -> {
            curve = EqPresets.curve(0); bass = 0; reverb = 0; PlayerPrefs.setEqPresetIndex(this, 0);
            apply(); refresh();
        });
        body.addView(reset, marginTop(dp(16)));

        tvHw = label("", 12, TEXT_SUB, false); tvHw.setPadding(0, dp(12), 0, dp(8));
        body.addView(tvHw);

        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        A11y.avoidStatusBar(this, root);
    }

    private void usePreset(int idx) {
        curve = EqPresets.curve(idx);
        PlayerPrefs.setEqPresetIndex(this, idx);
        // Picking a preset is a clear request to hear it, so it also switches the equalizer on.
        on = true;
        apply(); refresh();
        try { getWindow().getDecorView().announceForAccessibility(EqPresets.presetSpoken(idx)); } catch (Throwable ignored) {}
    }

    /** 写入偏好并立即作用到播放器。 */
    private void apply() {
        PlayerPrefs.setGraphicEqOn(this, on);
        PlayerPrefs.setEqCurve(this, curve);
        PlayerPrefs.setEqBass(this, bass);
        PlayerPrefs.setEqReverb(this, reverb);
        try { hub.setGraphicEq(on, curve, bass, reverb); } catch (Throwable ignored) {}
    }

    private void refresh() {
        tvSwitch.setText(on ? "十段均衡器：已开启（点此关闭）" : "十段均衡器：已关闭（点此开启）");
        tvSwitch.setTextColor(on ? OK : TEXT_SUB);
        A11y.onOff(tvSwitch, "十段均衡器", on);
        for (int i = 0; i < bars.length; i++) bars[i].setProgress(curve[i] + MAX_DB);
        bassBar.setProgress(bass);
        refreshBands(); refreshPresets(); refreshBass(); refreshReverb(); refreshHw();
    }

    private void refreshBands() {
        for (int i = 0; i < vals.length; i++) {
            String t = EqPresets.dbText((short) (curve[i] * 100));
            vals[i].setText(t);
            bars[i].setContentDescription(EqPresets.BAND_LABELS[i] + " 增益 " + t);
        }
    }

    /** 当前曲线与哪个预设完全一致，就把它标成选中。 */
    private void refreshPresets() {
        for (int i = 0; i < presetBtns.length; i++) {
            boolean same = java.util.Arrays.equals(curve, EqPresets.curve(i));
            presetBtns[i].setTextColor(same ? ACCENT : TEXT);
            presetBtns[i].setBackground(roundBg(same ? 0xFF1E3A5F : CARD_HI, dp(10)));
            A11y.selected(presetBtns[i], "预设 " + EqPresets.PRESET_NAMES[i], same);
        }
    }

    private void refreshBass() {
        tvBass.setText(bass / 10 + "%");
        bassBar.setContentDescription("低音增强 " + bass / 10 + "%");
    }

    private void refreshReverb() {
        for (int i = 0; i < reverbBtns.length; i++) {
            boolean sel = i == reverb;
            reverbBtns[i].setTextColor(sel ? ACCENT : TEXT);
            reverbBtns[i].setBackground(roundBg(sel ? 0xFF1E3A5F : CARD_HI, dp(10)));
            A11y.selected(reverbBtns[i], "混响 " + REVERB_NAMES[i], sel);
        }
    }

    /** 十段曲线落到本机硬件均衡器各频点上的实际增益。 */
    private void refreshHw() {
        int[] f = hub.eqBandFreqs();
        if (f.length == 0) { tvHw.setText("播放开始后可看到实际作用到设备均衡器的增益"); return; }
        short[] m = EqPresets.mapToSystemBands(f, hub.eqBandRange(), curve, -1);
        StringBuilder sb = new StringBuilder("实际作用到设备均衡器：");
        for (int i = 0; i < f.length; i++) sb.append(i == 0 ? "" : "，").append(EqPresets.freqText(f[i])).append(' ').append(EqPresets.dbText(m[i]));
        tvHw.setText(sb.toString());
        tvHw.setContentDescription(sb.toString());
    }
}
