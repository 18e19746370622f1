/*
 * Persists a list of shelves as one JSON file in the app's private files directory, along with a
 * separate, capped JSON list of search keywords. Each shelf holds books that carry a reading
 * position and text-replacement rules. load fills in lists that Gson leaves null, and save sorts
 * shelves and books (pinned first, then newest) before writing through a temporary file and a
 * rename. The text helpers read a book file as UTF-8 or GBK, split it into chapters by matching
 * title lines, apply a book's replacement rules, and turn a chapter and paragraph position into a
 * percentage and a display title. Every method is static, and the load and save methods turn any
 * error into an empty result or a silent no-op.
 */
package com.ixverix.dibeta;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 读书数据模型 + 持久化 + 文本工具（分章、净化规则）。
 * 数据存放在 App 私有 files 目录。
 */
public final class ReadingStore {

    /**
     * Matches one trimmed line as a chapter title. Accepted forms are a "第…章"-style heading with
     * Chinese or Arabic numerals, a number followed by a dot, an enumeration comma or a space and
     * text, "chapter" plus digits or roman letters, a volume heading, one of a fixed set of front-
     * and back-matter words, or a bare number of up to five digits. One trailing punctuation mark
     * is allowed; splitChapters compiles this pattern case-insensitively and rejects lines over 60
     * characters before matching.
     */
    private static final String CH_PATTERN = "^\\s*(第\\s*[0-9零一二三四五六七八九十百千两]+\\s*[章节回卷部篇集].{0,40}|第\\s*[0-9]+\\s*[章节回卷部篇集].{0,40}|[0-9]{1,4}\\s*[\\.、．].{1,40}|[0-9]{1,4}\\s+[^0-9].{0,40}|\\s*chapter\\s*[0-9ivxlcdm]+.{0,40}|卷[0-9一二三四五六七八九十]+\\s*.{0,40}|(序章|序言|楔子|番外|番外篇|外传|后记|尾声|终章|结语|前言|引言|简介|内容简介|人物介绍|引子)[^\\r\\n]{0,40}|0*[1-9][0-9]{0,4})\\s*[，。、·:：]?\\s*$";
    private static final String DATA_FILE = "reading_data.json";
    private static final String HISTORY_FILE = "reading_search_history.json";
    /**
     * saveSearchHistory cuts the list from its tail down to this size. Because addSearchHistory
     * inserts at index 0, the oldest keywords are the ones dropped.
     */
    private static final int HISTORY_MAX = 30;
    private static final Gson GSON = new Gson();

    public static class ReplaceRule {
        public String match = "";
        public String replacement = "";
        public boolean regex = false;
    }

    /**
     * chapterIndex and paragraphIndex are positions in the list splitChapters returns for this
     * book's text, and progressText clamps both before use. The rules are passed to applyRules.
     */
    public static class Book {
        public String id = "";
        public String name = "";
        public String path = ""; // txt 文件路径
        public boolean pinned = false;
        public long addedAt = 0;
        public long lastReadAt = 0;
        public int chapterIndex = 0;
        public int paragraphIndex = 0;
        public String voiceId = "";
        public boolean voicePerBook = false;
        public List<ReplaceRule> rules = new ArrayList<>();
    }

    public static class Shelf {
        public String id = "";
        public String name = "";
        public boolean pinned = false;
        public long createdAt = 0;
        public List<Book> books = new ArrayList<>();
    }

    public static class Chapter {
        public String title = "";
        public List<String> paragraphs = new ArrayList<>();
        /**
         * Sum of the lengths of all earlier lines plus one per line break.
         */
        public int startOffset = 0;
        /**
         * Marks the chapter created for text that comes before the first title line.
         * chapterDisplay shows its title unchanged, and realOrdinal and firstContentIndex skip it
         * when counting.
         */
        public boolean isIntro = false;
    }

    private ReadingStore() {}

    private static File dataFile(Context ctx) {
        return new File(ctx.getFilesDir(), DATA_FILE);
    }

