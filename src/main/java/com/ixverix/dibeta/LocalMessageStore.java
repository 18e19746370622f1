/*
 * Keeps this device's message-board identity and read state in one private SharedPreferences file:
 * a random client id created on first use, the nickname, the developer key and its verification,
 * drafts, and cursors and flags for each message or board. Per-item values use a fixed prefix plus
 * the id as the key, which lets restoreConversations and clearLocalCache find them by prefix.
 * Every write goes through apply, which updates the in-memory values at once and persists them in
 * the background.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 留言中心身份与未读存储。
 */
public final class LocalMessageStore {

    private static final String PREF = "local_msg_center_prefs";
    private final SharedPreferences sp;

    public LocalMessageStore(Context ctx) {
        // The client id is created only when missing, so later instances and launches reuse the
        // same value until the preferences are cleared.
        sp = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (sp.getString("client_id", null) == null) {
            sp.edit().putString("client_id", UUID.randomUUID().toString()).apply();
        }
    }

    public String getNick() { return sp.getString("nick", ""); }
    public void setNick(String v) { sp.edit().putString("nick", v == null ? "" : v).apply(); }
    /**
     * Trims before testing, so a nick of only spaces also shows the fixed anonymous label, while a
     * non-empty nick is returned trimmed.
     */
    public String displayNick() {
        String n = getNick().trim();
        return n.length() == 0 ? "匿名用户" : n;
    }

    public String getClientId() { return sp.getString("client_id", ""); }

    // 开发者身份：发言时带上 devKey
    public String getDevKey() { return sp.getString("dev_key", ""); }
    public void setDevKey(String v) {
        // Stored trimmed, so hasDevKey is false for a key of only whitespace.
        sp.edit().putString("dev_key", v == null ? "" : v.trim()).apply();
    }
    public boolean hasDevKey() { return getDevKey().length() > 0; }

    /** 是否为开发者：本地有密钥，且该密钥已由服务端密码门控校验通过 */
    public boolean isAdmin() {
        // All three conditions must hold. After setAdminVerified(true, "k") with dev key "k" this
        // is true, but setDevKey("k2") makes it false until the key is verified again, because the
        // saved verified key no longer matches.
        return sp.getBoolean("admin_verified", false)
                && hasDevKey()
                && getDevKey().equals(getVerifiedKey());
    }
    public String getVerifiedKey() { return sp.getString("admin_verified_key", ""); }
    /** 写入经服务端校验后的开发者状态 */
    public void setAdminVerified(boolean ok, String devKey) {
        // A false result or a null key stores an empty verified key, so isAdmin cannot pass on a
        // leftover match.
        sp.edit().putBoolean("admin_verified", ok)
                .putString("admin_verified_key", ok && devKey != null ? devKey : "").apply();
    }
    /** 退出/撤销：清除开发者密钥与校验状态 */
    public void clearAdmin() {
        sp.edit().putBoolean("admin_verified", false)
                .putString("admin_verified_key", "")
                .putString("dev_key", "").apply();
    }

    /** 轮询档位名称 */
    public String pollModeName() { return "实时同步"; }

    /** 轮询最快间隔（毫秒） */
    public static final long POLL_FASTEST_MS = 600L;
    /**
     * Returns the fixed POLL_FASTEST_MS; no stored setting affects it.
     */
    public long baseIntervalMs() { return POLL_FASTEST_MS; }

    /** “有人回复我”的通知开关 */
    public boolean isReplyNoticeOn() { return sp.getBoolean("reply_notice", true); }
    public void setReplyNotice(boolean v) { sp.edit().putBoolean("reply_notice", v).apply(); }

    /** 草稿 */
    public String getDraft() { return sp.getString("draft", ""); }
    public void setDraft(String v) { sp.edit().putString("draft", v == null ? "" : v).apply(); }

    // 我发起的留言 id（按 id 记，换昵称不丢）
    private String mineKey(long id) { return "mine_" + id; }
    public void markMine(long id) { sp.edit().putBoolean(mineKey(id), true).apply(); }
    public boolean isMine(long id) { return sp.getBoolean(mineKey(id), false); }

    private String seenKey(long id) { return "seen_comments_" + id; }
    /**
     * Defaults to 0 for a message never recorded, so all of its comments count as unseen.
     */
    public int getSeenComments(long msgId) { return sp.getInt(seenKey(msgId), 0); }
    public void setSeenComments(long msgId, int n) {
        sp.edit().putInt(seenKey(msgId), n).apply();
    }

    /** 留言私聊已读游标：已读到第 N 条跟帖 */
    private String chatReadKey(long id) { return "chat_read_" + id; }
    public int getChatRead(long msgId) { return sp.getInt(chatReadKey(msgId), 0); }
    public void setChatRead(long msgId, int n) { sp.edit().putInt(chatReadKey(msgId), n).apply(); }

