/*
 * Stores the list of Person records as a single JSON file in the app's files directory, and works
 * out each person's next birthday reminder. load, read and save move the whole list to and from
 * that file with Gson. upsert, remove and markAlerted each read the full list, change it in memory
 * and write all of it back. evaluate gets this year's or next year's solar birthday date through
 * LunarCalendar and decides whether to alert by comparing the target year with lastRemindKey.
 * markAlerted then stores that key so the same year does not alert again.
 */
package com.ixverix.dibeta;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** 亲友档案存储 + 农历提醒逻辑（纯本地，文件存储）。 */
public final class BirthdayStore {

    public static final class Person {
        public String  id            = "";      // UUID
        public String  tag           = "";
        public String  name          = "";
        public String  role          = "";
        public int     birthYear     = 0;
        public boolean lunar         = false;    // false=公历, true=农历
        public int     birthMonth    = 1;
        public int     birthDay      = 1;
        public boolean leap          = false;
        public int     remindDays    = 3;         // 提前几天提醒
        public String  customBlessing = "";       // 空=随机
        /**
         * evaluate compares this against the year of the upcoming birthday as a decimal string,
         * and markAlerted writes it.
         */
        public String  lastRemindKey  = "";       // 防重复提醒，记录上次提醒的年份key
    }

    private static final Gson   GSON = new Gson();
    private static final String FILE = "birth_archive.json";

