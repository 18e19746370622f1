package com.ixverix.dibeta;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 对讲频道：建频道 / 按频道号加入 / 从列表加入；进入后启动对讲前台服务（摇一摇说话、自动播放同频道语音，
 * 息屏也可用），可开关麦克风、静音、摇一摇与锁屏通话；房主可改名、转让、解散；退出即停止服务。
 */
public final class IntercomRoomActivity extends CardPageActivity {
    private static final int REQ_MIC = 23201;
    private static final long INFO_MS = 10000L;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private String cid = "", nick = "";
    private LinearLayout body;
    private TextView tvStatus;
    private RoomApi.Room room;
    private boolean resumed = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try { LocalMessageStore s = new LocalMessageStore(this); cid = s.getClientId(); nick = s.displayNick(); } catch (Throwable ignored) { nick = "匿名用户"; }
        LinearLayout root = pageRoot();
        root.addView(head("对讲频道"));
        tvStatus = label("", 13, TEXT_SUB, false); tvStatus.setPadding(0, dp(10), 0, dp(4));
        root.addView(tvStatus);
        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        A11y.avoidStatusBar(this, root);

        // Back in a room (for example after the app was closed): talk resumes without another join.
        if (RoomPrefs.inRoom(this) && !IntercomRoomService.isRunning()) startTalkService();
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        ui.removeCallbacks(infoTask); ui.post(infoTask);
    }

    @Override protected void onPause() { resumed = false; ui.removeCallbacks(infoTask); super.onPause(); }

    /** 在频道里时定时刷新成员与状态；不在频道时刷新频道列表一次。 */
    private final Runnable infoTask = new Runnable() { @Override public void run() {
        if (!resumed) return;
        if (RoomPrefs.inRoom(IntercomRoomActivity.this)) {
            RoomApi.info(RoomPrefs.roomNo(IntercomRoomActivity.this), cid, (ok, r, err) -> {
                if (isFinishing()) return;
                if (ok && r != null) { room = r; render(); }
                else status("频道信息刷新失败：" + err, WARN);
            });
            ui.postDelayed(this, INFO_MS);
        } else loadList();
    } };

    // ===== 进出频道 =====
    private void enter(RoomApi.Room r) {
        room = r;
        RoomPrefs.enter(this, r.no, r.name, cid.equals(r.ownerCid));
        IntercomApi.setCurrentRoom(r.no);
        startTalkService();
        status("已进入频道 " + r.no + (r.name.isEmpty() ? "" : "「" + r.name + "」") + "，摇一摇说话", OK);
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_MIC);
        render();
        ui.removeCallbacks(infoTask); ui.postDelayed(infoTask, INFO_MS);
    }

    /** 先在本机退出（停服务、清状态），再通知服务端；服务端失败只提示。 */
    private void leave() {
        String no = RoomPrefs.roomNo(this);
        RoomPrefs.leave(this);
        IntercomApi.setCurrentRoom("");
        stopService(new Intent(this, IntercomRoomService.class));
        room = null;
        status("已退出频道", TEXT_SUB);
        render();
        if (!no.isEmpty()) RoomApi.leave(no, cid, (ok, r, err) -> { if (!ok) toast("服务端退出未确认：" + err); });
        loadList();
    }

    private void startTalkService() {
        Intent it = new Intent(this, IntercomRoomService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(it); else startService(it);
        } catch (Throwable t) { status("对讲服务启动失败：" + t.getMessage(), WARN); }
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == REQ_MIC && (res.length == 0 || res[0] != PackageManager.PERMISSION_GRANTED))
            status("没有麦克风权限：能听到别人，但摇一摇无法说话", WARN);
    }

    // ===== 界面 =====
    private void render() {
        body.removeAllViews();
        if (RoomPrefs.inRoom(this)) renderRoom(); else renderLobby();
    }

    private void renderRoom() {
        String no = RoomPrefs.roomNo(this);
        String name = room != null && !room.name.isEmpty() ? room.name : RoomPrefs.roomName(this);
        boolean owner = room != null ? cid.equals(room.ownerCid) : RoomPrefs.isOwner(this);
        LinearLayout card = card(CARD, dp(14)); card.setPadding(dp(16), dp(13), dp(16), dp(13));
        card.addView(label("频道 " + no + (name.isEmpty() ? "" : " · " + name) + (owner ? "（我是房主）" : ""), 17, TEXT, true));
        boolean running = IntercomRoomService.isRunning();
        card.addView(label("对讲服务：" + (running ? "运行中 · 摇一摇说话" : "未运行"), 13, running ? OK : WARN, false));
        if (room != null) {
            card.addView(label("成员 " + room.memberCount + (room.unlimited ? "（不限人数）" : " / " + room.capacity), 13, TEXT_SUB, false));
            for (RoomApi.Member m : room.members) {
                String who = (cid.equals(m.cid) ? "我" : (m.nick.isEmpty() ? "成员" : m.nick)) + (m.isOwner ? " · 房主" : "")
                        + (m.muted ? " · 静音" : "") + (m.micOn ? "" : " · 闭麦");
                card.addView(label("· " + who, 13, TEXT, false));
            }
        }
        body.addView(card, marginTop(dp(8)));

        body.addView(section("我的设置"));
        boolean mic = RoomPrefs.micOn(this), muted = RoomPrefs.muted(this);
        body.addView(toggle("麦克风", mic, () -> setAudio(!RoomPrefs.micOn(this), RoomPrefs.muted(this))));
        body.addView(toggle("静音（不收听频道语音）", muted, () -> setAudio(RoomPrefs.micOn(this), !RoomPrefs.muted(this))));
        body.addView(toggle("频道内摇一摇说话", RoomPrefs.shakeEnabled(this), () -> { RoomPrefs.setShakeEnabled(this, !RoomPrefs.shakeEnabled(this)); render(); }));
        body.addView(toggle("锁屏时也能通话", RoomPrefs.lockscreenTalk(this), () -> { RoomPrefs.setLockscreenTalk(this, !RoomPrefs.lockscreenTalk(this)); render(); }));
        if (!running) body.addView(optionRow("开启对讲服务", this::startTalkService), marginTop(dp(6)));

        if (owner) {
            body.addView(section("房主管理"));
            body.addView(optionRow("重命名频道", this::renameDialog), marginTop(dp(4)));
            body.addView(optionRow("转让房主", this::transferDialog), marginTop(dp(4)));
            body.addView(optionRow("解散频道", this::dissolveDialog), marginTop(dp(4)));
        }
        TextView bye = optionRow("退出频道", this::leave); bye.setTextColor(WARN);
        body.addView(bye, marginTop(dp(16)));
    }

    private void renderLobby() {
        if (tvStatus.getText().length() == 0) status("还没有加入频道", TEXT_SUB);
        body.addView(section("加入频道"));
        final EditText etNo = input("输入频道号", InputType.TYPE_CLASS_NUMBER);
        body.addView(etNo);
        body.addView(optionRow("加入", () -> {
            String no = etNo.getText().toString().trim();
            if (no.isEmpty()) { toast("请先输入频道号"); return; }
            join(no);
        }), marginTop(dp(6)));

        body.addView(section("新建频道"));
        final EditText etName = input("频道名称（可留空）", InputType.TYPE_CLASS_TEXT);
        body.addView(etName);
        final EditText etWant = input("想要的频道号（可留空，自动分配）", InputType.TYPE_CLASS_NUMBER);
        body.addView(etWant, marginTop(dp(6)));
        body.addView(optionRow("创建并进入", () -> {
            status("正在创建频道…", ACCENT);
            RoomApi.create(etWant.getText().toString().trim(), etName.getText().toString().trim(), cid, nick, (ok, r, err) -> {
                if (isFinishing()) return;
                if (!ok || r == null || r.no.isEmpty()) { status("创建失败：" + err, WARN); toast("创建失败"); return; }
                enter(r);
            });
        }), marginTop(dp(6)));

        body.addView(section("公开频道"));
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setTag("list");
        list.addView(label("正在加载…", 13, TEXT_SUB, false));
        body.addView(list);
    }

    private void join(String no) {
        status("正在加入频道 " + no + " …", ACCENT);
        RoomApi.join(no, cid, nick, (ok, r, err) -> {
            if (isFinishing()) return;
            if (!ok || r == null) { status("加入失败：" + err, WARN); toast("加入失败"); return; }
            if (r.no.isEmpty()) r.no = no;
            enter(r);
        });
    }

    private void loadList() {
        RoomApi.list((ok, l, err) -> {
            if (isFinishing() || RoomPrefs.inRoom(this)) return;
            LinearLayout list = body.findViewWithTag("list");
            if (list == null) return;
            list.removeAllViews();
            if (!ok || l == null) { list.addView(label("频道列表加载失败：" + err, 13, WARN, false)); return; }
            if (l.rooms.isEmpty()) { list.addView(label("暂时没有公开频道，可以新建一个", 13, TEXT_SUB, false)); return; }
            for (final RoomApi.RoomBrief r : l.rooms) {
                String line = r.no + (r.name.isEmpty() ? "" : " · " + r.name) + " · " + r.memberCount + (r.unlimited ? " 人" : "/" + r.capacity + " 人")
                        + (r.ownerNick.isEmpty() ? "" : " · 房主 " + r.ownerNick);
                list.addView(optionRow("加入 " + line, () -> join(r.no)), marginTop(dp(4)));
            }
        });
    }

    private void setAudio(boolean mic, boolean muted) {
        RoomPrefs.setAudioState(this, mic, muted);
        render();
        RoomApi.mic(RoomPrefs.roomNo(this), cid, mic, muted, (ok, r, err) -> {
            if (!ok) toast("同步到频道失败：" + err);
            else if (r != null && !isFinishing()) { room = r; render(); }
        });
    }

    private void renameDialog() {
        LinearLayout f = new LinearLayout(this); f.setOrientation(LinearLayout.VERTICAL); f.setPadding(dp(16), dp(8), dp(16), 0);
        final EditText etName = new EditText(this); etName.setHint("新名称"); etName.setText(RoomPrefs.roomName(this)); f.addView(etName);
        final EditText etNo = new EditText(this); etNo.setHint("新频道号（可留空不改）"); etNo.setInputType(InputType.TYPE_CLASS_NUMBER); f.addView(etNo);
        new AlertDialog.Builder(this).setTitle("重命名频道").setView(f).setPositiveButton("保存", (d, w) -> {
            String name = etName.getText().toString().trim(), newNo = etNo.getText().toString().trim();
            RoomApi.rename(RoomPrefs.roomNo(this), cid, name, newNo, (ok, r, err) -> {
                if (!ok || r == null) { toast("修改失败：" + err); return; }
                room = r;
                RoomPrefs.enter(this, r.no.isEmpty() ? RoomPrefs.roomNo(this) : r.no, r.name, true);
                IntercomApi.setCurrentRoom(RoomPrefs.roomNo(this));
                toast("已修改"); render();
            });
        }).setNegativeButton("取消", null).show();
    }

    private void transferDialog() {
        if (room == null || room.members.size() < 2) { toast("频道里还没有其他成员"); return; }
        final java.util.List<RoomApi.Member> others = new java.util.ArrayList<>();
        for (RoomApi.Member m : room.members) if (!cid.equals(m.cid)) others.add(m);
        String[] names = new String[others.size()];
        for (int i = 0; i < names.length; i++) names[i] = others.get(i).nick.isEmpty() ? "成员" : others.get(i).nick;
        new AlertDialog.Builder(this).setTitle("转让房主给").setItems(names, (d, w) ->
                RoomApi.transfer(RoomPrefs.roomNo(this), cid, others.get(w).cid, (ok, r, err) -> {
                    if (!ok) { toast("转让失败：" + err); return; }
                    if (r != null) room = r;
                    RoomPrefs.enter(this, RoomPrefs.roomNo(this), RoomPrefs.roomName(this), false);
                    toast("已转让"); render();
                })).setNegativeButton("取消", null).show();
    }

    private void dissolveDialog() {
        new AlertDialog.Builder(this).setTitle("解散频道").setMessage("解散后所有成员都会被移出，确定吗？")
                .setPositiveButton("解散", (d, w) -> RoomApi.dissolve(RoomPrefs.roomNo(this), cid, (ok, done, err) -> {
                    if (!ok || done == null || !done) { toast("解散失败" + (err == null ? "" : "：" + err)); return; }
                    toast("频道已解散");
                    leave();
                })).setNegativeButton("取消", null).show();
    }

    private void status(String s, int color) { tvStatus.setText(s); tvStatus.setTextColor(color); tvStatus.setContentDescription(s); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /* ===== 本页的 UI 积木（其余见 CardPageActivity） ===== */
    private TextView optionRow(String text, final Runnable r) {
        TextView b = optionRow(); b.setText(text); b.setContentDescription(text);
        b.setOnClickListener(v -> { try { r.run(); } catch (Throwable ig) {} });
        return b;
    }
    private TextView toggle(String name, boolean on, Runnable r) {
        TextView t = optionRow(name + "：" + (on ? "已开启" : "已关闭"), r);
        t.setTextColor(on ? OK : TEXT_SUB);
        A11y.onOff(t, name, on);
        LinearLayout.LayoutParams lp = marginTop(dp(4)); t.setLayoutParams(lp);
        return t;
    }
    private EditText input(String hint, int type) {
        EditText e = new EditText(this); e.setHint(hint); e.setInputType(type); e.setSingleLine(true);
        e.setTextSize(14); e.setTextColor(TEXT); e.setHintTextColor(0xFF6B7BA8);
        e.setBackground(roundBg(CARD, dp(10))); e.setPadding(dp(12), dp(10), dp(12), dp(10));
        A11y.name(e, hint); return e;
    }
}
