/*
 * Runs a dark, single-activity audiobook reader that swaps whole screens inside one FrameLayout
 * stage: shelves, books in a shelf, the player, table of contents, the flattened original text,
 * full-text search and voice settings. Each show* method rebuilds its views from scratch, sets the
 * ViewState that onBackPressed dispatches on, and passes the result to setStage. The fields
 * curShelf, curBook and chapters carry the selection between screens, and persist writes the whole
 * shelves list after every change. Playback goes startSpeak → speakCurrent, which queues one
 * paragraph as TextToSpeech chunks and advances from the final chunk's onDone on the main handler.
 * Timers, seek restarts and chapter jumps all pass through stopSpeak and startSpeak.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 听书 */
public class ReadingActivity extends Activity implements TextToSpeech.OnInitListener {

    /**
     * Engine instance, recreated by buildTts whenever the effective engine changes; it is null
     * only if even the default-engine constructor throws, so every caller checks it before use.
     */
    private TextToSpeech tts;
    private FrameLayout stage;
    /**
     * Set to true only by onInit on success; buildTts clears it first, so startSpeak refuses to
     * speak until the newly built engine has reported in.
     */
    private boolean ttsReady = false;
    /**
     * Playback flag read when posted utterance callbacks and timer polls run; stopSpeak clears it
     * so a pending onDone post returns without advancing the paragraph.
     */
    private volatile boolean playing = false;
    /**
     * Main-thread handler shared by the utterance callbacks, the minute-timer poll and the
     * seek-restart debounce.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Session-wide values applied in onInit and again before each paragraph in speakCurrent; the
     * voice screen maps them to sliders as (value − 0.5) × 10, so 1.0 sits at position 5 of 20.
     */
    private float speechRate = 1.0f, pitch = 1.0f;
    // 始终深色：叠加 YmDialogOverlay 样式，状态栏/导航栏纯黑
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The style overlay and the bar colours are each wrapped in a catch, so a missing style or
        // a failing window setter leaves the rest of onCreate running.
        try { getTheme().applyStyle(R.style.YmDialogOverlay, true); } catch (Throwable ignored) {}
        try {
            android.view.Window w = getWindow();
            w.setStatusBarColor(0xFF000000);
            w.setNavigationBarColor(0xFF000000);
        } catch (Throwable ignored) {}
        // Shelves must be loaded before showShelves renders them; buildTts runs before the first
        // screen so the engine can initialise while the user browses shelves.
        shelves = ReadingStore.load(this);
        stage = new FrameLayout(this);
        stage.setBackgroundColor(BG); // 纯黑优先
        setContentView(stage);
        buildTts();
        showShelves();
    }

    // ====== TTS 语音库（系统引擎 + 用户可选 + 语速音调）======
    private void buildTts() {
        // Stops and shuts down any previous engine first, so switching engines does not leave two
        // TextToSpeech instances alive.
        try { if (tts != null) { tts.stop(); tts.shutdown(); } } catch (Throwable ignored) {}
        ttsReady = false;
        // currentEngine depends on curBook, so rebuilding after a book's per-book switch flips can
        // select a different engine package.
        String pkg = currentEngine();
        try {
            // A non-empty package asks for that engine; an empty one uses the two-argument
            // constructor, which gives the system default engine.
            if (pkg != null && !pkg.isEmpty()) tts = new TextToSpeech(this, this, pkg);
            else tts = new TextToSpeech(this, this);
        } catch (Throwable t) {
            // 指定引擎失败兜底系统默认
            try { tts = new TextToSpeech(this, this); } catch (Throwable t2) { tts = null; }
        }
    }
    /** 当前生效的引擎包名（本书单独 > 全局SP > ""=系统默认）*/
    private String currentEngine() {
        // The book's own engine wins only when its per-book switch is on and voiceId is non-empty;
        // otherwise the global preference key is read, and any failure returns "", which the
        // callers treat as the system default.
        if (curBook != null && curBook.voicePerBook && curBook.voiceId != null && !curBook.voiceId.isEmpty())
            return curBook.voiceId;
        try { return getSharedPreferences("moonlight_prefs", MODE_PRIVATE).getString("reading_tts_engine", ""); }
        catch (Throwable t) { return ""; }
    }
    @Override public void onInit(int status) {
        // A failed init or a null engine leaves ttsReady false, which makes startSpeak show its
        // toast instead of speaking.
        if (status != TextToSpeech.SUCCESS || tts == null) { ttsReady = false; return; }
        // 中文语言包缺失或不支持时也标记就绪，由引擎按其默认语言朗读
        try {
            tts.setLanguage(java.util.Locale.CHINA);
        } catch (Throwable ignored) {}
        ttsReady = true;
        // Pushes the current rate and pitch to the freshly built engine so it matches the values
        // chosen on the voice screen.
        try { tts.setSpeechRate(speechRate); tts.setPitch(pitch); } catch (Throwable ignored) {}
    }

    @Override protected void onDestroy() {
        // Timer and speech are stopped first, so the timer poll is removed from the handler and
        // playing is false before the engine is released; a late onDone post then returns early.
        stopTimer();
        stopSpeak();
        try { if (tts != null) tts.shutdown(); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the book-import request with a returned URI while a shelf is open; curShelf
        // must be non-null because importBook adds the new book to it.
        if (requestCode == REQ_IMPORT_BOOK && resultCode == RESULT_OK && data != null && data.getData() != null && curShelf != null)
            importBook(data.getData());
    }
    /**
     * Request code that ties the file chooser launched from showBooks to the check in
     * onActivityResult.
     */
    private static final int REQ_IMPORT_BOOK = 30101;

    // === 主题（夜间模式，低饱和护眼）===
    private static final int BG = 0xFF000000;        // 纯黑
    private static final int CARD = 0xFF121418;      // 卡片：略亮一点才有层次
    private static final int CARD_2 = 0xFF1B1F27;    // 次级卡片（控制条等）
    private static final int ACCENT = 0xFF4ADE80;    // 强调色（绿）
    private static final int ACCENT_2 = 0xFF7FB0FF;  // 柔蓝（次要强调/标题）
    private static final int TEXT = 0xFFFFFFFF;      // 纯白：夜间要看得清
    private static final int TEXT_SEC = 0xFFC7CDD8;  // 正文浅灰
    private static final int TEXT_TER = 0xFF8F98A8;  // 提示/副标
    private static final int BORDER = 0xFF3A4150;    // 柔边

    // === 状态 ===
    private enum ViewState { SHELVES, BOOKS, PLAYER, TOC, ORIGINAL, SEARCH, VOICE }
    /**
     * Which screen is shown; every show* method sets it, and onBackPressed, the timers and the
     * playback callbacks read it to decide whether to redraw the player.
     */
    private ViewState state = ViewState.SHELVES;
    private List<ReadingStore.Shelf> shelves = new ArrayList<>();
    /**
     * Shelf whose book list is open; import, the book menu and back from the player all use it.
     */
    private ReadingStore.Shelf curShelf = null;
    /**
     * Book being listened to; its chapterIndex and paragraphIndex are the single reading position
     * that the player, original view, TOC and search all read and write.
     */
    private ReadingStore.Book curBook = null;
    /**
     * Chapters parsed from curBook's file; openBook is the only method that assigns it, and every
     * chapter clamp is relative to this list.
     */
    private List<ReadingStore.Chapter> chapters = new ArrayList<>();

    // control pane
    private ScrollView liveScroll; private TextView liveProg, livePara; private SeekBar liveSeek;

    // 原文页（RecyclerView：跳转用 scrollToPositionWithOffset；单元素可点）
    private androidx.recyclerview.widget.RecyclerView origRecycler = null;
    /**
     * Kept so listenFromTopVisible can ask which row is at the top of the screen, and so scroll
     * jumps can use scrollToPositionWithOffset.
     */
    private androidx.recyclerview.widget.LinearLayoutManager origLlm = null;
    /**
     * Flattened rows rebuilt by each showOriginal; the adapter reads them by position.
     */
    private final java.util.List<OrigRow> origRows = new java.util.ArrayList<>();
    private boolean originalFromSearch = false;   // true=原文是从搜索结果弹出的
    private String lastSearchMode = "ALL";      // 上次搜索的范围
    private String lastSearchKw = "";           // 上次搜索的关键词（返回原文再回搜索框预填）
    private EditText searchKwBox = null;          // 搜索框引用（用于预填关键词）
    private int searchFocusCi = 0, searchFocusPi = 0;  // 回原文/朗读要跳到的段
    private int searchAnchorCi = -1, searchAnchorPi = -1;  // 锚点段：前/后的基准（单段菜单设置），-1=用原进度
    // 搜索历史录入延迟：停止输入 0.8s 才落盘（避免逐字录入）
    private final Handler historyCommit = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every keystroke after the previous one is removed from historyCommit, so only
     * the keyword left standing for 800 ms is saved.
     */
    private Runnable historyCommitRun = () -> {};
    private boolean historyFolded = false;           // 搜索历史是否折叠（默认展开）
    /**
     * Lets the keyword watcher hide or re-render the history block of the search screen currently
     * shown.
     */
    private android.widget.LinearLayout historyBoxRef = null;
    /**
     * One-shot flags: the next showSearch or showOriginal scrolls to the focus paragraph and then
     * clears its own flag.
     */
    private boolean needScrollToSearchFocus = false, needScrollToOriginalFocus = false;
    /**
     * Set just before showSearch when coming back from a result, so showSearch keeps the saved
     * return position, anchor and keyword instead of starting fresh; showSearch clears it on every
     * call.
     */
    private boolean searchReturnLocked = false;
    // 目录可达多处（听书页/原文页）：记住点目录前的界面，返回时回它而不是一律回听书页
    private ViewState tocReturnTo = ViewState.PLAYER;
    // 进入搜索前的听书进度（退出搜索时还原）

    private int searchReturnChapter = 0, searchReturnParagraph = 0;
    private String searchReturnOrigin = "ORIGINAL";   // 搜索是从 PLAYER 还是 ORIGINAL 发起的（退回目标）

    /**
     * Back walks the screen hierarchy by state rather than by the activity stack, since every
     * screen lives in this one activity; only SHELVES leaves the activity. The on-screen back
     * button calls this method too.
     */
    @Override
    public void onBackPressed() {
        switch (state) {
            case SHELVES: super.onBackPressed(); return;
            case BOOKS: showShelves(); return;
            case PLAYER: showBooks(curShelf); return;
            case VOICE: showPlayer(); return;                    // 语音库是听书页子层
            case TOC:
                if (tocReturnTo == ViewState.ORIGINAL) showOriginal();
                else showPlayer();
                return;
            case ORIGINAL:
                if (originalFromSearch) {                        // 从搜索弹出的原文 → 退回“搜索”
                    // The lock must be set before showSearch so it keeps the original return
                    // position and anchor; restoreSearchKw then refills the keyword only if the
                    // box differs from it.
                    searchReturnLocked = true; showSearch(lastSearchMode); restoreSearchKw(); return;
                }
                showPlayer(); return;                            // 听书原文 → 退回听书
            case SEARCH: {
                if (curBook != null) {                           // 还原进入搜索前的听书进度
                    curBook.chapterIndex = searchReturnChapter; curBook.paragraphIndex = searchReturnParagraph;
                    persist();
                }
                if ("ORIGINAL".equals(searchReturnOrigin)) {     // 搜索是从原文发起 → 退回原文并跳到进入搜索前的位置
                    // Clearing originalFromSearch switches the original view's footer back to
                    // search, TOC, replace and listen, and the scroll flag brings the restored
                    // paragraph into view.
                    originalFromSearch = false; needScrollToOriginalFocus = true; showOriginal(); return;
                }
                showPlayer(); return;                            // 听书搜索 → 退回听书
            }
            default: showShelves(); return;
        }
    }

    // =================== Shelves 书架 ===================
    private void showShelves() {
        // Moving to the shelf list always stops speech; the search box filters by clearing and
        // re-rendering the list after each edit.
        state = ViewState.SHELVES; stopSpeak();
        ScrollView sv = baseScroll(); LinearLayout root = contentRoot();
        EditText f = searchBox("搜索书架，输入即筛选");
        LinearLayout list = vertical(); renderShelves(list, ""); root.addView(list, lpMatch());
        // The filter text is trimmed here; renderShelves compares it case-insensitively, and an
        // empty filter shows every shelf.
        f.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) {} public void afterTextChanged(Editable e) { list.removeAllViews(); renderShelves(list, e.toString().trim()); } });
        sv.addView(root);
        setStage(sv, f);
        // Added after setStage because setStage removes every stage child; it sits on the stage
        // itself so it floats over the scroll view.
        addFab("＋", "新建书架", () -> showCreateShelfDialog());
        setTitleBar("我的书架");
    }

    private void renderShelves(LinearLayout list, String filter) {
        // With no shelves at all a hint is shown and the method returns before the filter is
        // consulted, so "no match" appears only when shelves exist.
        if (shelves.isEmpty()) {
            TextView hint = new TextView(this); hint.setText("还没有书架。点下方「新建书架」，先建一个分类吧。"); hint.setTextColor(TEXT_SEC); hint.setTextSize(16); hint.setPadding(dp(16), dp(40), dp(16), dp(40));
            A11y.name(hint, "暂无书架，点击底部新建书架按钮开始"); list.addView(hint, lpMatch()); return;
        }
        boolean any = false;
        for (ReadingStore.Shelf s : shelves) {
            // Substring match on lower-cased names; for example the filter "Sci" matches a shelf
            // named "sci-fi". Shelves are shown in list order.
            if (filter.length() > 0 && !s.name.toLowerCase().contains(filter.toLowerCase())) continue;
            any = true;
            LinearLayout row = listRow();
            TextView name = new TextView(this); name.setText((s.pinned ? "📌 " : "📁 ") + s.name); name.setTextColor(TEXT); name.setTextSize(18); name.setTypeface(Typeface.DEFAULT_BOLD);
            // The child texts are hidden from accessibility so the row is announced once, with the
            // combined name set below.
            name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView count = new TextView(this); count.setText(s.books.size() + " 本 ›"); count.setTextColor(TEXT_TER); count.setTextSize(14); count.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(name); row.addView(count);
            A11y.name(row, s.name + (s.pinned ? "，已置顶" : "") + "，共" + s.books.size() + "本书");
            // The lambda captures this iteration's shelf, so each row opens its own shelf and sets
            // curShelf before showBooks.
            row.setOnClickListener(v -> { curShelf = s; showBooks(s); });
            // 长按书架 → 改名 / 删除 / 置顶
            row.setOnLongClickListener(v -> { showShelfMenu(s); return true; });
            list.addView(row, lpMatch());
        }
        // any stays false only when shelves exist but none match the filter.
        if (!any) { TextView nm = new TextView(this); nm.setText("没有匹配的书架"); nm.setTextColor(TEXT_TER); nm.setTextSize(16); nm.setPadding(dp(16), dp(30), dp(16), dp(30)); list.addView(nm, lpMatch()); }
    }

    private void showShelfMenu(ReadingStore.Shelf s) {
        darkDialog().setTitle(s.name)
            .setItems(new String[]{"修改书架名", s.pinned ? "取消置顶" : "置顶书架", "删除书架"}, (d, w) -> {
                if (w == 0) { showRenameShelfDialog(s); }
                else if (w == 1) { s.pinned = !s.pinned; persist(); showShelves(); toast(s.pinned ? "已置顶" : "已取消置顶"); }
                else if (w == 2) { darkDialog().setTitle("删除书架「" + s.name + "」？")
                    .setMessage("书架里的书籍记录也会一起移除（已导入的书籍文件不会删除）。").setPositiveButton("删除", (d2, i2) -> { shelves.remove(s); persist(); showShelves(); toast("已删除书架"); }).setNegativeButton("取消", null).show(); }
            }).show();
    }

    private void showCreateShelfDialog() {
        final EditText input = new EditText(this); input.setHint("给书架起个名字"); input.setTextColor(TEXT); input.setHintTextColor(TEXT_TER); input.setSingleLine(true);
        input.setPadding(dp(16), dp(12), dp(16), dp(12)); input.setBackground(cardBg(0xFF1B2029, BORDER));
        A11y.name(input, "书架名称输入框");
        darkDialog().setTitle("新建书架").setView(input)
            .setPositiveButton("创建", (d, w) -> {
                String name = input.getText().toString().trim();
                // A blank name leaves the shelves unchanged; the dialog still closes, since an
                // AlertDialog button dismisses on click.
                if (name.isEmpty()) { toast("请输入书架名"); return; }
                ReadingStore.Shelf s = new ReadingStore.Shelf();
                // newId also names books and their copied files; createdAt is wall-clock
                // milliseconds.
                s.id = ReadingStore.newId(); s.name = name; s.createdAt = System.currentTimeMillis();
                shelves.add(s); persist(); showShelves(); toast("已创建书架：" + name);
            }).setNegativeButton("取消", null).show();
    }

    private void showRenameShelfDialog(ReadingStore.Shelf s) {
        final EditText input = new EditText(this); input.setText(s.name); input.setTextColor(TEXT); input.setSingleLine(true);
        input.setPadding(dp(16), dp(12), dp(16), dp(12)); input.setBackground(cardBg(0xFF1B2029, BORDER));
        darkDialog().setTitle("修改书架名").setView(input)
            .setPositiveButton("保存", (d, w) -> { String n = input.getText().toString().trim(); if (n.isEmpty()) return; s.name = n; persist(); showShelves(); toast("已改名"); })
            .setNegativeButton("取消", null).show();
    }

    // =================== Book List 书籍列表（书架内）===================
    private void showBooks(ReadingStore.Shelf shelf) {
        // A null shelf falls back to the shelf list instead of rendering an empty book screen.
        if (shelf == null) { showShelves(); return; }
        state = ViewState.BOOKS; stopSpeak();
        ScrollView sv = baseScroll(); LinearLayout root = contentRoot();
        EditText f = searchBox("搜索书籍，输入即筛选");
        LinearLayout list = vertical(); renderBooks(list, shelf, ""); root.addView(list, lpMatch());
        f.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) {} public void afterTextChanged(Editable e) { list.removeAllViews(); renderBooks(list, shelf, e.toString().trim()); } });
        sv.addView(root);
        setStage(sv, f);
        addFab("＋", "导入本地书籍", () -> {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("*/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
            // The pick comes back through onActivityResult with REQ_IMPORT_BOOK; the catch covers
            // a device with no activity able to handle the intent.
            try { startActivityForResult(Intent.createChooser(i, "选择电子书（TXT）"), REQ_IMPORT_BOOK); }
            catch (Throwable t) { toast("没有找到文件选择器"); }
        });
        setTitleBar(shelf.name + " · 书籍");
    }

    private void renderBooks(LinearLayout list, ReadingStore.Shelf shelf, String filter) {
        if (shelf.books.isEmpty()) {
            TextView hint = new TextView(this); hint.setText("这个书架还没有书。点下方「导入本地书籍」添加。"); hint.setTextColor(TEXT_SEC); hint.setTextSize(16); hint.setPadding(dp(16), dp(36), dp(16), dp(36));
            A11y.name(hint, "当前书架暂无书籍，点击底部导入本地书籍按钮"); list.addView(hint, lpMatch()); return;
        }
        boolean any = false;
        for (ReadingStore.Book b : shelf.books) {
            if (filter.length() > 0 && !b.name.toLowerCase().contains(filter.toLowerCase())) continue;
            any = true;
            // Reads and splits each listed book's whole file because progressText needs its
            // chapter list; this repeats on every filter edit.
            List<ReadingStore.Chapter> chs = ReadingStore.splitChapters(ReadingStore.readText(new File(b.path)));
            LinearLayout row = listRow();
            LinearLayout inner = vertical();
            TextView name = new TextView(this); name.setText((b.pinned ? "📌 " : "📖 ") + b.name); name.setTextColor(TEXT); name.setTextSize(17); name.setTypeface(Typeface.DEFAULT_BOLD); name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            inner.addView(name, lpWrap());
            // A lastReadAt of 0 means the book was never opened, so the last-read time is left
            // out.
            TextView prog = new TextView(this); prog.setText(ReadingStore.progressText(b, chs) + (b.lastReadAt > 0 ? " · 上次 " + fmtTime(b.lastReadAt) : "")); prog.setTextColor(TEXT_SEC); prog.setTextSize(13); prog.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            inner.addView(prog, lpWrap());
            inner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(inner, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            A11y.name(row, b.name + "，" + ReadingStore.progressText(b, chs));
            row.setOnClickListener(v -> openBook(b));
            row.setOnLongClickListener(v -> { showBookMenu(b); return true; });
            list.addView(row, lpMatch());
        }
        if (!any) { TextView nm = new TextView(this); nm.setText("没有匹配的书籍"); nm.setTextColor(TEXT_TER); nm.setTextSize(16); nm.setPadding(dp(16), dp(30), dp(16), dp(30)); list.addView(nm, lpMatch()); }
    }

    /**
     * Formats month-day hour:minute with no year, using the device's time zone.
     */
    private String fmtTime(long ms) { return new java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA).format(new java.util.Date(ms)); }

    private void showBookMenu(ReadingStore.Book b) {
        darkDialog().setTitle(b.name)
            .setItems(new String[]{b.pinned ? "取消置顶" : "置顶书籍", "修改书名", "删除书籍"}, (d, w) -> {
                if (w == 0) { b.pinned = !b.pinned; persist(); showBooks(curShelf); toast(b.pinned ? "已置顶" : "已取消置顶"); }
                else if (w == 1) {
                    final EditText input = new EditText(this); input.setText(b.name); input.setTextColor(TEXT); input.setSingleLine(true);
                    input.setPadding(dp(16), dp(12), dp(16), dp(12)); input.setBackground(cardBg(0xFF1B2029, BORDER));
                    darkDialog().setTitle("修改书名").setView(input).setPositiveButton("保存", (d2, i2) -> { String n = input.getText().toString().trim(); if (!n.isEmpty()) { b.name = n; persist(); showBooks(curShelf); } }).setNegativeButton("取消", null).show();
                } else if (w == 2) {
                    darkDialog().setTitle("删除「" + b.name + "」？").setMessage("只移除书架里的记录，不删除手机里的原文件。")
                        .setPositiveButton("删除", (d2, i2) -> { if (curShelf != null) curShelf.books.remove(b); persist(); showBooks(curShelf); }).setNegativeButton("取消", null).show();
                }
            }).show();
    }

    private void importBook(Uri uri) {
        try {
            // Default display name used when the provider returns no display-name column or no
            // row.
            String name = "未命名.txt";
            android.database.Cursor c = getContentResolver().query(uri, null, null, null, null);
            // The cursor is closed in finally even if reading the column throws.
            if (c != null) { try { int col = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME); if (col >= 0 && c.moveToFirst()) name = c.getString(col); } finally { c.close(); } }
            File dir = new File(getFilesDir(), "books"); if (!dir.exists()) dir.mkdirs();
            int dot = name.lastIndexOf('.');
            // Keeps everything from the last dot; a name with no dot or only a leading dot gets
            // ".txt", e.g. "a.b.txt" → ".txt", ".hidden" → ".txt".
            String ext = dot > 0 ? name.substring(dot) : ".txt";
            String id = ReadingStore.newId();
            // The stored file is named by the new id, so importing the same file name twice never
            // overwrites; the display name lives on the book record.
            File dst = new File(dir, id + ext);
            try (java.io.InputStream in = getContentResolver().openInputStream(uri);
                 java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
                // Copies in 8 KB blocks until read returns 0 or -1; try-with-resources closes both
                // streams before the book record is created.
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.flush();
            }
            ReadingStore.Book b = new ReadingStore.Book();
            b.id = id; b.name = name; b.path = dst.getAbsolutePath(); b.addedAt = System.currentTimeMillis();
            // The book is added only after the copy succeeds; any exception earlier shows the
            // failure toast and leaves the shelf list as it was.
            curShelf.books.add(b); persist(); showBooks(curShelf); toast("已导入：" + name);
        } catch (Throwable t) { toast("导入失败：" + t.getMessage()); }
    }

    private void openBook(ReadingStore.Book b) {
        // curBook is set before the content check, so an unreadable book still becomes current
        // even though the screen does not change.
        curBook = b; String text = ReadingStore.readText(new File(b.path));
        chapters = ReadingStore.splitChapters(text);
        if (chapters.isEmpty()) { toast("书籍内容为空或无法读取"); return; }
        // 新书（从没读过）：从第一个正文章节开始
        if (b.lastReadAt <= 0) b.chapterIndex = ReadingStore.firstContentIndex(chapters);
        // Clamps a stored index to the current chapter count, e.g. a stored 12 with 10 chapters
        // becomes 9.
        b.chapterIndex = Math.max(0, Math.min(b.chapterIndex, chapters.size() - 1));
        // Stamping lastReadAt here means the jump to firstContentIndex happens only on a book's
        // first open.
        b.lastReadAt = System.currentTimeMillis();
        persist();
        showPlayer();
    }

    // =================== Player 听书主界面（只含：标题+本段+控制区）===================
    private void showPlayer() {
        // Falls back to the shelf list when there is no current book, e.g. when back is pressed
        // from a sub-screen with nothing open.
        if (curBook == null) { showShelves(); return; }
        state = ViewState.PLAYER;
        // fixedScroll ignores touch and fling, so the paragraph card stays still and the only
        // position controls are the seek bar and buttons.
        ScrollView sv = fixedScroll(); LinearLayout root = contentRoot();
        // ci is captured by the previous/next buttons, so they step from the chapter shown when
        // this screen was built; every chapter change rebuilds the screen.
        int ci = clampChapter(curBook.chapterIndex);
        ReadingStore.Chapter ch = chapters.get(ci);

        TextView title = new TextView(this); title.setText(ReadingStore.chapterDisplay(chapters, ci)); title.setTextColor(TEXT); title.setTextSize(19); title.setTypeface(Typeface.DEFAULT_BOLD); title.setPadding(0, dp(4), 0, dp(4));
        A11y.name(title, ReadingStore.chapterDisplay(chapters, ci)); root.addView(title, lpWrap());
        root.addView(gap(dp(22)));

        // The index is clamped for display only; applyRules returning null is treated as a
        // paragraph removed by the book's rules.
        int pi = clampPara(curBook.paragraphIndex, ch);
        livePara = new TextView(this); String pv = ch.paragraphs.isEmpty() ? "（本章暂无内容）" : ReadingStore.applyRules(ch.paragraphs.get(Math.min(pi, ch.paragraphs.size()-1)), curBook.rules);
        livePara.setText(pv == null ? "（该段已被净化规则移除）" : pv); livePara.setTextColor(TEXT); livePara.setTextSize(18); livePara.setLineSpacing(0, 1.4f);
        livePara.setPadding(dp(16), dp(22), dp(16), dp(22)); livePara.setBackground(cardBg(CARD, BORDER));
        A11y.name(livePara, pv == null ? "该段已被净化移除" : pv);
        root.addView(livePara, lpMatch());
        root.addView(gap(dp(22)));
        // 本段最多显示 8 行，超出省略
        livePara.setMaxLines(8); livePara.setEllipsize(android.text.TextUtils.TruncateAt.END);

        sv.addView(root);
        // These live views are what updateLivePane refreshes in place while playing, so the player
        // is not rebuilt for each paragraph.
        liveScroll = sv;

        // 控制区（固定、不滚）：功能条 → 进度 → 播放主键(最大最醒目置中) → 上/下一章
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(CARD_2); bar.setPadding(dp(12), dp(8), dp(12), dp(18));

        LinearLayout funcs = horizontal();
        TextView tD = optionChip("⏱ " + timerLabel()); A11y.name(tD, "定时，" + timerLabel());
        tD.setOnClickListener(v -> showTimerDialog()); funcs.addView(tD, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView tV = optionChip("🔊 " + voiceLabel()); A11y.name(tV, "语音库，" + voiceLabel());
        tV.setOnClickListener(v -> showVoiceDialog()); LinearLayout.LayoutParams plv = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); plv.leftMargin = dp(6);
        funcs.addView(tV, plv);
        TextView tT = optionChip("📑 目录"); A11y.name(tT, "目录");
        tT.setOnClickListener(v -> showToc());
        LinearLayout.LayoutParams plt = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); plt.leftMargin = dp(6);
        funcs.addView(tT, plt);
        TextView tFull = optionChip("📄 原文"); A11y.name(tFull, "原文");
        // Opening the original from the player clears originalFromSearch so the footer shows the
        // normal buttons, and asks showOriginal to scroll to the current paragraph.
        tFull.setOnClickListener(v -> { originalFromSearch = false; needScrollToOriginalFocus = true; showOriginal(); });
        LinearLayout.LayoutParams plf = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); plf.leftMargin = dp(6);
        funcs.addView(tFull, plf);
        // 四个功能键文字较长：手机窄屏下防换行——单行省略+收紧字号内边距，自适应不被挤断
        TextView[] fkeys = {tD, tV, tT, tFull};
        for (TextView fk : fkeys) { fk.setTextSize(12f); fk.setPadding(dp(6), dp(10), dp(6), dp(10)); fk.setMaxLines(1); fk.setEllipsize(android.text.TextUtils.TruncateAt.END); }
        bar.addView(funcs, lpMatch());
        bar.addView(gap(dp(8)));

        liveProg = new TextView(this);
        int total = totalParagraphs(), done = doneParagraphs();
        // Long arithmetic avoids overflow and the result truncates, e.g. 37 done of 120 total
        // gives 3700 / 120 = 30%.
        int progress = total > 0 ? (int)(done * 100L / total) : 0;
        liveProg.setText("朗读进度 " + progress + "% · 第 " + (pi+1) + " / " + ch.paragraphs.size() + " 段");
        liveProg.setTextColor(TEXT_SEC); liveProg.setTextSize(13); liveProg.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        bar.addView(liveProg, lpWrap());
        liveSeek = new SeekBar(this);
        // The range is paragraphs − 1 with a floor of 1, so a one-paragraph chapter still gets a
        // movable bar; 12 paragraphs give 0..11.
        liveSeek.setMax(Math.max(1, ch.paragraphs.size() - 1)); liveSeek.setProgress(Math.min(pi, liveSeek.getMax()));
        liveSeek.setProgressTintList(ColorStateList.valueOf(ACCENT)); liveSeek.setThumbTintList(ColorStateList.valueOf(ACCENT));
        A11y.name(liveSeek, seekDesc(pi + 1, ch.paragraphs.size()));
        liveSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags move the position; while playing, the restart is debounced to 500 ms
            // after the last change, so dragging does not restart speech at every step.
            public void onProgressChanged(SeekBar s, int v, boolean ff) { if (ff) { curBook.paragraphIndex = v; persist(); updateLivePane(); if (playing) { handler.removeCallbacks(seekRestart); handler.postDelayed(seekRestart, 500); } } }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        bar.addView(liveSeek, lpMatch());
        bar.addView(gap(dp(6)));

        LinearLayout main = horizontal(); main.setGravity(Gravity.CENTER);
        TextView btnPrev = roundButton("⏮", 0xFF2A3040, TEXT); btnPrev.setTextSize(26);
        A11y.name(btnPrev, "上一章"); btnPrev.setOnClickListener(v -> jumpChapter(ci - 1));
        main.addView(btnPrev, new LinearLayout.LayoutParams(0, dp(64), 1));
        TextView btnPlay = new TextView(this);
        // Icon and label reflect playing when the screen is built; the click handler updates them
        // itself without a rebuild.
        btnPlay.setText(playing ? "⏸" : "▶"); btnPlay.setTextColor(Color.BLACK); btnPlay.setTextSize(30); btnPlay.setTypeface(Typeface.DEFAULT_BOLD);
        btnPlay.setGravity(Gravity.CENTER); GradientDrawable pbg = new GradientDrawable(); pbg.setShape(GradientDrawable.OVAL); pbg.setColor(ACCENT);
        btnPlay.setBackground(pbg);
        A11y.name(btnPlay, playing ? "暂停" : "播放");
        // playing is checked again after startSpeak because it can refuse (engine not ready, no
        // chapters), and the button must then stay on play.
        btnPlay.setOnClickListener(v -> {
            if (playing) { stopSpeak(); btnPlay.setText("▶"); A11y.name(btnPlay, "播放"); }
            else { startSpeak(); if (playing) { btnPlay.setText("⏸"); A11y.name(btnPlay, "暂停"); } }
        });
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(78), dp(78)); plp.setMargins(dp(20), dp(4), dp(20), dp(4)); main.addView(btnPlay, plp);
        TextView btnNext = roundButton("⏭", 0xFF2A3040, TEXT); btnNext.setTextSize(26);
        A11y.name(btnNext, "下一章"); btnNext.setOnClickListener(v -> jumpChapter(ci + 1));
        main.addView(btnNext, new LinearLayout.LayoutParams(0, dp(64), 1));
        bar.addView(main, new LinearLayout.LayoutParams(-1, -2));
        bar.addView(gap(dp(2)));

        // The header shows the book name and chapter count; bar becomes the fixed footer under the
        // non-scrolling body.
        setStage(sv, topTitle(curBook.name + " · 共" + chapters.size() + "章"), bar);
        setTitleBar("听书");
    }

    /**
     * Builds the seek bar's spoken description from 1-based paragraph numbers.
     */
    private String seekDesc(int cur, int total) { return "朗读进度，第" + cur + "段，共" + total + "段，上下滑动可调节段落"; }

    private void jumpChapter(int target) {
        if (chapters.isEmpty()) return;
        if (target < 0) { toast("已经是第一章"); return; }
        if (target >= chapters.size()) { toast("已经是最后一章"); return; }
        // Remembers whether speech was running and when it started, so the minute timer keeps
        // counting from the original start across the jump.
        boolean act = playing; long t0 = playStartMs; stopSpeak();
        // A jump made while playing counts as one finished chapter for the chapter timer; jumps
        // while paused do not. The paragraph resets to 0, so the new chapter is read from the top
        // with its title.
        curBook.chapterIndex = target; curBook.paragraphIndex = 0; if(act) chaptersDoneThisTimer++;
        // showPlayer runs before startSpeak so the new chapter's live views exist for
        // updateLivePane; checkChapterTimer may then stop the speech just restarted.
        persist(); showPlayer(); if (act) { startSpeak(); playStartMs = t0; } checkChapterTimer();
    }

    private void checkChapterTimer() {
        // Fires once the tally reaches the limit, e.g. the three-chapter option stops on the third
        // jump made while playing, then zeroes the tally for the next run.
        if (timerChapters > 0 && chaptersDoneThisTimer >= timerChapters) {
            stopSpeak(); toast("已听完 " + timerChapters + " 章，定时停止"); chaptersDoneThisTimer = 0;
            if (state == ViewState.PLAYER) showPlayer();
        }
    }

    private void showTimerDialog() {
        // Option index must match currentTimerIdx, which maps the stored limits back to these
        // positions.
        String[] opts = {"不定时", "听完1章停止", "听完3章停止", "听完5章停止", "10分钟后停止", "15分钟后停止"};
        int cur = currentTimerIdx();
        darkDialog().setTitle("定时停止朗读").setSingleChoiceItems(opts, cur, (dlg, w) -> {
            // Each choice clears both limits and the chapter tally first, so only one kind of
            // timer is active afterwards.
            timerChapters = 0; timerMinutes = 0; chaptersDoneThisTimer = 0;
            if (w == 1) timerChapters = 1; else if (w == 2) timerChapters = 3; else if (w == 3) timerChapters = 5;
            else if (w == 4) timerMinutes = 10; else if (w == 5) timerMinutes = 15;
            // A minute limit restarts the clock from now even if nothing is playing; the poll only
            // stops speech while playing, and startSpeak resets the clock again.
            if (timerMinutes > 0) { playStartMs = System.currentTimeMillis(); startTimer(); } else stopTimer();
            dlg.dismiss(); if (state == ViewState.PLAYER) showPlayer(); toast("已设置：" + opts[w]);
        }).setNegativeButton("关闭", null).show();
    }
    /**
     * After a dialog choice at most one of timerChapters and timerMinutes is non-zero;
     * chaptersDoneThisTimer counts jumps made while playing.
     */
    private int timerChapters = 0, timerMinutes = 0, chaptersDoneThisTimer = 0;
    /**
     * Start of the current listening run for the minute timer; jumpChapter and seekRestart restore
     * it after restarting speech.
     */
    private long playStartMs = 0;
    private Runnable timerChecker = null;
    /**
     * Reverse of the dialog mapping; any other combination selects "no timer".
     */
    private int currentTimerIdx() {
        if (timerChapters == 1) return 1; if (timerChapters == 3) return 2; if (timerChapters == 5) return 3;
        if (timerMinutes == 10) return 4; if (timerMinutes == 15) return 5; return 0;
    }
    /**
     * Chapter limit takes precedence in the label, then minutes, then no timer.
     */
    private String timerLabel() {
        if (timerChapters > 0) return "听完" + timerChapters + "章"; if (timerMinutes > 0) return timerMinutes + "分钟"; return "不定时";
    }
    private void startTimer() {
        // Polls every 5 s instead of one long delay, measuring from playStartMs, which setting the
        // timer and startSpeak reset; a chapter jump or seek while playing keeps it. The deadline
        // is minutes × 60000 ms, so 15 minutes is 900000 ms.
        stopTimer(); timerChecker = new Runnable() { public void run() {
            // stopSpeak also removes this poll through stopTimer, and the return skips the
            // re-post, so the poll ends here.
            if (playing && timerMinutes > 0 && System.currentTimeMillis() - playStartMs >= timerMinutes * 60000L) { stopSpeak(); toast("已朗读 " + timerMinutes + " 分钟，定时停止"); if (state == ViewState.PLAYER) showPlayer(); return; }
            handler.postDelayed(this, 5000); }}; handler.postDelayed(timerChecker, 5000);
    }
    /**
     * Does nothing when no poll is scheduled, so it can be called on every stop.
     */
    private void stopTimer() { if (timerChecker != null) { handler.removeCallbacks(timerChecker); timerChecker = null; } }

    // =================== Voice 声库与参数 ===================
    private void showVoiceDialog() {
        // VOICE is a sub-screen of the player, so back returns there; this screen is rebuilt after
        // each engine or per-book change to refresh its labels.
        state = ViewState.VOICE;
        ScrollView sv = baseScroll(); LinearLayout root = contentRoot();

        TextView h = new TextView(this); h.setText("语音库与朗读参数"); h.setTextColor(TEXT); h.setTextSize(20); h.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(h, lpWrap()); root.addView(gap(dp(12)));

        // 语音引擎
        TextView tEng = optionChip("语音引擎：" + currentEngineLabel());
        A11y.name(tEng, "语音引擎：" + currentEngineLabel());
        tEng.setOnClickListener(v -> showEngineDialog());
        root.addView(tEng, lpMatch());

        root.addView(gap(dp(10)));
        TextView tRate = new TextView(this); tRate.setText("语速：" + rateText(speechRate)); tRate.setTextColor(TEXT); tRate.setTextSize(16);
        A11y.name(tRate, "语速" + rateText(speechRate));
        root.addView(tRate, lpWrap());
        // Slider 0..20 maps to 0.5 + v / 10, i.e. rates 0.5 to 2.5; position 5 is 1.0 and 15 is
        // 2.0.
        SeekBar sRate = new SeekBar(this); sRate.setMax(20); sRate.setProgress((int)((speechRate-0.5f)*10));
        sRate.setProgressTintList(ColorStateList.valueOf(ACCENT));
        A11y.name(sRate, "语速调节滑块");
        sRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Applied to the engine at once, and speakCurrent applies the value again before each
            // paragraph it queues.
            public void onProgressChanged(SeekBar s, int v, boolean ff) { speechRate = 0.5f + v/10f; tRate.setText("语速：" + rateText(speechRate)); if (tts != null) tts.setSpeechRate(speechRate); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(sRate, lpMatch());

        TextView tPitch = new TextView(this); tPitch.setText("音调：" + pitchText(pitch)); tPitch.setTextColor(TEXT); tPitch.setTextSize(16);
        root.addView(tPitch, lpWrap());
        // Same 0..20 mapping as the rate slider, giving pitch 0.5 to 2.5.
        SeekBar sPitch = new SeekBar(this); sPitch.setMax(20); sPitch.setProgress((int)((pitch-0.5f)*10));
        sPitch.setProgressTintList(ColorStateList.valueOf(ACCENT));
        A11y.name(sPitch, "音调调节滑块");
        sPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int v, boolean ff) { pitch = 0.5f + v/10f; tPitch.setText("音调：" + pitchText(pitch)); if (tts != null) tts.setPitch(pitch); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(sPitch, lpMatch());

        root.addView(gap(dp(16)));

        // 是否分书单独记忆
        TextView tPerBook = optionChip("语音参数与引擎仅对当前书生效：" + (curBook.voicePerBook ? "开" : "关"));
        A11y.name(tPerBook, "语音参数与引擎仅对当前书生效，" + (curBook.voicePerBook ? "开" : "关"));
        tPerBook.setOnClickListener(v -> {
            // The effective engine depends on this flag, so speech stops and the engine is
            // rebuilt; playback must be started again afterwards.
            curBook.voicePerBook = !curBook.voicePerBook; persist(); stopSpeak(); buildTts();           // 生效引擎可能变化→重建
            showVoiceDialog(); toast(curBook.voicePerBook ? "已开启：仅对《" + curBook.name + "》生效" : "已关闭：对全书生效");
        });
        root.addView(tPerBook, lpMatch());

        sv.addView(root);
        setStage(sv, topTitle("语音库与参数"));
        setTitleBar("语音库与参数");
    }

    /**
     * Shows the multiplier as a truncated percentage, e.g. 1.5 → "150%".
     */
    private String rateText(float r) { return (int)(r * 100) + "%"; }
    private String pitchText(float p) { return (int)(p * 100) + "%"; }
    /**
     * Appends the per-book marker only when a per-book engine is actually in effect, matching
     * currentEngine's rule.
     */
    private String voiceLabel() { String e = currentEngineLabel(); return e + (curBook != null && curBook.voicePerBook && curBook.voiceId != null && !curBook.voiceId.isEmpty() ? "（本书专属）" : ""); }
    /** 当前引擎的友好名（选中的包名 → 系统引擎列表里的标签；"" → "系统默认"）*/
    private String currentEngineLabel() {
        String pkg = currentEngine();
        if (pkg == null || pkg.isEmpty()) return "系统默认";
        try {
            // Looks up the friendly label among installed engines; the package name is returned
            // when it is not listed or the list cannot be read.
            if (tts != null) for (TextToSpeech.EngineInfo e : tts.getEngines()) {
                if (pkg.equals(e.name)) return e.label != null ? e.label : pkg;
            }
        } catch (Throwable ignored) {}
        return pkg;
    }
    private void showEngineDialog() {
        java.util.List<String> pids = new java.util.ArrayList<>();
        java.util.List<String> labels = new java.util.ArrayList<>();
        // Entry 0 is the system default with an empty package, so an empty saved value selects it;
        // installed engines follow in getEngines order.
        pids.add(""); labels.add("系统默认（推荐）");
        try {
            if (tts != null) {
                java.util.List<TextToSpeech.EngineInfo> engines = tts.getEngines();
                if (engines != null) for (TextToSpeech.EngineInfo e : engines) {
                    pids.add(e.name); labels.add((e.label != null ? e.label : e.name) + "（" + e.name + "）");
                }
            }
        } catch (Throwable ignored) {}
        String cur = currentEngine();
        // A saved package that matches no listed engine leaves entry 0 checked.
        int idx = 0; for (int i = 0; i < pids.size(); i++) if (pids.get(i).equals(cur)) { idx = i; break; }
        // perBook is fixed when the dialog opens and decides whether the pick is stored on the
        // book or in the global preference.
        boolean perBook = curBook != null && curBook.voicePerBook;
        String title = "选择语音引擎" + (perBook ? "（仅对本书生效）" : "（全书生效）");
        darkDialog().setTitle(title)
            .setSingleChoiceItems(labels.toArray(new String[0]), idx, (dlg, w) -> {
                String picked = pids.get(w);
                if (perBook && curBook != null) { curBook.voiceId = picked; persist(); }
                else getSharedPreferences("moonlight_prefs", MODE_PRIVATE).edit().putString("reading_tts_engine", picked).apply();
                // A different engine needs a new TextToSpeech instance, so speech stops, the
                // engine is rebuilt and the voice screen redrawn with the new label.
                dlg.dismiss(); stopSpeak(); buildTts(); showVoiceDialog();
                toast("已切换语音引擎：" + labels.get(w));
            }).setNegativeButton("取消", null).show();
    }

    // =================== 目录 TOC ===================
    private void showToc() { showToc(ViewState.PLAYER); }

    /** 目录：从听书页(PLAYER)或原文页(ORIGINAL)进入；点章节跳转后落回听书页并开始朗读 */
    private void showToc(ViewState returnTo) {
        // Remembered so back returns to the screen that opened the TOC; a null argument means the
        // player.
        tocReturnTo = (returnTo == null) ? ViewState.PLAYER : returnTo;
        state = ViewState.TOC;
        ScrollView sv = baseScroll(); LinearLayout root = contentRoot();
        EditText f = searchBox("搜索目录章节名");
        LinearLayout list = vertical(); renderToc(list, ""); root.addView(list, lpMatch());

        // 去底部/去顶部：底部固定条，长目录不用一直划
        TextView jumpBtn = optionChip("↓ 去底部");
        A11y.name(jumpBtn, "去底部");
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(CARD_2); bar.setPadding(dp(12), dp(8), dp(12), dp(8));
        bar.addView(jumpBtn, lpMatch());
        jumpBtn.setOnClickListener(v -> {
            // Scroll range is content height minus viewport height; being within 8 dp of the end
            // counts as the bottom, so the button then scrolls to the top instead.
            int maxY = root.getHeight() - sv.getHeight();
            if (sv.getScrollY() >= Math.max(0, maxY - dp(8))) sv.smoothScrollTo(0, 0);   // 已在底→去顶部
            else sv.smoothScrollTo(0, Math.max(0, maxY));                                // 否则→去底部
        });
        // Keeps the button text in step with manual scrolling; requiring maxY > 0 means a list
        // shorter than the screen never counts as at the bottom.
        final android.view.ViewTreeObserver.OnScrollChangedListener tocScroll = () -> {
            int maxY = root.getHeight() - sv.getHeight();
            boolean atBottom = maxY > 0 && sv.getScrollY() >= maxY - dp(8);
            String want = atBottom ? "↑ 去顶部" : "↓ 去底部";
            if (!want.equals(jumpBtn.getText().toString())) {
                jumpBtn.setText(want);
                A11y.name(jumpBtn, atBottom ? "去顶部" : "去底部");
            }
        };
        // Attached and detached with the view because each TOC rebuild creates a new scroll view,
        // and the tree observer must not keep an old listener.
        sv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) { v.getViewTreeObserver().addOnScrollChangedListener(tocScroll); }
            public void onViewDetachedFromWindow(View v) { v.getViewTreeObserver().removeOnScrollChangedListener(tocScroll); }
        });

        f.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) {} public void afterTextChanged(Editable e) { list.removeAllViews(); renderToc(list, e.toString().trim()); } });
        sv.addView(root);
        setStage(sv, f, bar);
        setTitleBar("目录 · " + curBook.name);
    }

    private void renderToc(LinearLayout list, String kw) {
        for (int i = 0; i < chapters.size(); i++) {
            ReadingStore.Chapter c = chapters.get(i);
            // 目录过滤简介：有正文章节时隐藏 isIntro（只有一章时照常展示）
            if (c.isIntro && chapters.size() > 1) continue;
            // Case-insensitive substring filter on the raw chapter title; an empty keyword keeps
            // every chapter.
            if (kw.length() > 0 && !c.title.toLowerCase().contains(kw.toLowerCase())) continue;
            LinearLayout r = listRow();
            TextView lb = new TextView(this);
            String disp = ReadingStore.chapterDisplay(chapters, i);
            // i is the real chapter index even when intro entries are skipped, so the marker and
            // the click target stay correct.
            lb.setText((i == curBook.chapterIndex ? "▶ " : "") + disp);
            lb.setTextColor(i == curBook.chapterIndex ? ACCENT : TEXT);
            lb.setTextSize(16);
            A11y.name(lb, disp + "，" + c.paragraphs.size() + "段");
            r.addView(lb, lpMatch());
            final int ti = i;
            // A chosen chapter always lands in the player and starts reading from its first
            // paragraph, whatever tocReturnTo says.
            r.setOnClickListener(v -> { stopSpeak(); curBook.chapterIndex = ti; curBook.paragraphIndex = 0; persist(); showPlayer(); startSpeak(); });
            list.addView(r, lpMatch());
        }
    }

    // =================== Original 原文（RecyclerView：跳转用 scrollToPositionWithOffset）===================
    /** 原文一行：章节标题 或 段落。每行一个 View */
    private static class OrigRow { int type; int ci; int pi; String text; }

    private void showOriginal() {
        state = ViewState.ORIGINAL;
        // ci is captured by the adapter for the highlight and by the header; it is fixed when the
        // screen is built.
        final int ci = clampChapter(curBook.chapterIndex);

        // 展平全书：[章标题, 段, 段, ..., 章标题, 段...]，每行一个 View（只渲染可见行）
        origRows.clear();
        // Rows are each chapter's header followed by its kept paragraphs; pi keeps the raw
        // paragraph index, so row positions and paragraph indexes drift apart once rules hide
        // paragraphs.
        for (int c = 0; c < chapters.size(); c++) {
            ReadingStore.Chapter ch = chapters.get(c);
            OrigRow hr = new OrigRow(); hr.type = 0; hr.ci = c; hr.pi = -1; hr.text = ReadingStore.chapterDisplay(chapters, c);
            origRows.add(hr);
            for (int p = 0; p < ch.paragraphs.size(); p++) {
                String keep = ReadingStore.applyRules(ch.paragraphs.get(p), curBook.rules);
                if (keep == null) continue;               // 净化掉的段跳过（不占行）
                OrigRow pr = new OrigRow(); pr.type = 1; pr.ci = c; pr.pi = p; pr.text = keep;
                origRows.add(pr);
            }
        }

        origLlm = new androidx.recyclerview.widget.LinearLayoutManager(this);
        origRecycler = new androidx.recyclerview.widget.RecyclerView(this);
        origRecycler.setLayoutManager(origLlm);
        origRecycler.setBackgroundColor(Color.BLACK);
        origRecycler.setPadding(dp(16), dp(8), dp(16), dp(8)); origRecycler.setClipToPadding(false);
        // View type is the row's type field, 0 for a title and 1 for a paragraph, matching
        // TYPE_TITLE and TYPE_PARA.
        origRecycler.setAdapter(new androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
            private static final int TYPE_TITLE = 0, TYPE_PARA = 1;
            @Override public int getItemViewType(int position) { return origRows.get(position).type; }
            @Override public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int vt) {
                TextView t = new TextView(ReadingActivity.this);
                t.setTextColor(Color.WHITE);
                if (vt == TYPE_TITLE) {
                    t.setTextSize(18); t.setTypeface(Typeface.DEFAULT_BOLD); t.setTextColor(ACCENT_2);
                    t.setPadding(dp(2), dp(16), dp(2), dp(8));
                } else {
                    t.setTextSize(17); t.setLineSpacing(0, 1.35f);
                    t.setPadding(dp(12), dp(12), dp(12), dp(12));
                    // Only paragraph rows are focusable; titles get no click action.
                    t.setFocusable(true);
                }
                androidx.recyclerview.widget.RecyclerView.LayoutParams lp = new androidx.recyclerview.widget.RecyclerView.LayoutParams(-1, -2);
                lp.bottomMargin = dp(6);
                t.setLayoutParams(lp);
                return new androidx.recyclerview.widget.RecyclerView.ViewHolder(t) {};
            }
            @Override public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder h, int pos) {
                OrigRow r = origRows.get(pos);
                TextView t = (TextView) h.itemView;
                t.setText(r.text);
                if (r.type == TYPE_TITLE) {
                    // Title holders clear their click listener so a holder recycled from a
                    // paragraph does not keep opening the paragraph menu.
                    A11y.name(t, r.text); t.setOnClickListener(null);
                } else {
                    // Only the paragraph at the book position inside chapter ci is highlighted.
                    boolean isCur = (r.ci == ci && r.pi == curBook.paragraphIndex);
                    // Colour and background are set in both cases so a recycled holder does not
                    // keep a previous highlight.
                    t.setTextColor(isCur ? ACCENT : Color.WHITE);
                    t.setBackground(cardBg(isCur ? CARD_2 : CARD, BORDER));
                    A11y.name(t, r.text);
                    t.setOnClickListener(v -> showParagraphMenu(r.ci, r.pi, r.text));   // 点段落弹出单段菜单
                }
            }
            @Override public int getItemCount() { return origRows.size(); }
        });

        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(CARD_2); bar.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout rowJ = horizontal();
        if (originalFromSearch) {
            // 从搜索弹出：给“显示搜索结果 / 从当前项听书”
            TextView bBack = optionChip("显示搜索结果"); A11y.name(bBack, "显示搜索结果");
            // Both flags are set before showSearch: the lock keeps the saved return point and
            // keyword, and the scroll flag brings the clicked hit back into view.
            bBack.setOnClickListener(v -> { needScrollToSearchFocus = true; searchReturnLocked = true; showSearch(lastSearchMode); restoreSearchKw(); });
            rowJ.addView(bBack, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView bBackSearch = optionChip("从当前项听书"); A11y.name(bBackSearch, "从当前项听书");
            bBackSearch.setOnClickListener(v -> {
                // Starts from the chapter that showResultOriginal set and the remembered hit
                // paragraph, clamped to that chapter's size.
                curBook.chapterIndex = clampChapter(curBook.chapterIndex);
                curBook.paragraphIndex = clampPara(searchFocusPi, chapters.get(clampChapter(curBook.chapterIndex)));
                persist(); showPlayer(); startSpeak();
            });
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); plp.leftMargin = dp(6);
            rowJ.addView(bBackSearch, plp);
            // 按钮文字略长：小号字+收紧内边距，手机窄屏不换行
            for (TextView btn : new TextView[]{bBack, bBackSearch}) {
                btn.setTextSize(13f); btn.setPadding(dp(6), dp(12), dp(6), dp(12));
                btn.setMaxLines(1); btn.setEllipsize(android.text.TextUtils.TruncateAt.END);
            }
        } else {
            // 听书原文：给“全文搜索 / 目录 / 全文替换净化 / 听书”
            TextView bSearch = optionChip("🔍 全文搜索"); A11y.name(bSearch, "全文搜索");
            bSearch.setOnClickListener(v -> { showSearch("ALL"); });
            rowJ.addView(bSearch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView bToc = optionChip("📑 目录"); A11y.name(bToc, "目录");
            bToc.setOnClickListener(v -> showToc(ViewState.ORIGINAL));
            LinearLayout.LayoutParams ptoc = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); ptoc.leftMargin = dp(6);
            rowJ.addView(bToc, ptoc);
            TextView bReplace = optionChip("🧹 替换净化"); A11y.name(bReplace, "全文替换净化");
            bReplace.setOnClickListener(v -> showReplaceAllDialog());
            LinearLayout.LayoutParams prep = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); prep.leftMargin = dp(6);
            rowJ.addView(bReplace, prep);
            TextView bListen = optionChip("▶ 听书"); A11y.name(bListen, "从当前屏幕最上段开始听书");
            bListen.setOnClickListener(v -> listenFromTopVisible());
            LinearLayout.LayoutParams plp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); plp2.leftMargin = dp(6);
            rowJ.addView(bListen, plp2);
            // 4 个按钮文字较长：小号字+收紧内边距，手机窄屏不换行
            for (TextView btn : new TextView[]{bSearch, bToc, bReplace, bListen}) {
                btn.setTextSize(12f); btn.setPadding(dp(6), dp(12), dp(6), dp(12));
                btn.setMaxLines(1); btn.setEllipsize(android.text.TextUtils.TruncateAt.END);
            }
        }
        bar.addView(rowJ, lpMatch());
        // The header and the activity title show the chapter the book was on when this screen was
        // built.
        setStage(origRecycler, topTitle(ReadingStore.chapterDisplay(chapters, ci)), bar);
        setTitleBar(ReadingStore.chapterDisplay(chapters, ci));

        // 进入后跳到对应段所在行（按 ci/pi 查行索引）
        if (needScrollToOriginalFocus) {
            // Consumed here so a later rebuild, e.g. after adding a rule, takes the plain branch.
            needScrollToOriginalFocus = false;
            final int ci0 = clampChapter(curBook.chapterIndex), pi0 = curBook.paragraphIndex;
            // Posted so the RecyclerView has its adapter and layout first; if a rule hides the
            // target paragraph no row matches and the list stays at the top.
            origRecycler.post(() -> {
                for (int i = 0; i < origRows.size(); i++) {
                    OrigRow r = origRows.get(i);
                    if (r.type == 1 && r.ci == ci0 && r.pi == pi0) { origLlm.scrollToPositionWithOffset(i, 0); return; }
                }
            });
        } else {
            // 否则跳回当前停留的段
            origRecycler.post(() -> {
                // Same lookup by chapter and raw paragraph index, using the position stored on the
                // book.
                for (int i = 0; i < origRows.size(); i++) {
                    OrigRow r = origRows.get(i);
                    if (r.type == 1 && r.ci == ci && r.pi == curBook.paragraphIndex) { origLlm.scrollToPositionWithOffset(i, 0); return; }
                }
            });
        }
    }

    /** 从当前滚动位置开始听书：从屏幕上第一个可见的段开始（可见行是标题时取其后第一段） */
    private void listenFromTopVisible() {
        // Starts from the stored position and replaces it with the first visible paragraph when
        // one can be found.
        int ci = clampChapter(curBook.chapterIndex), pi = curBook.paragraphIndex;
        if (origLlm != null) {
            int firstVis = origLlm.findFirstVisibleItemPosition();   // 第一个可见行的绝对索引
            // -1 means no item is visible yet, e.g. an empty list or one not laid out.
            if (firstVis != -1 && firstVis < origRows.size()) {
                OrigRow r = origRows.get(firstVis);
                if (r.type == 1) { ci = clampChapter(r.ci); pi = r.pi; }                                  // 可见行本身就是段
                else {                                                                                  // 可见行是章标题 → 取其后第一段
                    // A header at the top resolves to the first paragraph after it, which may lie
                    // in a later chapter if this one has no kept paragraphs.
                    for (int np = firstVis + 1; np < origRows.size(); np++) {
                        OrigRow nr = origRows.get(np);
                        if (nr.type == 1) { ci = clampChapter(nr.ci); pi = nr.pi; break; }
                    }
                }
            }
        }
        // The paragraph is clamped against the chosen chapter before saving, then playback starts
        // in the player.
        curBook.chapterIndex = ci; curBook.paragraphIndex = clampPara(pi, chapters.get(ci));
        persist(); showPlayer(); startSpeak();
    }

    /** 全文替换/净化：本书所有段落中出现的指定文字都替换，替换内容留空即删除。添加一条非正则规则。 */
    private void showReplaceAllDialog() {
        final EditText matchBox = new EditText(this); matchBox.setHint("要替换或净化的文字"); matchBox.setTextColor(TEXT); matchBox.setHintTextColor(TEXT_TER);
        matchBox.setPadding(dp(14), dp(12), dp(14), dp(12)); matchBox.setBackground(cardBg(0xFF1B2029, BORDER));
        final EditText toBox = new EditText(this); toBox.setHint("替换成什么（留空=删除这些文字）"); toBox.setTextColor(TEXT); toBox.setHintTextColor(TEXT_TER);
        toBox.setPadding(dp(14), dp(12), dp(14), dp(12)); toBox.setBackground(cardBg(0xFF1B2029, BORDER));
        TextView subtip = new TextView(this); subtip.setText("全书所有段落中出现的「要替换的文字」都会被替换；留空则把这些文字删除。"); subtip.setTextColor(TEXT_SEC); subtip.setTextSize(13); subtip.setPadding(dp(4), dp(8), dp(4), dp(12));
        LinearLayout v = vertical(); v.addView(subtip, lpWrap()); v.addView(matchBox, lpMatch()); v.addView(gap(dp(8))); v.addView(toBox, lpMatch());
        darkDialog().setTitle("全文替换净化").setView(v)
            .setPositiveButton("添加规则", (d, w) -> {
                String from = matchBox.getText().toString();
                // Only a blank search text is rejected; the text is stored untrimmed, so leading
                // or trailing spaces become part of the match.
                if (from.trim().isEmpty()) { toast("请先填写要替换的文字"); return; }
                ReadingStore.ReplaceRule r = new ReadingStore.ReplaceRule(); r.match = from; r.replacement = toBox.getText().toString(); r.regex = false;
                // New rules are appended to the book's rule list; showOriginal rebuilds the rows
                // so the change shows at once.
                curBook.rules.add(r); persist(); toast(r.replacement.trim().isEmpty() ? "已添加净化规则：" + from + " 将被删除" : "已添加替换规则"); showOriginal();
            }).setNegativeButton("取消", null).show();
    }

    /** 单段点击菜单：从此段听书/替换净化/向上向下搜索。 */
    private void showParagraphMenu(int ci, int pi, String raw) {
        // The title uses a 1-based paragraph number taken from the raw index.
        darkDialog().setTitle(ReadingStore.chapterDisplay(chapters, ci) + " · 第 " + (pi+1) + " 段")
            .setItems(new String[]{"从当前段落开始听书", "替换 / 净化这段文字", "从此处向上搜索", "从此处向下搜索"}, (dlg, which) -> {
                if (which == 0) {
                    // pi is the raw index of the tapped row, so it is valid for that chapter
                    // without clamping.
                    curBook.chapterIndex = clampChapter(ci); curBook.paragraphIndex = pi; persist();
                    showPlayer(); startSpeak();
                } else if (which == 1) {
                    showReplaceDialog(ci, pi);            // 单段替换/净化入口
                }
                // 新开搜索会清空锚点，故进入搜索后再设锚点
                else if (which == 2) { showSearch("BEFORE"); searchAnchorCi = clampChapter(ci); searchAnchorPi = pi; }
                else if (which == 3) { showSearch("AFTER"); searchAnchorCi = clampChapter(ci); searchAnchorPi = pi; }
            }).show();
    }
    /**
     * Returns the unfiltered paragraph text, or "" for an index outside the chapter.
     */
    private String rawParagraph(int ci, int pi) { ReadingStore.Chapter c = chapters.get(clampChapter(ci)); return (pi >= 0 && pi < c.paragraphs.size()) ? c.paragraphs.get(pi) : ""; }

    /** 单段“替换 / 净化”：编辑框预填这段当前显示的文字；保存=先移除影响本段的旧规则，有改动再加一条整段替换规则；
     *  「恢复本段原文」=移除所有影响本段的规则。规则只存在书籍记录里，不改源文件。 */
    private void showReplaceDialog(int ci, int pi) {
        String raw = rawParagraph(clampChapter(ci), pi);
        String applied = ReadingStore.applyRules(raw, curBook.rules);
        // base is what the screen currently shows; when rules hide the paragraph (null) the raw
        // text is offered instead.
        final String base = (applied == null) ? raw : applied;
        final EditText box = new EditText(this); box.setText(base); box.setTextColor(TEXT); box.setPadding(dp(14), dp(12), dp(14), dp(12));
        box.setBackground(cardBg(0xFF1B2029, BORDER));
        TextView tip = new TextView(this); tip.setText("编辑框里是这段当前显示的文字，可在它的基础上继续修改，保存后立即生效；留空并保存会把这段整段隐藏。想还原成文件原来的内容，点下方「恢复本段原文」。"); tip.setTextColor(TEXT_SEC); tip.setTextSize(13); tip.setPadding(dp(14), dp(8), dp(14), dp(8));
        LinearLayout v = vertical(); v.addView(tip, lpWrap()); v.addView(box, lpMatch());
        darkDialog().setTitle("替换 / 净化").setView(v)
            .setPositiveButton("保存规则", (d, w) -> {
                String now = box.getText().toString();
                removeRulesAffecting(raw);                        // 先移除影响本段原文的旧规则，避免重复叠加
                // E.g. raw "ABC" edited to "AC": rules touching "ABC" are removed, then one "ABC"
                // → "AC" rule is added; edited back to "ABC", the rules are removed and none
                // added.
                if (!now.equals(raw)) {                           // 与原文不同才新增一条整段替换规则（留空=隐藏该段）
                    ReadingStore.ReplaceRule r = new ReadingStore.ReplaceRule(); r.match = raw; r.replacement = now; r.regex = false;
                    curBook.rules.add(r);
                }
                persist();
                toast(now.trim().isEmpty() ? "已添加净化规则：该段将被隐藏" : "已替换保存，可继续在此基础修改");
                showOriginal();                                    // 刷新
            })
            .setNeutralButton("恢复本段原文", (d, w) -> {          // 移除影响本段的规则即恢复原文
                // Returns the number removed so the toast can tell whether anything was restored.
                int removed = removeRulesAffecting(raw);
                persist();
                toast(removed > 0 ? "已恢复本段原文（移除 " + removed + " 条规则）" : "本段没有可恢复的替换规则");
                showOriginal();
            })
            .setNegativeButton("取消", null).show();
    }

    /** 移除所有会改动（或整段隐藏）这段原文的规则，返回移除条数。 */
    private int removeRulesAffecting(String raw) {
        int removed = 0;
        // Walks backward so removing index i does not shift rules that are still to be checked.
        for (int i = curBook.rules.size() - 1; i >= 0; i--) {
            // Each rule is applied alone to the raw text; it counts as affecting the paragraph if
            // it hides it (null) or changes any character.
            String filtered = ReadingStore.applyRules(raw, java.util.Collections.singletonList(curBook.rules.get(i)));
            if (filtered == null || !filtered.equals(raw)) { curBook.rules.remove(i); removed++; }
        }
        return removed;
    }

    // =================== Search 全文搜索（原文范围，支持 前/后/全文 预设）===================
    private void showSearch(String mode) {
        // locked is read once and the field cleared, so only the showSearch call right after a
        // return keeps the earlier state.
        boolean locked = searchReturnLocked;
        // 首次进搜索才记听书进度；从结果弹出原文再回来(locked)保留，别覆盖
        if (!locked) {
            searchReturnChapter = curBook.chapterIndex; searchReturnParagraph = curBook.paragraphIndex;
            // The origin decides where back from search goes; it is recorded from the screen
            // active when a fresh search begins.
            searchReturnOrigin = (state == ViewState.ORIGINAL) ? "ORIGINAL" : "PLAYER";
            lastSearchKw = "";
            searchAnchorCi = -1; searchAnchorPi = -1;        // 全新搜索 → 清锚点
        }
        searchReturnLocked = false;
        state = ViewState.SEARCH;
        ScrollView sv = baseScroll(); LinearLayout root = contentRoot();
        EditText kw = searchBox("输入关键词或人名"); searchKwBox = kw;
        LinearLayout results = vertical();
        final String[] scopeNames = {"全文搜索", "阅读前", "阅读后"};
        // Mode strings map to scope 0 for all, 1 for before and 2 for after; any other string
        // means all.
        int initScope = "BEFORE".equals(mode) ? 1 : ("AFTER".equals(mode) ? 2 : 0);
        TextView stSpin = optionChip("搜索范围：" + scopeNames[initScope]);
        A11y.name(stSpin, "搜索范围，当前" + scopeNames[initScope]);
        // Single-element array so the dialog and watcher lambdas can change the chosen scope.
        final int[] scopeIdx = {initScope};
        stSpin.setOnClickListener(v -> darkDialog().setTitle("选择搜索范围")
            .setSingleChoiceItems(scopeNames, scopeIdx[0], (dlg, w) -> { scopeIdx[0] = w; stSpin.setText("搜索范围：" + scopeNames[w]); A11y.name(stSpin, "搜索范围，当前" + scopeNames[w]); renderSearch(results, kw.getText().toString().trim(), w); dlg.dismiss(); })
            .setNegativeButton("取消", null).show());
        root.addView(stSpin, lpWrap()); root.addView(gap(dp(6)));

        // 搜索历史：放在范围选择下方；没有历史时不显示
        LinearLayout historyBox = vertical(); historyBoxRef = historyBox;
        root.addView(historyBox, lpWrap());
        renderSearchHistory(historyBox, kw);
        root.addView(gap(dp(6)));

        root.addView(results, lpMatch());
        kw.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // lastSearchKw follows every edit, so returning from a result refills exactly what was
            // typed.
            public void afterTextChanged(Editable e) { String q = e.toString().trim(); lastSearchKw = q;
                // 输入框有内容=隐藏历史框（整行消失，不占位）；清空才重现
                if (historyBoxRef != null) { if (q.isEmpty()) { historyBoxRef.setVisibility(View.VISIBLE); renderSearchHistory(historyBoxRef, kw); } else historyBoxRef.setVisibility(View.GONE); }
                renderSearch(results, q, scopeIdx[0]);
                // 停止输入 0.8s 后才把非空关键词落盘（避免逐字录入）
                historyCommit.removeCallbacks(historyCommitRun);
                // q is captured per edit, so the delayed save stores the text that was current
                // when typing paused.
                historyCommitRun = () -> { if (!q.isEmpty()) ReadingStore.addSearchHistory(ReadingActivity.this, q); };
                if (!q.isEmpty()) historyCommit.postDelayed(historyCommitRun, 800);
            } });
        sv.addView(root);
        setStage(sv, kw);
        setTitleBar("全文搜索 · " + curBook.name);

        // Setting the text fires the watcher synchronously, which renders the results and hides
        // history before the scroll below is posted.
        if (locked && lastSearchKw != null && !lastSearchKw.isEmpty()) kw.setText(lastSearchKw);  // 返回搜索：预填上次关键词
        if (needScrollToSearchFocus) {
            needScrollToSearchFocus = false;
            // Result views are tagged "chapter:paragraph", e.g. "3:12", so the focused hit is
            // found by its tag.
            final String fk = searchFocusCi + ":" + searchFocusPi;
            sv.post(() -> {
                // Scrolls to 160 dp above the hit so some context shows above it.
                for (int i = 0; i < results.getChildCount(); i++) { View vc = results.getChildAt(i); if (fk.equals(vc.getTag())) { sv.scrollTo(0, Math.max(0, vc.getTop() - dp(160))); return; } }
            });
        }
    }

    /** 返回搜索时把上次关键词预填回（与搜索框当前内容不同才填） */
    private void restoreSearchKw() {
        // Skips refilling when the box already holds the keyword, avoiding another watcher pass
        // and search.
        if (searchKwBox != null && lastSearchKw != null && !lastSearchKw.isEmpty()
                && !lastSearchKw.equals(searchKwBox.getText().toString())) searchKwBox.setText(lastSearchKw);
    }

    /** 搜索历史：标题行「▸/▾ 搜索历史（n）」点击折叠/展开；展开时列出最多 30 条（点选=预填搜索框），第一条右侧带「清空」。 */
    private void renderSearchHistory(LinearLayout box, EditText kw) {
        box.removeAllViews();
        java.util.List<String> hist = ReadingStore.loadSearchHistory(this);
        // An empty history hides the box; otherwise its visibility is left as the caller set it.
        if (hist.isEmpty()) { box.setVisibility(View.GONE); return; }   // 没历史=不显示
        // 标题行（点击折叠/展开）
        TextView header = new TextView(this);
        header.setText((historyFolded ? "▸ " : "▾ ") + "搜索历史（" + hist.size() + "）");
        header.setTextColor(ACCENT); header.setTextSize(14); header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(dp(2), dp(8), dp(10), dp(6));
        A11y.expandable(header, "搜索历史", !historyFolded);
        // historyFolded is an activity field, so the folded state carries over to later search
        // screens.
        header.setOnClickListener(v -> { historyFolded = !historyFolded; renderSearchHistory(box, kw); });
        box.addView(header, lpMatch());
        if (!historyFolded) {
            // 展开：每条历史一行，点选=预填搜索框
            for (int i = 0; i < hist.size() && i < 30; i++) {
                String h = hist.get(i);
                LinearLayout row = horizontal(); row.setPadding(0, dp(2), 0, dp(2));
                TextView hv = new TextView(this); hv.setText(h); hv.setTextColor(TEXT); hv.setTextSize(14);
                hv.setPadding(dp(10), dp(9), dp(10), dp(9)); hv.setBackground(cardBg(CARD, BORDER));
                hv.setMaxLines(1); hv.setEllipsize(android.text.TextUtils.TruncateAt.END);
                A11y.name(hv, h);
                // Choosing an entry sets the box text, which triggers the search and hides the
                // history block.
                hv.setOnClickListener(v -> { kw.setText(h); kw.setSelection(h.length()); });
                row.addView(hv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                if (i == 0) {          // 「清空」：紧贴第一条右侧，宽度随内容
                    TextView clr = new TextView(this); clr.setText("清空"); clr.setTextColor(Color.WHITE); clr.setTextSize(14);
                    clr.setGravity(Gravity.CENTER); clr.setPadding(dp(14), dp(9), dp(14), dp(9));
                    clr.setBackground(cardBg(0xFF2A5A3A, ACCENT));
                    A11y.name(clr, "清空全部搜索历史");
                    clr.setOnClickListener(v -> {
                        // Clearing unfolds and re-renders; with no history left the box hides
                        // itself.
                        ReadingStore.clearSearchHistory(this); historyFolded = false; renderSearchHistory(box, kw);
                        toast("已清空搜索历史");
                    });
                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    clp.leftMargin = dp(6);
                    row.addView(clr, clp);
                }
                box.addView(row, lpMatch());
            }
        }
    }

    private void renderSearch(LinearLayout list, String kw, int scopeType) {
        list.removeAllViews();
        if (kw.isEmpty()) {
            TextView h = new TextView(this); h.setText("输入关键词即显示结果。至少显示命中段落的三行内容，方便判断是不是要找的位置。"); h.setTextColor(TEXT_TER); h.setTextSize(14); h.setPadding(dp(8), dp(20), dp(8), dp(20));
            list.addView(h, lpMatch());
            return;
        }
        String low = kw.toLowerCase();
        int startIdx = 0, endIdx = chapters.size() - 1;
        // An anchor set from a paragraph menu wins; otherwise the current reading position is
        // used.
        int aC = clampChapter(searchAnchorCi < 0 ? curBook.chapterIndex : searchAnchorCi);   // 锚点段：单段入口优先，否则用当前进度
        int aP = (searchAnchorPi < 0) ? curBook.paragraphIndex : searchAnchorPi;
        // Before keeps chapters up to the anchor and, in the anchor chapter, paragraphs up to and
        // including it; after starts at the anchor paragraph. E.g. anchor 4:7 gives before =
        // chapters 0–4 with chapter 4 limited to 0–7, after = chapter 4 from 7 onward.
        if (scopeType == 1) { endIdx = Math.min(endIdx, aC); }
        else if (scopeType == 2) { startIdx = Math.max(0, aC); }
        int hit = 0;
        for (int c = startIdx; c <= endIdx; c++) {
            ReadingStore.Chapter ch = chapters.get(c);
            List<Integer> paraIndices = new ArrayList<>();
            for (int p = 0; p < ch.paragraphs.size(); p++) {
                if (scopeType == 1 && c == aC && p > aP) continue;
                if (scopeType == 2 && c == aC && p < aP) continue;
                // Matching runs on rule-applied text, so hidden paragraphs never match and
                // replaced words are found in their new form.
                String keep = ReadingStore.applyRules(ch.paragraphs.get(p), curBook.rules);
                if (keep != null && keep.toLowerCase().contains(low)) paraIndices.add(p);
            }
            if (paraIndices.isEmpty()) continue;
            TextView ct = new TextView(this); ct.setText(ReadingStore.chapterDisplay(chapters, c)); ct.setTextColor(TEXT); ct.setTextSize(17); ct.setTypeface(Typeface.DEFAULT_BOLD);
            ct.setPadding(dp(8), dp(16), dp(4), dp(8));
            A11y.name(ct, ReadingStore.chapterDisplay(chapters, c));
            list.addView(ct, lpWrap());
            for (int pi : paraIndices) {
                // Caps the list at 500 results; the check after the inner loop stops further
                // chapters as well.
                if (hit >= 500) break;
                String raw = ReadingStore.applyRules(ch.paragraphs.get(pi), curBook.rules);
                // The snippet is windowed around the first match of the lower-cased keyword.
                String snip = clipLines(raw, 3, low);
                hit++;
                TextView it = new TextView(this); it.setText(snip); it.setTextColor(TEXT_SEC); it.setTextSize(14); it.setLineSpacing(0, 1.25f);
                it.setPadding(dp(14), dp(12), dp(14), dp(12)); it.setBackground(cardBg(CARD, BORDER));
                A11y.name(it, snip);
                final int fc = c, fpar = pi;
                it.setOnClickListener(v -> showResultOriginal(fc, fpar));   // 点结果→打开原文定位到该段
                // The tag lets showSearch find this hit again after returning from the original
                // view.
                it.setTag(fc + ":" + fpar);
                LinearLayout.LayoutParams lp = lpMatch(); lp.setMargins(dp(8), 0, dp(8), dp(8));
                list.addView(it, lp);
            }
            if (hit >= 500) break;
        }
        // hit stays 0 only when no paragraph in scope matched.
        if (hit == 0) { TextView nm = new TextView(this); nm.setText("没有找到「" + kw + "」"); nm.setTextColor(TEXT_TER); nm.setTextSize(15); nm.setPadding(dp(8), dp(24), dp(8), dp(24)); list.addView(nm, lpMatch()); }
    }

    /** 搜索结果 → 打开原文并定位到该段；原文底部提供「显示搜索结果」/「从当前项听书」。 */
    private void showResultOriginal(int ci, int paraInCi) {
        // Marks the original view as opened from search and moves the reading position to the hit;
        // back from search later restores the position saved in showSearch.
        originalFromSearch = true; searchFocusCi = ci; searchFocusPi = paraInCi;
        curBook.chapterIndex = ci; curBook.paragraphIndex = paraInCi; persist();
        needScrollToOriginalFocus = true;
        showOriginal();
    }

    /** 搜索结果裁成约 lines 行（每行按 24 字符计，窗口定位到命中词，避免长段落整段占屏） */
    private String clipLines(String raw, int lines) { return clipLines(raw, lines, null); }
    private String clipLines(String raw, int lines, String lowKw) {
        if (raw == null) return "";
        // Window size is lines × 24 characters, e.g. 3 lines give 72.
        int win = lines * 24;
        if (raw.length() <= win) return raw;
        int start = 0;
        if (lowKw != null && !lowKw.isEmpty()) {
            int idx = raw.toLowerCase().indexOf(lowKw);
            // Puts the match about a third into the window and pulls it back when it would run
            // past the end. E.g. length 200, match at 160: start 136, but 136 + 72 > 200, so start
            // = 128 and only a leading ellipsis is added.
            if (idx >= 0) { start = Math.max(0, idx - win / 3); if (start + win > raw.length()) start = raw.length() - win; }
        }
        return (start > 0 ? "…" : "") + raw.substring(start, Math.min(raw.length(), start + win)) + (start + win < raw.length() ? "…" : "");
    }

    private void showResultDetail(int ci, int paraInCi) {
        darkDialog().setTitle(ReadingStore.chapterDisplay(chapters, ci) + " · 第" + (paraInCi+1) + "段")
            .setMessage(ReadingStore.applyRules(chapters.get(ci).paragraphs.get(paraInCi), curBook.rules))
            .setPositiveButton("从这里听", (d, w) -> { curBook.chapterIndex = ci; curBook.paragraphIndex = paraInCi; persist(); showPlayer(); startSpeak(); })
            .setNeutralButton("返回搜索", null)
            .setNegativeButton("关闭", null).show();
    }

    // =================== TTS playback 朗读引擎 ===================
    private void startSpeak() {
        if (curBook == null || chapters.isEmpty()) return;
        // Not ready means onInit has not succeeded for the current engine instance.
        if (!ttsReady || tts == null) { toast("系统语音库尚未就绪，请在手机设置里启用文字转语音"); return; }
        // Already playing: nothing is queued a second time.
        if (playing) return;
        // Each start resets the title marker, so the title is read again when starting at
        // paragraph 0, and restarts the minute clock; jumpChapter and seekRestart restore
        // playStartMs afterwards.
        playing = true; playStartMs = System.currentTimeMillis(); titleSpokenForChapter = -1; if (timerMinutes > 0) startTimer();
        speakCurrent();
    }

    /** After the last chapter playback stops; otherwise jumpChapter moves on to the next one. */
    private void chapterEnded(int ci) {
        if (ci + 1 >= chapters.size()) { stopSpeak(); if (state == ViewState.PLAYER) showPlayer(); }
        // At the last chapter playing is already false, so jumpChapter's range check ends here
        // with its toast and no restart.
        jumpChapter(ci + 1);
    }

    private void speakCurrent() {
        // Returns when stopSpeak ran in between, which ends the paragraph chain.
        if (!playing || curBook == null || chapters.isEmpty()) return;
        int ci = clampChapter(curBook.chapterIndex);
        ReadingStore.Chapter ch = chapters.get(ci);
        if (ch.paragraphs.isEmpty()) { chapterEnded(ci); return; }
        // An empty chapter or a position past the last paragraph ends the chapter; hidden
        // paragraphs below recurse once per skipped paragraph.
        int pi = Math.max(0, curBook.paragraphIndex);
        if (pi >= ch.paragraphs.size()) { chapterEnded(ci); return; }
        String text = ReadingStore.applyRules(ch.paragraphs.get(pi), curBook.rules);
        if (text == null || text.trim().isEmpty()) {
            // 本段被净化规则删除或为空：跳过不念、继续下一段/下一章
            curBook.paragraphIndex = pi + 1; persist(); speakCurrent(); return;
        }
        // 章首段：先读章节标题
        if (pi == 0 && titleSpokenForChapter != ci) {
            // The title is joined with a full stop so it is spoken as its own sentence; the marker
            // stops it repeating if paragraph 0 is spoken again in this run.
            text = ReadingStore.chapterDisplay(chapters, ci) + "。" + text;
            titleSpokenForChapter = ci;
        }
        try {
            tts.setSpeechRate(speechRate); tts.setPitch(pitch);
            // 按 180 字符分段送入朗读队列；每段独立 id，只有最后一段读完才前进
            final int CHUNK = 180;
            // Id of the final chunk, whose start is the largest multiple of CHUNK below the
            // length. E.g. 400 characters start pieces at 0, 180 and 360, so lastId ends in _360;
            // 180 characters give one piece ending in _0.
            final String lastId = "pg_" + ci + "_" + pi + "_" + ((text.length() - 1) / CHUNK * CHUNK);
            for (int start = 0; start < text.length(); start += CHUNK) {
                String piece = text.substring(start, Math.min(text.length(), start + CHUNK));
                // The first chunk flushes anything still queued from an earlier paragraph; the
                // rest append behind it.
                int mode = (start == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
                tts.speak(piece, mode, null, "pg_" + ci + "_" + pi + "_" + start);
            }
            // The listener is replaced per paragraph and captures this paragraph's pi and lastId,
            // so ids from an earlier paragraph do not match.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(String id) {}
                public void onDone(String id) {
                    // Intermediate chunks are ignored; the callback does not run on the main
                    // thread, so the work is posted to handler.
                    if (!lastId.equals(id)) return;
                    handler.post(() -> {
                        if (!playing) return;
                        // Advances one raw paragraph and re-enters speakCurrent, which handles
                        // hidden paragraphs and the chapter end.
                        curBook.paragraphIndex = pi + 1; persist();
                        if (state == ViewState.PLAYER) updateLivePane();
                        speakCurrent();
                    });
                }
                public void onError(String id) {
                    // An error on any chunk stops playback and redraws the player if it is
                    // showing.
                    handler.post(() -> { stopSpeak(); toast("朗读出错，已停止"); if (state == ViewState.PLAYER) showPlayer(); });
                }
            });
        } catch (Throwable t) {
            stopSpeak(); toast("朗读失败：" + t.getMessage());
        }
    }
    /** 章标题朗读去重：本次播放中已读过标题的章，-1=尚未读 */
    private int titleSpokenForChapter = -1;

    /**
     * Debounced target of seek drags: restarts from the new paragraph while keeping the minute
     * timer's start time.
     */
    private final Runnable seekRestart = () -> { if (playing) { long t0 = playStartMs; stopSpeak(); startSpeak(); playStartMs = t0; } };

    private void stopSpeak() {
        // Clearing playing first makes queued onDone posts and the timer poll return without
        // acting.
        playing = false; stopTimer();
        try { if (tts != null) tts.stop(); } catch (Throwable ignored) {}
    }

    private void updateLivePane() {
        // Returns when the player views have not been built yet.
        if (livePara == null || liveProg == null || liveSeek == null) return;
        int ci = clampChapter(curBook.chapterIndex);
        if (ci >= chapters.size()) return;
        ReadingStore.Chapter ch = chapters.get(ci);
        int pi = clampPara(curBook.paragraphIndex, ch);
        String pv = ch.paragraphs.isEmpty() ? null : ReadingStore.applyRules(ch.paragraphs.get(Math.min(pi, ch.paragraphs.size()-1)), curBook.rules);
        livePara.setText(pv == null ? "（该段已被净化规则移除）" : pv);
        A11y.name(livePara, pv == null ? "该段已被净化移除" : pv);
        int total = totalParagraphs(), done = doneParagraphs();
        int progress = total > 0 ? (int)(done * 100L / total) : 0;
        liveProg.setText("朗读进度 " + progress + "% · 第 " + (pi+1) + " / " + ch.paragraphs.size() + " 段");
        // Same range rule as showPlayer, reset only when the chapter's size differs.
        int max = Math.max(1, ch.paragraphs.size() - 1);
        if (liveSeek.getMax() != max) liveSeek.setMax(max);
        // A programmatic setProgress is not fromUser, so it does not trigger the seek listener's
        // restart.
        liveSeek.setProgress(pi);
        A11y.name(liveSeek, "朗读进度" + progress + "%，第" + (pi+1) + "段，共" + ch.paragraphs.size() + "段，上下滑动可调节段落");
    }

    /**
     * Returns 0 for an empty list; otherwise e.g. -3 → 0 and 15 with 10 chapters → 9.
     */
    private int clampChapter(int idx) { if (chapters.isEmpty()) return 0; return Math.max(0, Math.min(idx, chapters.size() - 1)); }
    /**
     * Upper bound is the last paragraph, or 0 for an empty chapter.
     */
    private int clampPara(int idx, ReadingStore.Chapter ch) { return Math.max(0, Math.min(idx, Math.max(0, ch.paragraphs.size() - 1))); }
    private int totalParagraphs() { int n = 0; for (ReadingStore.Chapter c : chapters) n += c.paragraphs.size(); return n; }
    /**
     * Paragraphs of earlier chapters plus the clamped index in the current one; e.g. chapters of
     * 10 and 20, position 1:5 → 15 done of 30 = 50%.
     */
    private int doneParagraphs() { int n = 0; int ci = clampChapter(curBook.chapterIndex); for (int i = 0; i < ci; i++) n += chapters.get(i).paragraphs.size(); return n + clampPara(curBook.paragraphIndex, chapters.get(ci)); }

    // =================== 工具方法 ===================
    private void persist() { ReadingStore.save(this, shelves); }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }

    /** dp 转 px（用于所有 padding/margin/size）。 */
    private int dp(int dp) { return (int) (dp * getResources().getDisplayMetrics().density + 0.5f); }

    /** 系统状态栏高度（像素）。避免顶栏内容被状态栏盖住；读不到给 24dp。 */
    private int statusBarHeight() {
        int h = 0;
        try {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) h = getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) {}
        return h > 0 ? h : dp(24);
    }

    /** 舞台：顶部返回条 + 主体。 */
    private void setStage(View content, View headerExtra) { setStage(content, headerExtra, null); }
    private void setStage(View content) { setStage(content, null); }

    /** 舞台：顶部返回条 + 主体；footer 非 null 则底部固定条（控制区）。 */
    private void setStage(View content, View headerExtra, View footer) {
        // Every screen change starts by clearing the stage, which also drops the previous screen's
        // FAB.
        stage.removeAllViews();
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(BG);

        // 顶部：返回按钮 + 可选额外视图；预留状态栏高度，防被状态栏盖住
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(CARD_2);
        topBar.setPadding(dp(6), dp(8) + statusBarHeight(), dp(8), dp(8));
        Button backBtn = backButton();
        topBar.addView(backBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (headerExtra != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.leftMargin = dp(8);
            topBar.addView(headerExtra, lp);
        }
        container.addView(topBar, new LinearLayout.LayoutParams(-1, -2));
        // Content takes the remaining height through weight 1, leaving the top bar and optional
        // footer at their natural heights.
        container.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        if (footer != null) container.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        stage.addView(container, new FrameLayout.LayoutParams(-1, -1));
    }

    private Button backButton() {
        Button b = new Button(this);
        b.setText("返回");
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTextColor(ACCENT_2);
        b.setBackground(cardBg(CARD_2, BORDER));
        b.setMinHeight(dp(44));   // 各页面一致的返回按钮触控高度
        b.setPadding(dp(18), dp(6), dp(18), dp(6));   // 加大内边距=更大的触控区
        A11y.back(b);
        // Shares onBackPressed so the button and the system back follow the same state rules.
        b.setOnClickListener(v -> onBackPressed());
        return b;
    }

    private TextView topTitle(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(TEXT);
        t.setTextSize(17);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);   // 章节标题靠右，给左侧返回按钮让地方
        t.setSingleLine(true);                                  // 单行：超长省略，不与返回按钮重叠
        A11y.name(t, text);
        return t;
    }

    /**
     * Sets only the activity title; the visible header comes from setStage and topTitle.
     */
    private void setTitleBar(String text) { setTitle(text); }

    // === dialog ===
    /** 深色对话框（YmAlertDialogDark 主题）。 */
    private AlertDialog.Builder darkDialog() { return new AlertDialog.Builder(this, R.style.YmAlertDialogDark); }

    // === fab ===
    /** 右下角大尺寸 FAB：黑字 + 强调色底 + 黑描边。label 为按钮文字，contentLabel 为无障碍名称。 */
    private void addFab(String label, String contentLabel, Runnable onClick) {
        TextView fab = new TextView(this);
        fab.setText(label);
        fab.setTextColor(0xFF000000); fab.setTextSize(28); fab.setTypeface(Typeface.DEFAULT_BOLD); fab.setGravity(Gravity.CENTER);
        int size = dp(60); // 大尺寸，易触达
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(ACCENT);
        // The stroke is at least 2 px even on low-density screens.
        bg.setStroke(Math.max(2, dp(2)), 0xFF000000); // 黑边
        fab.setBackground(bg);
        fab.setElevation(dp(8)); fab.setClickable(true); fab.setFocusable(true);
        A11y.name(fab, contentLabel);
        fab.setOnClickListener(v -> onClick.run());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        lp.rightMargin = dp(20); lp.bottomMargin = dp(24);
        // Added to the stage after the screen content so it draws on top; the next setStage
        // removes it.
        stage.addView(fab, lp);
    }

    // === layout helpers ===
    private ScrollView baseScroll() { ScrollView sv = new ScrollView(this); sv.setBackgroundColor(BG); sv.setFillViewport(true); return sv; }
    /** 听书页专用：不拦截、不消费触摸，吞掉 fling，内容不随手势滚动。 */
    private ScrollView fixedScroll() {
        ScrollView sv = new ScrollView(this) {
            @Override public boolean onInterceptTouchEvent(android.view.MotionEvent ev) { return false; }  // 不拦截触摸
            @Override public boolean onTouchEvent(android.view.MotionEvent ev) { return false; }           // 不消费=不触发滚动
            @Override public void fling(int velocityY) {}                                                  // 吞飞滑=惯性也不滚
            @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {}                  // 不处理滚动变化
        };
        sv.setBackgroundColor(BG); sv.setFillViewport(true); sv.setVerticalScrollBarEnabled(false); sv.setFocusable(false);
        return sv;
    }
    private LinearLayout contentRoot() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(16), dp(16), dp(16), dp(28)); return l; }
    private LinearLayout vertical() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout horizontal() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    private LinearLayout.LayoutParams lpWrap() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    private LinearLayout.LayoutParams lpMatch() { return new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT); }
    private View gap(int h) { View v = new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(-1, h)); return v; }
    /**
     * Rounded card with a 12 dp corner and a border of 1 dp, never thinner than 1 px.
     */
    private GradientDrawable cardBg(int color, int border) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(12));
        g.setStroke(Math.max(1, dp(1)), border); return g;
    }
    private LinearLayout listRow() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL);
        l.setPadding(dp(16), dp(16), dp(16), dp(16)); l.setBackground(cardBg(CARD, BORDER));
        l.setClickable(true); l.setFocusable(true);
        return l;
    }
    private EditText searchBox(String hint) {
        EditText f = new EditText(this); f.setHint(hint); f.setHintTextColor(TEXT_TER); f.setTextColor(TEXT);
        f.setSingleLine(true); f.setPadding(dp(14), dp(12), dp(14), dp(12));
        f.setBackground(cardBg(CARD_2, BORDER));
        A11y.name(f, hint);
        return f;
    }
    private TextView bigButton(String text, int bg, int fg) {
        TextView b = new TextView(this); b.setText(text); b.setTextColor(fg); b.setTextSize(17);
        b.setTypeface(Typeface.DEFAULT_BOLD); b.setGravity(Gravity.CENTER); b.setPadding(dp(16), dp(16), dp(16), dp(16));
        b.setBackground(cardBg(bg, bg)); b.setClickable(true); b.setFocusable(true);
        return b;
    }
    /**
     * Same as bigButton at text size 16; callers may set another size afterwards, as the player
     * does.
     */
    private TextView roundButton(String text, int bg, int fg) {
        TextView b = bigButton(text, bg, fg);
        b.setTextSize(16);
        return b;
    }
    private TextView optionChip(String text) {
        TextView c = new TextView(this); c.setText(text); c.setTextColor(TEXT); c.setTextSize(14);
        c.setGravity(Gravity.CENTER); c.setPadding(dp(12), dp(12), dp(12), dp(12));
        c.setBackground(cardBg(CARD_2, BORDER)); c.setClickable(true); c.setFocusable(true);
        return c;
    }

}
