package com.ixverix.dibeta;

import static com.ixverix.dibeta.Screens.byText;
import static com.ixverix.dibeta.Screens.startingWith;
import static com.ixverix.dibeta.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class IptvAdminActivityTest {

    @Test
    public void anAddedSourceIsCheckedAndListed() throws Exception {
        // As CloudAdminActivity opens it: the active credential (here the operator's developer key) under "key".
        IptvAdminActivity a = Robolectric.buildActivity(IptvAdminActivity.class,
                new Intent().putExtra("key", StubBackend.devKey())).setup().get();
        View root = a.getWindow().getDecorView();
        assertNotNull(startingWith(root, "已带入管理凭证"));
        waitUntil(() -> startingWith(root, "共 ") != null, 20000);

        EditText name = edit(root, "源名称，例如 某某资源"), base = edit(root, "点播接口地址（http 或 https 开头）");
        name.setText("家庭片库");
        base.setText("https://iptv-demo.example/api.php/provide/vod/?from=iptv-admin");
        byText(root, "检测并添加").performClick();
        waitUntil(() -> startingWith(root, "🟢 家庭片库") != null, 20000);
        assertEquals("", name.getText().toString());
        assertNotNull(startingWith(root, "已添加「家庭片库」 检测结果：可用"));
        View card = (View) startingWith(root, "🟢 家庭片库").getParent();
        assertNotNull(startingWith(card, "https://iptv-demo.example/api.php/provide/vod/?from=iptv-admin\n自定义源 · maccms · 资源 3 · 可用（共 3 部）"));
    }

    private static EditText edit(View root, String hint) {
        return Screens.find(root, EditText.class, e -> hint.contentEquals(e.getHint()));
    }
}
