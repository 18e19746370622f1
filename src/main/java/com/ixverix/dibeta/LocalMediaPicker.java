/*
 * Lets the user pick existing local audio or video files, or delete them, from a dialog. show()
 * runs collect() on a background thread. collect() fills one list and one shared name|size key
 * set, first from a media store query and then from a depth-limited walk of several export
 * directories, so a file the store already listed is not added again by the walk. The sorted,
 * capped list is then shown on the UI thread as check boxes whose list indexes are tracked in
 * check order. Confirming passes the chosen URIs to the callback; deleting removes files on
 * another thread and reopens the picker to refresh.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 选择本机已有的音/视频作为伴奏素材。列出两类来源：
 * 1) 系统媒体库（MediaStore 中的音视频）；
 * 2) 月明导出目录下的文件（覆盖漏扫到的导出物）。
 *
 * <p>列表最多展示 300 项，可勾选后删除选中文件。</p>
 */
public final class LocalMediaPicker {

    private LocalMediaPicker() {}

    /** 选完素材后的回调（参数 = 选中素材的 Uri 列表，按选择顺序）。 */
    public interface Callback {
        /**
         * Called from the confirm button. The list is empty when nothing was checked, and its
         * entries follow the order in which the boxes were checked.
         */
        void onPicked(List<Uri> sources);
    }

    /**
     * One list row. uri is a content URI for store rows and a file URI for walked files. path is
     * empty when the store gave none, durMs is 0 when unknown, and inIxverix puts the row in the
     * first group of the sort.
     */
    private static final class Item {
        Uri uri;
        String name;
        String path;
        long size;
        long durMs;
        boolean inIxverix;
    }

    /** 总入口：异步收集素材，完成后弹对话框（视频 video=true / 音频 false；multiSel=true 可多选）。 */
    public static void show(final Activity activity, final boolean video,
                            final boolean multiSel, final Callback cb) {
        // Collection does file and content-provider I/O, so it runs off the UI thread; the dialog
        // has to be built on the UI thread, hence runOnUiThread.
        new Thread(() -> {
            List<Item> items = collect(activity, video);
            activity.runOnUiThread(() -> showDialog(activity, items, video, multiSel, cb));
        }, "local-media-picker").start();
    }