    /**
     * Returns a new empty list when the file is missing, blank, holds JSON null, or fails to read
     * or parse, so callers never receive null.
     */
    public static List<Shelf> load(Context ctx) {
        try {
            File f = dataFile(ctx);
            if (!f.exists()) return new ArrayList<>();
            byte[] buf = readFile(f);
            String json = new String(buf, "UTF-8");
            if (json.trim().isEmpty()) return new ArrayList<>();
            Type t = new TypeToken<List<Shelf>>() {}.getType();
            List<Shelf> list = GSON.fromJson(json, t);
            if (list == null) return new ArrayList<>();
            // Gson 反序列化可能把缺失字段置 null，补齐避免 NPE
            for (Shelf s : list) {
                if (s.books == null) s.books = new ArrayList<>();
                for (Book b : s.books) {
                    if (b.rules == null) b.rules = new ArrayList<>();
                }
            }
            return list;
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    /**
     * Sorts the caller's list and every shelf's books in place before writing. A null list makes
     * sortShelves throw; the exception is caught and nothing is written.
     */
    public static void save(Context ctx, List<Shelf> data) {
        try {
            sortShelves(data);
            String json = GSON.toJson(data);
            File target = dataFile(ctx);
            // Writes to a sibling ".tmp" file first so a failed write leaves the previous data
            // file intact. If the rename fails, the temp file is deleted and the old file stays.
            File tmp = new File(target.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp, false);
            try {
                out.write(json.getBytes("UTF-8"));
                out.flush();
                // Forces the bytes to storage before the rename, so the renamed file is not left
                // empty if the device stops right after.
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!tmp.renameTo(target)) tmp.delete();
        } catch (Throwable ignored) {
        }
    }

    private static File historyFile(Context ctx) {
        return new File(ctx.getFilesDir(), HISTORY_FILE);
    }

    public static List<String> loadSearchHistory(Context ctx) {
        try {
            File f = historyFile(ctx);
            if (!f.exists()) return new ArrayList<>();
            byte[] buf = readFile(f);
            String json = new String(buf, "UTF-8");
            if (json.trim().isEmpty()) return new ArrayList<>();
            Type t = new TypeToken<List<String>>() {}.getType();
            List<String> list = GSON.fromJson(json, t);
            if (list == null) return new ArrayList<>();
            return list;
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    /**
     * Trims the passed list itself, not a copy. Unlike save, it writes the target file directly
     * without a temp file.
     */
    public static void saveSearchHistory(Context ctx, List<String> data) {
        try {
            if (data == null) data = new ArrayList<>();
            while (data.size() > HISTORY_MAX) data.remove(data.size() - 1);
            String json = GSON.toJson(data);
            FileOutputStream out = new FileOutputStream(historyFile(ctx), false);
            try {
                out.write(json.getBytes("UTF-8"));
                out.flush();
            } finally {
                out.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Drops every earlier entry that equals the keyword ignoring case and surrounding spaces, then
     * puts the trimmed keyword first. For example, ["Foo","bar"] plus " foo " becomes
     * ["foo","bar"].
     */
    public static void addSearchHistory(Context ctx, String keyword) {
        if (keyword == null) return;
        String kw = keyword.trim();
        if (kw.isEmpty()) return;
        List<String> list = loadSearchHistory(ctx);
        // Walks backward so removing an entry does not shift the indexes still to be checked.
        for (int i = list.size() - 1; i >= 0; i--) {
            String old = list.get(i);
            if (old != null && old.trim().equalsIgnoreCase(kw)) list.remove(i);
        }
        list.add(0, kw);
        saveSearchHistory(ctx, list);
    }

    public static void clearSearchHistory(Context ctx) {
        saveSearchHistory(ctx, new ArrayList<>());
    }

    /**
     * Orders pinned shelves first, then by createdAt, newest first. Collections.sort is stable, so
     * shelves equal on both keys keep their relative order.
     */
    public static void sortShelves(List<Shelf> shelves) {
        Collections.sort(shelves, new Comparator<Shelf>() {
            public int compare(Shelf a, Shelf b) {
                if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
                return Long.compare(b.createdAt, a.createdAt);
            }
        });
        for (Shelf s : shelves) sortBooks(s.books);
    }

    public static void sortBooks(List<Book> books) {
        Collections.sort(books, new Comparator<Book>() {
            public int compare(Book a, Book b) {
                if (a.pinned != b.pinned) return a.pinned ? -1 : 1;
                return Long.compare(b.addedAt, a.addedAt);
            }
        });
    }

    /**
     * Returns "<milliseconds>_<0..99999>": the current time joined to a random number.
     */
    public static String newId() {
        return System.currentTimeMillis() + "_" + ((int) (Math.random() * 100000));
    }

    // ----- 文件读取（UTF-8，失败回退 GBK）-----

    public static String readText(File f) {
        // Returns an empty string for a null or missing file. Each decoding attempt reads the file
        // again; if GBK decoding throws, a plain UTF-8 decode is the last try, and an empty string
        // is returned when that read fails too.
        if (f == null || !f.exists()) return "";
        try {
            byte[] b = readFile(f);
            String s = new String(b, Charset.forName("UTF-8"));
            // Accepts UTF-8 only when under 1% of the sampled characters are U+FFFD. For example,
            // 150 bad characters in 20000 gives 0.0075 and is accepted, while 200 gives exactly
            // 0.01 and falls through to GBK.
            if (replacementRatio(s) < 0.01) return stripBom(s);
        } catch (Throwable ignored) {
        }
        try {
            byte[] b = readFile(f);
            return stripBom(new String(b, Charset.forName("GBK")));
        } catch (Throwable t) {
            try {
                byte[] b = readFile(f);
                return stripBom(new String(b, Charset.forName("UTF-8")));
            } catch (Throwable t2) {
                return "";
            }
        }
    }

    private static String stripBom(String s) {
        if (s != null && s.length() > 0 && s.charAt(0) == '\uFEFF') {
            return s.substring(1);
        }
        return s == null ? "" : s;
    }

    /**
     * Only the first 20000 characters are examined, so the ratio reflects the start of the text.
     * An empty string counts as 0 and is therefore accepted as UTF-8.
     */
    private static double replacementRatio(String s) {
        if (s == null || s.length() == 0) return 0;
        int bad = 0;
        int n = Math.min(s.length(), 20000);
        for (int i = 0; i < n; i++) {
            if (s.charAt(i) == '\uFFFD') bad++;
        }
        return (double) bad / (double) n;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static byte[] readFile(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    // ----- 分章 -----

    public static List<Chapter> splitChapters(String text) {
        // Works in two passes: the first flags title lines and measures how many there are and the
        // longest unbroken run of them, and the second builds chapters from those flags. Blank
        // lines never become paragraphs; empty or whitespace-only text returns an empty list.
        List<Chapter> out = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) return out;
        Pattern r = Pattern.compile(CH_PATTERN, Pattern.CASE_INSENSITIVE);
        String[] lines = text.split("\\r?\\n");
        boolean[] isChap = new boolean[lines.length];
        int chapCount = 0;
        int runCur = 0;
        int runMax = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            boolean ok = line.length() > 0 && line.length() <= 60 && r.matcher(line).matches();
            isChap[i] = ok;
            if (ok) {
                chapCount++;
                runCur++;
                if (runCur > runMax) runMax = runCur;
            } else {
                runCur = 0;
            }
        }
        // 疑似标题行占绝大多数且大段连续（如纯编号列表）时，不按标题切分
        boolean noChapters = chapCount >= 8 && chapCount * 4 > lines.length * 3 && runMax >= 8;

        Chapter cur = null;
        int offset = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            boolean treatTitle = isChap[i] && !noChapters;
            if (treatTitle) {
                cur = new Chapter();
                cur.title = line;
                cur.startOffset = offset;
                out.add(cur);
            } else {
                // Body lines before any title line go into an intro chapter created on demand.
                if (cur == null) {
                    cur = new Chapter();
                    cur.title = "作品相关（简介）";
                    cur.isIntro = true;
                    cur.startOffset = offset;
                    out.add(cur);
                }
                if (line.length() > 0) cur.paragraphs.add(line);
            }
            // Uses the untrimmed line length, so offsets track the text as split rather than the
            // trimmed titles.
            offset += lines[i].length() + 1;
        }
        // The intro is dropped only when it has no paragraphs and at least one other chapter
        // exists.
        if (!out.isEmpty() && out.get(0).isIntro && out.get(0).paragraphs.isEmpty() && out.size() > 1) {
            out.remove(0);
        }
        // Title chapters with no body lines are removed, so in a run of consecutive titles only
        // the last, which owns the following text, survives.
        for (int i = out.size() - 1; i >= 0; i--) {
            if (out.get(i).paragraphs.isEmpty() && !out.get(i).isIntro) out.remove(i);
        }
        // Reached when every chapter was removed, as with text made only of title lines. All
        // non-blank lines then go into one non-intro chapter.
        if (out.isEmpty()) {
            Chapter c = new Chapter();
            c.title = "正文";
            String[] arr = text.split("\\n+");
            for (String p : arr) {
                if (p.trim().length() > 0) c.paragraphs.add(p.trim());
            }
            out.add(c);
        }
        return out;
    }

    /**
     * Titles that do not start with 第 and a numeral but are a bare number are rewritten. For
     * example, "007" becomes "第7章", and an empty title becomes "第" plus index+1 plus "章".
     */
    public static String chapterDisplay(Chapter ch, int index) {
        if (ch == null) return "正文";
        if (ch.isIntro) return ch.title;
        String title = ch.title == null ? "" : ch.title.trim();
        if (title.isEmpty()) return "第" + (index + 1) + "章";
        if (!title.matches("^第\\s*[0-9零一二三四五六七八九十百千两]+.*")) {
            String n = numericTitle(title);
            if (n != null) return "第" + n + "章";
        }
        return title;
    }

    /**
     * Follows the same rules, but an empty title is numbered with realOrdinal so an intro chapter
     * is not counted. An out-of-range non-negative index yields "第"+(index+1)+"章", and a negative
     * one yields "正文".
     */
    public static String chapterDisplay(List<Chapter> list, int index) {
        if (list == null || index < 0 || index >= list.size()) return index >= 0 ? "第" + (index + 1) + "章" : "正文";
        Chapter ch = list.get(index);
        if (ch == null) return "正文";
        if (ch.isIntro) return ch.title;
        String title = ch.title == null ? "" : ch.title.trim();
        if (title.isEmpty()) return "第" + realOrdinal(list, index) + "章";
        if (!title.matches("^第\\s*[0-9零一二三四五六七八九十百千两]+.*")) {
            String n = numericTitle(title);
            if (n != null) return "第" + n + "章";
        }
        return title;
    }

    /**
     * Accepts one to five digits only, which always fits in an int. "0012" gives "12", while "0"
     * or "000" give null because the value is not positive.
     */
    private static String numericTitle(String title) {
        if (title == null) return null;
        String t = title.trim();
        if (!t.matches("[0-9]{1,5}")) return null;
        try {
            int n = Integer.parseInt(t);
            if (n <= 0) return null;
            return String.valueOf(n);
        } catch (Throwable t2) {
            return null;
        }
    }

    /**
     * Rules run in list order, each on the previous rule's output. Regex rules use replaceAll,
     * where "$" and "\\" in the replacement are special; literal rules use replace, where they are
     * not. A rule that throws, such as one with an invalid pattern, is skipped, and a result that
     * is empty or whitespace comes back as null.
     */
    public static String applyRules(String text, List<ReplaceRule> rules) {
        if (text == null) return null;
        if (rules != null) {
            for (ReplaceRule r : rules) {
                if (r == null || r.match == null || r.match.isEmpty()) continue;
                try {
                    if (r.regex) {
                        text = text.replaceAll(r.match, r.replacement == null ? "" : r.replacement);
                    } else {
                        text = text.replace(r.match, r.replacement == null ? "" : r.replacement);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        if (text.trim().isEmpty()) return null;
        return text;
    }

    /**
     * Returns 0 when the list is null or holds only intro chapters.
     */
    public static int firstContentIndex(List<Chapter> chapters) {
        if (chapters == null) return 0;
        for (int i = 0; i < chapters.size(); i++) if (!chapters.get(i).isIntro) return i;
        return 0;
    }

    /**
     * Counts non-intro chapters from 0 through runtimeIndex inclusive, with a floor of 1. For
     * [intro, A, B], index 2 gives 2 and index 0 gives 1.
     */
    public static int realOrdinal(List<Chapter> chapters, int runtimeIndex) {
        if (chapters == null || runtimeIndex < 0) return 1;
        int n = 0;
        for (int i = 0; i <= runtimeIndex && i < chapters.size(); i++) {
            if (!chapters.get(i).isIntro) n++;
        }
        return Math.max(1, n);
    }

    /**
     * Progress is the number of paragraphs before the current chapter plus paragraphIndex, over
     * the book's total paragraph count. For example, chapters of 10, 20 and 10 paragraphs with
     * chapterIndex 1 and paragraphIndex 5 give 15/40, shown as 37% because the division truncates.
     */
    public static String progressText(Book b, List<Chapter> chapters) {
        if (b == null || chapters == null || chapters.isEmpty()) return "进度 0% · 第一章";
        // Clamps chapterIndex into 0..size-1, so a stale index from a longer chapter list still
        // points at a real chapter.
        int ci = Math.min(b.chapterIndex, chapters.size() - 1);
        ci = Math.max(0, ci);
        Chapter ch = chapters.get(ci);

        int total = 0;
        for (Chapter c : chapters) total += c.paragraphs.size();
        int before = 0;
        for (int i = 0; i < ci; i++) before += chapters.get(i).paragraphs.size();
        int done = before + Math.max(0, Math.min(b.paragraphIndex, ch.paragraphs.size()));
        int pct = total > 0 ? (int) (done * 100L / total) : 0;

        return "进度 " + pct + "% · " + chapterDisplay(ch, ci);
    }
}
