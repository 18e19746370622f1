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
}
