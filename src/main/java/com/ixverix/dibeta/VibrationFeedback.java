/*
 * Plays short haptic feedback for named UI scenes, using process-wide static state guarded by one
 * lock. init, ensureInitialized or reloadSettings supplies a Context, loads the master switch,
 * intensity, mode and per-scene switches from the moonlight_prefs SharedPreferences file, and
 * obtains the system Vibrator; until then playback calls do nothing. Each on... helper passes a
 * scene key, a pattern and a base amplitude to vibrate, which checks the master and scene
 * switches. In mode 0 vibrate swaps in the scene's table pattern and amplitude; in any other mode
 * it first tries a platform predefined effect. The chosen amplitude is scaled by the intensity
 * percentage, and the pattern then plays as a one-shot or a waveform.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All state and behaviour are static, so a setting changed through one call site applies to every
 * caller in the process.
 */
public class VibrationFeedback {

    /**
     * Single monitor for all mutable fields. Java monitors are reentrant, which lets locked
     * methods call other locked methods, such as ensureInitialized() calling
     * ensureInitialized(Context).
     */
    private static final Object sLock = new Object();
    private static Vibrator sVibrator;
    /**
     * Application context kept so that loadSceneMap and setSceneEnabled can reach
     * SharedPreferences later; while it is null, those steps skip storage.
     */
    private static Context sContext;
    private static boolean sEnabled = true;
    private static int sIntensity = 50; // 0-100 强度百分比
    private static int sVibrationMode = 0; // 0=普通震动, 1=线性马达
    /**
     * Set by the first init or ensureInitialized(Context) call and never cleared, so later init
     * calls are ignored.
     */
    private static boolean sInitialized = false;

    // 19个场景的key和显示名称
    public static final String[] SCENE_KEYS = {
        "click", "long_press", "swipe", "homepage_swipe", "task_done",
        "task_fail", "switch_toggle", "dialog_open", "dialog_close", "nav_back",
        "select", "page_turn", "slide_bar", "key_press", "folder_open",
        "folder_close", "refresh", "list_item", "talkback_nav"
    };
    /**
     * Parallel to SCENE_KEYS: index i labels key i, so both arrays must keep the same order and
     * length (19 each).
     */
    public static final String[] SCENE_LABELS = {
        "点击", "长按", "滑动",
        "主页滑动", "任务完成", "任务失败",
        "开关切换", "对话框打开", "对话框关闭",
        "返回导航", "选中", "翻页",
        "滑动条拖动", "按键", "文件夹打开",
        "文件夹关闭", "刷新", "列表项点击",
        "无障碍导航"
    };

    // 每个场景的启用状态（值为 true/false）
    private static final Map<String, Boolean> sSceneEnabled = new LinkedHashMap<>();
    /**
     * True once the map has been filled from storage; reloadSettings and forceReloadSceneEnabled
     * clear it to force a fresh read.
     */
    private static boolean sSceneMapLoaded = false;

    // 强度范围 0-100
    private static final int INTENSITY_MIN = 0;
    private static final int INTENSITY_MAX = 100;
    private static final int INTENSITY_DEFAULT = 50;

    // ==================== 场景开关 ====================

    public static boolean isSceneEnabled(String sceneKey) {
        // Loads lazily, then treats an absent key as enabled. For example, "deselect" is not in
        // SCENE_KEYS, is never loaded, and so reports true unless it was set through
        // setSceneEnabled.
        synchronized (sLock) {
            loadSceneMap();
            Boolean val = sSceneEnabled.get(sceneKey);
            return val != null ? val : true;
        }
    }

    public static void setSceneEnabled(String sceneKey, boolean enable) {
        synchronized (sLock) {
            // Loading first keeps a later lazy load from overwriting this change with stored
            // values; if sContext is null the load is skipped, and the next successful load will
            // replace this value.
            loadSceneMap();
            sSceneEnabled.put(sceneKey, enable);
            if (sContext != null) {
                SharedPreferences prefs = sContext.getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
                // Uses the same vib_scene_ prefix that loadSceneMap reads, so the value survives a
                // reload; apply() writes asynchronously.
                prefs.edit().putBoolean("vib_scene_" + sceneKey, enable).apply();
            }
        }
    }

