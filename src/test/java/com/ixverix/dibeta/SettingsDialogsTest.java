package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    private MainActivity a;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        sp = a.getSharedPreferences("moonlight_prefs", Context.MODE_PRIVATE);
    }

    /** The latest dialog's view tree. */
    private static View dialogRoot() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d.getWindow().getDecorView();
    }

    /** Finds a view by content description, or by text that starts with the given string. */
    private static View find(View root, String s) {
        return Screens.find(root, View.class, v -> (v.getContentDescription() != null && s.contentEquals(v.getContentDescription()))
                || (v instanceof TextView && ((TextView) v).getText().toString().startsWith(s)));
    }

    private static void click(String s) {
        View v = find(dialogRoot(), s);
        assertNotNull("no view " + s, v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void namingFormatChosenInDialogNamesTheExportedFile() {
        a.showSettingsDialog();
        click("导出文件命名");
        click("版本名");                 // default order is name,version: drop version
        click("包名");                   // then add package after the name
        ((EditText) find(dialogRoot(), "分隔符")).setText("-");
        click("后缀字母 k");             // .APK -> .APk
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Demo-com.demo.APk", ExportNameUtil.build(a, "com.demo", "Demo", "2.0", 5));
    }

    @Test
    public void appearanceDialogSwitchesGlassAndMoonSky() {
        a.showSettingsDialog();
        click("主题与玻璃");
        click("风格 液态玻璃 2.0");
        assertTrue(GlassMode.isLiquid());
        assertTrue(hasGlass(a.getWindow().getDecorView()));
        click("预设 省电");
        click("模糊 4");
        assertEquals(GlassSpec.PRESET_ECO[0], GlassSpec.alpha(), 0f);
        assertEquals(GlassMode.BLUR_STEPS[4], GlassSpec.blurPx(), 0f);
        assertNotNull(find(dialogRoot(), GlassMode.summary()));
        click("月空背景开关");
        click("主题 极光");
        assertTrue(MoonCosmos.isOn(a));
        assertEquals(3, MoonCosmos.theme(a));
        assertNotNull(find(dialogRoot(), MoonCosmos.THEME_DESC[3]));
        click("风格 月色玻璃");
        assertFalse(GlassMode.isLiquid());
        assertFalse(hasGlass(a.getWindow().getDecorView()));   // back to moon: the old backgrounds return
    }

    private static boolean hasGlass(View root) {
        return Screens.find(root, View.class, v -> GlassLayer.isGlass(v.getBackground())) != null;
    }

    @Test
    public void logCollectionSwitchTogglesCollection() {
        a.showSettingsDialog();
        assertTrue(((android.widget.Switch) find(dialogRoot(), "日志收集开关")).isChecked());
        click("日志收集开关");
        assertFalse(CrashHandler.readEnabledFromPrefs(a));
        assertFalse(CrashHandler.isRuntimeLogEnabled());
        click("日志收集开关");
        assertTrue(CrashHandler.readEnabledFromPrefs(a));
        assertTrue(CrashHandler.isRuntimeLogEnabled());
    }

    @Test
    public void buttonOrderDialogDecidesTheQuickActionEntries() throws Exception {
        AppManagerTest.install("org.example.notes", "Notes Demo", true);
        a = AppManagerTest.start();
        a.showButtonOrderDialog();
        click("卸载");
        clickButton(AlertDialog.BUTTON_POSITIVE);
        AppManagerTest.row(a, "org.example.notes").performClick();
        View menu = dialogRoot();
        assertNull(menu.findViewById(R.id.action_uninstall));
        assertNull(menu.findViewById(R.id.action_expand_ops));
        assertNotNull(menu.findViewById(R.id.action_extract_audio));
        assertNull("no split APKs to export", menu.findViewById(R.id.action_export_apks));
    }

    @Test
    public void folderChosenInBrowserIsTheExportRoot() {
        File target = new File(Environment.getExternalStorageDirectory(), "MyExports");
        assertTrue(new File(target, "inner").mkdirs());
        a.showFolderBrowser();
        click("打开 MyExports");
        assertNotNull(find(dialogRoot(), "选择 inner"));   // the list now shows MyExports' folders
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(target.getAbsolutePath(), ExportDirs.root(a).getAbsolutePath());
        assertEquals(new File(target, "apk"), ExportDirs.taskDir(a, "apk"));
    }

    @Test
    public void lanSwitchStartsServerThatAnswersWithTheQrToken() throws Exception {
        DatagramSocket guard = null;   // keeps the service's UDP discovery from broadcasting
        try { guard = new DatagramSocket(18923); } catch (Exception ignored) {}
        ServiceController<LanServerService> sc = null;
        try {
            a.showLanTransferDialog();
            click("局域网传输开关");
            Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(LanServerService.class.getName(), it.getComponent().getClassName());
            assertEquals(8899, it.getIntExtra("port", 0));
            assertEquals(ExportDirs.root(a).getAbsolutePath(), it.getStringExtra("shareDir"));
            sc = Robolectric.buildService(LanServerService.class, it).create().startCommand(0, 1);
            int port = sp.getInt("lan_actual_port", -1);
            String token = QrTokenStore.getHistory(a).get(0).token;
            assertEquals(200, lanStatus(port, token));
            assertEquals(410, lanStatus(port, "0000"));   // a token the dialog never issued
        } finally {
            if (sc != null) sc.destroy();
            if (guard != null) guard.close();
        }
    }

    private static int lanStatus(int port, String token) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(("GET /?token=" + token + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
            return Integer.parseInt(line.split(" ")[1]);
        }
    }

    /** A tiny WebDAV server: PUT stores, GET returns, PROPFIND lists one href per line. */
    private HttpServer dav;
    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    /** The href tag name PROPFIND answers with. */
    private String davHref = "href";

    @After
    public void tearDown() {
        if (dav != null) dav.stop(0);
    }

    private int startDav() throws Exception {
        dav = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dav.createContext("/dav/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            byte[] out = new byte[0];
            int code;
            switch (ex.getRequestMethod()) {
                case "PUT": stored.put(path, in); code = 201; break;
                case "MKCOL": code = 201; break;
                case "GET":
                    code = stored.containsKey(path) ? 200 : 404;
                    if (code == 200) out = stored.get(path);
                    break;
                case "PROPFIND":
                    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<multistatus xmlns=\"DAV:\">\n");
                    for (String p : stored.keySet()) {
                        try {
                            sb.append("<response>\n<" + davHref + ">").append(new URI(null, null, p, null).toASCIIString()).append("</" + davHref + ">\n</response>\n");
                        } catch (Exception e) { throw new RuntimeException(e); }
                    }
                    out = sb.append("</multistatus>\n").toString().getBytes(StandardCharsets.UTF_8);
                    code = 207;
                    break;
                default: code = 405;
            }
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        dav.start();
        return dav.getAddress().getPort();
    }

    @Test
    public void webDavBackupAndRestoreBringSettingsBack() throws Exception {
        int port = startDav();
        a.showWebDavSettingsDialog();
        ((EditText) find(dialogRoot(), "WebDAV 地址")).setText("http://127.0.0.1:" + port + "/dav/");
        ((EditText) find(dialogRoot(), "WebDAV 用户名")).setText("u");
        clickButton(DialogInterface.BUTTON_POSITIVE);

        sp.edit().putString("name_separator", "-").putInt("v_prefix_mode", 1).commit();
        a.showBackupRestoreDialog();
        click("WebDAV");
        click("开始备份或恢复");
        Screens.waitUntil(() -> find(dialogRoot(), "已备份到 WebDAV") != null, 15000);
        assertEquals(1, stored.size());

        sp.edit().putString("name_separator", "+").putInt("v_prefix_mode", 0).commit();
        click("恢复");
        click("开始备份或恢复");
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 15000);
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Screens.waitUntil(() -> "-".equals(sp.getString("name_separator", "")), 15000);
        assertEquals(1, sp.getInt("v_prefix_mode", -1));
        assertEquals("http://127.0.0.1:" + port + "/dav/", sp.getString("webdav_url", ""));
    }

    @Test
    public void webDavRestoreListsBackupsOfAServerWithPrefixedTags() throws Exception {
        int port = startDav();
        davHref = "D:href";
        stored.put("/dav/settings_backup.zip", new byte[]{1});
        a.showWebDavSettingsDialog();
        ((EditText) find(dialogRoot(), "WebDAV 地址")).setText("http://127.0.0.1:" + port + "/dav/");
        ((EditText) find(dialogRoot(), "WebDAV 用户名")).setText("u");
        clickButton(DialogInterface.BUTTON_POSITIVE);

        a.showBackupRestoreDialog();
        click("恢复");
        click("WebDAV");
        click("开始备份或恢复");
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 15000);
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("settings_backup.zip", lv.getAdapter().getItem(0).toString());
    }

    @Test
    public void emptyWebDavAddressIsRefused() {
        a.showWebDavSettingsDialog();
        ((EditText) find(dialogRoot(), "WebDAV 用户名")).setText("u");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("WebDAV 地址不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(sp.contains("webdav_user"));

        a.showBackupRestoreDialog();
        click("WebDAV");
        click("开始备份或恢复");
        assertNotNull(find(dialogRoot(), "请先在「WebDAV 设置」里填写地址"));
    }
}
