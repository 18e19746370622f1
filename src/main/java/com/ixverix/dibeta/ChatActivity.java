/*
 * Shows one conversation as a RecyclerView of bubbles: the topic post first, then its comments. It
 * keeps the view current by polling LocalMessageApi.list through a main-thread Handler, and it
 * sends text or attachments as optimistic bubbles that are dropped once the server confirms them.
 * onResume starts the poll loop and onPause/onDestroy stop it; a generation counter makes
 * callbacks from a stopped cycle do nothing. Every result ends in rebuildBubbles, which merges the
 * server copy of the topic with the local optimistic list and diffs it against what is shown. All
 * dialogs go through showTwoButtonDialog, which tracks the open one in activeDialog.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 会话页：一个帖子的主楼 + 跟帖消息。自动轮询刷新；发消息立刻出气泡；失败可重试。
 */
public class ChatActivity extends Activity {

    /**
     * Intent key for the topic id of the conversation; onCreate reads it with a default of -1, and
     * sendAttachment refuses to upload while the id is not positive.
     */
    public static final String EXTRA_MSG_ID = "msg_id";
    public static final String EXTRA_NICK = "nick";
    public static final String EXTRA_SYSTEM = "system";

    /**
     * Main-looper handler used for the poll timer and for the delayed finish calls; stopPolling
     * removes only pollRun from it, so a pending delayed finish still runs.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LocalMessageStore store;

    /**
     * Stays -1 when the intent carries no id; the poll then never finds a matching topic.
     */
    private long msgId = -1;
    /**
     * Starts from the intent extra and is overwritten by the nick of the topic on every successful
     * poll that finds it.
     */
    private String convNick = "会话";
    private boolean convSystem = false;
    /**
     * Decided once in onCreate from the night-mode bits of uiMode; every color helper reads it, so
     * views keep the colors chosen when they were built.
     */
    private boolean dark;

    private TextView tvTitle, tvStatus;
    private TextView btnMore, btnManage;
    private RecyclerView rvBubbles;
    private BubbleAdapter adapter;
    private LinearLayoutManager layout;
    private EditText etInput;
    private CheckBox cbDev;

    /**
     * The adapter reads this list directly; only rebuildBubbles replaces its contents, and it does
     * so right before dispatching the diff.
     */
    private final List<Bubble> bubbles = new ArrayList<>();   // 当前显示的气泡（含主楼）
    /**
     * Holds bubbles that are still sending or have failed. Entries are copied into bubbles on each
     * rebuild, so flipping sending or failed here only shows after another rebuildBubbles call.
     */
    private final List<Bubble> optimistic = new ArrayList<>(); // 刚发、未确认
    /**
     * Last server copy of this topic found by a poll; it stays null until the first poll that
     * finds msgId.
     */
    private LocalMessageApi.Msg currentMsg;

    // 轮询
    private boolean polling = false, refreshing = false;
    /**
     * Bumped by stopPolling and by each refreshNow; a list callback compares the value it captured
     * and returns early if it has moved, so a response that arrives after a pause changes nothing.
     */
    private long generation = 0;
    /**
     * Count of failed polls in a row; a success resets it to 0, and it sets the backoff delay in
     * refreshNow.
     */
    private int failStreak = 0;
    /**
     * Last fingerprint seen, compared with the new one so refreshNow can tell onSyncOk whether
     * anything changed.
     */
    private String lastFingerprint = "";
    /**
     * Before the first successful sync, a missing topic is tolerated and no "reconnected"
     * announcement is made; after it, a missing topic closes the page.
     */
    private boolean firstSyncDone = false;
    /**
     * Status shown last, so the status text and spoken announcements change only when the state
     * flips between connected and interrupted.
     */
    private String lastStatus = "";

    /**
     * Polling entry point used by scheduleNext; refreshNow ignores the boolean it is given.
     */
    private final Runnable pollRun = () -> refreshNow(false);

    /**
     * Request codes passed to the document picker; onActivityResult uses them to tell an image
     * pick from a file pick and to ignore other results.
     */
    private static final int REQ_PICK_FILE = 20201;
    private static final int REQ_PICK_IMAGE = 20202;

    /**
     * The one dialog currently tracked; back handling and onDestroy close it, and its dismiss
     * listener clears the field only if it still points at that dialog.
     */
    private Dialog activeDialog;

    /**
     * Row data for one bubble. The topic uses id -1 with topic set, server comments use their
     * server id, and optimistic bubbles use a negative time-based id; uri and image are set only
     * on attachment placeholders so a retry can upload again.
     */
    private static final class Bubble {
        long id; String nick = ""; String text = ""; long time;
        boolean mine; boolean dev; boolean system; boolean topic;
        boolean sending; boolean failed; String clientId = "";
        AttachApi.Attach attach;
        Uri uri; boolean image;

        /**
         * Field-by-field copy, sharing attach and uri. rebuildBubbles puts copies into the shown
         * list so that later changes to an optimistic entry do not also change the old list;
         * otherwise DiffUtil would see equal contents and skip the rebind.
         */
        static Bubble copy(Bubble o) {
            Bubble b = new Bubble();
            b.id = o.id; b.nick = o.nick; b.text = o.text; b.time = o.time;
            b.mine = o.mine; b.dev = o.dev; b.system = o.system; b.topic = o.topic;
            b.sending = o.sending; b.failed = o.failed; b.clientId = o.clientId;
            b.attach = o.attach;
            b.uri = o.uri; b.image = o.image;
            return b;
        }
    }

    // ---------------- 主题色 ----------------
    private int bg() { return dark ? 0xFF0A0E1A : 0xFFF3F4F6; }
    /**
     * Each color helper returns one of two fixed ARGB values chosen by the dark flag.
     */
    private int topBar() { return dark ? 0xFF111827 : 0xFFFFFFFF; }
    private int cardBg() { return dark ? 0xFF111827 : 0xFFFFFFFF; }
    private int textPri() { return dark ? 0xFFE8ECF2 : 0xFF111827; }
    private int textSec() { return dark ? 0xFF9AA4B5 : 0xFF5B6472; }
    private int hint() { return dark ? 0xFF6B7280 : 0xFF9CA3AF; }
    private int accent() { return dark ? 0xFF38BDF8 : 0xFF0284C7; }
    private int devBg() { return dark ? 0xFF1D4ED8 : 0xFF2563EB; }
    private int okBg() { return dark ? 0xFF15803D : 0xFF16A34A; }
    private int warnBg() { return dark ? 0xFFB45309 : 0xFFD97706; }
    private int dangerBg() { return dark ? 0xFFB91C1C : 0xFFDC2626; }
    private int border() { return dark ? 0xFF1F2937 : 0xFFE5E7EB; }
    private int searchBg() { return dark ? 0xFF1E2440 : 0xFFF9FAFB; }

    // =================== 生命周期 ===================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place when the window is created.
        setTheme(android.R.style.Theme_Material_NoActionBar);
        super.onCreate(savedInstanceState);
        CheckinEvent.mark(this, "chat");
        // Night mode is read from the current configuration; dark stays false unless the night
        // bits say yes.
        dark = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        store = new LocalMessageStore(this);

        msgId = getIntent().getLongExtra(EXTRA_MSG_ID, -1);
        convNick = getIntent().getStringExtra(EXTRA_NICK);
        // A missing or blank nick falls back to a default label until the first poll supplies the
        // real one.
        if (convNick == null || convNick.trim().length() == 0) convNick = "会话";
        convSystem = getIntent().getBooleanExtra(EXTRA_SYSTEM, false);