    // ==================== 震动模式 ====================

    public static int getVibrationMode() {
        synchronized (sLock) {
            return sVibrationMode;
        }
    }

    public static void setVibrationMode(int mode) {
        synchronized (sLock) {
            // Any nonzero value collapses to 1, e.g. 2 becomes 1. The value lives in memory only,
            // and reloadSettings replaces it with the stored vibration_mode.
            sVibrationMode = (mode == 0) ? 0 : 1;
        }
    }

    /**
     * Indexed by mode value, 0 or 1.
     */
    public static final String[] VIBRATION_MODES = {"普通震动", "线性马达"};

    // ==================== 场景震动模式 ====================
    // 普通震动模式下各场景使用的震动模式
    private static final Map<String, long[]> NORMAL_PATTERNS = new HashMap<>();

    // ==================== 场景震动模式定义 ====================

    // 点击
    private static final long[] PATTERN_CLICK = new long[]{0, 8};
    // 长按
    private static final long[] PATTERN_LONG_PRESS = new long[]{0, 15, 10, 15};
    // 滑动
    private static final long[] PATTERN_SWIPE = new long[]{0, 5, 8, 5};
    // 主页滑动
    private static final long[] PATTERN_HOMEPAGE_SWIPE = new long[]{0, 5, 8, 5};
    // 任务完成
    private static final long[] PATTERN_TASK_DONE = new long[]{0, 20, 30, 20, 50, 20};
    // 任务失败
    private static final long[] PATTERN_TASK_FAIL = new long[]{0, 30, 50, 40};
    // 开关切换（开）
    private static final long[] PATTERN_SWITCH_ON = new long[]{0, 10};
    // 开关切换（关）
    private static final long[] PATTERN_SWITCH_OFF = new long[]{0, 6};
    // 对话框打开
    private static final long[] PATTERN_DIALOG_OPEN = new long[]{0, 8};
    // 对话框关闭
    private static final long[] PATTERN_DIALOG_CLOSE = new long[]{0, 5};
    // 返回导航
    private static final long[] PATTERN_NAV_BACK = new long[]{0, 6, 8, 4};
    // 选中
    private static final long[] PATTERN_SELECT = new long[]{0, 12};
    // 取消选中
    private static final long[] PATTERN_DESELECT = new long[]{0, 6};
    // 翻页
    private static final long[] PATTERN_PAGE_TURN = new long[]{0, 4, 10, 4};
    // 滑动条拖动
    private static final long[] PATTERN_SLIDE_BAR = new long[]{0, 3, 5, 3};
    // 按键
    private static final long[] PATTERN_KEY_PRESS = new long[]{0, 5};
    // 列表项点击
    private static final long[] PATTERN_LIST_ITEM = new long[]{0, 8};
    // 无障碍导航
    private static final long[] PATTERN_TALKBACK_NAV = new long[]{0, 6, 10, 6};