    /** 收集素材：系统媒体库 + 导出目录。 */
    private static List<Item> collect(Activity act, boolean video) {
        List<Item> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Order matters: the store is queried before the walk, so when both find the same name and
        // size, the content URI entry is kept and the file URI one is skipped.
        queryStore(act, video, out, seen);
        scanIxverix(act, video, out, seen);
        Collections.sort(out, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                // Flagged rows come first, and names compare case-insensitively within each group;
                // e.g. flagged "b.mp3" sorts before unflagged "A.mp3".
                if (a.inIxverix != b.inIxverix) return a.inIxverix ? -1 : 1;
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        // The cut happens after sorting, so flagged rows are the last to be dropped; the copy
        // keeps the result from being a view over the larger list.
        if (out.size() > 300) out = new ArrayList<>(out.subList(0, 300)); // 封顶 300
        return out;
    }

    /**
     * Appends store rows newest first by date added, skipping stale rows, unmatched extensions and
     * repeated name|size keys. A failure of the query itself is shown in a long toast on the UI
     * thread, and rows added before the failure stay in out.
     */
    private static void queryStore(Activity act, boolean video, List<Item> out,
                                   Set<String> seen) {
        try {
            ContentResolver cr = act.getContentResolver();
            Uri base = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] proj = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DURATION};
            // 不加筛选条件，列出全部条目，再按扩展名过滤
            String sel = null;
            Cursor c = cr.query(base, proj, sel, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (c != null) {
                // getColumnIndex gives -1 for a missing column, so each read below falls back: id
                // -1 (row skipped), a null name or path, or a size and duration of 0.
                int iId = c.getColumnIndex(MediaStore.MediaColumns._ID);
                int iName = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                int iData = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                int iSize = c.getColumnIndex(MediaStore.MediaColumns.SIZE);
                int iDur = c.getColumnIndex(MediaStore.MediaColumns.DURATION);
                while (c.moveToNext()) {
                    // A bad row is dropped by this inner catch, so one failed read does not end
                    // the loop.
                    try {
                        long id = iId >= 0 ? c.getLong(iId) : -1;
                        if (id < 0) continue;
                        String name = iName >= 0 ? c.getString(iName) : null;
                        String path = iData >= 0 ? c.getString(iData) : null;
                        // 过滤已删除的残留记录：DATA 是真实路径(非 content://)且文件已不在 → 跳过
                        if (path != null && !path.startsWith("content://")
                                && !new java.io.File(path).exists()) continue;
                        // Without a display name, the file name from the path is used. With
                        // neither, the row cannot be named or checked by extension and is dropped.
                        if (name == null || name.trim().isEmpty()) {
                            if (path == null) continue;
                            name = new File(path).getName();
                        }
                        if (!isMedia(name, video)) continue;
                        long size = iSize >= 0 ? c.getLong(iSize) : 0;
                        long dur = iDur >= 0 ? c.getLong(iDur) : 0;
                        // Duplicates are judged only by name and byte size, so two different files
                        // sharing both count as one; e.g. a second song.mp3|4096 is skipped.
                        String key = name + "|" + size;
                        if (seen.contains(key)) continue;
                        seen.add(key);
                        Item it = new Item();
                        // The row id appended to the table URI gives a content URI, which the
                        // confirm button passes on and the delete path can hand to the resolver.
                        it.uri = ContentUris.withAppendedId(base, id);
                        it.name = name;
                        it.path = path == null ? "" : path;
                        it.size = size;
                        it.durMs = dur;
                        // Flagged when the path contains the export folder name or starts with the
                        // directory ExportDirs.root returns.
                        it.inIxverix = path != null && (path.contains("月明导出")
                                || path.startsWith(ExportDirs.root(act).getAbsolutePath()));
                        try { out.add(it); }
                        catch (Throwable ex) {}
                    } catch (Throwable ignore) {}
                }
                c.close();
            }
        } catch (Throwable e) {
            act.runOnUiThread(() -> Toast.makeText(act, "读取系统媒体库失败：" + e,
                    Toast.LENGTH_LONG).show());
        }
    }

    /** 扫月明导出目录，兜底漏掉的文件（匹配已收集项则跳过）。 */
    private static void scanIxverix(Activity act, boolean video, List<Item> out,
                                    Set<String> seen) {
        // Each candidate directory is walked in turn, and walk rejects absent ones. A failure
        // anywhere ends the scan silently and keeps the rows already added.
        try {
            File sd = Environment.getExternalStorageDirectory();
            List<File> dirs = new ArrayList<>();
            File rootDir = ExportDirs.root(act);
            // rootDir may coincide with one of the fixed folders below; the shared seen set stops
            // such an overlap from listing a file twice.
            if (rootDir != null) dirs.add(rootDir);
            dirs.add(new File(sd, "月明导出"));
            dirs.add(new File(sd, "Music/月明导出"));
            dirs.add(new File(sd, "Music/月明导出音视频"));
            dirs.add(new File(sd, "月明导出音视频"));
            dirs.add(new File(sd, "音乐拼歌"));
            for (File d : dirs) walk(d, video, out, seen, 0);
        } catch (Throwable e) {}
    }

