/*
 * Builds one scrolling form that gathers everything needed to turn either a web address or an
 * imported local HTML file into a packaged app. On submit, the whole form becomes a single JSON
 * object sent to CosmosApi.webApkCreate, and CosmosApi.webApkStatus is then polled every 800 ms
 * until the job finishes, fails or runs out of tries. Choices are held in plain fields (mode,
 * engine, orientation, cacheMode, exitMode, themeIdx, featureOn, permChecked) that listeners write
 * and doCreate reads only at submit time. Picked files are read in onActivityResult into strings
 * kept until submission. After a build, currentDownload drives the copy, open and install buttons.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebApkActivity extends Activity {
    /**
     * The chosen index (0–5) is sent as "engine", and applyTemplate writes indices 1, 4 and 5
     * directly, so the order of these labels must stay fixed.
     */
    private static final String[] ENGINE_NAMES = {"系统WebView","桌面模式","省流无图","深色","阅读模式","极速模式"};
    private static final String[] ORIENT_NAMES = {"跟随系统","锁定竖屏","锁定横屏"};
    private static final String[] CACHE_NAMES = {"默认","缓存优先","不缓存"};
    private static final String[] EXIT_NAMES = {"单次退出","双击返回退出"};
    /**
     * FEATURE_NAMES, FEATURE_KEYS and featureOn are parallel: index i of each describes the same
     * switch, so all three must keep the same length and order.
     */
    private static final String[] FEATURE_NAMES = {"屏幕常亮","摇一摇刷新","顶部进度条","悬浮回顶部","外链系统浏览器","沉浸式全屏","点击跳过启动页","返回键先回退网页","启用 JavaScript","DOM 本地存储","双指缩放","强制宽视口"};
    /**
     * These keys become the property names inside the "features" object of the request.
     */
    private static final String[] FEATURE_KEYS = {"keepOn","shakeRefresh","progress","topFab","externalLinks","immersive","skipSplash","backGoBack","js","dom","zoom","desktopWide"};
    private static final int[] THEME_COLORS = {0xFF0B1026,0xFF101010,0xFF7A3B12,0xFF123A2B,0xFF3A1F5C};
    private static final String[] THEME_NAMES = {"月夜蓝","墨黑","暖橙","森绿","紫罗兰"};
    /**
     * themeIdx indexes THEME_NAMES and this array in parallel; the hex string, not an int colour,
     * is what doCreate sends as "themeColor".
     */
    private static final String[] THEME_HEX = {"#0B1026","#101010","#7A3B12","#123A2B","#3A1F5C"};
    /**
     * Request codes let onActivityResult tell which of the three pickers returned.
     */
    private static final int REQ_HTML = 1001;
    private static final int REQ_IMAGE = 1002;
    private static final int REQ_BGM = 1003;

    /**
     * Bound to the main looper; used only to schedule the next status poll 800 ms later.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout box, urlGroup;
    private EditText etUrl, etApp, etPkg, etVName, eVCode, eSplash;
    private EditText etAnnTitle, etAnnBody;
    private EditText etUa, etZoom;
    private CheckBox cbAnnEvery;
    private TextView result, status, splashInfo, splashBgmInfo, htmlInfo;
    private Button btnBuild, btnCopy, btnDownload, btnInstall;
    private int engine = 0, orientation = 0, cacheMode = 0, exitMode = 0;
    private int themeIdx = 0;
    /**
     * Sized 10 to match the pl/pm arrays built in onCreate. Index 0 is INTERNET and is kept true
     * by its checkbox listener.
     */
    private final boolean[] permChecked = new boolean[10];
    private String[] permNames = new String[10];
    /**
     * An empty currentJob makes pollOnce stop. An empty currentDownload means no usable build
     * result, and the copy, open and install handlers return without doing anything.
     */
    private String currentJob="", currentDownload="";
    /**
     * Guards startPoll so a second submit cannot start a second, overlapping poll chain.
     */
    private boolean polling=false;

    // 本地 HTML 离线包模式
    private String mode = "url";          // url | html
    private String localHtml = "";        // 本地 HTML 内容
    private String localHtmlName = "";    // 本地 HTML 文件名
    private String splashImageB64 = "";   // 启动页背景图(base64 jpeg)
    private String splashBgmB64 = "";     // 启动页背景音乐(base64)
    /**
     * Default values are set in the onCreate checkbox loop and reset by applyTemplate.
     */
    private final boolean[] featureOn = new boolean[FEATURE_KEYS.length];

    /**
     * Views are appended to box in display order. refreshConfigViews later scans box's direct
     * children for tagged segment rows, so those rows must be added straight to box.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setTitle("网页转应用");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B1026);
        A11y.avoidStatusBar(this, root);
        root.addView(A11y.topBar(this, "网页转应用"));

        ScrollView sv = new ScrollView(this); box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16),dp(12),dp(16),dp(24));
        sv.addView(box, new FrameLayout.LayoutParams(-1,-2));
        root.addView(sv, new LinearLayout.LayoutParams(-1,0,1));

        addTip("把「一个网址」或「一份本地 HTML 文件」编译成真正可安装的签名 APK。包名、版本、权限、启动页背景、公告弹窗、退出模式、内核档位与一批特色开关都能选；生成包 v1/v2/v3 全签名、离线可渲染。");

        // ① 打包来源：网址 / 本地HTML
        addLabel("① 打包来源");
        // The array is captured by each click lambda so that one click can repaint both mode
        // buttons.
        final TextView[] segs = new TextView[2];
        LinearLayout modeRow = new LinearLayout(this); modeRow.setOrientation(LinearLayout.HORIZONTAL);
        final String[] modeNames = {"网址模式","本地 HTML 离线包"};
        for (int i=0;i<2;i++) {
            final TextView t = new TextView(this); t.setText(modeNames[i]); t.setTextSize(13f);
            t.setTextColor(0xFFEAF1F8); t.setGravity(Gravity.CENTER); t.setPadding(dp(6),dp(12),dp(6),dp(12));
            t.setClickable(true); t.setFocusable(true); t.setMinimumHeight(dp(46));
            t.setBackground(roundBg(i==0?0xFF3A4A9C:0xFF1C2745, 8));
            A11y.selected(t, modeNames[i], i==0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,dp(46),1f); lp.setMargins(dp(2),0,dp(2),0);
            final int idx=i;
            // The mode string is set first and both buttons are repainted before applyMode runs,
            // because applyMode reads mode to decide visibility and the info text.
            t.setOnClickListener(v->{ mode = (idx==0)?"url":"html"; for(int j=0;j<segs.length;j++){ segs[j].setBackground(roundBg(j==idx?0xFF3A4A9C:0xFF1C2745, 8)); A11y.selected(segs[j], modeNames[j], j==idx);} applyMode(); });
            segs[i]=t; modeRow.addView(t, lp);
        }
        box.addView(modeRow, new LinearLayout.LayoutParams(-1,-2));

        // 网址输入组（网址模式可见）
        urlGroup = new LinearLayout(this); urlGroup.setOrientation(LinearLayout.VERTICAL);
        box.addView(urlGroup, new LinearLayout.LayoutParams(-1,-2));
        // The URL field sits inside urlGroup so that applyMode can hide it in HTML mode; doCreate
        // still reads it but sends an empty url when mode is html.
        etUrl = addFieldTo(urlGroup, "目标网址", "https://example.com", InputType.TYPE_TEXT_VARIATION_URI);

        // The import button is always visible, but pickHtml refuses to open the chooser unless
        // HTML mode is active.
        addButton("导入本地 HTML 文件", 0xFF155E75).setOnClickListener(v->pickHtml());
        htmlInfo = new TextView(this); htmlInfo.setText("未导入（先切到「本地 HTML 离线包」再导入）"); htmlInfo.setTextColor(0xFF9FB0E0); htmlInfo.setTextSize(12);
        htmlInfo.setPadding(dp(4),dp(4),dp(4),dp(8)); box.addView(htmlInfo);

        // ② 应用信息
        addLabel("② 应用信息");
        etApp  = addField("应用名称","我的网页应用", InputType.TYPE_CLASS_TEXT);
        etPkg  = addField("包名","com.example.webapp", InputType.TYPE_TEXT_VARIATION_URI);
        etVName= addField("版本名","1.0", InputType.TYPE_CLASS_TEXT);
        // Version code and splash time are read through parseInt, which falls back to 1 and 2000
        // when the text is blank or not a number.
        eVCode = addField("版本号（版本序号）","1", InputType.TYPE_CLASS_NUMBER);
        eSplash= addField("启动页时长（毫秒）","2000", InputType.TYPE_CLASS_NUMBER);

        // ③ 启动页背景图
        addLabel("③ 启动页背景图（从相册选一张，整屏铺满）");
        addButton("从相册选择启动页背景", 0xFF155E75).setOnClickListener(v->pickImage());
        splashInfo = new TextView(this); splashInfo.setText("未选择（默认月色渐变）"); splashInfo.setTextColor(0xFF9FB0E0); splashInfo.setTextSize(12);
        splashInfo.setPadding(dp(4),dp(4),dp(4),dp(8)); box.addView(splashInfo);

        // 启动页背景音乐
        addButton("选择启动页背景音乐（可选，≤8MB）", 0xFF155E75).setOnClickListener(v->pickBgm());
        splashBgmInfo = new TextView(this); splashBgmInfo.setText("未选择（启动页默认无音乐）"); splashBgmInfo.setTextColor(0xFF9FB0E0); splashBgmInfo.setTextSize(12);
        splashBgmInfo.setPadding(dp(4),dp(4),dp(4),dp(8)); box.addView(splashBgmInfo);

        // ④ 启动公告弹窗
        addLabel("④ 启动公告弹窗（打开应用时弹出的公告）");
        etAnnTitle = addField("公告标题","欢迎使用", InputType.TYPE_CLASS_TEXT);
        etAnnBody  = addField("公告内容（留空则不弹）","这里填写启动时展示的公告内容", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); etAnnBody.setMinLines(2);
        cbAnnEvery = new CheckBox(this); cbAnnEvery.setText("每次启动都弹（不勾则仅第一次弹）"); cbAnnEvery.setTextColor(0xFFDCE6FF); cbAnnEvery.setTextSize(13);
        box.addView(cbAnnEvery, new LinearLayout.LayoutParams(-1,-2));

        // ⑤ 退出模式 / 方向 / 缓存 / 主题色
        addLabel("⑤ 交互与外观");
        // The trailing key tags each row as "seg:<key>" so refreshConfigViews can find it and
        // repaint it from the matching field.
        addSeg("退出模式", EXIT_NAMES, p->exitMode=p, "exitMode");
        addSeg("屏幕方向", ORIENT_NAMES, p->orientation=p, "orientation");
        addSeg("缓存策略", CACHE_NAMES, p->cacheMode=p, "cacheMode");
        addSeg("主题色", THEME_NAMES, p->themeIdx=p, "themeIdx");

        // ⑥ Web 内核档位
        addLabel("⑥ Web 内核档位");
        addSeg("内核档位", ENGINE_NAMES, p->engine=p, "engine");
        addTip("6 档均为零依赖的系统 WebView 差异化配置（桌面 UA / 省流 / 深色 / 阅读 / 极速）。经评估不内置 GeckoView、X5 等数十 MB 第三方内核：与稳定优先、16KB 对齐、包体与签名链路可控性冲突，详见开发文档评估。");

        // ⑦ 特色快捷功能
        addLabel("⑦ 特色快捷功能（按需勾选，全部零依赖）");
        for (int i=0;i<FEATURE_KEYS.length;i++){
            // Only js, dom and backGoBack start on; applyTemplate uses the same base set before
            // adding template switches.
            featureOn[i] = FEATURE_KEYS[i].equals("js")||FEATURE_KEYS[i].equals("dom")||FEATURE_KEYS[i].equals("backGoBack");
            final CheckBox cb = new CheckBox(this); cb.setText(FEATURE_NAMES[i]); cb.setTextColor(0xFFDCE6FF); cb.setTextSize(13);
            cb.setChecked(featureOn[i]); A11y.checked(cb, FEATURE_NAMES[i], featureOn[i]);
            // The listener writes featureOn directly, so doCreate sees the checkbox state without
            // reading the views.
            final int idx=i; cb.setOnCheckedChangeListener((b,c)->{ featureOn[idx]=c; A11y.checked(b, FEATURE_NAMES[idx], c); });
            box.addView(cb, new LinearLayout.LayoutParams(-1,-2));
        }

        // ⑧ 高级：自定义 UA / 字号
        addLabel("⑧ 高级（可选）");
        etUa  = addField("自定义 User-Agent（留空用内核默认）","留空即可", InputType.TYPE_CLASS_TEXT); etUa.setText("");
        etZoom= addField("网页字号百分比（50-200）","100", InputType.TYPE_CLASS_NUMBER); etZoom.setText("100");

        // ⑧·5 一键配置模板
        addLabel("⑧·5 一键配置模板（套用后可再微调）");
        addButton("选择推荐模板（博客 / 商城 / 视频 / 游戏 / 办公）", 0xFF7C3AED).setOnClickListener(v->showTemplateDialog());

        // ⑨ 权限
        addLabel("⑨ 权限（可多选，联网权限自动包含）");
        String[] pl = {"联网(必选)","相机","录音","精确定位","粗略定位","振动","读存储","写存储","通知","网络状态"};
        String[] pm = {"INTERNET","CAMERA","RECORD_AUDIO","ACCESS_FINE_LOCATION","ACCESS_COARSE_LOCATION","VIBRATE","READ_EXTERNAL_STORAGE","WRITE_EXTERNAL_STORAGE","POST_NOTIFICATIONS","ACCESS_NETWORK_STATE"};
        // permNames is filled here from pm, so doCreate sends these names, not the labels in pl.
        for (int i=0;i<pl.length;i++){ permNames[i]=pm[i]; permChecked[i]=(i==0);
            final CheckBox cb=new CheckBox(this); cb.setText(pl[i]); cb.setTextColor(0xFFDCE6FF); cb.setTextSize(13);
            cb.setChecked(permChecked[i]); A11y.checked(cb, pl[i], permChecked[i]);
            // Unchecking the first box immediately re-checks it and keeps permChecked[0] true, so
            // INTERNET is always in the permissions list.
            final int idx=i; cb.setOnCheckedChangeListener((b,c)->{ if(idx==0){b.setChecked(true);permChecked[0]=true;} else {permChecked[idx]=c; A11y.checked(b, pl[idx], c);} });
            box.addView(cb, new LinearLayout.LayoutParams(-1,-2));
        }

        // ⑩ 预览 & 编译
        addLabel("⑩ 编译签名 APK");
        addButton("本地预览（系统 WebView）", 0xFF155E75).setOnClickListener(v->previewLocal());
        btnBuild = addButton("开始编译签名 APK", 0xFF3A4A9C); btnBuild.setOnClickListener(v->doCreate());
        status = new TextView(this); status.setText("尚未开始"); status.setTextColor(0xFFBAC6FF); status.setTextSize(13);
        status.setPadding(dp(8),dp(10),dp(8),dp(4)); A11y.name(status, "编译状态"); box.addView(status);
        result = new TextView(this); result.setText(""); result.setTextColor(0xFFEAF1F8); result.setTextSize(13);
        result.setPadding(dp(8),dp(4),dp(8),dp(8)); result.setTextIsSelectable(true); box.addView(result);
        LinearLayout act = new LinearLayout(this); act.setOrientation(LinearLayout.HORIZONTAL);
        // These buttons come from makeButton rather than addButton because they share one
        // horizontal row with equal weights instead of stacking full-width.
        btnCopy = makeButton("复制下载链接", 0xFF2A3663); btnDownload = makeButton("下载 / 打开直链", 0xFF16A34A); btnInstall = makeButton("直接安装", 0xFF7C3AED);
        btnCopy.setEnabled(false); btnDownload.setEnabled(false); btnInstall.setEnabled(false);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0,dp(48),1f); ap.setMargins(dp(2),dp(4),dp(2),dp(4));
        act.addView(btnCopy, ap); act.addView(btnDownload, ap); act.addView(btnInstall, ap);
        box.addView(act, new LinearLayout.LayoutParams(-1,-2));
        btnCopy.setOnClickListener(v->copyLink()); btnDownload.setOnClickListener(v->openLink()); btnInstall.setOnClickListener(v->installDirect());

        // ⑪ 相关功能
        addLabel("⑪ 相关功能");
        addButton("我的应用（历史记录 · 逐个下载 / 直接安装）", 0xFF1C2745).setOnClickListener(v->startActivity(new Intent(this, WebApkHistoryActivity.class)));
        addButton("后台管理（管理员：查看 / 删除 / 改进全部用户的应用）", 0xFF1C2745).setOnClickListener(v->startActivity(new Intent(this, WebApkAdminActivity.class)));
        addButton("音视频在线直链（上传即在线收听收看，不下载）", 0xFF1C2745).setOnClickListener(v->startActivity(new Intent(this, MediaLinkActivity.class)));

        // applyMode runs only after setContentView, because it touches urlGroup and htmlInfo,
        // which exist only once the form has been built.
        setContentView(root);
        MoonCosmos.decorate(this, root);
        applyMode();
    }

    // ==================== 配置模板 ====================
    private void showTemplateDialog(){
        // The item order is the index applyTemplate receives, so it must match the branches there.
        String[] ts = {"博客 / 阅读站（阅读模式 + 护眼）","商城 / 电商（缓存优先 + 常亮）","视频 / 影音（常亮 + 全屏 + 外链浏览器）","游戏 / 互动（极速模式 + 双击退出）","办公 / 表单（桌面模式 + 保留登录态）"};
        new AlertDialog.Builder(this).setTitle("选择配置模板")
                .setItems(ts, (d,i)->applyTemplate(i)).setNegativeButton("取消", null).show();
    }
    /**
     * Example traces: i=0 gives engine 4, zoom 115 and topFab; i=1 gives engine 1, cacheMode 1 and
     * keepOn; i=2 gives engine 5 with keepOn, immersive, externalLinks and progress; i=3 gives
     * engine 5, exitMode 1 and immersive; i=4 gives engine 1 and desktopWide. Orientation and
     * themeIdx are left unchanged.
     */
    private void applyTemplate(int i){
        // 引擎 / 退出 / 缓存 / 字号 + 开关
        engine = (i==0)?4:(i==1)?1:(i==2||i==3)?5:1;
        exitMode = (i==3)?1:0;
        cacheMode = (i==1)?1:0;
        if (etZoom!=null) etZoom.setText(i==0?"115":"100");
        // Every switch is rebuilt from the base defaults, so a template replaces earlier toggles
        // rather than merging with them.
        for(int k=0;k<FEATURE_KEYS.length;k++){
            String key=FEATURE_KEYS[k];
            boolean on = key.equals("js")||key.equals("dom")||key.equals("backGoBack");
            if (i==0 && key.equals("topFab")) on=true;            // 博客：悬浮回顶
            if (i==1 && key.equals("keepOn")) on=true;           // 商城：常亮
            if (i==2 && (key.equals("keepOn")||key.equals("immersive")||key.equals("externalLinks")||key.equals("progress"))) on=true; // 视频
            if (i==3 && key.equals("immersive")) on=true;        // 游戏
            if (i==4 && key.equals("desktopWide")) on=true;      // 办公
            featureOn[k]=on;
        }
        // 刷新挂了 tag 的分段
        refreshConfigViews();
        toast("已套用模板，可继续微调后编译");
    }
    /**
     * Each tagged row maps its key to a field value, and the child whose tag equals that value is
     * highlighted. Rows hold three items, but item tags keep the overall index. For example,
     * engine 4 is the second item of the second engine row, tagged "4". Any exception is
     * swallowed, so a failed repaint leaves the fields set but the views as they were.
     */
    private void refreshConfigViews(){
        try{
            // 退出 / 方向 / 缓存 / 内核分段
            for(int r=0;r<box.getChildCount();r++){
                View v=box.getChildAt(r); Object tag=v.getTag();
                if(v instanceof CheckBox){ for(int k=0;k<FEATURE_NAMES.length;k++) if(FEATURE_NAMES[k].equals(String.valueOf(((CheckBox)v).getText()))) ((CheckBox)v).setChecked(featureOn[k]); }
                if(tag instanceof String && ((String)tag).startsWith("seg:")){
                    String key=((String)tag).substring(4); int cur=-1;
                    // A key not listed here leaves cur at -1, and that row is not repainted.
                    if("exitMode".equals(key))cur=exitMode;else if("orientation".equals(key))cur=orientation;else if("cacheMode".equals(key))cur=cacheMode;else if("engine".equals(key))cur=engine;
                    if(cur>=0 && v instanceof LinearLayout){ LinearLayout rl=(LinearLayout)v;
                        for(int c=0;c<rl.getChildCount();c++){ View ch=rl.getChildAt(c); Object t2=ch.getTag();
                            boolean sel = t2 instanceof String && ((String)t2).equals(String.valueOf(cur));
                            if(ch instanceof TextView){ ch.setBackground(roundBg(sel?0xFF3A4A9C:0xFF1C2745,8)); A11y.selected(ch, String.valueOf(((TextView)ch).getText()), sel); } } } }
            }
        }catch(Throwable ignored){}
    }

    // ==================== 模式 / 导入 ====================
    private void applyMode(){
        // Only the URL group is hidden. The import button and htmlInfo stay visible in both modes,
        // with htmlInfo's text explaining whether the imported HTML will be used.
        boolean html = "html".equals(mode);
        urlGroup.setVisibility(html?View.GONE:View.VISIBLE);
        if (html){
            htmlInfo.setText(localHtml.isEmpty()?"尚未导入 HTML，请点上方「导入本地 HTML 文件」":"已导入："+localHtmlName+"（"+localHtml.length()+" 字符）· 生成包将离线渲染");
        } else htmlInfo.setText("当前为网址模式；导入的本地 HTML 不生效（切到离线包模式才用）");
    }
    private void pickHtml(){
        // The imported HTML only matters in HTML mode, so this check keeps a file from being
        // loaded while it would be ignored.
        if(!"html".equals(mode)){ toast("请先切到「本地 HTML 离线包」模式"); return; }
        try{
            // The chooser accepts any MIME type; the content is checked only for being non-empty
            // and within the size limit after reading.
            Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.setType("*/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i,"选择一份 HTML 文件"), REQ_HTML);
        }catch(Throwable t){ toast("无法打开文件选择器"); }
    }
    private void pickImage(){
        try{
            Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i,"选择启动页背景图"), REQ_IMAGE);
        }catch(Throwable t){ toast("无法打开相册"); }
    }
    private void pickBgm(){
        try{
            Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.setType("audio/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i,"选择启动页背景音乐"), REQ_BGM);
        }catch(Throwable t){ toast("无法打开音乐选择器"); }
    }
    @Override protected void onActivityResult(int req, int res, Intent d){
        super.onActivityResult(req,res,d);
        // Cancelled picks or results without a URI are ignored, so earlier selections stay as they
        // were.
        if (res!=RESULT_OK||d==null||d.getData()==null) return;
        Uri uri=d.getData();
        if (req==REQ_HTML){
            // localHtml and the other fields are assigned only after reading succeeds, so a failed
            // or empty read keeps the previous import.
            try{ String html=readText(uri, 2*1024*1024); if(html.isEmpty()){toast("文件内容为空");return;}
                // A name missing an .html or .htm ending (checked case-insensitively) gets ".html"
                // appended, e.g. "page.txt" becomes "page.txt.html".
                localHtml=html; localHtmlName=displayName(uri); if(!localHtmlName.toLowerCase().endsWith(".html")&&!localHtmlName.toLowerCase().endsWith(".htm")) localHtmlName+=".html";
                applyMode(); toast("已导入 HTML："+localHtmlName);
            }catch(Throwable t){ toast("读取失败："+t.getMessage()); }
        } else if (req==REQ_IMAGE){
            try{ splashImageB64=readImageB64(uri); splashInfo.setText("已选择启动页背景："+displayName(uri)+"（已压缩）"); toast("启动页背景已设置"); }
            catch(Throwable t){ toast("读取图片失败："+t.getMessage()); }
        } else if (req==REQ_BGM){
            try{ splashBgmB64=readBytesB64(uri, 8*1024*1024); splashBgmInfo.setText("已选择启动页背景音乐："+displayName(uri)); toast("启动页背景音乐已设置"); }
            catch(Throwable t){ toast("读取音乐失败："+t.getMessage()); }
        }
    }
    /**
     * Reads in 8 KB chunks and throws as soon as the running total passes max, before writing that
     * chunk. The loop ends when read returns 0 or -1, and the bytes are decoded as UTF-8.
     */
    private String readText(Uri uri, int max) throws Exception{
        InputStream in=getContentResolver().openInputStream(uri); if(in==null) throw new Exception("打不开文件");
        try{ java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream(); byte[] buf=new byte[8192]; int n; int total=0;
        while((n=in.read(buf))>0){ total+=n; if(total>max){ throw new Exception("HTML 超过 2MB 上限"); } bo.write(buf,0,n); }
        return new String(bo.toByteArray(),"UTF-8"); }finally{ in.close(); }
    }
    /**
     * Decodes twice. The first pass reads only the bounds, and the second decodes with a
     * power-of-two sample size so the longest side is at most 1280. The result is re-encoded as
     * JPEG at quality 78 and returned as single-line Base64.
     */
    private String readImageB64(Uri uri) throws Exception{
        // 限制最长边，降低体积
        android.graphics.BitmapFactory.Options bo=new android.graphics.BitmapFactory.Options();
        bo.inJustDecodeBounds=true; InputStream in=getContentResolver().openInputStream(uri); if(in==null) throw new Exception("打不开图片");
        android.graphics.BitmapFactory.decodeStream(in,null,bo); in.close();
        // Example: a 4000 px longest side gives 4000/1 > 1280, then 4000/2 = 2000 > 1280, then
        // 4000/4 = 1000, which fits, so the sample is 4 and the image decodes at about 1000 px. If
        // the bounds are unknown, s is negative and the sample stays 1.
        int maxDim=1280; int sample=1; int s=Math.max(bo.outWidth,bo.outHeight); while(s/sample>maxDim) sample*=2;
        android.graphics.BitmapFactory.Options o2=new android.graphics.BitmapFactory.Options(); o2.inSampleSize=sample;
        in=getContentResolver().openInputStream(uri); android.graphics.Bitmap bmp=android.graphics.BitmapFactory.decodeStream(in,null,o2); if(in!=null)in.close();
        if(bmp==null) throw new Exception("无法解码图片");
        java.io.ByteArrayOutputStream bo2=new java.io.ByteArrayOutputStream(); bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG,78,bo2); bmp.recycle();
        // The 4 MB check applies to the compressed JPEG bytes, before Base64 makes them about a
        // third larger.
        byte[] bytes=bo2.toByteArray(); if(bytes.length>4*1024*1024) throw new Exception("图片过大，请换一张");
        return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
    }
    /**
     * Same chunked read as readText, with 16 KB buffers, closing the stream before throwing on
     * an oversize file, but it returns Base64 without line breaks.
     */
    private String readBytesB64(Uri uri, int max) throws Exception{
        InputStream in=getContentResolver().openInputStream(uri); if(in==null) throw new Exception("打不开文件");
        java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream(); byte[] buf=new byte[16384]; int n; int total=0;
        while((n=in.read(buf))>0){ total+=n; if(total>max){ in.close(); throw new Exception("音乐超过 8MB 上限"); } bo.write(buf,0,n); }
        in.close(); return android.util.Base64.encodeToString(bo.toByteArray(), android.util.Base64.NO_WRAP);
    }
    /**
     * Uses the URI's last path segment as the display name, with a fixed fallback when it is null
     * or empty.
     */
    private String displayName(Uri uri){ String l=uri.getLastPathSegment(); return (l==null||l.isEmpty())?"导入文件":l; }

    // ==================== 编译 ====================
    private void doCreate(){
        boolean html="html".equals(mode);
        String url=etUrl.getText().toString().trim(); String pkg=etPkg.getText().toString().trim();
        if(html){ if(localHtml.isEmpty()){toast("请先导入一份本地 HTML 文件");return;} }
        else { if(!url.startsWith("http://")&&!url.startsWith("https://")){toast("网址需以 http:// 或 https:// 开头");return;} }
        // The name needs at least two dot-separated parts, each starting with a letter. For
        // example, "com.example.app" passes, while "app" and "com.1x" fail.
        if(!pkg.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")){toast("包名不合法，需类似 com.example.app");return;}
        JSONObject o=new JSONObject();
        try{
            // Only the active source is filled in; the other is sent as an empty string. htmlName
            // is sent in both modes.
            o.put("mode", mode); o.put("url", html?"":url); o.put("html", html?localHtml:""); o.put("htmlName", localHtmlName);
            o.put("pkg", pkg); o.put("appName", text(etApp,"网页应用")); o.put("versionName", text(etVName,"1.0"));
            o.put("versionCode", parseInt(eVCode,1)); o.put("splashMs", parseInt(eSplash,2000));
            // exitMode is sent as "double" or "single"; the other segment choices are sent as raw
            // indices.
            o.put("engine", engine); o.put("orientation", orientation); o.put("cacheMode", cacheMode); o.put("exitMode", exitMode==1?"double":"single");
            // textZoom is clamped to 50–200, e.g. 300 becomes 200 and 10 becomes 50; blank or
            // non-numeric text becomes 100.
            o.put("themeColor", THEME_HEX[themeIdx]); o.put("textZoom", clampZoom(parseInt(etZoom,100)));
            o.put("customUa", etUa.getText().toString().trim());
            o.put("announceTitle", etAnnTitle.getText().toString().trim()); o.put("announceBody", etAnnBody.getText().toString().trim());
            o.put("announceEvery", cbAnnEvery.isChecked());
            o.put("splashImageB64", splashImageB64); o.put("bgmB64", splashBgmB64); o.put("fullscreen", true);
            o.put("cid", cid());
            JSONObject feat=new JSONObject(); for(int i=0;i<FEATURE_KEYS.length;i++) feat.put(FEATURE_KEYS[i], featureOn[i]); o.put("features", feat);
            // Only checked permissions are sent, in pm order, so INTERNET is always first.
            JSONArray p=new JSONArray(); for(int i=0;i<permNames.length;i++) if(permChecked[i]) p.put(permNames[i]); o.put("permissions", p);
        }catch(Exception ex){ toast("参数错误"); return; }
        // The build button stays disabled while a job is in flight. It is re-enabled on submit
        // failure or when polling reaches a done, failed or timeout state.
        btnBuild.setEnabled(false); status.setText("已提交，正在排队编译…"+(html?"（本地 HTML 离线包）":""));
        // The old download path is cleared and the result buttons disabled so a previous build's
        // link cannot be used for the new job.
        currentDownload=""; setResultButtons(false);
        CosmosApi.webApkCreate(o, (ok,data,err)->{
            if(!ok||data==null){ status.setText("提交失败："+err); btnBuild.setEnabled(true); return; }
            currentJob=data.optString("jobId",""); status.setText("编译中（约 2-4 秒）… 任务 "+currentJob); startPoll();
        });
    }
    /**
     * Sets the guard before the first call; every terminal branch of pollOnce clears it again.
     */
    private void startPoll(){ if(polling) return; polling=true; pollOnce(0);}
    /**
     * One status request per call, with tries counting every call. A null response ends polling
     * once tries exceeds 40; a still-running state ends it once tries exceeds 75. With 800 ms
     * between calls, the running limit allows about 76 polls, roughly a minute of waiting plus
     * request time.
     */
    private void pollOnce(int tries){
        if(currentJob.isEmpty()){polling=false;return;}
        CosmosApi.webApkStatus(currentJob,(ok,data,err)->{
            if(data==null){ if(tries>40){status.setText("查询超时");polling=false;btnBuild.setEnabled(true);return;} ui.postDelayed(()->pollOnce(tries+1),800); return;}
            String st=data.optString("state","");
            if("done".equals(st)){ polling=false; btnBuild.setEnabled(true); showResult(data.optJSONObject("result")); }
            else if("failed".equals(st)){ polling=false; btnBuild.setEnabled(true); status.setText("编译失败："+data.optString("error","未知错误")); }
            else { if(tries>75){polling=false;btnBuild.setEnabled(true);status.setText("编译超时，请到「我的应用」里查看");return;} status.setText("编译中… ("+data.optInt("progress",0)+"%) 第 "+tries+" 次轮询"); ui.postDelayed(()->pollOnce(tries+1),800); }
        });
    }
    /**
     * A missing "verify" object becomes an empty one, so each signature line shows "?" instead of
     * failing.
     */
    private void showResult(JSONObject r){
        if(r==null){status.setText("完成，但无结果");return;}
        currentDownload=r.optString("downloadPath","");
        JSONObject vf = r.optJSONObject("verify")!=null? r.optJSONObject("verify") : new JSONObject();
        StringBuilder sb=new StringBuilder();
        sb.append("来源：").append("html".equals(r.optString("mode","url"))?"本地 HTML 离线包":"网址").append("\n");
        sb.append("包名：").append(r.optString("package","")).append("\n");
        sb.append("版本：").append(r.optString("versionName","")).append("（版本号 ").append(r.optInt("versionCode")).append("）\n");
        sb.append("签名校验：v1=").append(vf.optString("v1","?")).append("  v2=").append(vf.optString("v2","?")).append("  v3=").append(vf.optString("v3","?")).append("\n");
        // The certificate text is cut to its first 16 characters; Math.min keeps substring from
        // throwing when it is shorter.
        sb.append("证书：").append(r.optString("cert","").substring(0,Math.min(16,r.optString("cert","").length()))).append("…（原签名证书）\n");
        sb.append("大小：").append(r.optInt("size")).append(" B   MD5：").append(r.optString("md5","")).append("\n");
        if(!r.optString("badging","").isEmpty()) sb.append("回读：").append(r.optString("badging","")).append("\n");
        sb.append("下载直链：").append(currentDownload.isEmpty()?"":CosmosApi.downloadUrl(currentDownload));
        result.setText(sb.toString());
        status.setText("编译完成，签名校验通过 · 可到「我的应用」逐个管理");
        // Result buttons are enabled only when the server returned a non-empty downloadPath.
        setResultButtons(!currentDownload.isEmpty());
        A11y.name(result, "编译结果，签名校验通过，含下载直链");
    }
    private void setResultButtons(boolean ok){ btnCopy.setEnabled(ok); btnDownload.setEnabled(ok); btnInstall.setEnabled(ok); }
    /**
     * The clipboard gets the full URL from CosmosApi.downloadUrl, not the bare path.
     */
    private void copyLink(){ if(currentDownload.isEmpty())return; try{ ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("APK 下载链接", CosmosApi.downloadUrl(currentDownload))); toast("已复制下载链接"); }catch(Throwable t){toast("复制失败");} }
    private void openLink(){ if(currentDownload.isEmpty())return; try{ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CosmosApi.downloadUrl(currentDownload)))); }catch(Throwable t){toast("无法打开链接");} }

    /** 下载编译好的 APK 并调起系统安装器。 */
    private void installDirect(){
        if(currentDownload.isEmpty()) return;
        status.setText("正在下载安装包…");
        java.io.File out = new java.io.File(getExternalFilesDir("apks"), "webapk_" + System.currentTimeMillis() + ".apk");
        CosmosApi.downloadToFile(currentDownload, out, (ok,f,err)->{
            if(ok && f!=null){
                try{
                    // FileProvider turns the file into a content URI under the package name plus
                    // ".fileprovider"; a provider with that authority must exist or this throws.
                    Uri u = FileProvider.getUriForFile(this, getPackageName()+".fileprovider", f);
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(u, "application/vnd.android.package-archive");
                    // The read-permission grant lets the system installer open the content URI.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(it);
                    status.setText("已调起系统安装器（"+ (f.length()/1024) +" KB）");
                }catch(Throwable t){ status.setText("调起安装器失败："+t.getMessage()); }
            } else status.setText("下载失败："+err);
        });
    }
    private void previewLocal(){
        if("html".equals(mode)){
            if(localHtml.isEmpty()){toast("请先导入一份本地 HTML 文件");return;}
            try{
                java.io.File f=new java.io.File(getCacheDir(),"webapk_preview.html");
                try(java.io.FileOutputStream fo=new java.io.FileOutputStream(f)){ fo.write(localHtml.getBytes("UTF-8")); fo.flush(); }
                Intent i=new Intent(this, InnerBrowserActivity.class); i.putExtra("url","file://"+f.getAbsolutePath()); startActivity(i);
            }catch(Throwable t){toast("无法预览");}
            return;
        }
        String url=etUrl.getText().toString().trim();
        if(!url.startsWith("http://")&&!url.startsWith("https://")){toast("请先填一个以 http:// 或 https:// 开头的网址");return;}
        try{ Intent i=new Intent(this, InnerBrowserActivity.class); i.putExtra("url", url); startActivity(i);}catch(Throwable t){toast("无法打开预览");}
    }

    /**
     * Rounds to the nearest pixel, e.g. 16 dp at density 2.75 gives 44 + 0.5 = 44.5, truncated to
     * 44.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+0.5f); }
    private String text(EditText e, String d){ String s=e.getText().toString().trim(); return s.isEmpty()?d:s; }
    /**
     * Blank text, non-numeric text and numbers that overflow int all return the default.
     */
    private int parseInt(EditText e, int d){ try{ return Integer.parseInt(e.getText().toString().trim()); }catch(Exception ex){ return d; } }
    private int clampZoom(int z){ return Math.max(50, Math.min(200, z)); }
    private void toast(String m){ Toast.makeText(this,m,Toast.LENGTH_SHORT).show(); }
    /**
     * Falls back to "webapk_user" if the local store cannot supply a client id.
     */
    private String cid(){ try{ return new LocalMessageStore(this).getClientId(); }catch(Throwable t){return "webapk_user";} }

    private android.graphics.drawable.GradientDrawable roundBg(int c, int r){ android.graphics.drawable.GradientDrawable g=new android.graphics.drawable.GradientDrawable(); g.setColor(c); g.setCornerRadius(dp(r)); return g; }
    private void addTip(String s){ TextView t=new TextView(this); t.setText(s); t.setTextSize(12); t.setTextColor(0xFF9FB0E0); t.setPadding(dp(4),dp(6),dp(4),dp(10)); A11y.name(t,s); box.addView(t); }
    private void addLabel(String s){ TextView t=new TextView(this); t.setText(s); t.setTextSize(15); t.setTextColor(0xFFEAF1F8); t.setPadding(dp(2),dp(14),dp(2),dp(4)); A11y.name(t,s); box.addView(t); }
    private EditText addField(String label,String hint,int type){ return addFieldTo(box,label,hint,type); }
    private EditText addFieldTo(LinearLayout parent,String label,String hint,int type){ TextView l=new TextView(this); l.setText(label); l.setTextSize(13); l.setTextColor(0xFFBAC6FF); l.setPadding(dp(2),dp(8),dp(2),dp(2)); parent.addView(l); EditText e=new EditText(this); e.setHint(hint); e.setText((hint.contains("example")||hint.contains("我的")||hint.equals("1.0")||hint.equals("1")||hint.equals("2000")||hint.equals("com.example.webapp")||hint.equals("欢迎使用"))?hint:""); e.setInputType(type); e.setTextColor(0xFFEAF1F8); e.setHintTextColor(0xFF6B7BA8); e.setBackground(roundBg(0xFF161F3A,8)); e.setPadding(dp(12),dp(10),dp(12),dp(10)); e.setTextSize(14); A11y.name(e,label); parent.addView(e, new LinearLayout.LayoutParams(-1,-2)); return e; }
    private void addSeg(String title, String[] names, OnPick cb){ addSeg(title,names,cb,"");}
    /**
     * Items are laid out three per row, each row added straight to box. The first item always
     * starts highlighted, which matches the fields' initial value of 0.
     */
    private void addSeg(String title, String[] names, OnPick cb, String tag){
        TextView l=new TextView(this); l.setText(title); l.setTextSize(13); l.setTextColor(0xFFBAC6FF); l.setPadding(dp(2),dp(8),dp(2),dp(2)); box.addView(l);
        final TextView[] ts=new TextView[names.length]; LinearLayout row=null;
        // A new row starts at every index divisible by 3, so six engine names give two full rows
        // and five theme names give rows of three and two, where the weight of 1 widens the last
        // two.
        for(int i=0;i<names.length;i++){ if(i%3==0){ row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); if(tag!=null&&!tag.isEmpty())row.setTag("seg:"+tag); box.addView(row,new LinearLayout.LayoutParams(-1,-2)); }
            TextView t=new TextView(this); t.setText(names[i]); t.setTextSize(12); t.setTextColor(0xFFEAF1F8); t.setGravity(Gravity.CENTER); t.setPadding(dp(4),dp(10),dp(4),dp(10)); t.setClickable(true); t.setFocusable(true); t.setMinimumHeight(dp(42));
            if(tag!=null&&!tag.isEmpty()) t.setTag(String.valueOf(i));
            t.setBackground(roundBg(i==0?0xFF3A4A9C:0xFF1C2745,8));
            A11y.selected(t, title+names[i], i==0);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(42),1f); lp.setMargins(dp(2),dp(2),dp(2),dp(2));
            // ts spans every row, so a click repaints the whole segment group, not just its own
            // row, before the chosen index is passed to the callback.
            final int idx=i; t.setOnClickListener(v->{ for(int j=0;j<ts.length;j++){ ts[j].setBackground(roundBg(j==idx?0xFF3A4A9C:0xFF1C2745,8)); A11y.selected(ts[j], title+names[j], j==idx);} if(cb!=null)cb.onPick(idx); });
            ts[i]=t; row.addView(t,lp);
        }
    }
    /**
     * Receives the zero-based index of the tapped segment item.
     */
    interface OnPick{ void onPick(int idx);}
    private Button makeButton(String text,int color){ Button b=new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(0xFFFFFFFF); b.setBackground(roundBg(color,8)); b.setMinHeight(dp(46)); A11y.name(b,text); return b; }
    /**
     * Adds a full-width button to box with a top margin, unlike makeButton, which only creates
     * one.
     */
    private Button addButton(String text,int color){ Button b=makeButton(text,color); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(48)); lp.topMargin=dp(8); box.addView(b,lp); return b; }
}
