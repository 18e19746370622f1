/*
 * Shows one public message board, either the forum or the feedback board depending on an intent
 * extra, as a chat-style list with an input bar for text and attachments. onResume starts polling
 * through AttachApi.listBoard on a main-looper Handler, and onPause stops it and saves the cursor
 * to LocalMessageStore as the read mark. The first successful fetch asks from 0 and loads the
 * whole board; later fetches ask from the saved cursor and append what comes back. A send first
 * adds a placeholder to a separate optimistic list, shown after the confirmed posts, and removes
 * it when the post call returns, then forces a refresh. rebuild compares a fingerprint of both
 * lists so that unchanged polls do not redraw the list.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 公开板块页（社交论坛 / 问题反馈）。用 AttachApi 轮询板块消息：
 * 退到后台停轮询，回到前台立刻补一次；读到的游标存进 LocalMessageStore。
 */
public class BoardActivity extends Activity {

    /**
     * Only the value "feedback" switches boards (see onCreate); any other value or a missing extra
     * leaves the forum defaults.
     */
    public static final String EXTRA_BOARD = "board"; // forum | feedback

    /**
     * Passed to the picker and checked in onActivityResult, which uses them to tell an image pick
     * from a file pick.
     */
    private static final int REQ_PICK_FILE = 20301, REQ_PICK_IMAGE = 20302;

    private LocalMessageStore store;
    private boolean dark;
    /**
     * board is the id sent to AttachApi and the store, and boardName is used only in visible and
     * spoken text.
     */
    private String board = "forum", boardName = "社交论坛";

    private RecyclerView rv;
    private LinearLayoutManager layout;
    private TextView tvStatus;
    private EditText etInput;
    private BoardAdapter adapter;

    /**
     * Confirmed posts from the server, kept in arrival order; refreshNow only ever appends to this
     * list.
     */
    private final List<AttachApi.Item> items = new ArrayList<>();
    /**
     * Placeholders for posts still being sent; each has a negative clock-based id, which is the
     * key removeOptimistic searches for.
     */
    private final List<AttachApi.Item> optimistic = new ArrayList<>();
    /**
     * Highest cursor the server has returned; it becomes the `since` argument once the baseline is
     * loaded and is stored as the read mark.
     */
    private long cursor = 0;
    /**
     * polling gates scheduleNext, refreshing stops a second request from starting while one is
     * pending, and baselineDone chooses since=0 for the first fetch.
     */
    private boolean firstSyncDone = false, baselineDone = false, polling = false, refreshing = false;
    /**
     * Consecutive failed fetches; drives the retry delay in scheduleNext and resets to 0 on any
     * success.
     */
    private int failStreak = 0;
    /**
     * lastStatus lets setStatus skip identical text so the polite live region is not re-announced
     * on every poll; lastFingerprint is rebuild's cache.
     */
    private String lastFingerprint = "", lastStatus = "";
    /**
     * Server ids of posts this screen sent; a fetched item carrying one of these ids does not
     * count as someone else's post, so it plays no incoming tone.
     */
    private final List<Long> ownIds = new ArrayList<>();

    /**
     * Posts pollRun to the main looper, so timed refreshes start on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Each timer tick runs an unforced refresh.
     */
    private final Runnable pollRun = new Runnable() { @Override public void run() { refreshNow(false); } };

    // ===== 生命周期 =====
    // 离开时停轮询、回来时立刻补一次。
    @Override protected void onCreate(Bundle b) {
        // Set before super.onCreate so the window is created with this theme.
        setTheme(android.R.style.Theme_Material_NoActionBar);
        super.onCreate(b);
        // Night mode is read once here; every color helper and applyBarsTheme depend on it, so it
        // must come before both.
        dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        store = new LocalMessageStore(this);
        if ("feedback".equals(getIntent().getStringExtra(EXTRA_BOARD))) { board = "feedback"; boardName = "问题反馈"; }
        applyBarsTheme();
        // buildRoot creates rv, adapter, tvStatus and etInput, which refreshNow, rebuild and
        // setStatus use once onResume starts polling.
        setContentView(buildRoot());
    }