    // 普通震动模式
    private static final long[] PATTERN_CLICK_NORMAL = new long[]{0, 20};
    /**
     * Each array alternates off and on durations in milliseconds, starting with a delay: {0, 30,
     * 20, 30} means no delay, 30 ms on, 20 ms off, 30 ms on.
     */
    private static final long[] PATTERN_LONG_PRESS_NORMAL = new long[]{0, 30, 20, 30};
    private static final long[] PATTERN_SWIPE_NORMAL = new long[]{0, 15, 20, 15};
    private static final long[] PATTERN_HOMEPAGE_SWIPE_NORMAL = new long[]{0, 15, 20, 15};
    private static final long[] PATTERN_TASK_DONE_NORMAL = new long[]{0, 40, 50, 40, 80, 40};
    private static final long[] PATTERN_TASK_FAIL_NORMAL = new long[]{0, 50, 70, 60};
    private static final long[] PATTERN_SWITCH_ON_NORMAL = new long[]{0, 20};
    private static final long[] PATTERN_SWITCH_OFF_NORMAL = new long[]{0, 15};
    private static final long[] PATTERN_DIALOG_OPEN_NORMAL = new long[]{0, 20};
    private static final long[] PATTERN_DIALOG_CLOSE_NORMAL = new long[]{0, 12};
    private static final long[] PATTERN_NAV_BACK_NORMAL = new long[]{0, 15, 12, 10};
    private static final long[] PATTERN_SELECT_NORMAL = new long[]{0, 25};
    private static final long[] PATTERN_DESELECT_NORMAL = new long[]{0, 15};
    private static final long[] PATTERN_PAGE_TURN_NORMAL = new long[]{0, 10, 15, 10};
    private static final long[] PATTERN_SLIDE_BAR_NORMAL = new long[]{0, 8, 10, 8};
    private static final long[] PATTERN_KEY_PRESS_NORMAL = new long[]{0, 12};
    private static final long[] PATTERN_LIST_ITEM_NORMAL = new long[]{0, 20};
    private static final long[] PATTERN_TALKBACK_NAV_NORMAL = new long[]{0, 12, 15, 12};

    // 普通震动模式下各场景的振幅
    private static final Map<String, Integer> NORMAL_AMPLITUDES = new HashMap<>();

    static {
        // Keyed by scene key; in mode 0, vibrate uses these entries instead of the caller's
        // pattern. folder_open and folder_close reuse the dialog arrays, and refresh reuses the
        // swipe array.
        NORMAL_PATTERNS.put("click",            PATTERN_CLICK_NORMAL);
        NORMAL_PATTERNS.put("long_press",        PATTERN_LONG_PRESS_NORMAL);
        NORMAL_PATTERNS.put("swipe",             PATTERN_SWIPE_NORMAL);
        NORMAL_PATTERNS.put("homepage_swipe",    PATTERN_HOMEPAGE_SWIPE_NORMAL);
        NORMAL_PATTERNS.put("task_done",         PATTERN_TASK_DONE_NORMAL);
        NORMAL_PATTERNS.put("task_fail",         PATTERN_TASK_FAIL_NORMAL);
        // switch_toggle has a single entry, so in mode 0 both switch directions play this pattern.
        NORMAL_PATTERNS.put("switch_toggle",     PATTERN_SWITCH_ON_NORMAL);
        NORMAL_PATTERNS.put("dialog_open",       PATTERN_DIALOG_OPEN_NORMAL);
        NORMAL_PATTERNS.put("dialog_close",      PATTERN_DIALOG_CLOSE_NORMAL);
        NORMAL_PATTERNS.put("nav_back",          PATTERN_NAV_BACK_NORMAL);
        NORMAL_PATTERNS.put("select",            PATTERN_SELECT_NORMAL);
        NORMAL_PATTERNS.put("deselect",          PATTERN_DESELECT_NORMAL);
        NORMAL_PATTERNS.put("page_turn",         PATTERN_PAGE_TURN_NORMAL);
        NORMAL_PATTERNS.put("slide_bar",         PATTERN_SLIDE_BAR_NORMAL);
        NORMAL_PATTERNS.put("key_press",         PATTERN_KEY_PRESS_NORMAL);
        NORMAL_PATTERNS.put("folder_open",       PATTERN_DIALOG_OPEN_NORMAL);
        NORMAL_PATTERNS.put("folder_close",      PATTERN_DIALOG_CLOSE_NORMAL);
        NORMAL_PATTERNS.put("refresh",           PATTERN_SWIPE_NORMAL);
        NORMAL_PATTERNS.put("list_item",         PATTERN_LIST_ITEM_NORMAL);
        NORMAL_PATTERNS.put("talkback_nav",      PATTERN_TALKBACK_NAV_NORMAL);

        // Base amplitudes before intensity scaling. Every key of NORMAL_PATTERNS has an entry
        // here, so in mode 0 both the pattern and the amplitude come from the tables.
        NORMAL_AMPLITUDES.put("click",           70);
        NORMAL_AMPLITUDES.put("long_press",      80);
        NORMAL_AMPLITUDES.put("swipe",           60);
        NORMAL_AMPLITUDES.put("homepage_swipe",  60);
        NORMAL_AMPLITUDES.put("task_done",       80);
        NORMAL_AMPLITUDES.put("task_fail",       95);
        NORMAL_AMPLITUDES.put("switch_toggle",   80);
        NORMAL_AMPLITUDES.put("dialog_open",     70);
        NORMAL_AMPLITUDES.put("dialog_close",    70);
        NORMAL_AMPLITUDES.put("nav_back",        60);
        NORMAL_AMPLITUDES.put("select",          80);
        NORMAL_AMPLITUDES.put("deselect",        80);
        NORMAL_AMPLITUDES.put("page_turn",       55);
        NORMAL_AMPLITUDES.put("slide_bar",       50);
        NORMAL_AMPLITUDES.put("key_press",       60);
        NORMAL_AMPLITUDES.put("folder_open",     70);
        NORMAL_AMPLITUDES.put("folder_close",    70);
        NORMAL_AMPLITUDES.put("refresh",         60);
        NORMAL_AMPLITUDES.put("list_item",       70);
        NORMAL_AMPLITUDES.put("talkback_nav",    55);
    }

