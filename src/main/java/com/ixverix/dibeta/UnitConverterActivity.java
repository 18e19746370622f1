/*
 * Builds a unit converter screen in code and converts a typed number between two units of one
 * category. The category spinner drives the two unit spinners: picking a category refills both
 * from CATS, and convert() reads the three selected positions to index CATS and FACTORS in
 * parallel. Linear categories pass through a base unit by ratio, while temperature goes through
 * Celsius by formula. Each result is written to a selectable text view and also announced for
 * screen readers.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

/** 单位换算大全（长度质量温度面积体积速度数据时间）。 */
public class UnitConverterActivity extends Activity {
    /**
     * ARGB ints with full alpha; BG colors both the status bar and the root layout.
     */
    private static final int BG = 0xFF0B1020, CARD2 = 0xFF18244A, TEXT = 0xFFF2F6FF,
            SEC = 0xFF9FB0E0, ACCENT = 0xFF4F8CFF;
    // 每类：名称, 单位列表...
    private static final String[][] CATS = {
        {"长度","毫米","厘米","米","公里","英寸","英尺","英里"},
        {"重量","毫克","克","千克","吨","盎司","磅"},
        {"温度","摄氏度","华氏度","开尔文"},
        {"面积","平方厘米","平方米","公顷","平方公里","亩"},
        {"体积","毫升","升","立方米","加仑(美)"},
        {"速度","米/秒","公里/小时","英里/小时","节"},
        {"数据","字节B","KB","MB","GB","TB","比特bit"},
        {"时间","秒","分钟","小时","天","周"},
    };
    // 各类相对基准的倍数（以首个单位为1），温度特殊用公式
    private static final double[][] FACTORS = {
        {1, 10, 1000, 1e6, 25.4, 304.8, 1609344},                 // 长度 base=毫米
        {1, 1000, 1e6, 1e9, 28349.5, 453592.37},                  // 重量 base=毫克
        {1, 1, 1},                                                // 温度 基准摄氏度(特殊)
        {1, 1e4, 1e8, 1e10, 6666666.667},                         // 面积 base=平方厘米
        {1, 1000, 1e6, 3785.4118},                                // 体积 base=毫升
        {1, 1 / 3.6, 1 / 2.23694, 1 / 1.94384},                   // 速度 base=米/秒
        {1, 1024, 1048576, 1073741824, 1099511627776.0, 0.125},   // 数据 base=字节
        {1, 60, 3600, 86400, 604800},                             // 时间 base=秒
    };
    /**
     * catSp's position picks the row in CATS and FACTORS, and the fromSp and toSp positions index
     * units within that row.
     */
    private Spinner catSp, fromSp, toSp; private EditText value; private TextView result;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // setStatusBarColor is missing on old platform levels, so any failure is swallowed and the
        // default bar color stays.
        try { getWindow().setStatusBarColor(BG); } catch (Throwable ignore) {}
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        A11y.avoidStatusBar(this, root);
        root.addView(A11y.topBar(this, "单位换算大全"));
        ScrollView scroll = new ScrollView(this); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the body wraps its content so the
        // ScrollView has something taller than itself to scroll.
        body.setPadding(dp(16), dp(8), dp(16), dp(24)); scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll area all the height left under the top bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);

        body.addView(sub("选择类别与来源/目标单位，输入数值即换算。全部本机计算，读屏可达。"));
        body.addView(label("类别"));
        // Spinner labels are the first entry of each CATS row, so catSp position i always means
        // row i.
        String[] cn = new String[CATS.length]; for (int i=0;i<CATS.length;i++) cn[i]=CATS[i][0];
        catSp = spinner(cn); body.addView(catSp, lpMatch());

        // Both unit spinners start on category 0's units, matching catSp's initial position 0.
        LinearLayout units = row(); fromSp = spinner(unitsOf(0)); toSp = spinner(unitsOf(0));
        // Width 0 and weight 1 on each spinner split the row into equal halves.
        fromSp.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1)); toSp.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        units.addView(fromSp); units.addView(toSp); body.addView(units, lpMatch());

        body.addView(label("数值"));
        value = new EditText(this); value.setBackground(editBg()); value.setTextColor(TEXT); value.setPadding(dp(12), dp(10), dp(12), dp(10));
        // The signed flag lets negative values be typed, such as -40 for temperature.
        value.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED); value.setText("1");
        A11y.name(value, "数值，输入要换算的数字"); body.addView(value, lpMatch());

        body.addView(primaryBtn("换算", this::convert), lpMatch());
        body.addView(label("换算结果"));
        result = tv("—", 16); result.setBackground(editBg()); result.setPadding(dp(12), dp(12), dp(12), dp(12));
        result.setTextIsSelectable(true); A11y.name(result, "换算结果"); body.addView(result, lpMatch());

        // New adapters reset fromSp to the first unit, and toSp moves to the second unit so the
        // new pair differs; Math.min keeps the index valid for a one-unit row. The result is not
        // recomputed here, only on the next convert.
        catSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                fromSp.setAdapter(adapter(unitsOf(pos))); toSp.setAdapter(adapter(unitsOf(pos)));
                toSp.setSelection(Math.min(1, unitsOf(pos).length-1)); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // Runs once with the default value 1 and all spinners at position 0, so the result starts
        // filled.
        convert();
    }

    private void convert() {
        int c = catSp.getSelectedItemPosition(), f = fromSp.getSelectedItemPosition(), t = toSp.getSelectedItemPosition();
        // An empty or non-numeric field throws NumberFormatException; every failure shows a prompt
        // and returns before any result is computed.
        double v; try { v = Double.parseDouble(value.getText().toString().trim()); } catch (Throwable e) { result.setText("请输入有效数值"); return; }
        double r;
        // Row 2 is temperature, and its FACTORS entries go unread because the scales have offsets.
        // Example: 212 华氏度 to 摄氏度 gives (212-32)*5/9 = 100.
        if (c == 2) { // 温度特殊
            double cVal; // 先转摄氏
            if (f == 0) cVal = v; else if (f == 1) cVal = (v - 32) * 5 / 9; else cVal = v - 273.15;
            if (t == 0) r = cVal; else if (t == 1) r = cVal * 9 / 5 + 32; else r = cVal + 273.15;
        } else {
            double[] fac = FACTORS[c];
            // Multiplying by fac[f] goes to the base unit and dividing by fac[t] leaves it.
            // Examples: 1 英寸 to 厘米 is 1*25.4/10 = 2.54, and 1 比特bit to 字节B is 1*0.125/1 = 0.125.
            r = v * fac[f] / fac[t];
        }
        // %.6f always prints a decimal point, so the zero strip stops there and the second pattern
        // removes a bare point: 2.540000 becomes 2.54 and 100.000000 becomes 100. Locale.CHINA
        // keeps '.' as the separator.
        String out = String.format(Locale.CHINA, "%.6f", r).replaceAll("0+$", "").replaceAll("\\.$", "");
        // v prints in Double's default form, so an input of 1 reads as 1.0.
        String line = v + " " + unitsOf(c)[f] + " = " + out + " " + unitsOf(c)[t];
        result.setText(line); A11y.name(result, line); announce("换算完成，" + line);
    }

    /**
     * Drops the category name at index 0 so unit positions line up with the FACTORS indices of the
     * same row.
     */
    private String[] unitsOf(int c) { String[] u = CATS[c]; String[] out = new String[u.length-1]; System.arraycopy(u,1,out,0,out.length); return out; }
    private ArrayAdapter<String> adapter(String[] u) { ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, u); a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); return a; }
    private Spinner spinner(String[] items) { Spinner s = new Spinner(this); s.setAdapter(adapter(items)); return s; }
    private TextView label(String s) { TextView t = tv(s, 15); t.setTextColor(ACCENT); t.setTypeface(Typeface.DEFAULT_BOLD); t.setPadding(0, dp(12), 0, dp(4)); return t; }
    private TextView sub(String s) { TextView t = tv(s, 13); t.setTextColor(SEC); t.setPadding(0, dp(4), 0, dp(8)); return t; }
    /**
     * Every text view passes its own text to A11y.name.
     */
    private TextView tv(String s, int sp) { TextView t = new TextView(this); t.setText(s); t.setTextColor(TEXT); t.setTextSize(sp); A11y.name(t, s); return t; }
    private GradientDrawable editBg() { GradientDrawable d = new GradientDrawable(); d.setColor(CARD2); d.setCornerRadius(dp(8)); d.setStroke(1, 0xFF2A3A66); return d; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    private Button primaryBtn(String text, Runnable r) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(0xFFFFFFFF);
        GradientDrawable d = new GradientDrawable(); d.setColor(ACCENT); d.setCornerRadius(dp(8)); b.setBackground(d);
        b.setMinimumHeight(dp(44)); b.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); A11y.name(b, text);
        b.setOnClickListener(x -> r.run()); return b;
    }
    private LinearLayout.LayoutParams lpMatch() { return new LinearLayout.LayoutParams(-1, -2); }
    private void announce(String m) { try { getWindow().getDecorView().announceForAccessibility(m); } catch (Throwable ignore) {} }
    /**
     * Truncates; for example, 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }
}
