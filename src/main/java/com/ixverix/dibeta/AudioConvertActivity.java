/*
 * Converts audio files into one or more target formats, then offers to share the results or
 * convert them again. Input comes from the preset_files intent extra, from the document picker, or
 * from the archive folder. showAudioConverterWithFiles collects target formats and starts
 * doAudioConversion or doAudioConversionMulti, which run a worker thread that sends each item
 * through transcodeAudio. transcodeAudio tries MediaEngine first; otherwise it decodes to a raw
 * 16-bit PCM temp file, resamples or remixes that file in place, and writes WAV or encodes with
 * MediaCodec. sampleRateMode, channelMode and batchDowngraded are shared between the dialogs and
 * the worker, results return through the main-looper handler, and a TaskProgress dialog holds the
 * cancel flag the worker polls.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 音频格式转换：优先使用 MediaEngine，不可用或失败时降级到 MediaExtractor+MediaCodec。
 */
public class AudioConvertActivity extends Activity {

    /**
     * Request code for the document picker. onActivityResult handles only results that carry this
     * code, so both picker options in showAudioSourceDialog must start with it.
     */
    private static final int REQ_AUDIO_PICK = 9002;

    /**
     * Log tag passed to logMsg by the conversion and transcoding code; fallbackExportDir logs
     * under its own tag instead.
     */
    private static final String TAG = "AudioConvert";

    // 音频格式转换映射表
    private static final String[] AUDIO_CONVERT_FORMATS = {"", "WAV", "FLAC", "OGG", "", "", "OPUS"};
    private static final String[] AUDIO_CONVERT_MIME = {"audio/mpeg", "audio/wav", "audio/flac", "audio/ogg", "audio/aac", "audio/mp4", "audio/opus"};

    private static final String AUDIO_ARCHIVE_DIR = "";

    private static final int WRAP = -2; // MATCH_PARENT/WRAP_CONTENT 替代常量

    private static final int MATCH = -1;

    /**
     * Conflict policy for an output name that already exists, read by both conversion loops. 0
     * picks a numbered free name. 1 does the same unless fileConflictNoRemind is set. Any other
     * value keeps the name, so the existing file is overwritten when the output stream opens.
     */
    private int fileConflictMode = 0;
    private boolean fileConflictNoRemind = false;

    /**
     * Chooses which value of each colour pair the colour helpers return. The helpers read it on
     * every call, but views that were already styled keep the colours they were given.
     */
    private boolean darkMode = true;
    /**
     * Gates only playTaskCompleteSound; vibrateClick and playClickSound do not check it.
     */
    private boolean soundEffectEnabled = true;
    private boolean emojiFilterEnabled = true;
    private String exportPath = "";
    /**
     * Index into the sample-rate labels: 0 keeps the source rate, 1 forces 44100 Hz and 2 forces
     * 48000 Hz, as mapped in transcodeAudio. The button cycles it modulo 3, and the value carries
     * over to later converter dialogs in this activity instance.
     */
    private int sampleRateMode = 0;
    /**
     * Index into the channel labels: 0 keeps the source channel count, 1 forces mono and 2 forces
     * stereo. It is cycled like sampleRateMode and read on the worker thread while a batch
     * converts.
     */
    private int channelMode = 0;

