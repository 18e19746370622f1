/*
 * Lets the user pick several images with the system picker, choose one of four operations and its
 * parameters, and then run the batch on a background thread. Picked URIs build up in picked, while
 * the task and parameter indexes sit in fields. refreshUi turns those fields into cycling buttons,
 * and start, process, quality and suffix read them during the run. Each image goes through
 * loadBitmap, then process, then is compressed to a file under the export folder, and a copy is
 * passed to MediaStoreSaver. The success and failure counts return to the UI thread and appear in
 * a dialog, or in an app-wide banner if the screen is gone.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** 图片批处理：选多张图 -> 选功能 -> 批量处理并保存到 星河导出/图片批处理。 */
public class ImageBatchActivity extends Activity {

    /**
     * Request code that onActivityResult checks, so results from other requests are ignored.
     */
    private static final int REQ_PICK = 4801;
    private static final String PUBLIC_DIR = "星河导出/图片批处理";
    /**
     * TASKS and TASK_DESC are parallel arrays indexed by task; the values 0 to 3 select the
     * branches in refreshUi, process, quality and suffix.
     */
    private static final String[] TASKS = {"批量压缩", "统一改尺寸", "批量转格式", "加文字水印"};
    private static final String[] TASK_DESC = {"按质量压缩多张图片，减小文件体积（原图不变）", "把所有图片按指定宽度等比缩放", "把多张图片统一转成 JPEG / PNG / WEBP", "给每张图片右下角加一行文字水印"};
    /**
     * Parameter tables, each cycled by its own index; the defaults qualityIdx 2 and widthIdx 1
     * give 80% and 1080 px.
     */
    private static final int[] QUALITY = {50, 65, 80, 90};
    private static final int[] WIDTHS = {720, 1080, 1280, 1920};
    private static final String[] FMTS = {"JPEG", "PNG", "WEBP"};
    /**
     * Order must match the switch in process: index 0 falls to the default (bottom right), 1 is
     * bottom left, 2 top right, 3 top left, 4 centre.
     */
    private static final String[] POS = {"右下角", "左下角", "右上角", "左上角", "居中"};

    private Button taskSwitchBtn;
    private LinearLayout paramBox;
    private TextView tvStatus, tvPicked;
    private ProgressDialog pd;

