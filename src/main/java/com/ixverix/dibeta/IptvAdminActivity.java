package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/* 影视仓源管理（管理员）：查看全部点播源、启用/停用、删除、新增单个源（服务端即时检测）、批量导入。
 * 凭证由后台管理页以 "key" 传入，写操作由服务端校验。 */
public class IptvAdminActivity extends Activity {

    private String key = "";
    private LinearLayout listBox;
    private TextView status, notice;
    private EditText etName, etBase, etImport;
    /** The last add/import result, shown above the list's count once the list has reloaded. */
    private String result = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle("影视仓源管理");
        String k = getIntent() == null ? null : getIntent().getStringExtra("key");
        key = k == null ? "" : k.trim();

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B1026);
        A11y.avoidStatusBar(this, root); root.addView(A11y.topBar(this, "影视仓源管理"));
        ScrollView sc = new ScrollView(this);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16), dp(12), dp(16), dp(24));
        sc.addView(box, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        notice = text(key.isEmpty() ? "未带入管理凭证：只能查看，写操作会被服务端拒绝。请从后台管理页进入。" : "已带入管理凭证。", 12, 0xFF9FB0E0);
        notice.setPadding(dp(4), dp(6), dp(4), dp(8)); box.addView(notice);

        box.addView(label("① 点播源列表"));
        Button refresh = makeButton("刷新源列表", 0xFF3A4A9C);
        box.addView(refresh, new LinearLayout.LayoutParams(-1, dp(46))); refresh.setOnClickListener(v -> loadSources());
        status = text("加载中…", 13, 0xFFBAC6FF); status.setPadding(dp(4), dp(10), dp(4), dp(6)); box.addView(status);
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        box.addView(listBox, new LinearLayout.LayoutParams(-1, -2));

        box.addView(label("② 新增源（保存前服务端自动检测可用性）"));
        etName = input("源名称，例如 某某资源", false); box.addView(etName);
        etBase = input("点播接口地址（http 或 https 开头）", false); box.addView(etBase, topMargin(dp(6)));
        Button add = makeButton("检测并添加", 0xFF16A34A);
        box.addView(add, topMargin(dp(8))); add.setOnClickListener(v -> addSource());

        box.addView(label("③ 批量导入"));
        box.addView(text("每行一个源，空行会被跳过。", 12, 0xFF9FB0E0));
        etImport = input("粘贴多行源列表", true); box.addView(etImport, topMargin(dp(6)));
        Button imp = makeButton("批量导入", 0xFF7C3AED);
        box.addView(imp, topMargin(dp(8))); imp.setOnClickListener(v -> importAll());

        setContentView(root);
        MoonCosmos.decorate(this, root);
        IptvApi.caps((ok, c, e) -> {
            if (ok && c != null && !c.notice.isEmpty()) notice.setText(notice.getText() + "\n" + c.notice);
        });
        loadSources();
    }

    private void loadSources() {
        status.setText(result + "加载中…");
        IptvApi.sources((ok, list, e) -> {
            if (isFinishing()) return;
            if (!ok || list == null) { status.setText("加载失败：" + e); return; }
            render(list);
        });
    }

    private void render(List<IptvApi.Source> list) {
        listBox.removeAllViews();
        int on = 0;
        for (IptvApi.Source s : list) if (s.enabled) on++;
        status.setText(result + "共 " + list.size() + " 个源，启用 " + on + " 个"); result = "";
        A11y.name(status, status.getText().toString());
        for (final IptvApi.Source s : list) {
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(roundBg(0xFF161F3A, 10)); card.setPadding(dp(12), dp(10), dp(12), dp(10));
            card.addView(text((s.enabled ? "🟢 " : "⚪ ") + s.name + (s.builtin ? "（内置）" : ""), 15, 0xFFEAF1F8));
            TextView info = text(s.base + "\n" + s.group + " · " + s.protocol + " · 资源 " + s.total
                    + (s.verdict.isEmpty() ? "" : " · " + s.verdict) + (s.detail.isEmpty() ? "" : "（" + s.detail + "）")
                    + (s.addedAt.isEmpty() ? "" : "\n添加于 " + s.addedAt), 12, 0xFF9FB0E0);
            info.setTextIsSelectable(true); card.addView(info);
            LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(44), 1); bp.setMargins(dp(2), dp(6), dp(2), 0);
            Button toggle = smallBtn(s.enabled ? "停用" : "启用", s.enabled ? 0xFF92400E : 0xFF16A34A);
            A11y.name(toggle, (s.enabled ? "停用 " : "启用 ") + s.name);
            toggle.setOnClickListener(v -> IptvApi.toggleSource(s.id, !s.enabled, key, (ok, d, e) -> {
                toast(ok ? (s.enabled ? "已停用 " : "已启用 ") + s.name : "操作失败：" + e);
                if (ok) loadSources();
            }));
            Button del = smallBtn("删除", 0xFF7A2233); A11y.name(del, "删除 " + s.name);
            del.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("删除源").setMessage("确定删除「" + s.name + "」？")
                    .setPositiveButton("删除", (dd, w) -> IptvApi.delSource(s.id, key, (ok, d, e) -> {
                        toast(ok ? "已删除 " + s.name : "删除失败：" + e);
                        if (ok) loadSources();
                    })).setNegativeButton("取消", null).show());
            bar.addView(toggle, bp); bar.addView(del, bp);
            card.addView(bar);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = dp(8);
            listBox.addView(card, cp);
        }
    }

    private void addSource() {
        String name = etName.getText().toString().trim(), base = etBase.getText().toString().trim();
        if (name.isEmpty() || !base.startsWith("http")) { toast("请填写名称和以 http 开头的接口地址"); return; }
        status.setText("正在检测并添加：" + name + " …");
        IptvApi.addSource(name, base, key, (ok, verdict, e) -> {
            if (!ok) { status.setText("添加失败：" + e); toast("添加失败"); return; }
            result = "已添加「" + name + "」 检测结果：" + verdict + "\n";
            etName.setText(""); etBase.setText("");
            loadSources();
        });
    }

    private void importAll() {
        String t = etImport.getText().toString();
        if (t.trim().isEmpty()) { toast("请先粘贴要导入的源"); return; }
        status.setText("正在批量导入…");
        IptvApi.importSources(t, key, (ok, r, e) -> {
            if (!ok) { status.setText("导入失败：" + e); toast("导入失败"); return; }
            result = "导入完成：" + r + "\n";
            etImport.setText("");
            loadSources();
        });
    }

    // ---------- 工具 ----------
    private TextView label(String s) { TextView t = text(s, 15, 0xFF7DD3FC); t.setPadding(dp(2), dp(16), dp(2), dp(6)); return t; }
    private TextView text(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
    private EditText input(String hint, boolean multi) {
        EditText e = new EditText(this); e.setHint(hint); e.setTextSize(13); e.setTextColor(0xFFEAF1F8); e.setHintTextColor(0xFF6B7BA8);
        e.setBackground(roundBg(0xFF161F3A, 8)); e.setPadding(dp(12), dp(10), dp(12), dp(10)); A11y.name(e, hint);
        if (multi) { e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); e.setMinLines(4); e.setGravity(Gravity.TOP); }
        else { e.setSingleLine(true); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); }
        return e;
    }
    private LinearLayout.LayoutParams topMargin(int m) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = m; return lp; }
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(final String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    private GradientDrawable roundBg(int color, int radiusDp) { GradientDrawable gd = new GradientDrawable(); gd.setColor(color); gd.setCornerRadius(dp(radiusDp)); return gd; }
    private Button makeButton(String text, int color) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(0xFFFFFFFF); b.setBackground(roundBg(color, 8)); b.setMinHeight(dp(44)); A11y.name(b, text); return b; }
    private Button smallBtn(String text, int color) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(12); b.setTextColor(0xFFFFFFFF); b.setBackground(roundBg(color, 8)); b.setMinHeight(dp(44)); b.setPadding(dp(2), 0, dp(2), 0); return b; }
}
