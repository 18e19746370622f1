/*
 * Lists the download channels of one parse record, measures each channel live and lets the user
 * save one as the download source. onCreate reads the record id and title from the Intent, builds
 * the OkHttp client and the view tree, then calls loadChannels. loadChannels fetches the channel
 * list through CosmosApi and adds a label, a speed line and a select button for each channel. Each
 * speed line is filled in later by a background probe on the io executor, whose result is posted
 * back with runOnUiThread. The chosen channel id is stored in the "ym_parse" preferences under
 * KEY_CHANNEL.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadChannelActivity extends Activity {
    public static final String EXTRA_ID = "recordId";
    public static final String EXTRA_TITLE = "title";
    public static final String KEY_CHANNEL = "download_channel";
    private static final String PREF = "ym_parse";
    private OkHttpClient http;
    /**
     * A single thread, so probes run one after another in list order and each timing covers only
     * its own request.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String recordId = "", title = "";
    private LinearLayout box, listBox; private TextView status;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); setTitle("切换下载源"); Intent in=getIntent();
        recordId = in == null ? "" : nullToEmpty(in.getStringExtra(EXTRA_ID)); title = in == null ? "" : nullToEmpty(in.getStringExtra(EXTRA_TITLE));
        http = new OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).retryOnConnectionFailure(true).dns(NetworkOptimizer.smartDns()).connectionPool(NetworkOptimizer.sharedPool()).followRedirects(true).followSslRedirects(true).build();
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF0B1026); A11y.avoidStatusBar(this,root); root.addView(A11y.topBar(this,"切换下载源"));
        ScrollView s=new ScrollView(this); box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16),dp(12),dp(16),dp(28)); s.addView(box,new FrameLayout.LayoutParams(-1,-2)); root.addView(s,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
        status=new TextView(this); status.setText("正在读取下载通道清单…"); status.setTextSize(13); status.setTextColor(0xFFBAC6FF); status.setPadding(dp(4),dp(4),dp(4),dp(10)); box.addView(status);
        // 主动复测入口：免重新解析
        Button rt=new Button(this); rt.setText("重新测速全部下载源"); rt.setAllCaps(false); box.addView(rt,new LinearLayout.LayoutParams(-1,dp(44))); rt.setOnClickListener(v->loadChannels());
        // Reads the stored choice once, so this line does not refresh after a button tap; that tap
        // updates status instead.
        TextView now=new TextView(this); now.setText("当前下载源："+channelLabel(getSharedPreferences(PREF,MODE_PRIVATE).getString(KEY_CHANNEL,"auto_fetch"))); now.setTextSize(12); now.setTextColor(0xFF86EFAC); now.setPadding(dp(4),dp(10),dp(4),dp(6)); box.addView(now);
        listBox=new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL); box.addView(listBox);
        loadChannels();
    }

    @Override protected void onDestroy() {
        // shutdownNow drops queued probes and interrupts the running one, and it makes the
        // isShutdown check in the list callback skip UI work after the screen is gone.
        io.shutdownNow();
        super.onDestroy();
    }

    private void loadChannels(){
        // Without a record id there is nothing to query, so only guidance text is shown and no
        // request is made.
        if(recordId.isEmpty()){ status.setText("还没有解析记录：请先在解析页解析一条视频，再进来查看该视频的全部下载通道。"); listBox.removeAllViews(); listBox.addView(line("下方说明仍然有效；返回解析页点「下载通道」即可带上本次解析记录。")); return; }
        // The "re-test all" button also lands here, so old rows are cleared first to avoid
        // stacking a second list.
        listBox.removeAllViews(); status.setText("正在读取并逐条实测下载通道，请稍候…");
        CosmosApi.videoParseChannelList(recordId,(ok,data,msg)->{
            if(io.isShutdown()) return;
            if(!ok || data==null){ status.setText("读取失败："+msg); listBox.addView(line("请回到解析页重新解析一次，再进入本页。")); return; }
            JSONArray arr=data.optJSONArray("channels"); if(arr==null||arr.length()==0){ status.setText("通道清单为空"); return; }
            listBox.removeAllViews(); status.setText("请选择下载源（通道一通常最快，失败可换通道二）");
            String[] cn={"一","二","三","四","五","六","七","八","九","十"};
            for(int i=0;i<arr.length();i++){
                JSONObject o=arr.optJSONObject(i); if(o==null) continue;
                String id=o.optString("id",""), name=o.optString("name",id), path=o.optString("path",""), direct=o.optString("url",""); boolean localOnly=o.optBoolean("localOnly",false);
                // Index 0 gives "通道一" and index 9 gives "通道十"; from index 10 on, Arabic numerals
                // are used, for example "通道11".
                String t="通道"+(i<10?cn[i]:String.valueOf(i+1));
                TextView nt=new TextView(this); nt.setText(t); nt.setTextSize(15); nt.setTextColor(0xFF7DD3FC); nt.setPadding(dp(2),dp(12),dp(2),dp(4)); listBox.addView(nt);
                // Rows flagged localOnly get no speed line. The elapsed time includes connect and
                // header wait, and any result not starting with "OK" (BAD or ERR) shows as
                // possibly unavailable in red.
                if(!localOnly){ String url=absolutizeChannel(path,direct); TextView perf=line("测速中…"); listBox.addView(perf); io.execute(()->{ long s0=System.currentTimeMillis(); String res=probeChannel(url); long ms=System.currentTimeMillis()-s0; String sum=(res.startsWith("OK")?"可用":"可能不可用")+"  "+ms+"ms"; runOnUiThread(()->{perf.setText(sum); perf.setTextColor(sum.startsWith("可用")?0xFF86EFAC:0xFFFCA5A5);}); }); }
                Button use=new Button(this); use.setText("使用"+t); use.setAllCaps(false); use.setTextSize(13); LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,dp(38)); bp.setMargins(0,0,0,dp(10)); listBox.addView(use,bp);
                // Saves the raw id, which is "" when the entry had none; channelLabel shows that
                // as the default channel.
                use.setOnClickListener(v->{ getSharedPreferences(PREF,MODE_PRIVATE).edit().putString(KEY_CHANNEL,id).apply(); Toast.makeText(this,"已选择"+t+"，回解析结果页点下载即生效",Toast.LENGTH_SHORT).show(); status.setText("当前下载源："+t); });
            }
        });
    }

    private String probeChannel(String url){
        if(url.isEmpty()) return "ERR 通道地址为空";
        // Asks only for the first 2048 bytes, so a live channel answers quickly with 206 (or 200
        // if Range is ignored) and no full download.
        try{ Request r=new Request.Builder().url(url).header("Range","bytes=0-2047").header("User-Agent","Mozilla/5.0").get().build();
        // Only the first 12 bytes are read, and a short or failed read leaves the rest zero, so
        // the signature checks below just fail to match.
        try(Response x=http.newCall(r).execute()){ int code=x.code(); String ct=x.header("Content-Type",""); byte[] head=new byte[12]; try(InputStream is=x.body()==null?null:x.body().byteStream()){ if(is!=null) is.read(head); } catch(Exception ignored){}
            // Standard file signatures: "ftyp" at offset 4 marks MP4, and either an "ID3" tag or
            // an MPEG frame sync (0xFF then top three bits set) marks MP3.
            String magic; boolean mp4=head[4]=='f'&&head[5]=='t'&&head[6]=='y'&&head[7]=='p', mp3=(head[0]=='I'&&head[1]=='D'&&head[2]=='3')||(0xFF&head[0])==0xFF&&(0xE0&head[1])==0xE0;
            // The signature is only reported. Success needs only status 200 or 206 and a
            // Content-Type without text/html; for example "OK  HTTP 206  video/mp4  魔数:ftyp/mp4".
            if(mp4) magic="ftyp/mp4"; else if(mp3) magic="mp3"; else if(head[0]=='<'||head[0]=='{') magic="HTML/JSON"; else magic="-"; boolean ok=(code==200||code==206)&&!ct.contains("text/html");
            return (ok?"OK  ":"BAD ")+"HTTP "+code+"  "+ct+"  魔数:"+magic; } }
        catch(Exception e){return"ERR "+(e.getMessage()==null?"请求异常":e.getMessage());}
    }

    /**
     * A non-empty path wins over the direct url. A relative path gets a leading slash and the base
     * prefix, and a sharecode parameter is added unless present, so "dl?id=5" becomes base +
     * "/dl?id=5&sharecode=…". The direct url is used only if it is http(s); otherwise "" is
     * returned, which probeChannel reports as ERR.
     */
    private static String absolutizeChannel(String path,String direct){ String SC="YOUR_SHARE_CODE", B="https://api.example";
        if(path!=null&&!path.isEmpty()){ String p=path; if(!p.startsWith("http://")&&!p.startsWith("https://")){ if(!p.startsWith("/")) p="/"+p; return p.indexOf("sharecode=")<0?B+p+(p.indexOf('?')<0?'?':'&')+"sharecode="+SC:B+p; } return p.indexOf("sharecode=")<0?p+(p.indexOf('?')<0?'?':'&')+"sharecode="+SC:p; }
        return direct!=null&&(direct.startsWith("http://")||direct.startsWith("https://"))?direct:"";
    }
    private static String channelLabel(String id){ if(id==null||id.isEmpty()||"auto_fetch".equals(id)) return "通道一（默认）"; if("cloud_proxy".equals(id)) return "通道二"; if("cloud_store".equals(id)) return "通道三"; if("direct_raw".equals(id)) return "通道四"; if("music".equals(id)) return "背景音乐"; return "通道"; }
    private TextView line(String s){ TextView t=new TextView(this); t.setText(s); t.setTextSize(12); t.setTextColor(0xFFBAC6FF); t.setPadding(dp(6),dp(2),dp(6),dp(2)); return t; }
    /**
     * Converts dp to pixels and adds 0.5 before the int cast to round to the nearest pixel.
     */
    private static String nullToEmpty(String s){return s==null?"":s;} private int dp(int v){return(int)(v*getResources().getDisplayMetrics().density+.5f);}
}