    // 预定义效果ID（通过反射读取，失败时使用默认值）
    private static final int EFFECT_CLICK;
    private static final int EFFECT_HEAVY_CLICK;
    private static final int EFFECT_TICK;

    static {
        // Fallback for tick; it is overwritten only if its own field read succeeds.
        int tick = 2;
        int click;
        int heavyClick;
        try {
            click = VibrationEffect.class.getField("EFFECT_CLICK").getInt(null);
            heavyClick = VibrationEffect.class.getField("EFFECT_HEAVY_CLICK").getInt(null);
            tick = VibrationEffect.class.getField("EFFECT_TICK").getInt(null);
        } catch (Exception e) {
            // Any failed lookup lands here. Tick is read last, so all three ids end at their
            // fallback values.
            heavyClick = 1;
            click = 0;
        }
        EFFECT_CLICK = click;
        EFFECT_HEAVY_CLICK = heavyClick;
        EFFECT_TICK = tick;
    }

    /**
     * 初始化振动反馈，仅首次调用生效。
     */
    public static void init(Context context) {
        synchronized (sLock) {
            // Only the first call does anything; later calls, even with another Context, return
            // here.
            if (sInitialized) return;
            sInitialized = true;

            // The application context is kept rather than the caller's, so the stored reference
            // does not hold an Activity.
            sContext = context.getApplicationContext();
            sVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            SharedPreferences prefs = context.getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
            // Defaults on first run: enabled, intensity 50, mode 0.
            sEnabled = prefs.getBoolean("vibration_enabled", true);
            sIntensity = prefs.getInt("vibration_intensity", INTENSITY_DEFAULT);
            sVibrationMode = prefs.getInt("vibration_mode", 0);
            loadSceneMap();
        }
    }

