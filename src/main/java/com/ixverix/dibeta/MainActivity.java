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
        bar.addView(drawerButton(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)));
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
        VibrationFeedback.init(this);
        AccessGate.get().start(this);
        GlobalInbox.get().start(this);
        if (!bootCleanupDone) {
            bootCleanupDone = true;
            final android.content.Context app = getApplicationContext();
            new Thread(() -> CacheManager.cleanupOnBoot(app), "boot-cleanup").start();
        }
        new Thread(() -> ShareRecycle.autoSweep(getApplicationContext()), "share-recycle").start();
    }

    /** The top-bar button that opens the drawer. */
    View drawerButton() {
        TextView b = new TextView(this);
        b.setText("菜单");
        b.setTextColor(0xFFFFFFFF);
        b.setGravity(Gravity.CENTER_VERTICAL);
        Drawable icon = getDrawable(R.drawable.ic_drawer);
        icon.setBounds(0, 0, dp(20), dp(20));
        b.setCompoundDrawables(icon, null, null, null);
        b.setCompoundDrawablePadding(dp(6));
        b.setPadding(dp(4), dp(10), dp(12), dp(10));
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
        screen("账号与交流", "远程对讲（按住说话）", R.drawable.ic_share_phone, IntercomActivity.class);
        screen("视频", "音视频解析", R.drawable.ic_parse, VideoParseActivity.class);
        screen("视频", "视频工具箱", R.drawable.ic_video, VideoToolsActivity.class);
        screen("视频", "应用视频提取", R.drawable.ic_open_app, AppVideoExtractActivity.class);
        screen("视频", "短视频转文字", R.drawable.ic_edit, VideoTranscriptActivity.class);
        screen("视频", "M3U8 下载合并 / 转码", R.drawable.ic_download, M3u8ToolActivity.class);
        screen("视频", "音视频精确分割", R.drawable.ic_compress, MediaSplitActivity.class);
        screen("音频", "音频格式转换", R.drawable.ic_audio, AudioConvertActivity.class);
        screen("音频", "本地音乐播放器", R.drawable.ic_music, LocalMusicPlayerActivity.class);
        screen("音频", "音乐拼歌 · 无缝拼接", R.drawable.ic_music, MusicJoinActivity.class);
        screen("音频", "专业混音工作台", R.drawable.ic_ringtone, MixStudioActivity.class);
        screen("音频", "歌曲变调 · 人声伴奏", R.drawable.ic_audio, PitchStudioActivity.class);
        screen("音频", "全民K歌作品解析与导出", R.drawable.ic_music, QuanminKgeActivity.class);
        screen("图片", "水印工具", R.drawable.ic_image, WatermarkActivity.class);
        screen("图片", "图片批处理", R.drawable.ic_image, ImageBatchActivity.class);
        screen("图片", "海报 / 封面生成器", R.drawable.ic_image, PosterMakerActivity.class);
        screen("文档与阅读", "文档阅读", R.drawable.ic_file, DocumentActivity.class);
        screen("文档与阅读", "教程转文字", R.drawable.ic_edit, TutorialTextActivity.class);
        screen("文档与阅读", "开源阅读 · 书源", R.drawable.ic_list, YueDuActivity.class);
        screen("工具", "问卷创作", R.drawable.ic_edit, CreatorActivity.class, "mode", "form");
        screen("工具", "官网创作", R.drawable.ic_home, CreatorActivity.class, "mode", "site");
        screen("工具", "网页创作", R.drawable.ic_network, CreatorActivity.class, "mode", "page");
        screen("工具", "网页转应用", R.drawable.ic_package, WebApkActivity.class);
        screen("工具", "下载管理", R.drawable.ic_download, InternalDownloadManager.class);
        screen("账号与交流", "后台管理（本地版）", R.drawable.ic_security, CloudAdminActivity.class);
        screen("其它", "赞赏支持", R.drawable.ic_favorite, SponsorActivity.class);
        action("其它", "设置", R.drawable.ic_settings, this::showSettingsDialog);
        action("其它", "关于", R.drawable.ic_about, this::showAboutDialog);
    }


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
                if (zip == null) { toast("诊断包生成失败"); return; }
                toast("诊断包已保存：" + zip.getAbsolutePath());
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
            final EditText uid = new EditText(this);
            uid.setHint("账号 ID");
            uid.setSingleLine(true);
            box.addView(uid);
            box.addView(dwButton("设置账号 ID", v -> setAccountUid(uid.getText().toString().trim())));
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
        toast(register ? "正在注册…" : "正在登录…");
        CloudAccountApi.Callback<CloudAccountApi.AuthResult> cb = (ok, r, err) -> onAuthDone(register, user, ok, r, err);
        if (register) CloudAccountApi.register(user, pass, cb);
        else CloudAccountApi.login(user, pass, cb);
    }

    /** Saves the session (token, name, role, unlimited flag) that every account-gated job reads. */
    void onAuthDone(boolean register, String user, boolean ok, CloudAccountApi.AuthResult r, String err) {
        String what = register ? "注册" : "登录";
        if (!ok) { toast(what + "失败：" + err); return; }
        String name = r.account.username.isEmpty() ? user : r.account.username;
        cloudStore.saveSession(r.token, name);
        cloudStore.saveRole(r.account.role);
        cloudStore.saveUnlimited(r.account.unlimited);
        if (accountDialog != null) accountDialog.dismiss();
        refreshAccountLine();
        toast(what + "成功：" + name);
    }

    /** Sets the account ID (shown on the recovery page); the server refuses a malformed or taken one. */
    void setAccountUid(String uid) {
        toast("正在设置账号 ID…");
        CloudAccountApi.setUid(cloudStore.getToken(), uid,
                (ok, a, err) -> toast(ok ? "账号 ID 已设为：" + a.uid : "设置账号 ID 失败：" + err));
    }

    /** Clears the local session at once and tells the server. */
    void logoutCloud() {
        String token = cloudStore.getToken();
        cloudStore.clear();
        CloudAccountApi.logout(token, null);
        if (accountDialog != null) accountDialog.dismiss();
        refreshAccountLine();
        toast("已退出登录");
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
        android.content.Intent i = new android.content.Intent(this, ChatActivity.class);
        i.putExtra(ChatActivity.EXTRA_MSG_ID, m.id);
        i.putExtra(ChatActivity.EXTRA_NICK, m.nick);
        i.putExtra(ChatActivity.EXTRA_SYSTEM, m.isSystem);
        startActivity(i);
    }

    /** Long press: pin, delete on this device, or bring deleted conversations back. */
    void conversationMenu(final LocalMessageApi.Msg m) {
        final boolean pinned = msgStore.isPinned(m.id);
        String[] items = {pinned ? "取消置顶" : "置顶", "删除会话", "恢复已删除的会话"};
        new android.app.AlertDialog.Builder(this).setTitle(ChatUi.displayName(m.nick, m.isSystem)).setItems(items, (d, w) -> {
            if (w == 0) msgStore.setPinned(m.id, !pinned);
            else if (w == 1) msgStore.hideConversation(m.id);
            else toast("已恢复 " + msgStore.restoreConversations() + " 个会话");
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
        if (text.trim().isEmpty()) { toast("消息内容不能为空"); return; }
        msgStore.setNick(nick.trim());
        String devKey = asDev && msgStore.isAdmin() ? msgStore.getDevKey() : null;
        LocalMessageApi.postMessage(msgStore.getNick(), text, msgStore.getClientId(), devKey, (ok, m, err) -> {
            if (!ok || m == null) { toast("发送失败：" + err); return; }
            msgStore.markMine(m.id);
            // The full text stays on this device when the server keeps a shorter one.
            if (!text.equals(m.text)) msgStore.saveFullText(m.id, text);
            MessageTone.out(this);
            toast("消息已发送");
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

    private void amToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    // ----- search history (R.id.action_history_*) -----

    List<String> loadSearchHistory() {
        List<String> out = new ArrayList<>();
        String raw = mainPrefs().getString(KEY_SEARCH_HISTORY, "");
        if (raw != null) for (String s : raw.split("\n")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    void recordSearch(String q) {
        if (q == null || (q = q.trim()).isEmpty()) return;
        List<String> h = loadSearchHistory();
        h.remove(q);
        h.add(0, q);
        while (h.size() > HISTORY_IDS.length) h.remove(h.size() - 1);
        mainPrefs().edit().putString(KEY_SEARCH_HISTORY, String.join("\n", h)).apply();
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
                mainPrefs().edit().remove(KEY_SEARCH_HISTORY).apply();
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
        String order = mainPrefs().getString("quick_action_order", "");
        if (!order.isEmpty()) {
            // the entries chosen in the button-order dialog, in its order
            List<String> keys = Arrays.asList(QUICK_ACTION_KEYS);
            for (String k : order.split(",")) {
                int at = keys.indexOf(k);
                if (at < 0 || (QUICK_ACTION_IDS[at] == R.id.action_export_apks && !info.hasSplits())) continue;
                items.add(QUICK_ACTION_IDS[at]);
            }
        } else {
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

    void onQuickActionClick(String name, AlertDialog[] dialogs, AppInfo info, ArrayList items, int index, View v) {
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
        else if (id == R.id.action_share_apk) chooseShareWay(info);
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
        ClipboardWatcher.copy(this, "包名", info.packageName);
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
                            ClipboardWatcher.copy(this, "应用信息", all.toString());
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
        String raw = mainPrefs().getString("rename_data", "");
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
        String raw = mainPrefs().getString("rename_data", "");
        if (raw != null) for (String row : raw.split(";")) {
            if (row.isEmpty() || row.split("\\|", -1)[0].equals(pkg)) continue;
            sb.append(row).append(';');
        }
        if (vals != null && !String.join("", vals).isEmpty()) {
            sb.append(pkg);
            for (String v : vals) sb.append('|').append(v);
            sb.append(';');
        }
        mainPrefs().edit().putString("rename_data", sb.toString()).apply();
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

    /** 分享方式：把安装包发给别的应用，或上传云端生成二维码（CloudQrShare，默认 7 天有效）。 */
    void chooseShareWay(AppInfo info) {
        new AlertDialog.Builder(this).setTitle("分享安装包")
                .setItems(new String[]{"发送安装包", "上传云端 · 二维码"}, (d, which) -> {
                    if (which == 0) shareApk(info);
                    else CloudQrShare.start(this, info.packageName, info.name, 7);
                })
                .show();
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

    static void showBatchShareProgress(TextView status, String message, ProgressBar bar, int current, TextView count, int done, int total) {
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

    static void showCompareShareProgress(TextView status, String message, ProgressBar bar, int current, TextView count, int done, int total) {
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
        onBatchCheckChanged(checked, items, syncing, rows, selectAll, null, false);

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
    void onBatchCheckChanged(boolean[] checked, ArrayList items, boolean[] syncing, LinearLayout[] rows, CheckBox selectAll, CompoundButton btn, boolean isChecked) {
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
    void runBatchExport(ArrayList names, ArrayList paths, int[] counts, LinearLayout[] rows, boolean[] checked, String[] labels, CheckBox selectAll, String[] keys) {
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
    void showCompressProgress(boolean[] flags, AlertDialog[] dialogs, ProgressBar bar, int percent, TextView status, AppInfo info, String message, TextView count, int done, int total, String format) {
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
    void onAudioFileAction(int index, TextView label, int position, String name, File file, View v) {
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

    // ===== settings dialogs =====
    // 设置中心与各设置对话框。对话框里的点击/勾选由同包的 *ClickListener / *CheckedListener 转回下面的
    // 处理方法；写入的 moonlight_prefs 键名与读取它们的类（ExportNameUtil、ExportDirs、
    // LanServerService、VibrationFeedback、TempRecycler）保持一致。

    /** 导出文件名可选的组成段（ExportNameUtil 的 name_format_order 取值）及其显示名。 */
    static final String[] NAME_FORMATS = {"name", "package", "version", "buildVersion"};
    static final String[] NAME_FORMAT_LABELS = {"应用名", "包名", "版本名", "版本号"};

    /** 快捷操作按钮（键存入 quick_action_order，逗号分隔，按显示顺序）。 */
    static final String[] QUICK_ACTION_KEYS = {"export_apk", "export_apks", "share_apk", "app_info", "more_info",
            "open_app", "copy_package", "rename", "uninstall", "jump_store", "compress_apk", "extract_audio"};
    static final int[] QUICK_ACTION_IDS = {R.id.action_export_apk, R.id.action_export_apks, R.id.action_share_apk,
            R.id.action_app_info, R.id.action_more_info, R.id.action_open_app, R.id.action_copy_package,
            R.id.action_rename, R.id.action_uninstall, R.id.action_jump_store, R.id.action_compress_apk,
            R.id.action_extract_audio};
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

    /** The app's settings file (PREFS), which every block of this screen reads and writes. */
    private SharedPreferences mainPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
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

        list.addView(settingsSection("外观"));
        list.addView(settingsEntry("主题与玻璃", "玻璃风格、预设与档位，月空背景", v -> showAppearanceDialog()));

        list.addView(settingsSection("震动反馈"));
        LinearLayout vibBody = new LinearLayout(this);
        vibBody.setOrientation(LinearLayout.VERTICAL);
        vibBody.addView(makeFoldableGroup("震动模式", "vibration_mode", VibrationFeedback.VIBRATION_MODES,
                new int[]{0, 1}, 0, vibBody, () -> VibrationFeedback.reloadSettings(this)));
        vibBody.addView(makeFlatSelectGroup("震动强度", "vibration_intensity", new String[]{"弱", "中", "强"},
                new int[]{30, 50, 80}, 50));
        list.addView(makeSwitchFoldableGroup("震动反馈", "vibration_enabled", true, () -> {
            android.content.SharedPreferences sp = mainPrefs();
            if (!sp.getBoolean("vibration_enabled", true)) return "已关闭";
            int mode = sp.getInt("vibration_mode", 0);
            return "已开启 · " + VibrationFeedback.VIBRATION_MODES[mode == 0 ? 0 : 1]
                    + " · 强度 " + sp.getInt("vibration_intensity", 50);
        }, vibBody));

        list.addView(settingsSection("关于"));
        list.addView(settingsEntry("检查更新", "检查新版本、查看更新公告", v -> showManualUpdateDialog()));
        list.addView(settingsSwitch("日志收集", CrashHandler.readEnabledFromPrefs(this),
                on -> CrashHandler.setCollectionEnabled(this, on)));

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(list);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("设置")
                .setView(sv)
                .setNegativeButton("关闭", null)
                .show();
    }

    private String namingSummary() {
        String order = mainPrefs().getString("name_format_order", "");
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
        String u = mainPrefs().getString("webdav_url", "");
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

    /** 一行开关：标题、开/关状态与开关，切换时调用 onToggle。 */
    private LinearLayout settingsSwitch(String title, boolean on, java.util.function.Consumer<Boolean> onToggle) {
        TextView state = new TextView(this);
        state.setText(on ? "已开启" : "已关闭");
        LinearLayout row = settingsGroupHeader(title, state);
        android.widget.Switch sw = new android.widget.Switch(this);
        sw.setContentDescription(title + "开关");
        sw.setChecked(on);
        sw.setOnCheckedChangeListener((b, checked) -> {
            onToggle.accept(checked);
            VibrationFeedback.onSwitchToggle(checked);
            state.setText(checked ? "已开启" : "已关闭");
        });
        row.addView(sw);
        return row;
    }

    /** 一排单选（不写偏好键）：标出第 sel 项；点第 i 项即改标它，调用 pick(i) 后执行 after。 */
    private LinearLayout settingsChoices(String title, String[] names, int sel,
                                         java.util.function.IntConsumer pick, Runnable after) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(dwText(title, 13, false));
        for (int i = 0; i < names.length; i++) {
            final int k = i;
            TextView chip = settingsOption(names[i]);
            chip.setContentDescription(title + " " + names[i]);
            settingsMark(chip, i == sel);
            chip.setOnClickListener(v -> {
                for (int j = 1; j < row.getChildCount(); j++) settingsMark((TextView) row.getChildAt(j), j == k + 1);
                pick.accept(k); after.run();
            });
            row.addView(chip);
        }
        return row;
    }

    /** 外观：玻璃风格（月色 / 液态 2.0）、预设与四项档位，月空背景与主题；改动即时生效。 */
    void showAppearanceDialog() {
        LinearLayout box = dwBox();
        String[] steps = {"0", "1", "2", "3", "4"};
        String[] stepKeys = {GlassMode.KEY_ALPHA_I, GlassMode.KEY_BLUR_I, GlassMode.KEY_CHROMA_I, GlassMode.KEY_GLOW_I};
        String[] stepNames = {"透明度", "模糊", "著色", "高光"};
        final Runnable[] render = new Runnable[2];
        // 切到液态即注入玻璃，切回月色则把每个控件底色原样恢复。
        render[1] = () -> {
            if (GlassMode.isLiquid()) GlassApplier.refresh(this); else GlassApplier.detach(this);
            render[0].run();
        };
        render[0] = () -> {
            box.removeAllViews();
            box.addView(settingsSection("玻璃风格"));
            box.addView(settingsChoices("风格", new String[]{"月色玻璃", "液态玻璃 2.0"}, GlassMode.style(),
                    i -> GlassMode.setStyle(this, i), render[1]));
            box.addView(settingsChoices("预设", new String[]{"月光", "iOS", "省电", "无障碍"},
                    getSharedPreferences(GlassMode.PREF, MODE_PRIVATE).getInt(GlassMode.KEY_PRESET, 0),
                    i -> GlassMode.applyPreset(this, i), render[1]));
            for (int j = 0; j < stepKeys.length; j++) {
                final String key = stepKeys[j];
                box.addView(settingsChoices(stepNames[j], steps, GlassMode.index(this, key, GlassMode.PRESET_STEPS[0][j]),
                        i -> GlassMode.setStep(this, key, i), render[1]));
            }
            box.addView(dwText(GlassMode.summary(), 12, false));
            box.addView(settingsSection("月空背景"));
            box.addView(settingsSwitch("月空背景", MoonCosmos.isOn(this), on -> MoonCosmos.setOn(this, on)));
            box.addView(settingsChoices("主题", MoonCosmos.THEME_NAMES, MoonCosmos.theme(this),
                    i -> MoonCosmos.setTheme(this, i), render[0]));
            box.addView(dwText(MoonCosmos.THEME_DESC[MoonCosmos.theme(this)], 12, false));
        };
        render[0].run();
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(box);
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("外观").setView(sv)
                .setNegativeButton("关闭", null).show();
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

        int sel = settingsIndexOf(values, mainPrefs().getInt(key, def), settingsIndexOf(values, def, 0));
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
    public void onFoldableGroupHeaderClick(boolean[] flags, Runnable[] callbacks,
            LinearLayout body, Runnable onSelected, int[] indexes, List items, LinearLayout header,
            String key, LinearLayout parentList, View view) {
        boolean open = !flags[0];
        if (open) {
            View self = (View) header.getParent();
            if (parentList != null && self != null && self.getParent() == parentList) settingsFoldSiblings(self);
            for (int i = 0; i < items.size(); i++) settingsMark((TextView) items.get(i), i == indexes[0]);
        }
        flags[0] = open;
        body.setVisibility(open ? View.VISIBLE : View.GONE);
        View arrow = header.getChildAt(header.getChildCount() - 1);
        if (arrow instanceof TextView) ((TextView) arrow).setText(open ? " ▴" : " ▾");
        if (open) VibrationFeedback.onFolderOpen(); else VibrationFeedback.onFolderClose();
    }

    /** 折叠分组里点选一项：记下选中、写入 key，刷新标题行并收起。 */
    public void onFoldableGroupItemClick(String key, String[] names, int[] indexes,
            int index, List items, int position, LinearLayout container, List others, Runnable[] callbacks, View view) {
        indexes[0] = index;
        mainPrefs().edit().putInt(key, position).apply();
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
        int sel = settingsIndexOf(values, mainPrefs().getInt(key, def), settingsIndexOf(values, def, 0));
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

    /** 平铺单选的一项被点：写入 key（偏好键）对应的值并刷新选中态。 */
    public void onFlatSelectItemClick(String key, String[] options,
            int[] values, int position, List items, LinearLayout container, List extraItems, View view) {
        mainPrefs().edit().putInt(key, values[position]).apply();
        for (int i = 0; i < items.size(); i++) settingsMark((TextView) items.get(i), i == position);
        for (Object o : extraItems) if (o instanceof TextView) ((TextView) o).setText(options[position]);
        container.announceForAccessibility("已选择 " + options[position]);
        onSettingChanged(key);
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
        sw.setChecked(mainPrefs().getBoolean(key, def));
        sw.setOnCheckedChangeListener((b, on) -> {
            mainPrefs().edit().putBoolean(key, on).apply();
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
    public void onSwitchFoldableGroupHeaderClick(Runnable[] callbacks, boolean[] flags,
            LinearLayout body, TextView label, LinearLayout header, java.util.function.Supplier summary,
            LinearLayout root, View view) {
        boolean open = !flags[0];
        if (open) settingsFoldSiblings(root);
        flags[0] = open;
        body.setVisibility(open ? View.VISIBLE : View.GONE);
        label.setText(String.valueOf(summary.get()));
        View arrow = header.getChildAt(header.getChildCount() - 1);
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
        box.addView(settingsEntry("存储与缓存管理", "按类别查看全部占用并分类清理，分享安装包专项清理", v -> showStorageDialog()));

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
    public void onCacheTtlClick(long[] sizes, int index,
            TextView current, TextView[] labels, CharSequence[] choices, View view) {
        TempRecycler.setTtlMs(this, sizes[index]);
        for (int i = 0; i < labels.length; i++) settingsMark(labels[i], i == index);
        current.setText("未改动超过 " + choices[index] + " 的临时文件自动清理");
    }

    /** 深度清理（CacheManager，后台线程；不碰 share_vault 和导出成品）。 */
    void cleanCacheNow() {
        toast("正在清理缓存…");
        new Thread(() -> {
            CacheManager.Result r = CacheManager.deepClean(this, null);
            runOnUiThread(() -> toast("清理完成，释放 " + formatSize(r.bytesFreed) + "，共 "
                    + r.filesDeleted + " 个文件"));
        }, "cache-clean").start();
    }

    // ---------- 存储与缓存管理 ----------

    /** 存储与缓存管理：顶部是诊断说明和「分享安装包 / 读取缓存」专项卡片（ShareRecycle），下面是 StorageAudit 各分类。 */
    void showStorageDialog() {
        LinearLayout box = dwBox();
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        new AlertDialog.Builder(this).setTitle("存储与缓存管理").setView(sv).setNegativeButton("关闭", null).show();
        fillStorage(box);
    }

    /** 后台统计一遍，再把结果列进 box（每次清理后也重新统计）。 */
    void fillStorage(LinearLayout box) {
        box.removeAllViews();
        box.addView(dwText("正在统计各类占用…", 14, false));
        new Thread(() -> {
            StorageAudit.Snapshot s = StorageAudit.scan(this);
            ShareRecycle.Report r = ShareRecycle.scan(this);
            runOnUiThread(() -> showStorage(box, s, r));
        }, "storage-scan").start();
    }

    void showStorage(LinearLayout box, StorageAudit.Snapshot s, ShareRecycle.Report r) {
        box.removeAllViews();
        box.addView(dwText(StorageAudit.diagnosis(s), 12, false));
        box.addView(dwText("分享安装包 / 读取缓存：" + ShareRecycle.human(r.totalBytes) + "（" + r.totalFiles
                + " 个文件，过了保留时长可回收 " + ShareRecycle.human(r.reclaimableBytes) + "）", 15, true));
        box.addView(dwText(ShareRecycle.diagnosis(), 12, false));
        final java.util.Set<String> chosen = new java.util.HashSet<>();
        for (ShareRecycle.Group g : r.groups) {
            CheckBox c = new CheckBox(this);
            c.setText(g.name + "：" + ShareRecycle.human(g.bytes));
            c.setOnCheckedChangeListener((b, on) -> { if (on) chosen.add(g.key); else chosen.remove(g.key); });
            box.addView(c);
        }
        box.addView(dwButton("一键全部清掉", v -> confirmClean("清掉上面三组的全部副本？正在进行的分享可能需要重新选择文件。",
                () -> storageJob(box, () -> ShareRecycle.clean(this, null, false).note))));
        box.addView(dwButton("清理所选", v -> {
            // clean() takes an empty key set as "every group"
            if (chosen.isEmpty()) { toast("请先勾选要清理的类别"); return; }
            confirmClean("清掉所选类别的全部副本？", () -> storageJob(box, () -> ShareRecycle.clean(this, chosen, false).note));
        }));
        box.addView(dwButton("只清过期的（安全）", v -> storageJob(box, () -> ShareRecycle.clean(this, null, true).note)));
        box.addView(settingsSwitch("自动回收过期的分享副本", ShareRecycle.autoEnabled(this), on -> ShareRecycle.setAuto(this, on)));
        box.addView(dwText("保留时长（刚分享的文件在这段时间内不回收）：", 13, false));
        final long[] keeps = {ShareRecycle.KEEP_6H, ShareRecycle.KEEP_1D, ShareRecycle.KEEP_3D, ShareRecycle.KEEP_7D};
        String[] keepNames = new String[keeps.length];
        int keepSel = -1;
        for (int i = 0; i < keeps.length; i++) {
            keepNames[i] = ShareRecycle.keepLabel(keeps[i]);
            if (keeps[i] == r.keepMs) keepSel = i;
        }
        box.addView(settingsChoices("保留时长", keepNames, keepSel, i -> ShareRecycle.setKeepMs(this, keeps[i]), () -> {}));

        box.addView(dwText("全部占用 " + StorageAudit.human(s.totalBytes) + "：可直接清 " + StorageAudit.human(s.clearableBytes)
                + "，默认不清 " + StorageAudit.human(s.keepBytes) + "，保护 " + StorageAudit.human(s.protectedBytes), 15, true));
        box.addView(dwButton("一键清理临时缓存", v -> storageJob(box, () -> cleanedNote(StorageAudit.clean(this, false, null)))));
        box.addView(dwButton("重新统计", v -> fillStorage(box)));
        for (StorageAudit.Item it : s.items) {
            box.addView(settingsEntry(it.name + "：" + StorageAudit.human(it.bytes), it.desc, v -> {
                if (it.kind == StorageAudit.K_CLEARABLE) storageJob(box, () -> cleanedNote(StorageAudit.clean(this, false, it.key)));
                else if (it.kind == StorageAudit.K_KEEP) confirmClean("清理「" + it.name + "」？" + it.desc,
                        () -> storageJob(box, () -> cleanedNote(StorageAudit.clean(this, true, it.key))));
                else toast("分享保险仓请在上方「分享安装包 / 读取缓存」卡片里清理");
            }));
        }
    }

    private static String cleanedNote(StorageAudit.Snapshot s) {
        return "已释放 " + StorageAudit.human(s.freedBytes) + "（" + s.freedFiles + " 个文件）";
    }

    /** 后台清理，提示结果后重新统计。 */
    private void storageJob(LinearLayout box, java.util.function.Supplier<String> job) {
        toast("正在清理…");
        new Thread(() -> {
            String note = job.get();
            runOnUiThread(() -> { toast(note); fillStorage(box); });
        }, "storage-clean").start();
    }

    private void confirmClean(String message, Runnable yes) {
        new AlertDialog.Builder(this).setTitle("确认清理").setMessage(message)
                .setPositiveButton("清理", (d, w) -> yes.run()).setNegativeButton("取消", null).show();
    }

    // ---------- 导出文件命名 ----------

    void showNamingFormatDialog() {
        android.content.SharedPreferences sp = mainPrefs();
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
                    mainPrefs().edit()
                            .putString("name_format_order", android.text.TextUtils.join(",", order))
                            .putString("name_separator", sep.getText().toString())
                            .putBoolean("upper_a", upper[0])
                            .putBoolean("upper_p", upper[1])
                            .putBoolean("upper_k", upper[2])
                            .apply();
                    toast("命名格式已保存");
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
        int vMode = mainPrefs().getInt("v_prefix_mode", 2);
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
    public void onNamingFormatChecked(ArrayList list, String[] formats,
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
    public void onNamingSuffixCaseClick(boolean[] flags, int index,
            TextView[] views, TextView label, ArrayList list, EditText input, View view) {
        flags[index] = !flags[index];
        String letter = views[index].getText().toString();
        views[index].setText(flags[index] ? letter.toUpperCase(Locale.ROOT) : letter.toLowerCase(Locale.ROOT));
        label.setText(namingPreview(list, input.getText().toString(), flags));
    }

    // ---------- 快捷操作按钮顺序 ----------

    void showButtonOrderDialog() {
        String saved = mainPrefs().getString("quick_action_order", "");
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
                    mainPrefs().edit().putString("quick_action_order", android.text.TextUtils.join(",", shown)).apply();
                    toast("按钮顺序已保存");
                })
                .setNeutralButton("恢复默认", (d, w) -> {
                    mainPrefs().edit().remove("quick_action_order").apply();
                    toast("已恢复默认按钮顺序");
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
    public void onButtonOrderChecked(java.util.HashSet selected, String key,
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
    public void onButtonOrderMoveUp(ArrayList items, int index,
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
            mainPrefs().edit().putString("export_path", p).apply();
            if (p.contains("/Android/data/")) {
                toast("应用私有目录不能作为导出目录，将使用默认目录 " + ExportDirs.root(this).getAbsolutePath());
            } else {
                toast("导出目录：" + p);
            }
        };
        final androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("选择导出目录")
                .setView(box)
                .setPositiveButton("使用当前目录", (d, w) -> onSelected.run())
                .setNeutralButton("恢复默认", (d, w) -> {
                    mainPrefs().edit().remove("export_path").apply();
                    toast("导出目录：" + ExportDirs.root(this).getAbsolutePath());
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
    public void onFolderBrowserUp(boolean[] flags, LinearLayout container,
            Runnable onSelected, Runnable[] callbacks, LinearLayout otherContainer, View view) {
        File parent = folderBrowserDir == null ? null : folderBrowserDir.getParentFile();
        if (parent == null || !parent.canRead()) {
            toast("已经是最上层了");
            return;
        }
        folderBrowserDir = parent;
        if (callbacks[0] != null) callbacks[0].run();
    }

    /** 目录浏览：点文件夹名进入，点「选择」直接选定并关闭。 */
    public void onFolderBrowserItemClick(int position, boolean[] flags,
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
        android.content.SharedPreferences sp = mainPrefs();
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
    public void saveWebDavSettings(EditText urlField, EditText userField,
            EditText passwordField, android.widget.CheckBox firstCheckBox, android.widget.CheckBox secondCheckBox,
            android.widget.CheckBox thirdCheckBox, android.widget.CheckBox fourthCheckBox,
            android.widget.CheckBox fifthCheckBox, android.content.DialogInterface dialog, int which) {
        final String url = urlField.getText().toString().trim();
        final String user = userField.getText().toString().trim();
        final String pass = passwordField.getText().toString();
        if (url.isEmpty()) {
            toast("WebDAV 地址不能为空");
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            toast("WebDAV 地址需以 http:// 或 https:// 开头");
            return;
        }
        android.widget.CheckBox[] cbs = {firstCheckBox, secondCheckBox, thirdCheckBox, fourthCheckBox, fifthCheckBox};
        android.content.SharedPreferences.Editor e = mainPrefs().edit()
                .putString("webdav_url", url)
                .putString("webdav_user", user)
                .putString("webdav_pass", pass);
        for (int i = 0; i < cbs.length; i++) e.putBoolean(BACKUP_PART_KEYS[i], cbs[i].isChecked());
        e.apply();
        if (which != android.content.DialogInterface.BUTTON_NEUTRAL) {
            toast("WebDAV 设置已保存");
            return;
        }
        toast("已保存，正在测试连接…");
        new Thread(() -> {
            boolean ok = new WebDavClient(url, user, pass).testConnection();
            runOnUiThread(() -> toast(ok ? "WebDAV 连接成功" : "WebDAV 连接失败，请检查地址和账号"));
        }, "webdav-test").start();
    }

    /** 按已保存的 WebDAV 设置建客户端；没填地址时返回 null。 */
    private WebDavClient savedWebDavClient() {
        android.content.SharedPreferences sp = mainPrefs();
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
        box.addView(radioGroup(new String[]{"备份", "恢复"}, op, LinearLayout.HORIZONTAL));
        box.addView(radioGroup(options, target, LinearLayout.VERTICAL));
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

    /** 一组单选：选中项的下标写进 checked[0]，开始时选第一项。 */
    private android.widget.RadioGroup radioGroup(String[] labels, int[] checked, int orientation) {
        android.widget.RadioGroup group = new android.widget.RadioGroup(this);
        group.setOrientation(orientation);
        for (int i = 0; i < labels.length; i++) {
            android.widget.RadioButton rb = new android.widget.RadioButton(this);
            rb.setText(labels[i]);
            rb.setId(View.generateViewId());
            final int which = i;
            rb.setOnCheckedChangeListener((b, on) -> { if (on) checked[0] = which; });
            group.addView(rb);
            if (i == 0) group.check(rb.getId());
        }
        return group;
    }

    /** 备份与恢复：selectedA = 目标（本地/WebDAV/云端），selectedB = 0 备份 / 1 恢复。 */
    public void runBackupRestore(String[] options, int[] selectedA,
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
            toast("WebDAV 地址不能为空");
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
            toast("WebDAV 地址不能为空");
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
            chooseBackup("选择云端备份", names, i -> chooseBackup(names[i], new String[]{"恢复", "重命名", "删除"}, w -> {
                if (w == 1) { renameCloudBackup(items.get(i), label); return; }
                if (w == 2) {
                    AccountBackupCloud.delete(this, items.get(i), (ok2, done, err2) -> runOnUiThread(() ->
                            label.setText(ok2 ? "已删除云端备份：" + names[i] : "删除云端备份失败：" + err2)));
                    return;
                }
                label.setText("正在下载 " + names[i] + "…");
                AccountBackupCloud.download(this, items.get(i), (ok2, file, err2) -> {
                    if (ok2) restoreInBackground(file, false, label);
                    else runOnUiThread(() -> label.setText("下载云端备份失败：" + err2));
                });
            }));
        }));
    }

    private void renameCloudBackup(CloudShareApi.LinkItem item, TextView label) {
        final EditText name = new EditText(this);
        name.setText(item.name);
        name.setSingleLine(true);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("重命名云端备份")
                .setView(name)
                .setPositiveButton("确定", (d, w) -> AccountBackupCloud.rename(this, item, name.getText().toString().trim(),
                        (ok, newName, err) -> runOnUiThread(() -> label.setText(ok ? "已重命名为：" + newName : "重命名失败：" + err))))
                .setNegativeButton("取消", null)
                .show();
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
        android.content.SharedPreferences sp = mainPrefs();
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
        android.content.SharedPreferences.Editor ed = mainPrefs().edit();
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
        final android.content.SharedPreferences sp = mainPrefs();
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
                toast("端口需在 1024-65535 之间");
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
                    toast("局域网传输设置已保存");
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 二维码有效期：依次切换档位；服务开着时立刻换发新二维码。 */
    public void cycleLanQrValidity(String[] options, int[] selected,
            ImageView icon, TextView label, View view) {
        selected[0] = (selected[0] + 1) % options.length;
        label.setText("二维码有效期：" + options[selected[0]] + "（点击切换）");
        if (lanQrPort > 0) issueLanQr(lanQrPort, icon);
    }

    /** 服务开关：开 = 以 port / shareDir 启动 LanServerService 并显示地址和二维码；关 = 停止服务。 */
    public void toggleLanServer(LinearLayout container, String[] options,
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
        final android.content.SharedPreferences sp = mainPrefs();
        final int port = sp.getInt("lan_port", LAN_DEFAULT_PORT);
        it.putExtra("port", port);
        it.putExtra("shareDir", ExportDirs.taskDir(this, null).getAbsolutePath());
        // 服务绑定成功后写 lan_actual_port（端口被占用时会顺延），先清掉上次的值
        sp.edit().remove("lan_actual_port").apply();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(it); else startService(it);
        } catch (Exception e) {
            toast("无法开启局域网传输：" + e.getMessage());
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
                toast("请输入数字");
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
    public static void onNumpadDigit(StringBuilder builder, int index, String text, Runnable action,
                                                   TextView keyView, View view) {
        if (builder.length() < index) builder.append(text);
        keyView.setText(builder);
        if (action != null) action.run();
    }

    /** 功能键：⌫ 删一位，清空，确定（执行 action）。 */
    public static void onNumpadAction(StringBuilder builder, int index, String text, Runnable action,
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
        Runnable onFailure = () -> toast("读取版本信息失败，稍后再试");
        new Thread(() -> {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                info.put("versionName", pi.versionName == null ? "" : pi.versionName);
                info.put("versionCode", String.valueOf(Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode));
            } catch (Exception ignored) {}
            runOnUiThread(new ManualUpdateDialogTask(this, names, keys, onSuccess, onFailure, info));
        }, "update-info").start();
    }

    public void showManualUpdateChoices(String[] names, String[] keys,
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
