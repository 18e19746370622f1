/*
 * Maps each character to a capital initial and uses the string of initials as a sort key.
 * Characters in the CJK basic block get their letter by binary search of their GB2312 code over
 * ascending segment ends,
 * while other characters are upper-cased. compareByPinyin compares these keys first and calls a
 * China-locale Collator only when two keys are equal.
 */
package com.ixverix.dibeta;

import java.nio.charset.Charset;
import java.text.Collator;
import java.util.Locale;

/**
 * 拼音首字母工具：按 GB2312 编码分段表用「二分查找」定位汉字的拼音首字母，
 * 并提供按拼音首字母排序、同键用 Collator.CHINA 比较的排序方法。
 */
public class PinyinHelper {

    /**
     * 各分段对应的拼音首字母，与 PINYIN_ENDS 一一对应。
     */
    private static final char PINYIN_FIRST_LETTERS[] = {
            'A','B','C','D','E','F','G','H','J','K','L','M','N','O','P',
            'Q','R','S','T','W','X','Y','Z'
    };

    /** 汉字 Unicode 范围：CJK 基本区 4E00 - 9FFF。 */
    private static final int CJK_START = 0x4E00;
    private static final int CJK_END   = 0x9FFF;

    /**
     * 各分段的末尾 GB2312 编码（含），升序排列（一级汉字按拼音排序）；不在一级汉字中的汉字返回 '#'。
     */
    private static final int PINYIN_ENDS[] = {
            45252,45760,46317,46825,47009,47296,47613,48118,49061,49323,
            49895,50370,50613,50621,50905,51386,51445,52217,52697,52979,
            53688,54480,55289
    };

    private static final Charset GB2312 = Charset.forName("GB2312");

    public static char getPinyinFirstChar(char c) {
        // Characters outside the block come back upper-cased, e.g. 'b' gives 'B', and digits come
        // back unchanged.
        if (c < CJK_START || c > CJK_END) return Character.toUpperCase(c);

        // Characters outside GB2312 encode as one byte ('?') and get '#'.
        byte[] gb = String.valueOf(c).getBytes(GB2312);
        if (gb.length != 2) return '#';
        int code = (gb[0] & 0xFF) << 8 | (gb[1] & 0xFF);

        // 二分查找所在分组
        int lo = 0, hi = PINYIN_ENDS.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            // Binary search for the first end that code does not exceed, e.g. 八 = 45259: mid 11
            // (49895) leads to hi 10, mid 5 (47296) to hi 4, mid 2 (46317) to hi 1, mid 0 (45252)
            // to lo 1, and mid 1 (45760) has its previous end 45252 below code, so it returns 'B'.
            if (code <= PINYIN_ENDS[mid]) {
                // 检查是否在区间内
                if (mid == 0 || code > PINYIN_ENDS[mid - 1]) {
                    return PINYIN_FIRST_LETTERS[mid];
                }
                hi = mid - 1;
            } else {
                lo = mid + 1;
            }
        }
        // Reached only for codes above the last end, 55289 (GB2312's second-level characters).
        return '#';
    }

    /**
     * 逐字取拼音首字母组成排序键。
     */
    public static String getPinyinKey(String s) {
        // Null and empty both give an empty key, which sorts before any non-empty key.
        if (s == null || s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            sb.append(getPinyinFirstChar(s.charAt(i)));
        }
        return sb.toString();
    }

    /** 先比拼音键，同键用 Collator.CHINA 做 tiebreaker；null 排在最后。 */
    public static int compareByPinyin(String a, String b) {
        // Nulls sort after every non-null string, and two nulls compare equal.
        if (a == null && b == null) return 0;
        if (a == null) return 1;
        if (b == null) return -1;
        int k1 = getPinyinKey(a).compareTo(getPinyinKey(b));
        if (k1 != 0) return k1;
        // A new Collator is obtained on every tie.
        return Collator.getInstance(Locale.CHINA).compare(a, b);
    }
}
