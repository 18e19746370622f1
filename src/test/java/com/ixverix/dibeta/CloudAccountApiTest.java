package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class CloudAccountApiTest {

    @Before
    public void startBackend() {
        StubBackend.ensureStarted();
    }

    static String newUser() {
        return "u" + Long.toHexString(System.nanoTime());
    }

    /** Registers and logs in as the account screen does; returns the session token. */
    static String registerAndLogin(String user) {
        Await<CloudAccountApi.AuthResult> reg = new Await<>();
        CloudAccountApi.register(user, "secret-1", reg::set);
        assertEquals(user, reg.ok().account.username);
        Await<CloudAccountApi.AuthResult> login = new Await<>();
        CloudAccountApi.login(user, "secret-1", login::set);
        CloudAccountApi.AuthResult r = login.ok();
        new CloudAccountStore(RuntimeEnvironment.getApplication()).saveSession(r.token, r.account.username);
        return r.token;
    }

    @Test
    public void settingsBackupIsRestoredForTheLoggedInAccount() throws Exception {
        String token = registerAndLogin(newUser());
        String settings = new JSONObject().put("export_path", "/sdcard/导出").put("vibration_enabled", true).toString();

        Await<CloudAccountApi.BackupResult> up = new Await<>();
        CloudAccountApi.backup(token, settings, up::set);
        assertEquals(settings.getBytes("UTF-8").length, up.ok().size);

        Await<CloudAccountApi.BackupResult> back = new Await<>();
        CloudAccountApi.restore(token, back::set);
        assertEquals(settings, back.ok().payload);
        assertTrue(CloudAccountApi.meSync(token).hasBackup);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersText() {
        String user = newUser();
        registerAndLogin(user);
        Await<CloudAccountApi.AuthResult> login = new Await<>();
        CloudAccountApi.login(user, "not-the-password", login::set);
        login.get();
        assertFalse(login.ok);
        assertEquals("用户名或密码错误", login.error);
    }

    @Test
    public void parseQuotaStopsAtTheDailyLimitTheAdminSets() throws Exception {
        String user = newUser();
        String token = registerAndLogin(user);
        CloudAdminApi.postSync("/api/admin/account/set", StubBackend.devKey(),
                new JSONObject().put("ident", user).put("action", "limit").put("dailyLimit", 1));

        CloudAccountApi.QuotaResult first = CloudAccountApi.quotaSync(token, "consume");
        assertEquals(0, first.quota.remaining);
        CloudAccountApi.QuotaResult now = CloudAccountApi.quotaSync(token, "");
        assertFalse(now.quota.allowed);
        assertEquals(1, now.quota.used);
    }

    @Test
    public void adminEndpointsFollowTheRoleADeveloperGives() throws Exception {
        String user = newUser();
        String token = registerAndLogin(user);
        Await<JSONObject> refused = new Await<>();
        int[] code = new int[1];
        CloudAdminApi.post("/api/admin/accounts", token, new JSONObject(), (ok, r, err, http) -> { code[0] = http; refused.set(ok, r, err); });
        refused.get();
        assertFalse(refused.ok);
        assertEquals(403, code[0]);

        CloudAdminApi.postSync("/api/admin/account/set", StubBackend.devKey(),
                new JSONObject().put("ident", user).put("action", "setadmin"));
        JSONObject list = CloudAdminApi.postSync("/api/admin/accounts", token, new JSONObject().put("keyword", user));
        assertEquals("admin", list.getJSONArray("items").getJSONObject(0).getString("role"));
        assertEquals("admin", CloudAccountApi.meSync(token).role);
    }
}