        // Bars are themed before the content is set, and both use bg() for the window background.
        applyBarsTheme();
        setContentView(buildRoot());
        // Restores the saved draft for this conversation; this must come after buildRoot because
        // etInput is created there.
        etInput.setText(store.getChatDraft(msgId));
        updateTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the admin state each time the page comes back, so the manage button and dev
        // checkbox follow what is stored.
        applyAdminVisibility();
        // Starting the poll loop also runs an immediate refresh.
        startPolling();
    }

    /**
     * Shows or hides the admin-only controls. A non-admin also gets the dev checkbox unchecked, so
     * a hidden checkbox cannot leave the next send in developer mode.
     */
    private void applyAdminVisibility() {
        boolean admin = store.isAdmin();
        if (btnManage != null) btnManage.setVisibility(admin ? View.VISIBLE : View.GONE);
        if (cbDev != null) {
            cbDev.setVisibility(admin ? View.VISIBLE : View.GONE);
            if (!admin) cbDev.setChecked(false);
        }
    }

    @Override
    protected void onPause() {
        // The draft is saved before polling stops, keyed by msgId, and onCreate reads it back.
        if (etInput != null) store.setChatDraft(msgId, etInput.getText().toString());
        stopPolling();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // stopPolling also advances generation, so a list response still in flight is ignored
        // after destruction.
        stopPolling();
        // An open dialog is dismissed while the activity still exists; the exception is ignored in
        // case its window is already gone.
        if (activeDialog != null && activeDialog.isShowing()) {
            try { activeDialog.dismiss(); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both key down and key up, and only the up event acts. A dialog
        // closes first; then, without a screen reader, a focused EditText only loses the keyboard
        // and focus; otherwise the page finishes.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (activeDialog != null && activeDialog.isShowing()) {
                    activeDialog.dismiss();
                    return true;
                }
                // With a screen reader on, the keyboard step is skipped, so one back press always
                // leaves the page.
                if (!isScreenReaderOn()) {
                    View f = getCurrentFocus();
                    if (f instanceof EditText) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // With no input manager the code falls through to finish.
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
                            f.clearFocus();
                            return true;
                        }
                    }
                }
                finish();
            }
            // Returning true for the down event too keeps the default back handling from running
            // before the up event arrives.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    // =================== UI 搭建 ===================

    private View buildRoot() {
        // Vertical stack: title bar, then the message list taking all remaining height, then the
        // input bar.
        LinearLayout root = vbox();
        root.setBackgroundColor(bg());

        View titleBar = buildTitleBar();
        root.addView(titleBar);

        rvBubbles = new RecyclerView(this);
        layout = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom, next to the input, as a
        // chat expects.
        layout.setStackFromEnd(true);
        rvBubbles.setLayoutManager(layout);
        // No item animator, so diff updates from each poll swap rows in place without animating.
        rvBubbles.setItemAnimator(null);
        rvBubbles.setBackgroundColor(bg());
        // With clipToPadding off, rows scroll through the padding instead of being cut at its
        // edge.
        rvBubbles.setClipToPadding(false);
        rvBubbles.setPadding(dp(10), dp(8), dp(10), dp(8));
        adapter = new BubbleAdapter();
        rvBubbles.setAdapter(adapter);
        // Width match-parent, height 0 and weight 1: the list fills the space between the two
        // bars.
        root.addView(rvBubbles, new LinearLayout.LayoutParams(-1, 0, 1));

        View inputBar = buildInputBar();
        root.addView(inputBar);

        ChatUi.applyEdgeInsets(root, titleBar);
        return root;
    }

    private View buildTitleBar() {
        LinearLayout bar = hbar();
        bar.setBackgroundColor(topBar());
        bar.setPadding(dp(4), dp(6), dp(8), dp(6));
        bar.setElevation(dp(3));

        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_arrow_back);
        back.setBackground(null);
        back.setScaleType(ImageView.ScaleType.CENTER);
        // A 48dp minimum keeps the back icon at a full touch-target size.
        back.setMinimumWidth(dp(48));
        back.setMinimumHeight(dp(48));
        back.setPadding(dp(10), dp(10), dp(10), dp(10));
        back.setClickable(true);
        back.setFocusable(true);
        back.setContentDescription("返回会话列表");
        back.setImageTintList(ColorStateList.valueOf(accent()));
        back.setOnClickListener(v -> finish());
        bar.addView(back);

        // 标题 + 状态
        LinearLayout titleBox = vbox();
        tvTitle = new TextView(this);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tvTitle.setTextColor(textPri());
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setMaxLines(1);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        titleBox.addView(tvTitle);

        tvStatus = new TextView(this);
        tvStatus.setText("正在连接");
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvStatus.setTextColor(textSec());
        tvStatus.setContentDescription("连接状态：正在连接");
        // A polite live region lets accessibility services read status changes without the user
        // moving focus there.
        tvStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        titleBox.addView(tvStatus);
        // Weight 1 lets the title block take the free width and pushes the buttons to the end.
        bar.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));

        btnMore = makeButton("更多", "打开本会话的更多操作：聊天记录搜索、删除该会话、清空聊天记录",
                accent(), v -> openMoreDialog());
        bar.addView(btnMore, lpWrap(6));

        btnManage = makeButton("管理",
                "打开本会话的管理操作：开发者回复、隐藏会话、彻底删除、复制原帖",
                accent(), v -> openManageDialog());
        bar.addView(btnManage, lpWrap(6));
        // Initial admin visibility; applyAdminVisibility sets it again on every resume.
        btnManage.setVisibility(store.isAdmin() ? View.VISIBLE : View.GONE);
        return bar;
    }

    /**
     * A system conversation shows a fixed announcement label instead of a nick; the spoken
     * description uses a different phrasing from the visible text.
     */
    private void updateTitle() {
        if (tvTitle == null) return;
        String who = convSystem ? "官方公告" : ChatUi.displayName(convNick, false);
        tvTitle.setText(who + " 的会话");
        tvTitle.setContentDescription("与 " + who + " 的会话");
    }

    /**
     * Builds the checkbox row above the input row; only admins see the checkbox, and sends check
     * isAdmin again anyway.
     */
    private View buildInputBar() {
        LinearLayout wrap = vbox();
        wrap.setBackgroundColor(cardBg());
        wrap.setElevation(dp(6));

        cbDev = new CheckBox(this);
        cbDev.setText("以开发者身份回复");
        cbDev.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        cbDev.setTextColor(textPri());
        cbDev.setMinHeight(dp(44));
        cbDev.setPadding(dp(12), dp(4), dp(12), 0);
        cbDev.setVisibility(store.isAdmin() ? View.VISIBLE : View.GONE);
        // Sets the initial accessible state; the listener below keeps it in step with each toggle.
        setAccState(cbDev, "以开发者身份回复", cbDev.isChecked() ? "已勾选" : "未勾选");
        cbDev.setOnCheckedChangeListener((b, checked) ->
                setAccState(b, "以开发者身份回复", checked ? "已勾选" : "未勾选"));
        wrap.addView(cbDev);

        LinearLayout row = hbar();
        row.setPadding(dp(10), dp(6), dp(10), dp(8));
        // Bottom gravity keeps the send button level with the last line as the input grows to six
        // lines.
        row.setGravity(Gravity.BOTTOM);

        etInput = makeEdit("输入消息…", true);
        etInput.setContentDescription("消息输入框");
        row.addView(etInput, new LinearLayout.LayoutParams(0, -2, 1));

        TextView send = makeButton("发送", "发送消息", okBg(), v -> sendMessage());
        row.addView(send, lpWrap(8));
        wrap.addView(row);
        return wrap;
    }

    // =================== 轮询 ===================

    private void startPolling() {
        // Stopping first cancels any pending pollRun and voids a callback still in flight, so a
        // restart never runs two loops.
        stopPolling();
        polling = true;
        refreshNow(true);
    }

    private void stopPolling() {
        // refreshing is cleared here because the callback of the voided request will return before
        // it can clear the flag itself.
        polling = false;
        refreshing = false;
        generation++;
        ui.removeCallbacks(pollRun);
    }

    /**
     * Does nothing when polling is off or a request is in flight. After a send, refreshNow(true)
     * is skipped if a poll is already running, and that poll's response brings in the change.
     */
    private void refreshNow(boolean immediate) {
        if (!polling || refreshing) return;
        refreshing = true;
        // The captured generation identifies this request. Because refreshNow will not start while
        // refreshing is set, only stopPolling can move generation past it, and stopPolling also
        // clears refreshing.
        final long gen = ++generation;
        LocalMessageApi.list((ok, page, err) -> {
            if (gen != generation || !polling) return;
            refreshing = false;
            long nextDelay;
            if (ok && page != null) {
                failStreak = 0;
                LocalMessageApi.Msg mine = null;
                // Linear search of the returned page for this conversation's topic.
                for (LocalMessageApi.Msg m : page.messages) if (m.id == msgId) { mine = m; break; }
                if (mine == null) {
                    // Before the first success, a missing topic just falls through to reschedule.
                    // After it, the topic counts as gone and the code returns without scheduling,
                    // since onSessionGone has stopped polling.
                    if (firstSyncDone) { onSessionGone(); return; }
                } else {
                    currentMsg = mine;
                    String local = store.getFullText(mine.id);
                    // Full text kept in the store for this topic replaces the server text when the
                    // topic bubble is built.
                    if (local != null) mine.localFullText = local;
                    convNick = mine.nick; convSystem = mine.isSystem;
                    updateTitle();
                    rebuildBubbles();
                    // Records the comment count (0 when the list is null) as read for this
                    // conversation.
                    store.setChatRead(msgId, mine.comments == null ? 0 : mine.comments.size());
                }
                String fp = fingerprint(page, mine);
                boolean changed = !fp.equals(lastFingerprint);
                lastFingerprint = fp;
                onSyncOk(changed, mine);
                nextDelay = store.baseIntervalMs();
            } else {
                failStreak++;
                onSyncFail(err);
                // Backoff doubles the base interval per failure, up to three doublings, and is
                // capped at 8000 ms. With a 1000 ms base the delays are 2000, 4000, 8000, 8000;
                // with 3000 ms they are 6000, then 8000 from then on.
                nextDelay = Math.min(8000, store.baseIntervalMs() * (1L << Math.min(failStreak, 3)));
            }
            scheduleNext(nextDelay);
        });
    }

    private void scheduleNext(long delay) {
        ui.removeCallbacks(pollRun);
        // A 300 ms floor keeps a zero or tiny interval from rescheduling back to back.
        if (polling) ui.postDelayed(pollRun, Math.max(300, delay));
    }

    /**
     * Joins total, topic id, visible comment count and pending-bubble count, for example
     * "12:5:3:1". An edit that leaves all four counts equal produces the same string.
     */
    private String fingerprint(LocalMessageApi.Page page, LocalMessageApi.Msg mine) {
        int cc = (mine != null && mine.comments != null) ? mine.comments.size() : 0;
        return page.total + ":" + msgId + ":" + cc + ":" + optimistic.size();
    }

    /**
     * On the transition to connected, updates the status text; the "reconnected" announcement is
     * skipped on the very first sync because firstSyncDone is set only after the check.
     */
    private void onSyncOk(boolean changed, LocalMessageApi.Msg mine) {
        String status = "连接正常";
        if (!status.equals(lastStatus)) {
            lastStatus = status;
            tvStatus.setText("连接正常");
            tvStatus.setContentDescription("连接状态：连接正常");
            if (firstSyncDone) announce("已重新连接");
        }
        firstSyncDone = true;
    }

    /**
     * On each transition into the failure state, updates the status and announces it, including a
     * failure before any success; repeated failures stay silent.
     */
    private void onSyncFail(String err) {
        String status = "连接中断";
        if (!status.equals(lastStatus)) {
            lastStatus = status;
            tvStatus.setText("连接中断，正在重试");
            tvStatus.setContentDescription("连接状态：连接中断，正在自动重试");
            announce("连接中断，正在自动重试");
        }
    }

    /**
     * Stops polling, then finishes after 1200 ms so the spoken or toast notice has time to appear
     * first.
     */
    private void onSessionGone() {
        stopPolling();
        announce("这条会话已被隐藏或不存在，即将返回会话列表");
        ui.postDelayed(() -> finish(), 1200);
    }

    // =================== 气泡渲染（DiffUtil 差分） ===================

    private void rebuildBubbles() {
        // Order of the rebuilt list: topic bubble, then comments newer than the local clear time,
        // then copies of pending optimistic bubbles. With no currentMsg yet, only optimistic
        // bubbles appear.
        List<Bubble> fresh = new ArrayList<>();
        if (currentMsg != null) {
            Bubble topic = new Bubble();
            // The fixed id -1 lets DiffUtil match the topic row across rebuilds.
            topic.id = -1; topic.nick = ChatUi.displayName(currentMsg.nick, currentMsg.isSystem);
            topic.text = currentMsg.localFullText != null ? currentMsg.localFullText : currentMsg.text;
            topic.time = currentMsg.time; topic.system = currentMsg.isSystem;
            topic.topic = true; topic.mine = store.isMine(currentMsg.id);
            fresh.add(topic);

            if (currentMsg.comments != null) {
                // Comments at or before the local clear time are skipped. With clearedAt 1000 and
                // comments at 900, 1000 and 1100, only the one at 1100 is shown.
                long clearedAt = store.getChatClearedAt(msgId);
                for (LocalMessageApi.Comment c : currentMsg.comments) {
                    if (c.time <= clearedAt) continue; // 本机清空前的跟帖跳过
                    Bubble b = new Bubble();
                    b.id = c.id;
                    b.nick = c.byDev ? "开发者" : ChatUi.displayName(c.nick, false);
                    b.text = c.text; b.time = c.time; b.dev = c.byDev;
                    // A null clientId becomes an empty string, so the recall check in
                    // openBubbleMenu can call length and equals on it.
                    b.clientId = c.clientId == null ? "" : c.clientId;
                    b.attach = c.attach;
                    // Ownership comes from the ids the store recorded through markMyComment after
                    // a successful send, not from the nick.
                    b.mine = store.isMyComment(c.id);
                    fresh.add(b);
                }
            }
        }
        // Pending bubbles always go last, so they sit below confirmed comments.
        for (Bubble ob : optimistic) fresh.add(Bubble.copy(ob));

        // DiffUtil 差分刷新
        final List<Bubble> old = new ArrayList<>(bubbles);
        // Rows match by id. Contents count as equal when the sending, failed, mine, dev and system
        // flags, the text and the nick all agree; time and attachment are not compared.
        DiffUtil.DiffResult diff =
                DiffUtil.calculateDiff(
                        new DiffUtil.Callback() {
                            @Override public int getOldListSize() { return old.size(); }
                            @Override public int getNewListSize() { return fresh.size(); }
                            @Override public boolean areItemsTheSame(int o, int n) {
                                return old.get(o).id == fresh.get(n).id;
                            }
                            @Override public boolean areContentsTheSame(int o, int n) {
                                Bubble a = old.get(o), b = fresh.get(n);
                                return a.sending == b.sending && a.failed == b.failed
                                        && a.mine == b.mine && a.dev == b.dev && a.system == b.system
                                        && eq(a.text, b.text) && eq(a.nick, b.nick);
                            }
                        });
        // Measured before the list is swapped, because afterwards the adapter count already
        // includes the new rows.
        boolean atBottom = isAtBottom();
        bubbles.clear();
        bubbles.addAll(fresh);
        diff.dispatchUpdatesTo(adapter);
        // Jumps to the newest row only when the user was already near the bottom, so reading older
        // messages is not interrupted.
        if (atBottom && bubbles.size() > 0) rvBubbles.scrollToPosition(bubbles.size() - 1);
    }

    /**
     * Returns true when there is no layout yet, nothing is visible, or the last visible position
     * is within the last two rows. With 10 rows, position 8 counts as bottom and 7 does not.
     */
    private boolean isAtBottom() {
        if (layout == null || adapter == null) return true;
        int last = layout.findLastVisibleItemPosition();
        return last < 0 || last >= adapter.getItemCount() - 2;
    }

    /**
     * Null-tolerant string equality: two nulls are equal, and null never equals a non-null string.
     */
    private static boolean eq(String a, String b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    /**
     * Single view type; it reads bubbles directly, so that list must hold the new contents before
     * dispatchUpdatesTo runs.
     */
    private final class BubbleAdapter extends RecyclerView.Adapter<BubbleAdapter.Holder> {
        @Override public int getItemCount() { return bubbles.size(); }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            return new Holder(buildBubbleRow());
        }
        @Override public void onBindViewHolder(Holder h, int pos) {
            bindBubble(h.refs, bubbles.get(pos));
        }
        final class Holder extends RecyclerView.ViewHolder {
            BubbleRefs refs;
            /**
             * The BubbleRefs are taken from the tag that buildBubbleRow put on the row.
             */
            Holder(View v) { super(v); refs = (BubbleRefs) v.getTag(); }
        }
    }

    /**
     * Holds the child views of one row so binding needs no view lookups.
     */
    private static final class BubbleRefs {
        LinearLayout row, contentBox;
        TextView name, bubbleText, time, state, attachCard;
    }

    /**
     * Builds the row once per holder. contentBox is added here, but bindBubble clears the row and
     * adds it again together with a new avatar.
     */
    private View buildBubbleRow() {
        BubbleRefs r = new BubbleRefs();
        r.row = hbar();
        r.row.setPadding(0, dp(6), 0, dp(6));
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        r.row.setLayoutParams(rowLp);

        r.contentBox = vbox();
        r.name = new TextView(this);
        r.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        r.name.setTextColor(textSec());
        // The name line is hidden from accessibility because the bubble's description already says
        // who wrote it and when.
        r.name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        r.contentBox.addView(r.name);

        r.bubbleText = new TextView(this);
        r.bubbleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        r.bubbleText.setLineSpacing(dp(3), 1f);
        // The text is selectable and also has click and long-click handlers, set in bindBubble.
        r.bubbleText.setTextIsSelectable(true);
        r.bubbleText.setPadding(dp(12), dp(9), dp(12), dp(9));
        r.bubbleText.setMinHeight(dp(44));
        r.bubbleText.setClickable(true);
        r.bubbleText.setFocusable(true);
        r.contentBox.addView(r.bubbleText, new LinearLayout.LayoutParams(-2, -2));

        // 附件卡片
        r.attachCard = new TextView(this);
        r.attachCard.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        r.attachCard.setTextColor(0xFFFFFFFF);
        r.attachCard.setPadding(dp(12), dp(10), dp(12), dp(10));
        r.attachCard.setMinHeight(dp(48));
        r.attachCard.setClickable(true);
        r.attachCard.setFocusable(true);
        r.attachCard.setBackground(ChatUi.rounded(this, accent(), 10));
        // Hidden by default; bindBubble shows it only for an attachment with a non-empty token.
        r.attachCard.setVisibility(View.GONE);
        r.contentBox.addView(r.attachCard, new LinearLayout.LayoutParams(-2, -2));

        r.time = new TextView(this);
        r.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        r.time.setTextColor(hint());
        r.contentBox.addView(r.time);

        r.state = new TextView(this);
        r.state.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        r.state.setTextColor(dangerBg());
        r.state.setVisibility(View.GONE);
        r.contentBox.addView(r.state);

        r.row.addView(r.contentBox, new LinearLayout.LayoutParams(0, -2, 1));
        // The refs object travels on the row's tag so Holder can read it back.
        r.row.setTag(r);
        return r.row;
    }

    /**
     * Rows are recycled, so every property set in one branch is reset in the other: attachment
     * listeners are cleared and the state line is hidden.
     */
    private void bindBubble(BubbleRefs r, final Bubble b) {
        boolean mine = b.mine;
        r.row.setGravity(mine ? (Gravity.END | Gravity.CENTER_VERTICAL) : (Gravity.START | Gravity.CENTER_VERTICAL));

        // 头像
        r.row.removeAllViews();
        View avatar = ChatUi.makeAvatar(this, b.nick, b.dev, b.system, 40);
        LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams(dp(40), dp(40));
        // The margin on the inner side of the avatar separates it from the bubble: left for own
        // messages, right for others.
        avLp.setMargins(mine ? dp(8) : 0, dp(2), mine ? 0 : dp(8), 0);
        avatar.setLayoutParams(avLp);

        // 内容区（昵称 + 气泡 + 时间）对齐
        r.name.setGravity(mine ? Gravity.END : Gravity.START);
        r.time.setGravity(mine ? Gravity.END : Gravity.START);
        r.state.setGravity(mine ? Gravity.END : Gravity.START);
        r.contentBox.setGravity(mine ? Gravity.END : Gravity.START);

        String who;
        // The topic gets an "original post" tag, developer comments a fixed label, and everyone
        // else their nick.
        if (b.topic) who = b.system ? "官方公告 · 原帖" : b.nick + " · 原帖";
        else if (b.dev) who = "开发者";
        else who = b.nick;
        r.name.setText(who + "  " + ChatUi.fullTime(b.time));
        r.name.setContentDescription(null);

        // 气泡
        r.bubbleText.setText(b.text);
        r.bubbleText.setTextColor(ChatUi.bubbleText(b.dev, b.system, dark));
        int bubbleBg = ChatUi.bubbleBg(mine, b.dev, b.system, dark);
        if (b.topic) {
            // The topic bubble gets an accent border at least one pixel wide so it stands apart
            // from replies.
            r.bubbleText.setBackground(ChatUi.rounded(this, bubbleBg, 10, accent(), Math.max(1, dp(1))));
        } else {
            r.bubbleText.setBackground(ChatUi.rounded(this, bubbleBg, 10));
        }

        int dw = getResources().getDisplayMetrics().widthPixels;
        // The bubble is capped at screen width minus 96dp, room for the 40dp avatar and margins.
        // On a 1080 px wide screen at density 3 this gives 1080 − 288 = 792 px.
        r.bubbleText.setMaxWidth(dw - dp(96));

        // 正文 contentDescription
        String stateSuffix = b.sending ? "，正在发送" : (b.failed ? "，发送失败" : "");
        r.bubbleText.setContentDescription(who + " 在 " + ChatUi.fullTime(b.time) + " 说："
                + b.text + stateSuffix);

        // 正文交互
        r.bubbleText.setOnClickListener(v -> {
            if (b.failed) { retryFailed(b); return; }
            copyToClipboard("消息正文", b.text);
            announce("这条消息已复制");
        });
        r.bubbleText.setOnLongClickListener(v -> {
            openBubbleMenu(b);
            return true;
        });

        // 附件卡片
        if (b.attach != null && b.attach.token != null && b.attach.token.length() > 0) {
            AttachApi.Attach a = b.attach;
            // Only a kind of exactly "image" counts as an image; any other value is treated as a
            // file.
            String kind = "image".equals(a.kind) ? "图片" : "文件";
            r.attachCard.setText(kind + "：" + a.name
                    + "  " + attachSize(a.size)
                    + "\n点一下" + ("image".equals(a.kind) ? "查看大图" : "下载"));
            r.attachCard.setContentDescription(who + " 发来" + kind + " "
                    + a.name + "，大小 " + attachSize(a.size)
                    + "，双击" + ("image".equals(a.kind) ? "查看大图" : "下载"));
            r.attachCard.setVisibility(View.VISIBLE);
            r.attachCard.setOnClickListener(v -> openAttachment(a));
            r.attachCard.setOnLongClickListener(v -> { openBubbleMenu(b); return true; });
        } else {
            r.attachCard.setVisibility(View.GONE);
            r.attachCard.setOnClickListener(null);
            r.attachCard.setOnLongClickListener(null);
        }

        // 时间 + 状态
        r.time.setText((b.topic ? "原帖" : (b.dev ? "开发者回复" : "消息"))
                + " · " + ChatUi.fullTime(b.time));
        r.time.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The state line shows only while sending or after a failure, with wording that tells the
        // user to tap the bubble to retry.
        if (b.sending || b.failed) {
            r.state.setVisibility(View.VISIBLE);
            r.state.setText(b.sending ? "正在发送…" : "发送失败，点这条消息可把全文放回输入框重试");
            r.state.setContentDescription(b.sending ? "正在发送" : "发送失败");
        } else {
            r.state.setVisibility(View.GONE);
        }

        // 摆放顺序：我的靠右 contentBox 在前；他人靠左 avatar 在前
        if (mine) { r.row.addView(r.contentBox, new LinearLayout.LayoutParams(0, -2, 1)); r.row.addView(avatar); }
        else { r.row.addView(avatar); r.row.addView(r.contentBox, new LinearLayout.LayoutParams(0, -2, 1)); }
    }

    /**
     * Integer division for B and KB, and one decimal place in the default locale for MB. For
     * example, 512 gives "512 B", 1536 gives "1 KB", and 1572864 gives "1.5 MB".
     */
    private static String attachSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    // =================== 文件 / 图片选取 ===================

    private void pickAttachment(boolean image) {
        // Opens the system document picker for openable content, limited to images or allowing any
        // type; the request code carries the choice back.
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(image ? "image/*" : "*/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The persistable flag is added in its own try, so a failure there does not stop the
            // picker from opening.
            try { i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); } catch (Throwable ignore) {}
            startActivityForResult(Intent.createChooser(i, image ? "选择图片" : "选择文件"),
                    image ? REQ_PICK_IMAGE : REQ_PICK_FILE);
            announce(image ? "请选择要发送的图片" : "请选择要发送的文件");
        } catch (Exception e) {
            announce("打不开文件选择器：" + (e.getMessage() == null ? "未知原因" : e.getMessage()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, picks without data and unrelated request codes are ignored.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (requestCode != REQ_PICK_FILE && requestCode != REQ_PICK_IMAGE) return;
        boolean image = requestCode == REQ_PICK_IMAGE;
        Uri uri = data.getData();
        // Asks to keep read access to the picked document beyond the current grant; any failure is
        // ignored and the URI is used as granted.
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ignore) {}
        sendAttachment(uri, image);
    }

    /**
     * Two steps: upload the content, then post the returned token into this conversation. A
     * placeholder bubble stays in optimistic throughout; a failure at either step marks it failed,
     * and success removes it and refreshes.
     */
    private void sendAttachment(Uri uri, boolean image) {
        if (msgId <= 0) { announce("会话还未就绪，请稍等再发"); return; }

        final Bubble placeholder = new Bubble();
        // A negative millisecond-based id keeps the placeholder apart from the topic's -1 and lets
        // DiffUtil track it until it is removed.
        placeholder.id = -System.currentTimeMillis();
        placeholder.nick = store.displayNick();
        placeholder.text = image ? "正在发送图片…" : "正在发送文件…";
        placeholder.time = System.currentTimeMillis();
        placeholder.mine = true; placeholder.sending = true;
        placeholder.uri = uri; placeholder.image = image;
        optimistic.add(placeholder); rebuildBubbles();
        announce(image ? "正在上传图片" : "正在上传文件");

        final String cid = store.getClientId();
        AttachApi.upload(this, uri, image ? "image" : "file", cid, "conv", String.valueOf(msgId),
                (ok, attach, err) -> {
                    if (ok && attach != null) {
                        // The developer key is decided when the upload finishes, so the checkbox
                        // state at that moment counts.
                        String key = (cbDev != null && cbDev.isChecked() && store.isAdmin())
                                ? store.getDevKey() : null;
                        AttachApi.sendToConversation(msgId, attach.token, store.getNick(), cid, key,
                                (ok2, newId, err2) -> {
                                    // Success also needs a positive new id; anything else is
                                    // treated as a failed send.
                                    if (ok2 && newId != null && newId > 0) {
                                        store.markMyComment(newId);
                                        // The tone and hub calls are wrapped so that an error in
                                        // them cannot stop the placeholder from being removed.
                                        try { MessageTone.out(this); } catch (Throwable ignore) {}
                                        try { MessageHub.get().markOwn(newId); } catch (Throwable ignore) {}
                                        // The placeholder is removed before the refresh, so the
                                        // confirmed comment replaces it instead of appearing next
                                        // to it.
                                        removeOptimistic(placeholder.id);
                                        announce(image ? "图片已发送" : "文件已发送");
                                        refreshNow(true);
                                    } else {
                                        placeholder.sending = false; placeholder.failed = true;
                                        rebuildBubbles();
                                        announce("附件发送失败：" + (err2 == null ? "未知原因" : err2));
                                    }
                                });
                    } else {
                        placeholder.sending = false; placeholder.failed = true;
                        rebuildBubbles();
                        announce("附件上传失败：" + (err == null ? "未知原因" : err));
                    }
                });
    }

    /**
     * Builds the full link from the stored one; an empty result is reported instead of launched,
     * and otherwise a chooser opens a view intent.
     */
    private void openAttachment(AttachApi.Attach a) {
        try {
            String url = AttachApi.fullLink(a.link);
            if (url.length() == 0) { announce("附件链接已失效"); return; }
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(view, "查看附件"));
            announce("正在打开 " + a.name);
        } catch (Exception e) {
            announce("打不开附件：" + (e.getMessage() == null ? "未知原因" : e.getMessage()));
        }
    }

    // =================== 发送 ===================

    private void sendMessage() {
        // The raw text, untrimmed, is what gets sent; trimming is used only to reject blank input.
        String raw = etInput.getText().toString();
        if (raw.trim().length() == 0) { announce("消息内容不能为空"); return; }

        // Sends as developer only when the box is ticked and the store still reports admin.
        final boolean asDev = cbDev != null && cbDev.isChecked() && store.isAdmin();
        final Bubble opt = new Bubble();
        opt.id = -System.currentTimeMillis();
        opt.nick = asDev ? "开发者" : store.displayNick();
        opt.text = raw; opt.time = System.currentTimeMillis();
        opt.mine = true; opt.dev = asDev; opt.sending = true;
        // The bubble shows at once, and the input and saved draft are cleared before the network
        // call returns.
        optimistic.add(opt);
        rebuildBubbles();
        etInput.setText("");
        store.setChatDraft(msgId, "");
        announce("正在发送消息");

        // The developer key is passed only for developer sends; a normal send passes null.
        String devKey = asDev ? store.getDevKey() : null;
        LocalMessageApi.postComment(msgId, store.getNick(), raw, store.getClientId(), devKey,
                (ok, comment, err) -> {
                    if (ok && comment != null) {
                        store.markMyComment(comment.id);
                        MessageTone.out(this);
                        MessageHub.get().markOwn(comment.id);
                        removeOptimistic(opt.id);
                        announce("消息已发送");
                        refreshNow(true);
                    } else {
                        // On failure the bubble stays marked failed and the full text goes back
                        // into both the input and the draft, so it survives leaving the page.
                        opt.sending = false; opt.failed = true;
                        rebuildBubbles();
                        etInput.setText(raw);
                        store.setChatDraft(msgId, raw);
                        announce("发送失败：" + (err == null ? "未知原因" : err) + "，全文已放回输入框，可重新发送");
                    }
                });
    }

    /**
     * Drops the first pending bubble with that id and always rebuilds, even when none matched.
     */
    private void removeOptimistic(long id) {
        for (int i = 0; i < optimistic.size(); i++) if (optimistic.get(i).id == id) { optimistic.remove(i); break; }
        rebuildBubbles();
    }

    /**
     * The failed bubble leaves the optimistic list. A failed attachment is uploaded again;
     * otherwise its text goes back into the input and draft. Tapping send again creates a new
     * bubble with a new id.
     */
    private void retryFailed(Bubble failed) {
        for (int i = 0; i < optimistic.size(); i++) if (optimistic.get(i).id == failed.id) { optimistic.remove(i); break; }
        rebuildBubbles();
        if (failed.uri != null) { sendAttachment(failed.uri, failed.image); return; }
        etInput.setText(failed.text);
        store.setChatDraft(msgId, failed.text);
        announce("全文已放回输入框，可重新发送");
        // Focus goes back to the input so the user can edit the restored text before sending
        // again.
        etInput.requestFocus();
    }

    // =================== 管理面板 ===================

    private void openManageDialog() {
        // Returns immediately for a non-admin, so nothing opens.
        if (!store.isAdmin()) return;

        LinearLayout box = vbox();
        addDialogButton(box, "以开发者身份回复", "打开输入框，以开发者身份回复这个会话",
                devBg(), () -> openDevReplyDialog());
        addDialogButton(box, "复制原帖正文", "复制这个会话的原帖全文到剪贴板", accent(),
                () -> { copyToClipboard("会话原帖", currentMsg == null ? "" :
                        (currentMsg.localFullText != null ? currentMsg.localFullText : currentMsg.text));
                    announce("原帖正文已复制"); });

        if (store.isAdmin()) {
            addDialogButton(box, "隐藏此会话", "只隐藏这个帖子，所有客户端都将看不到，服务端数据不删除",
                    dangerBg(), () -> confirmHide());
            addDialogButton(box, "彻底删除此会话", "从服务端真正删除这个帖子及其全部消息，所有客户端都看不到，且无法恢复",
                    dangerBg(), () -> confirmDeleteSession());
        }

        TextView tip = new TextView(this);
        tip.setText("仅后台身份可用，所有操作均由服务端校验密钥。");
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tip.setTextColor(textSec());
        tip.setPadding(0, dp(10), 0, 0);
        box.addView(tip);

        showDialogWithClose("本会话管理", box);
    }

    /**
     * Posts straight to the server with the developer key and no optimistic bubble; the reply
     * appears after the refresh that follows success.
     */
    private void openDevReplyDialog() {
        if (!store.isAdmin()) { announce("请先在个人中心完成后台身份认证"); return; }
        showInputDialog("以开发者身份回复", "输入回复内容", "", "发送回复",
                content -> {
                    announce("正在以开发者身份回复");
                    LocalMessageApi.postComment(msgId, store.getNick(), content,
                            store.getClientId(), store.getDevKey(), (ok, comment, err) -> {
                                if (ok && comment != null) {
                                    store.markMyComment(comment.id);
                                    MessageTone.out(this);
                                    MessageHub.get().markOwn(comment.id);
                                    announce("开发者回复已发送");
                                    refreshNow(true);
                                } else {
                                    announce("回复失败：" + (err == null ? "未知原因" : err));
                                }
                            });
                });
    }

    /**
     * Hides the topic for all clients after confirmation. An error containing "403" or the key
     * word is taken to mean the admin identity is no longer valid: admin is cleared and the admin
     * controls are hidden.
     */
    private void confirmHide() {
        if (!store.isAdmin()) { announce("请先在个人中心完成后台身份认证"); return; }
        LinearLayout box = vbox();
        TextView d = new TextView(this);
        d.setText("确定隐藏这条会话吗？隐藏后所有客户端都看不到这个帖子及其全部消息，服务端数据不会删除。");
        d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        d.setTextColor(textPri());
        d.setLineSpacing(dp(3), 1f);
        box.addView(d);
        showTwoButtonDialog("隐藏此会话", box, "确认隐藏", () -> {
            announce("正在隐藏会话");
            LocalMessageApi.hideMessage(msgId, store.getDevKey(), (ok, body, err) -> {
                // Finishing waits 900 ms so the result notice is shown first.
                if (ok) { announce("会话已隐藏，即将返回列表"); ui.postDelayed(this::finish, 900); }
                else {
                    String e = err == null ? "未知原因" : err;
                    if (e.contains("403") || e.contains("密钥")) {
                        store.clearAdmin(); applyAdminVisibility();
                        announce("隐藏失败：后台身份已失效，请重新认证");
                    } else announce("隐藏失败：" + e);
                }
            });
        }, "取消", null);
    }

    /**
     * Same flow and error rule as hiding, but it calls the server delete for the whole topic.
     */
    private void confirmDeleteSession() {
        if (!store.isAdmin()) { announce("请先在个人中心完成后台身份认证"); return; }
        LinearLayout box = vbox();
        TextView d = new TextView(this);
        d.setText("这会从服务端真正删除这个会话（原帖及其全部消息），所有客户端都看不到，且无法恢复。确定删除吗？");
        d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        d.setTextColor(textPri());
        d.setLineSpacing(dp(3), 1f);
        box.addView(d);
        showTwoButtonDialog("彻底删除此会话", box, "确认删除", () -> {
            announce("正在彻底删除会话");
            LocalMessageApi.deleteMessage(msgId, store.getDevKey(), (ok, body, err) -> {
                if (ok) { announce("会话已彻底删除，即将返回列表"); ui.postDelayed(this::finish, 900); }
                else {
                    String e = err == null ? "未知原因" : err;
                    if (e.contains("403") || e.contains("密钥")) {
                        store.clearAdmin(); applyAdminVisibility();
                        announce("删除失败：后台身份已失效，请重新认证");
                    } else announce("删除失败：" + e);
                }
            });
        }, "取消", null);
    }

    // =================== 更多操作面板 ===================

    private void openMoreDialog() {
        // The actions listed here need no admin rights; the two clearing actions only touch data
        // on this device.
        LinearLayout box = vbox();
        addDialogButton(box, "聊天记录搜索", "在本会话中搜索消息内容", accent(),
                () -> openSearchDialog());
        addDialogButton(box, "删除该会话", "从本机会话列表删除此会话，不影响服务端数据", warnBg(),
                () -> confirmDeleteConversationLocal());
        addDialogButton(box, "清空聊天记录", "清空本机本会话的聊天记录，不影响服务端数据", warnBg(),
                () -> confirmClearChat());
        addDialogButton(box, "发送文件",
                "从手机里选一个文件（比如日志）发到当前会话，后台也能收到", accent(),
                () -> pickAttachment(false));
        addDialogButton(box, "发送图片",
                "从手机里选一张图片发到当前会话，自动压缩后上传", accent(),
                () -> pickAttachment(true));
        showDialogWithClose("更多操作", box);
    }

    /**
     * Hides the conversation only in the local store, then finishes after 700 ms.
     */
    private void confirmDeleteConversationLocal() {
        LinearLayout box = vbox();
        TextView d = new TextView(this);
        d.setText("只会从本机会话列表删除这个会话，服务端数据不变。返回列表后，长按任意会话可在菜单里用「恢复已删除的会话」找回。");
        d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        d.setTextColor(textPri());
        d.setLineSpacing(dp(3), 1f);
        box.addView(d);
        showTwoButtonDialog("删除该会话", box, "确认删除", () -> {
            store.hideConversation(msgId);
            announce("会话已从本机删除，即将返回列表");
            ui.postDelayed(this::finish, 700);
        }, "取消", null);
    }

    /**
     * rebuildBubbles reads the clear time again from the store, so whatever clearChat records
     * applies without waiting for the next poll.
     */
    private void confirmClearChat() {
        LinearLayout box = vbox();
        TextView d = new TextView(this);
        d.setText("清空本机这个会话的聊天记录（原帖保留），服务端数据不变；之后新消息仍会正常显示。");
        d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        d.setTextColor(textPri());
        d.setLineSpacing(dp(3), 1f);
        box.addView(d);
        showTwoButtonDialog("清空聊天记录", box, "确认清空", () -> {
            store.clearChat(msgId);
            announce("本机聊天记录已清空");
            rebuildBubbles();
        }, "取消", null);
    }

    /**
     * Searches only the bubbles now shown, including the topic and pending ones but not cleared
     * comments, with case-sensitive substring matching on text or nick.
     */
    private void openSearchDialog() {
        showInputDialog("聊天记录搜索", "输入要查找的关键词", "", "搜索",
                query -> {
                    String q = query.trim();
                    List<Bubble> result = new ArrayList<>();
                    for (Bubble b : bubbles) {
                        if (q.length() > 0 && ((b.text != null && b.text.contains(q))
                                || (b.nick != null && b.nick.contains(q)))) result.add(b);
                    }
                    LinearLayout box = vbox();
                    if (result.isEmpty()) {
                        TextView empty = new TextView(this);
                        empty.setText(q.length() == 0 ? "请输入关键词" : "没有找到包含「" + q + "」的消息");
                        empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        empty.setTextColor(textSec());
                        box.addView(empty);
                    } else {
                        for (Bubble b : result) {
                            TextView item = new TextView(this);
                            item.setText(b.nick + " · " + ChatUi.fullTime(b.time) + "\n" + b.text);
                            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            item.setTextColor(textPri());
                            item.setPadding(0, dp(6), 0, dp(6));
                            item.setTextIsSelectable(true);
                            box.addView(item);
                        }
                    }
                    // The dialog title shows the number of matches.
                    showDialogWithClose("搜索结果（" + result.size() + " 条）", box);
                });
    }

    // =================== 气泡长按菜单 ===================

    private void openBubbleMenu(final Bubble b) {
        LinearLayout box = vbox();
        addDialogButton(box, "复制内容", "复制这条消息的内容", accent(), () -> {
            copyToClipboard("消息正文", b.text);
            announce("这条消息已复制");
        });
        addDialogButton(box, "转发到其他会话", "把这条消息转发到另一个会话", accent(), () -> openForwardDialog(b));
        // 撤回：仅自己发的、clientId 与本机一致的消息
        if (!b.topic && b.mine && b.clientId != null && b.clientId.length() > 0
                && b.clientId.equals(store.getClientId())) {
            addDialogButton(box, "撤回", "撤回自己发送的这条消息，所有客户端都将看不到", warnBg(),
                    () -> confirmRecall(b));
        }
        if (store.isAdmin()) {
            addDialogButton(box, b.topic ? "彻底删除此会话" : "删除这条消息",
                    b.topic ? "从服务端真正删除整个帖子及其全部消息，不可恢复"
                            : "从服务端真正删除这条评论，不可恢复",
                    dangerBg(), () -> confirmDeleteBubble(b));
        }
        showDialogWithClose("消息操作", box);
    }

    /**
     * Sends the comment id together with this device's client id for the recall request and
     * refreshes on success.
     */
    private void confirmRecall(final Bubble b) {
        LinearLayout box = vbox();
        TextView d = new TextView(this);
        d.setText("确定撤回这条消息吗？撤回后所有客户端都看不到，且无法恢复。");
        d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        d.setTextColor(textPri());
        d.setLineSpacing(dp(3), 1f);
        box.addView(d);
        showTwoButtonDialog("撤回消息", box, "确认撤回", () -> {
            announce("正在撤回消息");
            LocalMessageApi.recallComment(msgId, b.id, store.getClientId(), (ok, body, err) -> {
                if (ok) { announce("消息已撤回"); refreshNow(true); }
                else announce("撤回失败：" + (err == null ? "未知原因" : err));
            });
        }, "取消", null);
    }

    /**
     * For the topic bubble the whole conversation is deleted on the server and the page closes;
     * for a comment only that comment is deleted and the view refreshes.
     */
    private void confirmDeleteBubble(final Bubble b) {
        LinearLayout box = vbox();
        TextView d = new TextView(this);
        d.setText(b.topic
                ? "这会从服务端真正删除整个会话（原帖及其全部消息），所有客户端都看不到，且无法恢复。"
                : "这会从服务端真正删除这条消息，所有客户端都看不到，且无法恢复。");
        d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        d.setTextColor(textPri());
        d.setLineSpacing(dp(3), 1f);
        box.addView(d);
        showTwoButtonDialog("彻底删除", box, "确认删除", () -> {
            announce("正在删除");
            if (b.topic) {
                LocalMessageApi.deleteMessage(msgId, store.getDevKey(), (ok, body, err) -> {
                    if (ok) { announce("会话已彻底删除，即将返回列表"); ui.postDelayed(this::finish, 900); }
                    else handleDeleteFailure(err);
                });
            } else {
                LocalMessageApi.deleteComment(msgId, b.id, store.getDevKey(), (ok, body, err) -> {
                    if (ok) { announce("消息已删除"); refreshNow(true); }
                    else handleDeleteFailure(err);
                });
            }
        }, "取消", null);
    }

    /**
     * Same rule as for hiding: an error containing "403" or the key word clears admin and hides
     * the admin controls; any other error is just reported.
     */
    private void handleDeleteFailure(String err) {
        String e = err == null ? "未知原因" : err;
        if (e.contains("403") || e.contains("密钥")) {
            store.clearAdmin(); applyAdminVisibility();
            announce("删除失败：后台身份已失效，请重新认证");
        } else announce("删除失败：" + e);
    }

    /**
     * Fetches a fresh list, separate from the poll loop, and offers every other conversation as a
     * target. Tapping one closes this list before the confirmation opens.
     */
    private void openForwardDialog(final Bubble b) {
        announce("正在读取会话列表");
        LocalMessageApi.list((ok, page, err) -> {
            if (ok && page != null) {
                final List<LocalMessageApi.Msg> targets = new ArrayList<>();
                for (LocalMessageApi.Msg m : page.messages) if (m.id != msgId) targets.add(m);
                LinearLayout box = vbox();
                if (targets.isEmpty()) {
                    TextView none = new TextView(this);
                    none.setText("暂无其他会话可转发");
                    none.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    none.setTextColor(textSec());
                    box.addView(none);
                } else {
                    for (LocalMessageApi.Msg m : targets) {
                        final String tname = m.isSystem ? "官方公告" : ChatUi.displayName(m.nick, false);
                        TextView item = makeButton(tname, "转发到 " + tname + " 的会话", accent(),
                                v -> { if (activeDialog != null) activeDialog.dismiss(); confirmForward(b, m, tname); });
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                        lp.bottomMargin = dp(8);
                        box.addView(item, lp);
                    }
                }
                showDialogWithClose("选择要转发到的会话", box);
            } else announce("读取会话列表失败：" + (err == null ? "未知原因" : err));
        });
    }

    /**
     * Forwards the text with a prefix and without a developer key, even for admins; the attachment
     * is not sent.
     */
    private void confirmForward(final Bubble b, final LocalMessageApi.Msg target, final String tname) {
        LinearLayout box = vbox();
        TextView d = new TextView(this);
        d.setText("把这条消息转发到 " + tname + " 的会话？\n\n" + b.text);
        d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        d.setTextColor(textPri());
        d.setLineSpacing(dp(3), 1f);
        box.addView(d);
        showTwoButtonDialog("确认转发", box, "发送", () -> {
            announce("正在转发");
            LocalMessageApi.postComment(target.id, store.getNick(), "【转发】" + b.text,
                    store.getClientId(), null, (ok, comment, err) -> {
                        if (ok && comment != null) {
                            store.markMyComment(comment.id);
                            MessageTone.out(this);
                            MessageHub.get().markOwn(comment.id);
                            announce("已转发到 " + tname + " 的会话");
                            refreshNow(true);
                        } else announce("转发失败：" + (err == null ? "未知原因" : err));
                    });
        }, "取消", null);
    }

    // =================== 对话框工具 ===================

    private interface OnSubmit { void onSubmit(String value); }

    /**
     * The current dialog is dismissed before the action runs, so a dialog the action opens becomes
     * activeDialog and is not closed by this dismiss.
     */
    private void addDialogButton(LinearLayout parent, String label, String desc, int color, Runnable action) {
        TextView b = makeButton(label, desc, color, v -> {
            if (activeDialog != null) activeDialog.dismiss();
            if (action != null) action.run();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(8);
        parent.addView(b, lp);
    }

    /**
     * With no cancel text, showTwoButtonDialog builds a single close button whose action is null.
     */
    private void showDialogWithClose(String title, LinearLayout body) {
        showTwoButtonDialog(title, body, "关闭", null, null, null);
    }

    /**
     * The label is tied to the field through a generated view id so screen readers name the field.
     * Buttons close the dialog before running, so blank input closes it and only shows a notice.
     */
    private void showInputDialog(final String title, String hintText, String init, String okText, final OnSubmit onSubmit) {
        LinearLayout box = vbox();
        final EditText et = makeEdit(hintText, true);
        et.setText(init);
        et.setId(newId());
        TextView label = new TextView(this);
        label.setText(title);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setTextColor(textSec());
        label.setLabelFor(et.getId());
        box.addView(label);
        box.addView(et);

        showTwoButtonDialog(title, box, okText, () -> {
            String v = et.getText().toString();
            if (v.trim().length() == 0) { announce("内容不能为空"); return; }
            onSubmit.onSubmit(v);
        }, "取消", null);
        // The keyboard request is posted so it runs after the dialog window has been attached.
        et.requestFocus();
        et.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Title, scrollable body and a button row. With null cancelText there is one accent button;
     * otherwise cancel plus a confirm button. The window is match-parent wide and min(520dp, 85%
     * of screen height) tall: 1560 px versus 2040 px on a 2400 px, density-3 screen, so 1560.
     */
    private void showTwoButtonDialog(String title, LinearLayout body, String okText,
            Runnable onOk, String cancelText, Runnable onCancel) {
        LinearLayout root = vbox();
        root.setBackgroundColor(bg());
        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tv.setTextColor(textPri());
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(dp(16), dp(14), dp(16), dp(10));
        root.addView(tv);

        ScrollView sv = new ScrollView(this);
        body.setPadding(dp(16), dp(8), dp(16), dp(16));
        sv.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout btnRow = hbar();
        btnRow.setBackgroundColor(topBar());
        btnRow.setPadding(dp(10), dp(8), dp(10), dp(8));

        // The cancel button is built in both cases but added to the row only when cancelText is
        // given.
        String cancelT = cancelText == null ? "取消" : cancelText;
        TextView cancel = makeButton(cancelT, cancelT + "，关闭对话框", border(), v -> {
            if (activeDialog != null) activeDialog.dismiss();
            if (onCancel != null) onCancel.run();
        }); cancel.setTextColor(textPri());
        if (cancelText == null) {
            btnRow.addView(makeButton(okText, okText, accent(), v -> {
                if (activeDialog != null) activeDialog.dismiss();
                if (onOk != null) onOk.run();
            }), lpWeight3());
        } else {
            btnRow.addView(cancel, lpWeight3());
            btnRow.addView(makeButton(okText, okText, okBg(), v -> {
                if (activeDialog != null) activeDialog.dismiss();
                if (onOk != null) onOk.run();
            }), lpWeight3());
        }
        root.addView(btnRow);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(bg()));
            // Resize mode lets the keyboard shrink the dialog instead of covering the input.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int maxH = (int) (dm.heightPixels * 0.85f);
            int desiredH = Math.min(dp(520), maxH);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, desiredH);
        }
        // Clears the field only if it still holds this dialog, so closing an old dialog never
        // forgets a newer one.
        dialog.setOnDismissListener(d -> { if (activeDialog == d) activeDialog = null; });
        // Recorded before show so back handling can close the dialog as soon as it appears.
        this.activeDialog = dialog;
        dialog.show();
    }

    // =================== 通用 UI 工具 ===================

    private int dp(int v) { return ChatUi.dp(this, v); }
    private LinearLayout vbox() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout hbar() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * The margin argument is in dp; zero or a negative value adds no margin.
     */
    private LinearLayout.LayoutParams lpWrap(int leftPad) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (leftPad > 0) lp.leftMargin = dp(leftPad);
        return lp;
    }
    /**
     * Equal weights make the dialog buttons share the row width evenly.
     */
    private LinearLayout.LayoutParams lpWeight3() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
        p.setMargins(dp(3), dp(3), dp(3), dp(3));
        return p;
    }

    /**
     * Every button is a clickable, focusable TextView with white text, a 48dp minimum height and a
     * rounded background in the given color.
     */
    private TextView makeButton(String text, String desc, int color, View.OnClickListener onClick) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER);
        tv.setMinHeight(dp(48));
        tv.setPadding(dp(10), dp(10), dp(10), dp(10));
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setBackground(ChatUi.rounded(this, color, 8));
        tv.setContentDescription(desc);
        tv.setOnClickListener(onClick);
        return tv;
    }

    /**
     * The multi-line input flag is always set; the multiline argument adds top gravity, a 76dp
     * minimum height and at most six visible lines.
     */
    private EditText makeEdit(String hint, boolean multiline) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        et.setTextColor(textPri());
        et.setHintTextColor(hint());
        et.setBackground(ChatUi.rounded(this, searchBg(), 8));
        et.setPadding(dp(12), dp(10), dp(12), dp(10));
        et.setMinHeight(dp(48));
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (multiline) {
            et.setSingleLine(false);
            et.setGravity(Gravity.TOP);
            et.setMinHeight(dp(76));
            et.setMaxLines(6);
        }
        et.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return et;
    }

    private int newId() {
        return View.generateViewId();
    }

    /**
     * On API 30 and later the label and state are kept apart through setStateDescription, called
     * by reflection; if that call fails, or below API 30, they are joined into one description
     * such as "label，state".
     */
    private void setAccState(View v, String button, String state) {
        if (v == null) return;
        if (Build.VERSION.SDK_INT >= 30 && state != null && state.length() > 0) {
            v.setContentDescription(button);
            try {
                View.class.getMethod("setStateDescription", CharSequence.class).invoke(v, state);
            } catch (Exception ignore) { v.setContentDescription(button + "，" + state); }
        } else {
            v.setContentDescription(button + (state == null ? "" : "，" + state));
        }
    }

    /**
     * Counts as on only when accessibility is enabled and touch exploration is active; any
     * exception counts as off.
     */
    private boolean isScreenReaderOn() {
        try {
            AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
            return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
        } catch (Exception e) { return false; }
    }

    /**
     * Speaks through the decor view when a screen reader is on; otherwise, or if that call throws,
     * shows a short Toast.
     */
    private void announce(String text) {
        if (isScreenReaderOn()) {
            try { getWindow().getDecorView().announceForAccessibility(text); return; } catch (Exception ignore) {}
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A missing clipboard service or an exception leaves the clipboard unchanged without notice.
     */
    private void copyToClipboard(String label, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(label, text));
        } catch (Exception ignore) {}
    }

    /**
     * Makes the status and navigation bars transparent over the page background and switches their
     * icons to dark for the light theme, clearing those flags in dark mode; any failure leaves the
     * bars as they were.
     */
    private void applyBarsTheme() {
        try {
            Window w = getWindow();
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            w.setBackgroundDrawable(new ColorDrawable(bg()));
            int flags = w.getDecorView().getSystemUiVisibility();
            if (!dark) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            w.getDecorView().setSystemUiVisibility(flags);
        } catch (Exception ignore) {}
    }
}
