/*
 * Shows one document in one of three stacked views: an editable text field, a WebView with scripts
 * off for HTML and Markdown, or a PDF page bitmap with a page bar, and showOnly switches between
 * them. Intents and the file picker go through openUri, which copies the content into the cache on
 * a worker thread. openFile then picks a kind from the file extension, parses on a second thread
 * and hands the result back through ui(). The fields text, kind, editable, editing, dirty and
 * loading hold the shared document state. Font size and night mode are kept in the "doc_reader"
 * preferences, and changing the theme rebuilds the toolbar and redraws the visible view.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * 文档阅读器：无障碍、夜间主题、记住字号与主题设置、可编辑文本。
 *
 * 支持：TXT/MD/HTML（含 HTML 标签渲染预览）/DOCX/DOC/RTF/ODT/EPUB/
 * PDF（逐页渲染成图片，可缩放；另可提取文字层）/CSV/JSON/XML/LOG/SRT 等。
 *
 * Word 类文档还原为纯文本，排版以原文为准。
 */
public class DocumentActivity extends Activity {
    /**
     * Theme colours: the *_DARK set is used when night is true and the *_LIGHT set otherwise.
     * Buttons, status text and backgrounds all read these at creation time, so already-built views
     * change only when they are rebuilt or recoloured.
     */
    private static final int ACCENT = 0xFF4F8CFF;
    private static final int BG_DARK = 0xFF0B1020, CARD_DARK = 0xFF18244A;
    private static final int TEXT_DARK = 0xFFF2F6FF, SEC_DARK = 0xFF9FB0E0;
    private static final int BG_LIGHT = 0xFFF7F8FB, CARD_LIGHT = 0xFFFFFFFF;
    private static final int TEXT_LIGHT = 0xFF1A1F2E, SEC_LIGHT = 0xFF5B6578;
    /** 编辑框中显示的文本字数上限（完整内容仍可分享/另存）。 */
    private static final int MAX_SHOW = 1_500_000;
    /**
     * Request code for the picker in pickFile; onActivityResult ignores any other code.
     */
    private static final int REQ_OPEN = 4101;

    private LinearLayout page, toolbar;
    private TextView status;
    private ScrollView textScroll;
    private EditText editor;
    private WebView web;
    private Button modeBtn;

    /**
     * Current document identity: name is shown in the status and dialogs, kind is the lower-case
     * type that chooses the parser and view, and error holds the last parse failure message (empty
     * means none).
     */
    private String name = "未命名", kind = "txt", error = "";
    private String text = "";
    private File file;                 // 当前打开的本地文件（保存时用于写回）
    /**
     * editable allows edit mode and saving; editing is true only while edit mode is on; loading
     * stops the TextWatcher marking changes while the code itself fills the editor; dirty means
     * the user changed text since the last load or save.
     */
    private boolean editable = true, editing = false, loading = false, dirty = false;
    private int fontSp = 18;
    private boolean night = true;

    // PDF
    private PdfRenderer pdf; private int pdfPage = 0, pdfPages = 0;
    /**
     * pdfZoom multiplies the fit-to-width scale; gestures clamp it to 0.5–6 and every page turn
     * resets it to 1.
     */
    private ImageView pdfView; private float pdfZoom = 1f;
    private TextView tvPage; private LinearLayout navRow;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        SharedPreferences sp = getSharedPreferences("doc_reader", MODE_PRIVATE);
        // The stored size is clamped to the same 12–40 range that fontBy keeps, so an out-of-range
        // stored value cannot reach setTextSize.
        fontSp = Math.max(12, Math.min(40, sp.getInt("fontSp", 18)));
        night = sp.getBoolean("night", true);

        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(night ? BG_DARK : BG_LIGHT);
        A11y.avoidStatusBar(this, page);
        page.addView(A11y.topBar(this, "文档阅读"));
        setContentView(page);

        // The toolbar is a separate container so buildToolbar can clear and refill it after a
        // theme change without touching the body.
        toolbar = new LinearLayout(this); toolbar.setOrientation(LinearLayout.VERTICAL);
        page.addView(toolbar, lpm());