    /**
     * Depth-first scan. The start directory is depth 0 and subfolders are entered down to depth 3,
     * so files up to four directory levels deep are listed. Walked files get a file URI and no
     * duration, and are always flagged.
     */
    private static void walk(File f, boolean video, List<Item> out, Set<String> seen, int depth) {
        if (f == null || !f.exists() || !f.isDirectory() || depth > 3) return;
        File[] kids = f.listFiles();
        // listFiles returns null on an I/O error or denied access, and that directory is then
        // skipped.
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) { walk(k, video, out, seen, depth + 1); continue; }
            if (!isMedia(k.getName(), video)) continue;
            try {
                String name = k.getName();
                // The file length forms the key together with the name, so it is compared against
                // the store's SIZE values recorded earlier in the shared set.
                long size = k.length();
                String key = name + "|" + size;
                if (seen.contains(key)) continue;
                seen.add(key);
                Item it = new Item();
                it.uri = Uri.fromFile(k);
                it.name = name;
                it.path = k.getAbsolutePath();
                it.size = size;
                it.durMs = 0;
                it.inIxverix = true;
                out.add(it);
            } catch (Throwable ignore) {}
        }
    }

    /** 按扩展名判类型：视频扩展 vs 音频扩展。 */
    private static boolean isMedia(String name, boolean video) {
        if (name == null) return false;
        // A fixed locale keeps lowercasing independent of the device language, so "CLIP.MP4"
        // matches ".mp4".
        String n = name.toLowerCase(Locale.US);
        if (video) {
            return n.endsWith(".mp4") || n.endsWith(".mkv") || n.endsWith(".mov")
                    || n.endsWith(".avi") || n.endsWith(".webm") || n.endsWith(".3gp");
        }
        return n.endsWith(".mp3") || n.endsWith(".m4a") || n.endsWith(".wav")
                || n.endsWith(".aac") || n.endsWith(".flac") || n.endsWith(".ogg")
                || n.endsWith(".opus");
    }

    private static void showDialog(Activity act, List<Item> items, boolean video,
                                   boolean multiSel, Callback cb) {
        ScrollView sv = new ScrollView(act);
        LinearLayout ll = new LinearLayout(act);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Converts 12 dp to pixels, e.g. 36 px at density 3.0.
        int p = (int) (12 * act.getResources().getDisplayMetrics().density);
        ll.setPadding(p, p, p, p);

        // With no items, only a hint is shown. The buttons stay, and confirm then delivers an
        // empty list.
        if (items.isEmpty()) {
            TextView tip = new TextView(act);
            tip.setText("本机没有找到" + (video ? "视频" : "音频") + "文件。\n"
                    + "请确认文件在系统文件管理器的「最近 / 音乐」里能看到，再回来选择。");
            tip.setTextColor(0xFFE8EDFF);
            tip.setTextSize(14);
            ll.addView(tip, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // selected holds list indexes in check order, and boxes uses the same indexes, so a box
        // can be unchecked by its index.
        final List<Integer> selected = new ArrayList<>();
        final List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            final Item it = items.get(i);
            final int idx = i;
            String tag = it.inIxverix ? "月明导出" + " · " : "";
            String line = (i + 1) + ". " + it.name
                    + "\n   " + tag + formatSize(it.size)
                    + (it.durMs > 0 ? "　" + formatDur(it.durMs) : "")
                    + (it.path.isEmpty() ? "" : "\n   " + it.path);
            final CheckBox cb2 = new CheckBox(act);
            boxes.add(cb2);
            cb2.setText(line);
            cb2.setTextColor(0xFFE8EDFF);
            cb2.setTextSize(13.5f);
            A11y.name(cb2, line);
            cb2.setOnCheckedChangeListener((btn, ck) -> {
                if (ck) {
                    if (!multiSel) {
                        // In single-select mode the earlier boxes are unchecked first. Unchecking
                        // fires this listener with false, which removes their indexes, so a copy
                        // is iterated and the list is cleared afterwards.
                        for (int j : new ArrayList<>(selected)) if (j >= 0 && j < boxes.size()) boxes.get(j).setChecked(false);
                        selected.clear();
                    }
                    selected.add(idx);
                } else selected.remove(Integer.valueOf(idx));
            });
            ll.addView(cb2, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        sv.addView(ll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Both button handlers capture this alias and read the selection at click time.
        final List<Integer> sel = selected; // 当前勾选（删后据此重开刷新）
        new AlertDialog.Builder(act)
                .setTitle("选择本机" + (video ? "视频" : "音频")
                        + (multiSel ? "（可多选）" : "（选一个，逐个加）") + "　共 " + items.size() + " 个")
                .setView(sv)
                .setNegativeButton("取消", null)
                .setNeutralButton("删除选中文件", (d, w) -> {
                    // A dialog button press dismisses the dialog, so with nothing checked the
                    // picker is reopened with the same settings and gathers the list anew.
                    if (sel.isEmpty()) {
                        Toast.makeText(act, "请先勾选要删除的文件", Toast.LENGTH_SHORT).show();
                        show(act, video, multiSel, cb);  // 没选则重开，保留场景
                        return;
                    }
                    // The indexes are copied before leaving the UI thread, so the worker reads a
                    // fixed list.
                    final List<Integer> del = new ArrayList<>(sel);
                    new Thread(() -> {
                        List<String> dirs = new ArrayList<>();
                        int ok = 0;
                        for (int idx : del) {
                            if (idx < 0 || idx >= items.size()) continue;
                            Item it = items.get(idx);
                            try {
                                boolean removed = false;
                                // A real path is deleted on disk first; content paths and missing
                                // files fall through to the resolver.
                                if (it.path != null && !it.path.isEmpty() && !it.path.startsWith("content://")) {
                                    File f = new File(it.path);
                                    if (f.exists()) { removed = f.delete(); }
                                }
                                // 直删不成就按 uri 从 MediaStore 删
                                if (!removed && it.uri != null && "content".equals(it.uri.getScheme())) {
                                    if (act.getContentResolver().delete(it.uri, null, null) > 0) {
                                        removed = true;
                                    }
                                }
                                // A file that neither step removed is not counted and not passed
                                // on, so the count shown later covers only removed files.
                                if (!removed) continue;
                                ok++;
                                // Despite its name, this list collects the removed file paths, and
                                // the media scanner is asked to rescan them.
                                if (it.path != null && !it.path.isEmpty()) dirs.add(it.path);
                                // 删媒体文件同步删对应的作品记录
                                WorksRegistry.remove(act, it.path);
                            } catch (Throwable e) {
                                // A failure shows its own toast for that item, then the loop moves
                                // on to the next index.
                                act.runOnUiThread(() -> Toast.makeText(act,
                                        "删除失败：" + it.name + "（" + e + "）",
                                        Toast.LENGTH_LONG).show());
                            }
                        }
                        if (!dirs.isEmpty()) {
                            try {
                                MediaScannerConnection.scanFile(act,
                                        dirs.toArray(new String[0]), null, null);
                            } catch (Throwable e) {}
                        }
                        final int fok = ok;
                        act.runOnUiThread(() -> {
                            Toast.makeText(act, "已删除 " + fok + " 个文件，历史记录已同步",
                                    Toast.LENGTH_SHORT).show();
                            // Reopening runs collect again, so store rows whose files are gone are
                            // filtered out of the new list.
                            show(act, video, multiSel, cb); // 重开刷新
                        });
                    }, "local-media-delete").start();
                })
                .setPositiveButton("确定", (d, w) -> {
                    List<Uri> uris = new ArrayList<>();
                    // Indexes map back to URIs in check order, and out-of-range ones are skipped.
                    for (int i : sel) if (i >= 0 && i < items.size()) uris.add(items.get(i).uri);
                    if (cb != null) cb.onPicked(uris);
                })
                .show();
    }

    /**
     * Non-positive sizes print nothing. Below 1 MiB it shows whole KB, otherwise MB with one
     * decimal; e.g. 1536 gives "2 KB" because 1.5 rounds up, and 5,242,880 gives "5.0 MB".
     */
    private static String formatSize(long b) {
        if (b <= 0) return "";
        if (b < 1024 * 1024) return String.format(Locale.CHINA, "%.0f KB", b / 1024.0);
        return String.format(Locale.CHINA, "%.1f MB", b / 1024.0 / 1024.0);
    }

    private static String formatDur(long ms) {
        // Only whole seconds count, and minutes are not carried into hours; e.g. 3,725,000 ms is
        // 3725 s, which prints "62:05".
        long s = ms / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", s / 60, s % 60);
    }
}
