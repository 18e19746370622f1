/*
 * Lists, creates and edits a user's questionnaires, sites and pages, with all data read from and
 * written to the server through CreatorApi. Each server call runs on its own background thread and
 * posts its result back through the main-thread Handler, because views may only be touched on the
 * main thread. The list screen and the editor are built into the same root container; openEditor
 * fills the cur* fields, renderEditor then rebuilds root from cur, and the editor widgets write
 * every keystroke straight into that JSON tree. saveEditor, setStatus, showResults and deleteWork
 * all depend on curId and curEditKey, so openEditor has to have run first. Returning to the list
 * calls recreate, which builds a fresh instance and drops any unsaved edits.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创作模块 · 移动端编辑器
 *
 * 通过 mode 区分：form（问卷）/ site（官网）/ page（网页）
 * 作品数据通过 CreatorApi 与网页版共用。
 *
 * 能力：列表、新建、编辑（标题/说明/封面/类别/题目/区块）、复制公开链接、
 *       停用/启用、查看答卷、删除。
 */
public class CreatorActivity extends Activity {

    /**
     * Intent extra that picks the mode. onCreate treats a missing value, or any value other than
     * form, site or page, as form.
     */
    private static final String EXTRA_MODE = "mode";

    /**
     * Sets the list and new-work labels and the type sent with create. The editor goes by curType
     * from the loaded work instead.
     */
    private String mode = "form";   // form | site | page
    /**
     * Single vertical container inside the ScrollView. Both the list screen and the editor are
     * built here, and renderEditor clears it before it rebuilds.
     */
    private LinearLayout root;
    /**
     * Exists only on the list screen. loadList swaps its children between a loading line, an error
     * or empty hint, and the work cards.
     */
    private LinearLayout listBox;

    /**
     * Bound to the main looper. Every background thread posts its UI updates through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds the items from the last successful list response. It becomes null if the response has
     * no items array.
     */
    private JSONArray works = new JSONArray();

    // 当前正在编辑的作品
    private JSONObject cur;
    /**
     * Identify the work open in the editor and are set by openEditor before its fetch. The related
     * field cur is the JSON tree that every editor widget mutates in place, and saveEditor sends
     * parts of it.
     */
    private String curId, curEditKey, curType;

    /**
     * Builds the list screen: back bar, title, an intro line, buttons to open the web editor and
     * create a work, and the work list, which is then loaded.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // getStringExtra returns null when the extra is absent, and the next check turns that into
        // form.
        mode = getIntent() == null ? "form" : getIntent().getStringExtra(EXTRA_MODE);
        if (mode == null || !(mode.equals("form") || mode.equals("site") || mode.equals("page"))) {
            mode = "form";
        }

        // The ScrollView can hold only one child, so every screen element goes into root. That
        // also lets long editors scroll.
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF0B1020);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(8), dp(16), dp(28));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height sized to the content.
        sv.addView(root, new FrameLayout.LayoutParams(-1, -2));
        setContentView(sv);
        // Added first so it sits at the top. renderEditor adds it again after clearing root.
        BackBar.add(this, root);

        // Picks the screen label from mode, for example site gives 官网创作. The same label feeds the
        // new-work button text.
        String title = ("form".equals(mode) ? "问卷创作"
                : ("site".equals(mode) ? "官网创作" : "网页创作"));
        root.addView(title(title + " · 本地版"));
        root.addView(sub("本地界面直接对接云端接口，与网页版共用同一份作品数据。创作完会生成两个链接：管理链接（你自己留存）+ 公开链接（发给别人）。"));

        // 跳转网页版（可选）
        TextView web = button("🌐 打开网页版", 0xFF334155, () -> {
            // startActivity throws if no app can handle the VIEW intent. The catch turns that into
            // a toast.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://creator.example/creator-admin?sharecode=YOUR_SHARE_CODE")));
            } catch (Exception e) { toast("打开网页版失败：" + e.getMessage()); }
        });
        root.addView(web);

        // 新建
        TextView btnNew = button("＋ 新建" + title, 0xFF2563EB, this::createNew);
        root.addView(btnNew);

        // 列表
        root.addView(sub("—— 我的作品 ——"));
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox);
        root.addView(button("🔄 刷新列表", 0xFF334155, this::loadList));

        // Starts the first list fetch. The refresh button calls the same method again.
        loadList();
    }

    /* ───────── 列表 ───────── */
    private void loadList() {
        // Clears the old cards and shows a loading line until the background result arrives.
        listBox.removeAllViews();
        listBox.addView(sub("加载中…"));
        // Network work must not run on the main thread. Android throws
        // NetworkOnMainThreadException for it.
        new Thread(() -> {
            try {
                JSONObject p = new JSONObject();
                p.put("key", "YOUR_CREATOR_KEY");
                JSONObject r = CreatorApi.post("list", p);
                final JSONObject fr = r;
                ui.post(() -> {
                    listBox.removeAllViews();
                    // A response without ok shows the server error and returns before works is
                    // touched, so the previous list data is kept.
                    if (!fr.optBoolean("ok")) { listBox.addView(sub("加载失败：" + fr.optString("error"))); return; }
                    works = fr.optJSONArray("items");
                    // A missing or empty items array shows a hint pointing at the new-work button
                    // instead of cards.
                    if (works == null || works.length() == 0) { listBox.addView(sub("还没有作品，点上方「新建」开始创作吧 ✨")); return; }
                    for (int i = 0; i < works.length(); i++) {
                        JSONObject w = works.optJSONObject(i);
                        // Entries that are not JSON objects are skipped rather than rendered.
                        if (w == null) continue;
                        listBox.addView(workCard(w));
                    }
                });
            } catch (Exception e) {
                // Network or parse exceptions also replace the loading line, so it never stays on
                // screen.
                ui.post(() -> { listBox.removeAllViews(); listBox.addView(sub("加载失败：" + e.getMessage())); });
            }
        }, "creator-list").start();
    }

