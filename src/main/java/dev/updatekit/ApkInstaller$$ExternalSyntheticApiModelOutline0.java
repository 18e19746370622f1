/*
 * Static one-line helpers, each of which passes its arguments to a single Android or java.util.zip
 * constructor or instance call and returns that result unchanged. The calls covered are
 * notification builders and channels, foreground-service start and startForeground with a type,
 * receiver registration with flags, shortcut and audio-focus builders, the back-invoked dispatcher
 * and a charset-aware ZipOutputStream. The methods share no state and need no call order, and
 * same-named overloads differ only by parameter types.
 */
package dev.updatekit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.media.AudioFocusRequest;
import android.window.OnBackInvokedDispatcher;

import com.ixverix.dibeta.IntercomRoomActivity;
import com.ixverix.dibeta.LanServerService;
import com.ixverix.dibeta.LanTransferHubActivity;
import com.ixverix.dibeta.MainActivity;
import com.ixverix.dibeta.MusicPlaybackService;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipOutputStream;

public final /* synthetic */ class ApkInstaller$$ExternalSyntheticApiModelOutline0 {
    /**
     * The (Context, String) constructor takes a notification channel id and exists only from API
     * 26, so callers must check the SDK level first.
     */
    public static /* synthetic */ Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    /**
     * NotificationChannel is an API 26 class; the int is the importance level passed straight
     * through.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * startForegroundService is API 26+, and the started service must then call startForeground
     * promptly.
     */
    public static /* synthetic */ ComponentName m(IntercomRoomActivity intercomRoomActivity, Intent intent) {
        return intercomRoomActivity.startForegroundService(intent);
    }

    public static /* synthetic */ ComponentName m(LanTransferHubActivity lanTransferHubActivity, Intent intent) {
        return lanTransferHubActivity.startForegroundService(intent);
    }

    public static /* synthetic */ ComponentName m(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    /**
     * The three-argument startForeground with a foreground service type int is API 29+.
     */
    public static /* synthetic */ void m(LanServerService lanServerService, int i, Notification notification, int i2) {
        lanServerService.startForeground(i, notification, i2);
    }

    /**
     * registerReceiver with a flags int is API 26+.
     */
    public static /* synthetic */ Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ void m(MusicPlaybackService musicPlaybackService, int i, Notification notification, int i2) {
        musicPlaybackService.startForeground(i, notification, i2);
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ void m$3() {
    }

    public static /* synthetic */ void m$4() {
    }

    /**
     * ShortcutInfo.Builder needs API 25; the String is the shortcut id.
     */
    public static /* synthetic */ ShortcutInfo.Builder newShortcutInfoBuilder(Context context, String str) {
        return new ShortcutInfo.Builder(context, str);
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    /**
     * getOnBackInvokedDispatcher exists only from API 33.
     */
    public static /* synthetic */ OnBackInvokedDispatcher m(MainActivity mainActivity) {
        return mainActivity.getOnBackInvokedDispatcher();
    }

    /**
     * The Charset sets how entry names and comments are encoded.
     */
    public static /* synthetic */ ZipOutputStream m(OutputStream outputStream, Charset charset) {
        return new ZipOutputStream(outputStream, charset);
    }
}