        FrameLayout body = new FrameLayout(this);
        // Height 0 with weight 1 lets the body take all space between the toolbar and the status
        // line.
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        // 文本视图（纯文本 + 可编辑）
        textScroll = new ScrollView(this);
        // The editor keeps the same multi-line input type as setEditMode's edit branch;
        // setEditMode later switches it to read-only-selectable.
        editor = new EditText(this); editor.setTextSize(fontSp);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setBackgroundColor(Color.TRANSPARENT);
        editor.setPadding(dp(16), dp(12), dp(16), dp(40));
        editor.setHint("文档内容");
        editor.setHorizontallyScrolling(false);
        editor.setMovementMethod(ScrollingMovementMethod.getInstance());
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int c, int a) {}
            // Programmatic setText calls wrap themselves in loading=true/false, so only user
            // typing sets dirty.
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) { if (!loading) dirty = true; }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Width match-parent and height wrap-content let the ScrollView scroll the whole text,
        // which LayoutHelper relies on when it scrolls to a search hit.
        textScroll.addView(editor, new FrameLayout.LayoutParams(-1, -2));
        body.addView(textScroll, new FrameLayout.LayoutParams(-1, -1));

        // HTML 渲染
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(false);   // 禁用脚本
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setDisplayZoomControls(false);
        web.setBackgroundColor(night ? BG_DARK : BG_LIGHT);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        web.setWebViewClient(new WebViewClient());
        body.addView(web, new FrameLayout.LayoutParams(-1, -1));

        // PDF
        FrameLayout pdfLayer = new FrameLayout(this);
        // MATRIX scale type means the image is placed only by the matrix from zoomMatrix, which
        // both fits the page to the width and applies the zoom.
        pdfView = new ImageView(this); pdfView.setScaleType(ImageView.ScaleType.MATRIX);
        pdfLayer.addView(pdfView, new FrameLayout.LayoutParams(-1, -1));
        navRow = new LinearLayout(this); navRow.setOrientation(LinearLayout.HORIZONTAL);
        navRow.setGravity(Gravity.CENTER); navRow.setBackgroundColor(night ? 0xE0101828 : 0xE0FFFFFF);
        // The page bar lives in the PDF layer, and showOnly shows or hides navRow together with
        // pdfView.
        Button prev = op("上一页", v -> pdfTurn(-1)), next = op("下一页", v -> pdfTurn(1)), jump = op("跳页", v -> pdfJump());
        tvPage = new TextView(this); tvPage.setTextSize(14);
        tvPage.setTextColor(night ? TEXT_DARK : TEXT_LIGHT);
        tvPage.setGravity(Gravity.CENTER); tvPage.setMinWidth(dp(96));
        tvPage.setPadding(dp(8), dp(12), dp(8), dp(12)); tvPage.setText("- / -");
        navRow.addView(prev, weight()); navRow.addView(tvPage, new LinearLayout.LayoutParams(-2, -2));
        navRow.addView(jump, weight()); navRow.addView(next, weight());
        FrameLayout.LayoutParams npl = new FrameLayout.LayoutParams(-1, -2); npl.gravity = Gravity.BOTTOM;
        pdfLayer.addView(navRow, npl);
        body.addView(pdfLayer, new FrameLayout.LayoutParams(-1, -1));
        // Touch handling goes on pdfView only, so pinch and double tap affect the PDF view and not
        // the text or web views.
        attachPdfGestures();

        status = new TextView(this); status.setTextSize(13);
        status.setTextColor(night ? SEC_DARK : SEC_LIGHT);
        status.setPadding(dp(16), dp(6), dp(16), dp(10));
        page.addView(status, new LinearLayout.LayoutParams(-1, -2));

        // The status TextView must exist before applyTheme and setStatus run, and buildToolbar
        // must run before any setEditMode call can label modeBtn.
        applyTheme();
        buildToolbar();
        setStatus("准备就绪，可以打开文件，也可以在其他应用里选择「用晴川导出打开」");
        // The launching intent is handled last, after all views exist, because opening a file
        // shows views and writes the status.
        handleIntent(getIntent());
    }

    /**
     * A running instance reuses the same views and fields for a new document; state from the
     * previous document is overwritten, not reset field by field.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); handleIntent(intent); }

    /* ============================ 入口 ============================ */
    private void handleIntent(Intent i) {
        // Priority is a data URI first, then a "doc_path" extra that names an existing file, then
        // shared EXTRA_TEXT; if none applies the screen stays as it is.
        if (i == null) return;
        try {
            Uri data = i.getData(); String extraText = i.getStringExtra(Intent.EXTRA_TEXT);
            String docPath = i.getStringExtra("doc_path"); String docName = i.getStringExtra("doc_title");
            if (data != null) openUri(data, docName);
            else if (docPath != null && new File(docPath).exists()) openFile(new File(docPath), docName);
            else if (extraText != null && !extraText.isEmpty()) {
                // Shared text has no backing file, so file is set to null; share then sends text
                // and save goes through DocFiles.saveText under the given name.
                name = docName != null ? docName : "分享的文字"; kind = "txt";
                text = extraText; editable = true; file = null; showText();
                setStatus("已打开分享的文字，共 " + text.length() + " 字");
            }
        } catch (Throwable t) { setStatus("打开失败：" + (t.getMessage() == null ? t.toString() : t.getMessage())); }
    }

    /**
     * Reading a content URI can block, so the display name lookup and the cache copy run off the
     * UI thread, and only openFile is posted back.
     */
    private void openUri(Uri uri, String suggestedName) {
        setStatus("正在读取文件…");
        new Thread(() -> {
            String dn = DocFiles.displayName(this, uri);
            File f = DocFiles.copyToCache(this, uri, "docs");
            if (f == null) { ui(() -> setStatus("无法读取该文件（权限被拒或文件不存在）")); return; }
            // The caller-supplied name wins over the provider's display name; openFile falls back
            // to the cached file's own name if both are null or empty.
            ui(() -> openFile(f, suggestedName != null ? suggestedName : dn));
        }, "doc-copy").start();
    }

    private void openFile(File f, String displayName) {
        // The kind comes from the cached file's name, not from displayName, so the extension of
        // the cache copy decides the parser.
        file = f; name = displayName != null && !displayName.isEmpty() ? displayName : f.getName();
        String lower = f.getName().toLowerCase(Locale.ROOT);
        kind = kindOf(lower);
        // PDF is the only kind left not editable here; pdfExtract turns it editable after it
        // produces text.
        editable = isTextKind(kind) || kind.equals("docx") || kind.equals("doc")
                || kind.equals("rtf") || kind.equals("odt") || kind.equals("epub");
        // loading stays true until the parse thread ends, so no text change can mark the document
        // dirty while it is being replaced.
        loading = true; text = ""; error = "";
        ui(() -> { showOnly(-1); setStatus("正在解析 " + name + "（" + kind.toUpperCase(Locale.ROOT) + "）…"); announce("正在打开 " + name); });
        new Thread(() -> {
            String parsed = "", err = "";
            try {
                // The PdfRenderer is opened on the UI thread through ui(); the page bitmap itself
                // is rendered on its own thread by renderPdfPage.
                if (kind.equals("pdf")) { ui(this::openPdf); loading = false; return; }
                else if (kind.equals("docx")) parsed = DocParsers.docx(file);
                else if (kind.equals("doc")) parsed = DocParsers.doc(file);
                else if (kind.equals("rtf")) parsed = DocParsers.rtf(file);
                else if (kind.equals("odt")) parsed = DocParsers.odt(file);
                else if (kind.equals("epub")) parsed = DocParsers.epub(file);
                else {
                    byte[] bytes = DocParsers.readFile(file);
                    String cs = DocParsers.detectCharset(bytes);
                    // UTF-16 text is decoded with the charset name from detectCharset. For the
                    // other text kinds, when GBK decoding produces U+FFFD replacement characters,
                    // the bytes are decoded again as UTF-8 instead.
                    if (cs.equals("UTF-16LE") || cs.equals("UTF-16BE")) {
                        // When the first byte is 0xFF, or the bytes start with 0xFE 0xFF, the two leading
                        // byte-order-mark bytes are skipped, so they do not show up as a character at the start of the text.
                        int start = bytes.length > 1 && ((bytes[0] & 0xFF) == 0xFF || ((bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF)) ? 2 : 0;
                        parsed = new String(bytes, start, bytes.length - start, cs);
                    } else { parsed = new String(bytes, Charset.forName(cs)); if (cs.equals("GBK") && parsed.indexOf('\uFFFD') >= 0) parsed = new String(bytes, Charset.forName("UTF-8")); }
                }
            } catch (Throwable t) { err = t.getMessage() == null ? t.toString() : t.getMessage(); }
            // loading is cleared on the worker thread before the UI runnable runs; showText then
            // sets it again around its own setText.
            String fParsed = parsed, fErr = err; loading = false;
            ui(() -> {
                text = fParsed; error = fErr; dirty = false;
                // On failure text is empty and no view is switched back on, so the body stays
                // hidden, as set earlier by showOnly(-1).
                if (!fErr.isEmpty()) {
                    setStatus("解析失败：" + fErr + "。可尝试「打开文件」换一份，或另存为 TXT 后用其他应用打开。");
                } else if (kind.equals("html") || kind.equals("htm") || kind.equals("md")) {
                    showWeb(true);
                } else if (kind.equals("epub")) {
                    showText(); setStatus(name + "：EPUB 电子书，共 " + text.length() + " 字（按章节顺序提取）");
                } else if (kind.equals("docx") || kind.equals("doc") || kind.equals("rtf") || kind.equals("odt")) {
                    showText(); setStatus(name + "：已还原为文本，共 " + text.length() + " 字。Word 表格按「单元格制表、行换行」排列，排版以原文为准");
                } else showText();
            });
        }, "doc-parse").start();
    }

    /* ============================ 类型判断 ============================ */
    private static String kindOf(String lower) {
        // Only the name's ending matters, checked in order; for example "a.docx" fails ".doc" only
        // because ".docx" is tested first. Everything not listed, such as .csv or .json, becomes
        // "txt".
        if (lower.endsWith(".pdf")) return "pdf";
        if (lower.endsWith(".docx")) return "docx";
        if (lower.endsWith(".doc")) return "doc";
        if (lower.endsWith(".rtf")) return "rtf";
        if (lower.endsWith(".odt")) return "odt";
        if (lower.endsWith(".epub")) return "epub";
        // ".xhtml" and ".mht" are grouped under "html" and go to the WebView with the same
        // handling.
        if (lower.endsWith(".html") || lower.endsWith(".htm") || lower.endsWith(".xhtml") || lower.endsWith(".mht")) return "html";
        if (lower.endsWith(".md") || lower.endsWith(".markdown")) return "md";
        return "txt";
    }
    /**
     * These are the kinds whose raw bytes are decoded as text; the office and ebook kinds need a
     * parser.
     */
    private static boolean isTextKind(String k) { return k.equals("txt") || k.equals("html") || k.equals("md"); }
    /**
     * A null name becomes empty and returns false. The list is wider than kindOf: for example
     * ".csv" passes here but opens as plain "txt".
     */
    public static boolean isDocumentName(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return n.endsWith(".txt") || n.endsWith(".md") || n.endsWith(".markdown")
                || n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".xhtml")
                || n.endsWith(".pdf") || n.endsWith(".docx") || n.endsWith(".doc")
                || n.endsWith(".rtf") || n.endsWith(".odt") || n.endsWith(".epub")
                || n.endsWith(".csv") || n.endsWith(".json") || n.endsWith(".xml")
                || n.endsWith(".log") || n.endsWith(".srt") || n.endsWith(".lrc")
                || n.endsWith(".ini") || n.endsWith(".properties") || n.endsWith(".java")
                || n.endsWith(".js") || n.endsWith(".ts") || n.endsWith(".py")
                || n.endsWith(".c") || n.endsWith(".cpp") || n.endsWith(".h")
                || n.endsWith(".css") || n.endsWith(".sh") || n.endsWith(".bat")
                || n.endsWith(".yml") || n.endsWith(".yaml") || n.endsWith(".sql")
                || n.endsWith(".conf") || n.endsWith(".m3u") || n.endsWith(".m3u8");
    }

    /* ============================ 三种显示 ============================ */
    /** 0 文本，1 web，2 pdf，-1 都隐藏 */
    private void showOnly(int mode) {
        // Mode -1 hides every view; openFile uses it while parsing so stale content from the
        // previous document is not shown.
        textScroll.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        web.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        pdfView.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        navRow.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
    }

    private void showText() {
        showOnly(0);
        // loading brackets the setText so the TextWatcher does not mark a freshly loaded document
        // as dirty.
        loading = true;
        // Only the first MAX_SHOW characters go into the editor, while text keeps the full string.
        // Saving reads the editor back, so such a document is made read-only and a save cannot
        // write the shortened text.
        if (text.length() > MAX_SHOW) {
            editor.setText(text.substring(0, MAX_SHOW));
            editable = false;
            setStatus(name + "：共 " + text.length() + " 字，文件过大，只显示前 150 万字（只读，分享仍是完整文件）");
        } else {
            editor.setText(text);
            // The status is replaced only while it still shows a "正在…" progress message, so a more
            // specific message set just before, such as the EPUB or Word summary, is kept.
            if (status.getText().toString().startsWith("正在")) setStatus(name + "：共 " + text.length() + " 字");
        }
        loading = false;
        editor.setTextSize(fontSp);
        editor.setTextColor(night ? TEXT_DARK : TEXT_LIGHT);
        editor.setHintTextColor(night ? SEC_DARK : SEC_LIGHT);
        A11y.name(editor, name + " 的正文内容，可选中复制" + (editable ? "，点「编辑」可修改后保存" : ""));
        // 初始只读可选；编辑模式可改
        setEditMode(false);
    }

    /**
     * Markdown is converted by mdToHtml. Full HTML pages get a viewport meta and colour style
     * inserted after each <head> tag. Fragments are wrapped in a complete page that uses fontSp
     * and the theme colours.
     */
    private void showWeb(boolean fromFile) {
        showOnly(1);
        String body = text, html;
        if (kind.equals("md")) html = mdToHtml(text);
        else html = body.toLowerCase(Locale.ROOT).contains("<html")
                ? body.replaceAll("(?i)<head([^>]*)>", "$0<meta name='viewport' content='width=device-width, initial-scale=1'><style>body{color:" + (night ? "#E6ECF7 !important" : "inherit") + ";background:" + (night ? "#0B1020 !important" : "inherit") + "}</style>")
                : "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'><style>body{font-size:" + fontSp + "px;line-height:1.7;padding:14px;color:" + (night ? "#E6ECF7" : "#1A1F2E") + ";background:" + (night ? "#0B1020" : "#F7F8FB") + "}img{max-width:100%}pre{white-space:pre-wrap;word-break:break-all}</style></head><body>" + body + "</body></html>";
        web.loadDataWithBaseURL("https://localhost/", html, "text/html", "utf-8", null);
        A11y.name(web, name + " 的渲染预览");
        setStatus(name + "：" + (kind.equals("md") ? "Markdown 预览" : "网页渲染预览") + "，点「编辑源码」可修改文字内容");
    }

    /* ============================ 编辑 ============================ */
    private void setEditMode(boolean on) {
        // editing can be true only when the document is editable; for example a PDF before
        // extraction stays read-only even if on is true.
        editing = on && editable;
        // 复制只需要焦点和可选中；编辑模式才显示输入法和可改状态。
        editor.setFocusable(true); editor.setFocusableInTouchMode(true);
        editor.setCursorVisible(editing);
        // In edit mode the keyboard opens on focus and selectable-text mode is off. In read mode
        // the text stays focusable and selectable for copying, but focus does not raise the
        // keyboard.
        if (editing) {
            editor.setTextIsSelectable(false);
            editor.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editor.setShowSoftInputOnFocus(true);
        } else {
            editor.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editor.setTextIsSelectable(true);
            editor.setShowSoftInputOnFocus(false);
        }
        // modeBtn is null only before buildToolbar has run. Its label follows kind and the visible
        // view: for HTML or Markdown it reads "编辑源码" while the preview shows and "预览" while the
        // source shows.
        if (modeBtn != null) {
            if (kind.equals("pdf")) modeBtn.setText("提取文字");
            else if (kind.equals("html") || kind.equals("md")) modeBtn.setText(web.getVisibility() == View.VISIBLE ? "编辑源码" : "预览");
            else modeBtn.setText(editing ? "完成编辑" : "编辑");
            A11y.name(modeBtn, modeBtn.getText().toString());
        }
        if (editing) { setStatus("编辑模式：修改后点「保存」写回（原文件不可写时保存到 下载/文档编辑）"); editor.requestFocus(); }
    }

    private void buildToolbar() {
        // Old buttons are discarded because op() bakes the theme colours into each new button; the
        // rebuild also reassigns modeBtn.
        toolbar.removeAllViews();
        LinearLayout a = row();
        a.addView(op("打开文件", v -> pickFile()), weight());
        modeBtn = op("编辑", v -> toggleMode());
        a.addView(modeBtn, weight());
        a.addView(op("保存", v -> save()), weight());
        a.addView(op("搜索", v -> search()), weight());
        toolbar.addView(a, lpm());
        LinearLayout b = row();
        b.addView(op("字号-", v -> fontBy(-1)), weight());
        b.addView(op("字号+", v -> fontBy(1)), weight());
        b.addView(op(night ? "日间" : "夜间", v -> toggleNight()), weight());
        b.addView(op("更多", v -> moreMenu()), weight());
        toolbar.addView(b, lpm());
        // Each rebuild ends in read mode; toggleNight restores edit mode after the rebuild if it
        // was on.
        setEditMode(false);
    }

    /**
     * PDF goes to text extraction. HTML and Markdown switch between the rendered preview and
     * source editing. Every other kind toggles edit mode in the text view.
     */
    private void toggleMode() {
        if (kind.equals("pdf")) { pdfExtract(); return; }
        if ((kind.equals("html") || kind.equals("md")) && web.getVisibility() == View.VISIBLE) {
            // 切到源码编辑
            loading = true; editor.setText(text); loading = false; showOnly(0);
            setEditMode(true); return;
        }
        // Leaving source editing always marks dirty, since the preview is rebuilt from the edited
        // text without comparing it to the old text.
        if ((kind.equals("html") || kind.equals("md")) && editing) {
            // 源码改完，回预览
            text = editor.getText().toString(); dirty = true;
            showWeb(false); setEditMode(false); return;
        }
        // Here editing is true, so setEditMode(!editing) turns edit mode off after the edited text
        // has been copied back into text.
        if (editing) {
            text = editor.getText().toString();
            setEditMode(!editing);
            setStatus(dirty ? "已退出编辑，内容有改动，点「保存」写回" : "已退出编辑");
        } else setEditMode(true);
    }

    private void fontBy(int d) {
        // Each press moves two units within 12–40; for example 18 with d=-1 gives 16, and 12 with
        // d=-1 stays 12.
        fontSp = Math.max(12, Math.min(40, fontSp + d * 2));
        editor.setTextSize(fontSp);
        // A full HTML page keeps its own styling, so it is not reloaded; only fragments and
        // Markdown are rebuilt with the new px size.
        if (web.getVisibility() == View.VISIBLE && !kind.equals("md") && text.toLowerCase(Locale.ROOT).contains("<html")) { /* 含自带样式，不重排 */ }
        else if (web.getVisibility() == View.VISIBLE) showWeb(false);
        getSharedPreferences("doc_reader", MODE_PRIVATE).edit().putInt("fontSp", fontSp).apply();
        toast("字号 " + fontSp); announce("字号 " + fontSp);
    }

    /**
     * The new value is saved before anything is redrawn, so it survives even if a redraw fails.
     */
    private void toggleNight() {
        night = !night;
        getSharedPreferences("doc_reader", MODE_PRIVATE).edit().putBoolean("night", night).apply();
        // editing is captured first because buildToolbar calls setEditMode(false), which clears
        // it.
        boolean live = editing; applyTheme(); buildToolbar();
        // 重新渲染当前视图
        if (pdfView.getVisibility() == View.VISIBLE) renderPdfPage();
        else if (web.getVisibility() == View.VISIBLE) showWeb(false);
        else { showText(); if (live) setEditMode(true); }
        tvPage.setTextColor(night ? TEXT_DARK : TEXT_LIGHT);
    }

    /**
     * Only long-lived views are recoloured here; buttons get colours from buildToolbar and the
     * editor from showText.
     */
    private void applyTheme() {
        page.setBackgroundColor(night ? BG_DARK : BG_LIGHT);
        status.setTextColor(night ? SEC_DARK : SEC_LIGHT);
        web.setBackgroundColor(night ? BG_DARK : BG_LIGHT);
    }

    /* ============================ 更多菜单 ============================ */
    private void moreMenu() {
        String[] items = {"另存为 TXT（下载/文档编辑）", "分享当前文档", "用其他应用打开", "复制全部文字", "跳到开头", "文档信息"};
        // The handler dispatches on the index w, which follows the order of items; adding or
        // reordering entries must change both together.
        new AlertDialog.Builder(this).setTitle("更多操作").setItems(items, (d, w) -> {
            if (w == 0) saveAsTxt(); else if (w == 1) share(); else if (w == 2) openExternal();
            else if (w == 3) copyAll(); else if (w == 4) { editor.setSelection(0); textScroll.scrollTo(0, 0); showOnly(0); toast("已到开头"); }
            else if (w == 5) info();
        }).setNegativeButton("取消", null).show();
    }

    /* ============================ 操作 ============================ */
    private void pickFile() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for content that can be opened as a
        // stream, which openUri needs to copy it.
        try { Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("*/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i, "选择文档"), REQ_OPEN);
        } catch (Throwable t) { toast("无法打开文件选择器"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or one without a URI is ignored and the current document stays open.
        if (req == REQ_OPEN && res == RESULT_OK && data != null && data.getData() != null) openUri(data.getData(), null);
    }

    private void save() {
        // The editor's current text is copied back before the editable check, so even a read-only
        // document's in-memory text matches what is shown.
        if (editing || textScroll.getVisibility() == View.VISIBLE) text = editor.getText().toString();
        if (!editable) { toast("该文档只读"); return; }
        new Thread(() -> {
            String err = null, out = null;
            try {
                // Output is always UTF-8, whatever charset the file was decoded from.
                byte[] bytes = text.getBytes("UTF-8");
                // 当前文件位于应用缓存时，文本类先写回该副本
                if (file != null && file.getParentFile() != null && file.getParentFile().getAbsolutePath()
                        .contains(getCacheDir().getAbsolutePath())) {
                    // For text kinds the cache copy is overwritten first, then a copy goes through
                    // DocFiles.saveText; the path it returns is what gets reported.
                    if (isTextKind(kind)) try (FileOutputStream os = new FileOutputStream(file)) { os.write(bytes); }
                    // 文本类保留原名，其余类型另存为 .txt
                    if (kind.equals("txt") || kind.equals("md") || kind.equals("html") || kind.equals("json") || kind.equals("xml") || kind.equals("csv") || kind.equals("log")) {
                        // Kinds that are text already keep their name; other kinds drop their last
                        // extension and get ".txt", for example "report.docx" becomes
                        // "report.txt".
                        out = DocFiles.saveText(this, text, name, "文档编辑");
                    } else out = DocFiles.saveText(this, text, name.replaceAll("\\.[^.]+$", "") + ".txt", "文档编辑");
                } else {
                    // A file outside the cache directory, or no file at all, is never written
                    // directly; only DocFiles.saveText runs.
                    out = DocFiles.saveText(this, text, name, "文档编辑");
                }
                // A null path from saveText is turned into an exception so the shared catch
                // reports it.
                if (out == null) throw new Exception("写入失败（存储空间不足或无权限）");
            } catch (Throwable t) { err = t.getMessage() == null ? t.toString() : t.getMessage(); }
            String fErr = err, fOut = out;
            ui(() -> {
                if (fErr != null) { toast("保存失败：" + fErr); announce("保存失败"); }
                else { dirty = false; setStatus("已保存到 " + fOut + "，共 " + text.length() + " 字"); toast("已保存"); announce("已保存到" + fOut); }
            });
        }, "doc-save").start();
    }

    private void saveAsTxt() {
        if (textScroll.getVisibility() == View.VISIBLE) text = editor.getText().toString();
        // The regex strips only the last extension: "a.b.docx" becomes "a.b.txt", and a name
        // without a dot is kept whole before ".txt" is added.
        String base = name.replaceAll("\\.[^.]+$", ""); String out = DocFiles.saveText(this, text, base + ".txt", "文档编辑");
        toast(out == null ? "另存失败" : "已另存到 " + out);
    }

    private void share() {
        try {
            // With a file, the cached copy is shared through FileProvider, so edits that were not
            // saved are not included; without a file, the current text is sent as plain text.
            if (file != null && file.exists()) {
                Intent i = new Intent(Intent.ACTION_SEND); i.setType("*/*");
                i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
                startActivity(Intent.createChooser(i, "分享文档"));
            } else { Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, text); startActivity(Intent.createChooser(i, "分享文字")); }
        } catch (Throwable t) { toast("分享失败"); }
    }

    private void openExternal() {
        try {
            if (file != null && file.exists()) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri u = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the FileProvider URI
                // without its own storage permission.
                i.setDataAndType(u, "*/*"); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(i, "用其他应用打开"));
            } else toast("没有可打开的文件");
        } catch (Throwable t) { toast("没有能打开它的应用"); }
    }

    private void copyAll() {
        if (textScroll.getVisibility() == View.VISIBLE) text = editor.getText().toString();
        // The clip label is the document name; any failure, such as the system refusing the clip,
        // only shows a toast.
        try { ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText(name, text)); toast("已复制 " + text.length() + " 字"); announce("已复制全部文字"); }
        catch (Throwable t) { toast("复制失败"); }
    }

    private void info() {
        // Documents without a file report size 0. Above 1 MiB the size is shown in MB, for example
        // 2621440 bytes shows "2.50 MB"; anything up to 1 MiB is shown in bytes.
        long sz = file == null ? 0 : file.length();
        new AlertDialog.Builder(this).setTitle("文档信息")
                .setMessage("文件：" + name + "\n类型：" + kind.toUpperCase(Locale.ROOT) + "\n大小：" + (sz > 1048576 ? String.format(Locale.US, "%.2f MB", sz / 1048576.0) : sz + " B") + "\n文字：" + text.length() + " 字" + (kind.equals("pdf") ? "\n页数：" + pdfPages : "") + (file != null ? "\n缓存副本：" + file.getAbsolutePath() : "") + "\n\nWord/PDF 类文档在本机解析为文本后可另存为 TXT；原文件不会被改动。")
                .setPositiveButton("知道了", null).show();
    }

    private void search() {
        // Search works only on the editor's text, so a rendered HTML, Markdown or PDF view must be
        // switched to text first.
        if (textScroll.getVisibility() != View.VISIBLE) { toast("请先切到文本模式再搜索"); return; }
        EditText q = new EditText(this); q.setHint("输入要查找的词"); q.setTextSize(16);
        AlertDialog d = new AlertDialog.Builder(this).setTitle("在文档中查找").setView(q)
                .setPositiveButton("查找下一个", null).setNegativeButton("关闭", null).create();
        // The listener is set after show so the positive button does not close the dialog and can
        // be pressed again for the next hit.
        d.setOnShowListener(dd -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String key = q.getText() == null ? "" : q.getText().toString().trim();
            if (key.isEmpty()) { toast("请输入关键词"); return; }
            String whole = editor.getText().toString();
            // Searching starts at the end of the current selection, so after a hit has been
            // selected the next press finds the following one.
            int from = editor.getSelectionEnd(); if (from < 0) from = 0;
            // With no hit after the cursor the search wraps to the start; a document with exactly
            // one hit keeps selecting that same hit.
            int at = whole.indexOf(key, from); if (at < 0) at = whole.indexOf(key);
            if (at < 0) { toast("没有找到「" + key + "」"); announce("没有找到"); return; }
            editor.requestFocus(); editor.setSelection(at, at + key.length());
            LayoutHelper.scrollToSelection(textScroll, editor, at);
            int line = 1; for (int i = 0; i < at; i++) if (whole.charAt(i) == '\n') line++;
            toast("第 " + line + " 行"); announce("已找到，在第 " + line + " 行");
        }));
        d.show();
    }

    /* ============================ PDF ============================ */
    private void openPdf() {
        try {
            // Any earlier renderer is closed before the new one replaces it, so only one
            // PdfRenderer is ever held.
            synchronized (this) {
                if (pdf != null) try { pdf.close(); } catch (Throwable ig) {}
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                try { pdf = new PdfRenderer(pfd); } catch (Throwable t) { try { pfd.close(); } catch (Throwable ig) {} throw t; }
            }
            // A new document always starts at page 0 with zoom 1.
            pdfPages = pdf.getPageCount(); pdfPage = 0; pdfZoom = 1f;
            showOnly(2); renderPdfPage();
            A11y.name(pdfView, name + "，PDF 共 " + pdfPages + " 页，用底部按钮翻页，点「提取文字」可转为文本");
            announce("PDF 共 " + pdfPages + " 页");
        } catch (Throwable t) { setStatus("PDF 打开失败：" + (t.getMessage() == null ? t.toString() : t.getMessage())); }
    }

    private void renderPdfPage() {
        // The page index is copied before the thread starts, so the label and the status describe
        // the page actually rendered even if pdfPage changes meanwhile.
        final int pi = pdfPage;
        new Thread(() -> {
            Bitmap bmp = null;
            try { synchronized (this) {
                PdfRenderer.Page pg = pdf.openPage(pi);
                try {
                // Width is twice the screen width, clamped to 720–1600 px; for example a 1080 px
                // screen gives 2160, clamped to 1600.
                int w = Math.max(720, Math.min(1600, getResources().getDisplayMetrics().widthPixels * 2));
                // Height keeps the page's aspect ratio, using long arithmetic; a 612×792 page at
                // width 1600 gives 1600*792/612 = 2070. A width of 0 is treated as 1 to avoid
                // division by zero.
                int h = (int) ((long) w * pg.getHeight() / Math.max(1, pg.getWidth()));
                // The background is filled white, in night mode too, before rendering because a
                // transparent page would otherwise show through as black or undefined.
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); bmp.eraseColor(0xFFFFFFFF);
                pg.render(bmp, null, new Matrix(), PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } finally { pg.close(); }
            } } catch (Throwable t) { /* ignore */ }
            Bitmap fb = bmp;
            ui(() -> {
                // Any exception leaves bmp null and only the status reports the failure; the image
                // and page label keep the previous page.
                if (fb == null) { setStatus("第 " + (pi + 1) + " 页渲染失败"); return; }
                pdfView.setImageBitmap(fb); pdfView.setImageMatrix(zoomMatrix(fb));
                tvPage.setText((pi + 1) + " / " + pdfPages);
                A11y.name(tvPage, "第 " + (pi + 1) + " 页，共 " + pdfPages + " 页");
                setStatus(name + "：第 " + (pi + 1) + " / " + pdfPages + " 页，双指缩放，点「提取文字」可转为文本");
            });
        }, "pdf-render").start();
    }

    private Matrix zoomMatrix(Bitmap bmp) {
        Matrix m = new Matrix();
        int vw = pdfView.getWidth() > 0 ? pdfView.getWidth() : getResources().getDisplayMetrics().widthPixels;
        // The base scale fits the bitmap to the view width; for example a 1080 px view and a 1600
        // px bitmap give 0.675, and zoom 2.2 makes it 1.485. Before layout, the view width is 0
        // and the screen width is used instead.
        float base = (float) vw / bmp.getWidth(); m.setScale(base * pdfZoom, base * pdfZoom); return m;
    }

    private void attachPdfGestures() {
        ScaleGestureDetector sd = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector det) {
                // Pinch zoom compounds the scale factor each event and clamps it to 0.5–6.
                pdfZoom = Math.max(0.5f, Math.min(6f, pdfZoom * det.getScaleFactor()));
                Bitmap b = pdfView.getDrawable() == null ? null : ((BitmapDrawable) pdfView.getDrawable()).getBitmap();
                if (b != null) pdfView.setImageMatrix(zoomMatrix(b));
                return true;
            }
        });
        GestureDetector tap = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Double tap switches between 2.2 and 1: any zoom above 1.2 goes back to 1, and
            // anything else goes to 2.2.
            @Override public boolean onDoubleTap(MotionEvent e) { pdfZoom = pdfZoom > 1.2f ? 1f : 2.2f; Bitmap b = pdfView.getDrawable() == null ? null : ((BitmapDrawable) pdfView.getDrawable()).getBitmap(); if (b != null) pdfView.setImageMatrix(zoomMatrix(b)); toast(pdfZoom > 1.2f ? "已放大" : "已恢复"); return true; }
        });
        // Both detectors see every event and the listener always returns true, so pdfView consumes
        // all touches; there is no panning across a zoomed page.
        pdfView.setOnTouchListener((v, e) -> { tap.onTouchEvent(e); sd.onTouchEvent(e); return true; });
    }

    private void pdfTurn(int d) {
        if (pdf == null || pdfPages <= 0) return;
        // The target page is clamped to 0…pdfPages-1; at either end the clamp returns the same
        // page, which triggers the message below.
        int np = Math.max(0, Math.min(pdfPages - 1, pdfPage + d));
        if (np == pdfPage) { toast(d > 0 ? "已经是最后一页" : "已经是第一页"); return; }
        pdfPage = np; pdfZoom = 1f; renderPdfPage();
    }

    private void pdfJump() {
        if (pdf == null) return;
        // The dialog takes 1-based page numbers; the handler subtracts 1 and clamps, so 0 or a
        // number past the last page lands on the first or last page, and non-numeric input only
        // shows a toast.
        EditText e = new EditText(this); e.setHint("页码 1-" + pdfPages); e.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this).setTitle("跳到第几页").setView(e)
                .setPositiveButton("跳转", (d, w) -> { try { int n = Integer.parseInt(e.getText().toString().trim()) - 1; pdfPage = Math.max(0, Math.min(pdfPages - 1, n)); pdfZoom = 1f; renderPdfPage(); } catch (Throwable t) { toast("请输入数字"); } })
                .setNegativeButton("取消", null).show();
    }

    /** 提取 PDF 文字层并以文本展示。 */
    private void pdfExtract() {
        // Extraction reads the cached file, so it needs file to be set; the PdfRenderer is not
        // used.
        if (file == null) return;
        setStatus("正在本机提取 PDF 文字层…"); announce("正在提取文字");
        new Thread(() -> {
            String out = ""; String err = "";
            try { byte[] b = DocParsers.readFile(file); out = PdfTextExtractor.extract(this, b); }
            catch (Throwable t) { err = t.getMessage() == null ? t.toString() : t.getMessage(); }
            String fOut = out, fErr = err;
            ui(() -> {
                // Results with fewer than two non-blank characters are treated as a PDF with no
                // text layer, and the page view stays as it is.
                if (!fErr.isEmpty()) { setStatus("提取失败：" + fErr); toast("提取失败"); }
                else if (fOut.trim().length() < 2) { setStatus("这份 PDF 没有文字层（是扫描图片），无法直接提取，需要 OCR"); announce("这份 PDF 是扫描件，没有文字层"); }
                else { text = fOut; kind = "pdf-text"; editable = true; showText(); buildToolbar();
                    setStatus("已提取 " + fOut.length() + " 字（可复制、搜索、另存 TXT）"); }
            });
        }, "pdf-text").start();
    }

    /* ============================ HTML / Markdown ============================ */
    private String mdToHtml(String md) {
        StringBuilder h = new StringBuilder();
        // Line endings are normalised first; the -1 limit keeps trailing empty lines, so each one
        // becomes a <br>.
        String[] lines = md.replace("\r\n", "\n").split("\n", -1);
        boolean inList = false, inCode = false;
        for (String ln : lines) {
            // A ``` line toggles a <pre> block, and lines inside it are only escaped, not given
            // inline formatting.
            if (ln.startsWith("```")) { h.append(inCode ? "</pre>" : "<pre style='background:#1b2436;padding:10px;border-radius:8px;white-space:pre-wrap'>"); inCode = !inCode; continue; }
            if (inCode) { h.append(esc(ln)).append('\n'); continue; }
            // The heading level is the count of leading '#' (1–6), and substring skips the one
            // whitespace after them; for example "### Title" gives <h3>Title</h3>. Seven hashes
            // fail the regex and become a paragraph.
            if (ln.matches("^#{1,6}\\s.*")) { if (inList) { h.append("</ul>"); inList = false; } int l = 0; while (l < 6 && ln.charAt(l) == '#') l++; h.append("<h").append(l).append(">").append(inline(ln.substring(l + 1))).append("</h").append(l).append(">"); }
            else if (ln.matches("^\\s*[-*+]\\s.*")) { if (!inList) { h.append("<ul>"); inList = true; } h.append("<li>").append(inline(ln.replaceFirst("^\\s*[-*+]\\s", ""))).append("</li>"); }
            else { if (inList) { h.append("</ul>"); inList = false; } if (ln.trim().isEmpty()) h.append("<br>"); else if (ln.matches("^>{1,}\\s?.*")) h.append("<blockquote style='border-left:4px solid #4F8CFF;margin:6px 0;padding-left:10px;color:#9FB0E0'>").append(inline(ln.replaceFirst("^>\\s?", ""))).append("</blockquote>"); else h.append("<p>").append(inline(ln)).append("</p>"); }
        }
        // A list still open at the end of input is closed here so the <ul> is balanced.
        if (inList) h.append("</ul>");
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'><style>"
                + "body{font-size:" + fontSp + "px;line-height:1.75;padding:14px;color:" + (night ? "#E6ECF7" : "#1A1F2E") + ";background:" + (night ? "#0B1020" : "#F7F8FB") + ";word-break:break-word}"
                + "h1,h2,h3{line-height:1.3}img{max-width:100%}a{color:#4F8CFF}table{border-collapse:collapse}td,th{border:1px solid #556;padding:4px 8px}hr{border:0;border-top:1px solid #334}"
                + "</style></head><body>" + h + "</body></html>";
    }
    private String inline(String s) {
        s = esc(s);
        // Escaping runs first so raw angle brackets in the source cannot form tags; then images
        // are matched before links so "![a](b)" is not turned into a link.
        s = s.replaceAll("!\\[([^\\]]*)\\]\\(([^)\\s]+)\\)", "<img src='$2' alt='$1'>");
        s = s.replaceAll("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)", "<a href='$2'>$1</a>");
        s = s.replaceAll("\\*\\*([^*]+)\\*\\*", "<b>$1</b>"); s = s.replaceAll("__([^_]+)__", "<b>$1</b>");
        // Bold runs first, and the lookarounds stop a single '*' from matching leftover '**'; for
        // example "**a** and *b*" becomes "<b>a</b> and <i>b</i>".
        s = s.replaceAll("(?<!\\*)\\*([^*]+)\\*(?!\\*)", "<i>$1</i>");
        s = s.replaceAll("`([^`]+)`", "<code style='background:#1b2436;padding:2px 6px;border-radius:4px'>$1</code>");
        return s;
    }
    /**
     * '&' must be replaced first, or the '&' in the "&lt;" and "&gt;" just produced would be
     * escaped a second time; for example "a<b" becomes "a&lt;b".
     */
    private String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /* ============================ 辅助 ============================ */
    private void setStatus(String s) { if (status != null) { status.setText(s); A11y.name(status, s); } }
    /**
     * Posts r to the UI thread and discards anything it throws, so a failure in a posted update
     * does not end the activity.
     */
    private void ui(Runnable r) { runOnUiThread(() -> { try { r.run(); } catch (Throwable ignore) {} }); }

    @Override protected void onDestroy() {
        // Releases the PDF renderer and the WebView; each step has its own try so one failure does
        // not skip the other.
        try { if (pdf != null) pdf.close(); } catch (Throwable ignore) {}
        try { web.destroy(); } catch (Throwable ignore) {}
        super.onDestroy();
    }

    /**
     * Buttons take the theme colours current when they are created, which is why a theme change
     * needs buildToolbar to make new ones.
     */
    private Button op(String t, View.OnClickListener l) {
        Button b = new Button(this); b.setText(t); b.setAllCaps(false); b.setTextSize(13);
        b.setTextColor(night ? TEXT_DARK : TEXT_LIGHT);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(night ? CARD_DARK : CARD_LIGHT); bg.setCornerRadius(dp(8));
        bg.setStroke(1, night ? 0xFF2A3A66 : 0xFFDDE3EE); b.setBackground(bg);
        b.setOnClickListener(l); b.setMinimumHeight(dp(42)); b.setPadding(dp(4), 0, dp(4), 0);
        A11y.name(b, t); return b;
    }
    private LinearLayout row() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setPadding(dp(10), dp(4), dp(10), dp(4)); return r; }
    private LinearLayout.LayoutParams weight() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); p.setMargins(dp(3), 0, dp(3), 0); return p; }
    private LinearLayout.LayoutParams lpm() { return new LinearLayout.LayoutParams(-1, -2); }
    /**
     * Converts dp to pixels, rounded to the nearest whole pixel; for example 16 dp at density 2.75
     * gives 44.5, truncated to 44.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {} }
    private void announce(String s) { try { getWindow().getDecorView().announceForAccessibility(s); } catch (Throwable ignore) {} }

    /** 把 EditText 滚到选中位置（近似）。 */
    private static final class LayoutHelper {
        static void scrollToSelection(ScrollView sv, EditText ed, int offset) {
            // The layout is null before the editor has been measured; then nothing scrolls and the
            // selection alone marks the hit.
            Layout layout = ed.getLayout(); if (layout == null) return;
            int line = layout.getLineForOffset(offset);
            // The scroll stops 40 px above the hit's line so the line is not flush with the top
            // edge, and never scrolls above 0.
            int y = layout.getLineTop(line); sv.smoothScrollTo(0, Math.max(0, y - 40));
        }
    }
}