    /**
     * Builds one list card. Any type other than form or site is labelled 网页, and any status other
     * than open shows as stopped, for example closed or a missing status gives 已停用.
     */
    private View workCard(JSONObject w) {
        LinearLayout c = card();
        String typ = "form".equals(w.optString("type")) ? "问卷" : ("site".equals(w.optString("type")) ? "官网" : "网页");
        String st = "open".equals(w.optString("status")) ? "收集中" : "已停用";
        c.addView(text("● " + w.optString("title"), 15, 0xFFE6EEFF, true));
        // optInt gives 0 when submissions is missing, so new works read "0 份答卷".
        c.addView(sub(typ + " · " + st + " · " + w.optInt("submissions") + " 份答卷 · " + w.optString("viewLink")));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Passes the list item itself. openEditor needs its id plus either editKey or an adminLink
        // that contains the key.
        row.addView(button("编辑", 0xFF2563EB, () -> openEditor(w)));
        // Copies the public link, or an empty string when the item has none. Weight 1 lets this
        // button share the row's width.
        row.addView(button("复制链接", 0xFF334155, () -> copy(w.optString("viewLink") == null ? "" : w.optString("viewLink"))), lp(1));
        c.addView(row);
        return c;
    }

    /* ───────── 新建 ───────── */
    private void createNew() {
        // Default title for the dialog. It is also used when the user confirms a blank title.
        String def = "form".equals(mode) ? "新问卷" : ("site".equals(mode) ? "新官网" : "新网页");
        EditText t = new EditText(this);
        t.setText(def);
        t.setTextColor(0xFFE6EEFF);
        t.setSingleLine(true);
        a11yEdit(t, "作品标题输入框");
        new AlertDialog.Builder(this)
                .setTitle("新建" + ("form".equals(mode) ? "问卷" : ("site".equals(mode) ? "官网" : "网页")))
                .setMessage("请输入标题：").setView(t)
                .setPositiveButton("创建", (d, which) -> {
                    // Blank input falls back to the default. For example, "  " trims to empty and
                    // becomes 新问卷 in form mode.
                    String title = t.getText().toString().trim().isEmpty() ? def : t.getText().toString().trim();
                    toast("正在创建…");
                    new Thread(() -> {
                        try {
                            JSONObject p = new JSONObject();
                            p.put("key", "YOUR_CREATOR_KEY");
                            // The new work's type is the screen mode, so a site-mode screen always
                            // creates sites.
                            p.put("type", mode);
                            p.put("title", title);
                            JSONObject r = CreatorApi.post("create", p);
                            final JSONObject fr = r;
                            ui.post(() -> {
                                if (!fr.optBoolean("ok")) { toast("创建失败：" + fr.optString("error")); return; }
                                // Builds a local work object from the response, with status
                                // assumed open. showLinks can then open the editor directly
                                // without reloading the list.
                                JSONObject w = new JSONObject();
                                try {
                                    w.put("id", fr.optString("id"));
                                    w.put("editKey", fr.optString("editKey"));
                                    w.put("type", mode);
                                    w.put("title", title);
                                    w.put("viewLink", fr.optString("viewLink"));
                                    w.put("adminLink", fr.optString("adminLink"));
                                    w.put("status", "open");
                                } catch (JSONException ignore) {}
                                // Both links come from the server response. The admin one is the
                                // one that carries the edit key.
                                showLinks(fr.optString("adminLink"), fr.optString("viewLink"), w);
                            });
                        } catch (Exception e) { ui.post(() -> toast("创建失败：" + e.getMessage())); }
                    }, "creator-create").start();
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Shows both links. w is null when called from the editor, and then the edit button does
     * nothing; the later button reloads the list.
     */
    private void showLinks(String adminLink, String viewLink, JSONObject w) {
        String msg = "管理链接（自己留存，含编辑密钥，勿外传）：\n" + adminLink
                + "\n\n公开链接（发给别人填写/浏览）：\n" + viewLink;
        new AlertDialog.Builder(this).setTitle("创建成功 · 两个链接")
                .setMessage(msg)
                .setPositiveButton("去编辑内容", (d, x) -> { if (w != null) openEditor(w); })
                .setNeutralButton("复制公开链接", (d, x) -> copy(viewLink))
                .setNegativeButton("稍后", (d, x) -> loadList())
                .show();
    }

    /* ───────── 编辑 ───────── */
    private void openEditor(JSONObject w) {
        // Saves the identifiers first, because the background fetch and every later save, status,
        // results and delete call read these fields.
        curId = w.optString("id");
        curEditKey = w.optString("editKey", "");
        curType = w.optString("type");
        // Without a stored editKey, the key is taken from everything after "&k=" in the admin
        // link. For example, "…?id=7&k=abc" gives "abc". Nothing is taken when the marker is
        // absent or sits at position 0.
        if (curEditKey == null || curEditKey.isEmpty()) {
            // 从 adminLink 里解析 k
            String admin = w.optString("adminLink", "");
            int i = admin.indexOf("&k=");
            if (i > 0) curEditKey = admin.substring(i + 3);
        }
        toast("加载作品…");
        new Thread(() -> {
            try {
                // The fetch sends only the id. The edit key is held for the write calls.
                JSONObject r = CreatorApi.get(curId);
                final JSONObject fr = r;
                ui.post(() -> {
                    if (!fr.optBoolean("ok")) { toast("加载失败：" + fr.optString("error")); return; }
                    // A response with ok but no item gives an empty object, so the editor still
                    // renders with blank fields.
                    cur = fr.optJSONObject("item");
                    if (cur == null) cur = new JSONObject();
                    renderEditor();
                });
            } catch (Exception e) { ui.post(() -> toast("加载失败：" + e.getMessage())); }
        }, "creator-get").start();
    }

    /**
     * Rebuilds the whole editor from cur. It runs after load, after a status change and after a
     * cover upload. Because the widgets have already written typed text into cur, a rebuild keeps
     * unsaved edits.
     */
    private void renderEditor() {
        root.removeAllViews();
        BackBar.add(this, root);
        root.addView(title("编辑 · " + cur.optString("title")));

        // —— 操作条
        root.addView(button("💾 保存", 0xFF16A34A, this::saveEditor));
        // Passes null for the work, so this dialog's edit button does nothing. When cur has no
        // viewLink, a view link is built from curId.
        root.addView(button("🔗 显示两个链接", 0xFF7C3AED, () ->
                showLinks(cur.optString("adminLink", ""), cur.optString("viewLink",
                        "https://creator.example/creator-view?id=" + curId), null)));

        // —— 基本信息
        root.addView(section("基本信息"));
        // Each keystroke writes the full text into cur. Nothing is sent until 保存 is tapped.
        field("标题", cur.optString("title"), s -> put(cur, "title", s));
        // field returns its EditText so the description box can be switched to multi-line.
        field("说明", cur.optString("desc"), s -> put(cur, "desc", s)).setSingleLine(false);

        // —— 页头 / 页脚
        root.addView(section("页头 / 页脚（可选）"));
        // Creates header and footer when missing, so the watchers have an object to write into and
        // the save payload includes them.
        if (cur.optJSONObject("header") == null) {
            put(cur, "header", new JSONObject());
        }
        // The lambda holds the object stored inside cur, so subtitle edits land in cur's header
        // and not in a detached copy.
        JSONObject[] header = new JSONObject[]{ cur.optJSONObject("header") };
        field("副标题", header[0].optString("subtitle"), s -> put(header[0], "subtitle", s));
        if (cur.optJSONObject("footer") == null) {
            put(cur, "footer", new JSONObject());
        }
        JSONObject[] footer = new JSONObject[]{ cur.optJSONObject("footer") };
        field("页脚文字", footer[0].optString("text"), s -> put(footer[0], "text", s));

        // —— 封面
        field("封面图链接（http/https，可留空）", cur.optString("cover"), s -> put(cur, "cover", s));
        // The picked image comes back through onActivityResult, which uploads it and fills in the
        // cover.
        TextView upCover = button("🖼 从相册选封面并上传", 0xFF334155, this::pickCoverImage);
        root.addView(upCover);

        // —— 类别 / 题目（表单） 或 区块（官网/网页）
        root.addView(section("form".equals(curType) ? "类别与题目" : "内容区块"));
        LinearLayout sectBox = new LinearLayout(this);
        sectBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(sectBox);
        // Only sectBox is rebuilt when sections are added, so the rest of the editor and its
        // inputs stay in place.
        renderSections(sectBox);

        // + 新增类别 / 区块
        TextView add = button("＋ 新建" + ("form".equals(curType) ? "类别" : "区块"), 0xFF2563EB, () -> {
            // Creates the sections array on first use. Each new section gets both a questions and
            // a blocks array whatever the type, with an id made from "s" plus the current
            // millisecond count.
            JSONArray arr = cur.optJSONArray("sections");
            if (arr == null) { arr = new JSONArray(); put(cur, "sections", arr); }
            JSONObject s = new JSONObject();
            put(s, "id", "s" + System.currentTimeMillis());
            put(s, "title", "form".equals(curType) ? "新类别" : "新区块标题");
            put(s, "desc", "");
            put(s, "questions", new JSONArray());
            put(s, "blocks", new JSONArray());
            arr.put(s);
            renderSections(sectBox);
        });
        root.addView(add);

        // —— 作品管理
        root.addView(section("管理"));
        root.addView(button("📊 查看答卷", 0xFF0EA5E9, this::showResults));
        // The label reflects the current status. After a successful setStatus, renderEditor
        // rebuilds it, so the label flips.
        TextView st = button("open".equals(cur.optString("status")) ? "⏸ 停用作答" : "▶ 启用作答",
                0xFFF59E0B, () -> {
                    // Toggles: open becomes closed, and any other value, including a missing one,
                    // becomes open.
                    String s2 = "open".equals(cur.optString("status")) ? "closed" : "open";
                    setStatus(s2);
                });
        root.addView(st);
        TextView del = button("🗑 删除作品", 0xFFDC2626, this::deleteWork);
        root.addView(del);

        // recreate builds a new instance from the same intent. onCreate runs again, showing the
        // list in the original mode and discarding the cur fields and any unsaved edits.
        root.addView(button("返回作品列表", 0xFF334155, this::recreate));
    }

    /**
     * Rebuilds every section card from cur's sections array. The editors in each card write into
     * the section object held in that array.
     */
    private void renderSections(LinearLayout box) {
        box.removeAllViews();
        JSONArray sections = cur.optJSONArray("sections");
        if (sections == null || sections.length() == 0) {
            box.addView(sub("还没有内容，点下方新建。"));
            return;
        }
        for (int si = 0; si < sections.length(); si++) {
            JSONObject s = sections.optJSONObject(si);
            if (s == null) continue;
            LinearLayout sec = card();
            sec.addView(text("▣ " + s.optString("title"), 14, 0xFF93C5FD, true));
            // 类别标题编辑
            fieldInto(sec, "类别标题", s.optString("title"), v -> put(s, "title", v));
            fieldInto(sec, "类别说明", s.optString("desc"), v -> put(s, "desc", v));
            if ("form".equals(curType)) {
                renderQuestions(sec, s);
            } else {
                renderBlocks(sec, s);
            }
            box.addView(sec);
        }
    }

    // —— 表单：题目列表 ——
    private void renderQuestions(LinearLayout box, JSONObject sec) {
        // qbox holds every question card plus the add button. It is the last child of the section
        // card, so removing it and calling this method again puts the rebuilt list in the same
        // place.
        LinearLayout qbox = new LinearLayout(this);
        qbox.setOrientation(LinearLayout.VERTICAL);
        JSONArray qs = sec.optJSONArray("questions");
        // Creates the array on first use, so the add and delete handlers always find a list in the
        // section.
        if (qs == null) { qs = new JSONArray(); put(sec, "questions", qs); }
        for (int qi = 0; qi < qs.length(); qi++) {
            JSONObject q = qs.optJSONObject(qi);
            if (q == null) continue;
            LinearLayout qcard = new LinearLayout(this);
            qcard.setOrientation(LinearLayout.VERTICAL);
            qcard.setBackgroundColor(0xFF141C3A);
            qcard.setPadding(dp(12), dp(10), dp(12), dp(10));
            LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(-1, -2);
            qlp.bottomMargin = dp(8);
            qcard.setLayoutParams(qlp);

            // 题型
            String[] types = {"radio", "checkbox", "text", "textarea"};
            // Parallel to types: the same index gives a question type and its label.
            String[] names = {"单选题", "多选题", "单行文本", "多行文本"};
            int ti = 0;
            // A missing or unknown type shows as 单选题, index 0. This matches indexOf's fallback, so
            // the dialog preselects the same entry.
            for (int i = 0; i < types.length; i++) if (types[i].equals(q.optString("type"))) { ti = i; break; }
            // One-element holder so the dialog callback can reach the button, which only exists
            // once button() returns. It is filled in before any click can happen.
            final TextView[] typeBtn = new TextView[1];
            TextView typeBtnB = button("题型：" + names[ti], 0xFF334155, () ->
                new AlertDialog.Builder(this).setTitle("选择题型")
                        .setSingleChoiceItems(names, indexOf(types, q.optString("type")), (di, wi) -> {
                            // Changes the type in q and relabels the button in place, without a
                            // rebuild. Existing options stay on q when switching to a text type.
                            put(q, "type", types[wi]);
                            typeBtn[0].setText("题型：" + names[wi]);
                            di.dismiss();
                        }).show());
            typeBtn[0] = typeBtnB;
            qcard.addView(typeBtnB);

            // 题目标题
            fieldInto(qcard, "题目标题", q.optString("title"), v -> put(q, "title", v));

            // 是否必填
            final boolean[] req = new boolean[]{ q.optBoolean("required") };
            // req carries the toggled value between clicks. Each click flips it, writes it to q
            // and relabels the button, so the three always agree.
            final TextView[] reqBtn = new TextView[1];
            TextView reqB = button(req[0] ? "必填：是" : "必填：否", 0xFF334155, () -> {
                req[0] = !req[0];
                put(q, "required", req[0]);
                reqBtn[0].setText(req[0] ? "必填：是" : "必填：否");
            });
            reqBtn[0] = reqB;
            qcard.addView(reqB);

            // 选项
            LinearLayout opts = new LinearLayout(this);
            opts.setOrientation(LinearLayout.VERTICAL);
            qcard.addView(opts);
            // Options render into their own container, so adding one rebuilds only that list.
            renderOptions(opts, q);
            // +选项
            qcard.addView(button("＋ 添加 A/B/C/D 选项", 0xFF2563EB, () -> {
                JSONArray qopts = q.optJSONArray("options");
                if (qopts == null) { qopts = new JSONArray(); put(q, "options", qopts); }
                // The next key letter comes from the current count. For example, 4 existing
                // options give 'A'+4, which is E.
                String key = String.valueOf((char)('A' + qopts.length()));
                JSONObject o = new JSONObject();
                put(o, "key", key); put(o, "text", "选项" + key); put(o, "image", "");
                qopts.put(o);
                renderOptions(opts, q);
            }));

            // 删除题
            qcard.addView(button("删除此题", 0xFFDC2626, () -> {
                removeFrom(q.optJSONArray("questions") == null ? new JSONArray() : null, q);
                // 直接从 qs 移
                JSONArray qsa = sec.optJSONArray("questions");
                if (qsa != null) {
                    for (int i = qsa.length() - 1; i >= 0; i--) if (qsa.opt(i) == q) qsa.remove(i);
                }
                // Drops the whole question list view and rebuilds it from sec, so numbering and
                // cards match the array again.
                box.removeView(qbox);
                renderQuestions(box, sec);
            }));

            qbox.addView(qcard);
        }
        // 新题
        qbox.addView(button("＋ 添加题目", 0xFF2563EB, () -> {
            // A new question starts as a required single choice with options A to D, and an id of
            // "q" plus the current millisecond count.
            JSONArray qsa = sec.optJSONArray("questions");
            if (qsa == null) { qsa = new JSONArray(); put(sec, "questions", qsa); }
            JSONObject q = new JSONObject();
            put(q, "id", "q" + System.currentTimeMillis());
            put(q, "type", "radio"); put(q, "title", "新题目"); put(q, "required", true);
            JSONArray qopts = new JSONArray();
            String[] ks = {"A", "B", "C", "D"}, ns = {"选项A", "选项B", "选项C", "选项D"};
            for (int i = 0; i < 4; i++) {
                JSONObject o = new JSONObject();
                put(o, "key", ks[i]); put(o, "text", ns[i]); put(o, "image", "");
                qopts.put(o);
            }
            put(q, "options", qopts);
            qsa.put(q);
            box.removeView(qbox);
            renderQuestions(box, sec);
        }));
        box.addView(qbox);
    }

    /**
     * Rebuilds the option rows of one question. Only option text is editable here; keys are fixed
     * when an option is added.
     */
    private void renderOptions(LinearLayout box, JSONObject q) {
        box.removeAllViews();
        JSONArray opts = q.optJSONArray("options");
        if (opts == null) return;
        for (int i = 0; i < opts.length(); i++) {
            JSONObject o = opts.optJSONObject(i); if (o == null) continue;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(text("  " + o.optString("key") + "  ", 14, 0xFF7DD3FC, true));
            EditText et = new EditText(this);
            et.setText(o.optString("text"));
            et.setTextColor(0xFFE6EEFF);
            et.setHintTextColor(0xFF6B7A99);
            et.setBackgroundResource(android.R.drawable.edit_text);
            a11yEdit(et, "选项 " + o.optString("key") + " 的内容输入框");
            et.setLayoutParams(lp(1));
            final int idx = i;
            // Looks the option up by its index at each keystroke and writes into it. Options are
            // only ever appended in this editor, so the index stays valid.
            et.addTextChangedListener(simpleWatcher(s -> {
                JSONArray qo = q.optJSONArray("options");
                if (qo != null && qo.optJSONObject(idx) != null) put(qo.optJSONObject(idx), "text", s);
            }));
            row.addView(et);
            box.addView(row);
        }
    }

    // —— 官网/网页：区块列表 ——
    private void renderBlocks(LinearLayout box, JSONObject sec) {
        // Same pattern as qbox: bb is the section card's last child and is removed and rebuilt on
        // add and delete.
        LinearLayout bb = new LinearLayout(this);
        bb.setOrientation(LinearLayout.VERTICAL);
        JSONArray blocks = sec.optJSONArray("blocks");
        if (blocks == null) { blocks = new JSONArray(); put(sec, "blocks", blocks); }
        // Parallel arrays: the same index gives a block kind and its label. A missing or unknown
        // kind shows as 标题 (index 0), matching indexOf's fallback.
        String[] kinds = {"heading", "text", "image", "file", "button", "quote", "divider"};
        String[] names = {"标题", "正文", "图片", "文件", "按钮", "引用", "分隔线"};
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject b = blocks.optJSONObject(i); if (b == null) continue;
            LinearLayout blc = new LinearLayout(this);
            blc.setOrientation(LinearLayout.VERTICAL);
            blc.setBackgroundColor(0xFF141C3A);
            blc.setPadding(dp(12), dp(10), dp(12), dp(10));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
            bp.bottomMargin = dp(8);
            blc.setLayoutParams(bp);

            int ti = 0;
            for (int ki = 0; ki < kinds.length; ki++) if (kinds[ki].equals(b.optString("kind"))) { ti = ki; break; }
            final TextView[] kb = new TextView[1];
            TextView kbb = button("类型：" + names[ti], 0xFF334155, () ->
                new AlertDialog.Builder(this).setTitle("选择区块类型")
                        .setSingleChoiceItems(names, indexOf(kinds, b.optString("kind")), (di, wi) -> {
                            put(b, "kind", kinds[wi]); kb[0].setText("类型：" + names[wi]); di.dismiss();
                        }).show());
            kb[0] = kbb;
            blc.addView(kbb);
            // Every kind shares the same content and url fields. Which of them matter depends on
            // the kind chosen.
            fieldInto(blc, "内容（文字/图片链接/文件名）", b.optString("content"), v -> put(b, "content", v));
            fieldInto(blc, "链接（图片/文件/按钮的 URL，可留空）", b.optString("url"), v -> put(b, "url", v));
            blc.addView(button("删除此区块", 0xFFDC2626, () -> {
                JSONArray ba = sec.optJSONArray("blocks");
                // Identity match and a backward loop, as for questions, so only this block object
                // is removed.
                if (ba != null) { for (int j = ba.length() - 1; j >= 0; j--) if (ba.opt(j) == b) ba.remove(j); }
                box.removeView(bb);
                renderBlocks(box, sec);
            }));
            bb.addView(blc);
        }
        bb.addView(button("＋ 添加内容区块", 0xFF2563EB, () -> {
            JSONArray ba = sec.optJSONArray("blocks");
            if (ba == null) { ba = new JSONArray(); put(sec, "blocks", ba); }
            JSONObject b = new JSONObject();
            put(b, "id", "b" + System.currentTimeMillis());
            // New blocks start as text with placeholder content and an empty url. Their id is "b"
            // plus the current millisecond count.
            put(b, "kind", "text"); put(b, "content", "在这里写内容"); put(b, "url", "");
            ba.put(b);
            box.removeView(bb);
            renderBlocks(box, sec);
        }));
        box.addView(bb);
    }

    /* ───────── 保存 ───────── */
    private void saveEditor() {
        // Guards the case where no work has been loaded into the editor.
        if (cur == null) { toast("尚未加载作品"); return; }
        toast("正在保存…");
        // Only id, editKey, title, desc, cover, header, footer and sections are sent. Status
        // changes go through setStatus.
        JSONObject p = new JSONObject();
        try {
            p.put("id", curId); p.put("editKey", curEditKey);
            p.put("title", cur.optString("title"));
            p.put("desc", cur.optString("desc"));
            p.put("cover", cur.optString("cover"));
            // With org.json, put with a null value leaves the key out. A work with no sections
            // array therefore sends no sections key at all.
            p.put("header", cur.optJSONObject("header"));
            p.put("footer", cur.optJSONObject("footer"));
            p.put("sections", cur.optJSONArray("sections"));
        } catch (JSONException e) { toast("参数错误：" + e.getMessage()); return; }

        new Thread(() -> {
            try {
                JSONObject r = CreatorApi.post("save", p);
                final JSONObject fr = r;
                ui.post(() -> toast(fr.optBoolean("ok") ? "✓ 已保存到云端" : "保存失败：" + fr.optString("error")));
            } catch (Exception e) { ui.post(() -> toast("保存失败：" + e.getMessage())); }
        }, "creator-save").start();
    }

    /**
     * Changes the local status only after the server confirms it, then rebuilds the editor so the
     * toggle label matches.
     */
    private void setStatus(String s) {
        new Thread(() -> {
            try {
                JSONObject p = new JSONObject();
                p.put("id", curId); p.put("editKey", curEditKey); p.put("status", s);
                JSONObject r = CreatorApi.post("status", p);
                final JSONObject fr = r;
                ui.post(() -> {
                    if (fr.optBoolean("ok")) { put(cur, "status", s); toast("已" + ("open".equals(s) ? "启用" : "停用")); renderEditor(); }
                    else toast("操作失败：" + fr.optString("error"));
                });
            } catch (Exception e) { ui.post(() -> toast("操作失败：" + e.getMessage())); }
        }, "creator-status").start();
    }

    /**
     * Shows each submission's answers value as text under a numbered heading starting at 1, with
     * the count in the dialog title.
     */
    private void showResults() {
        toast("加载答卷…");
        new Thread(() -> {
            try {
                JSONObject p = new JSONObject();
                p.put("id", curId); p.put("editKey", curEditKey);
                JSONObject r = CreatorApi.post("results", p);
                final JSONObject fr = r;
                ui.post(() -> {
                    if (!fr.optBoolean("ok")) { toast("加载失败：" + fr.optString("error")); return; }
                    JSONArray subs = fr.optJSONArray("submissions");
                    StringBuilder sb = new StringBuilder();
                    if (subs == null || subs.length() == 0) sb.append("还没有人提交答卷。");
                    else for (int i = 0; i < subs.length(); i++) {
                        JSONObject s = subs.optJSONObject(i);
                        sb.append("\n—— 第 ").append(i + 1).append(" 份 ——\n");
                        // A non-object entry still gets its heading but an empty body.
                        sb.append(s == null ? "" : s.optString("answers"));
                    }
                    new AlertDialog.Builder(CreatorActivity.this)
                            .setTitle("答卷（" + (subs == null ? 0 : subs.length()) + "）")
                            .setMessage(sb.toString())
                            .setPositiveButton("关闭", null).show();
                });
            } catch (Exception e) { ui.post(() -> toast("加载失败：" + e.getMessage())); }
        }, "creator-results").start();
    }

    /**
     * Asks for confirmation first. After the server replies, recreate returns to the list whether
     * or not the delete succeeded.
     */
    private void deleteWork() {
        new AlertDialog.Builder(this).setTitle("删除作品")
                .setMessage("确定删除「" + cur.optString("title") + "」？此操作不可恢复。")
                .setPositiveButton("确认删除", (d, x) -> {
                    new Thread(() -> {
                        try {
                            JSONObject p = new JSONObject();
                            p.put("id", curId); p.put("editKey", curEditKey);
                            JSONObject r = CreatorApi.post("delete", p);
                            final JSONObject fr = r;
                            ui.post(() -> { toast(fr.optBoolean("ok") ? "已删除" : "删除失败"); recreate(); });
                        } catch (Exception e) { ui.post(() -> toast("删除失败：" + e.getMessage())); }
                    }, "creator-delete").start();
                })
                .setNegativeButton("取消", null).show();
    }

    /* ───────── 封面上传 ───────── */
    private static final int REQ_COVER = 30701;
    /**
     * Opens a chooser for any image. The request code lets onActivityResult tell this result apart
     * from others.
     */
    private void pickCoverImage() {
        try {
            Intent in = new Intent(Intent.ACTION_GET_CONTENT);
            in.setType("image/*");
            startActivityForResult(Intent.createChooser(in, "选择封面图片"), REQ_COVER);
        } catch (Exception e) { toast("无法打开图片选择：" + e.getMessage()); }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only handles an OK result for the cover request that carries a content URI. Cancelled
        // picks do nothing.
        if (req == REQ_COVER && res == Activity.RESULT_OK && data != null && data.getData() != null) {
            final Uri u = data.getData();
            toast("正在上传封面…");
            new Thread(() -> {
                try {
                    // 读字节
                    InputStream in = getContentResolver().openInputStream(u);
                    // Reads the whole image into memory in 16 KiB chunks before uploading it in
                    // one call.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        byte[] buf = new byte[16384]; int n;
                        while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
                    } finally {
                        // Closes the stream even when a read throws; the outer catch then reports
                        // the failure.
                        in.close();
                    }
                    byte[] bytes = bos.toByteArray();
                    // The upload name is "cover_" plus the current millisecond count with a .jpg
                    // ending, whatever the picked format.
                    JSONObject r = CreatorApi.upload(bytes, "cover_" + System.currentTimeMillis() + ".jpg");
                    final JSONObject fr = r;
                    ui.post(() -> {
                        // The upload finishes later on the main thread, so cur is checked there.
                        // Without a loaded work there is nowhere to put the URL.
                        if (cur == null) { toast("尚未加载作品"); return; }
                        // Success is either ok or a url in the response. The URL goes into cur,
                        // and the rebuild shows it in the cover field; it reaches the server only
                        // on 保存.
                        if (fr.optBoolean("ok") || fr.has("url")) {
                            put(cur, "cover", fr.optString("url"));
                            toast("✓ 封面已上传");
                            renderEditor();
                        } else {
                            toast("上传失败：" + fr.optString("error"));
                        }
                    });
                } catch (Exception e) { ui.post(() -> toast("上传失败：" + e.getMessage())); }
            }, "creator-upload").start();
        }
    }

    /* ───────── 工具 ───────── */
    private interface TextListener { void on(String s); }

    /**
     * Thin alias of textWatcher, used by the option rows.
     */
    private TextWatcher simpleWatcher(TextListener l) {
        return textWatcher(l);
    }
    /**
     * Swallows JSONException so the many lambda callers need no try block. A put that throws is
     * silently dropped.
     */
    private void put(JSONObject o, String k, Object v) { try { o.put(k, v); } catch (Exception ignore) {} }
    /**
     * Returns 0 when the value is missing or unknown, so single-choice dialogs preselect the first
     * entry.
     */
    private int indexOf(String[] arr, String v) { for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i; return 0; }
    /**
     * Null-tolerant removal by identity. It walks backward so deleting one entry does not skip the
     * next.
     */
    private void removeFrom(JSONArray arr, JSONObject target) {
        if (arr == null) return;
        for (int i = arr.length() - 1; i >= 0; i--) if (arr.opt(i) == target) arr.remove(i);
    }
    /**
     * Converts dp to pixels and truncates toward zero. For example, at density 2.75, dp(16) is
     * 44.0, which gives 44.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    /**
     * Zero width with a weight lets the view share a horizontal row's leftover space in proportion
     * to w.
     */
    private LinearLayout.LayoutParams lp(float w) { return new LinearLayout.LayoutParams(0, -2, w); }

    private TextView title(String s) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(20f);
        tv.setTextColor(0xFFF1F5FF);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setPadding(0, dp(10), 0, dp(6));
        return tv;
    }

