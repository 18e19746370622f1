/*
 * Packages an installed app's base APK and split APKs on a worker thread, asks for a link
 * lifetime, uploads the package through CloudShareApi and shows the returned link as a QR code
 * that can be copied or saved to the gallery. Control runs start, then showUploadDays, then
 * doUpload, then showQr, each passing the CloudUploadPrep.Result or the link onward and returning
 * to the UI thread with runOnUiThread before touching dialogs. Quota is checked with UploadQuota
 * before uploading and consumed only after a successful upload. buildQrBitmap is public and
 * renders any text as a square black-on-white bitmap.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import io.nayuki.qrcodegen.QrCode;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class CloudQrShare {

    /**
     * ARGB colours for the dark dialog content; showQr applies TEXT, TEXT_TER and ACCENT.
     */
    private static final int BG = 0xFF0B0E14;
    private static final int CARD = 0xFF151A22;
    private static final int CARD_2 = 0xFF1E2530;
    private static final int BORDER = 0xFF394357;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int TEXT_SEC = 0xFFC2CAD8;
    private static final int TEXT_TER = 0xFF8B95A7;
    private static final int ACCENT = 0xFF7FB0FF;

    /**
     * Private constructor: the class only offers static methods.
     */
    private CloudQrShare() {}

    /** 入口：打包指定应用的安装包，上传到云端并生成二维码。 */
    public static void start(Activity a, String packageName, String label, int days) {
        // Null or empty input ends here with a toast, before any dialog or thread is created.
        if (a == null || packageName == null || packageName.isEmpty()) {
            Toast.makeText(a, "应用信息不完整", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            ProgressBar pb = new ProgressBar(a);
            // The wait dialog cannot be cancelled, so it stays until the worker dismisses it on
            // success or on failure.
            AlertDialog wait = new AlertDialog.Builder(a, R.style.YmAlertDialogDark)
                    .setTitle("正在准备安装包").setMessage("正在打包 " + label + "，请稍候…")
                    .setView(pb).setCancelable(false).create();
            wait.show();
            new Thread(() -> {
                // Limits are refreshed on this worker thread before packaging; a failure is
                // ignored and preparation continues.
                try { CloudShareApi.refreshLimitsSync(a); } catch (Throwable ignore) {}
                try {
                    PackageManager pm = a.getPackageManager();
                    PackageInfo info = pm.getPackageInfo(packageName, 0);
                    // Without applicationInfo the source path is empty, and the prepare step gets
                    // that empty string.
                    String sourceApk = info.applicationInfo == null ? "" : info.applicationInfo.sourceDir;
                    List<String> splitDirs = new ArrayList<>();
                    // splitSourceDirs is null for apps without split APKs, so the list then stays
                    // empty.
                    if (info.applicationInfo != null && info.applicationInfo.splitSourceDirs != null) {
                        for (String p : info.applicationInfo.splitSourceDirs) {
                            splitDirs.add(p);
                        }
                    }
                    // From API 28 on the long version code is used; older devices fall back to the
                    // int versionCode.
                    String desiredName = ExportNameUtil.build(a, packageName, label, info.versionName,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
                    final CloudUploadPrep.Result prepared = CloudUploadPrep.prepare(a, packageName, sourceApk, splitDirs, desiredName, 0);
                    // Dialogs may only be touched on the UI thread, so the result is handed over
                    // through runOnUiThread.
                    a.runOnUiThread(() -> {
                        try { wait.dismiss(); } catch (Throwable ignore) {}
                        showUploadDays(a, prepared, days);
                    });
                } catch (final Throwable t) {
                    a.runOnUiThread(() -> {
                        try { wait.dismiss(); } catch (Throwable ignore) {}
                        new AlertDialog.Builder(a, R.style.YmAlertDialogDark)
                                .setTitle("准备失败").setMessage("" + t.getMessage())
                                .setPositiveButton("知道了", null).show();
                    });
                }
            }, "ym-cloudqr-prepare").start();
        } catch (Throwable t) {
            // Catches failures while building the wait dialog or starting the thread; the worker
            // has its own handler.
            Toast.makeText(a, "无法开始：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the user pick a lifetime in days, where 0 means permanent, preselecting presetDays and
     * passing the choice to doUpload.
     */
    private static void showUploadDays(Activity a, CloudUploadPrep.Result prepared, int presetDays) {
        String[] items = {"长期有效（永久）", "3 天", "7 天", "30 天", "365 天"};
        int[] daysVals = {0, 3, 7, 30, 365};
        // A preset not in daysVals falls back to index 0 (permanent); for example, presetDays 7
        // selects index 2.
        int checkedIdx = 0;
        for (int i = 0; i < daysVals.length; i++) {
            if (daysVals[i] == presetDays) { checkedIdx = i; break; }
        }
        // A one-element array lets the change listener and the button lambda share a value they
        // can both update and read.
        final int[] chosen = new int[]{ daysVals[checkedIdx] };
        // 每个选项的无障碍描述。
        String[] accDesc = {
                "长期有效，永久保存不自动回收", "有效期 3 天，短期分享", "有效期 7 天，推荐",
                "有效期 30 天，长期保留", "有效期 365 天，一年"};
        final RadioButton[] btns = new RadioButton[items.length];
        RadioGroup rg = new RadioGroup(a);
        rg.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.length; i++) {
            RadioButton rb = new RadioButton(a);
            // Generated ids let rg.check() and the listener match a checked id back to its index.
            rb.setId(View.generateViewId());
            rb.setText(items[i]);
            // If A11y fails, the plain content description is still set.
            try { A11y.checked(rb, accDesc[i], i == checkedIdx); } catch (Throwable ignored) { rb.setContentDescription(accDesc[i]); }
            rg.addView(rb);
            btns[i] = rb;
        }
        // Checked before the listener is attached, so this initial selection does not run it;
        // chosen already holds the preset.
        rg.check(btns[checkedIdx].getId());
        // 切换选项时记录天数，并同步各选项的无障碍选中状态。
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            // Every button is visited so the accessibility checked state is refreshed for the old
            // and the new choice.
            for (int i = 0; i < btns.length; i++) {
                boolean sel = btns[i].getId() == checkedId;
                if (sel) chosen[0] = daysVals[i];
                try { A11y.checked(btns[i], accDesc[i], sel); } catch (Throwable ignored) {}
            }
        });
        LinearLayout holder = new LinearLayout(a);
        holder.setOrientation(LinearLayout.VERTICAL);
        int pad = ChatUi.dp(a, 18);
        holder.setPadding(pad, ChatUi.dp(a, 6), pad, 0);
        // A null prepared result leaves the file name out of the hint.
        String hintTxt = "上传 " + (prepared == null ? "" : prepared.name)
                + " 到云端，生成二维码。"
                + "\n请选择直链有效期（到期后自动失效）：";
        TextView hint = new TextView(a);
        hint.setText(hintTxt);
        hint.setTextSize(14);
        hint.setContentDescription(hintTxt);
        holder.addView(hint);
        holder.addView(rg);

        new AlertDialog.Builder(a, R.style.YmAlertDialogDark)
                .setTitle("二维码有效期")
                .setView(holder)
                .setPositiveButton("上传并生成二维码", (d, w) -> doUpload(a, prepared, chosen[0]))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Checks quota, uploads with progress, and on success records usage and shows the QR code;
     * failures lead to an upgrade dialog or an error dialog.
     */
    private static void doUpload(Activity a, CloudUploadPrep.Result prepared, int days) {
        // Also rejects a result whose file was removed after preparation.
        if (prepared == null || prepared.file == null || !prepared.file.isFile()) {
            Toast.makeText(a, "安装包未准备好", Toast.LENGTH_SHORT).show();
            return;
        }
        // 上传前检查额度，受限时弹升级弹窗而不直接上传。
        String block = UploadQuota.blockedReason(a, "cloud", prepared.file.length());
        // A non-null reason means the upload is blocked; the reason "size" selects the
        // size-related variant of the upgrade dialog.
        if (block != null) {
            ShareUpgradeDialog.show(a, "size".equals(block), prepared.file.length());
            return;
        }
        CloudAccountStore acc = new CloudAccountStore(a);
        // Credentials are read on the UI thread before the upload starts and are passed into it.
        final String jwt = acc.getToken();
        final String verifiedKey = new LocalMessageStore(a).getVerifiedKey();
        final String clientId = new LocalMessageStore(a).getClientId();
        final AlertDialog wait = new AlertDialog.Builder(a, R.style.YmAlertDialogDark)
                .setTitle("正在上传到云端").setMessage("上传中… 0%")
                .setCancelable(false).create();
        wait.show();
        // Both callbacks post to the UI thread before updating or dismissing the wait dialog.
        CloudShareApi.upload(prepared.file, prepared.name, days, clientId, prepared.mime, jwt, verifiedKey,
                pct -> a.runOnUiThread(() -> { try { wait.setMessage("上传中… " + pct + "%"); } catch (Throwable ignore) {} }),
                (ok, link, err) -> a.runOnUiThread(() -> {
                    try { wait.dismiss(); } catch (Throwable ignore) {}
                    if (!ok || link == null) {
                        // A null error becomes empty so the contains checks cannot throw; for
                        // example "HTTP 413" opens the upgrade dialog.
                        String e = (err == null ? "" : err);
                        // 错误为 HTTP 404、413 或含体积/额度相关词时，弹升级弹窗。
                        if (e.contains("404") || e.contains("413") || e.contains("超过") || e.contains("限制")
                                || e.contains("体积") || e.contains("MB") || e.contains("最大")) {
                            ShareUpgradeDialog.show(a, true, prepared.file.length());
                        } else {
                            new AlertDialog.Builder(a, R.style.YmAlertDialogDark)
                                    .setTitle("上传失败").setMessage("" + err)
                                    .setPositiveButton("知道了", null).show();
                        }
                        return;
                    }
                    // 上传成功：补全下载直链，再生成二维码。
                    String fullLink = CloudShareApi.ensureComplete(link.fullUrl);
                    // Usage is counted only here, after a link came back, so failed uploads do not
                    // use up quota.
                    UploadQuota.consume(a, UploadQuota.CHANNEL_CLOUD);
                    showQr(a, prepared.name, fullLink, days);
                }));
    }

    /** fullUrl：补全后的下载直链，二维码内容即为该 URL。 */
    private static void showQr(Activity a, String label, String fullUrl, int days) {
        // Builds a centred column with a title, the QR image, the tappable link and the lifetime
        // text.
        LinearLayout holder = new LinearLayout(a);
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.setPadding(dp(a, 20), dp(a, 12), dp(a, 20), dp(a, 8));
        holder.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView t = new TextView(a);
        t.setText("扫码下载：" + label);
        t.setTextColor(TEXT);
        t.setTextSize(16);
        t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        holder.addView(t);

        ImageView iv = new ImageView(a);
        int qrSize = dp(a, 240);
        // The bitmap is kept in a final local so the save button can write the same image.
        final Bitmap bmp = buildQrBitmap(fullUrl, qrSize);
        iv.setImageBitmap(bmp);
        // 二维码图片的无障碍描述。
        String qrDesc = "二维码，用微信、浏览器或其他设备扫描即可下载 " + label;
        iv.setContentDescription(qrDesc);
        // WRAP_CONTENT shows the bitmap at its own pixel size, which already equals 240dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(a, 12);
        iv.setLayoutParams(lp);
        holder.addView(iv);

        TextView link = new TextView(a);
        link.setText(fullUrl);
        link.setTextColor(ACCENT);
        link.setTextSize(11);
        link.setGravity(Gravity.CENTER);
        link.setPadding(dp(a, 8), dp(a, 10), dp(a, 8), 0);
        link.setOnClickListener(v -> copy(a, fullUrl));
        // 读出直链内容并提示点击复制（无障碍）。
        A11y.name(link, "下载直链，" + fullUrl + "，点击复制");
        holder.addView(link);

        TextView tips = new TextView(a);
        // days 0 reads as permanent, and any other value is shown as that number of days.
        tips.setText("有效期：" + (days == 0 ? "长期永久" : (days + " 天")) + "。用另一台设备扫描上面的二维码即可下载安装包。");
        tips.setTextColor(TEXT_TER);
        tips.setTextSize(12);
        tips.setGravity(Gravity.CENTER);
        tips.setPadding(0, dp(a, 8), 0, 0);
        holder.addView(tips);

        new AlertDialog.Builder(a, R.style.YmAlertDialogDark)
                .setTitle("云端二维码已生成")
                .setView(holder)
                .setPositiveButton("保存二维码到相册", (d, w) -> saveBitmap(a, bmp, label))
                .setNeutralButton("复制链接", (d, w) -> copy(a, fullUrl))
                .setNegativeButton("完成", null)
                .create().show();
    }

    /**
     * Puts the link on the clipboard as plain text; any failure is swallowed without a message.
     */
    private static void copy(Activity a, String link) {
        try {
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("下载地址", link));
            Toast.makeText(a, "下载直链已复制", Toast.LENGTH_SHORT).show();
        } catch (Throwable ignore) {}
    }

    /**
     * Inserts an image entry through MediaStore and writes the bitmap into it as PNG.
     */
    private static void saveBitmap(Activity a, Bitmap bmp, String label) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "生辰_云端二维码_" + label + ".png");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH exists only from API 29, so older devices save to the default images
            // location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/月明导出");
            }
            Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // A null Uri means the entry could not be created, so nothing is written.
            if (uri == null) { Toast.makeText(a, "保存失败", Toast.LENGTH_SHORT).show(); return; }
            // Try-with-resources closes the stream even when compress throws.
            try (OutputStream os = a.getContentResolver().openOutputStream(uri)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                if (os != null) { bmp.compress(Bitmap.CompressFormat.PNG, 100, os); }
            }
            Toast.makeText(a, "二维码已保存到相册", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(a, "保存失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ---- QR 位图 ----
    public static Bitmap buildQrBitmap(String text, int targetPx) {
        try {
            // MEDIUM error correction; text too long for any QR version throws and is caught
            // below.
            QrCode qr = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
            int size = qr.size;
            Bitmap bmp = Bitmap.createBitmap(targetPx, targetPx, Bitmap.Config.ARGB_8888);
            // The background starts white, so only dark modules need to be painted.
            bmp.eraseColor(0xFFFFFFFF);
            // A float cell size spreads the rounding across all modules, and a white border of
            // four modules is left on each side as the quiet zone. For example, targetPx 240 and
            // size 29 give a cell of about 6.49. Module 0 then covers pixels 25 to 31 and module 1
            // covers pixels 32 to 37, so widths vary between 6 and 7 pixels.
            float cell = (float) targetPx / (float) (size + 8);
            for (int y2 = 0; y2 < size; y2++) {
                // Row pixel bounds depend only on y2, so they are computed once per row.
                int y0 = (int) ((y2 + 4) * cell);
                int y1 = (int) ((y2 + 5) * cell);
                for (int x2 = 0; x2 < size; x2++) {
                    if (qr.getModule(x2, y2)) {
                        int x0 = (int) ((x2 + 4) * cell);
                        int x1 = (int) ((x2 + 5) * cell);
                        for (int yy = y0; yy < y1; yy++) {
                            for (int xx = x0; xx < x1; xx++) {
                                // Keeps setPixel inside the bitmap whatever the rounded cell
                                // bounds come to.
                                if (xx >= 0 && xx < targetPx && yy >= 0 && yy < targetPx) {
                                    bmp.setPixel(xx, yy, 0xFF000000);
                                }
                            }
                        }
                    }
                }
            }
            return bmp;
        } catch (Throwable t) {
            // Any encoding or bitmap failure yields null rather than an exception.
            return null;
        }
    }

    private static int dp(Activity a, int v) {
        // Truncates toward zero; for example, 240 at density 2.75 gives 660 pixels.
        return (int) (v * a.getResources().getDisplayMetrics().density);
    }
}
