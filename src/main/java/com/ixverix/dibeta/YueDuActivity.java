/*
 * Builds a reading screen for finding and reading books through importable rule-based book
 * sources. The UI is made entirely in code: a spinner of sources, a search row, a status line and
 * a list of results. Every network or engine call (importing, searching, fetching a table of
 * contents, fetching chapter text) runs on its own short-lived thread and posts back through
 * runOnUiThread to change views. The shared state is the sources list and curSource, which
 * refreshSources rebuilds, the spinner selects and the search and reading steps read. Index 0 is
 * always a synthetic cloud entry that opens results in an in-app browser instead of loading
 * chapters.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 开源阅读：导入书源、搜索并阅读。
 * 默认「云端书库」，也可选已导入的书源；本 App 不内置小说内容。
 */
public class YueDuActivity extends Activity {

    /**
     * ARGB colors shared by every view built here: BG is the page and status-bar color, CARD is
     * unused in this class, TEXT is primary text and SUB is secondary text.
     */
    private static final int BG=0xFF0B1026, CARD=0xFF141B3A, TEXT=0xFFEAF1FF, SUB=0xFF9FB0E0;

    private LinearLayout resultBox;
    private TextView tvStatus,tvNotice;
    private EditText edKey;
    private android.widget.Spinner spSource;

