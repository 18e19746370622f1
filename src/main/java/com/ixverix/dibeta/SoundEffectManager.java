/*
 * Static sound settings with fixed answers: parallel label arrays list the quality, scheme and
 * scene choices, and the getters return constants that index into them. Every setter, loader,
 * lifecycle and event method has an empty body, so no call changes what a later getter returns.
 * Nothing holds state, so init, reloadSettings and release need no call order.
 */
package com.ixverix.dibeta;

import android.content.Context;

public class SoundEffectManager {
    /**
     * Position in this array is the quality number; getAudioQualityDesc reads entry 0 because
     * getAudioQuality returns 0.
     */
    public static final String[] QUALITY_NAMES = {
            "\u6807\u51c6\u97f3\u8d28 (MP3)",
            "\u9ad8\u6e05\u97f3\u8d28 (WAV)",
            "\u65e0\u635f\u97f3\u8d28 (FLAC)",
            "\u6781\u81f4\u9ad8\u6e05 (Hi-Res)"
    };

    /**
     * Parallel to QUALITY_NAMES: same four entries, same index per quality.
     */
    public static final String[] QUALITY_DESCS = {
            "MP3\u683c\u5f0f", "WAV\u683c\u5f0f", "FLAC\u683c\u5f0f", "\u9ad8\u91c7\u6837\u7387"
    };

    /**
     * Index is the scheme number; getSoundScheme returns 2, which selects the last of these three.
     */
    public static final String[] SCHEME_NAMES = {
            "\u539f\u59cb\u65b9\u6848", "\u4fdd\u5e95\u65b9\u6848", "\u81ea\u5b9a\u4e49\u6a21\u5f0f"
    };

    /**
     * Parallel to SCHEME_NAMES, one entry per scheme index.
     */
    public static final String[] SCHEME_DESCS = {
            "\u65b9\u6848\u4e00", "\u65b9\u6848\u4e8c", "\u65b9\u6848\u4e09"
    };

    /**
     * Keys accepted as sceneKey arguments; position i pairs with SCENE_LABELS[i], and both arrays
     * hold 11 entries.
     */
    public static final String[] SCENE_KEYS = {
            "click", "switch_toggle", "task_done", "task_fail",
            "dialog_open", "dialog_close", "page_turn", "water_drop",
            "notification", "task_complete", "talkback_nav"
    };

    public static final String[] SCENE_LABELS = {
            "\u70b9\u51fb",
            "\u5f00\u5173\u5207\u6362",
            "\u4efb\u52a1\u5b8c\u6210",
            "\u4efb\u52a1\u5931\u8d25",
            "\u5bf9\u8bdd\u6846\u6253\u5f00",
            "\u5bf9\u8bdd\u6846\u5173\u95ed",
            "\u7ffb\u9875",
            "\u6c34\u6ef4",
            "\u901a\u77e5",
            "\u4efb\u52a1\u5b8c\u6210\u901a\u77e5",
            "\u65e0\u969c\u788d\u5bfc\u822a"
    };

    /**
     * Java fills this with zeros, and its size comes from SCENE_KEYS so each index matches a
     * scene.
     */
    public static final int[] SCENE_DEFAULTS = new int[SCENE_KEYS.length];

    /**
     * The constants reported here ignore any earlier setEnabled or setVolume call.
     */
    public static boolean isEnabled() { return false; }
    public static float getVolume() { return 0.5f; }
    public static int getSoundScheme() { return 2; }
    /**
     * Index 2 agrees with getSoundScheme's value, so change the two together.
     */
    public static String getSoundSchemeDesc() { return SCHEME_NAMES[2]; }
    public static synchronized void init(Context context) {}
    public static synchronized void setEnabled(boolean enabled) {}
    public static synchronized void setVolume(float volume) {}
    public static int getAudioQuality() { return 0; }
    /**
     * Index 0 agrees with getAudioQuality's value of 0.
     */
    public static String getAudioQualityDesc() { return QUALITY_NAMES[0]; }
    public static void setSoundScheme(int scheme) {}
    public static void reloadSettings(Context context) {}
    /**
     * False for every key, known or not, including null.
     */
    public static boolean isSceneEnabled(String sceneKey) { return false; }
    public static void setSceneEnabled(String sceneKey, boolean enabled) {}
    public static void setSceneSound(String sceneKey, String resourceName) {}
    /**
     * Hands back the caller's fallback as given: passing 5 for any key returns 5.
     */
    public static int getSceneSoundResId(String sceneKey, int defaultResId) { return defaultResId; }
    public static void setAudioQuality(int quality) {}
    public static synchronized void release() {}

    /**
     * Zero-length rather than null, so callers can loop over the result without a null check.
     */
    public static String[] getAvailableSoundNames() {
        return new String[0];
    }

    /**
     * Event hooks: each body is empty, so calling any of them plays nothing.
     */
    public static void onClick() {}
    public static void onSlide() {}
    public static void onSwitchToggle() {}
    public static void onDialogOpen() {}
    public static void onDialogClose() {}
    public static void onTaskComplete() {}
    public static void onTalkbackNavigate() {}
    public static void onDoorOpen() {}
    public static void onDoorClose() {}
    public static void onKnock() {}
    public static void onFolderOpen() {}
    public static void onFolderClose() {}
    public static void onPageTurn() {}
    public static void onSplashWater() {}
    public static void onToggleSwitch() {}
    public static void onSuccess() {}
    public static void onWaterDrop() {}
    public static void onNotification() {}
    public static void onAlarm() {}
    public static void onTaskFailed() {}
    public static void onRefresh() {}
    public static void onFootstep() {}
    public static void onListItemClick() {}
    public static void onEatFood() {}
    public static void onRustle() {}

    /**
     * The name is never read, so -1 comes back for every input, null included.
     */
    public static int getResIdByName(String name) { return -1; }
    public static void loadCustomSounds() {}
    public static void playDirectForce(int force) {}
    public static void previewSound(String resourceName) {}
    public static void registerCustomSound(String label, String filePath) {}
    public static void removeCustomSound(String label) {}
    public static String[] getCustomSoundNames() { return new String[0]; }
    public static String[] getAllSoundNames() { return new String[0]; }
    /**
     * Null for every label, so callers must check before using it as a path.
     */
    public static String getCustomSoundPath(String label) { return null; }
    public static boolean isCustomSound(String soundName) { return false; }
}
