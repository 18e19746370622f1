package com.ixverix.dibeta;

import android.content.Context;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * 本机提取 PDF 的文字层（PDFBox），不上传。扫描件没有文字层，结果为空串。
 * PDF 组件缺失时调用会抛 NoClassDefFoundError，由调用方处理。
 */
public final class PdfTextExtractor {

    private PdfTextExtractor() {}

    public static String extract(Context ctx, byte[] pdf) throws Exception {
        if (pdf == null || pdf.length == 0) throw new Exception("PDF 内容为空");
        PDDocument doc;
        try {
            doc = PDDocument.load(pdf);
        } catch (InvalidPasswordException e) {
            throw new Exception("PDF 已加密，需要密码才能提取文字");
        }
        try {
            String text = new PDFTextStripper().getText(doc);
            return text == null ? "" : text;
        } finally {
            doc.close();
        }
    }
}
