package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest {

    private static File file(String name) {
        File d = new File(RuntimeEnvironment.getApplication().getFilesDir(), "in");
        d.mkdirs();
        return new File(d, name);
    }

    private static File zip(String name, String... pathsAndBodies) throws Exception {
        File f = file(name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < pathsAndBodies.length; i += 2) {
                z.putNextEntry(new ZipEntry(pathsAndBodies[i]));
                z.write(pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return f;
    }

    private static Activity open(Intent i) {
        i.setClass(RuntimeEnvironment.getApplication(), DocumentActivity.class);
        return Robolectric.buildActivity(DocumentActivity.class, i).setup().get();
    }

    private static Activity openPath(File f) {
        return open(new Intent().putExtra("doc_path", f.getAbsolutePath()));
    }

    /** The page's button with this text, or null. */
    private static Button button(Activity a, String text) {
        return Screens.find(a.getWindow().getDecorView(), Button.class, b -> text.equals(b.getText().toString()));
    }

    private static String shownText(Activity a) {
        EditText ed = Screens.find(a.getWindow().getDecorView(), EditText.class);
        Screens.waitUntil(() -> ed.getText().length() > 0, 20000);
        return ed.getText().toString();
    }

    @Test
    public void docxFromUriShowsTableTextAndSavesAsTxt() throws Exception {
        File f = zip("report.docx", "word/document.xml",
                "<w:document xmlns:w=\"w\"><w:body><w:p><w:r><w:t>季度报告</w:t></w:r></w:p>"
                + "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>A</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>B</w:t></w:r></w:p></w:tc></w:tr>"
                + "<w:tr><w:tc><w:p><w:r><w:t>C</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>D</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"
                + "</w:body></w:document>");
        // The URI goes through DocFiles' cache copy, whose name must keep ".docx" for the parser choice.
        Activity a = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        assertEquals("季度报告\nA\tB\nC\tD", shownText(a));

        button(a, "保存").performClick();
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "文档编辑/report.txt");
        Screens.waitUntil(out::exists, 20000);
        assertEquals("季度报告\nA\tB\nC\tD", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void epubChaptersFollowTheSpineNotTheZipOrder() throws Exception {
        File f = zip("book.epub",
                "mimetype", "application/epub+zip",
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>",
                "OEBPS/Text/b.xhtml", "<html><head><title>x</title></head><body><h1>第二章</h1><p>后来</p></body></html>",
                "OEBPS/Text/a.xhtml", "<html><body><h1>第一章</h1><p>从前&amp;现在</p></body></html>",
                "OEBPS/content.opf", "<package><manifest><item id=\"c2\" href=\"Text/b.xhtml\"/><item id=\"c1\" href=\"Text/a.xhtml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
        assertEquals("第一章\n从前&现在\n\n第二章\n后来", shownText(openPath(f)));
    }

    @Test
    public void pdfTextLayerIsExtractedOnRequest() throws Exception {
        File f = file("slides.pdf");
        try (PDDocument d = new PDDocument()) {
            PDPage p = new PDPage();
            d.addPage(p);
            try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 14); cs.newLineAtOffset(72, 700);
                cs.showText("Hello PDF layer"); cs.endText();
            }
            d.save(f);
        }
        Activity a = openPath(f);
        shadowOf(Looper.getMainLooper()).idle();
        // The mode button of a PDF starts the text extraction.
        Button mode = button(a, "编辑");
        if (mode == null) mode = button(a, "提取文字");
        mode.performClick();
        assertEquals("Hello PDF layer", shownText(a).trim());
    }

    @Test
    public void gbkTextAndRtfAreDecoded() throws Exception {
        File txt = file("notes.txt");
        Files.write(txt.toPath(), "中文笔记，第二行".getBytes("GBK"));
        assertEquals("中文笔记，第二行", shownText(openPath(txt)));

        File rtf = file("memo.rtf");
        Files.write(rtf.toPath(), ("{\\rtf1\\ansi\\ansicpg936{\\fonttbl{\\f0\\fcharset134 SimSun;}}\\uc1\\f0 "
                + "\\'c4\\'e3\\'ba\\'c3\\par \\u19990?\\u30028?}").getBytes(StandardCharsets.ISO_8859_1));
        String shown = shownText(openPath(rtf));
        assertEquals("你好\n世界", shown);
    }

    @Test
    public void utf16BigEndianTextDropsItsByteOrderMark() throws Exception {
        File txt = file("wide.txt");
        Files.write(txt.toPath(), "\uFEFF宽字符笔记".getBytes(StandardCharsets.UTF_16BE));
        assertEquals("宽字符笔记", shownText(openPath(txt)));
    }

    @Test
    public void savingAnHtmlPreviewOpenedAfterATextFileWritesTheHtml() throws Exception {
        File txt = file("earlier.txt");
        Files.write(txt.toPath(), "先前的文本".getBytes(StandardCharsets.UTF_8));
        File page = file("page.html");
        Files.write(page.toPath(), "<p>新的网页</p>".getBytes(StandardCharsets.UTF_8));
        Intent first = new Intent().putExtra("doc_path", txt.getAbsolutePath());
        first.setClass(RuntimeEnvironment.getApplication(), DocumentActivity.class);
        ActivityController<DocumentActivity> c = Robolectric.buildActivity(DocumentActivity.class, first).setup();
        Activity a = c.get();
        assertEquals("先前的文本", shownText(a));

        c.newIntent(new Intent().putExtra("doc_path", page.getAbsolutePath()));
        WebView web = Screens.find(a.getWindow().getDecorView(), WebView.class);
        Screens.waitUntil(() -> web.getVisibility() == View.VISIBLE, 20000);
        button(a, "保存").performClick();
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "文档编辑/page.html");
        Screens.waitUntil(out::exists, 20000);
        assertEquals("<p>新的网页</p>", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }
}