    /**
     * Bound to the main looper so worker threads can post progress updates, toasts and result
     * dialogs. The delayed cleanup of share folders also runs through it, without a thread of its
     * own.
     */
    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Set by transcodeAudio on the worker thread when an encoder fails mid-run and WAV data is
     * written instead. It is volatile so the result callback on the main thread sees that write.
     * Each batch clears it before its thread starts, so the warning reflects only the current
     * batch.
     */
    private volatile boolean batchDowngraded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 确保 AlertDialog 使用项目统一主题
        try { getTheme().applyStyle(R.style.YmDialogOverlay, true); } catch (Throwable ignored) {}
        // 直接从意图获取预选文件
        java.util.ArrayList<String> preset = getIntent().getStringArrayListExtra("preset_files");
        // Preset paths bypass the main menu. An entry is kept only if it names an existing,
        // non-empty regular file, and null entries are skipped. If no entry survives, control
        // falls through to the main menu rather than opening an empty converter.
        if (preset != null && !preset.isEmpty()) {
            java.util.List<File> files = new java.util.ArrayList<>();
            java.util.List<String> names = new java.util.ArrayList<>();
            for (String p : preset) {
                if (p == null) continue;
                File f = new File(p);
                if (f.exists() && f.isFile() && f.length() > 0) {
                    files.add(f);
                    names.add(f.getName());
                }
            }
            if (!files.isEmpty()) {
                showAudioConverterWithFiles(files, names);
                // Returning here keeps the main menu from also being shown on top of the
                // converter.
                return;
            }
        }
        showAudioConverter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_AUDIO_PICK && resultCode == RESULT_OK && data != null) {
            List<File> files = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // A multi-select result arrives as ClipData and a single pick only as getData. Each
            // URI is copied into the cache because the converters work on File paths. A URI whose
            // copy fails is dropped from both lists together, so files and names stay aligned by
            // index.
            if (data.getClipData() != null) {
                int cnt = data.getClipData().getItemCount();
                for (int i = 0; i < cnt; i++) {
                    android.net.Uri uri = data.getClipData().getItemAt(i).getUri();
                    File f = copyUriToTemp(uri);
                    if (f != null) { files.add(f); names.add(f.getName()); }
                }
            } else if (data.getData() != null) {
                File f = copyUriToTemp(data.getData());
                if (f != null) { files.add(f); names.add(f.getName()); }
            }
            // When every copy failed, nothing opens and no message is shown.
            if (!files.isEmpty()) showAudioConverterWithFiles(files, names);
        }
    }

    /** 程序音频存档目录 */
    private File getAudioArchiveDir() {
        // The archive folder is resolved under the current export directory on each call, so
        // changing exportPath moves it. A failed mkdirs is not reported; listFiles on that
        // directory then returns null, which both callers treat as an empty result.
        File dir = new File(getExportDir(), AUDIO_ARCHIVE_DIR);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private void showAudioSourceDialog() {
        String[] options = {"系统原生文件选择", "系统标准文件管理"};
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("选择音频来源");
        // Both options launch ACTION_OPEN_DOCUMENT for audio with multi-select enabled, and both
        // results arrive in onActivityResult under REQ_AUDIO_PICK. The first option wraps the
        // intent in a chooser; the second starts it directly.
        ab.setItems(options, (d, i) -> {
            if (i == 0) {
                // 原生多选
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("audio/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(intent, "选择音频文件"), REQ_AUDIO_PICK);
            } else {
                // 标准文件选择 - 使用原生文件选择器
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, REQ_AUDIO_PICK);
            }
        });
        ab.setNegativeButton("", null);
        AlertDialog dlg = ab.show();
        // styleDialogButtons is called after show() because the dialog's buttons and list view
        // exist only once the dialog is shown.
        styleDialogButtons(dlg);
    }

    private void showAudioConverter() {
        // 四个入口：导入音频 / 从手机提取 / 从应用提取 / 浏览存档
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(dp(20), dp(12), dp(20), dp(12));

        // 1. 导入音频来源
        ll.addView(makeActionBtn("", "", this::showAudioSourceDialog));

        // 2. 从手机系统提取
        ll.addView(makeActionBtn("", "从手机系统中提取所有内置铃声、通知音和闹钟音", () -> {
            try {
                startActivity(new Intent(this, RingtoneStudioActivity.class));
            } catch (Throwable t) {
                toast("无法打开系统铃声");
            }
        }));

        // 3. 从应用中提取
        ll.addView(makeActionBtn("", "从应用中提取缓存的音频文件", () -> showArchiveAudioList()));

        // 4. 浏览铃声存档
        ll.addView(makeActionBtn("", "浏览所有已提取的铃声存档", () ->
            showArchiveAudioListFromDirs(new File[]{getAudioArchiveDir()})));

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("");
        ab.setView(ll);
        BackBar.add(this, ll);
        AlertDialog root = ab.show();
        fullScrim(root);
        styleDialogButtons(root);
        // Cancelling the main menu finishes the activity, since that dialog is the activity's only
        // content when no files were preset.
        root.setOnCancelListener(d -> finishConvertSafely());
    }

    private void finishConvertSafely() {
        // The isFinishing guard keeps a cancel that arrives during finishing from calling finish()
        // again; any throwable from finish() is swallowed.
        if (!isFinishing()) { try { finish(); } catch (Throwable ignored) {} }
    }

    /**
     * 向转换队列添加文件。
     * @param file 要添加的文件
     * @param files 目标文件列表
     * @param names 目标文件名列表
     * @param onDone 添加完成后的回调
     */
    private void addFileToSelection(File file, List<File> files, List<String> names, Runnable onDone) {
        // The file and its name are appended together so index i in files and names refers to the
        // same file, as the converters read the two lists in parallel. onDone runs synchronously
        // after the append.
        files.add(file);
        names.add(file.getName());
        onDone.run();
    }

    /**
     * 向转换队列批量添加文件。
     */
    private void addFilesToSelection(List<File> selFiles, List<File> files, List<String> names, Runnable onDone) {
        // Batch form of addFileToSelection: each name is taken from its File. onDone runs once
        // after the whole list, even when selFiles is empty.
        for (File f : selFiles) {
            files.add(f);
            names.add(f.getName());
        }
        onDone.run();
    }

    private void showArchiveAudioList() {
        File dir = getAudioArchiveDir();
        File[] files = dir.listFiles(f -> {
            String l = f.getName().toLowerCase();
            return f.isFile() && (l.endsWith("") || l.endsWith(".ogg")
                || l.endsWith(".wav") || l.endsWith("")
                || l.endsWith("") || l.endsWith(".flac")
                || l.endsWith(".opus") || l.endsWith(".mid")
                || l.endsWith(".midi") || l.endsWith(""));
        });
        // A null listing means the directory is missing or unreadable; it gets the same toast as
        // an empty archive.
        if (files == null || files.length == 0) {
            toast("程序音频存档为空，请先从应用中提取音频");
            return;
        }
        showAudioFilePicker(files, "");
    }

    private void showArchiveAudioListFromDirs(File[] dirs) {
        // Files from all given directories are merged into one list in directory order. A
        // directory whose listing returns null is skipped instead of stopping the scan.
        List<File> all = new ArrayList<>();
        for (File dir : dirs) {
            File[] files = dir.listFiles(f -> {
                String l = f.getName().toLowerCase();
                return f.isFile() && (l.endsWith("") || l.endsWith(".ogg")
                    || l.endsWith(".wav") || l.endsWith("")
                    || l.endsWith("") || l.endsWith(".flac")
                    || l.endsWith(".opus") || l.endsWith(".mid")
                    || l.endsWith(".midi") || l.endsWith(""));
            });
            if (files != null) for (File f : files) all.add(f);
        }
        if (all.isEmpty()) { toast("未找到音频文件"); return; }
        showAudioFilePicker(all.toArray(new File[0]), "");
    }

    private void showAudioFilePicker(File[] files, String hint) {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = files[i].getName();

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(dp(20), dp(12), dp(20), dp(12));

        // Selection state lives in checked, indexed like files and names, and not in the
        // ListView's own choice state. getView reads it to colour each row, so every change to
        // checked is followed by notifyDataSetChanged.
        boolean[] checked = new boolean[files.length];
        List<File> selFiles = new ArrayList<>();
        List<String> selNames = new ArrayList<>();

        // 全选/取消全选操作栏
        LinearLayout selBar = new LinearLayout(this);
        selBar.setOrientation(LinearLayout.HORIZONTAL);
        selBar.setPadding(0, 0, 0, dp(8));

        TextView btnSelectAll = new TextView(this);
        btnSelectAll.setText("");
        btnSelectAll.setTextSize(14);
        btnSelectAll.setTextColor(accentColor());
        btnSelectAll.setPadding(0, dp(4), dp(16), dp(4));
        btnSelectAll.setClickable(true);
        btnSelectAll.setFocusable(true);
        btnSelectAll.setContentDescription("全选所有音频文件");
        selBar.addView(btnSelectAll);

        TextView btnDeselectAll = new TextView(this);
        btnDeselectAll.setText("");
        btnDeselectAll.setTextSize(14);
        btnDeselectAll.setTextColor(secondaryTextColor());
        btnDeselectAll.setPadding(0, dp(4), 0, dp(4));
        btnDeselectAll.setClickable(true);
        btnDeselectAll.setFocusable(true);
        btnDeselectAll.setContentDescription("取消全选所有音频文件");
        selBar.addView(btnDeselectAll);

        ll.addView(selBar);

        ListView lv = new ListView(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int pos, View cv, ViewGroup p) {
                // Colour and accessibility state are reapplied on every bind, because a recycled
                // row view would otherwise keep the colours of the row it last showed.
                TextView tv = (TextView) super.getView(pos, cv, p);
                tv.setTextColor(checked[pos] ? accentColor() : primaryTextColor());
                tv.setTextSize(14);
                tv.setPadding(dp(12), dp(8), dp(12), dp(8));
                A11y.selected(tv, names[pos], checked[pos]);
                return tv;
            }
        };
        lv.setAdapter(adapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ll.addView(lv, new LinearLayout.LayoutParams(MATCH, 0, 1));

        // 全选/取消全选按钮事件
        btnSelectAll.setOnClickListener(v -> {
            vibrateClick(); playClickSound();
            for (int i = 0; i < checked.length; i++) checked[i] = true;
            adapter.notifyDataSetChanged();
        });
        btnDeselectAll.setOnClickListener(v -> {
            vibrateClick(); playClickSound();
            for (int i = 0; i < checked.length; i++) checked[i] = false;
            adapter.notifyDataSetChanged();
        });

        lv.setOnItemClickListener((p, v, pos, id) -> {
            checked[pos] = !checked[pos];
            adapter.notifyDataSetChanged();
        });

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(hint + " (" + files.length + "")
          .setView(ll)
          .setPositiveButton("添加到转换列表", wrapClickListener((d, i) -> {
              // The selection is collected only when the positive button is pressed, in file
              // order. An empty selection shows a toast, but the dialog still closes, because the
              // builder's button handling dismisses it after the click.
              for (int j = 0; j < checked.length; j++) {
                  if (checked[j]) { selFiles.add(files[j]); selNames.add(files[j].getName()); }
              }
              if (selFiles.isEmpty()) { toast("未选择任何文件"); return; }
              // 将选中文件作为转换源
              showAudioConverterWithFiles(selFiles, selNames);
          }))
          .setNegativeButton("", wrapClickListener(null));
        AlertDialog dlg = ab.show();
        styleDialogButtons(dlg);
    }

    private void showAudioConverterWithFiles(List<File> files, List<String> names) {
        // 动态检测编码能力，与全部格式合并显示
        List<String> encodableFormats = getAvailableEncoderFormats();
        // The list starts with the formats that have an encoder and then appends every entry of
        // AudioConverter.ALL_FORMATS. The LinkedHashSet keeps first-seen order and drops
        // duplicates: an encodable list [FLAC, OGG] merged with [WAV, FLAC] gives [FLAC, OGG,
        // WAV]. The comparison is case-sensitive, so one format spelled in two cases would appear
        // twice.
        java.util.Set<String> seen = new java.util.LinkedHashSet<>(encodableFormats);
        for (String f : AudioConverter.ALL_FORMATS) seen.add(f);
        String[] allFormats = seen.toArray(new String[0]);
        String[] displayFormats = new String[allFormats.length];
        for (int i = 0; i < allFormats.length; i++) {
            String fmt = allFormats[i];
            // displayFormats adds the encoder marker for display only. Index i in allFormats,
            // displayFormats and checkedFormats always refers to the same format.
            boolean hasEncoder = encodableFormats.contains(fmt);
            displayFormats[i] = fmt + (hasEncoder ? "" : "");
        }
        final String[] finalAllFormats = allFormats;

        // One flag per grid cell, indexed like allFormats. The grid click toggles a flag, the
        // select-all button rewrites all of them, and doConvert reads them to build the target
        // list.
        boolean[] checkedFormats = new boolean[allFormats.length];

        // 主布局
        LinearLayout mainLl = new LinearLayout(this);
        mainLl.setOrientation(LinearLayout.VERTICAL);
        mainLl.setPadding(dp(20), dp(12), dp(20), dp(12));

        TextView tvSelected = new TextView(this);
        tvSelected.setText("" + files.size() + "");
        tvSelected.setTextSize(14);
        tvSelected.setTextColor(primaryTextColor());
        tvSelected.setPadding(0, 0, 0, dp(8));
        mainLl.addView(tvSelected);

        // 显示前5个文件名预览
        StringBuilder preview = new StringBuilder();
        // Only the first five names are previewed; a longer list gets its total count appended
        // after them.
        for (int i = 0; i < Math.min(files.size(), 5); i++) {
            preview.append("  ").append(names.get(i)).append("");
        }
        if (files.size() > 5) preview.append("").append(files.size()).append("");
        TextView tvPreview = new TextView(this);
        tvPreview.setText(preview.toString().trim());
        tvPreview.setTextSize(13);
        tvPreview.setTextColor(tertiaryTextColor());
        tvPreview.setPadding(dp(8), dp(6), dp(8), dp(6));
        tvPreview.setBackgroundDrawable(makeRoundBg(0x0A000000, dp(4)));
        mainLl.addView(tvPreview);

        // 格式选择区域标题
        TextView formatHint = new TextView(this);
        formatHint.setText("选择目标格式（可多选）:");
        formatHint.setTextSize(14);
        formatHint.setTextColor(primaryTextColor());
        formatHint.setPadding(0, dp(12), 0, dp(8));
        mainLl.addView(formatHint);

        // 自定义横向格式网格按钮（3列排列）
        GridView formatGrid = new GridView(this);
        formatGrid.setNumColumns(3);
        formatGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        formatGrid.setHorizontalSpacing(dp(6));
        formatGrid.setVerticalSpacing(dp(6));
        formatGrid.setPadding(dp(0), dp(0), dp(0), dp(0));

        ArrayAdapter<String> formatAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, displayFormats) {
            @Override
            public View getView(int pos, View cv, ViewGroup p) {
                TextView tv = (TextView) super.getView(pos, cv, p);
                tv.setText(displayFormats[pos]);
                tv.setTextSize(13);
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(dp(8), dp(10), dp(8), dp(10));
                // A selected cell gets white text on an accent fill and an unselected cell a faint
                // fill. Both are set on every bind because GridView recycles cell views.
                if (checkedFormats[pos]) {
                    tv.setTextColor(0xFFFFFFFF);
                    tv.setBackgroundDrawable(makeRoundBg(accentColor(), dp(6)));
                } else {
                    tv.setTextColor(primaryTextColor());
                    tv.setBackgroundDrawable(makeRoundBg(0x12FFFFFF, dp(6)));
                }
                A11y.selected(tv, displayFormats[pos], checkedFormats[pos]);
                return tv;
            }
        };
        formatGrid.setAdapter(formatAdapter);
        formatGrid.setOnItemClickListener((p, v, pos, id) -> {
            checkedFormats[pos] = !checkedFormats[pos];
            formatAdapter.notifyDataSetChanged();
        });
        // 根据格式数量动态调整高度
        int formatRows = (allFormats.length + 2) / 3;
        // The row count is ceil(n/3) computed in integer arithmetic. The height is 48 dp per row
        // plus 6 dp of spacing between rows, so every row shows without the grid scrolling. For
        // example, 7 formats give (7+2)/3 = 3 rows, so 3·48 + 2·6 = 156 dp.
        formatGrid.setLayoutParams(new LinearLayout.LayoutParams(MATCH, dp(formatRows * 48 + (formatRows - 1) * 6)));
        mainLl.addView(formatGrid);

        // 参数选择（采样率 + 声道）

        // 采样率选择
        LinearLayout paramRow = new LinearLayout(this);
        paramRow.setOrientation(LinearLayout.HORIZONTAL);
        paramRow.setPadding(0, dp(12), 0, 0);

        TextView btnSR = new TextView(this);
        btnSR.setMinHeight(dp(48));
        btnSR.setGravity(Gravity.CENTER);
        btnSR.setPadding(dp(12), dp(12), dp(12), dp(12));
        setViewBg(btnSR, makeRoundBg(0x12FFFFFF, dp(6)));
        btnSR.setClickable(true); btnSR.setFocusable(true);
        String[] srNames = {"", "", ""};
        // The label comes from the field's current value, so a mode chosen in an earlier converter
        // dialog is shown again here.
        btnSR.setText(srNames[sampleRateMode]);
        btnSR.setTextColor(primaryTextColor());
        btnSR.setTextSize(13);
        A11y.name(btnSR, srNames[sampleRateMode]);
        btnSR.setOnClickListener(v -> {
            vibrateClick(); playClickSound();
            // Cycles 0→1→2→0. The new value is stored in the field that transcodeAudio reads when
            // the worker processes each item.
            sampleRateMode = (sampleRateMode + 1) % srNames.length;
            btnSR.setText(srNames[sampleRateMode]);
            A11y.name(btnSR, srNames[sampleRateMode]);
            btnSR.announceForAccessibility(srNames[sampleRateMode]);
        });
        LinearLayout.LayoutParams srLp = new LinearLayout.LayoutParams(0, WRAP, 1);
        srLp.setMargins(0, 0, dp(6), 0);
        btnSR.setLayoutParams(srLp);
        paramRow.addView(btnSR);

        // 声道按钮
        TextView btnCH = new TextView(this);
        btnCH.setMinHeight(dp(48));
        btnCH.setGravity(Gravity.CENTER);
        btnCH.setPadding(dp(12), dp(12), dp(12), dp(12));
        setViewBg(btnCH, makeRoundBg(0x12FFFFFF, dp(6)));
        btnCH.setClickable(true); btnCH.setFocusable(true);
        String[] chNames = {"", "", ""};
        btnCH.setText(chNames[channelMode]);
        btnCH.setTextColor(primaryTextColor());
        btnCH.setTextSize(13);
        A11y.name(btnCH, chNames[channelMode]);
        btnCH.setOnClickListener(v -> {
            vibrateClick(); playClickSound();
            channelMode = (channelMode + 1) % chNames.length;
            btnCH.setText(chNames[channelMode]);
            A11y.name(btnCH, chNames[channelMode]);
            btnCH.announceForAccessibility(chNames[channelMode]);
        });
        LinearLayout.LayoutParams chLp = new LinearLayout.LayoutParams(0, WRAP, 1);
        btnCH.setLayoutParams(chLp);
        paramRow.addView(btnCH);

        mainLl.addView(paramRow);

        // 操作按钮行：开始转换 + 全选格式
        LinearLayout actionLl = new LinearLayout(this);
        actionLl.setOrientation(LinearLayout.HORIZONTAL);
        actionLl.setPadding(0, dp(12), 0, 0);

        // 统一转换处理：单格式走 doAudioConversion，多格式走 doAudioConversionMulti
        Runnable doConvert = () -> {
            vibrateClick(); playClickSound();
            // doConvert is shared by the in-layout convert button and the dialog's positive
            // button. Target formats are gathered in grid order from checkedFormats.
            List<String> targetFormats = new ArrayList<>();
            for (int i = 0; i < checkedFormats.length; i++) {
                if (checkedFormats[i]) targetFormats.add(finalAllFormats[i]);
            }
            // With no format checked it returns before closing the dialog, so the user can pick
            // formats and press convert again.
            if (targetFormats.isEmpty()) { toast("请至少选择一个目标格式"); return; }
            // 先关闭格式选择对话框，再显示进度对话框
            try { if (audioConvertDialogRef != null) audioConvertDialogRef.dismiss(); } catch (Exception e) { logMsg("WARN", TAG, "关闭对话框失败: " + e.getMessage()); }
            // For a single target, the format name is looked up case-insensitively in
            // AUDIO_CONVERT_FORMATS and the index defaults to 0 when there is no match. For
            // example, "FLAC" gives 2 and "OPUS" gives 6. Two or more targets go to the
            // multi-format path instead.
            if (targetFormats.size() == 1) {
                int cmdTypeIdx = 0;
                for (int i = 0; i < AUDIO_CONVERT_FORMATS.length; i++) {
                    if (AUDIO_CONVERT_FORMATS[i].equalsIgnoreCase(targetFormats.get(0))) { cmdTypeIdx = i; break; }
                }
                doAudioConversion(files, names, targetFormats.get(0), cmdTypeIdx);
            } else {
                doAudioConversionMulti(files, names, targetFormats);
            }
        };

        // 开始转换按钮
        TextView btnConvert = new TextView(this);
        btnConvert.setText("");
        btnConvert.setTextSize(15);
        btnConvert.setTextColor(0xFFFFFFFF);
        btnConvert.setPadding(dp(20), dp(12), dp(20), dp(12));
        btnConvert.setGravity(Gravity.CENTER);
        btnConvert.setBackgroundDrawable(makeRoundBg(accentColor(), dp(8)));
        btnConvert.setClickable(true); btnConvert.setFocusable(true);
        btnConvert.setContentDescription("开始转换选中的音频文件");
        btnConvert.setOnClickListener(v -> doConvert.run());
        actionLl.addView(btnConvert);

        // 全选格式按钮（切换）
        TextView btnSelectAllFmt = new TextView(this);
        btnSelectAllFmt.setText("");
        btnSelectAllFmt.setTextSize(14);
        btnSelectAllFmt.setTextColor(accentColor());

        btnSelectAllFmt.setPadding(dp(16), dp(12), dp(16), dp(12));
        btnSelectAllFmt.setGravity(Gravity.CENTER);
        btnSelectAllFmt.setClickable(true); btnSelectAllFmt.setFocusable(true);
        btnSelectAllFmt.setContentDescription("");
        btnSelectAllFmt.setOnClickListener(v -> {
            vibrateClick(); playClickSound();
            boolean allChecked = true;
            // Toggle behaviour: if every format is already checked it clears them all; otherwise
            // it checks them all. With only some checked, the first tap checks the rest. The label
            // is flipped to match.
            for (boolean c : checkedFormats) { if (!c) { allChecked = false; break; } }
            for (int i = 0; i < checkedFormats.length; i++) checkedFormats[i] = !allChecked;
            btnSelectAllFmt.setText(allChecked ? "" : "");
            formatAdapter.notifyDataSetChanged();
        });
        actionLl.addView(btnSelectAllFmt);
        mainLl.addView(actionLl);

        // 取消按钮 + 确定按钮 + 布局内的开始转换按钮
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("")
            .setView(mainLl)
            .setNegativeButton("", wrapClickListener(null))
            .setPositiveButton("", (d, i) -> doConvert.run())
            .show();
        styleDialogButtons(dlg);
        // Stored so doConvert can close this dialog before the progress dialog appears; the lambda
        // is built before the dialog exists, so it cannot capture dlg directly. Right after this,
        // the positive button's listener is replaced, which bypasses the dialog's automatic
        // dismiss. An empty selection therefore leaves the dialog open with its toast. If
        // getButton fails, the builder's listener stays in place.
        audioConvertDialogRef = dlg;
        // 确定按钮同样绑定转换逻辑
        try { dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> doConvert.run()); } catch (Exception ignored) {}
    }

    /** 格式转换对话框引用 */
    private AlertDialog audioConvertDialogRef;

    /** 创建操作入口按钮 */
    private TextView makeActionBtn(String text, String desc, Runnable onClick) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextSize(15);
        btn.setTextColor(0xFFFFFFFF);
        btn.setPadding(dp(16), dp(14), dp(16), dp(14));
        btn.setGravity(Gravity.CENTER);
        setViewBg(btn, makeRoundBg(accentColor(), dp(8)));
        btn.setClickable(true); btn.setFocusable(true);
        btn.setContentDescription(desc);
        // Feedback runs before onClick, so the tap vibrates and clicks even when the action then
        // fails or shows an error toast.
        btn.setOnClickListener(v -> { vibrateClick(); playClickSound(); onClick.run(); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.setMargins(0, dp(4), 0, dp(4));
        btn.setLayoutParams(lp);
        return btn;
    }

    private void doAudioConversionMulti(List<File> files, List<String> names, List<String> targetFormats) {
        // Progress counts one step per file-format pair. For example, 3 files × 2 formats = 6
        // steps, and the fourth pair shows "(4/6)".
        int totalConversions = files.size() * targetFormats.size();
        TaskProgress prog = new TaskProgress("正在转换音频...", totalConversions);
        // Cleared on the main thread before the worker starts, so only transcodeAudio writes from
        // this batch can raise the WAV warning.
        batchDowngraded = false;

        // The export folder is resolved and write-tested on the calling thread. If
        // fallbackExportDir is used, its toast is posted through handler.
        File exportDirFile = ensureWritableExportDir();
        if (!exportDirFile.exists()) exportDirFile.mkdirs();

        new Thread(() -> {
            int success = 0, processed = 0;
            List<String> errors = new ArrayList<>();
            List<File> allOutFiles = new ArrayList<>();

            // Cancellation is checked before each file and before each format, so the pair already
            // in progress finishes before the loop stops.
            for (int i = 0; i < files.size(); i++) {
                if (prog.cancelled) break;
                String name = names.get(i);
                File f = files.get(i);
                int dot = name.lastIndexOf('.');
                // The base name drops only the last extension. A name with no dot, or whose only
                // dot is its first character, is kept whole.
                String base = dot > 0 ? name.substring(0, dot) : name;

                for (String fmt : targetFormats) {
                    if (prog.cancelled) break;
                    processed++;
                    prog.update(name + "" + fmt + " (" + processed + "/" + totalConversions + ")", processed);
                    try {
                        String outputName = base + "_格式转换来自月明导出." + fmt.toLowerCase();
                        File outFile = new File(exportDirFile, outputName);
                        // An existing output name is resolved by fileConflictMode as described at
                        // that field. generateUniqueFile picks the first free numbered variant.
                        if (outFile.exists()) {
                            switch (fileConflictMode) {
                                case 1:
                                    if (!fileConflictNoRemind) outFile = generateUniqueFile(outFile);
                                    break;
                                case 0:
                                    outFile = generateUniqueFile(outFile);
                                    break;
                            }
                        }

                        // 同格式走纯文件拷贝绕过编码
                        String inExt = getExtension(name).toLowerCase();
                        // When the source extension already equals the target, compared
                        // case-insensitively, the bytes are copied unchanged. That skips decoding
                        // and any sample-rate or channel setting.
                        if (inExt.equals(fmt.toLowerCase())) {
                            copyFile(f, outFile);
                        } else {
                            transcodeAudio(f, outFile, fmt.toLowerCase());
                        }
                        allOutFiles.add(outFile);
                    } catch (Exception e) {
                        // A failed pair is logged and recorded. continue then skips both the
                        // original-format copy and the success count for that pair.
                        String err = name + "" + fmt + ": " + e.getMessage();
                        errors.add(err);
                        logMsg("ERROR", TAG, "" + err);
                        continue;
                    }

                    // 同时保存原格式文件（目标不存在时）
                    try {
                        // The source is also copied into the export folder under its own
                        // extension. The exists check stops the second and later formats of the
                        // same file from copying it again. A failure here is ignored and does not
                        // affect the success count.
                        String inputExt = getExtension(name).toLowerCase();
                        String origName = base + "" + inputExt;
                        File origFile = new File(exportDirFile, origName);
                        if (!origFile.exists()) {
                            copyFile(f, origFile);
                            allOutFiles.add(origFile);
                        }
                    } catch (Exception ignored) {}

                    success++;
                }
            }

            // The success count and cancel flag are copied into finals because the posted lambda
            // reads them later on the main thread.
            final int fs = success;
            final boolean cancelled = prog.cancelled;
            handler.post(() -> {
                if (cancelled) { prog.dismiss(false, "已取消，成功转换 " + fs + ""); return; }
                // With no successes, the progress dialog closes and the message shows the first
                // error, plus the error count when there are several. On partial success the code
                // toasts the error count, warns if any item was downgraded to WAV, plays the
                // completion sound and opens the result dialog.
                if (fs == 0) {
                    String errMsg = errors.isEmpty() ? "" : errors.get(0);
                    if (errors.size() > 1) errMsg += "" + errors.size() + "";
                    prog.dismiss(false, "" + errMsg);
                } else {
                    if (!errors.isEmpty()) { toast("" + fs + "" + errors.size() + ""); CheckinEvent.mark(this, "convert"); }
                    if (batchDowngraded) toast("注意：部分文件因运行时编码失败已降级为 WAV");
                    playTaskCompleteSound();
                    prog.dismiss(true, "" + fs + "/" + totalConversions + "");
                    showConversionResultMulti(allOutFiles, exportDirFile, targetFormats, fs, totalConversions);
                }
            });
        }).start();
    }

    private void doAudioConversion(List<File> files, List<String> names, String format, int formatIndex) {
        TaskProgress prog = new TaskProgress("正在转换音频...", files.size());
        batchDowngraded = false;

        // 确保导出目录可写
        File exportDirFile = ensureWritableExportDir();

        if (!exportDirFile.exists()) exportDirFile.mkdirs();

        new Thread(() -> {
            int success = 0;
            List<String> errors = new ArrayList<>();
            List<File> convertedFiles = new ArrayList<>();

            for (int i = 0; i < files.size(); i++) {
                if (prog.cancelled) break;
                String name = names.get(i);
                File f = files.get(i);
                final int idx = i;
                // Progress is 1-based per file: the second of five files shows "(2/5)" and moves
                // the bar to 2.
                prog.update("" + name + " (" + (idx + 1) + "/" + files.size() + ")", idx + 1);

                try {
                    int dot = name.lastIndexOf('.');
                    String base = dot > 0 ? name.substring(0, dot) : name;
                    String outputName = base + "_格式转换来自月明导出." + format.toLowerCase();
                    File outFile = new File(exportDirFile, outputName);
                    // 处理文件名冲突（按用户设定的模式）
                    if (outFile.exists()) {
                        switch (fileConflictMode) {
                            case 1: // 未勾选不再提醒时生成不同文件名，否则覆盖
                                if (!fileConflictNoRemind) {
                                    outFile = generateUniqueFile(outFile);
                                }
                                break;
                            case 0: // 自动生成不同文件名（默认）
                                outFile = generateUniqueFile(outFile);
                                break;
                        }
                    }

                    // 同格式直接拷贝文件
                    String inExt = getExtension(name).toLowerCase();
                    // As in the multi-format loop, a source that already has the target extension
                    // is copied byte for byte instead of being transcoded.
                    if (inExt.equals(format.toLowerCase())) {
                        copyFile(f, outFile);
                    } else {
                        transcodeAudio(f, outFile, format.toLowerCase());
                    }

                    // Only outputs that completed without an exception are listed; the result
                    // dialog and the share actions work from this list.
                    convertedFiles.add(outFile);
                } catch (Exception e) {
                    String err = name + ": " + e.getMessage();
                    errors.add(err);
                    logMsg("ERROR", TAG, "" + err);
                    continue;
                }

                // 同时保存原格式文件（独立 try-catch 不影响 success 统计）
                try {
                    // The same original-format copy as in the multi path. The base name is
                    // recomputed here, and a failure is ignored so the success count below is
                    // still incremented.
                    String inputExt = getExtension(name).toLowerCase();
                    String basePart = name;
                    int d = basePart.lastIndexOf('.');
                    if (d > 0) basePart = basePart.substring(0, d);
                    String origName = basePart + "" + inputExt;
                    File origFile = new File(exportDirFile, origName);
                    if (!origFile.exists()) {
                        copyFile(f, origFile);
                        convertedFiles.add(origFile);
                    }
                } catch (Exception ignored) {}

                success++;
            }

            final int fs = success;
            final boolean cancelled = prog.cancelled;
            handler.post(() -> {
                if (cancelled) {
                    prog.dismiss(false, "已取消，成功转换 " + fs + "");
                    return;
                }
                if (fs == 0) {
                    String errMsg = errors.isEmpty() ? "" : errors.get(0);
                    if (errors.size() > 1) errMsg += "" + errors.size() + "";
                    prog.dismiss(false, "" + errMsg);
                } else {
                    if (!errors.isEmpty()) { toast("" + fs + "" + errors.size() + ""); CheckinEvent.mark(this, "convert"); }
                    if (batchDowngraded) toast("注意：部分文件因运行时编码失败已降级为 WAV");
                    playTaskCompleteSound();
                    prog.dismiss(true, "" + fs + "/" + files.size() + "");
                    // 显示转换结果
                    showConversionResult(convertedFiles, exportDirFile, format, fs, files.size());
                }
            });
        }).start();
    }

    /**
     * 转码：优先使用 MediaEngine；不可用或失败时解码到 PCM 文件，
     * 在 PCM 层面应用重采样/声道转换，再统一编码。
     *
     * 降级流程：
     *   源文件 ──decodeToPcm──→ PCM 文件（源采样率/声道）
     *              ↓
     *    PCM → 参数处理（重采样/声道转换）→ PCM 文件（目标参数）
     *       ↓ WAV：直接写 WAV 头
     *       ↓ 非WAV：MediaCodec 编码
     */
    private void transcodeAudio(File inputFile, File outputFile, String format) throws Exception {
        // Missing or unreadable sources, and sources under 100 bytes, are rejected before any
        // decoder or engine is tried.
        if (!inputFile.exists() || !inputFile.canRead()) {
            throw new Exception("源文件不存在或无法读取");
        }
        if (inputFile.length() < 100) {
            throw new Exception("");
        }

        // 尝试 MediaEngine
        if (MediaEngine.available()) {
            // 映射用户设定的采样率（UI值 → 实际Hz）
            int mSr = sampleRateMode == 0 ? 0 : sampleRateMode == 1 ? 44100 : sampleRateMode == 2 ? 48000 : 0;
            int mCh = channelMode == 0 ? 0 : channelMode == 1 ? 1 : channelMode == 2 ? 2 : 0;
            // mSr and mCh use 0 to mean "keep the source value". For example, sampleRateMode 2
            // with channelMode 1 requests 48000 Hz mono.
            MediaEngine.Result mr = MediaEngine.toAudio(inputFile.getAbsolutePath(),
                outputFile.getAbsolutePath(), format, mSr, mCh, null, null);
            // An ok engine result whose output is missing or no larger than 100 bytes throws
            // instead of falling back. Only a result that is not ok reaches the MediaCodec path,
            // and its partial output is deleted first.
            if (mr.ok) {
                if (!outputFile.exists() || outputFile.length() <= 100)
                    throw new Exception("转码后文件为空");
                return;
            }
            try { outputFile.delete(); } catch (Exception ignored) {}
            logMsg("WARN", TAG, "" + mr.message);
        }

        // Fallback: MediaCodec 途径
        // ─── 第1步：解码到 PCM 中间文件 ─────
        File tmpPcm = new File(getCacheDir(),
                "pcm_" + System.currentTimeMillis() + ".raw");

        // srcInfo holds {sampleRate, channels}, taken from the decoder's output format if it
        // reported one and otherwise from the container track.
        int[] srcInfo = decodeToPcmFile(inputFile, tmpPcm);
        int srcSr = srcInfo[0];
        int srcCh = srcInfo[1];

        // 检查 PCM 文件有效性
        if (!tmpPcm.exists() || tmpPcm.length() == 0) {
            throw new Exception("");
        }

        // ─── 第2步：PCM层面应用参数/重采样 ────────────────
        int destSr = srcSr;
        // The requested modes override the decoded parameters; mode 0 keeps them.
        if (sampleRateMode == 1) destSr = 44100;
        else if (sampleRateMode == 2) destSr = 48000;
        // mode 0 = 原采样率

        int destCh = srcCh;
        if (channelMode == 1) destCh = 1;
        else if (channelMode == 2) destCh = 2;

        // 对 PCM 应用参数（重采样 + 声道转换）
        int[] afterPcm = applyPcmSettings(tmpPcm, srcSr, srcCh, destSr, destCh);
        // applyPcmSettings rewrites tmpPcm in place and returns the parameters the file now has.
        // Those values, not the requested ones, must go into the WAV header or the encoder setup.
        destSr = afterPcm[0];
        destCh = afterPcm[1];

        try {
            // WAV needs no encoder: the PCM is only wrapped with a header. Other formats first
            // check that an encoder configures, so a missing codec fails the item with an error
            // rather than producing WAV. Only an encoder that throws during encoding is
            // downgraded.
            if (format.equals("wav")) {
                writePcmToWav(tmpPcm, outputFile, destSr, destCh);
            } else {
                // 先检测目标编码器是否可用
                if (!hasEncoderFor(format)) {
                    throw new Exception("该格式本机没有可用编码器（" +
                        format.toUpperCase() + "");
                }
                try {
                    encodePcmToFormat(tmpPcm, outputFile, format, destSr, destCh);
                } catch (Exception e) {
                    // 编码失败 → 降级为 WAV
                    logMsg("WARN", TAG, format + "编码运行失败: " + e.getMessage() + "");
                    // Recording the downgrade lets the batch result toast warn that some outputs
                    // contain WAV data even though they keep the requested extension.
                    batchDowngraded = true;
                    String wavFallback = outputFile.getAbsolutePath()
                        .replaceAll("", ".wav");
                    File wavFile = new File(wavFallback);
                    writePcmToWav(tmpPcm, wavFile, destSr, destCh);
                    if (!wavFile.equals(outputFile)) {
                        if (outputFile.exists()) outputFile.delete();
                        copyFile(wavFile, outputFile);
                        wavFile.delete();
                    }
                }
            }
        } finally {
            try { tmpPcm.delete(); } catch (Exception ignored) {}
        }

        // The final size check covers every fallback output, including WAV data written after a
        // downgrade.
        if (!outputFile.exists() || outputFile.length() < 100) {
            throw new Exception("转码后文件为空");
        }
    }

    /** 检测目标格式是否有可用编码器 */
    private boolean hasEncoderFor(String fmt) {
        // Maps the format name to the MIME type that MediaCodec expects; an unknown name returns
        // false without probing any codec.
        String mime;
        if (fmt.equals("")) mime = "audio/mpeg";
        else if (fmt.equals("") || fmt.equals("")) mime = "audio/mp4a-latm";
        else if (fmt.equals("ogg")) mime = "audio/vorbis";
        else if (fmt.equals("flac")) mime = "audio/flac";
        else if (fmt.equals("opus")) mime = "audio/opus";
        else if (fmt.equals("")) mime = "audio/3gpp";
        else if (fmt.equals("")) mime = "";
        else return false;

        MediaCodec test = null;
        try {
            // The probe creates the encoder and configures it at 44100 Hz stereo, adding 128 kbps
            // for every format except lossless FLAC. A codec that exists but rejects that
            // configuration counts as unavailable. The codec is released in finally in both cases.
            test = MediaCodec.createEncoderByType(mime);
            MediaFormat mf = MediaFormat.createAudioFormat(mime, 44100, 2);
            if (!fmt.equals("flac")) {
                mf.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            }
            test.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (test != null) try { test.release(); } catch (Exception ignored) {}
        }
    }

    /** 在 PCM 层面应用参数设置（重采样 + 声道转换）。
     *  线性插值重采样 + 声道混音/复制。
     *  @return {最终采样率, 最终声道数} */
    private int[] applyPcmSettings(File pcmFile, int srcSr, int srcCh,
                                    int destSr, int destCh) throws Exception {
        // When nothing changes, the file is left untouched and its own parameters are returned.
        if (srcSr == destSr && srcCh == destCh) return new int[]{srcSr, srcCh};

        // 读取全部 PCM 数据
        long len = pcmFile.length();
        if (len <= 0) return new int[]{srcSr, srcCh};
        // The whole file is read into one array, with its length cast to int. The loop repeats
        // until the array is full or the stream ends, because a single read may return fewer
        // bytes.
        byte[] data = new byte[(int) len];
        FileInputStream fis = new FileInputStream(pcmFile);
        int read = 0;
        while (read < data.length) {
            int n = fis.read(data, read, data.length - read);
            if (n < 0) break;
            read += n;
        }
        fis.close();

        // 解析为 float 样本（-1.0 ~ 1.0）：声道数不变时逐声道保留，否则混为单声道
        int bytesPerFrame = srcCh * 2; // 16bit
        // Frames are bytes / (channels · 2); the bytes of a trailing partial frame are dropped.
        int srcFrames = read / bytesPerFrame;
        // When the channel count stays the same, each channel is kept separately. Otherwise all
        // channels are averaged into one: stereo samples 0.5 and -0.1 become 0.2. The single
        // channel is later copied to every target channel, so both mono→stereo and 5.1→stereo go
        // through this mix.
        int keepCh = srcCh == destCh ? srcCh : 1;
        float[][] samples = new float[keepCh][srcFrames];
        for (int f = 0; f < srcFrames; f++) {
            for (int c = 0; c < srcCh; c++) {
                int off = f * bytesPerFrame + c * 2;
                // Samples are signed 16-bit little-endian. The low byte is masked, the high byte
                // is sign-extended and shifted, and the short cast restores the sign. For example,
                // bytes 0x00 and 0x80 give -32768, which maps to -1.0.
                float s = (short)((data[off] & 0xFF) | (data[off+1] << 8)) / 32768f;
                if (keepCh == 1) samples[0][f] += s / srcCh; else samples[c][f] = s;
            }
        }

        // 1. 重采样（线性插值）
        if (srcSr != destSr) {
            // The output length scales by destSr/srcSr, computed in long arithmetic so the product
            // cannot overflow int. For example, 44100 frames converted from 44100 Hz to 48000 Hz
            // become 48000 frames. At least one frame is always produced.
            long destFrames = (long) srcFrames * destSr / srcSr;
            if (destFrames <= 0) destFrames = 1;
            float[][] resampled = new float[keepCh][(int) destFrames];
            // Output frame i maps back to source position i·srcSr/destSr and is interpolated
            // linearly between the two neighbouring source frames; positions past the end clamp to
            // the last frame. From 44100 to 48000 Hz the ratio is 0.91875, so frame 2 lands at
            // 1.8375 and takes 0.8375 of frame 2 and 0.1625 of frame 1.
            double ratio = (double) srcSr / destSr;
            for (int c = 0; c < keepCh; c++)
            for (int i = 0; i < destFrames; i++) {
                double pos = i * ratio;
                int lo = (int) pos;
                float lerp = (float)(pos - lo);
                float s0 = samples[c][Math.min(lo, srcFrames - 1)];
                float s1 = samples[c][Math.min(lo + 1, srcFrames - 1)];
                resampled[c][i] = s0 + (s1 - s0) * lerp;
            }
            samples = resampled;
        }

        // 2. 写回 PCM 文件（应用声道数）
        FileOutputStream fos = new FileOutputStream(pcmFile);
        // The file is overwritten with destCh channels per frame. With one kept channel, that
        // value is written to every target channel; otherwise each channel writes its own samples.
        int writeFrames = samples[0].length;
        for (int f = 0; f < writeFrames; f++)
        for (int c = 0; c < destCh; c++) {
            // 混成的单声道复制到每个目标声道
            float s = samples[keepCh == 1 ? 0 : c][f];
            // Values are clamped to [-1, 1] before scaling by 32767, so overshoot from mixing or
            // interpolation cannot wrap around in the short cast. Each sample is written low byte
            // first to stay little-endian.
            if (s > 1f) s = 1f;
            if (s < -1f) s = -1f;
            short val = (short)(s * 32767);
            byte lo = (byte)(val & 0xFF);
            byte hi = (byte)((val >> 8) & 0xFF);
            fos.write(lo); fos.write(hi);
        }
        fos.flush(); fos.close();

        return new int[]{destSr, destCh};
    }

    /** 获取本机可用的音频编码器列表 */
    private List<String> getAvailableEncoderFormats() {
        // 引擎可用时直接返回引擎支持的格式
        if (MediaEngine.available()) {
            // When MediaEngine is available, its AUDIO_FORMATS list is returned as is and
            // MediaCodec is not probed.
            List<String> r = new ArrayList<>();
            for (String f : MediaEngine.AUDIO_FORMATS) r.add(f);
            return r;
        }
        List<String> result = new ArrayList<>();
        String[][] formats = {
            {"", "audio/mp4a-latm"}, {"", "audio/mp4a-latm"},
            {"FLAC", "audio/flac"}, {"OGG", "audio/vorbis"},
            {"OPUS", "audio/opus"}, {"", "audio/3gpp"}, {"", ""}
        };
        // Each row pairs a display label with an encoder MIME type. The rows are tried in order,
        // and each label is added only when the encoder for its type can be created.
        for (String[] fmt : formats) {
            try {
                MediaCodec codec = MediaCodec.createEncoderByType(fmt[1]);
                // 尝试 configure/start/stop
                try {
                    MediaFormat cf = MediaFormat.createAudioFormat(fmt[1], 44100, 2);
                    cf.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                    codec.configure(cf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    codec.start();
                    codec.stop();
                } catch (Exception ignored) {
                    // configure/start/stop 失败时忽略，编码器存在即视为可用
                }
                codec.release();
                // The label is added as soon as creation succeeds, whatever the
                // configure/start/stop trial did; hasEncoderFor is stricter and requires configure
                // to succeed.
                result.add(fmt[0]);
            } catch (Exception ignored) {}
        }
        return result;
    }

    /** 流式解码：音频文件 → PCM 原始文件，返回[采样率, 声道数] */
    private int[] decodeToPcmFile(File inputFile, File outputPcm) throws Exception {
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        try {
            // setDataSource failures are rethrown with a readable message, and that message
            // reaches the per-item error list.
            extractor.setDataSource(inputFile.getAbsolutePath());
        } catch (Exception e) {
            throw new Exception("无法读取音频文件: " + e.getMessage());
        }

        MediaFormat format = null;
        int trackIndex = -1;
        // Only the first track whose MIME type starts with audio/ is decoded; any other tracks are
        // ignored.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat f = extractor.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                format = f; trackIndex = i; break;
            }
        }
        if (format == null) { extractor.release(); throw new Exception("文件中未找到音频轨道"); }

        // These are fallback values for tracks that omit rate or channel count; a later
        // output-format change replaces them.
        int sr = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
        int ch = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;

        // The decoder is configured straight from the track format, without an output surface, so
        // it produces PCM in byte buffers. The track must be selected before readSampleData
        // returns its samples.
        MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        decoder.configure(format, null, null, 0);
        decoder.start();
        extractor.selectTrack(trackIndex);

        FileOutputStream fos = new FileOutputStream(outputPcm);
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        boolean sawEos = false, decoderDone = false;

        // Each pass feeds at most one input buffer and drains at most one output buffer, each with
        // a 10000 µs (10 ms) timeout. Input stops once the end-of-stream buffer has been queued,
        // and the loop ends only when an output buffer carries the end-of-stream flag.
        while (!decoderDone) {
            if (!sawEos) {
                int inIdx = decoder.dequeueInputBuffer(10000);
                if (inIdx >= 0) {
                    ByteBuffer ib = decoder.getInputBuffer(inIdx);
                    int sz = extractor.readSampleData(ib, 0);
                    if (sz >= 0) {
                        decoder.queueInputBuffer(inIdx, 0, sz, extractor.getSampleTime(), 0);
                        extractor.advance();
                    } else {
                        decoder.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawEos = true;
                    }
                }
            }
            int outIdx = decoder.dequeueOutputBuffer(bi, 10000);
            if (outIdx >= 0) {
                // Decoded bytes are copied out of the codec buffer before it is released, because
                // the codec reuses that buffer afterwards.
                if (bi.size > 0) {
                    ByteBuffer ob = decoder.getOutputBuffer(outIdx);
                    byte[] pcm = new byte[bi.size];
                    ob.get(pcm); ob.position(0);
                    fos.write(pcm);
                }
                decoder.releaseOutputBuffer(outIdx, false);
                if ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) decoderDone = true;
            } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 解码器实际输出的采样率/声道（如 HE-AAC）可能与容器所记不同，以它为准
                MediaFormat of = decoder.getOutputFormat();
                sr = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                ch = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
        }
        fos.flush(); fos.close();
        // On normal completion the codec is stopped before release and the extractor is released
        // last.
        decoder.stop(); decoder.release(); extractor.release();
        return new int[]{sr, ch};
    }

    /** 将 PCM 文件写为 WAV */
    private void writePcmToWav(File pcmFile, File wavFile, int sampleRate, int channels) throws Exception {
        // The whole PCM file is loaded into memory; its length cast to int also serves as the data
        // chunk size.
        int total = (int) pcmFile.length();
        byte[] pcm = new byte[total];
        FileInputStream fis = new FileInputStream(pcmFile);
        int read = 0;
        while (read < total) { int n = fis.read(pcm, read, total - read); if (n < 0) break; read += n; }
        fis.close();

        // Header values for 16-bit PCM: byteRate = rate · channels · 2 and blockAlign = channels ·
        // 2. For 44100 Hz stereo that gives 176400 and 4. The RIFF size is the data length plus
        // 36, the header bytes that follow the size field.
        int byteRate = sampleRate * channels * 16 / 8;
        int blockAlign = channels * 16 / 8;
        int dataChunk = total;
        int fileSize = dataChunk + 36;

        FileOutputStream fos = new FileOutputStream(wavFile);
        fos.write(new byte[]{});
        // Each 32-bit field is written little-endian by shifting out one byte at a time. The
        // 16-bit channel and block-align fields carry only a low byte, which holds for channel
        // counts under 256.
        fos.write(new byte[]{(byte)fileSize,(byte)(fileSize>>8),(byte)(fileSize>>16),(byte)(fileSize>>24)});
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        fos.write(new byte[]{(byte)channels,0});
        fos.write(new byte[]{(byte)sampleRate,(byte)(sampleRate>>8),(byte)(sampleRate>>16),(byte)(sampleRate>>24)});
        fos.write(new byte[]{(byte)byteRate,(byte)(byteRate>>8),(byte)(byteRate>>16),(byte)(byteRate>>24)});
        fos.write(new byte[]{(byte)blockAlign,0});
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        fos.write(new byte[]{(byte)dataChunk,(byte)(dataChunk>>8),(byte)(dataChunk>>16),(byte)(dataChunk>>24)});
        fos.write(pcm);
        fos.flush(); fos.close();
    }

    /** 将 PCM 文件编码为目标格式 */
    private void encodePcmToFormat(File pcmFile, File outputFile, String format,
            int sampleRate, int channelCount) throws Exception {
        String mime;
        // Uses the same name-to-MIME mapping as hasEncoderFor; an unknown name throws before any
        // codec is created.
        if (format.equals("")) mime = "audio/mpeg";
        else if (format.equals("") || format.equals("")) mime = "audio/mp4a-latm";
        else if (format.equals("ogg")) mime = "audio/vorbis";
        else if (format.equals("flac")) mime = "audio/flac";
        else if (format.equals("opus")) mime = "audio/opus";
        else if (format.equals("")) mime = "audio/3gpp";
        else if (format.equals("")) mime = "";
        else throw new Exception("不支持的格式: " + format);

        MediaCodec encoder = MediaCodec.createEncoderByType(mime);
        MediaFormat outFmt = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
        // 各格式按采样率/声道取码率
        int bitrate;
        // FLAC gets no bitrate and Opus gets 192 kbps stereo or 96 kbps mono. Two other formats
        // use fixed low rates. The remaining lossy formats scale with the sample rate: at 44100 Hz
        // or more, stereo gets 320 kbps and mono 160 kbps; at 32000 Hz or more, 256/128; at 22050
        // Hz or more, 192/96; below that, 128/64. For example, 48000 Hz mono on that path gets 160
        // kbps.
        if (format.equals("flac")) {
            bitrate = -1; // FLAC 无损不设码率
        } else if (format.equals("opus")) {
            bitrate = channelCount >= 2 ? 192000 : 96000;
        } else if (format.equals("")) {
            bitrate = 12200;
        } else if (format.equals("")) {
            bitrate = 23850;
        } else if (sampleRate >= 44100) {
            bitrate = channelCount >= 2 ? 320000 : 160000;
        } else if (sampleRate >= 32000) {
            bitrate = channelCount >= 2 ? 256000 : 128000;
        } else if (sampleRate >= 22050) {
            bitrate = channelCount >= 2 ? 192000 : 96000;
        } else {
            bitrate = channelCount >= 2 ? 128000 : 64000;
        }
        if (!format.equals("flac")) {
            outFmt.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        }
        if (format.equals("") || format.equals("")) {
            // AACObjectLC = 2
            outFmt.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
        }
        // For example, 44100 Hz stereo gives 44100 · 2 · 2 = 176400 bytes, which caps the size of
        // each input buffer the codec allocates.
        outFmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
                sampleRate * channelCount * 2); // 1秒最大缓冲区
        encoder.configure(outFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        FileInputStream fis = new FileInputStream(pcmFile);
        // 编码包要装进容器：AAC → MP4，AMR → 3GP，Opus → Ogg；FLAC、MP3 的编码流自带文件头/帧头，原样写出
        int container = mime.equals("audio/mp4a-latm") ? MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
                : mime.equals("audio/3gpp") ? MediaMuxer.OutputFormat.MUXER_OUTPUT_3GPP
                : mime.equals("audio/opus") ? MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG : -1;
        // When a container applies, the encoded packets go through MediaMuxer and fos stays null;
        // otherwise fos writes the raw encoded stream. track stays -1 until the muxer starts.
        MediaMuxer muxer = container < 0 ? null : new MediaMuxer(outputFile.getAbsolutePath(), container);
        FileOutputStream fos = muxer == null ? new FileOutputStream(outputFile) : null;
        int track = -1;
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        boolean sawInEos = false, encoderDone = false;
        long totalPts = 0;
        int bytesPerFrame = channelCount * 2;

        while (!encoderDone) {
            if (!sawInEos) {
                int inIdx = encoder.dequeueInputBuffer(10000);
                if (inIdx >= 0) {
                    ByteBuffer ib = encoder.getInputBuffer(inIdx);
                    // Each read is sized to the codec's input buffer capacity. When the file is
                    // exhausted, an empty end-of-stream buffer is queued with the last timestamp.
                    byte[] chunk = new byte[ib.capacity()];
                    int read = fis.read(chunk);
                    if (read < 0) {
                        encoder.queueInputBuffer(inIdx, 0, 0, totalPts,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInEos = true;
                    } else {
                        ib.clear(); ib.put(chunk, 0, read);
                        encoder.queueInputBuffer(inIdx, 0, read, totalPts, 0);
                        // The presentation time advances by the whole frames in each chunk: frames
                        // · 1,000,000 / sampleRate microseconds. For example, 4096 bytes of stereo
                        // at 44100 Hz is 1024 frames, which adds 23219 µs.
                        totalPts += (read / bytesPerFrame) * 1000000L / sampleRate;
                    }
                }
            }
            int outIdx = encoder.dequeueOutputBuffer(bi, 10000);
            // The muxer track is added, and the muxer started, when the encoder announces its
            // output format; MediaCodec reports that before the first encoded buffer, so the track
            // exists before any sample is written.
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && muxer != null) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (outIdx >= 0) {
                ByteBuffer outBuf = encoder.getOutputBuffer(outIdx);
                if (muxer != null) {
                    // 配置包（CSD）已随输出格式交给容器
                    if (bi.size > 0 && (bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                        muxer.writeSampleData(track, outBuf, bi);
                } else if (bi.size > 0) {
                    byte[] out = new byte[bi.size];
                    outBuf.get(out); outBuf.position(0);
                    fos.write(out);
                }
                encoder.releaseOutputBuffer(outIdx, false);
                if ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) encoderDone = true;
            }
        }
        // The muxer is stopped before it is released, which completes the container file; the raw
        // path only flushes and closes the stream.
        if (muxer != null) { muxer.stop(); muxer.release(); } else { fos.flush(); fos.close(); }
        fis.close();
        encoder.stop(); encoder.release();
    }

    private void copyFile(File src, File dst) throws Exception {
        FileInputStream fis = new FileInputStream(src);
        FileOutputStream fos = new FileOutputStream(dst);
        // The copy goes through a 64 KiB buffer. Opening dst creates it or truncates an existing
        // file, so a copy onto an existing name replaces it.
        byte[] buf = new byte[65536];
        int n;
        while ((n = fis.read(buf)) > 0) fos.write(buf, 0, n);
        fis.close(); fos.close();
    }

    private String getExtension(String fileName) {
        // Returns the text after the last dot: "a.b.ogg" gives "ogg", while ".wav" and "noext"
        // give "", because a dot at index 0 does not count.
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(dot + 1) : "";
    }

    /** 创建继续转换按钮 — 点击后用已转换文件重新进入格式选择 */
    private TextView makeContinueConvertBtn(List<File> convertedFiles, Runnable onDialogDismiss) {
        TextView btn = new TextView(this);
        btn.setText("");
        btn.setTextSize(15);
        btn.setTextColor(accentColor());
        btn.setPadding(dp(16), dp(14), dp(16), dp(14));
        btn.setGravity(Gravity.CENTER);
        setViewBg(btn, makeRoundBg(searchBackgroundColor(), dp(8)));
        btn.setClickable(true); btn.setFocusable(true);
        btn.setContentDescription("用刚才转换出来的文件继续转换成其他音频格式");
        btn.setOnClickListener(v -> {
            vibrateClick(); playClickSound();
            // 关闭当前结果对话框
            if (onDialogDismiss != null) {
                // The result dialog is dismissed first so it does not stay open behind the new
                // converter dialog.
                try { onDialogDismiss.run(); } catch (Exception ignored) {}
            }
            // 重新进入格式选择对话框，用转换后的文件
            List<File> validFiles = new ArrayList<>();
            // Only files that still exist and are non-empty are offered again, so files deleted
            // since conversion drop out. The list can include the copied originals as well as the
            // converted outputs.
            for (File f : convertedFiles) {
                if (f != null && f.exists() && f.length() > 0 && !f.getName().contains("")) {
                    validFiles.add(f);
                }
            }
            if (validFiles.isEmpty()) { toast("没有可继续转换的文件"); return; }
            List<String> names = new ArrayList<>();
            for (File f : validFiles) names.add(f.getName());
            showAudioConverterWithFiles(validFiles, names);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.setMargins(0, dp(6), 0, dp(6));
        btn.setLayoutParams(lp);
        return btn;
    }

    /** 显示转换结果对话框，包含分享/保存/继续转换选项 */
    private void showConversionResult(List<File> files, File dir, String format, int success, int total) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(dp(20), dp(16), dp(20), dp(16));

        TextView tvTitle = new TextView(this);
        tvTitle.setText("");
        tvTitle.setTextSize(18);
        tvTitle.setTextColor(primaryTextColor());
        tvTitle.setPadding(0, 0, 0, dp(8));
        ll.addView(tvTitle);

        TextView tvInfo = new TextView(this);
        tvInfo.setText("" + success + "/" + total + "" + format + "");
        tvInfo.setTextSize(14);
        tvInfo.setTextColor(secondaryTextColor());
        tvInfo.setPadding(0, 0, 0, dp(12));
        ll.addView(tvInfo);

        // 文件列表预览
        int max = Math.min(files.size(), 8);
        // At most eight names are listed, and a count line follows when there are more.
        for (int i = 0; i < max; i++) {
            TextView tvFile = new TextView(this);
            tvFile.setText((i + 1) + ". " + files.get(i).getName());
            tvFile.setTextSize(13);
            tvFile.setTextColor(primaryTextColor());
            ll.addView(tvFile);
        }
        if (files.size() > 8) {
            TextView tvMore = new TextView(this);
            tvMore.setText("" + files.size() + "");
            tvMore.setTextSize(13);
            tvMore.setTextColor(secondaryTextColor());
            ll.addView(tvMore);
        }

        // 转换后文件已自动导出到存储，显示保存位置提示
        TextView btnSave = new TextView(this);
        btnSave.setText("");
        btnSave.setTextSize(15);
        btnSave.setTextColor(0xFFFFFFFF);
        btnSave.setPadding(dp(16), dp(14), dp(16), dp(14));
        btnSave.setGravity(Gravity.CENTER);
        setViewBg(btnSave, makeRoundBg(accentColor(), dp(8)));
        btnSave.setClickable(true); btnSave.setFocusable(true);
        btnSave.setContentDescription("将转换后的音频文件保存至本地");
        // The outputs are already in dir when this dialog opens, so this button only reports that
        // folder's path.
        btnSave.setOnClickListener(v -> {
            vibrateClick(); playClickSound();
            toast("转换后的音频文件已保存至本地:\n" + dir.getAbsolutePath());
        });
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(MATCH, WRAP);
        btnLp.setMargins(0, dp(12), 0, dp(6));
        btnSave.setLayoutParams(btnLp);
        ll.addView(btnSave);

        // 直接分享文件
        TextView btnSaveIndiv = new TextView(this);
        btnSaveIndiv.setText("直接分享文件");
        btnSaveIndiv.setTextSize(15);
        btnSaveIndiv.setTextColor(accentColor());
        btnSaveIndiv.setPadding(dp(16), dp(14), dp(16), dp(14));
        btnSaveIndiv.setGravity(Gravity.CENTER);
        setViewBg(btnSaveIndiv, makeRoundBg(searchBackgroundColor(), dp(8)));
        btnSaveIndiv.setClickable(true); btnSaveIndiv.setFocusable(true);
        btnSaveIndiv.setContentDescription("直接分享转换后的音频文件，不打包压缩包");
        btnSaveIndiv.setOnClickListener(v -> {
            vibrateClick(); playClickSound();
            shareConvertedAudioDirect(files);
        });
        LinearLayout.LayoutParams saveIndivLp = new LinearLayout.LayoutParams(MATCH, WRAP);
        saveIndivLp.setMargins(0, dp(6), 0, dp(6));
        btnSaveIndiv.setLayoutParams(saveIndivLp);
        ll.addView(btnSaveIndiv);

        TextView btnShare = new TextView(this);
        btnShare.setText("");
        btnShare.setTextSize(15);
        btnShare.setTextColor(accentColor());
        btnShare.setPadding(dp(16), dp(14), dp(16), dp(14));
        btnShare.setGravity(Gravity.CENTER);
        setViewBg(btnShare, makeRoundBg(searchBackgroundColor(), dp(8)));
        btnShare.setClickable(true); btnShare.setFocusable(true);
        btnShare.setContentDescription("打包转换后的音频为ZIP压缩包并分享");
        btnShare.setOnClickListener(v -> {
            vibrateClick(); playClickSound();
            shareConvertedAudio(files, dir, format);
        });
        LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(MATCH, WRAP);
        shareLp.setMargins(0, dp(6), 0, dp(6));
        btnShare.setLayoutParams(shareLp);
        ll.addView(btnShare);

        // 继续转换按钮（用已转换文件继续转为其他格式）
        final AlertDialog[] parentDlg = new AlertDialog[1];
        // The one-element array lets the dismiss callback reach the dialog, which is created only
        // after the callback is built. The null check covers a call that comes before the
        // assignment below.
        ll.addView(makeContinueConvertBtn(files, () -> {
            if (parentDlg[0] != null) parentDlg[0].dismiss();
        }));

        AlertDialog dlg = new AlertDialog.Builder(this)
            .setView(ll)
            .setNegativeButton("", wrapClickListener(null))
            .show();
        styleDialogButtons(dlg);
        // The assignment happens right after show(), which is the earliest point the dialog exists
        // for the callback to dismiss.
        parentDlg[0] = dlg;
    }

    /** 多格式转换结果对话框 */
    private void showConversionResultMulti(List<File> files, File dir, List<String> formats, int success, int total) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(dp(20), dp(16), dp(20), dp(16));

        TextView tvTitle = new TextView(this);
        tvTitle.setText("");
        tvTitle.setTextSize(18);
        tvTitle.setTextColor(primaryTextColor());
        tvTitle.setPadding(0, 0, 0, dp(8));
        ll.addView(tvTitle);

        TextView tvInfo = new TextView(this);
        tvInfo.setText("" + success + "/" + total + "");
        tvInfo.setTextSize(14);
        tvInfo.setTextColor(secondaryTextColor());
        tvInfo.setPadding(0, 0, 0, dp(12));
        ll.addView(tvInfo);

        // 文件列表预览
        int max = Math.min(files.size(), 12);
        // The multi-format dialog lists up to twelve names, since each source can produce several
        // outputs.
        for (int i = 0; i < max; i++) {
            TextView tvFile = new TextView(this);
            tvFile.setText((i + 1) + ". " + files.get(i).getName());
            tvFile.setTextSize(13);
            tvFile.setTextColor(primaryTextColor());
            tvFile.setPadding(0, dp(2), 0, dp(2));
            ll.addView(tvFile);
        }
        if (files.size() > 12) {
            TextView tvMore = new TextView(this);
            tvMore.setText("" + files.size() + "");
            tvMore.setTextSize(13);
            tvMore.setTextColor(secondaryTextColor());
            ll.addView(tvMore);
        }

        // 保存位置提示按钮
        TextView btnSave = new TextView(this);
        btnSave.setText("");
        btnSave.setTextSize(15);
        btnSave.setTextColor(0xFFFFFFFF);
        btnSave.setPadding(dp(16), dp(14), dp(16), dp(14));
        btnSave.setGravity(Gravity.CENTER);
        setViewBg(btnSave, makeRoundBg(accentColor(), dp(8)));
        btnSave.setClickable(true); btnSave.setFocusable(true);
        btnSave.setContentDescription("将转换后的音频文件保存至本地");
        btnSave.setOnClickListener(v -> {
            vibrateClick(); playClickSound();
            toast("转换后的音频文件已保存至本地:\n" + dir.getAbsolutePath());
        });
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(MATCH, WRAP);
        btnLp.setMargins(0, dp(12), 0, dp(6));
        btnSave.setLayoutParams(btnLp);
        ll.addView(btnSave);

        // 直接分享按钮
        TextView btnSaveIndiv2 = new TextView(this);
        btnSaveIndiv2.setText("直接分享文件");
        btnSaveIndiv2.setTextSize(15);
        btnSaveIndiv2.setTextColor(accentColor());
        btnSaveIndiv2.setPadding(dp(16), dp(14), dp(16), dp(14));
        btnSaveIndiv2.setGravity(Gravity.CENTER);
        setViewBg(btnSaveIndiv2, makeRoundBg(searchBackgroundColor(), dp(8)));
        btnSaveIndiv2.setClickable(true); btnSaveIndiv2.setFocusable(true);
        btnSaveIndiv2.setContentDescription("直接分享转换后的音频文件");
        btnSaveIndiv2.setOnClickListener(v -> {
            vibrateClick(); playClickSound();
            shareConvertedAudioDirect(files);
        });
        LinearLayout.LayoutParams saveIndivLp2 = new LinearLayout.LayoutParams(MATCH, WRAP);
        saveIndivLp2.setMargins(0, dp(6), 0, dp(6));
        btnSaveIndiv2.setLayoutParams(saveIndivLp2);
        ll.addView(btnSaveIndiv2);

        TextView btnShare = new TextView(this);
        btnShare.setText("");
        btnShare.setTextSize(15);
        btnShare.setTextColor(accentColor());
        btnShare.setPadding(dp(16), dp(14), dp(16), dp(14));
        btnShare.setGravity(Gravity.CENTER);
        setViewBg(btnShare, makeRoundBg(searchBackgroundColor(), dp(8)));
        btnShare.setClickable(true); btnShare.setFocusable(true);
        btnShare.setContentDescription("打包转换后的音频为ZIP压缩包并分享");
        btnShare.setOnClickListener(v -> {
            vibrateClick(); playClickSound();
            shareConvertedAudio(files, dir, "");
        });
        LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(MATCH, WRAP);
        shareLp.setMargins(0, dp(6), 0, dp(6));
        btnShare.setLayoutParams(shareLp);
        ll.addView(btnShare);

        // 继续转换按钮（多格式结果同样支持）
        final AlertDialog[] parentDlg = new AlertDialog[1];
        ll.addView(makeContinueConvertBtn(files, () -> {
            if (parentDlg[0] != null) parentDlg[0].dismiss();
        }));

        AlertDialog dlg = new AlertDialog.Builder(this)
            .setView(ll)
            .setNegativeButton("", wrapClickListener(null))
            .show();
        styleDialogButtons(dlg);
        // Same late assignment as in showConversionResult, so the continue button can close this
        // dialog.
        parentDlg[0] = dlg;
    }

    /** 验证文件列表：过滤不存在或空文件，返回可安全分享的文件列表 */
    private List<File> validateShareable(List<File> files) {
        List<File> valid = new ArrayList<>();
        for (File f : files) {
            // A file is shareable only if it exists, is a regular non-empty file and can be read.
            // Rejected entries are logged, with null entries shown as "null".
            if (f != null && f.exists() && f.isFile() && f.length() > 0 && f.canRead()) {
                valid.add(f);
            } else {
                logMsg("WARN", TAG, "跳过不可分享文件: " + (f == null ? "null" : f.getAbsolutePath()));
            }
        }
        return valid;
    }

    /** 准备应用缓存目录副本用于分享，返回目录供调用方清理。 */
    private File prepareShareDir(List<File> validFiles) throws Exception {
        // The folder name combines the current time with a random 0–9999 suffix, so two shares
        // started in the same millisecond are unlikely to collide. The copies keep their names, so
        // two sources with the same name leave a single file: the later copy.
        File shareDir = new File(getCacheDir(), "share_" + System.currentTimeMillis()
            + "_" + (int)(Math.random() * 10000));
        if (!shareDir.exists()) shareDir.mkdirs();
        for (File f : validFiles) {
            copyFile(f, new File(shareDir, f.getName()));
        }
        return shareDir;
    }

    /** 直接分享转换后的音频文件（不打包压缩包） */
    private void shareConvertedAudioDirect(List<File> files) {
        List<File> valid = validateShareable(files);
        if (valid.isEmpty()) { toast("没有可分享的文件（文件为空或不可读）"); return; }
        File shareDir = null;
        try {
            shareDir = prepareShareDir(valid);
            // 只分享有效的复制后文件
            List<File> finalValid = new ArrayList<>();
            // The count comes from the copied folder, not from the input list, so same-named
            // sources count once.
            for (File f : shareDir.listFiles()) { if (f.isFile()) finalValid.add(f); }
            if (finalValid.size() == 1) {
                // 单文件：直接分享
                File file = finalValid.get(0);
                // FileProvider turns the cache file into a content URI that the receiving app can
                // open under the granted permission.
                android.net.Uri uri = FileProvider.getUriForFile(this, getFileProviderAuthority(), file);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(getMimeType(file.getName()));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "" + file.getName() + ""));
            } else {
                // 多文件：分享多个文件
                java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
                for (File file : finalValid) {
                    uris.add(FileProvider.getUriForFile(this, getFileProviderAuthority(), file));
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("audio/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "" + finalValid.size() + ""));
            }
        } catch (Exception e) {
            toast("" + e.getMessage());
        } finally {
            // 延迟清理分享用的缓存目录
            if (shareDir != null) {
                // Cleanup is scheduled in finally, so it also runs after a failure. The 60-second
                // delay leaves the receiving app time to read the copies; after that the shared
                // URIs point to deleted files.
                File cleanupDir = shareDir;
                handler.postDelayed(() -> {
                    try { for (File f : cleanupDir.listFiles()) f.delete(); cleanupDir.delete(); }
                    catch (Exception ignored) {}
                }, 60000);
            }
        }
    }

    /** 分享转换后的音频 — 打包为 ZIP */
    private void shareConvertedAudio(List<File> files, File dir, String format) {
        TaskProgress prog = new TaskProgress("正在打包压缩包...", 0);
        // Zipping runs off the main thread, and every UI step is posted back through handler. With
        // a maximum of 0, the progress dialog shows no percentage and simply stays open until it
        // is dismissed.
        new Thread(() -> {
            try {
                List<File> valid = validateShareable(files);
                if (valid.isEmpty()) {
                    handler.post(() -> { prog.dismiss(true, ""); toast("没有可打包的文件（为空或不可读）"); });
                    return;
                }
                // 打包为ZIP
                File zipFile = new File(getCacheDir(), "audio_convert_" + System.currentTimeMillis() + ".zip");
                java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(
                        new FileOutputStream(zipFile));
                byte[] buf = new byte[65536];
                for (File f : valid) {
                    // Entries are named by file name only. Two files with the same name make
                    // putNextEntry throw a ZipException, which reaches the catch below and appears
                    // in the error toast.
                    java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(f.getName());
                    zos.putNextEntry(entry);
                        FileInputStream fis = new FileInputStream(f);
                        int n;
                        while ((n = fis.read(buf)) > 0) zos.write(buf, 0, n);
                        fis.close();
                        zos.closeEntry();
                }
                zos.close();

                // 检查 ZIP 是否生成
                if (!zipFile.exists() || zipFile.length() == 0) {
                    handler.post(() -> { prog.dismiss(true, ""); toast(""); });
                    return;
                }

                // The progress dialog is dismissed before the chooser starts, so the chooser is
                // not covered by it.
                handler.post(() -> {
                    prog.dismiss(true, "");
                    android.net.Uri uri = FileProvider.getUriForFile(this, getFileProviderAuthority(), zipFile);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/zip");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "分享转换后的音频"));
                });
            } catch (Exception e) {
                handler.post(() -> { prog.dismiss(true, ""); toast("" + e.getMessage()); });
            }
        }).start();
    }

    /** 获取 FileProvider authority */
    private String getFileProviderAuthority() {
        // FileProvider.getUriForFile needs an authority that matches a declared provider; this one
        // is built from the package name.
        return getPackageName() + ".fileprovider";
    }

    /** 根据文件扩展名获取 MIME 类型 */
    private String getMimeType(String fileName) {
        if (fileName == null) return "*/*";
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".apk") || lower.endsWith(".apks")) return "application/vnd.android.package-archive";
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".txt") || lower.endsWith(".log")) return "text/plain";
        if (lower.endsWith(".html") || lower.endsWith("")) return "text/html";
        if (lower.endsWith(".xml")) return "text/xml";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith("")) return "";
        if (lower.endsWith("")) return "video/mp4";
        if (lower.endsWith("")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".doc")) return "application/msword";
        if (lower.endsWith("")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (lower.endsWith(".csv")) return "text/csv";
        if (lower.endsWith(".tsv")) return "text/tab-separated-values";
        if (lower.endsWith("")) return "application/vnd.ms-excel";
        if (lower.endsWith("")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (lower.endsWith("")) return "application/vnd.ms-excel.sheet.macroEnabled.12";
        if (lower.endsWith("")) return "application/vnd.oasis.opendocument.spreadsheet";
        if (lower.endsWith("")) return "application/vnd.kingsoft.et";
        return "*/*";
    }

    /** 复制 URI 到临时文件 */
    private File copyUriToTemp(android.net.Uri uri) {
        try {
            java.io.InputStream in = getContentResolver().openInputStream(uri);
            // 从 URI 获取原始文件名
            String name = "audio_" + System.currentTimeMillis();
            // When the provider reports a DISPLAY_NAME, it replaces the time-based fallback name.
            // The cursor is closed in finally whatever happens.
            android.database.Cursor c = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try { if (c.moveToFirst()) { int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME); if (idx >= 0) name = c.getString(idx); } } finally { c.close(); }
            }
            // 只取文件名部分，防止路径穿越到缓存目录之外
            File f = new File(getCacheDir(), new File(name).getName());
            // Two picks with the same display name map to the same cache file, so the later copy
            // overwrites the earlier one. Any exception in this method returns null, and the
            // caller drops that item.
            FileOutputStream fos = new FileOutputStream(f);
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            fos.close(); in.close();
            return f;
        } catch (Exception e) { return null; }
    }

    private String getExportDir() {
        // Without a usable file-system exportPath, the default location is built under the
        // external storage root.
        return (exportPath == null || exportPath.isEmpty() || exportPath.startsWith("content://"))
            ? Environment.getExternalStorageDirectory().getAbsolutePath() + ""
            : exportPath;
    }

    /** 确保导出目录可写，失败时自动降级到应用私有目录 */
    private File ensureWritableExportDir() {
        File dir = new File(getExportDir());
        // If the folder is missing and cannot be created, the method switches to the app-private
        // fallback right away.
        if (!dir.exists() && !dir.mkdirs())
            return fallbackExportDir(dir.getAbsolutePath() + "");
        // 写测试
        File testFile = new File(dir, ".write_test");
        try {
            // The probe creates and deletes an empty file, because a folder can exist and still
            // refuse writes from this app. A failure passes the exception message to the fallback
            // log.
            new java.io.FileOutputStream(testFile).close();
            testFile.delete();
            return dir;
        } catch (Exception e) {
            return fallbackExportDir(dir.getAbsolutePath() + "" + e.getMessage());
        }
    }

    /** 导出目录不可用时降级到应用私有目录并提示 */
    private File fallbackExportDir(String reason) {
        // The fallback sits under the app-specific external files directory, which the app can
        // write without storage permission.
        File fallback = new File(getExternalFilesDir(null), "");
        if (!fallback.exists()) fallback.mkdirs();
        logMsg("WARN", "Export", "导出目录降级: " + reason + "" + fallback.getAbsolutePath());
        final String fallPath = fallback.getAbsolutePath();
        // The toast is posted through handler so it runs on the main thread whichever thread
        // called this method.
        handler.post(() -> toast("存储权限受限，文件将保存到应用私有目录:\n" + fallPath
            + "\n\n如需保存到公共目录，请在设置中授予[所有文件访问权限]"));
        return fallback;
    }

    private File generateUniqueFile(File file) {
        // A free name is returned unchanged. Otherwise "_1", "_2" and so on are inserted before
        // the extension until a name is free, so song.wav becomes song_1.wav and then song_2.wav.
        if (!file.exists()) return file;
        String name = file.getName(), dir = file.getParent();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int i = 1;
        File candidate;
        do { candidate = new File(dir, base + "_" + i + ext); i++; } while (candidate.exists());
        return candidate;
    }

    // ===== 辅助 UI 方法 =====
    private int dp(int dp) { float d = getResources().getDisplayMetrics().density; return (int)(dp * d); }
    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }
    /**
     * Each colour helper returns one of two fixed ARGB values, chosen by darkMode at call time.
     */
    private int accentColor() { return darkMode ? 0xFF38BDF8 : 0xFF0284C7; }
    private int primaryTextColor() { return darkMode ? 0xFFE8ECF2 : 0xFF111827; }
    private int secondaryTextColor() { return darkMode ? 0xFF8B94A5 : 0xFF6B7280; }
    private int tertiaryTextColor() { return darkMode ? 0xFF6B7280 : 0xFF9CA3AF; }
    private int searchBackgroundColor() { return darkMode ? 0xFF1E2440 : 0xFFF9FAFB; }
    private android.graphics.drawable.GradientDrawable makeRoundBg(int color, int radiusPx) {
        // A new drawable is made on each call, so no two views share one mutable background.
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        bg.setCornerRadius(radiusPx);
        bg.setColor(color);
        return bg;
    }

    /** 设置 view 背景 */
    private void setViewBg(View v, android.graphics.drawable.Drawable bg) {
        v.setBackground(bg);
    }

    /** 全屏遮罩：设置对话框窗口全屏、无边距、不透明遮罩 */
    private void fullScrim(AlertDialog dlg) {
        try {
            if (dlg == null || dlg.getWindow() == null) return;
            android.view.Window w = dlg.getWindow();
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            android.view.WindowManager.LayoutParams lp = w.getAttributes();
            // The window is sized MATCH_PARENT in both directions, anchored top-left with zero
            // margins, and the content behind it is fully dimmed. The window background is
            // transparent while the decor view takes the theme colour, so the dialog covers the
            // screen like a page.
            lp.dimAmount = 1.0f;
            lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
            lp.horizontalMargin = 0f;
            lp.verticalMargin = 0f;
            w.setAttributes(lp);
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0x00000000));
            View decor = w.getDecorView();
            if (decor != null) {
                decor.setPadding(0, 0, 0, 0);
                decor.setBackgroundColor(darkMode ? 0xFF0B1020 : 0xFFF2F3F7);
            }
        } catch (Throwable ignored) {}
    }

    /** 按当前主题为对话框按钮/列表设置颜色 */
    private void styleDialogButtons(AlertDialog dlg) {
        try {
            int accent = accentColor();
            int fg = primaryTextColor();
            // Buttons get the accent colour. Any exception, such as a button the dialog does not
            // have, ends the styling silently.
            dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(accent);
            dlg.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(accent);
            dlg.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setTextColor(accent);
            android.widget.ListView lv = dlg.getListView();
            if (lv != null) {
                for (int i = 0; i < lv.getChildCount(); i++) {
                    if (lv.getChildAt(i) instanceof android.widget.TextView)
                        ((android.widget.TextView) lv.getChildAt(i)).setTextColor(fg);
                }
                // List rows may not exist yet when show() returns, so the colouring is repeated in
                // a posted runnable after layout.
                lv.post(() -> {
                    for (int i = 0; i < lv.getChildCount(); i++) {
                        if (lv.getChildAt(i) instanceof android.widget.TextView)
                            ((android.widget.TextView) lv.getChildAt(i)).setTextColor(fg);
                    }
                });
            }
        } catch (Exception ignored) {}
    }

    /** 包装 DialogInterface.OnClickListener，加震动+点击音效 */
    private android.content.DialogInterface.OnClickListener wrapClickListener(
            final android.content.DialogInterface.OnClickListener orig) {
        // Feedback runs first, and a null orig means only feedback happens. The dialog's own
        // button handling still dismisses it afterwards.
        return (d, which) -> {
            vibrateClick(); playClickSound();
            if (orig != null) orig.onClick(d, which);
        };
    }

    private void vibrateClick() {
        try {
            android.os.Vibrator v = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                // From API 26 a one-shot effect of 8 ms at amplitude 40 (on the 1–255 scale) is
                // used; older versions vibrate for 20 ms at the default strength.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    v.vibrate(android.os.VibrationEffect.createOneShot(8, 40));
                else v.vibrate(20);
            }
        } catch (Exception ignored) {}
    }

    private void vibrateTaskComplete() {
        try {
            android.os.Vibrator v = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                long[] pattern = {};
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    v.vibrate(android.os.VibrationEffect.createWaveform(pattern, new int[]{}, -1));
                else v.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {}
    }

    /** 播放点击音效 — 使用系统点击音 */
    private void playClickSound() {
        try { AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE); if (am != null) am.playSoundEffect(AudioManager.FX_KEY_CLICK); } catch (Exception ignored) {}
    }

    /** 按级别输出日志到 Logcat */
    private void logMsg(String level, String tag, String msg) {
        // Any level other than "ERROR" or "WARN" is logged at debug level.
        if ("ERROR".equals(level)) android.util.Log.e(tag, msg);
        else if ("WARN".equals(level)) android.util.Log.w(tag, msg);
        else android.util.Log.d(tag, msg);
    }

    /** 任务完成通知音 — 震动 + 提示音 */
    private void playTaskCompleteSound() {
        // The completion vibration and notification tone both depend on soundEffectEnabled.
        if (!soundEffectEnabled) return;
        vibrateTaskComplete();
        try {
            android.net.Uri uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
            // If there is no default notification sound, any default ringtone type is used.
            // Playback failures are ignored.
            if (uri == null) uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALL);
            if (uri != null) {
                android.media.Ringtone r = android.media.RingtoneManager.getRingtone(this, uri);
                if (r != null) r.play();
            }
        } catch (Exception ignored) {}
    }

    /** 统一进度条 Dialog — 圆角 + 填充进度条 + 实时百分比 + 动画 */
    private class TaskProgress {
        /**
         * The constructor builds and shows the dialog, so TaskProgress is created on the main
         * thread before the worker starts. The worker then calls update, reads cancelled and calls
         * dismiss.
         */
        AlertDialog dialog;
        TextView tvMsg;
        ProgressBar progBar;
        TextView tvPct;
        /**
         * Set only by the cancel button. The conversion loops poll it between items, so the item
         * already being converted still finishes.
         */
        boolean cancelled = false;
        int progress = 0, max = 0;
        String message = "", title = "";

        TaskProgress(String title, int totalFiles) {
            this.title = title; this.max = totalFiles;
            LinearLayout root = new LinearLayout(AudioConvertActivity.this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(24), dp(20), dp(24), dp(16));

            TextView tvTitle = new TextView(AudioConvertActivity.this);
            tvTitle.setText(title); tvTitle.setTextSize(16);
            tvTitle.setTextColor(primaryTextColor());
            tvTitle.setTypeface(null, Typeface.BOLD);
            tvTitle.setPadding(0, 0, 0, dp(12));
            root.addView(tvTitle);

            tvMsg = new TextView(AudioConvertActivity.this);
            tvMsg.setText(""); tvMsg.setTextSize(13);
            tvMsg.setTextColor(secondaryTextColor());
            tvMsg.setPadding(0, 0, 0, dp(8));
            root.addView(tvMsg);

            progBar = new ProgressBar(AudioConvertActivity.this, null,
                android.R.attr.progressBarStyleHorizontal);
            // A maximum of 0 still gives the bar a scale of 100, but update skips the bar when max
            // is 0, so it stays empty.
            progBar.setMax(totalFiles > 0 ? totalFiles : 100);
            progBar.setProgress(0);
            progBar.setPadding(0, 0, 0, dp(4));
            root.addView(progBar);

            tvPct = new TextView(AudioConvertActivity.this);
            tvPct.setText("0%"); tvPct.setTextSize(11);
            tvPct.setTextColor(tertiaryTextColor());
            tvPct.setPadding(0, 0, 0, dp(12));
            tvPct.setGravity(Gravity.END);
            root.addView(tvPct);

            LinearLayout btnPanel = new LinearLayout(AudioConvertActivity.this);
            btnPanel.setOrientation(LinearLayout.HORIZONTAL);
            btnPanel.setGravity(Gravity.CENTER);

            TextView btnCancel = new TextView(AudioConvertActivity.this);
            btnCancel.setText(""); btnCancel.setTextSize(14);
            btnCancel.setTextColor(0xFFEF4444);
            btnCancel.setPadding(dp(24), dp(10), dp(24), dp(10));
            setViewBg(btnCancel, makeRoundBg(0x1AEF4444, dp(6)));
            btnCancel.setClickable(true); btnCancel.setFocusable(true);
            btnCancel.setContentDescription("取消当前任务");
            btnCancel.setOnClickListener(v -> {
                vibrateClick(); playClickSound();
                // The flag is set before the dialog is dismissed. Later update posts then return
                // early because the dialog is no longer showing.
                cancelled = true;
                try { dialog.dismiss(); } catch (Exception ignored) {}
                toast("");
            });
            btnPanel.addView(btnCancel);
            root.addView(btnPanel);

            // Not cancelable, so the back key or an outside touch cannot hide the dialog without
            // going through the cancel button, which is what sets cancelled.
            dialog = new AlertDialog.Builder(AudioConvertActivity.this)
                .setView(root).setCancelable(false).show();
            AudioConvertActivity.this.styleDialogButtons(dialog);
        }

        void update(String msg, int progress) {
            this.message = msg; int oldProgress = this.progress; this.progress = progress;
            // The fields are written on the calling thread and the view changes are posted to the
            // main thread. Percentages use long arithmetic so progress · 100 cannot overflow: step
            // 3 of 6 gives 50%.
            final int oldPct = max > 0 ? (int)(oldProgress * 100L / max) : 0;
            final int newPct = max > 0 ? (int)(progress * 100L / max) : 0;
            handler.post(() -> {
                if (!dialog.isShowing()) return;
                tvMsg.setText(msg);
                if (max > 0) {
                    // 逐步填充进度条（跳动动画）
                    if (progress > oldProgress) {
                        for (int i = oldProgress + 1; i <= progress; i++) {
                            progBar.setProgress(i);
                        }
                    } else {
                        progBar.setProgress(progress);
                    }
                    // Percent is announced only when it changes and lands on a multiple of 10.
                    // With 6 steps the values are 16, 33, 50, 66, 83 and 100, so only 50% and 100%
                    // are spoken.
                    tvPct.setText(newPct + "%");
                    // 每10%播报一次百分比
                    if (newPct != oldPct && newPct % 10 == 0) {
                        progBar.announceForAccessibility(newPct + "%");
                    }
                }
            });
        }
        /**
         * Replaces the message and keeps the current progress.
         */
        void update(String msg) { update(msg, progress); }
        void dismiss(boolean success, String finalMsg) {
            // The dismissal is posted to the main thread and skipped when the dialog is already
            // hidden, as it is after a cancel.
            handler.post(() -> { try { if (dialog.isShowing()) dialog.dismiss(); } catch (Exception ignored) {} });
        }
    }

}
