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

// app manager
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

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
        initAppManager();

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
            row.setOnClickListener(appRowClick);
            row.setOnLongClickListener(appRowLongClick);
            row.setBackgroundColor(selectedPkgs.contains(a.packageName) ? 0xFFDCE3FF : 0x00000000);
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

    // ===== app manager: quick actions, export, batch =====

    private static final String KEY_SEARCH_HISTORY = "search_history";
    private static final int[] HISTORY_IDS = {
            R.id.action_history_0, R.id.action_history_1, R.id.action_history_2, R.id.action_history_3,
            R.id.action_history_4, R.id.action_history_5, R.id.action_history_6, R.id.action_history_7,
            R.id.action_history_8, R.id.action_history_9, R.id.action_history_10, R.id.action_history_11,
            R.id.action_history_12, R.id.action_history_13, R.id.action_history_14};
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private final Handler amUi = new Handler(Looper.getMainLooper());
    /** Packages picked in multi-select mode, in the order they were picked. */
    final LinkedHashSet<String> selectedPkgs = new LinkedHashSet<>();
    boolean multiSelect;
    LinearLayout selectBar;
    TextView selectCountView;
    /** The quick-action menu shows the extra operations. */
    private boolean quickMenuExpanded;
    private MediaPlayer audioPlayer;
    private int audioPlayingPos = -1;
    private TextView audioPlayingLabel;
    private BroadcastReceiver packageReceiver;

    final View.OnClickListener appRowClick = v -> {
        AppInfo a = (AppInfo) v.getTag(R.id.app_info_tag);
        if (a == null) return;
        if (multiSelect) {
            toggleSelected(a);
        } else {
            recordSearch(query);
            showQuickActionMenu(a);
        }
    };

    final View.OnLongClickListener appRowLongClick = v -> {
        AppInfo a = (AppInfo) v.getTag(R.id.app_info_tag);
        if (a == null) return false;
        multiSelect = true;
        toggleSelected(a);
        return true;
    };

    /** Hooks the app-manager parts into the screen built by onCreate. */
    void initAppManager() {
        searchBox.setOnEditorActionListener((tv, actionId, ev) -> {
            recordSearch(tv.getText().toString());
            return false;
        });
        searchBox.setOnClickListener(v -> {
            if (searchBox.getText().length() == 0) showSearchHistory();
        });

        selectBar = new LinearLayout(this);
        selectBar.setOrientation(LinearLayout.HORIZONTAL);
        selectBar.setGravity(Gravity.CENTER_VERTICAL);
        selectBar.setBackgroundColor(0xFF3F51B5);
        selectBar.setPadding(dp(12), dp(4), dp(4), dp(4));
        selectCountView = new TextView(this);
        selectCountView.setTextColor(0xFFFFFFFF);
        selectBar.addView(selectCountView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        selectBar.addView(selectBarButton("批量导出", v -> showBatchDialog()));
        selectBar.addView(selectBarButton("分享", v -> executeBatchShare(selectedApps())));
        selectBar.addView(selectBarButton("对比分享", v -> executeCompareShare(selectedApps())));
        selectBar.addView(selectBarButton("取消", v -> exitMultiSelect()));
        selectBar.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(selectBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Installs, updates and uninstalls (also those started from the quick menu) refresh the list.
        packageReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { loadApps(); }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_PACKAGE_ADDED);
        f.addAction(Intent.ACTION_PACKAGE_REMOVED);
        f.addAction(Intent.ACTION_PACKAGE_REPLACED);
        f.addDataScheme("package");
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(packageReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(packageReceiver, f);
    }

    @Override
    protected void onDestroy() {
        if (packageReceiver != null) {
            try { unregisterReceiver(packageReceiver); } catch (Throwable ignored) {}
            packageReceiver = null;
        }
        stopAudioPreview();
        super.onDestroy();
    }

    private TextView selectBarButton(String text, View.OnClickListener l) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setPadding(dp(10), dp(8), dp(10), dp(8));
        b.setOnClickListener(l);
        return b;
    }

    private SharedPreferences amPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private void amToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    // ----- search history (R.id.action_history_*) -----

    List<String> loadSearchHistory() {
        List<String> out = new ArrayList<>();
        String raw = amPrefs().getString(KEY_SEARCH_HISTORY, "");
        if (raw != null) for (String s : raw.split("\n")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    void recordSearch(String q) {
        if (q == null || (q = q.trim()).isEmpty()) return;
        List<String> h = loadSearchHistory();
        h.remove(q);
        h.add(0, q);
        while (h.size() > HISTORY_IDS.length) h.remove(h.size() - 1);
        amPrefs().edit().putString(KEY_SEARCH_HISTORY, String.join("\n", h)).apply();
    }

    void showSearchHistory() {
        final List<String> h = loadSearchHistory();
        if (h.isEmpty()) return;
        PopupMenu pm = new PopupMenu(this, searchBox);
        for (int i = 0; i < h.size() && i < HISTORY_IDS.length; i++) {
            pm.getMenu().add(0, HISTORY_IDS[i], i, h.get(i));
        }
        pm.getMenu().add(0, R.id.action_history_clear, HISTORY_IDS.length, "清空搜索历史");
        pm.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_history_clear) {
                amPrefs().edit().remove(KEY_SEARCH_HISTORY).apply();
                amToast("已清空搜索历史");
            } else {
                String q = String.valueOf(item.getTitle());
                searchBox.setText(q);
                searchBox.setSelection(q.length());
            }
            return true;
        });
        pm.show();
    }

    // ----- multi-select -----

    void toggleSelected(AppInfo a) {
        if (!selectedPkgs.remove(a.packageName)) selectedPkgs.add(a.packageName);
        if (selectedPkgs.isEmpty()) {
            exitMultiSelect();
            return;
        }
        selectCountView.setText("已选 " + selectedPkgs.size() + " 个");
        selectBar.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    void exitMultiSelect() {
        multiSelect = false;
        selectedPkgs.clear();
        selectBar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    List<AppInfo> selectedApps() {
        List<AppInfo> out = new ArrayList<>();
        for (String p : selectedPkgs) {
            for (AppInfo a : allApps) if (a.packageName.equals(p)) { out.add(a); break; }
        }
        return out;
    }

    // ----- quick-action menu -----

    void showQuickActionMenu(AppInfo info) {
        final AlertDialog[] dialogs = new AlertDialog[1];
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(12), dp(16), dp(4));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        try { icon.setImageDrawable(info.appInfo.loadIcon(getPackageManager())); }
        catch (Throwable t) { icon.setImageResource(R.drawable.ic_package); }
        head.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView ht = new TextView(this);
        ht.setPadding(dp(12), 0, 0, 0);
        ht.setTextColor(0xFF1A1A1A);
        ht.setText(info.name + "\n" + info.packageName + "\nv" + info.versionName + " (" + info.versionCode + ") · "
                + formatSize(info.size));
        head.addView(ht);
        box.addView(head);

        LinearLayout entries = new LinearLayout(this);
        entries.setOrientation(LinearLayout.VERTICAL);
        entries.setPadding(0, dp(8), 0, 0);
        box.addView(entries);
        fillQuickActions(entries, info, dialogs);

        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        dialogs[0] = new AlertDialog.Builder(this).setView(sv).setNegativeButton("关闭", null).create();
        dialogs[0].show();
    }

    /** One entry per operation; the extra operations show after 更多操作. */
    void fillQuickActions(LinearLayout entries, AppInfo info, AlertDialog[] dialogs) {
        entries.removeAllViews();
        ArrayList<Integer> items = new ArrayList<>();
        items.add(R.id.action_app_info);
        items.add(R.id.action_open_app);
        items.add(R.id.action_export_apk);
        if (info.hasSplits()) items.add(R.id.action_export_apks);
        items.add(R.id.action_share_apk);
        items.add(R.id.action_copy_package);
        items.add(R.id.action_uninstall);
        if (quickMenuExpanded) {
            items.add(R.id.action_rename);
            items.add(R.id.action_more_info);
            items.add(R.id.action_jump_store);
            items.add(R.id.action_compress_apk);
            items.add(R.id.action_extract_audio);
            items.add(R.id.action_collapse_ops);
        } else {
            items.add(R.id.action_expand_ops);
        }
        for (int i = 0; i < items.size(); i++) {
            int id = items.get(i);
            String label = quickActionLabel(id);
            LinearLayout row = new LinearLayout(this);
            row.setId(id);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(4), dp(10), dp(4), dp(10));
            ImageView iv = new ImageView(this);
            iv.setImageResource(quickActionIcon(id));
            row.addView(iv, new LinearLayout.LayoutParams(dp(22), dp(22)));
            TextView tv = new TextView(this);
            tv.setText(label);
            tv.setTextSize(15);
            tv.setTextColor(0xFF1A1A1A);
            tv.setPadding(dp(14), 0, 0, 0);
            row.addView(tv);
            row.setContentDescription(label);
            row.setOnClickListener(new QuickActionMenuClickListener(this, label, dialogs, info, items, i));
            entries.addView(row);
        }
    }

    static String quickActionLabel(int id) {
        if (id == R.id.action_app_info) return "应用信息";
        if (id == R.id.action_open_app) return "打开应用";
        if (id == R.id.action_export_apk) return "导出 APK";
        if (id == R.id.action_export_apks) return "导出完整包（分包）";
        if (id == R.id.action_share_apk) return "分享安装包";
        if (id == R.id.action_copy_package) return "复制包名";
        if (id == R.id.action_uninstall) return "卸载";
        if (id == R.id.action_rename) return "导出命名";
        if (id == R.id.action_more_info) return "签名与备案";
        if (id == R.id.action_jump_store) return "去应用商店";
        if (id == R.id.action_compress_apk) return "压缩安装包";
        if (id == R.id.action_extract_audio) return "提取音频";
        if (id == R.id.action_expand_ops) return "更多操作";
        if (id == R.id.action_collapse_ops) return "收起";
        return "";
    }

    static int quickActionIcon(int id) {
        if (id == R.id.action_app_info) return R.drawable.ic_app_info;
        if (id == R.id.action_open_app) return R.drawable.ic_open_app;
        if (id == R.id.action_export_apk) return R.drawable.ic_export;
        if (id == R.id.action_export_apks) return R.drawable.ic_package;
        if (id == R.id.action_share_apk) return R.drawable.ic_share;
        if (id == R.id.action_copy_package) return R.drawable.ic_copy;
        if (id == R.id.action_uninstall) return R.drawable.ic_uninstall;
        if (id == R.id.action_rename) return R.drawable.ic_rename;
        if (id == R.id.action_more_info) return R.drawable.ic_security;
        if (id == R.id.action_jump_store) return R.drawable.ic_download;
        if (id == R.id.action_compress_apk) return R.drawable.ic_compress;
        if (id == R.id.action_extract_audio) return R.drawable.ic_audio;
        if (id == R.id.action_expand_ops) return R.drawable.ic_expand_more;
        return R.drawable.ic_arrow_up;
    }

    void _lambda$showQuickActionMenu$347$com_ixverix_dibeta_MainActivity(String name, AlertDialog[] dialogs, AppInfo info, ArrayList items, int index, View v) {
        int id = (Integer) items.get(index);
        if (id == R.id.action_expand_ops || id == R.id.action_collapse_ops) {
            quickMenuExpanded = id == R.id.action_expand_ops;
            fillQuickActions((LinearLayout) v.getParent(), info, dialogs);
            return;
        }
        if (dialogs[0] != null) dialogs[0].dismiss();
        if (id == R.id.action_app_info) showAppInfoDialog(info);
        else if (id == R.id.action_more_info) showMoreInfoDialog(info);
        else if (id == R.id.action_open_app) openApp(info);
        else if (id == R.id.action_uninstall) uninstallApp(info);
        else if (id == R.id.action_rename) showRenameDialog(info);
        else if (id == R.id.action_copy_package) copyPackageName(info);
        else if (id == R.id.action_jump_store) XiaomiStore.open(this, info.packageName);
        else if (apkMissing(info, name)) return;
        else if (id == R.id.action_share_apk) shareApk(info);
        else if (id == R.id.action_export_apk) exportApk(info);
        else if (id == R.id.action_export_apks) showExportSplitsDialog(info);
        else if (id == R.id.action_compress_apk) showCompressDialog(info);
        else if (id == R.id.action_extract_audio) extractAudio(info);
    }

    /** Reports and returns true when the app's installed APK can no longer be read. */
    boolean apkMissing(AppInfo info, String action) {
        if (info.apkPath != null && new File(info.apkPath).isFile()) return false;
        amToast(action + "失败：安装包不存在（应用可能已卸载或移动）");
        return true;
    }

    void openApp(AppInfo info) {
        Intent i = getPackageManager().getLaunchIntentForPackage(info.packageName);
        if (i == null) { amToast("该应用没有可打开的界面"); return; }
        try { startActivity(i); } catch (Throwable t) { amToast("无法打开：" + t.getMessage()); }
    }

    void uninstallApp(AppInfo info) {
        try { startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + info.packageName))); }
        catch (Throwable t) { amToast("无法卸载：" + t.getMessage()); }
    }

    void copyPackageName(AppInfo info) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipboardWatcher.markSelfCopy(info.packageName);
        cm.setPrimaryClip(ClipData.newPlainText("包名", info.packageName));
        amToast("已复制包名：" + info.packageName);
    }

    // ----- app info / signature / ICP -----

    void showAppInfoDialog(AppInfo info) {
        new Thread(() -> {
            List<AppInfoDump.Row> rows = AppInfoDump.dump(this, info.packageName);
            amUi.post(() -> {
                if (isFinishing()) return;
                LinearLayout box = new LinearLayout(this);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(dp(16), dp(8), dp(16), dp(8));
                StringBuilder all = new StringBuilder();
                for (AppInfoDump.Row r : rows) {
                    box.addView(amInfoRow(r.label, r.value, 0xFF1A1A1A));
                    all.append(r.label).append("：").append(r.value).append('\n');
                }
                ScrollView sv = new ScrollView(this);
                sv.addView(box);
                new AlertDialog.Builder(this).setTitle(info.name).setView(sv)
                        .setPositiveButton("复制全部", (d, w) -> {
                            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipboardWatcher.markSelfCopy(all.toString());
                            cm.setPrimaryClip(ClipData.newPlainText("应用信息", all.toString()));
                            amToast("已复制应用信息");
                        })
                        .setNegativeButton("关闭", null).show();
            });
        }).start();
    }

    private LinearLayout amInfoRow(String label, String value, int valueColor) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        TextView l = new TextView(this);
        l.setText(label);
        l.setTextSize(12);
        l.setTextColor(0xFF555B66);
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(14);
        v.setTextColor(valueColor);
        v.setTextIsSelectable(true);
        row.addView(l);
        row.addView(v);
        return row;
    }

    void showMoreInfoDialog(AppInfo info) {
        new Thread(() -> {
            SignatureInspector.Result sig = SignatureInspector.inspect(this, info.packageName);
            IcpFilingChecker.IcpStatus icp = IcpFilingChecker.checkInstalledApp(this, info.packageName);
            amUi.post(() -> {
                if (isFinishing()) return;
                LinearLayout box = new LinearLayout(this);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(dp(16), dp(8), dp(16), dp(8));
                box.addView(amInfoRow("ICP 备案", IcpFilingChecker.getStatusLabel(icp) + " · "
                        + IcpFilingChecker.getStatusDescription(icp), IcpFilingChecker.getStatusColor(icp)));
                if (!sig.ok) {
                    box.addView(amInfoRow("签名", sig.error, 0xFFEF4444));
                }
                int n = 0;
                for (SignatureInspector.Signer s : sig.signers) {
                    n++;
                    String p = sig.signers.size() > 1 ? "签名" + n + " · " : "";
                    box.addView(amInfoRow(p + "证书主题", s.subject, 0xFF1A1A1A));
                    box.addView(amInfoRow(p + "签发者", s.issuer, 0xFF1A1A1A));
                    box.addView(amInfoRow(p + "序列号", s.serial, 0xFF1A1A1A));
                    box.addView(amInfoRow(p + "有效期", s.validFrom + " 至 " + s.validTo, 0xFF1A1A1A));
                    box.addView(amInfoRow(p + "算法", s.sigAlg + " / " + s.pubKeyAlg + " · v" + s.version, 0xFF1A1A1A));
                    box.addView(amInfoRow(p + "MD5", s.md5, 0xFF1A1A1A));
                    box.addView(amInfoRow(p + "SHA-1", s.sha1, 0xFF1A1A1A));
                    box.addView(amInfoRow(p + "SHA-256", s.sha256, 0xFF1A1A1A));
                    if (s.hasPastCertificate) box.addView(amInfoRow(p + "密钥轮换", "含历史签名证书", 0xFF1A1A1A));
                }
                ScrollView sv = new ScrollView(this);
                sv.addView(box);
                new AlertDialog.Builder(this).setTitle(info.name + " · 签名与备案").setView(sv)
                        .setNegativeButton("关闭", null).show();
            });
        }).start();
    }

    // ----- naming (rename_data, read by ExportNameUtil) -----

    void showRenameDialog(AppInfo info) {
        String[] cur = new String[6];
        Arrays.fill(cur, "");
        String raw = amPrefs().getString("rename_data", "");
        if (raw != null) for (String row : raw.split(";")) {
            String[] c = row.split("\\|", -1);
            if (c.length >= 7 && c[0].equals(info.packageName)) System.arraycopy(c, 1, cur, 0, 6);
        }
        String[] hints = {"自定义名称（空=原名 " + info.name + "）", "后缀（空=默认，如 .APK）", "版本前缀", "版本后缀",
                "版本号前缀", "版本号后缀"};
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        final EditText[] fields = new EditText[6];
        for (int i = 0; i < 6; i++) {
            fields[i] = new EditText(this);
            fields[i].setSingleLine(true);
            fields[i].setHint(hints[i]);
            fields[i].setText(cur[i]);
            box.addView(fields[i]);
        }
        TextView now = new TextView(this);
        now.setTextColor(0xFF555B66);
        now.setText("当前导出名：" + exportFileName(info));
        box.addView(now);
        new AlertDialog.Builder(this).setTitle("导出命名 · " + info.name).setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    String[] vals = new String[6];
                    for (int i = 0; i < 6; i++) vals[i] = fields[i].getText().toString().trim().replaceAll("[|;]", "_");
                    saveRenameRow(info.packageName, vals);
                    amToast("导出名：" + exportFileName(info));
                })
                .setNeutralButton("恢复默认", (d, w) -> {
                    saveRenameRow(info.packageName, null);
                    amToast("导出名：" + exportFileName(info));
                })
                .setNegativeButton("取消", null).show();
    }

    /** Replaces the package's row in rename_data (pkg|名|后缀|版本前缀|版本后缀|版本号前缀|版本号后缀); null or all-empty values drop it. */
    void saveRenameRow(String pkg, String[] vals) {
        StringBuilder sb = new StringBuilder();
        String raw = amPrefs().getString("rename_data", "");
        if (raw != null) for (String row : raw.split(";")) {
            if (row.isEmpty() || row.split("\\|", -1)[0].equals(pkg)) continue;
            sb.append(row).append(';');
        }
        if (vals != null && !String.join("", vals).isEmpty()) {
            sb.append(pkg);
            for (String v : vals) sb.append('|').append(v);
            sb.append(';');
        }
        amPrefs().edit().putString("rename_data", sb.toString()).apply();
    }

    String exportFileName(AppInfo info) {
        return ExportNameUtil.build(this, info.packageName, info.name, info.versionName, info.versionCode);
    }

    /** The export name without its .apk suffix, for archives and split bundles. */
    String exportBaseName(AppInfo info) {
        String n = exportFileName(info);
        int dot = n.lastIndexOf('.');
        return dot > 0 && n.substring(dot + 1).equalsIgnoreCase("apk") ? n.substring(0, dot) : n;
    }

    File apkExportDir() {
        return ExportDirs.writable(this, "", amUi, () -> amToast("导出目录不可写，已改存到应用专属目录"));
    }

    static List<File> apkFiles(AppInfo info) {
        List<File> out = new ArrayList<>();
        out.add(new File(info.apkPath));
        if (info.splitPaths != null) for (String s : info.splitPaths) out.add(new File(s));
        return out;
    }

    static boolean copyApkFile(File src, File dst) {
        File tmp = new File(dst.getPath() + ".part");
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Throwable t) {
            tmp.delete();
            return false;
        }
        if (dst.exists()) dst.delete();
        return tmp.renameTo(dst);
    }

    // ----- export -----

    void exportApk(AppInfo info) {
        amToast("正在导出 " + info.name + "…");
        new Thread(() -> {
            File out = new File(apkExportDir(), exportFileName(info));
            boolean ok = copyApkFile(new File(info.apkPath), out);
            amUi.post(() -> amToast(ok ? "已导出：" + out.getAbsolutePath() : "导出失败：无法写入 " + out.getAbsolutePath()));
        }).start();
    }

    void showExportSplitsDialog(AppInfo info) {
        String[] opts = {"打包为 APKS（原始分包，推荐）", "不打包（原始分包文件夹）", "合并为单一 APK（实验）"};
        new AlertDialog.Builder(this).setTitle("导出完整包 · " + info.name)
                .setItems(opts, (d, which) -> exportSplits(info, which))
                .setNeutralButton("说明", (d, w) -> new AlertDialog.Builder(this).setTitle("完整包说明")
                        .setMessage(SplitApkMerger.limitationNotice() + "\n\n" + SplitApkMerger.techReport())
                        .setPositiveButton("知道了", null).show())
                .setNegativeButton("取消", null).show();
    }

    void exportSplits(AppInfo info, int mode) {
        AmProgress p = amProgress("导出完整包", null);
        new Thread(() -> {
            List<File> files = apkFiles(info);
            File base = files.remove(0);
            File dir = apkExportDir();
            SplitApkMerger.Progress prog = (done, total, msg) -> amUi.post(() -> {
                p.status.setText(msg);
                p.bar.setProgress(done * 100 / Math.max(1, total));
                p.count.setText(done + "/" + total);
            });
            SplitApkMerger.Result r;
            if (mode == 0) r = SplitApkMerger.packRawSplitsToZip(base, files, new File(dir, exportBaseName(info) + ".apks"), prog);
            else if (mode == 1) r = SplitApkMerger.exportRawSplits(base, files, new File(dir, exportBaseName(info)), prog);
            else r = SplitApkMerger.mergeToSingleApk(base, files, new File(dir, exportFileName(info)), prog);
            amUi.post(() -> {
                p.dialog.dismiss();
                String msg = r.message;
                if (r.ok && r.output != null) msg += "\n" + r.output.getAbsolutePath();
                if (!r.warnings.isEmpty()) msg += "\n\n" + String.join("\n", r.warnings);
                new AlertDialog.Builder(this).setTitle(r.ok ? "导出完成" : "导出失败").setMessage(msg)
                        .setPositiveButton("确定", null).show();
            });
        }).start();
    }

    /** A small progress dialog: status line, bar (0..100), count line. */
    static final class AmProgress {
        AlertDialog dialog;
        TextView status;
        ProgressBar bar;
        TextView count;
    }

    AmProgress amProgress(String title, Runnable onCancel) {
        AmProgress p = new AmProgress();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(12), dp(20), dp(4));
        p.status = new TextView(this);
        p.status.setText("准备中…");
        p.bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        p.bar.setMax(100);
        p.count = new TextView(this);
        p.count.setTextColor(0xFF555B66);
        box.addView(p.status);
        box.addView(p.bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        box.addView(p.count);
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(title).setView(box).setCancelable(false);
        if (onCancel != null) b.setNegativeButton("取消", (d, w) -> onCancel.run());
        p.dialog = b.create();
        p.dialog.show();
        return p;
    }

    // ----- share -----

    /** Copies the app's APK files into the share vault and returns them (empty when none could be staged). */
    List<File> stageForShare(AppInfo info) {
        List<File> out = new ArrayList<>();
        List<File> files = apkFiles(info);
        for (int i = 0; i < files.size(); i++) {
            String name = i == 0 ? exportFileName(info) : files.get(i).getName();
            File staged = ShareVault.stage(this, ShareVault.stableName(info.packageName, (int) info.versionCode, name), files.get(i));
            if (staged != null) out.add(staged);
            else if (i == 0) return new ArrayList<>();
        }
        return out;
    }

    void shareApk(AppInfo info) {
        new Thread(() -> {
            List<File> files = stageForShare(info);
            amUi.post(() -> sendFiles(files, "分享安装包"));
        }).start();
    }

    void sendFiles(List<File> files, String title) {
        if (files.isEmpty()) { amToast("分享准备失败：安装包无法读取"); return; }
        ShareVault.markActive(this);
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files) uris.add(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f));
        Intent it;
        if (uris.size() == 1) {
            it = new Intent(Intent.ACTION_SEND);
            it.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            it = new Intent(Intent.ACTION_SEND_MULTIPLE);
            it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        it.setType(APK_MIME);
        ClipData clip = ClipData.newUri(getContentResolver(), title, uris.get(0));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        it.setClipData(clip);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(Intent.createChooser(it, title)); } catch (Throwable t) { amToast("没有可用的分享方式"); }
    }

    void executeBatchShare(List<AppInfo> apps) {
        if (apps.isEmpty()) { amToast("请先选择应用"); return; }
        final boolean[] cancelled = {false};
        AmProgress p = amProgress("批量分享", () -> cancelled[0] = true);
        new Thread(() -> {
            List<File> all = new ArrayList<>();
            List<String> failed = new ArrayList<>();
            int total = apps.size();
            for (int i = 0; i < total && !cancelled[0]; i++) {
                AppInfo a = apps.get(i);
                amUi.post(new ExecuteBatchShareTask(p.status, "正在准备：" + a.name, p.bar, i * 100 / total, p.count, i, total));
                List<File> f = stageForShare(a);
                if (f.isEmpty()) failed.add(a.name);
                all.addAll(f);
            }
            if (cancelled[0]) return;
            amUi.post(new ExecuteBatchShareTask(p.status, "准备完成", p.bar, 100, p.count, total, total));
            amUi.post(() -> {
                p.dialog.dismiss();
                if (!failed.isEmpty()) amToast("以下应用的安装包无法读取：" + String.join("、", failed));
                if (!all.isEmpty()) sendFiles(all, "批量分享安装包");
            });
        }).start();
    }

    static void _lambda$executeBatchShare$651(TextView status, String message, ProgressBar bar, int current, TextView count, int done, int total) {
        status.setText(message);
        bar.setProgress(current);
        count.setText(done + "/" + total);
    }

    /** Shares a side-by-side sheet of the picked apps: versions, sizes, APK and signing-certificate digests. */
    void executeCompareShare(List<AppInfo> apps) {
        if (apps.size() < 2) { amToast("对比分享至少需要选择两个应用"); return; }
        final boolean[] cancelled = {false};
        AmProgress p = amProgress("对比分享", () -> cancelled[0] = true);
        new Thread(() -> {
            int total = apps.size();
            StringBuilder sb = new StringBuilder("应用对比（" + total + " 个）\n");
            List<String> certs = new ArrayList<>();
            for (int i = 0; i < total && !cancelled[0]; i++) {
                AppInfo a = apps.get(i);
                amUi.post(new ExecuteCompareShareTask(p.status, "正在校验：" + a.name, p.bar, i * 100 / total, p.count, i, total));
                SignatureInspector.Result sig = SignatureInspector.inspect(this, a.packageName);
                String cert = sig.ok ? sig.signers.get(0).sha256 : "";
                certs.add(cert);
                sb.append("\n【").append(a.name).append("】\n")
                        .append("包名：").append(a.packageName).append('\n')
                        .append("版本：").append(a.versionName).append(" (").append(a.versionCode).append(")\n")
                        .append("大小：").append(formatSize(a.size)).append(a.hasSplits() ? "（含 " + a.splitPaths.length + " 个分包）" : "").append('\n')
                        .append("安装包 SHA-256：").append(apkSha256(a.apkPath)).append('\n')
                        .append("签名 SHA-256：").append(sig.ok ? cert : sig.error).append('\n');
            }
            if (cancelled[0]) return;
            boolean sameCert = !certs.get(0).isEmpty();
            for (String c : certs) sameCert &= c.equals(certs.get(0));
            sb.append("\n签名是否一致：").append(sameCert ? "一致" : "不一致或无法读取").append('\n');
            amUi.post(new ExecuteCompareShareTask(p.status, "对比完成", p.bar, 100, p.count, total, total));
            String text = sb.toString();
            amUi.post(() -> {
                p.dialog.dismiss();
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("text/plain");
                it.putExtra(Intent.EXTRA_SUBJECT, "应用对比");
                it.putExtra(Intent.EXTRA_TEXT, text);
                try { startActivity(Intent.createChooser(it, "分享对比结果")); } catch (Throwable t) { amToast("没有可用的分享方式"); }
            });
        }).start();
    }

    static void _lambda$executeCompareShare$915(TextView status, String message, ProgressBar bar, int current, TextView count, int done, int total) {
        status.setText(message);
        bar.setProgress(current);
        count.setText(done + "/" + total);
    }

    static String apkSha256(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (Throwable t) {
            return "安装包不存在";
        }
    }

    // ----- batch dialog -----

    void showBatchDialog() {
        final ArrayList<AppInfo> items = new ArrayList<>(shownApps);
        final int n = items.size();
        final boolean[] checked = new boolean[n];
        final boolean[] syncing = {false};
        final LinearLayout[] rows = new LinearLayout[n];
        final CheckBox selectAll = new CheckBox(this);
        BatchCheckedChangeListener l = new BatchCheckedChangeListener(this, checked, items, syncing, rows, selectAll);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < n; i++) {
            AppInfo a = items.get(i);
            checked[i] = selectedPkgs.contains(a.packageName);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox cb = new CheckBox(this);
            cb.setTag(i);
            cb.setChecked(checked[i]);
            cb.setOnCheckedChangeListener(l);
            row.addView(cb);
            TextView t = new TextView(this);
            t.setText(a.name + "\nv" + a.versionName + " · " + formatSize(a.size) + (a.hasSplits() ? " · 分包" : ""));
            t.setTextColor(0xFF1A1A1A);
            row.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView st = new TextView(this);
            st.setTextColor(0xFF555B66);
            row.addView(st);
            rows[i] = row;
            list.addView(row);
        }
        selectAll.setOnCheckedChangeListener(l);
        _lambda$showBatchDialog$635$com_ixverix_dibeta_MainActivity(checked, items, syncing, rows, selectAll, null, false);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        box.addView(selectAll);
        ScrollView sv = new ScrollView(this);
        sv.addView(list);
        box.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(360)));

        AlertDialog d = new AlertDialog.Builder(this).setTitle("批量导出").setView(box)
                .setPositiveButton("开始导出", null).setNegativeButton("关闭", null).create();
        d.show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String[]> paths = new ArrayList<>();
            String[] labels = new String[n];
            String[] keys = new String[n];
            for (int i = 0; i < n; i++) {
                AppInfo a = items.get(i);
                names.add(a.name);
                List<String> ps = new ArrayList<>();
                for (File f : apkFiles(a)) ps.add(f.getPath());
                paths.add(ps.toArray(new String[0]));
                labels[i] = a.hasSplits() ? exportBaseName(a) + ".apks" : exportFileName(a);
                keys[i] = a.packageName;
            }
            boolean any = false;
            for (boolean c : checked) any |= c;
            if (!any) { amToast("请先勾选要导出的应用"); return; }
            if (!selectAll.isEnabled()) return;
            // 全选 stays disabled while the run lasts; the run enables it again when it ends.
            selectAll.setEnabled(false);
            new Thread(new BatchRunnable(this, names, paths, new int[2], rows, checked, labels, selectAll, keys)).start();
        });
    }

    /** Check-box change in the batch dialog: the 全选 box sets every row, a row box (tag = its index) sets its own. A null button only refreshes the 全选 box. */
    void _lambda$showBatchDialog$635$com_ixverix_dibeta_MainActivity(boolean[] checked, ArrayList items, boolean[] syncing, LinearLayout[] rows, CheckBox selectAll, CompoundButton btn, boolean isChecked) {
        if (syncing[0]) return;
        syncing[0] = true;
        if (btn == selectAll) {
            for (int i = 0; i < checked.length; i++) {
                checked[i] = isChecked;
                ((CheckBox) rows[i].getChildAt(0)).setChecked(isChecked);
            }
        } else if (btn != null) {
            checked[(Integer) btn.getTag()] = isChecked;
        }
        int count = 0;
        for (boolean c : checked) if (c) count++;
        selectAll.setChecked(count > 0 && count == checked.length);
        selectAll.setText("全选（已选 " + count + "/" + items.size() + "）");
        syncing[0] = false;
    }

    /** Runs off the UI thread: exports every checked app (split apps as .apks) under its export name. */
    void _lambda$showBatchDialog$636$com_ixverix_dibeta_MainActivity(ArrayList names, ArrayList paths, int[] counts, LinearLayout[] rows, boolean[] checked, String[] labels, CheckBox selectAll, String[] keys) {
        int total = 0;
        for (boolean c : checked) if (c) total++;
        if (total == 0) {
            amUi.post(() -> {
                selectAll.setEnabled(true);
                amToast("请先勾选要导出的应用");
            });
            return;
        }
        final int all = total;
        File dir = apkExportDir();
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (!checked[i]) continue;
            final TextView st = (TextView) rows[i].getChildAt(2);
            amUi.post(() -> st.setText("导出中…"));
            String[] files = (String[]) paths.get(i);
            File base = new File(files[0]);
            File out = new File(dir, labels[i]);
            String err = null;
            if (!base.isFile()) {
                err = "安装包不存在";
            } else if (files.length == 1) {
                if (!copyApkFile(base, out)) err = "写入失败";
            } else {
                List<File> splits = new ArrayList<>();
                for (int k = 1; k < files.length; k++) splits.add(new File(files[k]));
                SplitApkMerger.Result r = SplitApkMerger.packRawSplitsToZip(base, splits, out, null);
                if (!r.ok) err = r.message;
            }
            counts[0]++;
            if (err == null) counts[1]++;
            else failed.add(names.get(i) + "（" + keys[i] + "）：" + err);
            final String res = err == null ? "✓ 已导出" : "✗ " + err;
            amUi.post(() -> st.setText(res));
        }
        final int ok = counts[1];
        amUi.post(() -> {
            selectAll.setEnabled(true);
            String msg = "批量导出完成：成功 " + ok + " 个，失败 " + (all - ok) + " 个\n" + dir.getAbsolutePath();
            if (!failed.isEmpty()) msg += "\n" + String.join("\n", failed);
            amToast(msg);
        });
    }

    // ----- compress -----

    void showCompressDialog(AppInfo info) {
        String[] opts = {"ZIP", "ZIP（加密）", "7Z"};
        new AlertDialog.Builder(this).setTitle("压缩安装包 · " + info.name)
                .setItems(opts, (d, which) -> {
                    if (which == 1) askZipPassword(info);
                    else compressApkToFormat(info, which == 0 ? "zip" : "7z", null);
                })
                .setNegativeButton("取消", null).show();
    }

    /** Password for an encrypted ZIP; the store's entry for the package (or its default) is offered first. */
    void askZipPassword(AppInfo info) {
        ZipPasswordStore store = new ZipPasswordStore(getFilesDir());
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        EditText pwd = new EditText(this);
        pwd.setSingleLine(true);
        pwd.setHint("压缩密码");
        String saved = store.getPassword(info.packageName);
        if (saved != null) pwd.setText(saved);
        CheckBox remember = new CheckBox(this);
        remember.setText("记住此应用的密码");
        remember.setChecked(saved != null);
        box.addView(pwd);
        box.addView(remember);
        new AlertDialog.Builder(this).setTitle("ZIP 加密").setView(box)
                .setPositiveButton("开始压缩", (d, w) -> {
                    String p = pwd.getText().toString();
                    if (p.isEmpty()) { amToast("密码不能为空"); return; }
                    if (remember.isChecked()) store.savePassword(info.packageName, p);
                    compressApkToFormat(info, "zip", p.toCharArray());
                })
                .setNegativeButton("取消", null).show();
    }

    /** Packs the app's APK files (split apps: base plus splits) into {export name}.zip / .7z in the export folder. */
    void compressApkToFormat(AppInfo info, String format, char[] password) {
        final boolean[] flags = {false};
        final AmProgress p = amProgress("压缩为 " + format.toUpperCase(Locale.ROOT), () -> flags[0] = true);
        final AlertDialog[] dialogs = {p.dialog};
        new Thread(() -> {
            List<File> files = apkFiles(info);
            int total = files.size();
            File out = new File(apkExportDir(), exportBaseName(info) + "." + format);
            String result;
            if ("7z".equals(format)) {
                result = null;
                try (SevenZOutputFile z = new SevenZOutputFile(out)) {
                    for (int i = 0; i < total && !flags[0]; i++) {
                        File f = files.get(i);
                        amUi.post(new CompressApkToFormatTask(this, flags, dialogs, p.bar, i * 100 / total, p.status, info,
                                "正在压缩：" + f.getName(), p.count, i, total, format));
                        SevenZArchiveEntry e = z.createArchiveEntry(f, i == 0 ? exportFileName(info) : f.getName());
                        z.putArchiveEntry(e);
                        try (InputStream in = new FileInputStream(f)) {
                            byte[] buf = new byte[64 * 1024];
                            int n;
                            while ((n = in.read(buf)) > 0) z.write(buf, 0, n);
                        }
                        z.closeArchiveEntry();
                    }
                } catch (Throwable t) {
                    result = "压缩失败：" + t.getMessage();
                }
                if (result == null && !flags[0]) {
                    int entries = -1;
                    try { entries = SevenZHelper.list(out, null).size(); } catch (Throwable ignored) {}
                    result = SevenZHelper.is7z(out) && entries == total ? "已压缩：" + out.getAbsolutePath() : "压缩失败：生成的 7z 无法读取";
                }
            } else {
                amUi.post(new CompressApkToFormatTask(this, flags, dialogs, p.bar, 0, p.status, info,
                        "正在压缩：" + info.name, p.count, 0, total, format));
                Map<File, String> names = new LinkedHashMap<>();
                for (int i = 0; i < total; i++) names.put(files.get(i), i == 0 ? exportFileName(info) : files.get(i).getName());
                ZipArchive.Result r = ZipArchive.createZipWithNames(out, names, password);
                if (!r.success) result = "压缩失败：" + r.message;
                else if (password != null && !ZipArchive.testPassword(out, password)) result = "压缩失败：密码校验未通过";
                else result = "已压缩" + (r.encrypted ? "（已加密）" : "") + "：" + out.getAbsolutePath();
            }
            if (flags[0]) {
                out.delete();
                return;
            }
            amUi.post(new CompressApkToFormatTask(this, flags, dialogs, p.bar, 100, p.status, info, result, p.count, total, total, format));
        }).start();
    }

    /** One progress step of compressApkToFormat; the last step (done == total) closes the dialog and reports the result. */
    void _lambda$compressApkToFormat$522$com_ixverix_dibeta_MainActivity(boolean[] flags, AlertDialog[] dialogs, ProgressBar bar, int percent, TextView status, AppInfo info, String message, TextView count, int done, int total, String format) {
        if (flags[0]) return;
        bar.setProgress(percent);
        status.setText(message);
        count.setText(info.name + " · " + format.toUpperCase(Locale.ROOT) + " · " + done + "/" + total);
        if (done >= total) {
            if (dialogs[0] != null) dialogs[0].dismiss();
            amToast(message);
        }
    }

    // ----- extract audio -----

    void extractAudio(AppInfo info) {
        amToast("正在提取 " + info.name + " 的音频…");
        new Thread(() -> {
            File root = apkExportDir();
            File outDir = null;
            int count = 0;
            String err = null;
            for (File f : apkFiles(info)) {
                ApkResourceExtractor.Result r = ApkResourceExtractor.extract(f.getPath(), ApkResourceExtractor.Kind.AUDIO, root, info.name);
                if (!r.ok) { err = r.error; continue; }
                outDir = r.outDir;
                count += r.count;
            }
            final File dir = outDir;
            final int n = count;
            final String e = err;
            amUi.post(() -> {
                if (n == 0) {
                    if (dir != null) dir.delete();
                    amToast(e != null && dir == null ? "提取失败：" + e : "安装包里没有音频文件");
                } else {
                    buildAudioFileList(info, dir);
                }
            });
        }).start();
    }

    void buildAudioFileList(AppInfo info, File dir) {
        File[] files = dir.listFiles(File::isFile);
        if (files == null) files = new File[0];
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(8), dp(16), dp(8));
        TextView where = new TextView(this);
        where.setTextColor(0xFF555B66);
        where.setText(files.length + " 个音频 · " + dir.getAbsolutePath());
        list.addView(where);
        for (int pos = 0; pos < files.length; pos++) {
            File f = files[pos];
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, dp(6));
            TextView name = new TextView(this);
            name.setText(f.getName() + "\n" + formatSize(f.length()));
            name.setTextColor(0xFF1A1A1A);
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView play = new TextView(this);
            play.setText("试听");
            play.setTextColor(0xFF3F51B5);
            play.setPadding(dp(10), dp(6), dp(10), dp(6));
            TextView share = new TextView(this);
            share.setText("分享");
            share.setTextColor(0xFF3F51B5);
            share.setPadding(dp(10), dp(6), dp(10), dp(6));
            play.setOnClickListener(new AudioFileListClickListener(this, 0, play, pos, f.getName(), f));
            share.setOnClickListener(new AudioFileListClickListener(this, 1, play, pos, f.getName(), f));
            row.addView(play);
            row.addView(share);
            list.addView(row);
        }
        ScrollView sv = new ScrollView(this);
        sv.addView(list);
        new AlertDialog.Builder(this).setTitle(info.name + " · 音频").setView(sv)
                .setNegativeButton("关闭", null)
                .setOnDismissListener(d -> stopAudioPreview()).show();
    }

    /** index 0: play / stop the row's file (label shows the state); index 1: share it. */
    void _lambda$buildAudioFileList$590$com_ixverix_dibeta_MainActivity(int index, TextView label, int position, String name, File file, View v) {
        if (index == 1) {
            ShareVault.markActive(this);
            Uri u = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("audio/*");
            it.putExtra(Intent.EXTRA_STREAM, u);
            it.setClipData(ClipData.newUri(getContentResolver(), name, u));
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivity(Intent.createChooser(it, "分享 " + name)); } catch (Throwable t) { amToast("没有可用的分享方式"); }
            return;
        }
        boolean wasPlaying = audioPlayingPos == position;
        stopAudioPreview();
        if (wasPlaying) return;
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(file.getAbsolutePath());
            mp.setOnCompletionListener(m -> stopAudioPreview());
            mp.prepare();
            mp.start();
            audioPlayer = mp;
            audioPlayingPos = position;
            audioPlayingLabel = label;
            label.setText("停止");
        } catch (Throwable t) {
            amToast("无法播放 " + name + "：" + t.getMessage());
        }
    }

    void stopAudioPreview() {
        if (audioPlayer != null) {
            try { audioPlayer.stop(); } catch (Throwable ignored) {}
            audioPlayer.release();
            audioPlayer = null;
        }
        if (audioPlayingLabel != null) audioPlayingLabel.setText("试听");
        audioPlayingLabel = null;
        audioPlayingPos = -1;
    }
}