    /** 本机发的跟帖（按 id 记） */
    private String myCommentKey(long id) { return "my_comment_" + id; }
    public void markMyComment(long id) { sp.edit().putBoolean(myCommentKey(id), true).apply(); }
    public boolean isMyComment(long id) { return sp.getBoolean(myCommentKey(id), false); }

    /** 上次未发出的私聊草稿 */
    private String chatDraftKey(long id) { return "chat_draft_" + id; }
    public String getChatDraft(long msgId) { return sp.getString(chatDraftKey(msgId), ""); }
    public void setChatDraft(long msgId, String v) {
        sp.edit().putString(chatDraftKey(msgId), v == null ? "" : v).apply();
    }

    /** 私聊置顶（按会话） */
    private String pinKey(long id) { return "pin_" + id; }
    public boolean isPinned(long msgId) { return sp.getBoolean(pinKey(msgId), false); }
    public void setPinned(long msgId, boolean v) { sp.edit().putBoolean(pinKey(msgId), v).apply(); }

    /** 隐藏会话（仅本机标记） */
    private String hiddenConvKey(long id) { return "hidden_conv_" + id; }
    public boolean isConversationHidden(long msgId) { return sp.getBoolean(hiddenConvKey(msgId), false); }
    public void hideConversation(long msgId) { sp.edit().putBoolean(hiddenConvKey(msgId), true).apply(); }
    /** 恢复所有被隐藏的会话，返回恢复数量 */
    public int restoreConversations() {
        // Keys are copied before iterating, and all removals go into one editor applied once; the
        // count is the number of hidden_conv_ keys found, or 0 if there are none.
        SharedPreferences.Editor e = sp.edit();
        int n = 0;
        for (String k : new ArrayList<String>(sp.getAll().keySet())) {
            if (k.startsWith("hidden_conv_")) { e.remove(k); n++; }
        }
        e.apply();
        return n;
    }

    /** 清空聊天记录：记下清空时间 */
    private String clearKey(long id) { return "chat_cleared_" + id; }
    public long getChatClearedAt(long msgId) { return sp.getLong(clearKey(msgId), 0L); }
    public void clearChat(long msgId) {
        // Stores wall-clock time in milliseconds, replacing any earlier clear time for that
        // message.
        sp.edit().putLong(clearKey(msgId), System.currentTimeMillis()).apply();
    }

    /** 公告板已读游标：按板块记录已读到的值 */
    private String boardReadKey(String boardId) { return "board_read_" + boardId; }
    public long getBoardRead(String boardId) { return sp.getLong(boardReadKey(boardId), 0L); }
    public void setBoardRead(String boardId, long seenAt) {
        // Negative values are clamped to 0, which matches the default for a board never read.
        sp.edit().putLong(boardReadKey(boardId), Math.max(0, seenAt)).apply();
    }
    /** 该板块未读数：最新值与已读游标之差，最多 99 */
    public int boardUnread(String boardId, long latestAt) {
        // For example, with seen at 100, a latestAt of 150 gives 50, a latestAt of 300 gives 99,
        // and a latestAt at or below 100 gives 0.
        long seen = getBoardRead(boardId);
        long d = latestAt - seen;
        return d <= 0 ? 0 : (int) Math.min(99, d);
    }

    /** 长消息本地原文 */
    private String fullKey(long id) { return "full_text_" + id; }
    public void saveFullText(long msgId, String fullText) {
        // Ids of 0 or below and null text are ignored, so nothing is stored under full_text_0 for
        // a message that has no id.
        if (msgId <= 0 || fullText == null) return;
        sp.edit().putString(fullKey(msgId), fullText).apply();
    }
    /**
     * Returns null rather than an empty string when nothing is stored, so callers can tell a
     * missing original from an empty one.
     */
    public String getFullText(long msgId) { return sp.getString(fullKey(msgId), null); }

    /** 清理本地缓存（不含服务端）：未读数 / 草稿 / 长文完整原文 等本地属性；
     *  保留身份（昵称 / 客户端ID）与开发者密钥 */
    public void clearLocalCache() {
        // Removal is limited to these prefixes and the draft key, so mine and my-comment marks,
        // pins, hidden conversations, clear times, board cursors, admin verification and the reply
        // setting also survive.
        SharedPreferences.Editor e = sp.edit();
        for (String k : new ArrayList<String>(sp.getAll().keySet())) {
            if (k.startsWith("full_text_") || k.startsWith("seen_comments_")
                    || k.startsWith("chat_read_") || k.startsWith("chat_draft_")
                    || k.equals("draft")) {
                e.remove(k);
            }
        }
        e.apply();
    }
}