    /**
     * Created in onCreate before refreshSources, which needs it to list the saved sources.
     */
    private YueDuEngine engine;
    /**
     * Spinner positions map one to one onto this list, so position i in the spinner or the manage
     * dialog is sources.get(i).
     */
    private final List<YueDuEngine.Source> sources=new ArrayList<>();
    /**
     * Set by refreshSources to the cloud entry and then by spinner selection; every search reads
     * it.
     */
    private YueDuEngine.Source curSource;
    /**
     * The source that produced the books currently shown, and the source of the chapter being read.
     */
    private YueDuEngine.Source resultSource,readSource;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // Setting the status bar color is wrapped so that a failure on any device leaves the
        // screen usable.
        try{getWindow().setStatusBarColor(BG);}catch(Throwable t){}
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        A11y.avoidStatusBar(this,root);
        root.addView(A11y.topBar(this,"开源阅读 · 书源"));
        ScrollView sc=new ScrollView(this); LinearLayout wrap=new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(14),dp(10),dp(14),dp(28)); sc.addView(wrap,new FrameLayout.LayoutParams(-1,-2));
        root.addView(sc,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);

        wrap.addView(title("开源阅读",20));
        wrap.addView(sub("默认用「云端书库」搜索（微信读书实测可用，点选打开官方页阅读）；也可选内置书源。本 App 只提供规则运行框架，不内置小说内容。"));

        // LinearLine adds no behavior and is used here exactly like a plain LinearLayout.
        LinearLayout impRow=new LinearLine(this); impRow.setOrientation(LinearLayout.HORIZONTAL);
        impRow.addView(action("导入书源",0xFF2563EB,()->showImport())); impRow.addView(hgap(6));
        impRow.addView(action("管理书源",0xFF4338CA,()->showManage()));
        wrap.addView(gap(10)); wrap.addView(impRow);

        wrap.addView(gap(10)); wrap.addView(sub("① 选择书源"));
        spSource=new android.widget.Spinner(this); spSource.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(46)));
        spSource.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){
            public void onItemSelected(android.widget.AdapterView<?>p,android.view.View v,int pos,long id){
                // The bounds check discards any spinner position that has no entry in sources.
                if(pos>=0&&pos<sources.size()){curSource=sources.get(pos);announce("已选书源："+curSource.name);}
            }
            public void onNothingSelected(android.widget.AdapterView<?>p){}
        });
        wrap.addView(spSource);

        LinearLayout srRow=new LinearLine(this); srRow.setOrientation(LinearLayout.HORIZONTAL);
        edKey=new EditText(this); edKey.setHint("② 输入书名"); edKey.setTextColor(TEXT); edKey.setHintTextColor(0xFF7B86B8);
        edKey.setSingleLine(true); edKey.setLayoutParams(new LinearLayout.LayoutParams(0,dp(46),1));
        TextView st=action("搜索",0xFF16A34A,()->doSearch()); st.setLayoutParams(new LinearLayout.LayoutParams(dp(78),dp(46)));
        srRow.addView(edKey); srRow.addView(hgap(6)); srRow.addView(st);
        wrap.addView(gap(8)); wrap.addView(srRow);

        tvStatus=sub(""); wrap.addView(gap(8)); wrap.addView(tvStatus);
        resultBox=new LinearLayout(this); resultBox.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(gap(8)); wrap.addView(resultBox);

        tvNotice=sub("安全提示：书源由第三方提供，内容未经开发者审核；请尊重版权，不阅读盗版/违规内容。");
        tvNotice.setTextColor(0xFFFCD34D); wrap.addView(gap(14)); wrap.addView(tvNotice);

        // Any editor action, including the keyboard's enter or search key, starts a search, and
        // returning true consumes the event.
        edKey.setOnEditorActionListener((v,a,e)->{doSearch();return true;});
        engine=new YueDuEngine(this);
        // refreshSources comes before the background import so the spinner is filled at once;
        // autoImportBuiltin refreshes again only if something was added.
        refreshSources();
        autoImportBuiltin();
    }

    /** 后台导入内置书源，有新增时刷新列表 */
    private void autoImportBuiltin(){
        // importBuiltin runs off the UI thread and its count decides whether the list needs
        // rebuilding.
        new Thread(()->{
            int n=engine.importBuiltin();
            runOnUiThread(()->{
                // When n is 0 or less nothing changes, so a repeat import that adds nothing does
                // not reset the user's selection.
                if(n>0){refreshSources();setStatus("已内置导入 "+n+" 条书源，选源后输入书名搜索。");
                    toast("已内置 "+n+" 条书源");}
            });
        },"yuedu-builtin").start();
    }

    /** 刷新下拉：第一项固定为「云端书库」，其后为已保存的书源 */
    private void refreshSources(){
        // The list is rebuilt from scratch each time, so the cloud entry is never duplicated.
        sources.clear();
        YueDuEngine.Source cloud=new YueDuEngine.Source();
        // The "__cloud__" marker in bookSourceUrl is what doSearch and showChapters test to route
        // requests to the cloud path.
        cloud.name="云端书库（微信读书·推荐）"; cloud.bookSourceUrl="__cloud__"; cloud.url="__cloud__";
        sources.add(cloud);
        // Saved sources follow the cloud entry, so with three saved sources the spinner has four
        // items and the status text reports sources.size()-1 = 3.
        sources.addAll(engine.listSources());
        String[] names=new String[sources.size()];
        for(int i=0;i<sources.size();i++)names[i]=sources.get(i).name;
        spSource.setAdapter(new android.widget.ArrayAdapter<>(this,android.R.layout.simple_spinner_item,names));
        // Setting a new adapter resets the selection to the cloud entry, and curSource is set
        // directly so it is valid before the listener fires.
        spSource.setSelection(0); curSource=sources.get(0);
        setStatus("已就绪：默认「云端书库」搜索稳定；另有 "+(sources.size()-1)+" 个内置书源可选（多为第三方站点，可能失效）。");
    }

    private void showImport(){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20),dp(16),dp(20),dp(8));
        TextView hint=new TextView(this); hint.setText("粘贴 Legado 书源 JSON（单个对象或数组），或填网络订阅地址。书源由第三方提供，内容未经审核。"); hint.setTextColor(SUB); hint.setTextSize(13); hint.setPadding(0,0,0,dp(10));
        box.addView(hint);
        EditText et=new EditText(this); et.setHint("粘贴 JSON 或订阅 URL"); et.setTextColor(TEXT); et.setHintTextColor(0xFF7B86B8); et.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); et.setMinLines(4); et.setGravity(Gravity.TOP);
        et.setContentDescription("书源 JSON 或订阅地址输入框"); box.addView(et);
        // The positive and negative buttons share one text field; the flag tells importText
        // whether to download the text as a URL first or to parse it as JSON.
        new AlertDialog.Builder(this, R.style.YmAlertDialogDark).setTitle("导入书源").setView(box)
            .setPositiveButton("粘贴JSON导入",(d,w)->importText(et.getText().toString().trim(),false))
            .setNeutralButton("从本地读取",(d,w)->pickLocalSource())
            .setNegativeButton("订阅URL导入",(d,w)->importText(et.getText().toString().trim(),true)).show();
    }

    /**
     * Request code that lets onActivityResult tell the file picker's result apart from others.
     */
    private static final int REQ_PICK_SOURCE=7011;
    /** 系统文件选择器：选定的书源文件交 engine.importUri 导入 */
    private void pickLocalSource(){
        try{Intent it=new Intent(Intent.ACTION_OPEN_DOCUMENT); it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("*/*");
            startActivityForResult(it,REQ_PICK_SOURCE);
        }catch(Throwable t){toast("无法打开文件选择器");}
    }
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Only a successful pick that carries a URI is imported; a cancelled picker does nothing.
        if(requestCode==REQ_PICK_SOURCE&&resultCode==RESULT_OK&&data!=null&&data.getData()!=null){
            final Uri uri=data.getData();
            setStatus("正在从本地读取书源…");
            new Thread(()->{
                // Reading the picked document goes through the engine on a background thread, and
                // the spinner is rebuilt afterwards even when the count is 0.
                int n=engine.importUri(uri);
                runOnUiThread(()->{toast("从本地导入 "+n+" 条书源");refreshSources();});
            },"yuedu-local").start();
        }
    }

    private void importText(String txt,boolean isUrl){
        // The text is already trimmed, so input made only of spaces is also rejected here.
        if(txt.isEmpty()){toast("请输入内容");return;}
        setStatus("正在导入书源…");
        new Thread(()->{
            int n;
            try{
                if(isUrl){
                    // 先下载订阅地址的内容，再按 JSON 导入
                    HttpURLConnection conn=(HttpURLConnection)new URL(txt).openConnection();
                    StringBuilder sb=new StringBuilder(); String line;
                    try{
                    // Connect and read limits of 12 s and 20 s keep a slow subscription server
                    // from blocking the thread indefinitely.
                    conn.setConnectTimeout(12000); conn.setReadTimeout(20000);
                    conn.setRequestProperty("User-Agent","Mozilla/5.0");
                    InputStream in=conn.getInputStream();
                    BufferedReader br=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8));
                    // Lines are joined with '\n' because readLine strips the line ends, so the
                    // JSON keeps its line structure.
                    try{while((line=br.readLine())!=null){sb.append(line);sb.append('\n');}}
                    finally{br.close();}
                    }finally{conn.disconnect();}
                    n=engine.importJson(sb.toString());
                }else{
                    n=engine.importJson(txt);
                }
            }catch(Exception e){runOnUiThread(()->toast("导入失败："+e.getMessage()));n=0;}
            // n is assigned in several branches and so is not effectively final; the copy lets the
            // lambda capture it.
            final int fn=n;
            runOnUiThread(()->{toast("导入 "+fn+" 个书源");refreshSources();});
        },"yuedu-import").start();
    }

    private void showManage(){
        // The manage dialog lists the same sources list the spinner uses, so the cloud entry
        // appears in it too.
        if(sources.isEmpty()){toast("还没有书源");return;}
        CharSequence[] items=new CharSequence[sources.size()];
        for(int i=0;i<sources.size();i++)items[i]=sources.get(i).name;
        new AlertDialog.Builder(this, R.style.YmAlertDialogDark).setTitle("已装书源（点选删除）")
            .setItems(items,(d,which)->{
                // which indexes both the dialog items and sources because items was built from
                // sources in the same order.
                new AlertDialog.Builder(this, R.style.YmAlertDialogDark).setTitle("删除书源").setMessage("确定删除「"+sources.get(which).name+"」？")
                    .setPositiveButton("删除",(a,w)->{sources.remove(which);if(which>0)sources.remove(0);engine.saveSources(sources);refreshSources();toast("已删除");})
                    .setNegativeButton("取消",null).show();
            }).setPositiveButton("关闭",null).show();
    }

    private void doSearch(){
        // curSource is normally set by refreshSources, so this guard only trips if that step has
        // not run.
        if(curSource==null){toast("请先导入并选择书源");return;}
        String key=edKey.getText().toString().trim();
        if(key.isEmpty()){toast("请输入书名");return;}
        setStatus("正在搜索："+key+"…");
        // The source and cloud choice are fixed on the UI thread before the worker starts, so
        // changing the spinner mid-search does not switch the search source.
        final YueDuEngine.Source src=curSource;
        final boolean cloud=src.bookSourceUrl.equals("__cloud__");
        new Thread(()->{
            // Both search paths ask for page 1; the worker passes the trimmed key captured above.
            final List<YueDuEngine.Book> list=cloud?engine.cloudSearch(key,1):engine.search(src,key,1);
            runOnUiThread(()->{
                // An empty result also clears the previous results so that stale books are not
                // left on screen.
                if(list.isEmpty()){setStatus(cloud?"云端书库没有找到，换书名试试。":"没有找到，换书名或选「云端书库」试试。");resultBox.removeAllViews();return;}
                setStatus("找到 "+list.size()+" 本:"); resultSource=src; renderBooks(list);
            });
        },"yuedu-search").start();
    }

    private void renderBooks(List<YueDuEngine.Book> list){
        resultBox.removeAllViews();
        for(final YueDuEngine.Book bk:list){
            TextView item=new TextView(this);
            // The author is appended only when it is non-empty, for example "Title  · Author" or
            // just "Title".
            item.setText(bk.title+(bk.author.isEmpty()?"":"  · "+bk.author));
            item.setTextSize(14); item.setTextColor(TEXT); item.setBackground(GlassPanel.panelSoft(this,14));
            item.setPadding(dp(12),dp(10),dp(12),dp(10));
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,dp(4),0,dp(4)); item.setLayoutParams(lp);
            item.setFocusable(true); item.setClickable(true);
            A11y.name(item,bk.title+"，点击查看目录");
            item.setOnClickListener(v->showChapters(bk));
            resultBox.addView(item);
        }
    }

    /**
     * The source that produced the shown results is used, so results clicked after switching
     * sources are still handled by the source that found them.
     */
    private void showChapters(final YueDuEngine.Book bk){
        final YueDuEngine.Source src=resultSource;
        // 云端书库：在应用内浏览器打开官方页阅读
        if(src!=null&&src.bookSourceUrl.equals("__cloud__")){
            // Cloud books open only when bookUrl starts with "http"; null or other links get a
            // toast instead.
            if(bk.bookUrl==null||!bk.bookUrl.startsWith("http")){toast("该书暂无阅读链接");return;}
            try{ Intent it=new Intent(this,InnerBrowserActivity.class); it.putExtra("url",bk.bookUrl); startActivity(it);
                 setStatus("已打开微信读书官方页："+bk.title); }
            catch(Throwable t){toast("打开失败："+t.getMessage());}
            return;
        }
        setStatus("正在读取目录："+bk.title+"…");
        new Thread(()->{
            final List<YueDuEngine.Chapter> ch=engine.chapters(src,bk);
            runOnUiThread(()->{
                // An empty table of contents shows a toast and a status line and opens no dialog.
                if(ch.isEmpty()){toast("未取到目录，该书源规则可能不兼容或需登录");setStatus("未取到目录。");return;}
                CharSequence[] items=new CharSequence[ch.size()];
                for(int i=0;i<ch.size();i++)items[i]=ch.get(i).title;
                new AlertDialog.Builder(this, R.style.YmAlertDialogDark).setTitle("目录 · "+bk.title+"（"+ch.size()+"章）")
                    .setItems(items,(d,which)->{readSource=src;readChapter(bk,ch.get(which));})
                    .setPositiveButton("关闭",null).show();
                setStatus("目录共 "+ch.size()+" 章，点选阅读。");
            });
        },"yuedu-toc").start();
    }

    private void readChapter(YueDuEngine.Book bk,final YueDuEngine.Chapter ch){
        setStatus("正在读取正文："+ch.title+"…");
        final YueDuEngine.Source src=readSource;
        new Thread(()->{
            // The source is fixed when the chapter is picked, together with the chapter chosen
            // from the dialog.
            final String content=engine.content(src,ch);
            runOnUiThread(()->{
                ScrollView sv=new ScrollView(this); TextView tv=new TextView(this);
                // The placeholder is only displayed, while copy still receives the raw content,
                // which may be empty.
                tv.setText(content.isEmpty()?"（正文为空，该书源规则可能不兼容）":content);
                tv.setTextSize(16); tv.setTextColor(TEXT); tv.setPadding(dp(18),dp(12),dp(18),dp(24)); tv.setTextIsSelectable(true);
                sv.addView(tv);
                new AlertDialog.Builder(this, R.style.YmAlertDialogDark).setTitle(ch.title).setView(sv)
                    .setPositiveButton("复制正文",(d,w)->copy(content))
                    .setNegativeButton("关闭",null).show();
                setStatus("已打开："+ch.title);
            });
        },"yuedu-content").start();
    }

    /**
     * Clipboard errors are swallowed; the success toast is shown whenever no exception is thrown,
     * even if cm was null.
     */
    private void copy(String s){try{android.content.ClipboardManager cm=(android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        if(cm!=null)cm.setPrimaryClip(android.content.ClipData.newPlainText("正文",s));toast("已复制正文");}catch(Throwable t){}}

    /**
     * The status text is also set as the view's accessibility name so screen readers read the
     * current state.
     */
    private void setStatus(String s){if(tvStatus!=null){tvStatus.setText(s);A11y.name(tvStatus,s);}}
    /**
     * Announces without changing the visible status, used when the spinner selection changes.
     */
    private void announce(String s){if(tvStatus!=null)tvStatus.announceForAccessibility(s);}
    private void toast(String s){try{Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}catch(Throwable t){}}
    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(14) = (int)(14*2.75+0.5) =
     * (int)39.0 = 39 px.
     */
    private int dp(int n){return(int)(n*getResources().getDisplayMetrics().density+.5f);}
    private TextView title(String s,int sp){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(TEXT);t.setTypeface(null,Typeface.BOLD);return t;}
    private TextView sub(String s){TextView t=new TextView(this);t.setText(s);t.setTextSize(12);t.setTextColor(SUB);t.setPadding(0,dp(3),0,dp(3));return t;}
    /**
     * Builds a rounded colored button from a TextView, made focusable and clickable and named for
     * accessibility with its own label.
     */
    private TextView action(String s,int color,final Runnable r){TextView t=new TextView(this);t.setText(s);t.setTextSize(13);t.setTextColor(0xFFFFFFFF);android.graphics.drawable.GradientDrawable gd=new android.graphics.drawable.GradientDrawable();gd.setColor(color);gd.setCornerRadius(dp(8));t.setBackground(gd);t.setGravity(Gravity.CENTER);t.setPadding(dp(8),dp(10),dp(8),dp(10));t.setFocusable(true);t.setClickable(true);t.setOnClickListener(v->r.run());A11y.name(t,s);return t;}
    /**
     * gap adds vertical space of the given dp inside a vertical layout; hgap below does the same
     * horizontally, each 1 px thick on the other axis.
     */
    private View gap(int dp){View v=new View(this);v.setLayoutParams(new LinearLayout.LayoutParams(1,dp(dp)));return v;}
    private View hgap(int dp){View v=new View(this);v.setLayoutParams(new LinearLayout.LayoutParams(dp(dp),1));return v;}
    private static final class LinearLine extends LinearLayout{LinearLine(Context c){super(c);}}
}
