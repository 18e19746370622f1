/*
 * Saves player settings in one private SharedPreferences file through pairs of static getters and
 * setters. Most integer settings pass through clamp on both read and write, so out-of-range values
 * come back at the nearest bound. The preset index, sleep timestamp and last count are stored as
 * given. Each setter uses apply, which writes in the background while later reads in the same
 * process already see the new value.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 播放偏好持久化：模式、音量、均衡器档位、倍速、歌单来源等。
 * 全部存 SharedPreferences，读取时限制在合法范围内。
 */
public final class PlayerPrefs {
	private PlayerPrefs() {}

	/**
	 * Reads fall back to defaults, so renaming this file name or any key string silently discards
	 * saved settings.
	 */
	private static final String PREF = "ym_local_player_prefs";

	/* ---------------- 播放模式 ---------------- */
	public static final int MODE_SEQUENCE = 0;   // 顺序播放
	public static final int MODE_REPEAT_ALL = 1; // 列表循环
	public static final int MODE_REPEAT_ONE = 2; // 单曲循环
	public static final int MODE_SINGLE = 3;     // 单曲播放
	public static final int MODE_SHUFFLE = 4;    // 随机播放
	/**
	 * MODE_NAMES and MODE_DESC are indexed by the MODE_ constants 0..4, the range that mode()
	 * clamps to.
	 */
	public static final String[] MODE_NAMES = {
			"顺序播放", "列表循环", "单曲循环", "单曲播放", "随机播放"
	};
	public static final String[] MODE_DESC = {
			"从头到尾一首一首放，放完最后一首停止",
			"放完最后一首自动回到第一首，一直循环",
			"一直重复当前这一首",
			"只放当前这一首，放完就停",
			"打乱顺序随机播放，不重复"
	};

	/* ---------------- 歌单来源 ---------------- */
	public static final int SRC_ALL = 0;     // 全部音乐
	public static final int SRC_FOLDER = 1;  // 指定文件夹
	public static final int SRC_LAST = 2;    // 上一个列表