    /**
     * 重新从 SharedPreferences 加载所有设置。
     */
    public static void reloadSettings(Context context) {
        synchronized (sLock) {
            SharedPreferences prefs = context.getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
            sEnabled = prefs.getBoolean("vibration_enabled", true);
            sIntensity = prefs.getInt("vibration_intensity", INTENSITY_DEFAULT);
            sVibrationMode = prefs.getInt("vibration_mode", 0);

            // 强制清除场景开关缓存，重新加载
            sSceneMapLoaded = false;

            // Context and vibrator are filled only if missing, so this call also works as a first
            // setup, though it leaves sInitialized unchanged.
            if (sContext == null) {
                sContext = context.getApplicationContext();
            }
            if (sVibrator == null) {
                sVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Reloads every scene switch from storage, because the flag was just cleared.
            loadSceneMap();
        }
    }

    public static void ensureInitialized(Context context) {
        synchronized (sLock) {
            // Returns early only when both the initialized flag and a vibrator exist; a null
            // vibrator forces another lookup even after init.
            if (sInitialized && sVibrator != null) return;
            // Replaces any stored context with this caller's application context.
            sContext = context.getApplicationContext();
            if (sVibrator == null) {
                sVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Preferences are read only on the first initialization; a call that merely recovers
            // the vibrator keeps the in-memory settings.
            if (!sInitialized) {
                sInitialized = true;
                SharedPreferences prefs = sContext.getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
                sEnabled = prefs.getBoolean("vibration_enabled", true);
                sIntensity = prefs.getInt("vibration_intensity", INTENSITY_DEFAULT);
                sVibrationMode = prefs.getInt("vibration_mode", 0);
            }
            loadSceneMap();
        }
    }

    private static void ensureInitialized() {
        synchronized (sLock) {
            // Without a stored context there is nothing to initialize from, so the call does
            // nothing, and vibrate then returns on the null vibrator.
            if (sInitialized && sVibrator != null) return;
            if (sContext != null) {
                ensureInitialized(sContext);
            }
        }
    }

    /**
     * Fills sSceneEnabled once from storage, with each SCENE_KEYS entry defaulting to true. Every
     * caller holds sLock, which guards both the map and the flag.
     */
    private static void loadSceneMap() {
        if (sSceneMapLoaded) return;
        // Without a context the flag stays false, so the next call retries instead of leaving the
        // map permanently empty.
        if (sContext == null) return;
        sSceneMapLoaded = true;
        SharedPreferences prefs = sContext.getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
        for (String key : SCENE_KEYS) {
            boolean enabled = prefs.getBoolean("vib_scene_" + key, true);
            sSceneEnabled.put(key, enabled);
        }
    }

    /**
     * Unlike reloadSettings, this leaves the master switch, intensity and mode untouched, and it
     * does nothing before a context exists.
     */
    public static void forceReloadSceneEnabled() {
        synchronized (sLock) {
            if (sContext == null) return;
            sSceneMapLoaded = false;
            loadSceneMap();
        }
    }

    // ==================== 总开关与强度 ====================

    public static boolean isEnabled() {
        synchronized (sLock) { return sEnabled; }
    }

    public static void setEnabled(boolean enabled) {
        // Memory only; reloadSettings restores the stored vibration_enabled value.
        synchronized (sLock) { sEnabled = enabled; }
    }

    public static int getIntensity() {
        synchronized (sLock) { return sIntensity; }
    }

    public static void setIntensity(int intensity) {
        synchronized (sLock) {
            // Clamps to 0..100, e.g. 150 becomes 100 and -5 becomes 0. Like setEnabled, this is
            // memory only.
            sIntensity = Math.max(INTENSITY_MIN, Math.min(INTENSITY_MAX, intensity));
        }
    }

    private static int scaleAmplitude(int baseAmplitude) {
        synchronized (sLock) {
            // Scales by the intensity percentage with a floor of 1. For example, base 70 at
            // intensity 50 gives 35, and any base at intensity 0 gives 1 rather than silence.
            return Math.max(1, (int) (baseAmplitude * sIntensity / 100.0));
        }
    }

    private static Integer getPredefinedEffectId(String sceneKey) {
        // Maps scene keys to platform effect ids for the non-zero mode. Unknown keys return null,
        // which sends vibrate on to the pattern path.
        switch (sceneKey) {
            case "click":           return EFFECT_CLICK;
            case "long_press":      return EFFECT_HEAVY_CLICK;
            case "swipe":           return EFFECT_TICK;
            case "homepage_swipe":  return EFFECT_TICK;
            case "task_done":       return EFFECT_HEAVY_CLICK;
            case "task_fail":       return EFFECT_HEAVY_CLICK;
            case "switch_toggle":   return EFFECT_HEAVY_CLICK;
            case "dialog_open":     return EFFECT_CLICK;
            case "dialog_close":    return EFFECT_CLICK;
            case "nav_back":        return EFFECT_TICK;
            case "select":          return EFFECT_CLICK;
            case "deselect":        return EFFECT_TICK;
            case "page_turn":       return EFFECT_TICK;
            case "slide_bar":       return EFFECT_TICK;
            case "key_press":       return EFFECT_CLICK;
            case "folder_open":     return EFFECT_TICK;
            case "folder_close":    return EFFECT_TICK;
            case "refresh":         return EFFECT_TICK;
            case "list_item":       return EFFECT_CLICK;
            case "talkback_nav":    return EFFECT_TICK;
            default:                return null;
        }
    }

    private static void vibrate(String sceneKey, long[] pattern, int baseAmplitude) {
        // Sets up lazily from a stored context if needed; it cannot help when no context was ever
        // supplied.
        ensureInitialized();
        boolean shouldVibrate;
        int mode;
        synchronized (sLock) {
            // Snapshot taken under the lock, so one playback uses a consistent switch and mode.
            shouldVibrate = sEnabled;
            mode = sVibrationMode;
        }
        if (!shouldVibrate || sVibrator == null) return;
        // The scene check comes after the master switch; a disabled scene logs and plays nothing.
        if (!isSceneEnabled(sceneKey)) {
            Log.d("VibrationFeedback", "震动跳过: 场景 \"" + sceneKey + "\" 已禁用");
            return;
        }

        try {
            // 确定使用的震动模式：从Map获取（普通震动）
            long[] effectivePattern = pattern;
            int effectiveAmplitude = baseAmplitude;
            // Mode 0 ignores the caller's pattern and amplitude whenever the tables hold the key.
            if (mode == 0) {// 普通震动
                long[] normalPattern = NORMAL_PATTERNS.get(sceneKey);
                Integer amp = NORMAL_AMPLITUDES.get(sceneKey);
                if (normalPattern != null) effectivePattern = normalPattern;
                if (amp != null) effectiveAmplitude = amp;
            } else {
                // 线性马达模式
                if (Build.VERSION.SDK_INT >= 30) {
                    Integer effectId = getPredefinedEffectId(sceneKey);
                    if (effectId != null) {
                        try {
                            VibrationEffect effect = (VibrationEffect) VibrationEffect.class
                                .getMethod("createPredefined", int.class)
                                .invoke(null, effectId);
                            // On success playback ends here. If reflection or playback throws, the
                            // empty catch falls through to the pattern path with the caller's
                            // pattern and base amplitude.
                            sVibrator.vibrate(effect);
                            return;
                        } catch (Exception e) { }
                    }
                }
            }

            int scaledAmplitude = scaleAmplitude(effectiveAmplitude);

            if (Build.VERSION.SDK_INT >= 26) {
                // A {0, d} pattern is a single pulse, so it plays as a one-shot of d ms; for
                // example, {0, 20} gives a 20 ms pulse.
                if (effectivePattern.length == 2 && effectivePattern[0] == 0) {
                    sVibrator.vibrate(VibrationEffect.createOneShot(effectivePattern[1], scaledAmplitude));
                } else {
                    int[] amplitudes = new int[effectivePattern.length];
                    for (int i = 0; i < effectivePattern.length; i++) {
                        // Odd indexes are on segments and get the scaled amplitude, while even
                        // indexes are delays or gaps and get 0; e.g. {0, 15, 20, 15} at amplitude
                        // 35 becomes {0, 35, 0, 35}.
                        amplitudes[i] = (i % 2 == 1) ? scaledAmplitude : 0;
                    }
                    // -1 plays the waveform once without repeating.
                    sVibrator.vibrate(VibrationEffect.createWaveform(effectivePattern, amplitudes, -1));
                }
            } else {
                // Before SDK 26 there is no amplitude control, so intensity has no effect and only
                // the timings play.
                sVibrator.vibrate(effectivePattern, -1);
            }
        } catch (Exception e) {
            // 忽略
        }
    }

    // ==================== 便捷方法 ====================

    public static void hapticClick(View view) {
        // The view is only null-checked. Both checks repeat ones that vibrate makes, but they
        // return before it is called.
        if (!sEnabled || view == null) return;
        if (!isSceneEnabled("click")) { Log.d("VibrationFeedback", "震动跳过: 场景 \"click\" 已禁用"); return; }
        vibrate("click", PATTERN_CLICK, 40);
    }

    public static void onButtonClick(View view) {
        hapticClick(view);
    }

    public static void onClick() {
        // Same scene as hapticClick but needs no view.
        vibrate("click", PATTERN_CLICK, 40);
    }

    public static void onLongPress() {
        vibrate("long_press", PATTERN_LONG_PRESS, 60);
    }

    public static void onSwipe() {
        vibrate("swipe", PATTERN_SWIPE, 25);
    }

    public static void onHomepageSwipe() {
        vibrate("homepage_swipe", PATTERN_HOMEPAGE_SWIPE, 25);
    }

    public static void onTaskComplete() {
        vibrate("task_done", PATTERN_TASK_DONE, 70);
    }

    public static void onTaskFailed() {
        vibrate("task_fail", PATTERN_TASK_FAIL, 90);
    }

    public static void onSwitchToggle(boolean isOn) {
        // isOn only chooses between the two caller patterns. Those apply in mode 1 when no
        // predefined effect plays; mode 0 uses one table entry for both directions.
        if (isOn) {
            vibrate("switch_toggle", PATTERN_SWITCH_ON, 50);
        } else {
            vibrate("switch_toggle", PATTERN_SWITCH_OFF, 50);
        }
    }

    public static void onDialogOpen() {
        vibrate("dialog_open", PATTERN_DIALOG_OPEN, 40);
    }

    public static void onDialogClose() {
        vibrate("dialog_close", PATTERN_DIALOG_CLOSE, 40);
    }

    public static void onNavigateBack() {
        vibrate("nav_back", PATTERN_NAV_BACK, 35);
    }

    public static void onSelect() {
        vibrate("select", PATTERN_SELECT, 50);
    }

    public static void onDeselect() {
        // deselect is absent from SCENE_KEYS, so no scene switch loaded from storage covers it,
        // and it reports enabled unless set directly.
        vibrate("deselect", PATTERN_DESELECT, 50);
    }

    public static void onPageTurn() {
        vibrate("page_turn", PATTERN_PAGE_TURN, 25);
    }

    public static void onSlideBarDrag() {
        vibrate("slide_bar", PATTERN_SLIDE_BAR, 20);
    }

    public static void onKeyPress() {
        vibrate("key_press", PATTERN_KEY_PRESS, 30);
    }

    public static void onFolderOpen() {
        // Folder scenes reuse the dialog patterns but keep their own scene keys, so their switches
        // are independent.
        vibrate("folder_open", PATTERN_DIALOG_OPEN, 40);
    }

    public static void onFolderClose() {
        vibrate("folder_close", PATTERN_DIALOG_CLOSE, 40);
    }

    public static void onRefresh() {
        // Refresh reuses the swipe pattern under its own key.
        vibrate("refresh", PATTERN_SWIPE, 25);
    }

    public static void onListItemClick() {
        vibrate("list_item", PATTERN_LIST_ITEM, 35);
    }

    public static void onTalkbackNavigate() {
        vibrate("talkback_nav", PATTERN_TALKBACK_NAV, 30);
    }

    public static void custom(long[] pattern, int amplitude) {
        // Routed through the click scene, so it obeys the click switch. In mode 0 the click table
        // entry replaces the given pattern and amplitude, and in mode 1 on SDK 30+ the click
        // predefined effect plays instead.
        vibrate("click", pattern, amplitude);
    }
}
