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
        startAppWide();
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
        bar.addView(drawerButton(), new LinearLayout.LayoutParams(dp(44), dp(44)));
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
        setContentView(wrapInDrawer(root));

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

    // ===== drawer, account, messages =====

    /** One drawer row: a screen started by its class (with an optional string extra), or an action. */
    static final class DrawerEntry {
        final String section;
        final String label;
        final int icon;
        final Class<?> target;
        final String extraKey;
        final String extraValue;
        final Runnable action;
        View row;

        DrawerEntry(String section, String label, int icon, Class<?> target, String extraKey, String extraValue, Runnable action) {
            this.section = section;
            this.label = label;
            this.icon = icon;
            this.target = target;
            this.extraKey = extraKey;
            this.extraValue = extraValue;
            this.action = action;
        }
    }

    /** Drawer sections, in display order. */
    private static final String[] DRAWER_SECTIONS = {"视频", "音频", "图片", "文档与阅读", "工具", "账号与交流", "其它"};
    /** CacheManager.cleanupOnBoot runs once per process. */
    private static boolean bootCleanupDone;

    final List<DrawerEntry> drawerEntries = new ArrayList<>();
    androidx.drawerlayout.widget.DrawerLayout drawerLayout;
    MoonIndicatorView drawerMoon;
    TextView accountLine;
    CloudAccountStore cloudStore;
    LocalMessageStore msgStore;
    android.app.AlertDialog accountDialog;
    android.app.AlertDialog messageDialog;
    ListView conversationList;
    TextView messageStatus;
    private LocalMessageApi.Page lastPage;
    final List<LocalMessageApi.Msg> conversations = new ArrayList<>();

    /** The app-wide starts that nothing else makes (each is idempotent or guarded). */
    void startAppWide() {
        try { CrashHandler.getInstance(this).install(); } catch (Throwable ignored) {}
        try {
            GlassMode.init(this);
            GlassApplier.install(getApplication());
        } catch (Throwable ignored) {}
        TempRecycler.get().start(this);
        // LEAD-MERGE: AccessGate and GlobalInbox are still excluded from the build in branch drawer;
        // after merging uncomment these two lines.
        // AccessGate.get().start(this);
        // GlobalInbox.get().start(this);
        if (!bootCleanupDone) {
            bootCleanupDone = true;
            final android.content.Context app = getApplicationContext();
            new Thread(() -> CacheManager.cleanupOnBoot(app), "boot-cleanup").start();
        }
    }

    /** The top-bar button that opens the drawer. */
    View drawerButton() {
        ImageView b = new ImageView(this);
        b.setImageResource(R.drawable.ic_drawer);
        b.setPadding(dp(10), dp(10), dp(10), dp(10));
        b.setContentDescription("打开侧边栏");
        b.setOnClickListener(v -> drawerLayout.openDrawer(Gravity.START));
        return b;
    }

    /** Wraps the home content in a DrawerLayout whose start drawer lists every entry. */
    View wrapInDrawer(View content) {
        cloudStore = new CloudAccountStore(this);
        msgStore = new LocalMessageStore(this);
        drawerLayout = new androidx.drawerlayout.widget.DrawerLayout(this);
        drawerLayout.addView(content, new androidx.drawerlayout.widget.DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFFFFFFFF);
        panel.setClickable(true);
        panel.addView(buildDrawerHeader(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150)));

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, dp(4), 0, dp(16));
        buildDrawerEntries();
        for (String section : DRAWER_SECTIONS) {
            boolean headed = false;
            for (DrawerEntry e : drawerEntries) {
                if (!section.equals(e.section)) continue;
                if (!headed) {
                    TextView h = new TextView(this);
                    h.setText(section);
                    h.setTextSize(13);
                    h.setTextColor(0xFF3F51B5);
                    h.setTypeface(Typeface.DEFAULT_BOLD);
                    h.setPadding(dp(16), dp(12), dp(16), dp(4));
                    list.addView(h);
                    headed = true;
                }
                list.addView(drawerRow(e), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            }
        }
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(list);
        panel.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        drawerLayout.addView(panel, new androidx.drawerlayout.widget.DrawerLayout.LayoutParams(
                dp(290), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        drawerLayout.addDrawerListener(new androidx.drawerlayout.widget.DrawerLayout.SimpleDrawerListener() {
            @Override public void onDrawerOpened(View v) { drawerMoon.setExpanded(true); refreshAccountLine(); }
            @Override public void onDrawerClosed(View v) { drawerMoon.setExpanded(false); }
        });
        return drawerLayout;
    }

    private View buildDrawerHeader() {
        android.widget.FrameLayout header = new android.widget.FrameLayout(this);
        ImageView banner = new ImageView(this);
        banner.setImageResource(R.drawable.drawer_banner);
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(banner, new android.widget.FrameLayout.LayoutParams(-1, -1));
        header.addView(new DrawerDecorView(this, 1, true), new android.widget.FrameLayout.LayoutParams(-1, -1));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(16), dp(12), dp(16), dp(12));
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        drawerMoon = new MoonIndicatorView(this);
        titleRow.addView(drawerMoon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView name = new TextView(this);
        name.setText(getString(R.string.app_name));
        name.setTextSize(20);
        name.setTextColor(0xFFFFFFFF);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        titleRow.addView(name);
        texts.addView(titleRow);
        accountLine = new TextView(this);
        accountLine.setTextColor(0xFFF0F0FF);
        accountLine.setTextSize(14);
        accountLine.setPadding(0, dp(6), 0, 0);
        accountLine.setOnClickListener(v -> { drawerLayout.closeDrawers(); showAccountDialog(); });
        texts.addView(accountLine);
        refreshAccountLine();
        android.widget.FrameLayout.LayoutParams tlp = new android.widget.FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        header.addView(texts, tlp);
        return header;
    }

    void refreshAccountLine() {
        if (accountLine == null) return;
        accountLine.setText(cloudStore.isLoggedIn() ? "云端账号：" + cloudStore.getUsername() : "未登录云端账号，点此登录");
    }

    private View drawerRow(final DrawerEntry e) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), 0, dp(16), 0);
        ImageView icon = new ImageView(this);
        icon.setImageResource(e.icon);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView label = new TextView(this);
        label.setText(e.label);
        label.setTextSize(15);
        label.setTextColor(0xFF1A1A1A);
        label.setPadding(dp(16), 0, 0, 0);
        row.addView(label);
        row.setContentDescription(e.label);
        row.setOnClickListener(v -> openDrawerEntry(e));
        e.row = row;
        return row;
    }

    void openDrawerEntry(DrawerEntry e) {
        drawerLayout.closeDrawers();
        if (e.action != null) { e.action.run(); return; }
        android.content.Intent i = new android.content.Intent(this, e.target);
        if (e.extraKey != null) i.putExtra(e.extraKey, e.extraValue);
        startActivity(i);
    }

    private void screen(String section, String label, int icon, Class<?> target) {
        drawerEntries.add(new DrawerEntry(section, label, icon, target, null, null, null));
    }

    private void screen(String section, String label, int icon, Class<?> target, String extraKey, String extraValue) {
        drawerEntries.add(new DrawerEntry(section, label, icon, target, extraKey, extraValue, null));
    }

    private void action(String section, String label, int icon, Runnable action) {
        drawerEntries.add(new DrawerEntry(section, label, icon, null, null, null, action));
    }

    /** The drawer table: one row for each screen that nothing else starts, plus the account, message, settings and about entries. */
    void buildDrawerEntries() {
        drawerEntries.clear();
        screen("视频", "HLS / M3U8 在线播放器", R.drawable.ic_play, HlsPlayerActivity.class);
        screen("视频", "字幕工具箱", R.drawable.ic_edit, SubtitleToolActivity.class);
        screen("文档与阅读", "听书", R.drawable.ic_audio, ReadingActivity.class);
        screen("工具", "表达式计算器", R.drawable.ic_grid, CalculatorActivity.class);
        screen("工具", "单位换算大全", R.drawable.ic_sort, UnitConverterActivity.class);
        screen("工具", "月明服务台", R.drawable.ic_task, ServiceDeskActivity.class);
        action("账号与交流", "云端账号", R.drawable.ic_moon_account, this::showAccountDialog);
        action("账号与交流", "消息中心", R.drawable.ic_notification, this::showMessageCenter);
        screen("账号与交流", "社交论坛", R.drawable.ic_announcement, BoardActivity.class, BoardActivity.EXTRA_BOARD, "forum");
        screen("账号与交流", "问题反馈", R.drawable.ic_log, BoardActivity.class, BoardActivity.EXTRA_BOARD, "feedback");
        action("其它", "设置", R.drawable.ic_settings, this::showSettingsDialog);
        action("其它", "关于", R.drawable.ic_about, this::showAboutDialog);
        addPendingDrawerEntries();
    }

    /**
     * LEAD-MERGE: rows of the screens that were still excluded from the build in branch drawer (their
     * missing pieces come from other branches). After merging, uncomment each row whose class compiles;
     * the drawer puts every row into its section.
     */
    private void addPendingDrawerEntries() {
        // screen("视频", "音视频解析", R.drawable.ic_parse, VideoParseActivity.class);
        // screen("视频", "视频工具箱", R.drawable.ic_video, VideoToolsActivity.class);
        // screen("视频", "应用视频提取", R.drawable.ic_open_app, AppVideoExtractActivity.class);
        // screen("视频", "短视频转文字", R.drawable.ic_edit, VideoTranscriptActivity.class);
        // screen("视频", "M3U8 下载合并 / 转码", R.drawable.ic_download, M3u8ToolActivity.class);
        // screen("视频", "音视频精确分割", R.drawable.ic_compress, MediaSplitActivity.class);
        // screen("音频", "音频格式转换", R.drawable.ic_audio, AudioConvertActivity.class);
        // screen("音频", "本地音乐播放器", R.drawable.ic_music, LocalMusicPlayerActivity.class);
        // screen("音频", "音乐拼歌 · 无缝拼接", R.drawable.ic_music, MusicJoinActivity.class);
        // screen("音频", "专业混音工作台", R.drawable.ic_ringtone, MixStudioActivity.class);
        // screen("音频", "歌曲变调 · 人声伴奏", R.drawable.ic_audio, PitchStudioActivity.class);
        // screen("音频", "全民K歌作品解析与导出", R.drawable.ic_music, QuanminKgeActivity.class);
        // screen("图片", "水印工具", R.drawable.ic_image, WatermarkActivity.class);
        // screen("图片", "图片批处理", R.drawable.ic_image, ImageBatchActivity.class);
        // screen("图片", "海报 / 封面生成器", R.drawable.ic_image, PosterMakerActivity.class);
        // screen("文档与阅读", "文档阅读", R.drawable.ic_file, DocumentActivity.class);
        // screen("文档与阅读", "教程转文字", R.drawable.ic_edit, TutorialTextActivity.class);
        // screen("文档与阅读", "开源阅读 · 书源", R.drawable.ic_list, YueDuActivity.class);
        // screen("工具", "问卷创作", R.drawable.ic_edit, CreatorActivity.class, "mode", "form");
        // screen("工具", "官网创作", R.drawable.ic_home, CreatorActivity.class, "mode", "site");
        // screen("工具", "网页创作", R.drawable.ic_network, CreatorActivity.class, "mode", "page");
        // screen("工具", "网页转应用", R.drawable.ic_package, WebApkActivity.class);
        // screen("工具", "下载管理", R.drawable.ic_download, InternalDownloadManager.class);
        // screen("账号与交流", "后台管理（本地版）", R.drawable.ic_security, CloudAdminActivity.class);
        // screen("其它", "赞赏支持", R.drawable.ic_favorite, SponsorActivity.class);
    }

    void showSettingsDialog() {} // LEAD-MERGE: replaced by the settings dialogs

    // ----- about -----

    void showAboutDialog() {
        String version = "";
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable ignored) {}
        LinearLayout box = dwBox();
        box.addView(dwText(getString(R.string.app_name) + " " + version, 16, true));
        box.addView(dwButton("功能说明与使用教程", v -> showFeatureGuide()));
        box.addView(dwButton("开源说明", v -> new android.app.AlertDialog.Builder(this).setTitle("开源说明")
                .setMessage(OpenSourceRefs.fullText()).setPositiveButton("知道了", null).show()));
        box.addView(dwButton("导出诊断包", v -> exportDiagnostics()));
        new android.app.AlertDialog.Builder(this).setTitle("关于").setView(box).setNegativeButton("关闭", null).show();
    }

    /** FeatureGuide by group, with a keyword filter; tapping an entry shows its detail and buttons. */
    void showFeatureGuide() {
        LinearLayout box = dwBox();
        EditText search = new EditText(this);
        search.setHint("输入关键词搜索功能");
        search.setSingleLine(true);
        box.addView(search);
        final LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(list);
        box.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(420)));
        final List<FeatureGuide.Group> groups = FeatureGuide.all();
        final Runnable render = () -> {
            list.removeAllViews();
            String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for (FeatureGuide.Group g : groups) {
                boolean headed = false;
                for (FeatureGuide.Entry e : g.entries) {
                    String all = (e.name + e.brief + e.detail).toLowerCase(Locale.ROOT);
                    if (!q.isEmpty() && !all.contains(q)) continue;
                    if (!headed) {
                        list.addView(dwText(g.name, 16, true));
                        if (q.isEmpty()) list.addView(dwText(g.intro, 13, false));
                        headed = true;
                    }
                    TextView item = dwText(e.name + "\n" + e.brief, 14, false);
                    item.setPadding(dp(8), dp(6), 0, dp(6));
                    final TextView detail = dwText(e.detail + (e.buttons.length > 0 ? "\n按钮：" + String.join("；", e.buttons) : ""), 13, false);
                    detail.setPadding(dp(16), 0, 0, dp(6));
                    detail.setVisibility(View.GONE);
                    item.setOnClickListener(v -> detail.setVisibility(detail.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
                    list.addView(item);
                    list.addView(detail);
                }
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { render.run(); }
        });
        render.run();
        new android.app.AlertDialog.Builder(this).setTitle("功能说明与使用教程（共 " + FeatureGuide.count() + " 项）")
                .setView(box).setNegativeButton("关闭", null).show();
    }

    /** Builds the DiagnosticPackager zip off the UI thread and hands it to a share chooser. */
    void exportDiagnostics() {
        final TextView stage = dwText("正在准备…", 14, false);
        LinearLayout box = dwBox();
        box.addView(stage);
        final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this).setTitle("导出诊断包")
                .setView(box).setCancelable(false).show();
        final android.content.Context app = getApplicationContext();
        new Thread(() -> {
            final File zip = DiagnosticPackager.build(app, s -> runOnUiThread(() -> stage.setText(s)));
            runOnUiThread(() -> {
                dlg.dismiss();
                if (zip == null) { dwToast("诊断包生成失败"); return; }
                dwToast("诊断包已保存：" + zip.getAbsolutePath());
                android.net.Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", zip);
                android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
                send.setType("application/zip");
                send.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(android.content.Intent.createChooser(send, "分享诊断包"));
            });
        }, "diag-export").start();
    }

    // ----- cloud account -----

    EditText accountUser;
    EditText accountPass;

    /** Logged out: username, password, login / register / forgot password. Logged in: who, recovery, logout. */
    void showAccountDialog() {
        LinearLayout box = dwBox();
        if (cloudStore.isLoggedIn()) {
            box.addView(dwText("已登录：" + cloudStore.getUsername() + "\n角色：" + cloudStore.getRole(), 15, false));
            box.addView(dwButton("设置密保 / 找回密码", v -> startActivity(new android.content.Intent(this, PasswordRecoveryActivity.class))));
            box.addView(dwButton("退出登录", v -> logoutCloud()));
        } else {
            accountUser = new EditText(this);
            accountUser.setHint("用户名");
            accountUser.setSingleLine(true);
            box.addView(accountUser);
            accountPass = new EditText(this);
            accountPass.setHint("密码");
            accountPass.setSingleLine(true);
            accountPass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            box.addView(accountPass);
            box.addView(dwButton("登录", v -> submitAuth(false)));
            box.addView(dwButton("注册", v -> submitAuth(true)));
            box.addView(dwButton("忘记密码", v -> startActivity(new android.content.Intent(this, PasswordRecoveryActivity.class))));
        }
        accountDialog = new android.app.AlertDialog.Builder(this).setTitle("云端账号").setView(box)
                .setNegativeButton("关闭", null).show();
    }

    void submitAuth(final boolean register) {
        final String user = accountUser.getText().toString().trim();
        String pass = accountPass.getText().toString();
        dwToast(register ? "正在注册…" : "正在登录…");
        CloudAccountApi.Callback<CloudAccountApi.AuthResult> cb = (ok, r, err) -> onAuthDone(register, user, ok, r, err);
        if (register) CloudAccountApi.register(user, pass, cb);
        else CloudAccountApi.login(user, pass, cb);
    }

    /** Saves the session (token, name, role, unlimited flag) that every account-gated job reads. */
    void onAuthDone(boolean register, String user, boolean ok, CloudAccountApi.AuthResult r, String err) {
        String what = register ? "注册" : "登录";
        if (!ok) { dwToast(what + "失败：" + err); return; }
        String name = r.account.username.isEmpty() ? user : r.account.username;
        cloudStore.saveSession(r.token, name);
        cloudStore.saveRole(r.account.role);
        cloudStore.saveUnlimited(r.account.unlimited);
        if (accountDialog != null) accountDialog.dismiss();
        refreshAccountLine();
        dwToast(what + "成功：" + name);
    }

    /** Clears the local session at once and tells the server. */
    void logoutCloud() {
        String token = cloudStore.getToken();
        cloudStore.clear();
        CloudAccountApi.logout(token, null);
        if (accountDialog != null) accountDialog.dismiss();
        refreshAccountLine();
        dwToast("已退出登录");
    }

    // ----- messages -----

    /** The conversation list (LocalMessageApi.list); a tap opens ChatActivity on that message. */
    void showMessageCenter() {
        LinearLayout box = dwBox();
        LinearLayout actions = new LinearLayout(this);
        actions.addView(dwButton("写新消息", v -> showNewMessageDialog()), new LinearLayout.LayoutParams(0, -2, 1f));
        actions.addView(dwButton("刷新", v -> loadConversations()), new LinearLayout.LayoutParams(0, -2, 1f));
        box.addView(actions);
        messageStatus = dwText("", 13, false);
        box.addView(messageStatus);
        conversationList = new ListView(this);
        conversationList.setAdapter(new ConversationAdapter());
        conversationList.setOnItemClickListener((p, v, pos, id) -> openConversation(conversations.get(pos)));
        conversationList.setOnItemLongClickListener((p, v, pos, id) -> { conversationMenu(conversations.get(pos)); return true; });
        box.addView(conversationList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(420)));
        messageDialog = new android.app.AlertDialog.Builder(this).setTitle("消息中心").setView(box)
                .setNegativeButton("关闭", null).show();
        loadConversations();
    }

    void loadConversations() {
        messageStatus.setText("正在加载…");
        LocalMessageApi.list(this::onConversations);
    }

    void onConversations(boolean ok, LocalMessageApi.Page page, String err) {
        if (!ok) { if (messageStatus != null) messageStatus.setText("加载失败：" + err); return; }
        lastPage = page;
        showConversations();
    }

    /** Leaves out conversations deleted on this device; pinned first, then by last activity. */
    void showConversations() {
        conversations.clear();
        if (lastPage != null) {
            for (LocalMessageApi.Msg m : lastPage.messages) {
                if (msgStore.isConversationHidden(m.id)) continue;
                String full = msgStore.getFullText(m.id);
                if (full != null) m.localFullText = full;
                m.unread = Math.max(0, m.comments.size() - msgStore.getChatRead(m.id));
                conversations.add(m);
            }
        }
        Collections.sort(conversations, (x, y) -> {
            boolean px = msgStore.isPinned(x.id), py = msgStore.isPinned(y.id);
            if (px != py) return px ? -1 : 1;
            return Long.compare(ChatUi.lastActivity(y), ChatUi.lastActivity(x));
        });
        if (conversationList != null) ((BaseAdapter) conversationList.getAdapter()).notifyDataSetChanged();
        if (messageStatus != null) messageStatus.setText(conversations.isEmpty() ? "还没有会话" : "共 " + conversations.size() + " 个会话");
    }

    void openConversation(LocalMessageApi.Msg m) {
        // LEAD-MERGE: ChatActivity is still excluded from the build in branch drawer; after merging this
        // line becomes: new android.content.Intent(this, ChatActivity.class). The extras are its EXTRA_MSG_ID,
        // EXTRA_NICK and EXTRA_SYSTEM.
        android.content.Intent i = new android.content.Intent();
        i.putExtra("msg_id", m.id);
        i.putExtra("nick", m.nick);
        i.putExtra("system", m.isSystem);
        startActivity(i);
    }

    /** Long press: pin, delete on this device, or bring deleted conversations back. */
    void conversationMenu(final LocalMessageApi.Msg m) {
        final boolean pinned = msgStore.isPinned(m.id);
        String[] items = {pinned ? "取消置顶" : "置顶", "删除会话", "恢复已删除的会话"};
        new android.app.AlertDialog.Builder(this).setTitle(ChatUi.displayName(m.nick, m.isSystem)).setItems(items, (d, w) -> {
            if (w == 0) msgStore.setPinned(m.id, !pinned);
            else if (w == 1) msgStore.hideConversation(m.id);
            else dwToast("已恢复 " + msgStore.restoreConversations() + " 个会话");
            showConversations();
        }).show();
    }

    void showNewMessageDialog() {
        LinearLayout box = dwBox();
        final EditText nick = new EditText(this);
        nick.setHint("昵称（可留空）");
        nick.setSingleLine(true);
        nick.setText(msgStore.getNick());
        box.addView(nick);
        final EditText text = new EditText(this);
        text.setHint("消息内容");
        text.setMinLines(3);
        box.addView(text);
        final android.widget.CheckBox asDev = new android.widget.CheckBox(this);
        asDev.setText("以开发者身份发送");
        asDev.setVisibility(msgStore.isAdmin() ? View.VISIBLE : View.GONE);
        box.addView(asDev);
        new android.app.AlertDialog.Builder(this).setTitle("写新消息").setView(box)
                .setPositiveButton("发送", (d, w) -> sendNewMessage(nick.getText().toString(), text.getText().toString(), asDev.isChecked()))
                .setNegativeButton("取消", null).show();
    }

    void sendNewMessage(String nick, final String text, boolean asDev) {
        if (text.trim().isEmpty()) { dwToast("消息内容不能为空"); return; }
        msgStore.setNick(nick.trim());
        String devKey = asDev && msgStore.isAdmin() ? msgStore.getDevKey() : null;
        LocalMessageApi.postMessage(msgStore.getNick(), text, msgStore.getClientId(), devKey, (ok, m, err) -> {
            if (!ok || m == null) { dwToast("发送失败：" + err); return; }
            msgStore.markMine(m.id);
            // The full text stays on this device when the server keeps a shorter one.
            if (!text.equals(m.text)) msgStore.saveFullText(m.id, text);
            MessageTone.out(this);
            dwToast("消息已发送");
            if (messageDialog != null && messageDialog.isShowing()) loadConversations();
        });
    }

    private final class ConversationAdapter extends BaseAdapter {
        @Override public int getCount() { return conversations.size(); }
        @Override public Object getItem(int i) { return conversations.get(i); }
        @Override public long getItemId(int i) { return conversations.get(i).id; }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            LocalMessageApi.Msg m = conversations.get(pos);
            LinearLayout row = new LinearLayout(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(4), dp(8), dp(4), dp(8));
            row.addView(ChatUi.makeAvatar(MainActivity.this, m.nick, false, m.isSystem, 44));
            LinearLayout texts = new LinearLayout(MainActivity.this);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(dp(10), 0, dp(6), 0);
            String name = ChatUi.displayName(m.nick, m.isSystem) + (msgStore.isPinned(m.id) ? "（置顶）" : "");
            texts.addView(dwText(name, 15, true));
            TextView preview = dwText(ChatUi.preview(m), 13, false);
            preview.setSingleLine(true);
            preview.setEllipsize(android.text.TextUtils.TruncateAt.END);
            texts.addView(preview);
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView side = dwText(ChatUi.shortTime(ChatUi.lastActivity(m)) + (m.unread > 0 ? "\n" + m.unread + " 条新" : ""), 12, false);
            side.setGravity(Gravity.END);
            row.addView(side);
            row.setContentDescription(name + "，" + ChatUi.preview(m) + (m.unread > 0 ? "，" + m.unread + " 条新回复" : ""));
            return row;
        }
    }

    // ----- small view helpers of this block -----

    private LinearLayout dwBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        return box;
    }

    private TextView dwText(String s, int sp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(bold ? 0xFF1A1A1A : 0xFF555B66);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    private android.widget.Button dwButton(String label, View.OnClickListener l) {
        android.widget.Button b = new android.widget.Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        return b;
    }

    private void dwToast(String s) {
        android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_SHORT).show();
    }
}
