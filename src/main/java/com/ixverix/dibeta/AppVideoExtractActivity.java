/*
 * Builds a screen where the user types or picks an installed app's package name, scans that app's
 * APK with ApkVideoScanner on a background thread, and lists each hit as a card with preview and
 * export buttons. Scanning, preview extraction and export each run on their own named thread. Each
 * posts its UI updates back through the inherited handler and toggles the one shared progress
 * spinner. The results list is cleared when a scan starts and filled when it finishes, and
 * renderResults rebuilds the cards from it. Preview copies an entry into the cache directory and
 * opens it through a FileProvider URI, while export buffers the entry in memory and saves it
 * through MediaStoreSaver.
 */
package com.ixverix.dibeta;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppVideoExtractActivity extends BaseActivity {

    private EditText etPackage;
    private Button btnPickApp;
    private Button btnScan;
    private ProgressBar progress;
    private ScrollView resultScroll;
    private LinearLayout resultContainer;
    private TextView tvStatus;

    /**
     * Entries from the latest successful scan. It is cleared in the click handler and filled
     * inside a handler-posted runnable, so it is only touched on the UI thread.
     */
    private final List<ApkVideoScanner.VideoEntry> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("应用视频提取");
        CrashHandler.logPage("AppVideoExtractActivity");
        buildUi();
    }

    /**
     * Builds every view in code after clearing the container. If the base class gives no container
     * it returns at once, so no fields are set and no buttons exist to reach the handlers that use
     * them.
     */
    private void buildUi() {
        LinearLayout content = getContentContainer();
        if (content == null) return;
        content.removeAllViews();

        TextView desc = new TextView(this);
        desc.setTextSize(12);
        desc.setTextColor(0xFFFFB454);
        desc.setLineSpacing(dp(2), 1.0f);
        desc.setText("本工具扫描已安装应用 APK 内的标准视频文件（mp4/webm/mov 等）。" +
                "Unity/NeoX 等引擎的私有开屏动画、加密资源包、实时渲染动画无法提取。" +
                "序列帧仅列出，不自动合成视频。");
        desc.setPadding(0, 0, 0, dp(12));
        content.addView(desc);

        TextView lblPkg = new TextView(this);
        lblPkg.setText("目标应用包名");
        lblPkg.setTextColor(textPriColor());
        lblPkg.setTextSize(14);
        content.addView(lblPkg);

        etPackage = new EditText(this);
        etPackage.setHint("例如 com.tencent.tmgp.sgame");
        etPackage.setTextColor(textPriColor());
        etPackage.setHintTextColor(hintColor());
        etPackage.setSingleLine(true);
        etPackage.setMinHeight(dp(48));
        etPackage.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setViewBg(etPackage, GlassPanel.panelSoft(this, 14));
        content.addView(etPackage);

        LinearLayout rowBtn = new LinearLayout(this);
        rowBtn.setOrientation(LinearLayout.HORIZONTAL);
        btnPickApp = makeGlassButton("选择已安装应用");
        btnPickApp.setContentDescription("从本机已安装应用列表中选择目标应用");
        btnPickApp.setOnClickListener(v -> showInstalledAppPicker());
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, dp(48), 1f);
        p1.setMargins(0, dp(8), dp(6), dp(8));
        rowBtn.addView(btnPickApp, p1);

        btnScan = makeGlassAccentButton("开始扫描");
        btnScan.setContentDescription("扫描所选应用 APK 中的视频资源");
        btnScan.setOnClickListener(v -> startScan());
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, dp(48), 1f);
        p2.setMargins(dp(6), dp(8), 0, dp(8));
        rowBtn.addView(btnScan, p2);
        content.addView(rowBtn);

        tvStatus = new TextView(this);
        tvStatus.setTextSize(13);
        tvStatus.setTextColor(textSecColor());
        tvStatus.setPadding(0, dp(4), 0, dp(8));
        tvStatus.setText("尚未扫描");
        content.addView(tvStatus);

        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        progress.setIndeterminate(true);
        // -2 is WRAP_CONTENT, so the spinner keeps its natural size and is centred horizontally.
        LinearLayout.LayoutParams lpProgress = new LinearLayout.LayoutParams(-2, -2);
        lpProgress.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(progress, lpProgress);

        resultScroll = new ScrollView(this);
        resultContainer = new LinearLayout(this);
        resultContainer.setOrientation(LinearLayout.VERTICAL);
        resultScroll.addView(resultContainer);
        // -1 is MATCH_PARENT for width, and the fixed 400dp height makes the result list scroll
        // inside the page.
        LinearLayout.LayoutParams lpScroll = new LinearLayout.LayoutParams(-1, dp(400));
        content.addView(resultScroll, lpScroll);
    }

    /**
     * Lists installed applications sorted by label, ignoring case, and keeps only those with a
     * launch intent. Filtering after sorting keeps the order. Labels are built from the filtered
     * list in the same order, so the dialog's index maps straight back to filtered.
     */
    private void showInstalledAppPicker() {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        List<ApplicationInfo> userApps = new ArrayList<>(apps);
        // The comparator looks up both labels on every comparison. The sort runs on the full list,
        // before the filter cuts it down.
        Collections.sort(userApps, (a, b) -> {
            String la = pm.getApplicationLabel(a).toString();
            String lb = pm.getApplicationLabel(b).toString();
            return la.compareToIgnoreCase(lb);
        });
        List<ApplicationInfo> filtered = new ArrayList<>();
        for (ApplicationInfo ai : userApps) {
            // Packages without a launcher entry are dropped. The count shown in the dialog title
            // is therefore the number of launchable packages.
            if (pm.getLaunchIntentForPackage(ai.packageName) == null) continue;
            filtered.add(ai);
        }
        String[] labels = new String[filtered.size()];
        for (int i = 0; i < filtered.size(); i++) {
            ApplicationInfo ai = filtered.get(i);
            // Each option has two lines, the app label then the package name, which the dialog
            // shows as one entry.
            labels[i] = pm.getApplicationLabel(ai) + "\n" + ai.packageName;
        }
        showScrollableOptionsDialog("选择应用", "共 " + labels.length + " 个用户应用",
                labels, (dlg, which) -> {
            ApplicationInfo ai = filtered.get(which);
            // Picking only fills the text field. The scan still waits for the scan button.
            etPackage.setText(ai.packageName);
            announceForAccessibilitySafe("已选择 " + ai.packageName);
        }, "取消");
    }

    private void startScan() {
        String pkg = etPackage.getText().toString().trim();
        // Whitespace-only input is trimmed to empty and stopped here, before any UI state changes.
        if (pkg.isEmpty()) {
            toast("请先输入或选择包名");
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // Disabling the button keeps a second scan from overlapping this one and writing into the
        // same results list. It is enabled again in the posted completion block, whether the scan
        // fails or succeeds.
        btnScan.setEnabled(false);
        resultContainer.removeAllViews();
        results.clear();
        tvStatus.setText("正在扫描…");
        announceForAccessibilitySafe("开始扫描应用 " + pkg);
        CrashHandler.logAction("APK视频扫描", "包名=" + pkg);
        long t0 = System.currentTimeMillis();
        new Thread(() -> {
            List<ApkVideoScanner.VideoEntry> r;
            String err = null;
            try {
                // The progress callback runs on the scan thread, so each count update is posted to
                // the UI thread rather than set directly.
                r = ApkVideoScanner.scan(this, pkg, (entryName, scanned, matched) -> {
                    handler.post(() -> tvStatus.setText(
                            "已扫描 " + scanned + " 项，命中 " + matched));
                });
            } catch (Throwable t) {
                // Falls back to toString when the throwable has no message, so the status line
                // never shows an empty reason.
                err = t.getMessage() != null ? t.getMessage() : t.toString();
                r = null;
                CrashHandler.logError("ApkVideo", "扫描失败", t);
            }
            // Copies to effectively final locals because the posted lambda can only capture those,
            // and r and err are reassigned above.
            List<ApkVideoScanner.VideoEntry> finalResults = r;
            String finalErr = err;
            handler.post(() -> {
                progress.setVisibility(View.GONE);
                btnScan.setEnabled(true);
                if (finalErr != null) {
                    tvStatus.setText("扫描失败：" + finalErr);
                    announceForAccessibilitySafe("扫描失败");
                    return;
                }
                results.addAll(finalResults);
                // Timing is logged only on success. It is measured from before the thread started,
                // so it includes thread start-up and the queued progress posts.
                CrashHandler.logTiming("ApkVideo", "扫描 " + pkg,
                        System.currentTimeMillis() - t0);
                tvStatus.setText("扫描完成：命中 " + results.size() + " 项");
                announceForAccessibilitySafe("扫描完成，命中 " + results.size() + " 项");
                renderResults();
            });
        }, "apk-video-scan").start();
    }

    /**
     * Removes old cards first so repeated scans don't stack rows. With no hits it shows one
     * explanatory text instead of cards.
     */
    private void renderResults() {
        resultContainer.removeAllViews();
        if (results.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("未在 APK 中找到标准视频文件。\n" +
                    "可能原因：\n" +
                    "1) 该应用开屏动画是引擎实时渲染或私有格式；\n" +
                    "2) 动画资源在首启后从网络下载，APK 内不包含；\n" +
                    "3) 资源被加密或打包为自有容器。");
            empty.setTextColor(textSecColor());
            empty.setTextSize(13);
            empty.setLineSpacing(dp(2), 1.0f);
            empty.setPadding(dp(8), dp(12), dp(8), dp(12));
            resultContainer.addView(empty);
            return;
        }
        for (int i = 0; i < results.size(); i++) {
            resultContainer.addView(buildRow(i, results.get(i)));
        }
    }

    /**
     * Builds one card with the name, a metadata line, the entry path and two buttons. index is
     * zero-based, so index 0 is spoken as item 1 in the card's content description.
     */
    private View buildRow(int index, ApkVideoScanner.VideoEntry e) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(10), dp(12), dp(10));
        setViewBg(box, GlassPanel.panelSoft(this, GlassPanel.RADIUS_CARD));
        LinearLayout.LayoutParams lpBox = new LinearLayout.LayoutParams(-1, -2);
        lpBox.bottomMargin = dp(8);

        TextView name = new TextView(this);
        name.setText(e.displayName);
        name.setTextColor(textPriColor());
        name.setTextSize(14);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setSingleLine(false);
        box.addView(name);

        TextView meta = new TextView(this);
        // The kind and size labels come from the entry's own helpers, with the MIME type shown as
        // stored.
        meta.setText(e.kindHuman() + "  ·  " + e.sizeHuman() + "  ·  " + e.mime);
        meta.setTextColor(textSecColor());
        meta.setTextSize(12);
        meta.setPadding(0, dp(2), 0, dp(6));
        box.addView(meta);

        TextView path = new TextView(this);
        path.setText("位置：" + e.entryName);
        path.setTextColor(textTerColor());
        path.setTextSize(11);
        path.setSingleLine(false);
        box.addView(path);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);

        Button preview = makeGlassButton("预览");
        preview.setContentDescription("预览 " + e.displayName);
        // Each row's listeners capture that row's own entry, so the buttons act on the right item
        // no matter how rows are rebuilt.
        preview.setOnClickListener(v -> onPreview(e));
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, dp(44), 1f);
        p1.setMargins(0, dp(8), dp(6), 0);
        btnRow.addView(preview, p1);

        Button export = makeGlassAccentButton("导出");
        export.setContentDescription("导出 " + e.displayName + " 到 Movies 目录");
        export.setOnClickListener(v -> onExport(e));
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, dp(44), 1f);
        p2.setMargins(dp(6), dp(8), 0, 0);
        btnRow.addView(export, p2);
        box.addView(btnRow);

        box.setContentDescription("第 " + (index + 1) + " 项，" + e.kindHuman()
                + "，" + e.displayName + "，大小 " + e.sizeHuman());
        return box;
    }

    private void onPreview(ApkVideoScanner.VideoEntry e) {
        progress.setVisibility(View.VISIBLE);
        announceForAccessibilitySafe("正在导出临时文件用于预览");
        new Thread(() -> {
            File out = null;
            String err = null;
            try {
                // Extraction to the cache directory runs off the UI thread, because reading from
                // the APK may take time for large entries.
                out = ApkVideoScanner.extractToCacheDir(this, e);
            } catch (Throwable t) {
                err = t.getMessage() != null ? t.getMessage() : t.toString();
                CrashHandler.logError("ApkVideo", "预览导出失败", t);
            }
            File finalOut = out;
            String finalErr = err;
            handler.post(() -> {
                progress.setVisibility(View.GONE);
                if (finalErr != null || finalOut == null) {
                    toast("预览失败：" + finalErr);
                    return;
                }
                try {
                    // The authority is the app's package name plus ".fileprovider". It has to
                    // match the FileProvider authority the app registers, or getUriForFile throws
                    // and the catch below runs.
                    Uri uri = FileProvider.getUriForFile(this,
                            getPackageName() + ".fileprovider", finalOut);
                    Intent view = new Intent(Intent.ACTION_VIEW);
                    view.setDataAndType(uri, e.mime);
                    // The read-permission flag lets whichever viewer is chosen open the cache file
                    // through the content URI. NEW_TASK starts that viewer in its own task.
                    view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(view, "选择应用打开预览"));
                } catch (Exception ex) {
                    CrashHandler.logError("ApkVideo", "调起预览失败", ex);
                    toast("没有可打开该视频的应用");
                }
            });
        }, "apk-video-preview").start();
    }

    private void onExport(ApkVideoScanner.VideoEntry e) {
        progress.setVisibility(View.VISIBLE);
        announceForAccessibilitySafe("正在导出 " + e.displayName);
        new Thread(() -> {
            String err = null;
            String saved = null;
            // The starting buffer capacity is the entry size clamped to between 64 bytes and 64
            // MiB. For example, 10 bytes gives 64, 5 MB gives 5 MB, and 200 MiB starts at 64 MiB
            // and grows while writing. The clamp keeps the int cast in range. The whole entry is
            // held in memory before saving.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(
                    (int) Math.max(64, Math.min(e.size, 64 * 1024 * 1024)));
            try {
                ApkVideoScanner.extractTo(e, bos);
                byte[] data = bos.toByteArray();
                // Frame entries are decoded and re-encoded as PNG. Only the last extension is
                // removed, so "a.b.webp" becomes "a.b.png", while ".x" keeps its dot because the
                // check needs dot > 0 and gives ".x.png".
                if (e.kind.startsWith("frame_")) {
                    String baseName = e.displayName;
                    int dot = baseName.lastIndexOf('.');
                    if (dot > 0) baseName = baseName.substring(0, dot);
                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // PNG is lossless, so Bitmap.compress ignores the quality value of 95 for this
                    // format.
                    saved = MediaStoreSaver.saveBitmap(this, bm, baseName + ".png",
                            Bitmap.CompressFormat.PNG, 95,
                            "月明导出/应用帧");
                } else {
                    // Non-frame entries are written byte for byte under their original name and
                    // MIME type.
                    saved = MediaStoreSaver.saveBytesToMovies(this, data,
                            e.displayName, e.mime, "月明导出/应用视频");
                }
                // The log records where the file was saved, so a successful export can be traced
                // in the logs.
                CrashHandler.logResult("ApkVideo", "导出 " + e.displayName, true, saved);
            } catch (Throwable t) {
                err = t.getMessage() != null ? t.getMessage() : t.toString();
                CrashHandler.logError("ApkVideo", "导出失败", t);
            }
            String finalErr = err;
            String finalSaved = saved;
            handler.post(() -> {
                progress.setVisibility(View.GONE);
                if (finalErr != null) {
                    toast("导出失败：" + finalErr);
                    announceForAccessibilitySafe("导出失败");
                } else {
                    toast("已导出：" + finalSaved);
                    announceForAccessibilitySafe("导出成功");
                }
            });
        }, "apk-video-export").start();
    }

    /**
     * Both setMinHeight from TextView and setMinimumHeight from View are set, because each limits
     * the measured height. Together they keep a 48dp touch target. Removing the state list
     * animator drops the default press elevation, so the glass background stays flat.
     */
    private Button makeGlassButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setMinHeight(dp(48));
        b.setMinimumHeight(dp(48));
        b.setTextColor(textPriColor());
        setViewBg(b, GlassPanel.panelSoft(this, GlassPanel.RADIUS_BUTTON));
        b.setStateListAnimator(null);
        return b;
    }


    /**
     * The same as makeGlassButton but with the accent background and white text, used for the main
     * action in each row.
     */
    private Button makeGlassAccentButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setMinHeight(dp(48));
        b.setMinimumHeight(dp(48));
        b.setTextColor(0xFFFFFFFF);
        setViewBg(b, GlassPanel.accentButton(this, GlassPanel.RADIUS_BUTTON));
        b.setStateListAnimator(null);
        return b;
    }

    /**
     * Every caller runs on the UI thread. Any exception from the window or decor view is
     * swallowed, so a failed announcement never stops the scan, preview or export flow that called
     * it.
     */
    private void announceForAccessibilitySafe(CharSequence text) {
        try {
            getWindow().getDecorView().announceForAccessibility(text);
        } catch (Exception ignored) {
        }
    }
}