    private TextView sub(String s) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(12f);
        tv.setTextColor(0xFF8FA0C8);
        tv.setPadding(0, dp(4), 0, dp(8));
        return tv;
    }

    private TextView section(String s) {
        TextView tv = new TextView(this);
        tv.setText("「 " + s + " 」");
        tv.setTextSize(15f);
        tv.setTextColor(0xFF7DD3FC);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setPadding(0, dp(14), 0, dp(6));
        return tv;
    }

    private TextView text(String s, int size, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(size);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setPadding(0, dp(4), 0, dp(4));
        return tv;
    }

    /**
     * Builds a full-width rounded TextView that acts as a button. Exceptions thrown synchronously
     * by r become a toast instead of crashing, but errors on threads r starts are handled there.
     */
    private TextView button(String s, int color, Runnable r) {
        TextView b = new TextView(this);
        b.setText(s);
        b.setTextSize(14f);
        b.setTextColor(0xFFFFFFFF);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(14), dp(11), dp(14), dp(11));
        b.setBackgroundDrawable(round(color));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.bottomMargin = dp(8);
        b.setLayoutParams(blp);
        b.setClickable(true);
        b.setOnClickListener(v -> {
            try { r.run(); } catch (Exception e) { toast("操作失败：" + e.getMessage()); }
        });
        // Registers the button label with the app's accessibility helper.
        A11y.name(b, s);
        return b;
    }

    /**
     * Rounded, padded vertical container used for list items and section cards, with a bottom gap
     * between them.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundDrawable(round(0xFF141C3A));
        c.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
        clp.bottomMargin = dp(10);
        c.setLayoutParams(clp);
        return c;
    }

    // 带标签的输入框，直接加到 root
    private EditText field(String label, String value, TextListener l) {
        // Appends to root directly, so the call order in renderEditor sets the on-screen order.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(sub(label));
        EditText et = new EditText(this);
        et.setText(value == null ? "" : value);
        et.setTextColor(0xFFE6EEFF);
        et.setHintTextColor(0xFF6B7A99);
        et.setBackgroundResource(android.R.drawable.edit_text);
        a11yEdit(et, label + "输入框");
        // The listener is attached after setText, so filling in the initial value does not fire a
        // write back into the JSON.
        if (l != null) et.addTextChangedListener(textWatcher(l));
        box.addView(et, new LinearLayout.LayoutParams(-1, -2));
        root.addView(box);
        return et;
    }

    // 带标签的输入框，加到指定容器
    private void fieldInto(LinearLayout box, String label, String value, TextListener l) {
        // Same as field but appends to the given container and returns nothing. The listener is
        // likewise attached after the initial text.
        box.addView(sub(label));
        EditText et = new EditText(this);
        et.setText(value == null ? "" : value);
        et.setTextColor(0xFFE6EEFF);
        et.setHintTextColor(0xFF6B7A99);
        et.setBackgroundResource(android.R.drawable.edit_text);
        a11yEdit(et, label + "输入框");
        if (l != null) et.addTextChangedListener(textWatcher(l));
        box.addView(et, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The name doubles as hint and accessibility label. Throwable is caught so an accessibility
     * setup failure never stops the screen being built.
     */
    private void a11yEdit(EditText et, String name) {
        if (et == null) return;
        try {
            et.setHint(name);
            A11y.name(et, name);
            et.setFocusable(true);
            et.setFocusableInTouchMode(true);
            et.setClickable(true);
            et.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } catch (Throwable ignore) {}
    }

    /**
     * Reports the full current text on every change from onTextChanged. The other two callbacks
     * are left empty.
     */
    private TextWatcher textWatcher(TextListener l) {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                l.on(s.toString());
            }

            @Override
            public void afterTextChanged(Editable e) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        };
    }

    /**
     * Solid fill with 10dp rounded corners, shared by buttons and cards.
     */
    private Drawable round(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(10));
        return g;
    }

    /**
     * Puts the text on the clipboard under the clip label "link". An empty string is copied as is.
     */
    private void copy(String s) {
        try {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", s));
            toast("链接已复制");
        } catch (Exception e) { toast("复制失败：" + e.getMessage()); }
    }

    /**
     * Short toast. Callers on background threads go through ui.post first.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

}
