package com.ixverix.dibeta;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 本机把办公文档、电子书还原为纯文本（不联网）：
 * DOCX / ODT（ZIP 里的 XML）、EPUB（按 spine 章节顺序）、RTF、DOC（Word 97-2003 复合文档的文字片段表）。
 * 表格一律按「单元格之间制表符、行末换行」排列。另有读文件与文本编码识别。
 */
public final class DocParsers {

    private DocParsers() {}

    /* ============================ DOCX ============================ */

    public static String docx(File f) throws Exception {
        byte[] xml = zipEntry(f, "word/document.xml");
        if (xml == null) throw new Exception("不是有效的 DOCX 文件（缺少 word/document.xml）");
        Document d = Jsoup.parse(new String(xml, StandardCharsets.UTF_8), "", Parser.xmlParser());
        StringBuilder sb = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            int runDepth = 0, cellDepth = 0, skip = 0;
            @Override public void head(Node n, int depth) {
                if (n instanceof TextNode) {
                    if (skip == 0 && n.parent() instanceof Element && ((Element) n.parent()).tagName().equals("w:t"))
                        sb.append(((TextNode) n).getWholeText());
                    return;
                }
                if (!(n instanceof Element)) return;
                String t = ((Element) n).tagName();
                // A text box inside mc:AlternateContent comes twice (Choice and Fallback); only the
                // Choice copy is read.
                if (t.equals("mc:Fallback")) skip++;
                if (skip > 0) return;
                if (t.equals("w:r")) runDepth++;
                else if (t.equals("w:tc")) cellDepth++;
                // w:tab also names tab stops in paragraph properties; only a tab inside a run is text.
                else if (t.equals("w:tab") && runDepth > 0) sb.append('\t');
                else if ((t.equals("w:br") || t.equals("w:cr")) && runDepth > 0) sb.append('\n');
                else if (t.equals("w:noBreakHyphen")) sb.append('-');
            }
            @Override public void tail(Node n, int depth) {
                if (!(n instanceof Element)) return;
                String t = ((Element) n).tagName();
                if (t.equals("mc:Fallback")) { skip--; return; }
                if (skip > 0) return;
                if (t.equals("w:r")) runDepth--;
                else if (t.equals("w:p")) sb.append(cellDepth > 0 ? ' ' : '\n');
                else if (t.equals("w:tc")) { cellDepth--; trimEnd(sb, " "); sb.append('\t'); }
                else if (t.equals("w:tr")) { trimEnd(sb, "\t"); sb.append('\n'); }
            }
        }, d);
        return tidy(sb);
    }

    /* ============================ ODT ============================ */

    public static String odt(File f) throws Exception {
        byte[] xml = zipEntry(f, "content.xml");
        if (xml == null) throw new Exception("不是有效的 ODT 文件（缺少 content.xml）");
        Document d = Jsoup.parse(new String(xml, StandardCharsets.UTF_8), "", Parser.xmlParser());
        Element body = d.selectFirst("office|body");
        StringBuilder sb = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            int cellDepth = 0, skip = 0, para = 0;
            @Override public void head(Node n, int depth) {
                // ODF collapses white space inside a paragraph; runs of spaces come as text:s.
                if (n instanceof TextNode) { if (skip == 0 && para > 0) sb.append(((TextNode) n).getWholeText().replaceAll("[ \\t\\r\\n]+", " ")); return; }
                if (!(n instanceof Element)) return;
                Element e = (Element) n; String t = e.tagName();
                // Footnotes and comments would break the sentence they sit in, so they are left out.
                if (t.equals("text:note") || t.equals("office:annotation")) skip++;
                if (skip > 0) return;
                if (t.equals("table:table-cell")) cellDepth++;
                else if (t.equals("text:p") || t.equals("text:h")) para++;
                else if (t.equals("text:tab")) sb.append('\t');
                else if (t.equals("text:line-break")) sb.append('\n');
                else if (t.equals("text:s")) {
                    int c = 1; try { c = Math.max(1, Integer.parseInt(e.attr("text:c"))); } catch (Exception ignored) {}
                    for (int i = 0; i < c; i++) sb.append(' ');
                }
            }
            @Override public void tail(Node n, int depth) {
                if (!(n instanceof Element)) return;
                String t = ((Element) n).tagName();
                if (t.equals("text:note") || t.equals("office:annotation")) { skip--; return; }
                if (skip > 0) return;
                if (t.equals("text:p") || t.equals("text:h")) { para--; sb.append(cellDepth > 0 ? ' ' : '\n'); }
                else if (t.equals("table:table-cell")) { cellDepth--; trimEnd(sb, " "); sb.append('\t'); }
                else if (t.equals("table:table-row")) { trimEnd(sb, "\t"); sb.append('\n'); }
            }
        }, body != null ? body : d);
        return tidy(sb);
    }

    /* ============================ EPUB ============================ */

    /**
     * 章节顺序取自 OPF 的 spine；找不到 OPF 或 spine 时按文件名顺序读全部 HTML/XHTML。
     */
    public static String epub(File f) throws Exception {
        try (ZipFile z = new ZipFile(f)) {
            List<String> chapters = new ArrayList<>();
            String opfPath = null;
            byte[] container = read(z, "META-INF/container.xml");
            if (container != null) {
                Element rf = Jsoup.parse(new String(container, StandardCharsets.UTF_8), "", Parser.xmlParser()).selectFirst("rootfile");
                if (rf != null && !rf.attr("full-path").isEmpty()) opfPath = rf.attr("full-path");
            }
            if (opfPath == null) {
                for (ZipEntry e : Collections.list(z.entries())) if (e.getName().toLowerCase(Locale.ROOT).endsWith(".opf")) { opfPath = e.getName(); break; }
            }
            byte[] opf = opfPath == null ? null : read(z, opfPath);
            if (opf != null) {
                String dir = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
                Document od = Jsoup.parse(new String(opf, StandardCharsets.UTF_8), "", Parser.xmlParser());
                Map<String, String> hrefs = new HashMap<>();
                for (Element it : od.getElementsByTag("item")) hrefs.put(it.attr("id"), it.attr("href"));
                for (Element it : od.getElementsByTag("opf:item")) hrefs.put(it.attr("id"), it.attr("href"));
                List<Element> refs = new ArrayList<>(od.getElementsByTag("itemref"));
                refs.addAll(od.getElementsByTag("opf:itemref"));
                for (Element ref : refs) {
                    String h = hrefs.get(ref.attr("idref"));
                    if (h == null || h.isEmpty()) continue;
                    int hash = h.indexOf('#'); if (hash >= 0) h = h.substring(0, hash);
                    String p = normalize(dir + URLDecoder.decode(h.replace("+", "%2B"), "UTF-8"));
                    if (!chapters.contains(p)) chapters.add(p);
                }
            }
            if (chapters.isEmpty()) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName().toLowerCase(Locale.ROOT);
                    if (n.endsWith(".xhtml") || n.endsWith(".html") || n.endsWith(".htm")) chapters.add(e.getName());
                }
                Collections.sort(chapters);
            }
            if (chapters.isEmpty()) throw new Exception("不是有效的 EPUB 文件（找不到章节）");
            StringBuilder all = new StringBuilder();
            for (String c : chapters) {
                byte[] b = read(z, c);
                if (b == null) continue;
                String t = htmlText(new String(b, xmlCharset(b)));
                if (t.isEmpty()) continue;
                if (all.length() > 0) all.append("\n\n");
                all.append(t);
            }
            return all.toString();
        }
    }

    /** HTML 正文转文字：块级元素换行，表格单元格用制表符，脚本/样式不取。 */
    private static String htmlText(String html) {
        Document d = Jsoup.parse(html);
        StringBuilder sb = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override public void head(Node n, int depth) {
                if (n instanceof TextNode) {
                    String s = ((TextNode) n).text();
                    // Whitespace-only nodes between tags add at most one space, never at a line start.
                    if (s.trim().isEmpty()) { if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n' && sb.charAt(sb.length() - 1) != ' ') sb.append(' '); }
                    else sb.append(sb.length() == 0 || sb.charAt(sb.length() - 1) == '\n' ? s.replaceAll("^\\s+", "") : s);
                } else if (n instanceof Element && ((Element) n).normalName().equals("br")) sb.append('\n');
            }
            @Override public void tail(Node n, int depth) {
                if (!(n instanceof Element)) return;
                Element e = (Element) n; String t = e.normalName();
                if (t.equals("td") || t.equals("th")) sb.append('\t');
                else if (e.isBlock() && !t.equals("body") && !t.equals("html")) sb.append('\n');
            }
        }, d.body());
        return tidy(sb);
    }

    /** "a/b/../c.xhtml" → "a/c.xhtml"。 */
    private static String normalize(String p) {
        Deque<String> out = new ArrayDeque<>();
        for (String s : p.split("/")) {
            if (s.isEmpty() || s.equals(".")) continue;
            if (s.equals("..")) { if (!out.isEmpty()) out.removeLast(); } else out.addLast(s);
        }
        return String.join("/", out);
    }

    /** XHTML 的 XML 声明里写了 encoding 就用它，否则 UTF-8。 */
    private static Charset xmlCharset(byte[] b) {
        String head = new String(b, 0, Math.min(b.length, 200), StandardCharsets.ISO_8859_1);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("encoding=[\"']([A-Za-z0-9_\\-]+)[\"']").matcher(head);
        if (m.find()) try { return Charset.forName(m.group(1)); } catch (Exception ignored) {}
        return StandardCharsets.UTF_8;
    }

    /* ============================ RTF ============================ */

    /** RTF 外层组里当作「非正文」整组跳过的目标。 */
    private static final String[] RTF_SKIP = {"fonttbl", "colortbl", "stylesheet", "info", "pict", "header", "headerl",
            "headerr", "headerf", "footer", "footerl", "footerr", "footerf", "footnote", "listtable", "listoverridetable",
            "revtbl", "rsidtbl", "generator", "xmlnstbl", "themedata", "colorschememapping", "datastore",
            "latentstyles", "fldinst", "object", "objdata", "filetbl", "annotation", "atnid", "atnauthor"};

    private static final class RtfState {
        boolean skip, fontTbl; int uc = 1; String cs;
        RtfState copy() { RtfState s = new RtfState(); s.skip = skip; s.fontTbl = fontTbl; s.uc = uc; s.cs = cs; return s; }
    }

    public static String rtf(File f) throws Exception {
        return rtfText(readFile(f));
    }

    private static String rtfText(byte[] b) throws Exception {
        String s = new String(b, StandardCharsets.ISO_8859_1);
        if (!s.startsWith("{\\rtf")) throw new Exception("不是有效的 RTF 文件");
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream pend = new ByteArrayOutputStream();
        Deque<RtfState> stack = new ArrayDeque<>();
        RtfState st = new RtfState(); st.cs = "windows-1252";
        String docCs = "windows-1252";
        Map<Integer, String> fontCs = new HashMap<>();
        int curFont = -1, skipChars = 0;
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '{') { flush(out, pend, st.cs); stack.push(st); st = st.copy(); skipChars = 0; i++; continue; }
            if (c == '}') { flush(out, pend, st.cs); if (!stack.isEmpty()) st = stack.pop(); skipChars = 0; i++; continue; }
            if (c == '\r' || c == '\n') { i++; continue; }
            if (c != '\\') {
                if (skipChars > 0) skipChars--;
                else if (!st.skip) pend.write(c);
                i++; continue;
            }
            // Control word or symbol.
            i++;
            if (i >= n) break;
            char d = s.charAt(i);
            if (!((d >= 'a' && d <= 'z') || (d >= 'A' && d <= 'Z'))) {
                i++;
                if (d == '\'') {
                    int v = -1;
                    if (i + 2 <= n) try { v = Integer.parseInt(s.substring(i, i + 2), 16); } catch (Exception ignored) {}
                    i += 2;
                    if (v < 0) continue;
                    if (skipChars > 0) skipChars--;
                    else if (!st.skip) pend.write(v);
                } else if (d == '*') { st.skip = true; }
                else if (!st.skip) {
                    if (d == '\\' || d == '{' || d == '}') pend.write(d);
                    else if (d == '~') pend.write(' ');
                    else if (d == '_') pend.write('-');
                    else if (d == '\r' || d == '\n') { flush(out, pend, st.cs); out.append('\n'); }
                }
                continue;
            }
            int ws = i;
            while (i < n && s.charAt(i) >= 'a' && s.charAt(i) <= 'z') i++;
            String word = s.substring(ws, i);
            int ps = i;
            if (i < n && s.charAt(i) == '-') i++;
            while (i < n && Character.isDigit(s.charAt(i))) i++;
            boolean hasParam = i > ps && !(i == ps + 1 && s.charAt(ps) == '-');
            int param = 0;
            if (hasParam) try { param = Integer.parseInt(s.substring(ps, i)); } catch (Exception ignored) {}
            if (i < n && s.charAt(i) == ' ') i++;

            if (word.equals("bin")) { i += Math.max(0, param); continue; }
            if (word.equals("fonttbl")) { st.skip = true; st.fontTbl = true; continue; }
            if (st.fontTbl) {
                if (word.equals("f")) curFont = param;
                else if (word.equals("fcharset") && curFont >= 0) {
                    // ANSI, DEFAULT and SYMBOL fonts use the document's code page.
                    int cp = fcharsetCp(param);
                    String cs = cp < 0 ? docCs : cpCharset(cp);
                    if (cs != null) fontCs.put(curFont, cs);
                }
                continue;
            }
            if (word.equals("ansicpg")) { String cs = cpCharset(param); if (cs != null) { docCs = cs; flush(out, pend, st.cs); st.cs = cs; } continue; }
            if (word.equals("f") && hasParam) {
                flush(out, pend, st.cs);
                String cs = fontCs.get(param);
                st.cs = cs != null ? cs : docCs;
                continue;
            }
            if (word.equals("uc")) { st.uc = Math.max(0, param); continue; }
            for (String k : RTF_SKIP) if (k.equals(word)) { st.skip = true; break; }
            if (st.skip) continue;
            if (word.equals("u")) {
                flush(out, pend, st.cs);
                out.append((char) (param < 0 ? param + 65536 : param));
                skipChars = st.uc;
                continue;
            }
            String emit = null;
            switch (word) {
                case "par": case "line": case "sect": case "page": case "row": emit = "\n"; break;
                case "tab": case "cell": emit = "\t"; break;
                case "emdash": emit = "\u2014"; break;
                case "endash": emit = "\u2013"; break;
                case "bullet": emit = "\u2022"; break;
                case "lquote": emit = "\u2018"; break;
                case "rquote": emit = "\u2019"; break;
                case "ldblquote": emit = "\u201C"; break;
                case "rdblquote": emit = "\u201D"; break;
                case "emspace": case "enspace": case "qmspace": emit = " "; break;
                default: break;
            }
            if (emit != null) {
                flush(out, pend, st.cs);
                // A row ends with \cell followed by \row: the last tab gives way to the line break.
                if (word.equals("row") && out.length() > 0 && out.charAt(out.length() - 1) == '\t') out.setLength(out.length() - 1);
                out.append(emit);
            }
        }
        flush(out, pend, st.cs);
        return tidy(out);
    }

    private static void flush(StringBuilder out, ByteArrayOutputStream pend, String cs) {
        if (pend.size() == 0) return;
        Charset c;
        try { c = Charset.forName(cs); } catch (Exception e) { c = StandardCharsets.ISO_8859_1; }
        out.append(new String(pend.toByteArray(), c));
        pend.reset();
    }

    /** RTF \fcharset 值 → Windows 代码页。 */
    private static int fcharsetCp(int fcs) {
        switch (fcs) {
            case 128: return 932; case 129: return 949; case 134: return 936; case 136: return 950;
            case 161: return 1253; case 162: return 1254; case 163: return 1258; case 177: return 1255;
            case 178: return 1256; case 186: return 1257; case 204: return 1251; case 222: return 874;
            case 238: return 1250; default: return -1;
        }
    }

    private static String cpCharset(int cp) {
        String name;
        switch (cp) {
            case 936: name = "GBK"; break;
            case 950: name = "Big5"; break;
            case 932: name = "Shift_JIS"; break;
            case 949: name = "EUC-KR"; break;
            case 874: name = "x-windows-874"; break;
            case 65001: name = "UTF-8"; break;
            default: name = "windows-" + cp;
        }
        try { return Charset.isSupported(name) ? name : null; } catch (Exception e) { return null; }
    }

    /* ============================ DOC（Word 97-2003） ============================ */

    public static String doc(File f) throws Exception {
        byte[] b = readFile(f);
        // Files saved as RTF or DOCX but named .doc are common; they go to their own parser.
        if (b.length > 5 && new String(b, 0, 5, StandardCharsets.ISO_8859_1).equals("{\\rtf")) return rtfText(b);
        if (b.length > 2 && b[0] == 'P' && b[1] == 'K') return docx(f);
        Cfb cfb = new Cfb(b);
        byte[] wd = cfb.stream("WordDocument");
        if (wd == null || wd.length < 0x200) throw new Exception("不是有效的 Word 文档（缺少 WordDocument 流）");
        if (u16(wd, 0) != 0xA5EC) throw new Exception("不是有效的 Word 文档");
        if (u16(wd, 2) < 0xC1) throw new Exception("暂不支持 Word 95 及更早的格式，请另存为 DOCX 后再打开");
        int flags = u16(wd, 0x0A);
        if ((flags & 0x0100) != 0) throw new Exception("文档已加密，无法读取");
        byte[] table = cfb.stream((flags & 0x0200) != 0 ? "1Table" : "0Table");
        if (table == null) throw new Exception("Word 文档缺少表流");
        // FIB: FibBase (32 bytes), csw + FibRgW97, cslw + FibRgLw97, cbRgFcLcb + FibRgFcLcb97.
        int csw = u16(wd, 0x20);
        int lw = 0x22 + csw * 2;
        int cslw = u16(wd, lw);
        int rgLw = lw + 2;
        long ccpText = u32(wd, rgLw + 12);
        int rgFcLcb = rgLw + cslw * 4 + 2;
        long fcClx = u32(wd, rgFcLcb + 66 * 4), lcbClx = u32(wd, rgFcLcb + 67 * 4);
        if (fcClx + lcbClx > table.length || lcbClx <= 0) throw new Exception("Word 文档结构损坏（片段表）");
        // Clx: any number of Prc (0x01, cb, grpprl) and then one Pcdt (0x02, lcb, PlcPcd).
        int p = (int) fcClx, end = (int) (fcClx + lcbClx);
        while (p < end && table[p] == 0x01) p += 3 + u16(table, p + 1);
        if (p >= end || table[p] != 0x02) throw new Exception("Word 文档结构损坏（片段表）");
        int lcb = (int) u32(table, p + 1);
        int plc = p + 5;
        int pieces = (lcb - 4) / 12;
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < pieces; k++) {
            long cpStart = u32(table, plc + k * 4), cpEnd = u32(table, plc + (k + 1) * 4);
            int pcd = plc + (pieces + 1) * 4 + k * 8;
            long fc = u32(table, pcd + 2);
            int len = (int) Math.max(0, cpEnd - cpStart);
            if ((fc & 0x40000000L) != 0) {
                int off = (int) ((fc & 0x3FFFFFFFL) / 2);
                if (off + len > wd.length) len = Math.max(0, wd.length - off);
                sb.append(new String(wd, off, len, Charset.forName("windows-1252")));
            } else {
                int off = (int) fc;
                if (off + len * 2 > wd.length) len = Math.max(0, (wd.length - off) / 2);
                sb.append(new String(wd, off, len * 2, StandardCharsets.UTF_16LE));
            }
        }
        String text = ccpText > 0 && ccpText < sb.length() ? sb.substring(0, (int) ccpText) : sb.toString();
        return tidy(wordChars(text));
    }

    /** Word 正文里的特殊字符：段落标记、单元格/行标记、域代码、对象占位。 */
    private static StringBuilder wordChars(String t) {
        StringBuilder out = new StringBuilder(t.length());
        int fieldDepth = 0; List<Boolean> inCode = new ArrayList<>();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == 0x13) { inCode.add(true); fieldDepth++; continue; }
            if (c == 0x14) { if (fieldDepth > 0) inCode.set(fieldDepth - 1, false); continue; }
            if (c == 0x15) { if (fieldDepth > 0) { inCode.remove(fieldDepth - 1); fieldDepth--; } continue; }
            if (inCode.contains(true)) continue;
            switch (c) {
                case '\r': case 0x0B: case 0x0C: out.append('\n'); break;
                // 0x07 ends a cell; a second one right after ends the row.
                case 0x07:
                    if (i > 0 && t.charAt(i - 1) == 0x07) { if (out.length() > 0 && out.charAt(out.length() - 1) == '\t') out.setLength(out.length() - 1); out.append('\n'); }
                    else out.append('\t');
                    break;
                case 0x1E: out.append('-'); break;
                case 0x01: case 0x08: case 0x1F: case 0x02: case 0x05: break;
                default: if (c >= 0x20 || c == '\t') out.append(c);
            }
        }
        return out;
    }

    /** 复合文档（OLE2 / CFB）里按名字取流。 */
    private static final class Cfb {
        private final byte[] b;
        private final int secSize, miniCutoff;
        private final int[] fat, miniFat;
        private final Map<String, int[]> dir = new LinkedHashMap<>();   // name → {start, size}
        private byte[] miniStream = new byte[0];

        Cfb(byte[] data) throws Exception {
            b = data;
            if (b.length < 512 || u32(b, 0) != 0xE011CFD0L || u32(b, 4) != 0xE11AB1A1L)
                throw new Exception("不是有效的 Word 文档（非复合文档格式）");
            secSize = 1 << u16(b, 0x1E);
            miniCutoff = (int) u32(b, 0x38);
            int nFat = (int) u32(b, 0x2C);
            List<Integer> difat = new ArrayList<>();
            for (int k = 0; k < 109; k++) { long v = u32(b, 0x4C + k * 4); if (v < 0xFFFFFFFAL) difat.add((int) v); }
            long ds = u32(b, 0x44);
            for (int guard = 0; ds < 0xFFFFFFFAL && guard < 10000; guard++) {
                int off = (int) ((ds + 1) * secSize);
                if (off + secSize > b.length) break;
                for (int k = 0; k < secSize / 4 - 1; k++) { long v = u32(b, off + k * 4); if (v < 0xFFFFFFFAL) difat.add((int) v); }
                ds = u32(b, off + secSize - 4);
            }
            int per = secSize / 4;
            fat = new int[Math.min(nFat, difat.size()) * per];
            for (int k = 0; k * per < fat.length; k++) {
                int off = (difat.get(k) + 1) * secSize;
                for (int j = 0; j < per && off + j * 4 + 4 <= b.length; j++) fat[k * per + j] = (int) u32(b, off + j * 4);
            }
            byte[] dirBytes = chain((int) u32(b, 0x30), -1);
            int count = dirBytes.length / 128;
            if (count == 0 || dirBytes[0x42] != 5) throw new Exception("Word 文档结构损坏（目录）");
            int rootStart = (int) u32(dirBytes, 0x74), rootSize = (int) u32(dirBytes, 0x78);
            // Only the root storage's own streams count: an embedded object keeps its own
            // "WordDocument" in a sub-storage. The children form a tree through left/right siblings.
            Deque<Integer> todo = new ArrayDeque<>();
            boolean[] seen = new boolean[count];
            todo.push((int) u32(dirBytes, 0x4C));
            while (!todo.isEmpty()) {
                int id = todo.pop();
                if (id < 0 || id >= count || seen[id]) continue;
                seen[id] = true;
                int off = id * 128;
                todo.push((int) u32(dirBytes, off + 0x44));
                todo.push((int) u32(dirBytes, off + 0x48));
                int nameLen = u16(dirBytes, off + 0x40);
                if (dirBytes[off + 0x42] != 2 || nameLen < 2 || nameLen > 64) continue;
                String name = new String(dirBytes, off, nameLen - 2, StandardCharsets.UTF_16LE);
                dir.put(name.toLowerCase(Locale.ROOT), new int[]{(int) u32(dirBytes, off + 0x74), (int) u32(dirBytes, off + 0x78)});
            }
            byte[] mf = chain((int) u32(b, 0x3C), -1);
            miniFat = new int[mf.length / 4];
            for (int k = 0; k < miniFat.length; k++) miniFat[k] = (int) u32(mf, k * 4);
            miniStream = chain(rootStart, rootSize);
        }

        byte[] stream(String name) {
            int[] e = dir.get(name.toLowerCase(Locale.ROOT));
            if (e == null) return null;
            if (e[1] < miniCutoff) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                int s = e[0];
                for (int guard = 0; s >= 0 && s < miniFat.length && bo.size() < e[1] && guard < 1_000_000; guard++) {
                    int off = s * 64;
                    if (off + 64 > miniStream.length) break;
                    bo.write(miniStream, off, 64);
                    s = miniFat[s];
                }
                byte[] all = bo.toByteArray();
                return all.length > e[1] ? java.util.Arrays.copyOf(all, e[1]) : all;
            }
            return chain(e[0], e[1]);
        }

        /** 按 FAT 读一条扇区链；size &lt; 0 表示读到链尾。 */
        private byte[] chain(int start, int size) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int s = start;
            for (int guard = 0; s >= 0 && s < fat.length && guard <= fat.length; guard++) {
                int off = (s + 1) * secSize;
                if (off + secSize > b.length) { if (off < b.length) bo.write(b, off, b.length - off); break; }
                bo.write(b, off, secSize);
                if (size >= 0 && bo.size() >= size) break;
                s = fat[s];
            }
            byte[] all = bo.toByteArray();
            return size >= 0 && all.length > size ? java.util.Arrays.copyOf(all, size) : all;
        }
    }

    private static int u16(byte[] b, int o) { return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8); }
    private static long u32(byte[] b, int o) { return (u16(b, o) | ((long) u16(b, o + 2) << 16)) & 0xFFFFFFFFL; }

    /* ============================ 通用 ============================ */

    public static byte[] readFile(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream((int) Math.max(32, Math.min(f.length(), Integer.MAX_VALUE - 8)));
            byte[] buf = new byte[64 * 1024]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        }
    }

    /**
     * 识别文本编码，返回 Java 字符集名："UTF-8"、"UTF-16LE"、"UTF-16BE" 或 "GBK"。
     * 先看 BOM，再看 UTF-16 的零字节规律，再验证是否为合法 UTF-8，都不是按 GBK。
     */
    public static String detectCharset(byte[] b) {
        if (b == null || b.length == 0) return "UTF-8";
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) return "UTF-8";
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) return "UTF-16LE";
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) return "UTF-16BE";
        int sample = Math.min(b.length, 8192) & ~1, evenZero = 0, oddZero = 0;
        for (int i = 0; i < sample; i += 2) { if (b[i] == 0) evenZero++; if (b[i + 1] == 0) oddZero++; }
        int pairs = Math.max(1, sample / 2);
        if (oddZero * 10 > pairs * 3 && evenZero * 10 < pairs) return "UTF-16LE";
        if (evenZero * 10 > pairs * 3 && oddZero * 10 < pairs) return "UTF-16BE";
        // Up to 1 MB is checked; a multi-byte sequence cut off by that limit is not an error.
        int len = Math.min(b.length, 1 << 20);
        if (len < b.length) while (len > 0 && (b[len] & 0xC0) == 0x80) len--;
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b, 0, len));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        }
    }

    private static byte[] zipEntry(File f, String name) throws Exception {
        try (ZipFile z = new ZipFile(f)) { return read(z, name); }
        catch (java.util.zip.ZipException e) { throw new Exception("文件不是有效的压缩包格式，可能已损坏"); }
    }

    private static byte[] read(ZipFile z, String name) throws Exception {
        ZipEntry e = z.getEntry(name);
        if (e == null) {
            // Entry names are matched without regard to case as a fallback.
            for (ZipEntry x : Collections.list(z.entries())) if (x.getName().equalsIgnoreCase(name)) { e = x; break; }
        }
        if (e == null) return null;
        try (InputStream in = z.getInputStream(e)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        }
    }

    private static void trimEnd(StringBuilder sb, String chars) {
        while (sb.length() > 0 && chars.indexOf(sb.charAt(sb.length() - 1)) >= 0) sb.setLength(sb.length() - 1);
    }

    /** 行尾空白去掉，连续空行最多留一行，首尾空行去掉。 */
    private static String tidy(CharSequence s) {
        String[] lines = s.toString().replace("\r\n", "\n").split("\n", -1);
        StringBuilder out = new StringBuilder();
        int blank = 0;
        for (String l : lines) {
            String t = l.replaceAll("[ \\t\\u00A0]+$", "");
            if (t.trim().isEmpty()) { blank++; continue; }
            if (out.length() > 0) out.append(blank > 0 ? "\n\n" : "\n");
            blank = 0;
            out.append(t);
        }
        return out.toString();
    }
}