    /**
     * Each parameter index is kept when the task changes, so switching back to a task restores its
     * last setting.
     */
    private int task = 0, qualityIdx = 2, widthIdx = 1, fmtIdx = 0, posIdx = 0;
    private String watermarkText = "星河导出";
    private int wmSize = 36;
    /**
     * Grows with every picker result; only the clear button empties it.
     */
    private List<Uri> picked = new ArrayList<>();
    /**
     * Set by the worker thread on the first run and null until then, which openLast checks.
     */
    private String lastDir;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Wrapped so that a failure here keeps the default bar colour instead of aborting
        // onCreate.
        try { getWindow().setStatusBarColor(0xFF0B1020); } catch (Throwable _t) {}
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF0B1020);
        root.addView(topBar(), new LinearLayout.LayoutParams(-1, -2));
        ScrollView sv = new ScrollView(this); LinearLayout body = new LinearLayout(this); body.setOrientation(
                LinearLayout.VERTICAL); int pad = dp(14); body.setPadding(pad, dp(10), pad, dp(28)); sv.addView(body);
        // Zero height with weight 1 makes the scroll view fill all the height left below the top
        // bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        try { A11y.avoidStatusBar(this, root); } catch (Throwable _t) {}

        tvPicked = new TextView(this); tvPicked.setTextSize(14); tvPicked.setTextColor(0xFFE8EDFF);
        tvPicked.setText("尚未选择图片"); body.addView(tvPicked);
        body.addView(gap(dp(8)));

        LinearLayout pr = row();
        pr.addView(btn("选择图片（可多选）", 0xFF2563EB, () -> pick()), lp1());
        pr.addView(btn("清空", 0xFF475569, () -> { picked.clear(); tvPicked.setText("尚未选择图片"); setStatus("已清空"); }), lp1());
        body.addView(pr);

        body.addView(gap(dp(12)));
        // Choosing an item stores its index in task and rebuilds the parameter area to match.
        taskSwitchBtn = btn("", 0xFF7c3aed, () -> new AlertDialog.Builder(this).setTitle("选择功能").setItems(TASKS,
                (d, i) -> { task = i; refreshUi(); }).setNegativeButton("取消", null).show());
        body.addView(taskSwitchBtn, lpMatch());

        paramBox = new LinearLayout(this); paramBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(paramBox);

        body.addView(gap(dp(10)));
        tvStatus = new TextView(this); tvStatus.setTextSize(13); tvStatus.setTextColor(0xFF9FB0E0);
        tvStatus.setText("选好图片与参数后，点「开始处理」。原图不会修改，结果另存到 星河导出/图片批处理。"); body.addView(tvStatus);
        body.addView(gap(dp(12)));

        LinearLayout br = row();
        br.addView(btn("开始处理", 0xFF16a34a, () -> start()), lp1());
        br.addView(btn("打开结果目录", 0xFF334155, () -> openLast()), lp1());
        body.addView(br);

        TextView hint = new TextView(this);
        hint.setText("批量处理时请耐心等待，处理完会逐个保存到相册并显示结果。全程本机处理，不联网、不上传。");
        hint.setTextSize(11); hint.setTextColor(0xFF6B7A99); hint.setPadding(0, dp(10), 0, 0); body.addView(hint);

        // The switch button text and paramBox stay empty until this first refresh.
        refreshUi();
    }

    private LinearLayout topBar() {
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(
                Gravity.CENTER_VERTICAL); bar.setBackgroundColor(0xFF121A36); bar.setPadding(dp(12), dp(10),
                dp(12), dp(10));
        Button back = new Button(this); back.setText("返回"); back.setAllCaps(false); back.setTextSize(15); back.setTextColor(
                0xFF9FB0E0); back.setBackground(null); back.setMinimumHeight(0); back.setPadding(0, 0, dp(12), 0); back.setOnClickListener(
                v -> finish()); A11y.back(back); bar.addView(back);
        TextView t = new TextView(this); t.setText("图片批处理"); t.setTextSize(17); t.setTextColor(0xFFF2F6FF); t.setTypeface(
                Typeface.DEFAULT_BOLD); bar.addView(t, new LinearLayout.LayoutParams(0, -2, 1)); return bar;
    }

    /**
     * Rebuilds paramBox from scratch on each call. Each parameter button advances its index modulo
     * its table length and then calls refreshUi again so its label shows the new value; for
     * example, qualityIdx 3 becomes (3+1)%4 = 0, which is 50%.
     */
    private void refreshUi() {
        taskSwitchBtn.setText("当前功能：" + TASKS[task] + "（点此切换）");
        A11y.name(taskSwitchBtn, "当前功能，" + TASKS[task] + "，" + TASK_DESC[task] + "，点此切换");
        paramBox.removeAllViews(); paramBox.addView(sub(TASK_DESC[task]));
        if (task == 0) paramBox.addView(btn("压缩质量：" + QUALITY[qualityIdx] + "%（越高越清晰）", 0xFF1E293B, () -> { qualityIdx = (qualityIdx + 1) % QUALITY.length; refreshUi(); }), lpMatch());
        else if (task == 1) paramBox.addView(btn("目标宽度：" + WIDTHS[widthIdx] + " px（等比缩放）", 0xFF1E293B, () -> { widthIdx = (widthIdx + 1) % WIDTHS.length; refreshUi(); }), lpMatch());
        else if (task == 2) paramBox.addView(btn("输出格式：" + FMTS[fmtIdx] + "（点此切换）", 0xFF1E293B, () -> { fmtIdx = (fmtIdx + 1) % FMTS.length; refreshUi(); }), lpMatch());
        else if (task == 3) {
            paramBox.addView(btn("水印文字：" + watermarkText + "（点此编辑）", 0xFF1E293B, () -> editWatermark()), lpMatch());
            paramBox.addView(btn("水印位置：" + POS[posIdx] + "（点此切换）", 0xFF1E293B, () -> { posIdx = (posIdx + 1) % POS.length; refreshUi(); }), lpMatch());
            // Looks up wmSize's position in z and moves to the next entry. If the size is not
            // found, k stays 1 and the next size is 48; from 80 (k=4) it wraps to 24.
            paramBox.addView(btn("水印大小：" + wmSize + "（点此切换）", 0xFF1E293B, () -> { int[] z = {24, 36, 48, 64, 80}; int k = 1; for (int i = 0; i < 5; i++) if (z[i] == wmSize) k = i; wmSize = z[(k + 1) % 5]; refreshUi(); }), lpMatch());
        }
    }

    private void editWatermark() {
        final EditText et = new EditText(this); et.setInputType(android.text.InputType.TYPE_CLASS_TEXT); et.setText(watermarkText); et.setSelection(et.getText().length());
        new AlertDialog.Builder(this).setTitle("输入水印文字").setView(et).setPositiveButton("确定", (d, w) -> {
            // Blank input falls back to the default text, so the watermark is never empty.
            watermarkText = et.getText().toString().trim(); if (watermarkText.isEmpty()) watermarkText = "星河导出"; refreshUi(); }).setNegativeButton("取消", null).show();
    }

    private void pick() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // A failure to launch the chooser is reported in the status line instead of crashing.
        try { startActivityForResult(Intent.createChooser(i, "选择图片（可多选）"), REQ_PICK); } catch (Exception e) { setStatus("打不开文件选择器：" + e.getMessage()); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled picks and unrelated request codes leave the selection unchanged.
        if (req != REQ_PICK || res != Activity.RESULT_OK || data == null) return;
        List<Uri> got = new ArrayList<>();
        // A multi-select result arrives as ClipData; a single pick may arrive only in getData, so
        // ClipData is checked first.
        if (data.getClipData() != null) { int c = data.getClipData().getItemCount(); for (int i = 0; i < c; i++) got.add(data.getClipData().getItemAt(i).getUri()); }
        else if (data.getData() != null) got.add(data.getData());
        if (got.isEmpty()) return;
        // New URIs are appended rather than replacing the list, so an image picked twice is
        // processed twice.
        picked.addAll(got); tvPicked.setText("已选 " + picked.size() + " 张图片：" + namesBrief());
        A11y.name(tvPicked, "已选择 " + picked.size() + " 张图片"); setStatus("选好了。点「开始处理」。");
    }

    private String namesBrief() {
        // Shows at most three names joined by 、, with no separator after the last one shown; five
        // picks give "a、b、c 等".
        StringBuilder sb = new StringBuilder(); for (int i = 0; i < Math.min(3, picked.size()); i++) { sb.append(displayName(picked.get(i))).append(i < Math.min(3, picked.size()) - 1 ? "、" : ""); }
        if (picked.size() > 3) sb.append(" 等"); return sb.toString();
    }

    /* ---------------- 处理 ---------------- */
    private void start() {
        if (picked.isEmpty()) { toast("请先选择图片"); return; }
        showPd("正在处理 " + picked.size() + " 张图片…");
        final List<Uri> run = picked;
        new Thread(() -> {
            int ok = 0, fail = 0; File dir;
            try {
                // Output goes under the external storage root plus PUBLIC_DIR; lastDir records the
                // path for the result message and openLast.
                dir = new File(android.os.Environment.getExternalStorageDirectory(), PUBLIC_DIR);
                if (!dir.exists()) dir.mkdirs(); lastDir = dir.getAbsolutePath();
                // Tasks 0, 1 and 3 write JPEG; only task 2 uses fmtIdx to choose PNG or WEBP.
                String ext = ".jpg"; Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
                if (task == 2) { if (fmtIdx == 1) { fmt = Bitmap.CompressFormat.PNG; ext = ".png"; } else if (fmtIdx == 2) { fmt = Bitmap.CompressFormat.WEBP; ext = ".webp"; } }
                for (Uri uri : run) {
                    try {
                        // Each image has its own try, so a null decode, a null result or an
                        // exception counts one failure and the loop continues.
                        Bitmap in = loadBitmap(uri); if (in == null) { fail++; continue; }
                        Bitmap out = process(in); if (out == null) { fail++; continue; }
                        String base = stripExt(displayName(uri));
                        String outName = base + suffix() + ext;
                        File f = new File(dir, outName);
                        // On a name clash a millisecond timestamp is appended instead of
                        // overwriting. At quality 80, photo.jpg becomes photo_压缩80.jpg, and if
                        // that exists, photo_压缩80_<ms>.jpg.
                        if (f.exists()) f = new File(dir, base + suffix() + "_" + System.currentTimeMillis() + ext);
                        FileOutputStream fos = new FileOutputStream(f);
                        int q = quality();
                        out.compress(fmt, q, fos); fos.flush(); fos.close();
                        // 经 MediaStore 另存一份到相册
                        try { com.ixverix.dibeta.MediaStoreSaver.saveBitmap(ImageBatchActivity.this, out,
                                stripExt(outName), fmt, q,
                                "星河导出/图片批处理"); } catch (Throwable _t5) {}
                        // For tasks 0 and 2, process returns the input object itself, so out is
                        // recycled only when it is a different bitmap; this avoids recycling the
                        // same one twice.
                        if (out != in) out.recycle(); in.recycle(); ok++;
                    } catch (Throwable t) { fail++; }
                }
            } catch (Throwable t) { fail++; }
            final int fok = ok, ffail = fail;
            runOnUiThread(() -> {
                hidePd(); try { com.ixverix.dibeta.AutoCacheCleaner.onTaskDone(getApplicationContext(), "图片批处理"); } catch (Throwable _t8) {}
                String msg = "处理完成：成功 " + fok + " 张" + (ffail > 0 ? "，失败 " + ffail + " 张" : "") + "。\n保存到：" + lastDir;
                // If the screen was closed or recreated (e.g. rotated) meanwhile, its window is gone:
                // the result goes to the app-wide banner, shown on whichever page is on top.
                if (isFinishing() || isDestroyed()) { MessageHub.get().showAnyBanner("批处理结果", msg, null); return; }
                setStatus(msg); new AlertDialog.Builder(this).setTitle("批处理结果").setMessage(msg).setPositiveButton("知道了", null).show();
            });
        }, "imgbatch-run").start();
    }

    /** 按任务处理一张图。 */
    private Bitmap process(Bitmap in) {
        // Images no wider than the target are copied rather than returned as is, so out differs
        // from in and the caller recycles both. After loadBitmap, 4000×3000 becomes 3000×2250, and
        // a 1080 target gives sc = 0.36 and th = 810.
        if (task == 1) { // 统一改尺寸：按目标宽度等比缩放（不放大）
            int tw = WIDTHS[widthIdx]; if (in.getWidth() <= tw) return in.copy(in.getConfig() != null ? in.getConfig() : Bitmap.Config.ARGB_8888, false);
            float sc = (float) tw / in.getWidth(); int th = Math.max(1, Math.round(in.getHeight() * sc));
            return Bitmap.createScaledBitmap(in, tw, th, true);
        } else if (task == 3) { // 加文字水印
            // Draws on a mutable ARGB copy because a Canvas needs a mutable bitmap, and the input
            // is left untouched.
            Bitmap out = in.copy(Bitmap.Config.ARGB_8888, true); Canvas c = new Canvas(out);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(0xFFFFFFFF); p.setTextSize(wmSize);
            p.setShadowLayer(4, 2, 2, 0xFF000000); c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            android.graphics.Rect b = new android.graphics.Rect(); p.getTextBounds(watermarkText, 0, watermarkText.length(), b);
            // The padding uses integer halving with a floor of 12: size 36 gives 18 and size 24
            // gives 12.
            int w = out.getWidth(), h = out.getHeight(); float x, y, pad = Math.max(12, wmSize / 2);
            // drawText places the baseline at y, so bottom positions set the baseline pad above
            // the lower edge and top positions add the text height; the centre position puts the
            // baseline at h/2.
            switch (posIdx) {
                case 1: x = pad; y = h - pad; break;
                case 2: x = w - b.width() - pad; y = pad + b.height(); break;
                case 3: x = pad; y = pad + b.height(); break;
                case 4: x = (w - b.width()) / 2f; y = h / 2f; break;
                default: x = w - b.width() - pad; y = h - pad; break;
            }
            c.drawText(watermarkText, x, y, p); return out;
        } else return in; // 批量压缩 / 批量转格式：不改像素，只改质量/格式
    }

    /**
     * PNG is lossless and Bitmap.compress ignores its quality, so 100 is passed. Tasks 1 and 3
     * still use the current compression setting, 80% by default.
     */
    private int quality() { int q = QUALITY[qualityIdx]; if (task == 2 && fmtIdx == 1) q = 100; return q; }

    /**
     * Marks the operation and its parameter in the output name; for example, task 1 at width 1080
     * gives "_宽1080".
     */
    private String suffix() {
        if (task == 0) return "_压缩" + QUALITY[qualityIdx];
        if (task == 1) return "_宽" + WIDTHS[widthIdx];
        if (task == 2) return "_" + FMTS[fmtIdx];
        if (task == 3) return "_水印";
        return "_处理";
    }

    /**
     * Returns null when the stream cannot be opened or the data cannot be decoded, and start
     * counts both as failures.
     */
    private Bitmap loadBitmap(Uri uri) throws Exception {
        InputStream is = getContentResolver().openInputStream(uri); if (is == null) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeStream(is, null, opts); is.close();
        if (b == null) return null;
        // 解码后若过大，等比缩到 3000 以内
        if (b.getWidth() > 3000 || b.getHeight() > 3000) {
            // Scales so that the longer side becomes 3000: 6000×4000 gives s = 0.5 and 3000×2000.
            // The full-size decode is recycled once the smaller copy exists.
            float s = 3000f / Math.max(b.getWidth(), b.getHeight());
            Bitmap nb = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * s), Math.round(b.getHeight() * s), true);
            b.recycle(); return nb;
        }
        return b;
    }

    private void openLast() {
        if (lastDir == null) { toast("请先处理图片"); return; }
        // Builds a FileProvider URI with the authority packageName + ".fileprovider". Any
        // exception here, including an unconfigured path, falls back to a toast showing the
        // folder.
        try { Intent vi = new Intent(Intent.ACTION_VIEW); Uri u = androidx.core.content.FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", new File(lastDir)); vi.setDataAndType(u, "resource/folder");
            vi.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(Intent.createChooser(vi, "打开结果目录"));
        } catch (Exception e) { toast("无法直接打开目录，请用文件管理器访问：" + lastDir); }
    }

    private String displayName(Uri uri) {
        android.database.Cursor c = getContentResolver().query(uri, null, null, null, null);
        // Uses the provider's DISPLAY_NAME when a row and that column exist, and otherwise "图片".
        // The cursor is closed in finally on every path.
        try { if (c != null && c.moveToFirst()) { int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (i >= 0) return c.getString(i); } }
        finally { if (c != null) c.close(); } return "图片";
    }

    /**
     * Strips the extension only when the dot is not the first character, so ".cfg" stays whole,
     * and then replaces characters not allowed in file names with "_"; "a:b.png" becomes "a_b".
     */
    private static String stripExt(String name) { if (name == null) return "图片"; int i = name.lastIndexOf('.'); String b = i > 0 ? name.substring(0, i) : name; return b.replaceAll("[/\\\\:\"*?<>|]", "_"); }

    /**
     * Non-cancelable so the dialog stays up until hidePd runs after the worker finishes.
     */
    private void showPd(String m) { try { pd = new ProgressDialog(this); pd.setMessage(m); pd.setCancelable(false); pd.show(); } catch (Throwable _t2) {} }
    private void hidePd() { try { if (pd != null && pd.isShowing()) pd.dismiss(); } catch (Throwable _t3) {} }
    private void setStatus(String s) { if (tvStatus != null) { tvStatus.setText(s); A11y.name(tvStatus, "状态，" + s); } }

    /* ---------------- 小工具 ---------------- */
    private LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); return r; }
    /**
     * Zero width with weight 1 gives the buttons in a row equal widths, with 4dp between them.
     */
    private LinearLayout.LayoutParams lp1() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.rightMargin = dp(4); return lp; }
    private LinearLayout.LayoutParams lpMatch() { return new LinearLayout.LayoutParams(-1, -2); }
    private TextView sub(String s) { TextView t = new TextView(this); t.setText(s); t.setTextSize(13); t.setTextColor(0xFF9FB0E0); t.setPadding(0, dp(6), 0, dp(4)); t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return t; }
    /**
     * An empty TextView with a fixed height, used as a vertical spacer.
     */
    private TextView gap(int h) { TextView t = new TextView(this); t.setText(""); t.setLayoutParams(new LinearLayout.LayoutParams(-1, h)); return t; }
    private Button btn(String text, int color, Runnable act) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(0xFFFFFFFF);
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(8)); b.setBackground(d); b.setPadding(dp(8), dp(8), dp(8), dp(8));
        if (act != null) b.setOnClickListener(v -> act.run()); A11y.name(b, text); return b;
    }
    /**
     * Adding 0.5 rounds to the nearest pixel: at density 2.75, 14dp becomes 38.5 + 0.5, which is
     * 39 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable _t) {} }
    /**
     * Dismisses a progress dialog that is still showing so it is not left on a destroyed window.
     */
    @Override protected void onDestroy() { super.onDestroy(); hidePd(); }
}