    /**
     * startPolling returns early if polling is already on; otherwise it fetches immediately
     * instead of waiting for the first delay.
     */
    @Override protected void onResume() { super.onResume(); startPolling(); }

    @Override protected void onPause() {
        // Once polling is false, a request that is still in flight can finish, but its
        // scheduleNext call returns without re-arming the timer.
        stopPolling();
        // 记一下看到哪了（非关键，补不上也无所谓）
        try { store.setBoardRead(board, cursor); } catch (Throwable ignored) {}
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Closes a dialog that is still showing so it does not outlive the activity's window.
        stopPolling();
        if (activeDialog != null && activeDialog.isShowing()) try { activeDialog.dismiss(); } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * The single dialog opened by showDialogWithClose; the back key, the dialog buttons and
     * onDestroy dismiss it through this field.
     */
    private Dialog activeDialog;

    /**
     * Back is handled only on ACTION_UP, in this order: close an open dialog, else hide the
     * keyboard if an EditText has focus and no screen reader is on, else finish.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
            if (activeDialog != null && activeDialog.isShowing()) { activeDialog.dismiss(); return true; }
            // 未开读屏且焦点在输入框时，返回键只收起键盘，不退页面
            if (!isScreenReaderOn()) {
                View f = getCurrentFocus();
                if (f instanceof EditText) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Consumes the key even though the result of hideSoftInputFromWindow is not
                    // checked, so one back press never both hides the keyboard and leaves the
                    // page.
                    if (imm != null) { imm.hideSoftInputFromWindow(f.getWindowToken(), 0); f.clearFocus(); return true; }
                }
            }
            finish(); return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override public void onBackPressed() { finish(); }

    // ===== 取色（暗/亮配对） =====
    private int bg() { return dark ? 0xFF0A0E1A : 0xFFF3F4F6; }
    /**
     * Each helper returns the dark or the light variant according to the dark flag fixed in
     * onCreate.
     */
    private int topBar() { return dark ? 0xFF111827 : 0xFFFFFFFF; }
    private int cardBg() { return dark ? 0xFF111827 : 0xFFFFFFFF; }
    private int textPri() { return dark ? 0xFFE8ECF2 : 0xFF111827; }
    private int textSec() { return dark ? 0xFF9AA4B5 : 0xFF5B6472; }
    private int hint() { return dark ? 0xFF6B7280 : 0xFF9CA3AF; }
    private int accent() { return dark ? 0xFF38BDF8 : 0xFF0284C7; }
    private int okBg() { return dark ? 0xFF15803D : 0xFF16A34A; }
    private int border() { return dark ? 0xFF1F2937 : 0xFFE5E7EB; }
    private int searchBg() { return dark ? 0xFF1E2440 : 0xFFF9FAFB; }

    // ===== 界面 =====
    private View buildRoot() {
        // Vertical stack: title bar, then the list filling the leftover height, then the input
        // bar.
        LinearLayout root = vbox(); root.setBackgroundColor(bg());
        View titleBar = buildTitleBar();
        root.addView(titleBar);

        rv = new RecyclerView(this);
        // stackFromEnd keeps a short list at the bottom next to the input bar, as in a chat.
        layout = new LinearLayoutManager(this); layout.setStackFromEnd(true);
        // With no item animator, the full redraws from notifyDataSetChanged in rebuild happen
        // without animations.
        rv.setLayoutManager(layout); rv.setItemAnimator(null);
        rv.setBackgroundColor(bg());
        // clipToPadding(false) lets rows scroll through the padding area instead of being cut off
        // at it.
        rv.setClipToPadding(false); rv.setPadding(dp(10), dp(8), dp(10), dp(8));
        adapter = new BoardAdapter();
        rv.setAdapter(adapter);
        // Height 0 with weight 1 makes the list take whatever space the two bars leave.
        root.addView(rv, new LinearLayout.LayoutParams(-1, 0, 1f));

        root.addView(buildInputBar());

        // 按系统栏留出边距
        ChatUi.applyEdgeInsets(root, titleBar);
        return root;
    }

    private View buildTitleBar() {
        LinearLayout bar = hbar(); bar.setBackgroundColor(topBar()); bar.setPadding(dp(4), dp(6), dp(10), dp(6));
        bar.setElevation(dp(3));

        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_arrow_back); back.setBackground(null); back.setScaleType(ImageView.ScaleType.CENTER);
        // A 48dp minimum size gives the icon button a usable touch target.
        back.setMinimumWidth(dp(48)); back.setMinimumHeight(dp(48)); back.setPadding(dp(10), dp(10), dp(10), dp(10));
        back.setClickable(true); back.setFocusable(true);
        A11y.back(back);
        back.setImageTintList(ColorStateList.valueOf(accent()));
        back.setOnClickListener(v -> finish()); bar.addView(back);

        LinearLayout titleBox = vbox();
        TextView title = new TextView(this); title.setText(boardName); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(textPri()); title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setContentDescription(boardName + "板块，公开的聊天广场");
        titleBox.addView(title);
        // Shows the connecting state until the first setStatus call; the polite live region makes
        // screen readers speak later changes.
        tvStatus = new TextView(this); tvStatus.setText("正在连接"); tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvStatus.setTextColor(textSec()); tvStatus.setContentDescription("连接状态：正在连接");
        tvStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        titleBox.addView(tvStatus); bar.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1f));

        // If a fetch is already pending, refreshNow only re-arms the timer, so a tap during a
        // request does not start a second one.
        TextView refresh = makeButton("刷新", "立即刷新" + boardName, accent(), v -> { announce("正在刷新"); refreshNow(true); });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2); rp.leftMargin = dp(6);
        bar.addView(refresh, rp);
        return bar;
    }

    private View buildInputBar() {
        LinearLayout bar = vbox(); bar.setBackgroundColor(cardBg()); bar.setElevation(dp(6));
        LinearLayout row = hbar(); row.setPadding(dp(10), dp(6), dp(10), dp(8)); row.setGravity(Gravity.BOTTOM);

        // Multi-line input that grows to at most four lines (see makeEdit).
        etInput = makeEdit("说点什么…", true);
        etInput.setContentDescription(boardName + "消息输入框");
        row.addView(etInput, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView attach = makeButton("＋", "发送文件或图片", accent(), v -> openAttachDialog());
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-2, -2); ap.leftMargin = dp(6); row.addView(attach, ap);

        TextView send = makeButton("发送", "发送消息", okBg(), v -> sendText());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2); sp.leftMargin = dp(6); row.addView(send, sp);

        bar.addView(row);
        return bar;
    }

    // ===== 轮询（失败时退避，间隔最长 5 秒） =====
    private void startPolling() { if (polling) return; polling = true; refreshNow(true); }
    /**
     * Removing pollRun cancels only the pending tick, not a network call already in flight.
     */
    private void stopPolling() { polling = false; ui.removeCallbacks(pollRun); }
    private void scheduleNext() {
        // Clearing any pending tick first keeps at most one pollRun queued, even when several
        // paths call this.
        if (!polling) return; ui.removeCallbacks(pollRun);
        // Worked delays: failStreak 0 gives 600 ms, 1 gives 1200, 2 gives 2400, and 3 or more
        // gives 600×8 = 4800 ms, all within the 5000 ms clamp.
        long delay = 600 * (1L << Math.min(failStreak, 3)); if (failStreak == 0) delay = 600; if (delay > 5000) delay = 5000;
        ui.postDelayed(pollRun, delay);
    }

    /**
     * Every outcome, including the busy case, ends in scheduleNext, which keeps the poll loop
     * alive while polling is on.
     */
    private void refreshNow(boolean forced) {
        if (refreshing) { scheduleNext(); return; }
        refreshing = true;
        // The first request asks for everything; later ones ask only for posts after the saved
        // cursor.
        long since = baselineDone ? cursor : 0;
        AttachApi.listBoard(board, since, store.getClientId(), (ok, res, err) -> {
            // Cleared before anything else so the next tick can start a request even if later
            // handling returns early.
            refreshing = false;
            if (ok && res != null) {
                failStreak = 0;
                // First success: load every non-null item, take the server cursor, save the read
                // mark and redraw, with no tone for the backlog.
                if (!baselineDone) {
                    baselineDone = true; firstSyncDone = true;
                    for (AttachApi.Item it : res.items) if (it != null) items.add(it);
                    // Math.max(0, …) keeps a negative server cursor from being stored.
                    cursor = Math.max(0, res.cursor); store.setBoardRead(board, cursor);
                    rebuild(false); setStatus("已同步 · 共 " + items.size() + " 条发言", false);
                    scheduleNext(); return;
                }
                // Later fetches append every non-null item; hasStranger turns on when an item is
                // neither flagged mine by the server nor listed in ownIds.
                boolean changed = false, hasStranger = false;
                for (AttachApi.Item it : res.items) {
                    if (it == null) continue;
                    boolean mineId; synchronized (ownIds) { mineId = ownIds.contains(it.id); }
                    if (!it.mine && !mineId) hasStranger = true;
                    items.add(it); changed = true;
                }
                // max keeps the cursor from moving backward if the server returns a smaller one.
                cursor = Math.max(cursor, res.cursor); store.setBoardRead(board, cursor);
                if (changed) {
                    rebuild(false);
                    // Failures in the tone helper are swallowed so they cannot break polling.
                    if (hasStranger) try { MessageTone.in(this); } catch (Throwable ig) {}
                }
                setStatus("已同步 · 共 " + items.size() + " 条发言", false);
                scheduleNext();
            } else {
                // A failure raises the backoff step and marks the status as abnormal, which
                // changes its spoken prefix.
                failStreak++; setStatus("连接中断，正在重试", true); scheduleNext();
            }
        });
    }

    /**
     * A null tvStatus means the layout is not built yet; identical text is skipped so there is no
     * repeated announcement.
     */
    private void setStatus(String text, boolean abnormal) {
        if (tvStatus == null || text.equals(lastStatus)) return;
        lastStatus = text; tvStatus.setText(text);
        tvStatus.setContentDescription((abnormal ? "连接异常：" : "连接状态：") + text);
    }

    /**
     * Example fingerprint: cursor 42, confirmed ids 7 and 9 and no placeholders gives
     * "42:2:0|7|9"; forced skips the comparison, and any change redraws and scrolls.
     */
    private void rebuild(boolean forced) {
        StringBuilder sb = new StringBuilder();
        sb.append(cursor).append(':').append(items.size()).append(':').append(optimistic.size());
        for (AttachApi.Item m : items) sb.append('|').append(m.id);
        for (AttachApi.Item m : optimistic) sb.append("|o").append(m.id).append(':').append(m.text);
        String fp = sb.toString();
        if (forced || !fp.equals(lastFingerprint)) {
            lastFingerprint = fp;
            adapter.notifyDataSetChanged();
            // Row count across both lists; scrolling to count−1 shows the newest row, which is a
            // placeholder if one is pending.
            int last = items.size() + optimistic.size();
            if (last > 0) rv.scrollToPosition(last - 1);
        }
    }

    // ===== 发送 =====
    private void sendText() {
        String text = etInput.getText().toString();
        // The trimmed text is used only for the emptiness check; the untrimmed text is what gets
        // sent and restored.
        if (text.trim().length() == 0) { announce("内容不能为空"); return; }
        AttachApi.Item pend = new AttachApi.Item();
        // The negative clock-based id marks this row as a placeholder and is the key used to
        // remove it later.
        pend.id = -System.currentTimeMillis(); pend.nick = store.displayNick(); pend.text = text;
        pend.time = System.currentTimeMillis(); pend.mine = true;
        // A forced rebuild shows and scrolls to the placeholder right away, before the network
        // call.
        optimistic.add(pend); rebuild(true); etInput.setText("");
        announce("正在发送");
        // A null attachment token makes this a text-only post.
        AttachApi.postBoard(board, store.getNick(), text, store.getClientId(), null, (ok, msg, err) -> {
            if (ok && msg != null) {
                // Recording the server id stops this post from triggering the incoming tone when a
                // later fetch returns it.
                synchronized (ownIds) { ownIds.add(msg.id); }
                try { MessageTone.out(this); } catch (Throwable ig) {}
                // The placeholder goes away first, then a forced fetch brings in the real post.
                removeOptimistic(pend.id); announce("已发送"); refreshNow(true);
            } else { removeOptimistic(pend.id); etInput.setText(text); announce("发送失败：" + (err == null ? "未知原因" : err) + "，内容已放回输入框"); }
        });
    }

    /**
     * Removes only the first placeholder with this id, then forces a redraw even if none matched.
     */
    private void removeOptimistic(long id) {
        for (int i = 0; i < optimistic.size(); i++) if (optimistic.get(i).id == id) { optimistic.remove(i); break; }
        rebuild(true);
    }

    /**
     * Each button dismisses this dialog before it launches the picker (see addDialogButton).
     */
    private void openAttachDialog() {
        LinearLayout box = vbox();
        addDialogButton(box, "发送文件", "从手机里选一个文件发到" + boardName, accent(), () -> pickAttachment(false));
        addDialogButton(box, "发送图片", "从手机里选一张图片发到" + boardName, accent(), () -> pickAttachment(true));
        showDialogWithClose("发送到" + boardName, box);
    }

    private void pickAttachment(boolean image) {
        try {
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the choice to content that can be
            // opened as a stream; images are filtered by MIME type.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE); i.setType(image ? "image/*" : "*/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); } catch (Throwable ignored) {}
            startActivityForResult(Intent.createChooser(i, image ? "选择图片" : "选择文件"), image ? REQ_PICK_IMAGE : REQ_PICK_FILE);
            // Announced after the chooser is launched, so a launch failure reaches the catch
            // branch instead.
            announce(image ? "请选择要发送的图片" : "请选择要发送的文件");
        } catch (Exception e) { announce("打不开文件选择器：" + (e.getMessage() == null ? "未知原因" : e.getMessage())); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a URI are ignored.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (requestCode != REQ_PICK_FILE && requestCode != REQ_PICK_IMAGE) return;
        boolean image = requestCode == REQ_PICK_IMAGE; Uri uri = data.getData();
        // Tries to keep read access beyond this result; on failure the upload still goes ahead
        // with the grant that came with the result.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignored) {}
        sendAttachment(uri, image);
    }

    /**
     * Two steps: upload the file to get a token, then post an empty-text board message carrying
     * that token; a failure at either step removes the placeholder and announces which step
     * failed.
     */
    private void sendAttachment(Uri uri, boolean image) {
        AttachApi.Item pend = new AttachApi.Item();
        pend.id = -System.currentTimeMillis(); pend.nick = store.displayNick();
        pend.text = image ? "正在发送图片…" : "正在发送文件…"; pend.time = System.currentTimeMillis(); pend.mine = true;
        optimistic.add(pend); rebuild(true);
        announce(image ? "正在上传图片" : "正在上传文件");
        // 先上传附件，再用拿到的 token 发一条空文字的板块消息
        AttachApi.upload(this, uri, image ? "image" : "file", store.getClientId(), "board", board, (ok, attach, err) -> {
            if (ok && attach != null) {
                // Empty text is expected here; bindRow shows an attachment label for rows whose
                // text is empty.
                AttachApi.postBoard(board, store.getNick(), "", store.getClientId(), attach.token, (p2, m2, e2) -> {
                    if (p2 && m2 != null) {
                        synchronized (ownIds) { ownIds.add(m2.id); }
                        try { MessageTone.out(this); } catch (Throwable ig) {}
                        removeOptimistic(pend.id); announce(image ? "图片已发送" : "文件已发送"); refreshNow(true);
                    } else { removeOptimistic(pend.id); announce("附件发送失败：" + (e2 == null ? "未知原因" : e2)); }
                });
            } else { removeOptimistic(pend.id); announce("附件上传失败：" + (err == null ? "未知原因" : err)); }
        });
    }

    private void openAttachment(AttachApi.Attach a) {
        try {
            String full = AttachApi.fullLink(a.link);
            // An empty result from fullLink is treated as a dead link, and nothing is launched.
            if (full.length() == 0) { announce("附件链接已失效"); return; }
            // FLAG_ACTIVITY_NEW_TASK lets the chosen viewer open in its own task.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(full)); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, "查看附件")); announce("正在打开 " + a.name);
        } catch (Exception e) { announce("打不开附件：" + (e.getMessage() == null ? "未知原因" : e.getMessage())); }
    }

    // ===== 列表（文字列 + 附件卡片，点一下复制） =====
    private final class BoardAdapter extends RecyclerView.Adapter<BoardAdapter.Holder> {
        /**
         * Positions cover confirmed posts first, then placeholders.
         */
        @Override public int getItemCount() { return items.size() + optimistic.size(); }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int vt) { return new Holder(buildRow()); }
        @Override public void onBindViewHolder(Holder h, int pos) {
            // Example: with 3 confirmed posts and 1 placeholder, position 3 maps to optimistic
            // index 0.
            List<AttachApi.Item> list = pos < items.size() ? items : optimistic;
            int idx = pos < items.size() ? pos : pos - items.size();
            bindRow(h.refs, list.get(idx));
        }
        /**
         * Reads back the RowRefs that buildRow stored as the row's tag.
         */
        final class Holder extends RecyclerView.ViewHolder { RowRefs refs; Holder(View v) { super(v); refs = (RowRefs) v.getTag(); } }
    }

    /**
     * Views of one row, kept so binding does not have to look them up again.
     */
    private static final class RowRefs { LinearLayout row, contentBox; TextView name, bubbleText, attachCard, time; }

    /**
     * The avatar is not built here; bindRow clears the row and adds a fresh avatar on every bind.
     */
    private View buildRow() {
        RowRefs r = new RowRefs(); r.row = hbar(); r.row.setPadding(0, dp(6), 0, dp(6));
        r.row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        r.contentBox = vbox();
        r.name = new TextView(this); r.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); r.name.setTextColor(textSec());
        // Hidden from accessibility because the bubble's description already speaks the name and
        // time.
        r.name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); r.contentBox.addView(r.name);

        r.bubbleText = new TextView(this); r.bubbleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        r.bubbleText.setLineSpacing(dp(3), 1f); r.bubbleText.setTextIsSelectable(true); r.bubbleText.setPadding(dp(12), dp(9), dp(12), dp(9));
        r.bubbleText.setMinHeight(dp(44)); r.bubbleText.setClickable(true); r.bubbleText.setFocusable(true);
        r.contentBox.addView(r.bubbleText, new LinearLayout.LayoutParams(-2, -2));

        r.attachCard = new TextView(this); r.attachCard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); r.attachCard.setTextColor(0xFFFFFFFF);
        r.attachCard.setPadding(dp(12), dp(10), dp(12), dp(10)); r.attachCard.setMinHeight(dp(48));
        r.attachCard.setClickable(true); r.attachCard.setFocusable(true);
        r.attachCard.setBackground(ChatUi.rounded(this, accent(), 10)); r.attachCard.setVisibility(View.GONE);
        r.contentBox.addView(r.attachCard, new LinearLayout.LayoutParams(-2, -2));

        r.time = new TextView(this); r.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); r.time.setTextColor(hint());
        r.time.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); r.contentBox.addView(r.time);

        r.row.addView(r.contentBox, new LinearLayout.LayoutParams(0, -2, 1f));
        r.row.setTag(r); return r.row;
    }

    private void bindRow(RowRefs r, AttachApi.Item m) {
        // Children are removed because their order depends on whose post it is; the row is rebuilt
        // on every bind.
        boolean mine = m.mine; r.row.setGravity(mine ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.START | Gravity.CENTER_VERTICAL); r.row.removeAllViews();
        TextView avatar = ChatUi.makeAvatar(this, m.nick, false, false, 40);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(40), dp(40));
        // The 8dp margin goes on the avatar side that faces the content.
        ap.setMargins(mine ? dp(8) : 0, dp(2), mine ? 0 : dp(8), 0); avatar.setLayoutParams(ap);

        String shown = ChatUi.displayName(m.nick, false);
        r.name.setText(shown + "  " + ChatUi.fullTime(m.time)); r.name.setGravity(mine ? Gravity.END : Gravity.START);
        r.time.setGravity(mine ? Gravity.END : Gravity.START); r.contentBox.setGravity(mine ? Gravity.END : Gravity.START);

        String text = m.text;
        // An empty-text post, such as an attachment post, shows a label instead of an empty
        // bubble.
        r.bubbleText.setText(text.length() == 0 ? "（附件）" : text);
        r.bubbleText.setTextColor(ChatUi.bubbleText(false, false, dark));
        r.bubbleText.setBackground(ChatUi.rounded(this, ChatUi.bubbleBg(mine, false, false, dark), 10));
        // Screen width minus 96dp leaves room for the avatar and margins.
        r.bubbleText.setMaxWidth(getResources().getDisplayMetrics().widthPixels - dp(96));
        r.bubbleText.setContentDescription(shown + " 在 " + ChatUi.fullTime(m.time) + (text.length() == 0 ? " 发来一个附件" : " 说：" + text));
        // Copies the raw text, which is empty for attachment posts.
        r.bubbleText.setOnClickListener(v -> copyToClipboard("板块消息", m.text));

        // The card shows only when there is a non-empty token; otherwise it is hidden and its
        // listener cleared, because recycled rows keep the previous binding.
        if (m.attach != null && m.attach.token != null && m.attach.token.length() > 0) {
            AttachApi.Attach a = m.attach; String kind = "image".equals(a.kind) ? "图片" : "文件";
            r.attachCard.setText(kind + "：" + a.name + "  " + attachSize(a.size) + "\n点一下" + ("image".equals(a.kind) ? "查看大图" : "下载"));
            r.attachCard.setContentDescription(shown + " 发来" + kind + " " + a.name + "，大小 " + attachSize(a.size) + "，双击" + ("image".equals(a.kind) ? "查看大图" : "下载"));
            r.attachCard.setVisibility(View.VISIBLE); r.attachCard.setOnClickListener(v -> openAttachment(a));
        } else { r.attachCard.setVisibility(View.GONE); r.attachCard.setOnClickListener(null); }

        r.time.setText(boardName + " · " + ChatUi.fullTime(m.time));

        // Own posts put the content first and the avatar on the right; others put the avatar on
        // the left.
        if (mine) { r.row.addView(r.contentBox, new LinearLayout.LayoutParams(0, -2, 1f)); r.row.addView(avatar); }
        else { r.row.addView(avatar); r.row.addView(r.contentBox, new LinearLayout.LayoutParams(0, -2, 1f)); }
    }

    /**
     * Examples: 512 gives "512 B", 1536 gives "1 KB" by integer division, and 3145728 gives "3.0
     * MB" with the locale's decimal separator.
     */
    private static String attachSize(long n) {
        if (n < 1024) return n + " B"; if (n < 1024L * 1024L) return (n / 1024L) + " KB";
        return String.format(Locale.getDefault(), "%.1f MB", n / (1024.0 * 1024.0));
    }

    // ===== 控件小工厂 =====
    private LinearLayout vbox() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout hbar() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    private int dp(int v) { return ChatUi.dp(this, v); }

    /**
     * White text on a rounded fill, with a 48dp minimum height for touch.
     */
    private TextView makeButton(String text, String desc, int fill, View.OnClickListener click) {
        TextView b = new TextView(this); b.setText(text); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setTextColor(0xFFFFFFFF); b.setGravity(Gravity.CENTER); b.setMinHeight(dp(48));
        b.setPadding(dp(12), dp(10), dp(12), dp(10)); b.setClickable(true); b.setFocusable(true);
        b.setBackground(ChatUi.rounded(this, fill, 8)); b.setContentDescription(desc); b.setOnClickListener(click);
        return b;
    }

    /**
     * The String parameter named hint does not hide the hint() color method, because Java resolves
     * hint() as a method call; the multi-line input type is always set, and multiline only adds
     * top gravity and size limits.
     */
    private EditText makeEdit(String hint, boolean multiline) {
        EditText e = new EditText(this); e.setHint(hint); e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        e.setTextColor(textPri()); e.setHintTextColor(hint()); e.setBackground(ChatUi.rounded(this, searchBg(), 8));
        e.setPadding(dp(12), dp(10), dp(12), dp(10)); e.setMinHeight(dp(48));
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (multiline) { e.setSingleLine(false); e.setGravity(Gravity.TOP); e.setMinHeight(dp(56)); e.setMaxLines(4); }
        return e;
    }

    private void addDialogButton(LinearLayout parent, String text, String desc, int fill, Runnable click) {
        // Dismisses the dialog before running the action, so a picker opened by the action is not
        // left behind the dialog.
        TextView b = makeButton(text, desc, fill, v -> { if (activeDialog != null) activeDialog.dismiss(); if (click != null) click.run(); });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(8); parent.addView(b, lp);
    }

    /**
     * Title, scrollable body and a full-width close button; any dialog already showing is
     * dismissed before this one replaces it in activeDialog.
     */
    private void showDialogWithClose(String titleText, LinearLayout body) {
        LinearLayout all = vbox(); all.setBackgroundColor(bg());
        TextView title = new TextView(this); title.setText(titleText); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTextColor(textPri()); title.setTypeface(Typeface.DEFAULT_BOLD); title.setPadding(dp(16), dp(14), dp(16), dp(10));
        all.addView(title);
        ScrollView sv = new ScrollView(this);
        body.setPadding(dp(16), dp(8), dp(16), dp(16)); sv.addView(body, new FrameLayout.LayoutParams(-1, -2));
        all.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout bottomBar = hbar(); bottomBar.setBackgroundColor(topBar()); bottomBar.setPadding(dp(10), dp(8), dp(10), dp(8));
        TextView close = makeButton("关闭", "关闭对话框", border(), v -> { if (activeDialog != null) activeDialog.dismiss(); });
        bottomBar.addView(close, new LinearLayout.LayoutParams(-1, -2)); all.addView(bottomBar);
        Dialog d = new Dialog(this); d.requestWindowFeature(Window.FEATURE_NO_TITLE); d.setContentView(all);
        // Full width, wrap-content height, with the page background behind the content.
        if (d.getWindow() != null) { d.getWindow().setLayout(-1, -2); d.getWindow().setBackgroundDrawable(new ColorDrawable(bg())); }
        if (activeDialog != null && activeDialog.isShowing()) try { activeDialog.dismiss(); } catch (Exception ignored) {}
        activeDialog = d; d.show();
    }

    /**
     * Counts as on only when accessibility and touch exploration are both enabled; any exception
     * counts as off.
     */
    private boolean isScreenReaderOn() {
        try { AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
              return am != null && am.isEnabled() && am.isTouchExplorationEnabled(); } catch (Exception ignored) { return false; }
    }

    /**
     * Speaks through the decor view when a screen reader is on; otherwise, or if that call throws,
     * shows a short toast.
     */
    private void announce(String text) {
        if (isScreenReaderOn()) {
            try { getWindow().getDecorView().announceForAccessibility(text); return; } catch (Exception ignored) {}
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The confirmation is announced even when no clipboard service was returned.
     */
    private void copyToClipboard(String label, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(label, text));
            announce("这条消息已复制");
        } catch (Exception ignored) {}
    }

    // ===== 系统栏主题：透明状态栏/导航栏，亮色模式下用深色图标 =====
    private void applyBarsTheme() {
        try {
            Window w = getWindow();
            // Transparent bars let the window background, set to bg(), show behind them.
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            w.setBackgroundDrawable(new ColorDrawable(bg()));
            int flags = w.getDecorView().getSystemUiVisibility();
            int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            // In light mode both light-bar flags are set so the system draws dark icons; in dark
            // mode they are cleared and the other flags are kept.
            flags = dark ? (flags & ~lightBars) : (flags | lightBars);
            w.getDecorView().setSystemUiVisibility(flags);
        } catch (Exception ignored) {}
    }
}