	private static SharedPreferences sp(Context ctx) {
		return ctx.getApplicationContext()
				.getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	/* ===== 播放模式 ===== */
	public static int mode(Context ctx) {
		return clamp(sp(ctx).getInt("mode", MODE_SEQUENCE), MODE_SEQUENCE, MODE_SHUFFLE);
	}
	public static void setMode(Context ctx, int m) {
		// Example: setMode(ctx, 7) stores MODE_SHUFFLE, and a stored -1 reads back as
		// MODE_SEQUENCE.
		sp(ctx).edit().putInt("mode", clamp(m, MODE_SEQUENCE, MODE_SHUFFLE)).apply();
	}

	/* ===== 歌单来源 ===== */
	public static int source(Context ctx) {
		return clamp(sp(ctx).getInt("source", SRC_ALL), SRC_ALL, SRC_LAST);
	}
	public static void setSource(Context ctx, int s) {
		sp(ctx).edit().putInt("source", clamp(s, SRC_ALL, SRC_LAST)).apply();
	}

	/** 指定文件夹歌单时的文件夹目录 */
	public static String folder(Context ctx) {
		// An empty string means no folder has been chosen; setFolder also stores null as empty.
		return sp(ctx).getString("folder", "");
	}
	public static void setFolder(Context ctx, String f) {
		sp(ctx).edit().putString("folder", f == null ? "" : f).apply();
	}

	/** 上次播放的曲目 */
	public static String lastTrack(Context ctx) {
		return sp(ctx).getString("last_track", "");
	}
	public static void setLastTrack(Context ctx, String pageKey) {
		sp(ctx).edit().putString("last_track", pageKey == null ? "" : pageKey).apply();
	}

	/* ===== 音量 0-100 ===== */
	public static int volume(Context ctx) {
		return clamp(sp(ctx).getInt("volume", 100), 0, 100);
	}
	public static void setVolume(Context ctx, int v) {
		sp(ctx).edit().putInt("volume", clamp(v, 0, 100)).apply();
	}

	/* ===== 倍速 0.5-2.0 → 50-200 ===== */
	public static int speed(Context ctx) {
		// Speed is kept as an integer percent. Example: 150 reads back as 1.5 through speedFloat,
		// and 300 is saved as 200.
		return clamp(sp(ctx).getInt("speed", 100), 50, 200);
	}
	public static void setSpeed(Context ctx, int pct) {
		sp(ctx).edit().putInt("speed", clamp(pct, 50, 200)).apply();
	}
	/** 倍速小数（1.0=原速） */
	public static float speedFloat(Context ctx) {
		return speed(ctx) / 100f;
	}

	/* ===== 均衡器 ===== */
	public static boolean eqOn(Context ctx) {
		return sp(ctx).getBoolean("eq_on", false);
	}
	public static void setEqOn(Context ctx, boolean on) {
		sp(ctx).edit().putBoolean("eq_on", on).apply();
	}
	/** 档位索引 0..9 */
	public static int eqPreset(Context ctx) {
		return clamp(sp(ctx).getInt("eq_preset", 0), 0, 9);
	}
	public static void setEqPreset(Context ctx, int idx) {
		sp(ctx).edit().putInt("eq_preset", clamp(idx, 0, 9)).apply();
	}

	/* ===== 图形均衡器 ===== */
	public static boolean graphicEqOn(Context ctx) {
		return sp(ctx).getBoolean("graphic_eq_on", false);
	}
	public static void setGraphicEqOn(Context ctx, boolean on) {
		sp(ctx).edit().putBoolean("graphic_eq_on", on).apply();
	}

	/** EQ 曲线 dB（逗号串，每段限制在 ±12）。 */
	public static short[] eqCurve(Context ctx) {
		// Always returns BAND_HZ.length entries. Missing or unparsable parts stay 0, extra parts
		// are ignored, and each value is clamped to -12..12, so "3,x,20" gives 3, 0 and 12, then
		// zeros.
		int n = EqPresets.BAND_HZ.length;
		short[] b = new short[n];
		String s = sp(ctx).getString("eq_curve", "");
		if (s == null || s.length() == 0) return b;
		String[] p = s.split(",");
		for (int i = 0; i < n && i < p.length; i++) {
			try { b[i] = (short) Math.max(-12, Math.min(12, Integer.parseInt(p[i].trim()))); }
			catch (Throwable ignore) {}
		}
		return b;
	}

	public static void setEqCurve(Context ctx, short[] bands) {
		StringBuilder sb = new StringBuilder();
		int n = EqPresets.BAND_HZ.length;
		// Writes exactly BAND_HZ.length values, padding a null or short array with 0. Nothing is
		// clamped here; eqCurve clamps when reading.
		for (int i = 0; i < n; i++) { if (i > 0) sb.append(','); sb.append(bands == null || i >= bands.length ? 0 : bands[i]); }
		sp(ctx).edit().putString("eq_curve", sb.toString()).apply();
	}

	/**
	 * Bass strength is clamped to 0..1000 and reverb to 0..5 on both read and write.
	 */
	public static int eqBass(Context ctx) { return clamp(sp(ctx).getInt("eq_bass", 0), 0, 1000); }
	public static void setEqBass(Context ctx, int v) { sp(ctx).edit().putInt("eq_bass", clamp(v, 0, 1000)).apply(); }
	public static int eqReverb(Context ctx) { return clamp(sp(ctx).getInt("eq_reverb", 0), 0, 5); }
	public static void setEqReverb(Context ctx, int v) { sp(ctx).edit().putInt("eq_reverb", clamp(v, 0, 5)).apply(); }

	/** 上次选中的预设索引（0-based） */
	public static int eqPresetIndex(Context ctx) {
		// Unlike eqPreset, this index is not clamped, so callers must check its range themselves.
		return sp(ctx).getInt("eq_preset_index", 0);
	}
	public static void setEqPresetIndex(Context ctx, int idx) {
		sp(ctx).edit().putInt("eq_preset_index", idx).apply();
	}

	/* ===== 定时关闭 ===== */
	/** 定时关闭的绝对截止时间戳（ms）。0=无定时。 */
	public static long sleepUntil(Context ctx) {
		return sp(ctx).getLong("sleep_until", 0L);
	}
	public static void setSleepUntil(Context ctx, long ts) {
		sp(ctx).edit().putLong("sleep_until", ts).apply();
	}

	/* ===== 上次数量 ===== */
	public static int lastCount(Context ctx) {
		return sp(ctx).getInt("last_count", 0);
	}
	public static void setLastCount(Context ctx, int n) {
		sp(ctx).edit().putInt("last_count", n).apply();
	}

	/* ===== 通知显示开关 ===== */
	public static boolean notifyOn(Context ctx) {
		// Notifications count as on when nothing has been saved.
		return sp(ctx).getBoolean("notify_on", true);
	}
	public static void setNotifyOn(Context ctx, boolean on) {
		sp(ctx).edit().putBoolean("notify_on", on).apply();
	}

	private static int clamp(int v, int lo, int hi) {
		if (v < lo) return lo;
		if (v > hi) return hi;
		return v;
	}
}