    /**
     * Going through the application context means every Context passed in resolves to the same
     * file.
     */
    private static File file(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), FILE);
    }

    /* ---------- 读写 ---------- */
    public static synchronized List<Person> load(Context ctx) {
        // Any failure, including a corrupt file, comes back as an empty list, so callers cannot
        // tell it apart from having no records.
        try {
            return read(ctx);
        } catch (Throwable e) { return new ArrayList<>(); }
    }

    /** A missing file gives an empty list; an unreadable or unparsable file throws. */
    private static List<Person> read(Context ctx) throws Exception {
        File f = file(ctx);
        if (!f.exists()) return new ArrayList<>();
        Type t = new TypeToken<ArrayList<Person>>(){}.getType();
        try (FileReader r = new FileReader(f)) {
            List<Person> list = GSON.fromJson(r, t);
            // Gson may yield null here, for example for a JSON literal null; that is mapped to an
            // empty list.
            return list != null ? list : new ArrayList<>();
        }
    }

    public static synchronized void save(Context ctx, List<Person> list) {
        // FileWriter truncates the file before writing, and write errors are swallowed.
        try (FileWriter w = new FileWriter(file(ctx))) {
            GSON.toJson(list, w);
        } catch (Throwable ignored) {}
    }

    public static synchronized void upsert(Context ctx, Person p) {
        if (p == null) return;
        // A record without an id gets a new UUID first, so the loop below finds no match and the
        // record is appended.
        if (p.id == null || p.id.isEmpty()) p.id = UUID.randomUUID().toString();
        List<Person> list;
        // If the file cannot be read, stop without saving so the existing data is not replaced by
        // a list holding only this record.
        try { list = read(ctx); } catch (Throwable e) { return; }
        for (int i = 0; i < list.size(); i++) {
            if (p.id.equals(list.get(i).id)) { list.set(i, p); save(ctx, list); return; }
        }
        list.add(p); save(ctx, list);
    }

    public static synchronized void remove(Context ctx, String id) {
        List<Person> list;
        try { list = read(ctx); } catch (Throwable e) { return; }
        // Iterating backwards keeps indices valid while removing, so every entry sharing the id is
        // dropped; a null id removes nothing but still rewrites the file.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (id != null && id.equals(list.get(i).id)) list.remove(i);
        }
        save(ctx, list);
    }

    /* ---------- 今天日期 ---------- */
    public static LunarCalendar.SolarDate todaySolar() {
        // Calendar months are zero-based, so one is added to give 1 to 12.
        Calendar c = Calendar.getInstance();
        return new LunarCalendar.SolarDate(
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /* ---------- 距生日天数（核心） ---------- */

    /** 该人在指定年份生日时的年龄（出生年未知时为 0） */
    public static int ageThisYear(Context ctx, Person p, int y) {
        // Age is y minus birthYear, clamped at 0. With birthYear 2000 and y 2010 it gives 10.
        if (p == null || p.birthYear <= 0) return 0;
        // 按该年生日时的周岁计算
        int age = y - p.birthYear;
        return Math.max(0, age);
    }

    public static final class Reminder {
        public LunarCalendar.SolarDate nextDate;
        public int       daysLeft;
        public int       ageThisYear;  // 即将到来的周岁数
        public String    remindKey = "";   // 年份key，防重复
        public Person    person;
        public boolean   shouldAlert; // 是否需要今日推送
        public boolean   isToday;
    }

    /** 计算单人的提醒信息 */
    public static Reminder evaluate(Context ctx, Person p) {
        Reminder r = new Reminder();
        r.person   = p;
        LunarCalendar.SolarDate today = todaySolar();
        int cy = today.year;

        // 今年生日
        LunarCalendar.SolarDate bday = LunarCalendar.birthdayInYear(p.lunar, p.birthMonth, p.birthDay, p.leap, cy);
        // A negative result is treated as the birthday already having passed this year.
        int diff = LunarCalendar.daysBetween(bday, today);
        int ny, nd;
        // For example, if this year's birthday was 3 days ago, next year's date is computed
        // instead, and daysLeft, nextDate and the year key all refer to next year.
        if (diff < 0) {
            // 今年生日已过，算明年
            LunarCalendar.SolarDate nb = LunarCalendar.birthdayInYear(p.lunar, p.birthMonth, p.birthDay, p.leap, cy + 1);
            ny   = cy + 1;
            nd   = LunarCalendar.daysBetween(nb, today);
            bday = nb;
            diff = nd;
        } else {
            ny = cy;
        }
        r.nextDate   = bday;
        r.daysLeft   = diff;
        r.isToday    = (diff == 0);
        r.ageThisYear = ageThisYear(ctx, p, ny);
        r.remindKey  = String.valueOf(ny);

        // 是否需要推送：还未提醒过 且 日期在提醒窗口内
        boolean notYet = !r.remindKey.equals(p.lastRemindKey);
        // Negative remindDays is clamped to 0, so it alerts only on the day itself; with
        // remindDays 3 and daysLeft 2 it alerts unless lastRemindKey already equals the key.
        r.shouldAlert  = notYet && diff <= Math.max(0, p.remindDays);
        return r;
    }

    /** 标记已提醒（写回存档，防重复） */
    public static synchronized void markAlerted(Context ctx, Person p, String remindKey) {
        // An empty key falls back to the current calendar year.
        if (remindKey == null || remindKey.isEmpty()) {
            remindKey = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        }
        List<Person> list;
        // If the file cannot be read, only the in-memory object is updated and nothing is written.
        try { list = read(ctx); } catch (Throwable e) { p.lastRemindKey = remindKey; return; }
        for (Person x : list) {
            // Only the first stored record with a matching id is updated.
            if (p.id != null && p.id.equals(x.id)) { x.lastRemindKey = remindKey; break; }
        }
        save(ctx, list);
        p.lastRemindKey = remindKey;
    }

    /* ---------- 祝福语 ---------- */
    private static final String[] BLESSINGS = {
            "生日快乐！愿你新的一岁，眼里全是光，心里全是暖，日子越过越敞亮。",
            "又长一岁，愿你所愿皆成真，所行皆坦途，所爱皆在身旁。生日快乐！",
            "祝你生日快乐！愿你像星星一样，自有光华，不慌不忙地闪烁。",
            "新岁启封，愿你被世界温柔以待，也永远有热爱可奔赴。生日快乐！",
            "生日快乐！愿你岁岁年年，万般皆顺意，千秋无别离。",
            "愿你新年新气象，烦恼全忘掉，快乐门口绕，好运把你抱。生日快乐！",
            "祝生辰吉乐！愿你走过的每一步都算数，未来的每一天都闪光。",
            "生日快乐！愿你保持热爱，奔赴山海，岁岁平安，年年有你。",
            "今日生辰，愿你所得皆所期，所遇皆良人，所念皆如愿。",
            " Happy Birthday！愿你眼里有星辰，心中有山海，脚下有长路。",
    };

    /** 取祝福语：有自定义用自定义，否则按天随机 */
    public static String blessing(Person p) {
        if (p != null && p.customBlessing != null && !p.customBlessing.trim().isEmpty()) {
            return p.customBlessing.trim();
        }
        // The person's id hash plus the day of the year gives the same blessing all day and
        // usually a different one the next day; a null person seeds from the clock instead.
        int seed = Math.abs((p == null ? String.valueOf(System.currentTimeMillis()) : p.id).hashCode()
                + todaySolar().dayOfYear());
        return BLESSINGS[seed % BLESSINGS.length];
    }

    /** 生日描述：农历 三月初一 / 公历 5月20日 */
    public static String birthdayDesc(Person p) {
        String type = p.lunar ? "农历" : "公历";
        // Lunar dates use LunarCalendar's Chinese month and day names, with a leap-month prefix
        // when leap is set.
        String date = p.lunar
                ? (p.leap ? "闰" : "") + LunarCalendar.monthCn(p.birthMonth) + "月" + LunarCalendar.dayCn(p.birthDay)
                : p.birthMonth + "月" + p.birthDay + "日";
        return type + " " + date;
    }
}
