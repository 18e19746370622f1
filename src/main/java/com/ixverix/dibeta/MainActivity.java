package com.ixverix.dibeta;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Home screen: the installed-app list with search. Every row is an {@link AppInfo}.
 */
public class MainActivity extends Activity {

    /** One installed app as the list shows it. */
    public static final class AppInfo {
        public String name;
        public String packageName;
        public String versionName;
        public long versionCode;
        public String apkPath;
        public String[] splitPaths;
        public long size;
        public boolean system;
        public long firstInstallTime;
        public long lastUpdateTime;
        public ApplicationInfo appInfo;

        public boolean hasSplits() {
            return splitPaths != null && splitPaths.length > 0;
        }
    }

    static final String PREFS = "moonlight_prefs";

    final List<AppInfo> allApps = new ArrayList<>();
    final List<AppInfo> shownApps = new ArrayList<>();
    private String query = "";

    EditText searchBox;
    ListView listView;
    TextView emptyView;
    TextView countView;
    private AppAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF4F6FA);

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF3F51B5);
        bar.setPadding(dp(12), dp(6), dp(12), dp(6));
        TextView title = new TextView(this);
        title.setText(getString(R.string.app_name));
        title.setTextSize(20);
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        countView = new TextView(this);
        countView.setTextColor(0xFFE3E7FF);
        bar.addView(countView);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        searchBox = new EditText(this);
        searchBox.setHint("搜索应用名或包名");
        searchBox.setSingleLine(true);
        searchBox.setContentDescription("搜索应用");
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { applyFilter(s.toString()); }
        });
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        slp.setMargins(dp(12), dp(8), dp(12), dp(4));
        root.addView(searchBox, slp);

        emptyView = new TextView(this);
        emptyView.setText("没有找到应用");
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(0xFF555B66);
        emptyView.setPadding(0, dp(32), 0, dp(32));
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView);

        listView = new ListView(this);
        adapter = new AppAdapter();
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        loadApps();
    }

    /** Reads the installed apps from the package manager, user apps first, by name. */
    void loadApps() {
        PackageManager pm = getPackageManager();
        allApps.clear();
        for (PackageInfo pi : pm.getInstalledPackages(0)) {
            ApplicationInfo ai = pi.applicationInfo;
            if (ai == null) continue;
            AppInfo a = new AppInfo();
            a.packageName = pi.packageName;
            CharSequence label = ai.loadLabel(pm);
            a.name = label == null ? pi.packageName : label.toString();
            a.versionName = pi.versionName == null ? "" : pi.versionName;
            a.versionCode = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
            a.apkPath = ai.sourceDir;
            a.splitPaths = ai.splitSourceDirs;
            a.system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            a.firstInstallTime = pi.firstInstallTime;
            a.lastUpdateTime = pi.lastUpdateTime;
            a.appInfo = ai;
            a.size = fileSize(a.apkPath);
            if (a.splitPaths != null) for (String s : a.splitPaths) a.size += fileSize(s);
            allApps.add(a);
        }
        final Collator c = Collator.getInstance(Locale.CHINA);
        Collections.sort(allApps, (x, y) -> {
            if (x.system != y.system) return x.system ? 1 : -1;
            return c.compare(x.name, y.name);
        });
        applyFilter(query);
    }

    private static long fileSize(String path) {
        if (path == null) return 0;
        File f = new File(path);
        return f.isFile() ? f.length() : 0;
    }

    /** Shows the apps whose name or package contains the query (case-insensitive). */
    void applyFilter(String q) {
        query = q == null ? "" : q.trim();
        String needle = query.toLowerCase(Locale.ROOT);
        shownApps.clear();
        for (AppInfo a : allApps) {
            if (needle.isEmpty() || a.name.toLowerCase(Locale.ROOT).contains(needle)
                    || a.packageName.toLowerCase(Locale.ROOT).contains(needle)) {
                shownApps.add(a);
            }
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        if (emptyView != null) emptyView.setVisibility(shownApps.isEmpty() ? View.VISIBLE : View.GONE);
        if (countView != null) countView.setText(shownApps.size() + " 个应用");
    }

    static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
    }

    int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private final class AppAdapter extends BaseAdapter {
        @Override public int getCount() { return shownApps.size(); }
        @Override public Object getItem(int i) { return shownApps.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convert;
            if (row == null) {
                row = new LinearLayout(MainActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(12), dp(8), dp(12), dp(8));
                ImageView icon = new ImageView(MainActivity.this);
                row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
                LinearLayout texts = new LinearLayout(MainActivity.this);
                texts.setOrientation(LinearLayout.VERTICAL);
                texts.setPadding(dp(12), 0, 0, 0);
                TextView name = new TextView(MainActivity.this);
                name.setTextSize(16);
                name.setTextColor(0xFF1A1A1A);
                TextView detail = new TextView(MainActivity.this);
                detail.setTextSize(12);
                detail.setTextColor(0xFF555B66);
                texts.addView(name);
                texts.addView(detail);
                row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            AppInfo a = shownApps.get(pos);
            ImageView icon = (ImageView) row.getChildAt(0);
            LinearLayout texts = (LinearLayout) row.getChildAt(1);
            try {
                Drawable d = a.appInfo.loadIcon(getPackageManager());
                icon.setImageDrawable(d);
            } catch (Throwable t) {
                icon.setImageResource(R.drawable.ic_package);
            }
            ((TextView) texts.getChildAt(0)).setText(a.name);
            ((TextView) texts.getChildAt(1)).setText(a.packageName + "\nv" + a.versionName + " (" + a.versionCode + ") · "
                    + formatSize(a.size) + (a.hasSplits() ? " · " + a.splitPaths.length + " 个分包" : ""));
            row.setTag(R.id.app_info_tag, a);
            row.setTag(R.id.app_pos_tag, pos);
            return row;
        }
    }

    // ===== settings dialogs =====
    // 设置中心与各设置对话框。对话框里的点击/勾选由同包的 *ClickListener / *CheckedListener 转回下面的
    // _lambda$... 方法；写入的 moonlight_prefs 键名与读取它们的类（ExportNameUtil、ExportDirs、
    // LanServerService、VibrationFeedback、TempRecycler）保持一致。

    /** 导出文件名可选的组成段（ExportNameUtil 的 name_format_order 取值）及其显示名。 */
    static final String[] NAME_FORMATS = {"name", "package", "version", "buildVersion"};
    static final String[] NAME_FORMAT_LABELS = {"应用名", "包名", "版本名", "版本号"};

    /** 快捷操作按钮（键存入 quick_action_order，逗号分隔，按显示顺序）。 */
    static final String[] QUICK_ACTION_KEYS = {"export_apk", "export_apks", "share_apk", "app_info", "more_info",
            "open_app", "copy_package", "rename", "uninstall", "jump_store", "compress_apk", "extract_audio"};
    static final String[] QUICK_ACTION_NAMES = {"导出安装包", "导出 APKS", "分享安装包", "应用信息", "更多信息",
            "打开应用", "复制包名", "重命名", "卸载", "应用商店", "压缩安装包", "提取音频"};

    /** 备份内容分类：开关键与显示名（本地 / WebDAV / 云端备份通用）。 */
    static final String[] BACKUP_PART_KEYS = {"backup_inc_settings", "backup_inc_naming", "backup_inc_lan",
            "backup_inc_qr", "backup_inc_zip_pwd"};
    static final String[] BACKUP_PART_NAMES = {"常规设置", "导出命名规则", "局域网传输设置", "二维码记录", "压缩包密码"};
    static final String[] NAMING_PREF_KEYS = {"name_format_order", "name_separator", "rename_data",
            "upper_a", "upper_k", "upper_p", "v_prefix_mode"};
    static final String BACKUP_PREFS_ENTRY = "moonlight_prefs.json";
    static final String BACKUP_SUBDIR = "设置备份";

    /** 局域网传输二维码有效期。 */
    static final String[] LAN_QR_NAMES = {"1 天", "7 天", "30 天", "永久"};
    static final int[] LAN_QR_DAYS = {1, 7, 30, 0};
    static final int LAN_DEFAULT_PORT = 8899;

    /** 导出目录浏览器当前所在的文件夹。 */
    File folderBrowserDir;
    /** 当前二维码有效期档位（下标对应 LAN_QR_NAMES）。 */
    final int[] lanQrChoice = {1};
    /** 二维码对应的端口；0 = 服务未开启。 */
    int lanQrPort;

    private android.content.SharedPreferences settingsPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private void settingsToast(String msg) {
        android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show();
    }

    // ---------- 设置中心 ----------

    /** 设置中心：列出各设置对话框，外加折叠/平铺/开关分组直接调整的选项。 */
    void showSettingsDialog() {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(8), dp(4), dp(8), dp(8));

        list.addView(settingsSection("导出"));
        list.addView(settingsEntry("导出文件命名", namingSummary(), v -> showNamingFormatDialog()));
        list.addView(makeFlatSelectGroup("版本前缀", "v_prefix_mode", new String[]{"不加", "v", "V"}, new int[]{0, 1, 2}, 2));
        list.addView(settingsEntry("导出目录", ExportDirs.root(this).getAbsolutePath(), v -> showFolderBrowser()));
        list.addView(settingsEntry("快捷操作按钮", "调整显示哪些按钮及其顺序", v -> showButtonOrderDialog()));

        list.addView(settingsSection("传输与备份"));
        list.addView(settingsEntry("局域网传输", "同一 WiFi 下用浏览器收发文件", v -> showLanTransferDialog()));
        list.addView(settingsEntry("WebDAV 设置", webDavSummary(), v -> showWebDavSettingsDialog()));
        list.addView(settingsEntry("备份与恢复", "设置备份到文件、WebDAV 或云端账号", v -> showBackupRestoreDialog()));

        list.addView(settingsSection("存储"));
        list.addView(settingsEntry("缓存设置", "查看缓存大小、立即清理、自动清理时间", v -> showCacheSettingsDialog()));

        list.addView(settingsSection("震动反馈"));
        LinearLayout vibBody = new LinearLayout(this);
        vibBody.setOrientation(LinearLayout.VERTICAL);
        vibBody.addView(makeFoldableGroup("震动模式", "vibration_mode", VibrationFeedback.VIBRATION_MODES,
                new int[]{0, 1}, 0, vibBody, () -> VibrationFeedback.reloadSettings(this)));
        vibBody.addView(makeFlatSelectGroup("震动强度", "vibration_intensity", new String[]{"弱", "中", "强"},
                new int[]{30, 50, 80}, 50));
        list.addView(makeSwitchFoldableGroup("震动反馈", "vibration_enabled", true, () -> {
            android.content.SharedPreferences sp = settingsPrefs();
            if (!sp.getBoolean("vibration_enabled", true)) return "已关闭";
            int mode = sp.getInt("vibration_mode", 0);
            return "已开启 · " + VibrationFeedback.VIBRATION_MODES[mode == 0 ? 0 : 1]
                    + " · 强度 " + sp.getInt("vibration_intensity", 50);
        }, vibBody));

        list.addView(settingsSection("关于"));
        list.addView(settingsEntry("检查更新", "检查新版本、查看更新公告", v -> showManualUpdateDialog()));

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(list);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("设置")
                .setView(sv)
                .setNegativeButton("关闭", null)
                .show();
    }

    private String namingSummary() {
        String order = settingsPrefs().getString("name_format_order", "");
        if (order == null || order.isEmpty()) order = "name,version";
        StringBuilder sb = new StringBuilder();
        for (String k : order.split(",")) {
            int i = java.util.Arrays.asList(NAME_FORMATS).indexOf(k);
            if (i < 0) continue;
            if (sb.length() > 0) sb.append(" + ");
            sb.append(NAME_FORMAT_LABELS[i]);
        }
        return sb.toString();
    }

    private String webDavSummary() {
        String u = settingsPrefs().getString("webdav_url", "");
        return u == null || u.isEmpty() ? "未设置" : u;
    }

    private TextView settingsSection(String title) {
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(13);
        t.setTextColor(0xFF3F51B5);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(8), dp(14), dp(8), dp(4));
        return t;
    }

    private LinearLayout settingsEntry(String title, String summary, View.OnClickListener click) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(8), dp(10), dp(8), dp(10));
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(16);
        t.setTextColor(0xFF1A1A1A);
        row.addView(t);
        if (summary != null && !summary.isEmpty()) {
            TextView s = new TextView(this);
            s.setText(summary);
            s.setTextSize(12);
            s.setTextColor(0xFF555B66);
            row.addView(s);
        }
        row.setClickable(true);
        row.setContentDescription(title);
        row.setOnClickListener(click);
        return row;
    }

    /** 可点选的一行（选项、列表项）。 */
    private TextView settingsOption(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(15);
        t.setTextColor(0xFF1A1A1A);
        t.setPadding(dp(12), dp(10), dp(12), dp(10));
        t.setClickable(true);
        return t;
    }

    private static void settingsMark(TextView t, boolean on) {
        t.setSelected(on);
        t.setTextColor(on ? 0xFF3F51B5 : 0xFF1A1A1A);
        t.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        CharSequence s = t.getText();
        String plain = s.toString().startsWith("✓ ") ? s.toString().substring(2) : s.toString();
        t.setText(on ? "✓ " + plain : plain);
    }

    private static int settingsIndexOf(int[] values, int v, int fallback) {
        for (int i = 0; i < values.length; i++) if (values[i] == v) return i;
        return fallback;
    }

    /** 某个设置键变更后需要同步的运行时状态。 */
    private void onSettingChanged(String key) {
        if (key != null && key.startsWith("vibration_")) VibrationFeedback.reloadSettings(this);
    }

    /** 手风琴：同一列表中其它已展开的分组收起（分组根视图的 tag 是它的收起动作）。 */
    private static void settingsFoldSiblings(View self) {
        if (self == null || !(self.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) self.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (c != self && c.getTag() instanceof Runnable) ((Runnable) c.getTag()).run();
        }
    }

    private LinearLayout settingsGroupHeader(String title, TextView value) {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(10), dp(8), dp(10));
        header.setClickable(true);
        header.setContentDescription(title);
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(16);
        t.setTextColor(0xFF1A1A1A);
        header.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        value.setTextSize(13);
        value.setTextColor(0xFF555B66);
        header.addView(value);
        return header;
    }

    // ---------- 折叠分组 ----------

    /** 折叠分组：标题行显示当前选项，点开后单选，选中值（values[i]）以 int 写入 key。 */
    LinearLayout makeFoldableGroup(String title, String key, String[] names, int[] values, int def,
                                   LinearLayout parentList, Runnable onChanged) {
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView value = new TextView(this);
        TextView arrow = new TextView(this);
        LinearLayout header = settingsGroupHeader(title, value);
        arrow.setText(" ▾");
        arrow.setTextColor(0xFF555B66);
        header.addView(arrow);
        final LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), 0, 0, 0);
        body.setVisibility(View.GONE);
        root.addView(header);
        root.addView(body);

        int sel = settingsIndexOf(values, settingsPrefs().getInt(key, def), settingsIndexOf(values, def, 0));
        final int[] indexes = {sel};
        value.setText(names[sel]);
        final boolean[] flags = {false};
        final Runnable[] callbacks = new Runnable[2];
        final List<TextView> items = new ArrayList<>();
        final List<TextView> others = new ArrayList<>();
        others.add(value);
        int[] ids = {R.id.action_foldable_extra_0, R.id.action_foldable_extra_1, R.id.action_foldable_extra_2,
                R.id.action_foldable_extra_3, R.id.action_foldable_extra_4, R.id.action_foldable_extra_5,
                R.id.action_foldable_extra_6, R.id.action_foldable_extra_7, R.id.action_foldable_extra_8,
                R.id.action_foldable_extra_9};
        for (int i = 0; i < names.length; i++) {
            TextView row = settingsOption(names[i]);
            if (i < ids.length) row.setId(ids[i]);
            row.setOnClickListener(new FoldableGroupItemClickListener(this, key, names, indexes, i, items,
                    values[i], body, others, callbacks));
            items.add(row);
            body.addView(row);
        }
        callbacks[0] = () -> {
            flags[0] = false;
            body.setVisibility(View.GONE);
            arrow.setText(" ▾");
        };
        callbacks[1] = onChanged;
        root.setTag(callbacks[0]);
        header.setOnClickListener(new FoldableGroupClickListener(this, flags, callbacks, body, onChanged, indexes,
                items, header, key, parentList));
        return root;
    }

    /** 折叠分组标题行点击：展开/收起（展开时收起同列表里其它分组，并标出当前选项）。 */
    public void _lambda$makeFoldableGroup$203$com_ixverix_dibeta_MainActivity(boolean[] flags, Runnable[] callbacks,
            LinearLayout container, Runnable onSelected, int[] indexes, List items, LinearLayout otherContainer,
            String key, LinearLayout thirdContainer, View view) {
        boolean open = !flags[0];
        if (open) {
            View self = (View) otherContainer.getParent();
            if (thirdContainer != null && self != null && self.getParent() == thirdContainer) settingsFoldSiblings(self);
            for (int i = 0; i < items.size(); i++) settingsMark((TextView) items.get(i), i == indexes[0]);
        }
        flags[0] = open;
        container.setVisibility(open ? View.VISIBLE : View.GONE);
        View arrow = otherContainer.getChildAt(otherContainer.getChildCount() - 1);
        if (arrow instanceof TextView) ((TextView) arrow).setText(open ? " ▴" : " ▾");
        if (open) VibrationFeedback.onFolderOpen(); else VibrationFeedback.onFolderClose();
    }

    /** 折叠分组里点选一项：记下选中、写入 key，刷新标题行并收起。 */
    public void _lambda$makeFoldableGroup$204$com_ixverix_dibeta_MainActivity(String key, String[] names, int[] indexes,
            int index, List items, int position, LinearLayout container, List others, Runnable[] callbacks, View view) {
        indexes[0] = index;
        settingsPrefs().edit().putInt(key, position).apply();
        for (int i = 0; i < items.size(); i++) settingsMark((TextView) items.get(i), i == index);
        for (Object o : others) if (o instanceof TextView) ((TextView) o).setText(names[index]);
        container.announceForAccessibility("已选择 " + names[index]);
        onSettingChanged(key);
        if (callbacks[0] != null) callbacks[0].run();
        if (callbacks.length > 1 && callbacks[1] != null) callbacks[1].run();
    }

    // ---------- 平铺单选分组 ----------

    /** 平铺单选：一排选项，点哪个就把 values[i] 以 int 写入 key。 */
    LinearLayout makeFlatSelectGroup(String title, String key, String[] options, int[] values, int def) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView value = new TextView(this);
        LinearLayout header = settingsGroupHeader(title, value);
        header.setClickable(false);
        LinearLayout chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(dp(8), 0, dp(8), dp(6));
        root.addView(header);
        root.addView(chips);
        int sel = settingsIndexOf(values, settingsPrefs().getInt(key, def), settingsIndexOf(values, def, 0));
        value.setText(options[sel]);
        List<TextView> items = new ArrayList<>();
        List<TextView> extra = new ArrayList<>();
        extra.add(value);
        for (int i = 0; i < options.length; i++) {
            TextView chip = settingsOption(options[i]);
            chip.setContentDescription(title + " " + options[i]);
            chip.setOnClickListener(new FlatSelectGroupClickListener(this, key, options, values, i, items, chips, extra));
            items.add(chip);
            chips.addView(chip);
            settingsMark(chip, i == sel);
        }
        return root;
    }

    /** 平铺单选的一项被点：写入 text（偏好键）对应的值并刷新选中态。 */
    public void _lambda$makeFlatSelectGroup$205$com_ixverix_dibeta_MainActivity(String text, String[] options,
            int[] values, int position, List items, LinearLayout container, List extraItems, View view) {
        settingsPrefs().edit().putInt(text, values[position]).apply();
        for (int i = 0; i < items.size(); i++) settingsMark((TextView) items.get(i), i == position);
        for (Object o : extraItems) if (o instanceof TextView) ((TextView) o).setText(options[position]);
        container.announceForAccessibility("已选择 " + options[position]);
        onSettingChanged(text);
    }

    // ---------- 带开关的折叠分组 ----------

    /** 开关 + 折叠：开关写 key（boolean），标题行点开显示 body 里的细项，摘要来自 summary。 */
    LinearLayout makeSwitchFoldableGroup(String title, String key, boolean def,
                                         java.util.function.Supplier<String> summary, LinearLayout body) {
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final TextView label = new TextView(this);
        final TextView arrow = new TextView(this);
        LinearLayout header = settingsGroupHeader(title, label);
        android.widget.Switch sw = new android.widget.Switch(this);
        sw.setContentDescription(title + "开关");
        sw.setChecked(settingsPrefs().getBoolean(key, def));
        sw.setOnCheckedChangeListener((b, on) -> {
            settingsPrefs().edit().putBoolean(key, on).apply();
            onSettingChanged(key);
            VibrationFeedback.onSwitchToggle(on);
            label.setText(summary.get());
        });
        header.addView(sw);
        arrow.setText(" ▾");
        arrow.setTextColor(0xFF555B66);
        header.addView(arrow);
        label.setText(summary.get());
        body.setPadding(dp(16), 0, 0, 0);
        body.setVisibility(View.GONE);
        root.addView(header);
        root.addView(body);
        final boolean[] flags = {false};
        final Runnable[] callbacks = new Runnable[1];
        callbacks[0] = () -> {
            flags[0] = false;
            body.setVisibility(View.GONE);
            arrow.setText(" ▾");
            label.setText(summary.get());
        };
        root.setTag(callbacks[0]);
        header.setOnClickListener(new SwitchFoldableGroupClickListener(this, callbacks, flags, body, label, header,
                summary, root));
        return root;
    }

    /** 开关分组标题行点击：展开/收起细项，并刷新摘要。 */
    public void _lambda$makeSwitchFoldableGroup$209$com_ixverix_dibeta_MainActivity(Runnable[] callbacks, boolean[] flags,
            LinearLayout container, TextView label, LinearLayout otherContainer, java.util.function.Supplier provider,
            LinearLayout thirdContainer, View view) {
        boolean open = !flags[0];
        if (open) settingsFoldSiblings(thirdContainer);
        flags[0] = open;
        container.setVisibility(open ? View.VISIBLE : View.GONE);
        label.setText(String.valueOf(provider.get()));
        View arrow = otherContainer.getChildAt(otherContainer.getChildCount() - 1);
        if (arrow instanceof TextView) ((TextView) arrow).setText(open ? " ▴" : " ▾");
        if (open) VibrationFeedback.onFolderOpen(); else VibrationFeedback.onFolderClose();
    }

    // ---------- 缓存设置 ----------

    void showCacheSettingsDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        final TextView sizeView = new TextView(this);
        sizeView.setText("正在计算可清理的缓存…");
        sizeView.setTextSize(15);
        sizeView.setTextColor(0xFF1A1A1A);
        box.addView(sizeView);

        android.widget.CheckBox auto = new android.widget.CheckBox(this);
        auto.setText("自动清理临时文件");
        auto.setChecked(TempRecycler.enabled(this));
        auto.setOnCheckedChangeListener((b, on) -> TempRecycler.setEnabled(this, on));
        box.addView(auto);

        final TextView current = new TextView(this);
        current.setTextColor(0xFF555B66);
        current.setPadding(0, dp(6), 0, dp(2));
        box.addView(current);
        final CharSequence[] choices = {"5 分钟", "10 分钟", "1 小时", "24 小时"};
        final long[] sizes = {TempRecycler.TTL_5M, TempRecycler.TTL_10M, TempRecycler.TTL_1H, TempRecycler.TTL_24H};
        final TextView[] labels = new TextView[choices.length];
        long ttl = TempRecycler.ttlMs(this);
        for (int i = 0; i < choices.length; i++) {
            labels[i] = settingsOption(choices[i].toString());
            labels[i].setOnClickListener(new CacheSettingsClickListener(this, sizes, i, current, labels, choices));
            settingsMark(labels[i], sizes[i] == ttl);
            if (sizes[i] == ttl) current.setText("未改动超过 " + choices[i] + " 的临时文件自动清理");
            box.addView(labels[i]);
        }
        if (current.getText().length() == 0) current.setText("自动清理时间：" + (ttl / 60000) + " 分钟");

        new Thread(() -> {
            long bytes = CacheManager.calcClearableBytes(this);
            runOnUiThread(() -> sizeView.setText("可清理缓存：约 " + formatSize(bytes)));
        }, "cache-size").start();

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("缓存设置")
                .setView(box)
                .setPositiveButton("立即清理", (d, w) -> cleanCacheNow())
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 缓存设置里选了一个自动清理时间。 */
    public void _lambda$showCacheSettingsDialog$256$com_ixverix_dibeta_MainActivity(long[] sizes, int index,
            TextView current, TextView[] labels, CharSequence[] choices, View view) {
        TempRecycler.setTtlMs(this, sizes[index]);
        for (int i = 0; i < labels.length; i++) settingsMark(labels[i], i == index);
        current.setText("未改动超过 " + choices[index] + " 的临时文件自动清理");
    }

    /** 深度清理（CacheManager，后台线程；不碰 share_vault 和导出成品）。 */
    void cleanCacheNow() {
        settingsToast("正在清理缓存…");
        new Thread(() -> {
            CacheManager.Result r = CacheManager.deepClean(this, null);
            runOnUiThread(() -> settingsToast("清理完成，释放 " + formatSize(r.bytesFreed) + "，共 "
                    + r.filesDeleted + " 个文件"));
        }, "cache-clean").start();
    }

    // ---------- 导出文件命名 ----------

    void showNamingFormatDialog() {
        android.content.SharedPreferences sp = settingsPrefs();
        final ArrayList<String> order = new ArrayList<>();
        String saved = sp.getString("name_format_order", "");
        if (saved == null || saved.isEmpty()) saved = "name,version";
        for (String k : saved.split(",")) {
            if (java.util.Arrays.asList(NAME_FORMATS).contains(k) && !order.contains(k)) order.add(k);
        }
        final boolean[] upper = {sp.getBoolean("upper_a", true), sp.getBoolean("upper_p", true), sp.getBoolean("upper_k", true)};

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        TextView tip = new TextView(this);
        tip.setText("按勾选的先后顺序组成文件名：");
        tip.setTextColor(0xFF555B66);
        box.addView(tip);

        final TextView preview = new TextView(this);
        preview.setTag(upper);
        final EditText sep = new EditText(this);
        sep.setSingleLine(true);
        sep.setHint("分隔符（默认 _）");
        sep.setContentDescription("分隔符");
        sep.setText(sp.getString("name_separator", "_"));

        LinearLayout checks = new LinearLayout(this);
        checks.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < NAME_FORMATS.length; i++) {
            android.widget.CheckBox cb = new android.widget.CheckBox(this);
            cb.setTag(i);
            cb.setChecked(order.contains(NAME_FORMATS[i]));
            cb.setOnCheckedChangeListener(new NamingFormatCheckedListener(this, order, NAME_FORMATS, i,
                    NAME_FORMAT_LABELS, preview, sep));
            checks.addView(cb);
        }
        refreshNamingChecks(checks, order, NAME_FORMATS, NAME_FORMAT_LABELS);
        box.addView(checks);
        box.addView(sep);

        LinearLayout suffix = new LinearLayout(this);
        suffix.setOrientation(LinearLayout.HORIZONTAL);
        suffix.setGravity(Gravity.CENTER_VERTICAL);
        TextView st = new TextView(this);
        st.setText("后缀大小写（点字母切换）：.");
        st.setTextColor(0xFF555B66);
        suffix.addView(st);
        final String[] letters = {"a", "p", "k"};
        final TextView[] letterViews = new TextView[3];
        for (int i = 0; i < 3; i++) {
            TextView lv = settingsOption(upper[i] ? letters[i].toUpperCase(Locale.ROOT) : letters[i]);
            lv.setTextSize(18);
            lv.setContentDescription("后缀字母 " + letters[i]);
            lv.setOnClickListener(new NamingFormatClickListener(this, upper, i, letterViews, preview, order, sep));
            letterViews[i] = lv;
            suffix.addView(lv);
        }
        box.addView(suffix);
        preview.setPadding(0, dp(8), 0, dp(4));
        preview.setTextColor(0xFF3F51B5);
        box.addView(preview);
        sep.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { preview.setText(namingPreview(order, s.toString(), upper)); }
        });
        preview.setText(namingPreview(order, sep.getText().toString(), upper));

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("导出文件命名")
                .setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    settingsPrefs().edit()
                            .putString("name_format_order", android.text.TextUtils.join(",", order))
                            .putString("name_separator", sep.getText().toString())
                            .putBoolean("upper_a", upper[0])
                            .putBoolean("upper_p", upper[1])
                            .putBoolean("upper_k", upper[2])
                            .apply();
                    settingsToast("命名格式已保存");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void refreshNamingChecks(ViewGroup parent, List<?> order, String[] formats, String[] labels) {
        if (parent == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View c = parent.getChildAt(i);
            if (!(c instanceof android.widget.CheckBox) || !(c.getTag() instanceof Integer)) continue;
            int idx = (Integer) c.getTag();
            int pos = order.indexOf(formats[idx]);
            ((TextView) c).setText(labels[idx] + (pos >= 0 ? "（第 " + (pos + 1) + " 段）" : ""));
        }
    }

    /** 按对话框当前的选择拼出示例文件名（规则同 ExportNameUtil.build）。 */
    String namingPreview(List<?> order, String sep, boolean[] upper) {
        String name = getString(R.string.app_name);
        String pkg = getPackageName();
        int vMode = settingsPrefs().getInt("v_prefix_mode", 2);
        String ver = (vMode == 2 ? "V" : vMode == 1 ? "v" : "") + "1.0";
        if (sep == null || sep.isEmpty()) sep = "_";
        List<?> keys = order.isEmpty() ? java.util.Arrays.asList("name", "version") : order;
        StringBuilder sb = new StringBuilder();
        for (Object k : keys) {
            String v = "name".equals(k) ? name : "package".equals(k) ? pkg : "version".equals(k) ? ver
                    : "buildVersion".equals(k) ? "1" : null;
            if (v == null) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(v);
        }
        String suffix = "." + (upper[0] ? "A" : "a") + (upper[1] ? "P" : "p") + (upper[2] ? "K" : "k");
        return "示例：" + (sb + suffix).replaceAll("[/\\\\:\"*?<>|]", "_");
    }

    /** 命名格式里勾选/取消一段：按勾选先后排进顺序表，刷新序号与示例。 */
    public void _lambda$showNamingFormatDialog$761$com_ixverix_dibeta_MainActivity(ArrayList list, String[] formats,
            int index, String[] labels, TextView preview, EditText input, android.widget.CompoundButton compoundButton,
            boolean isChecked) {
        String f = formats[index];
        if (isChecked) {
            if (!list.contains(f)) list.add(f);
        } else {
            list.remove(f);
        }
        if (compoundButton.getParent() instanceof ViewGroup) {
            refreshNamingChecks((ViewGroup) compoundButton.getParent(), list, formats, labels);
        }
        boolean[] upper = preview.getTag() instanceof boolean[] ? (boolean[]) preview.getTag() : new boolean[]{true, true, true};
        preview.setText(namingPreview(list, input.getText().toString(), upper));
    }

    /** 命名格式里点后缀字母：切换大小写。 */
    public void _lambda$showNamingFormatDialog$762$com_ixverix_dibeta_MainActivity(boolean[] flags, int index,
            TextView[] views, TextView label, ArrayList list, EditText input, View view) {
        flags[index] = !flags[index];
        String letter = views[index].getText().toString();
        views[index].setText(flags[index] ? letter.toUpperCase(Locale.ROOT) : letter.toLowerCase(Locale.ROOT));
        label.setText(namingPreview(list, input.getText().toString(), flags));
    }

    // ---------- 快捷操作按钮顺序 ----------

    void showButtonOrderDialog() {
        String saved = settingsPrefs().getString("quick_action_order", "");
        final ArrayList<String> items = new ArrayList<>();
        final java.util.HashSet<String> selected = new java.util.HashSet<>();
        List<String> all = java.util.Arrays.asList(QUICK_ACTION_KEYS);
        if (saved != null && !saved.isEmpty()) {
            for (String k : saved.split(",")) {
                if (all.contains(k) && !items.contains(k)) { items.add(k); selected.add(k); }
            }
        } else {
            selected.addAll(all);
        }
        for (String k : QUICK_ACTION_KEYS) if (!items.contains(k)) items.add(k);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        TextView summary = new TextView(this);
        summary.setTextColor(0xFF555B66);
        summary.setText("已显示 " + selected.size() + " / " + items.size() + " 项（勾选显示，↑ 上移）");
        box.addView(summary);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setTag(summary);
        fillButtonOrderRows(rows, items, selected);
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(rows);
        box.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(360)));

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("快捷操作按钮")
                .setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    List<String> shown = new ArrayList<>();
                    for (String k : items) if (selected.contains(k)) shown.add(k);
                    settingsPrefs().edit().putString("quick_action_order", android.text.TextUtils.join(",", shown)).apply();
                    settingsToast("按钮顺序已保存");
                })
                .setNeutralButton("恢复默认", (d, w) -> {
                    settingsPrefs().edit().remove("quick_action_order").apply();
                    settingsToast("已恢复默认按钮顺序");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    void fillButtonOrderRows(LinearLayout rows, ArrayList<String> items, java.util.HashSet<String> selected) {
        rows.removeAllViews();
        TextView summary = rows.getTag() instanceof TextView ? (TextView) rows.getTag() : null;
        for (int i = 0; i < items.size(); i++) {
            String key = items.get(i);
            String name = QUICK_ACTION_NAMES[java.util.Arrays.asList(QUICK_ACTION_KEYS).indexOf(key)];
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            android.widget.CheckBox cb = new android.widget.CheckBox(this);
            cb.setText(name);
            cb.setChecked(selected.contains(key));
            cb.setOnCheckedChangeListener(new ButtonOrderCheckedListener(this, selected, key, items, cb, name, rows, summary));
            row.addView(cb, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView up = settingsOption("↑");
            up.setContentDescription("上移 " + name);
            up.setEnabled(i > 0);
            up.setOnClickListener(new ButtonOrderClickListener(this, items, i, selected, key, QUICK_ACTION_NAMES, QUICK_ACTION_KEYS));
            row.addView(up);
            rows.addView(row);
        }
    }

    /** 按钮顺序：勾选 = 显示该按钮。 */
    public void _lambda$showButtonOrderDialog$724$com_ixverix_dibeta_MainActivity(java.util.HashSet selected, String key,
            ArrayList entries, android.widget.CheckBox checkBox, String title, LinearLayout container, TextView summary,
            android.widget.CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) selected.add(key); else selected.remove(key);
        checkBox.setContentDescription(title + (isChecked ? "，显示" : "，隐藏"));
        if (summary != null) {
            summary.setText("已显示 " + selected.size() + " / " + entries.size() + " 项（勾选显示，↑ 上移）");
        }
        container.announceForAccessibility(title + (isChecked ? " 已显示" : " 已隐藏"));
    }

    /** 按钮顺序：把第 index 项上移一位，重排列表。 */
    public void _lambda$showButtonOrderDialog$725$com_ixverix_dibeta_MainActivity(ArrayList items, int index,
            java.util.HashSet selected, String key, String[] names, String[] keys, View view) {
        if (index <= 0 || index >= items.size()) return;
        Collections.swap(items, index, index - 1);
        View row = (View) view.getParent();
        if (row != null && row.getParent() instanceof LinearLayout) {
            LinearLayout rows = (LinearLayout) row.getParent();
            fillButtonOrderRows(rows, items, selected);
            int k = java.util.Arrays.asList(keys).indexOf(key);
            rows.announceForAccessibility((k >= 0 ? names[k] : key) + " 已上移到第 " + index + " 位");
        }
    }

    // ---------- 导出目录浏览 ----------

    void showFolderBrowser() {
        File start = ExportDirs.root(this);
        while (start != null && !start.isDirectory()) start = start.getParentFile();
        if (start == null) start = android.os.Environment.getExternalStorageDirectory();
        folderBrowserDir = start;

        final boolean[] flags = {false};   // 是否显示隐藏文件夹
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        final LinearLayout pathBar = new LinearLayout(this);
        pathBar.setOrientation(LinearLayout.VERTICAL);
        TextView path = new TextView(this);
        path.setTextColor(0xFF3F51B5);
        pathBar.addView(path);
        box.addView(pathBar);
        TextView up = settingsOption("⬆ 上一级");
        up.setContentDescription("上一级文件夹");
        box.addView(up);
        android.widget.CheckBox hidden = new android.widget.CheckBox(this);
        hidden.setText("显示隐藏文件夹");
        box.addView(hidden);
        final LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(list);
        box.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(320)));

        final Runnable[] callbacks = new Runnable[1];
        final Runnable onSelected = () -> {
            String p = folderBrowserDir.getAbsolutePath();
            settingsPrefs().edit().putString("export_path", p).apply();
            if (p.contains("/Android/data/")) {
                settingsToast("应用私有目录不能作为导出目录，将使用默认目录 " + ExportDirs.root(this).getAbsolutePath());
            } else {
                settingsToast("导出目录：" + p);
            }
        };
        final androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("选择导出目录")
                .setView(box)
                .setPositiveButton("使用当前目录", (d, w) -> onSelected.run())
                .setNeutralButton("恢复默认", (d, w) -> {
                    settingsPrefs().edit().remove("export_path").apply();
                    settingsToast("导出目录：" + ExportDirs.root(this).getAbsolutePath());
                })
                .setNegativeButton("取消", null)
                .create();
        callbacks[0] = () -> fillFolderList(flags, list, callbacks, onSelected, pathBar, dlg);
        up.setOnClickListener(new FolderBrowserClickListener(this, flags, list, onSelected, callbacks, pathBar));
        hidden.setOnCheckedChangeListener((b, on) -> {
            flags[0] = on;
            callbacks[0].run();
        });
        callbacks[0].run();
        dlg.show();
    }

    void fillFolderList(boolean[] flags, LinearLayout list, Runnable[] callbacks, Runnable onSelected,
                        LinearLayout pathBar, androidx.appcompat.app.AlertDialog dlg) {
        File dir = folderBrowserDir;
        ((TextView) pathBar.getChildAt(0)).setText(dir.getAbsolutePath());
        list.removeAllViews();
        List<String> found = new ArrayList<>();
        File[] subs = dir.listFiles();
        if (subs != null) for (File f : subs) {
            if (!f.isDirectory()) continue;
            if (!flags[0] && f.getName().startsWith(".")) continue;
            found.add(f.getName());
        }
        Collections.sort(found, Collator.getInstance(Locale.CHINA));
        String[] names = found.toArray(new String[0]);
        if (names.length == 0) {
            TextView empty = new TextView(this);
            empty.setText("（没有子文件夹）");
            empty.setTextColor(0xFF555B66);
            empty.setPadding(dp(12), dp(10), 0, dp(10));
            list.addView(empty);
        }
        for (int i = 0; i < names.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = settingsOption("📁 " + names[i]);
            name.setContentDescription("打开 " + names[i]);
            name.setOnClickListener(new FolderBrowserItemClickListener(this, i, flags, list, callbacks, onSelected,
                    pathBar, names, dir, dlg));
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView pick = settingsOption("选择");
            pick.setTextColor(0xFF3F51B5);
            pick.setTag("pick");
            pick.setContentDescription("选择 " + names[i]);
            pick.setOnClickListener(new FolderBrowserItemClickListener(this, i, flags, list, callbacks, onSelected,
                    pathBar, names, dir, dlg));
            row.addView(pick);
            list.addView(row);
        }
    }

    /** 目录浏览：回到上一级。 */
    public void _lambda$showFolderBrowser$808$com_ixverix_dibeta_MainActivity(boolean[] flags, LinearLayout container,
            Runnable onSelected, Runnable[] callbacks, LinearLayout otherContainer, View view) {
        File parent = folderBrowserDir == null ? null : folderBrowserDir.getParentFile();
        if (parent == null || !parent.canRead()) {
            settingsToast("已经是最上层了");
            return;
        }
        folderBrowserDir = parent;
        if (callbacks[0] != null) callbacks[0].run();
    }

    /** 目录浏览：点文件夹名进入，点「选择」直接选定并关闭。 */
    public void _lambda$showFolderBrowser$809$com_ixverix_dibeta_MainActivity(int position, boolean[] flags,
            LinearLayout container, Runnable[] callbacks, Runnable onSelected, LinearLayout otherContainer,
            String[] names, File folder, androidx.appcompat.app.AlertDialog dialog, View view) {
        folderBrowserDir = new File(folder, names[position]);
        if ("pick".equals(view.getTag())) {
            dialog.dismiss();
            onSelected.run();
        } else if (callbacks[0] != null) {
            callbacks[0].run();
        }
    }

    // ---------- WebDAV ----------

    void showWebDavSettingsDialog() {
        android.content.SharedPreferences sp = settingsPrefs();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        EditText url = new EditText(this);
        url.setSingleLine(true);
        url.setHint("WebDAV 地址（http:// 或 https://）");
        url.setContentDescription("WebDAV 地址");
        url.setText(sp.getString("webdav_url", ""));
        EditText user = new EditText(this);
        user.setSingleLine(true);
        user.setHint("用户名");
        user.setContentDescription("WebDAV 用户名");
        user.setText(sp.getString("webdav_user", ""));
        EditText pass = new EditText(this);
        pass.setSingleLine(true);
        pass.setHint("密码 / 应用密码");
        pass.setContentDescription("WebDAV 密码");
        pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setText(sp.getString("webdav_pass", ""));
        box.addView(url);
        box.addView(user);
        box.addView(pass);
        TextView t = new TextView(this);
        t.setText("备份内容（本地、WebDAV、云端备份通用）：");
        t.setTextColor(0xFF555B66);
        t.setPadding(0, dp(8), 0, 0);
        box.addView(t);
        android.widget.CheckBox[] cbs = new android.widget.CheckBox[BACKUP_PART_KEYS.length];
        for (int i = 0; i < cbs.length; i++) {
            cbs[i] = new android.widget.CheckBox(this);
            cbs[i].setText(BACKUP_PART_NAMES[i]);
            cbs[i].setChecked(sp.getBoolean(BACKUP_PART_KEYS[i], true));
            box.addView(cbs[i]);
        }
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(box);
        WebDavSettingsClickListener l = new WebDavSettingsClickListener(this, url, user, pass,
                cbs[0], cbs[1], cbs[2], cbs[3], cbs[4]);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("WebDAV 设置")
                .setView(sv)
                .setPositiveButton("保存", l)
                .setNeutralButton("保存并测试", l)
                .setNegativeButton("取消", null)
                .show();
    }

    /** WebDAV 设置：保存（中性按钮另做一次连接测试）。地址为空或不是 http(s) 时不保存。 */
    public void _lambda$showWebDavSettingsDialog$967$com_ixverix_dibeta_MainActivity(EditText urlField, EditText userField,
            EditText passwordField, android.widget.CheckBox firstCheckBox, android.widget.CheckBox secondCheckBox,
            android.widget.CheckBox thirdCheckBox, android.widget.CheckBox fourthCheckBox,
            android.widget.CheckBox fifthCheckBox, android.content.DialogInterface dialog, int which) {
        final String url = urlField.getText().toString().trim();
        final String user = userField.getText().toString().trim();
        final String pass = passwordField.getText().toString();
        if (url.isEmpty()) {
            settingsToast("WebDAV 地址不能为空");
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            settingsToast("WebDAV 地址需以 http:// 或 https:// 开头");
            return;
        }
        android.widget.CheckBox[] cbs = {firstCheckBox, secondCheckBox, thirdCheckBox, fourthCheckBox, fifthCheckBox};
        android.content.SharedPreferences.Editor e = settingsPrefs().edit()
                .putString("webdav_url", url)
                .putString("webdav_user", user)
                .putString("webdav_pass", pass);
        for (int i = 0; i < cbs.length; i++) e.putBoolean(BACKUP_PART_KEYS[i], cbs[i].isChecked());
        e.apply();
        if (which != android.content.DialogInterface.BUTTON_NEUTRAL) {
            settingsToast("WebDAV 设置已保存");
            return;
        }
        settingsToast("已保存，正在测试连接…");
        new Thread(() -> {
            boolean ok = new WebDavClient(url, user, pass).testConnection();
            runOnUiThread(() -> settingsToast(ok ? "WebDAV 连接成功" : "WebDAV 连接失败，请检查地址和账号"));
        }, "webdav-test").start();
    }

    /** 按已保存的 WebDAV 设置建客户端；没填地址时返回 null。 */
    private WebDavClient savedWebDavClient() {
        android.content.SharedPreferences sp = settingsPrefs();
        String url = sp.getString("webdav_url", "");
        if (url == null || url.trim().isEmpty()) return null;
        return new WebDavClient(url.trim(), sp.getString("webdav_user", ""), sp.getString("webdav_pass", ""));
    }

    // ---------- 备份与恢复 ----------

    void showBackupRestoreDialog() {
        final String[] options = {"本地文件", "WebDAV", "云端账号"};
        final int[] target = {0};
        final int[] op = {0};
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        android.widget.RadioGroup opGroup = new android.widget.RadioGroup(this);
        opGroup.setOrientation(LinearLayout.HORIZONTAL);
        String[] ops = {"备份", "恢复"};
        for (int i = 0; i < ops.length; i++) {
            android.widget.RadioButton rb = new android.widget.RadioButton(this);
            rb.setText(ops[i]);
            rb.setId(View.generateViewId());
            final int which = i;
            rb.setOnCheckedChangeListener((b, on) -> { if (on) op[0] = which; });
            opGroup.addView(rb);
            if (i == 0) opGroup.check(rb.getId());
        }
        box.addView(opGroup);
        android.widget.RadioGroup targetGroup = new android.widget.RadioGroup(this);
        for (int i = 0; i < options.length; i++) {
            android.widget.RadioButton rb = new android.widget.RadioButton(this);
            rb.setText(options[i]);
            rb.setId(View.generateViewId());
            final int which = i;
            rb.setOnCheckedChangeListener((b, on) -> { if (on) target[0] = which; });
            targetGroup.addView(rb);
            if (i == 0) targetGroup.check(rb.getId());
        }
        box.addView(targetGroup);
        TextView status = new TextView(this);
        status.setTextColor(0xFF555B66);
        status.setPadding(0, dp(6), 0, dp(6));
        status.setText("本地备份位于 " + ExportDirs.taskDir(this, BACKUP_SUBDIR).getAbsolutePath());
        TextView go = settingsOption("开始");
        go.setGravity(Gravity.CENTER);
        go.setTextColor(0xFF3F51B5);
        go.setTypeface(Typeface.DEFAULT_BOLD);
        go.setContentDescription("开始备份或恢复");
        go.setOnClickListener(new BackupRestoreClickListener(this, options, target, op, status));
        box.addView(go);
        box.addView(status);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("备份与恢复")
                .setView(box)
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 备份与恢复：selectedA = 目标（本地/WebDAV/云端），selectedB = 0 备份 / 1 恢复。 */
    public void _lambda$showBackupRestoreDialog$988$com_ixverix_dibeta_MainActivity(String[] options, int[] selectedA,
            int[] selectedB, TextView label, View view) {
        int target = selectedA[0];
        boolean restore = selectedB[0] == 1;
        label.setText((restore ? "正在从" + options[target] + "恢复…" : "正在备份到" + options[target] + "…"));
        if (target == 0) {
            if (restore) restoreFromLocal(label); else backupToLocal(label);
        } else if (target == 1) {
            if (restore) restoreFromWebDav(label); else backupToWebDav(label);
        } else {
            if (restore) restoreFromCloud(label); else backupToCloud(label);
        }
    }

    private static String backupFileName() {
        return "月明导出_设置备份_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)
                .format(new java.util.Date()) + ".zip";
    }

    private void backupToLocal(TextView label) {
        final File out = new File(ExportDirs.taskDir(this, BACKUP_SUBDIR), backupFileName());
        new Thread(() -> {
            String msg;
            try {
                writeSettingsBackup(out);
                msg = "已备份到：" + out.getAbsolutePath();
            } catch (Exception e) {
                msg = "备份失败：" + e.getMessage();
            }
            final String m = msg;
            runOnUiThread(() -> label.setText(m));
        }, "backup-local").start();
    }

    private void restoreFromLocal(TextView label) {
        File dir = ExportDirs.taskDir(this, BACKUP_SUBDIR);
        File[] zips = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".zip"));
        if (zips == null || zips.length == 0) {
            label.setText("没有找到本地备份（" + dir.getAbsolutePath() + "）");
            return;
        }
        java.util.Arrays.sort(zips, (x, y) -> y.getName().compareTo(x.getName()));
        String[] names = new String[zips.length];
        for (int i = 0; i < zips.length; i++) names[i] = zips[i].getName();
        chooseBackup("选择本地备份", names, i -> restoreInBackground(zips[i], false, label));
    }

    private void backupToWebDav(TextView label) {
        final WebDavClient c = savedWebDavClient();
        if (c == null) {
            label.setText("请先在「WebDAV 设置」里填写地址");
            settingsToast("WebDAV 地址不能为空");
            return;
        }
        final String name = backupFileName();
        final File tmp = new File(getCacheDir(), name);
        new Thread(() -> {
            String msg;
            try {
                writeSettingsBackup(tmp);
                msg = c.upload(name, tmp) ? "已备份到 WebDAV：" + name : "WebDAV 上传失败，请检查设置";
            } catch (Exception e) {
                msg = "备份失败：" + e.getMessage();
            } finally {
                tmp.delete();
            }
            final String m = msg;
            runOnUiThread(() -> label.setText(m));
        }, "backup-webdav").start();
    }

    private void restoreFromWebDav(TextView label) {
        final WebDavClient c = savedWebDavClient();
        if (c == null) {
            label.setText("请先在「WebDAV 设置」里填写地址");
            settingsToast("WebDAV 地址不能为空");
            return;
        }
        new Thread(() -> {
            List<String> names = new ArrayList<>();
            for (String href : c.list("")) {
                String n = href.substring(href.lastIndexOf('/') + 1);
                try { n = java.net.URLDecoder.decode(n, "UTF-8"); } catch (Exception ignored) {}
                if (!n.isEmpty() && !names.contains(n)) names.add(n);
            }
            Collections.sort(names, Collections.reverseOrder());
            runOnUiThread(() -> {
                if (names.isEmpty()) {
                    label.setText("WebDAV 上没有找到备份");
                    return;
                }
                String[] arr = names.toArray(new String[0]);
                chooseBackup("选择 WebDAV 备份", arr, i -> {
                    label.setText("正在下载 " + arr[i] + "…");
                    File tmp = new File(getCacheDir(), "webdav_restore.zip");
                    new Thread(() -> {
                        if (c.download(arr[i], tmp)) {
                            restoreInBackground(tmp, true, label);
                        } else {
                            runOnUiThread(() -> label.setText("WebDAV 下载失败"));
                        }
                    }, "restore-webdav").start();
                });
            });
        }, "list-webdav").start();
    }

    private void backupToCloud(TextView label) {
        if (!AccountBackupCloud.loggedIn(this)) {
            label.setText("请先登录云端账号");
            return;
        }
        final File tmp = new File(getCacheDir(), backupFileName());
        new Thread(() -> {
            try {
                writeSettingsBackup(tmp);
            } catch (Exception e) {
                runOnUiThread(() -> label.setText("备份失败：" + e.getMessage()));
                return;
            }
            runOnUiThread(() -> {
                final BackupProgress p = BackupProgress.show(this, "云端备份");
                p.update(0, "正在上传设置备份");
                AccountBackupCloud.upload(this, tmp, pct -> p.update(pct, "正在上传设置备份"), (ok, link, err) -> {
                    tmp.delete();
                    if (ok) p.done("云端备份完成"); else p.fail("云端备份失败：" + err);
                    runOnUiThread(() -> label.setText(ok ? "已备份到云端账号" : "云端备份失败：" + err));
                });
            });
        }, "backup-cloud").start();
    }

    private void restoreFromCloud(TextView label) {
        if (!AccountBackupCloud.loggedIn(this)) {
            label.setText("请先登录云端账号");
            return;
        }
        AccountBackupCloud.listHistory(this, (ok, items, err) -> runOnUiThread(() -> {
            if (!ok || items == null || items.isEmpty()) {
                label.setText(ok ? "云端没有找到备份" : "读取云端备份失败：" + err);
                return;
            }
            String[] names = new String[items.size()];
            for (int i = 0; i < names.length; i++) names[i] = items.get(i).name;
            chooseBackup("选择云端备份", names, i -> {
                label.setText("正在下载 " + names[i] + "…");
                AccountBackupCloud.download(this, items.get(i), (ok2, file, err2) -> {
                    if (ok2) restoreInBackground(file, false, label);
                    else runOnUiThread(() -> label.setText("下载云端备份失败：" + err2));
                });
            });
        }));
    }

    private void chooseBackup(String title, String[] names, java.util.function.IntConsumer onPick) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(names, (d, w) -> onPick.accept(w))
                .setNegativeButton("取消", null)
                .show();
    }

    private void restoreInBackground(File zip, boolean deleteAfter, TextView label) {
        new Thread(() -> {
            String msg;
            try {
                int n = restoreSettingsBackup(zip);
                msg = "已恢复 " + n + " 项设置";
            } catch (Exception e) {
                msg = "恢复失败：" + e.getMessage();
            } finally {
                if (deleteAfter) zip.delete();
            }
            final String m = msg;
            runOnUiThread(() -> {
                VibrationFeedback.reloadSettings(this);
                label.setText(m);
            });
        }, "restore").start();
    }

    /** 设置键属于哪一类备份内容；-1 = 不备份（WebDAV 账号本身）。 */
    static int backupPartOf(String key) {
        if (key.startsWith("webdav_")) return -1;
        if (java.util.Arrays.asList(NAMING_PREF_KEYS).contains(key)) return 1;
        if (key.startsWith("lan_") || key.equals("clipboard_push_enabled")) return 2;
        return 0;
    }

    /** 按勾选的备份内容把 moonlight_prefs（和二维码记录、压缩包密码文件）写成一个 zip。 */
    void writeSettingsBackup(File out) throws Exception {
        android.content.SharedPreferences sp = settingsPrefs();
        boolean[] inc = new boolean[BACKUP_PART_KEYS.length];
        for (int i = 0; i < inc.length; i++) inc[i] = sp.getBoolean(BACKUP_PART_KEYS[i], true);
        org.json.JSONObject prefs = new org.json.JSONObject();
        for (java.util.Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            int part = backupPartOf(e.getKey());
            if (part < 0 || !inc[part]) continue;
            Object v = e.getValue();
            org.json.JSONObject o = new org.json.JSONObject();
            if (v instanceof String) o.put("t", "s").put("v", v);
            else if (v instanceof Boolean) o.put("t", "b").put("v", v);
            else if (v instanceof Integer) o.put("t", "i").put("v", v);
            else if (v instanceof Long) o.put("t", "l").put("v", v);
            else if (v instanceof Float) o.put("t", "f").put("v", ((Float) v).doubleValue());
            else if (v instanceof java.util.Set) o.put("t", "set").put("v", new org.json.JSONArray((java.util.Set<?>) v));
            else continue;
            prefs.put(e.getKey(), o);
        }
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(out))) {
            zos.putNextEntry(new java.util.zip.ZipEntry(BACKUP_PREFS_ENTRY));
            zos.write(prefs.toString(1).getBytes("UTF-8"));
            zos.closeEntry();
            String[] files = {"lan_qr_tokens.json", ZipPasswordStore.FILE_NAME};
            for (int i = 0; i < files.length; i++) {
                File f = new File(getFilesDir(), files[i]);
                if (!inc[3 + i] || !f.isFile()) continue;
                zos.putNextEntry(new java.util.zip.ZipEntry("files/" + files[i]));
                try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) zos.write(buf, 0, n);
                }
                zos.closeEntry();
            }
        }
    }

    /** 从设置备份 zip 写回；返回恢复的设置项数。 */
    int restoreSettingsBackup(File zip) throws Exception {
        org.json.JSONObject prefs = null;
        java.util.Map<String, byte[]> files = new java.util.HashMap<>();
        try (java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(new java.io.FileInputStream(zip))) {
            java.util.zip.ZipEntry en;
            while ((en = zis.getNextEntry()) != null) {
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = zis.read(buf)) > 0) bo.write(buf, 0, n);
                String name = en.getName();
                if (BACKUP_PREFS_ENTRY.equals(name)) {
                    prefs = new org.json.JSONObject(new String(bo.toByteArray(), "UTF-8"));
                } else if (name.equals("files/lan_qr_tokens.json") || name.equals("files/" + ZipPasswordStore.FILE_NAME)) {
                    files.put(name.substring(6), bo.toByteArray());
                }
            }
        }
        if (prefs == null) throw new IllegalArgumentException("不是月明导出的设置备份");
        android.content.SharedPreferences.Editor ed = settingsPrefs().edit();
        int count = 0;
        java.util.Iterator<String> it = prefs.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (backupPartOf(k) < 0) continue;
            org.json.JSONObject o = prefs.getJSONObject(k);
            String t = o.optString("t");
            if ("s".equals(t)) ed.putString(k, o.getString("v"));
            else if ("b".equals(t)) ed.putBoolean(k, o.getBoolean("v"));
            else if ("i".equals(t)) ed.putInt(k, o.getInt("v"));
            else if ("l".equals(t)) ed.putLong(k, o.getLong("v"));
            else if ("f".equals(t)) ed.putFloat(k, (float) o.getDouble("v"));
            else if ("set".equals(t)) {
                org.json.JSONArray a = o.getJSONArray("v");
                java.util.Set<String> s = new java.util.HashSet<>();
                for (int i = 0; i < a.length(); i++) s.add(a.getString(i));
                ed.putStringSet(k, s);
            } else continue;
            count++;
        }
        ed.commit();
        for (java.util.Map.Entry<String, byte[]> e : files.entrySet()) {
            try (java.io.FileOutputStream fo = new java.io.FileOutputStream(new File(getFilesDir(), e.getKey()))) {
                fo.write(e.getValue());
            }
        }
        return count;
    }

    // ---------- 局域网传输 ----------

    void showLanTransferDialog() {
        final android.content.SharedPreferences sp = settingsPrefs();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);

        android.widget.Switch sw = new android.widget.Switch(this);
        sw.setText("局域网传输服务");
        sw.setContentDescription("局域网传输开关");
        boolean running = isLanServiceRunning();
        sw.setChecked(running);
        box.addView(sw);
        TextView status = new TextView(this);
        status.setTextColor(0xFF555B66);
        status.setText("服务未开启");
        box.addView(status);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setVisibility(View.GONE);
        TextView addr = new TextView(this);
        addr.setTextColor(0xFF3F51B5);
        addr.setTextIsSelectable(true);
        panel.addView(addr);
        ImageView qr = new ImageView(this);
        panel.addView(qr, new LinearLayout.LayoutParams(dp(200), dp(200)));
        TextView validity = settingsOption("二维码有效期：" + LAN_QR_NAMES[lanQrChoice[0]] + "（点击切换）");
        validity.setOnClickListener(new LanTransferClickListener(this, LAN_QR_NAMES, lanQrChoice, qr, validity));
        panel.addView(validity);
        box.addView(panel);

        box.addView(settingsSection("传输设置"));
        final TextView portRow = settingsOption("端口：" + sp.getInt("lan_port", LAN_DEFAULT_PORT) + "（点击修改）");
        portRow.setOnClickListener(v -> showNumberPadDialog("局域网端口", String.valueOf(sp.getInt("lan_port", LAN_DEFAULT_PORT)), 5, value -> {
            if (value < 1024 || value > 65535) {
                settingsToast("端口需在 1024-65535 之间");
                return false;
            }
            sp.edit().putInt("lan_port", value).apply();
            portRow.setText("端口：" + value + "（点击修改，重新开启服务后生效）");
            return true;
        }));
        box.addView(portRow);
        TextView dirRow = new TextView(this);
        dirRow.setTextColor(0xFF555B66);
        dirRow.setPadding(dp(12), 0, 0, dp(4));
        dirRow.setText("共享目录：" + ExportDirs.root(this).getAbsolutePath());
        box.addView(dirRow);
        final android.widget.CheckBox autostart = new android.widget.CheckBox(this);
        autostart.setText("划掉后台后自动重启服务");
        autostart.setChecked(sp.getBoolean("lan_autostart", false));
        box.addView(autostart);
        final android.widget.CheckBox clip = new android.widget.CheckBox(this);
        clip.setText("允许网页端接收手机推送的剪贴板");
        clip.setChecked(sp.getBoolean("clipboard_push_enabled", true));
        box.addView(clip);
        final android.widget.CheckBox pwdOn = new android.widget.CheckBox(this);
        pwdOn.setText("访问密码");
        pwdOn.setChecked(sp.getBoolean("lan_password_enabled", false));
        box.addView(pwdOn);
        final EditText pwd = new EditText(this);
        pwd.setSingleLine(true);
        pwd.setHint("访问密码");
        pwd.setContentDescription("访问密码");
        pwd.setText(sp.getString("lan_password", ""));
        box.addView(pwd);
        final EditText block = new EditText(this);
        block.setHint("黑名单 IP，多个用逗号分隔");
        block.setContentDescription("黑名单 IP");
        block.setText(sp.getString("lan_block_ips", ""));
        box.addView(block);

        sw.setOnClickListener(new LanTransferDetailClickListener(this, panel, LAN_QR_NAMES, qr, status, addr));
        if (running) {
            panel.setVisibility(View.VISIBLE);
            int port = sp.getInt("lan_actual_port", sp.getInt("lan_port", LAN_DEFAULT_PORT));
            showLanAddress(port, qr, status, addr);
        }

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(box);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("局域网传输")
                .setView(sv)
                .setPositiveButton("保存设置", (d, w) -> {
                    sp.edit()
                            .putBoolean("lan_autostart", autostart.isChecked())
                            .putBoolean("clipboard_push_enabled", clip.isChecked())
                            .putBoolean("lan_password_enabled", pwdOn.isChecked())
                            .putString("lan_password", pwd.getText().toString())
                            .putString("lan_block_ips", block.getText().toString().trim())
                            .apply();
                    settingsToast("局域网传输设置已保存");
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 二维码有效期：依次切换档位；服务开着时立刻换发新二维码。 */
    public void _lambda$showLanTransferDialog$1082$com_ixverix_dibeta_MainActivity(String[] options, int[] selected,
            ImageView icon, TextView label, View view) {
        selected[0] = (selected[0] + 1) % options.length;
        label.setText("二维码有效期：" + options[selected[0]] + "（点击切换）");
        if (lanQrPort > 0) issueLanQr(lanQrPort, icon);
    }

    /** 服务开关：开 = 以 port / shareDir 启动 LanServerService 并显示地址和二维码；关 = 停止服务。 */
    public void _lambda$showLanTransferDialog$1084$com_ixverix_dibeta_MainActivity(LinearLayout container, String[] options,
            ImageView icon, TextView label1, TextView label2, View view) {
        boolean on = view instanceof android.widget.CompoundButton
                ? ((android.widget.CompoundButton) view).isChecked() : lanQrPort == 0;
        android.content.Intent it = new android.content.Intent(this, LanServerService.class);
        if (!on) {
            stopService(it);
            lanQrPort = 0;
            container.setVisibility(View.GONE);
            label1.setText("服务未开启");
            label2.setText("");
            icon.setImageDrawable(null);
            return;
        }
        final android.content.SharedPreferences sp = settingsPrefs();
        final int port = sp.getInt("lan_port", LAN_DEFAULT_PORT);
        it.putExtra("port", port);
        it.putExtra("shareDir", ExportDirs.taskDir(this, null).getAbsolutePath());
        // 服务绑定成功后写 lan_actual_port（端口被占用时会顺延），先清掉上次的值
        sp.edit().remove("lan_actual_port").apply();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(it); else startService(it);
        } catch (Exception e) {
            settingsToast("无法开启局域网传输：" + e.getMessage());
            if (view instanceof android.widget.CompoundButton) ((android.widget.CompoundButton) view).setChecked(false);
            return;
        }
        container.setVisibility(View.VISIBLE);
        showLanAddress(port, icon, label1, label2);
        container.postDelayed(() -> {
            int actual = sp.getInt("lan_actual_port", -1);
            if (lanQrPort > 0 && actual > 0 && actual != lanQrPort) showLanAddress(actual, icon, label1, label2);
        }, 1500);
    }

    private void showLanAddress(int port, ImageView icon, TextView status, TextView addr) {
        String url = "http://" + lanIpAddress() + ":" + port + "/";
        status.setText("服务已开启 · 端口 " + port + " · 同一 WiFi 下用浏览器打开或扫码");
        addr.setText(url);
        issueLanQr(port, icon);
    }

    /** 签发新二维码 token（QrTokenStore）并画出带 token 的地址。 */
    private void issueLanQr(int port, ImageView icon) {
        lanQrPort = port;
        String url = "http://" + lanIpAddress() + ":" + port + "/";
        int choice = lanQrChoice[0];
        String token = QrTokenStore.createToken(this, LAN_QR_DAYS[choice], url, "");
        String full = url + "?token=" + token;
        icon.setImageBitmap(lanQrBitmap(full, dp(200)));
        icon.setContentDescription("局域网传输二维码，有效期 " + LAN_QR_NAMES[choice]);
        icon.setTag(full);
    }

    private static android.graphics.Bitmap lanQrBitmap(String text, int px) {
        io.nayuki.qrcodegen.QrCode qr = io.nayuki.qrcodegen.QrCode.encodeText(text, io.nayuki.qrcodegen.QrCode.Ecc.MEDIUM);
        int border = 2;
        int n = qr.size + border * 2;
        android.graphics.Bitmap small = android.graphics.Bitmap.createBitmap(n, n, android.graphics.Bitmap.Config.ARGB_8888);
        small.eraseColor(0xFFFFFFFF);
        for (int y = 0; y < qr.size; y++) {
            for (int x = 0; x < qr.size; x++) {
                if (qr.getModule(x, y)) small.setPixel(x + border, y + border, 0xFF000000);
            }
        }
        return android.graphics.Bitmap.createScaledBitmap(small, Math.max(px, n), Math.max(px, n), false);
    }

    /** 本机在局域网里的 IPv4 地址；找不到时用 127.0.0.1。 */
    static String lanIpAddress() {
        try {
            java.util.Enumeration<java.net.NetworkInterface> ifs = java.net.NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                java.net.NetworkInterface ni = ifs.nextElement();
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (java.net.InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof java.net.Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return "127.0.0.1";
    }

    @SuppressWarnings("deprecation")
    private boolean isLanServiceRunning() {
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (android.app.ActivityManager.RunningServiceInfo s : am.getRunningServices(100)) {
                if (LanServerService.class.getName().equals(s.service.getClassName())) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    // ---------- 数字键盘 ----------

    /** 输入数字的对话框（数字键盘）；onValue 返回 true 时关闭。 */
    void showNumberPadDialog(String title, String initial, int maxLen, java.util.function.IntPredicate onValue) {
        final StringBuilder sb = new StringBuilder(initial == null ? "" : initial);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        TextView display = new TextView(this);
        display.setTextSize(26);
        display.setGravity(Gravity.CENTER);
        display.setTextColor(0xFF1A1A1A);
        display.setText(sb);
        box.addView(display);
        final androidx.appcompat.app.AlertDialog[] holder = new androidx.appcompat.app.AlertDialog[1];
        Runnable onOk = () -> {
            if (sb.length() == 0) {
                settingsToast("请输入数字");
                return;
            }
            if (onValue.test(Integer.parseInt(sb.toString())) && holder[0] != null) holder[0].dismiss();
        };
        box.addView(buildNumpadView(this, sb, maxLen, display, onOk));
        holder[0] = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setView(box)
                .setNegativeButton("取消", null)
                .show();
    }

    /** 数字键盘：0-9 追加（最多 maxLen 位），「⌫」删一位，「清空」，「确定」执行 onOk。 */
    static View buildNumpadView(android.content.Context ctx, StringBuilder sb, int maxLen, TextView display, Runnable onOk) {
        float density = ctx.getResources().getDisplayMetrics().density;
        int h = (int) (52 * density + 0.5f);
        LinearLayout grid = new LinearLayout(ctx);
        grid.setOrientation(LinearLayout.VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "清空", "0", "⌫", "确定"};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            String k = keys[i];
            TextView key = new TextView(ctx);
            key.setText(k);
            key.setTextSize(20);
            key.setGravity(Gravity.CENTER);
            key.setTextColor("确定".equals(k) ? 0xFF3F51B5 : 0xFF1A1A1A);
            key.setClickable(true);
            key.setContentDescription("⌫".equals(k) ? "删除" : k);
            boolean digit = k.length() == 1 && Character.isDigit(k.charAt(0));
            key.setOnClickListener(digit
                    ? new NumpadClickListener(sb, maxLen, k, null, display)
                    : new NumpadActionClickListener(sb, maxLen, k, "确定".equals(k) ? onOk : null, display));
            row.addView(key, new LinearLayout.LayoutParams(0, h, 1f));
        }
        return grid;
    }

    /** 数字键：不超过 index 位时追加 text。 */
    public static void _lambda$buildNumpadView$542(StringBuilder builder, int index, String text, Runnable action,
                                                   TextView keyView, View view) {
        if (builder.length() < index) builder.append(text);
        keyView.setText(builder);
        if (action != null) action.run();
    }

    /** 功能键：⌫ 删一位，清空，确定（执行 action）。 */
    public static void _lambda$buildNumpadView$543(StringBuilder builder, int index, String text, Runnable action,
                                                   TextView keyView, View view) {
        if ("⌫".equals(text)) {
            if (builder.length() > 0) builder.deleteCharAt(builder.length() - 1);
        } else if ("清空".equals(text)) {
            builder.setLength(0);
        } else if (action != null) {
            action.run();
        }
        keyView.setText(builder);
    }

    // ---------- 检查更新 ----------

    /** 手动更新：先在后台读出本机版本，再弹出「检查更新 / 更新公告」（dev.updatekit 的 AppUpdates）。 */
    void showManualUpdateDialog() {
        final String[] names = {"检查更新", "更新公告"};
        final String[] keys = {"check", "announcements"};
        final java.util.Map<String, String> info = new java.util.HashMap<>();
        Runnable onSuccess = () -> CrashHandler.log("ACTION", "Update", "手动更新：当前版本 " + info.get("versionName"));
        Runnable onFailure = () -> settingsToast("读取版本信息失败，稍后再试");
        new Thread(() -> {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                info.put("versionName", pi.versionName == null ? "" : pi.versionName);
                info.put("versionCode", String.valueOf(Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode));
            } catch (Exception ignored) {}
            runOnUiThread(new ManualUpdateDialogTask(this, names, keys, onSuccess, onFailure, info));
        }, "update-info").start();
    }

    public void _lambda$showManualUpdateDialog$454$com_ixverix_dibeta_MainActivity(String[] names, String[] keys,
            Runnable onSuccess, Runnable onFailure, java.util.Map map) {
        if (isFinishing() || map == null || map.isEmpty()) {
            if (onFailure != null) onFailure.run();
            return;
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        TextView ver = new TextView(this);
        ver.setTextColor(0xFF555B66);
        ver.setText("当前版本：" + map.get("versionName") + "（" + map.get("versionCode") + "）");
        box.addView(ver);
        final androidx.appcompat.app.AlertDialog[] holder = new androidx.appcompat.app.AlertDialog[1];
        for (int i = 0; i < names.length; i++) {
            final String key = keys[i];
            TextView item = settingsOption(names[i]);
            item.setOnClickListener(v -> {
                if (holder[0] != null) holder[0].dismiss();
                if ("check".equals(key)) dev.updatekit.AppUpdates.check(this);
                else dev.updatekit.AppUpdates.announcements(this);
            });
            box.addView(item);
        }
        holder[0] = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("检查更新")
                .setView(box)
                .setNegativeButton("关闭", null)
                .show();
        if (onSuccess != null) onSuccess.run();
    }
}
