/*
 * Turns picked tutorial files into copyable text and saves it in several formats. Videos and
 * recordings are cut down to small mono MP3 audio with FFmpeg, posted to a recognition server and
 * polled until timed segments come back. PDFs are read whole and passed to PdfTextExtractor on the
 * device. Each pick becomes an Item holding its source, status, result text and card views; the
 * Items list is shared by the UI thread and one worker thread that startAll launches. Item.status
 * moves from the waiting text to "busy" and then to "done" or "error", and refreshCard redraws a
 * card from those fields.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 教程转文字：
 *  - 视频/音频：本机抽出小体积音频后上传服务器识别，返回带时间戳的逐段文字；
 *  - PDF：本机提取文字层（PdfTextExtractor），不上传。
 */
public class TutorialTextActivity extends Activity {
    private static final int BG=0xFF0B1020,CARD=0xFF141C2B,CARD2=0xFF18244A,ACCENT=0xFF4F8CFF;
    private static final int TEXT=0xFFF2F6FF,SEC=0xFF9FB0E0,OK=0xFF34C759,ERR=0xFFFF5A5A,WARN=0xFFFF9F0A;
    /**
     * MAX_FILES caps the list in addItem; MAX_SEC is the media length limit in seconds (3600 s, so
     * 60 minutes); REQ_PICK ties the picker result back to pick().
     */
    private static final int MAX_FILES=5,MAX_SEC=3600,REQ_PICK=3001;
    /**
     * LANGS and LANG_NAMES are parallel by index: langIdx picks the display name for the dialog
     * and the lang query value sent with the upload.
     */
    private static final String[] LANGS={"zh","yue","en","auto"};private static final String[] LANG_NAMES={"中文（普通话）","粤语","英语","自动识别"};

    private final List<Item> items=new ArrayList<>();
    private int langIdx=0;
    private LinearLayout list;private TextView status;private Button pickBtn,startBtn,exportAllBtn;
    /**
     * Set on the UI thread in startAll and cleared in the worker's finally block, so it is
     * volatile to make that write visible to later clicks.
     */
    private volatile boolean busy=false;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        try{getWindow().setStatusBarColor(BG);}catch(Throwable ignored){}
        LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(BG);
        A11y.avoidStatusBar(this,root);
        root.addView(A11y.topBar(this,"教程转文字"));
        ScrollView sv=new ScrollView(this);LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);col.setPadding(dp(16),dp(8),dp(16),dp(24));sv.addView(col,new FrameLayout.LayoutParams(-1,-2));root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root);

        col.addView(sub("把视频教程、录音、PDF 教程转成可以复制、保存的文字。视频/音频在本机抽成小体积音频后由自家服务器识别（不经第三方），返回带时间戳的逐段文字；PDF 在本机直接提取文字层，离线完成。单个音频最长 60 分钟，一次最多 5 个文件。"));
        col.addView(sub("扫描版 PDF（整页是图片）没有文字层，会如实提示需要 OCR，不会伪造文字。"));
        LinearLayout r1=row();r1.addView(pickBtn=op("＋ 选择视频 / 音频 / PDF",v->pick()),weight());
        // The language button is child 1 of r1, after the pick button, so the dialog callback
        // relabels it by that index.
        r1.addView(op("识别语言："+LANG_NAMES[langIdx],v->{new AlertDialog.Builder(this).setTitle("识别语言").setSingleChoiceItems(LANG_NAMES,langIdx,(d,w)->{langIdx=w;((Button)r1.getChildAt(1)).setText("识别语言："+LANG_NAMES[w]);d.dismiss();}).setNegativeButton("取消",null).show();}),weight());
        col.addView(r1,lpMatch());
        LinearLayout r2=row();r2.addView(startBtn=primary("开始转换",v->startAll()),weight());r2.addView(exportAllBtn=op("合并导出全部为 TXT",v->exportAll()),weight());
        col.addView(r2,lpMatch());
        status=sub("准备就绪");status.setTextColor(TEXT);col.addView(status);
        list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);col.addView(list,lpMatch());
        // When the activity is opened with a data URI, that file is queued straight away as the
        // first item.
        Uri u0=getIntent()==null?null:getIntent().getData();if(u0!=null)addItem(u0);
    }

    private void pick(){try{Intent i=new Intent(Intent.ACTION_GET_CONTENT);i.setType("*/*");i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);i.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(Intent.createChooser(i,"选择视频、音频或 PDF"),REQ_PICK);}catch(Throwable e){toast("无法打开文件选择器");}}

    @Override protected void onActivityResult(int req,int res,Intent d){
        super.onActivityResult(req,res,d);
        if(req!=REQ_PICK||res!=RESULT_OK||d==null)return;
        try{
            // A multi-select result arrives as ClipData; each URI goes through addItem, which
            // refuses and toasts once the list holds MAX_FILES.
            if(d.getClipData()!=null){for(int i=0;i<d.getClipData().getItemCount();i++)addItem(d.getClipData().getItemAt(i).getUri());}
            else if(d.getData()!=null)addItem(d.getData());
        }catch(Throwable e){toast("读取所选文件失败");}
    }

    private void addItem(Uri u){
        if(items.size()>=MAX_FILES){toast("一次最多 "+MAX_FILES+" 个文件");return;}
        // String.valueOf turns a null MIME type into the text "null", which matches neither test
        // below, so the file-name extension decides.
        String name=nameOf(u);String mime="";try{mime=String.valueOf(getContentResolver().getType(u));}catch(Throwable ignored){}
        String low=name.toLowerCase(Locale.ROOT);
        Item it=new Item();it.uri=u;it.name=name;
        // PDF is tested first, then video by MIME prefix or extension; anything else is treated as
        // audio and sent down the media path.
        if(low.endsWith(".pdf")||mime.contains("pdf"))it.type="pdf";
        else if(mime.startsWith("video")||low.matches(".*\\.(mp4|mkv|mov|avi|flv|webm|ts|3gp|m4v|wmv|rmvb)$"))it.type="video";
        else it.type="audio"; // 音频交由服务端接收并识别
        it.status="等待";items.add(it);renderCard(it);
        updateStatus("已选 "+items.size()+" 个文件，点「开始转换」");
        announce("已添加 "+name);
    }

    /**
     * Prefers the provider's display name, then the URI's last path segment, and falls back to a
     * fixed label so the name is never null.
     */
    private String nameOf(Uri u){String n=null;try(Cursor c=getContentResolver().query(u,null,null,null,null)){if(c!=null&&c.moveToFirst()){int i=c.getColumnIndex("_display_name");if(i>=0)n=c.getString(i);}}catch(Throwable ignored){}if(n==null||n.isEmpty())n=u.getLastPathSegment();return n==null?"文件":n;}

    // ===== 处理流程 =====
    private void startAll(){
        if(busy){toast("正在转换中，请稍候");return;}
        if(items.isEmpty()){toast("请先选择文件");announce("请先选择文件");return;}
        // Pick and start stay disabled until the worker's finally block re-enables them, so no
        // second run can start and no item is added mid-run.
        busy=true;startBtn.setEnabled(false);pickBtn.setEnabled(false);
        // The worker walks a copy, so removing an item from the card during a run doesn't disturb
        // the loop; removed items are still processed.
        final List<Item> snap=new ArrayList<>(items);
        new Thread(()->{
            try{
                // A failed capability check only warns; the loop still runs, so PDFs convert and
                // each media item fails on its own if the server is down.
                if(!capsOk())ui(()->{updateStatus("识别服务暂时不可用（服务器繁忙或离线），PDF 仍可本机转换");toast("识别服务暂不可用");});
                for(Item it:snap){
                    // Finished items are skipped, while items left in "error" are tried again on
                    // the next start.
                    if("done".equals(it.status)||"busy".equals(it.status))continue;
                    try{
                        // Any exception marks only this item as failed: its cached copy is
                        // deleted, the message becomes its error text, and the loop moves on to
                        // the next item.
                        if("pdf".equals(it.type))runPdf(it);else runMedia(it);
                    }catch(Throwable e){if(!TextUtils.isEmpty(it.path)){new File(it.path).delete();it.path="";}it.status="error";it.error=e.getMessage()==null?e.toString():e.getMessage();ui(()->refreshCard(it));}
                }
            }finally{
                busy=false;ui(()->{startBtn.setEnabled(true);pickBtn.setEnabled(true);
                    // Counts over the live list, not the snapshot, so items removed during the run
                    // are left out of the totals.
                    int done=0,fail=0;for(Item it:items){if("done".equals(it.status))done++;else if("error".equals(it.status))fail++;}
                    updateStatus("转换结束：成功 "+done+" 个"+(fail>0?"，失败 "+fail+" 个":"")+"。可复制、导出 TXT / SRT，或保存后用文档阅读打开。");
                    announce("转换结束，成功 "+done+" 个"+(fail>0?"，失败 "+fail+" 个":""));});
            }
        },"tt-run").start();
    }

    /**
     * Returns false on any network, timeout or parse failure, or when the reply lacks a true
     * "available" flag.
     */
    private boolean capsOk(){try{JSONObject o=new JSONObject(httpGet("https://asr.example/api/asr/caps?sharecode=YOUR_SHARE_CODE",15000));return o.optBoolean("available",false);}catch(Throwable e){return false;}}

    // ===== PDF：本机提取文字层 =====
    private void runPdf(Item it)throws Exception{
        it.status="busy";it.error="";ui(()->setStatus(it,"正在读取 PDF…"));
        // readAll gives up and returns null once more than 90 MB has been read, so oversized and
        // unreadable files share this message.
        byte[] ba=readAll(it.uri,90*1024*1024);
        if(ba==null)throw new Exception("PDF 读取失败或超过 90MB");
        String text;try{text=PdfTextExtractor.extract(this,ba);}catch(NoClassDefFoundError e){throw new Exception("PDF 解析组件未安装");}
        // Fewer than two non-blank characters counts as no text layer, and the item is failed
        // without throwing, so no exception message replaces this error.
        if(TextUtils.isEmpty(text)||text.trim().length()<2){
            it.status="error";it.error="这份 PDF 没有文字层（整页是扫描图片），需要 OCR 图片识别，当前版本暂不支持";
            ui(()->refreshCard(it));return;
        }
        // segs is null and durMs is 0, so timestamp export falls back to plain text, SRT export
        // reports no segments, and the status omits duration.
        it.text=text.trim();it.segs=null;it.status="done";it.durMs=0;
        ui(()->{refreshCard(it);announce(it.name+" 转换完成，共 "+it.text.length()+" 字");});
    }

    // ===== 视频/音频：本机抽音频 → 服务端识别 =====
    private void runMedia(Item it)throws Exception{
        it.status="busy";it.error="";ui(()->setStatus(it,"正在读取媒体信息…"));
        // FFmpegKit can read the content URI directly through a SAF parameter; if that fails, the
        // file is copied into the cache instead.
        String pIn=null;try{pIn=FFmpegKitConfig.getSafParameterForRead(this,it.uri);}catch(Throwable ignored){}
        if(TextUtils.isEmpty(pIn)){
            File tmp=new File(getCacheDir(),"ttc_"+System.currentTimeMillis());
            if(!copyUri(it.uri,tmp)){tmp.delete();throw new Exception("无法读取该文件（请换一个来源选择）");}
            // it.path records the cache copy so both the success path and startAll's error handler
            // can delete it.
            pIn=tmp.getAbsolutePath();it.path=tmp.getAbsolutePath();
        }
        // probeMs returns 0 when FFprobe gives no duration, so an unreadable file fails the second
        // check below rather than the length limit.
        long dur=probeMs(pIn);it.durMs=dur;
        if(dur>MAX_SEC*1000L)throw new Exception("该媒体长达 "+(dur/60000)+" 分钟，超过 "+(MAX_SEC/60)+" 分钟上限，请先裁剪");
        if(dur<=0)throw new Exception("无法识别该文件（可能已损坏或格式不支持）");
        ui(()->setStatus(it,"正在提取音频（"+(dur/1000)+" 秒）…"));
        // 抽最小音频：单声道 16k 32kbps
        File outTmp=new File(getCacheDir(),"tt_"+System.currentTimeMillis()+".mp3");
        // -vn drops any video stream, and the audio is re-encoded to mono 16 kHz MP3 at 32 kbps;
        // quote() keeps spaces or quotes in paths from splitting the command.
        FFmpegSession sess=FFmpegKit.execute("-y -hide_banner -loglevel error -nostdin -i "+quote(pIn)+" -vn -ac 1 -ar 16000 -b:a 32k -c:a libmp3lame "+quote(outTmp.getAbsolutePath()));
        // An output under 512 bytes is treated as a failure even when FFmpeg reports success, and
        // the last 160 log characters go into the message.
        if(sess==null||sess.getReturnCode()==null||!ReturnCode.isSuccess(sess.getReturnCode())||!outTmp.exists()||outTmp.length()<512){
            String log=tail(sess==null?"":sess.getAllLogsAsString(),160);
            outTmp.delete();
            throw new Exception("提取音频失败："+(log.isEmpty()?"FFmpeg 未能解码该文件":log));
        }
        byte[] audio=readFile(outTmp.getAbsolutePath());outTmp.delete();
        if(audio==null)throw new Exception("音频缓存读取失败");
        // At 32 kbps the audio is about 4000 bytes per second, so a full hour is roughly 14.4 MB;
        // this 40 MB cap is a backstop.
        if(audio.length>40*1024*1024)throw new Exception("提取后的音频超过 40MB，请裁剪后再试");
        // 上传并识别
        ui(()->setStatus(it,"正在上传音频（"+(audio.length/1024)+" KB）…"));
        String url="https://asr.example/api/asr/transcribe?sharecode=YOUR_SHARE_CODE&lang="+LANGS[langIdx]+"&name="+Uri.encode(it.name);
        // The raw MP3 bytes are posted with a 10-minute read/write timeout; the reply must carry
        // ok=true and a job id.
        String r=httpPost(url,audio,600000);
        JSONObject jr=new JSONObject(r);if(!jr.optBoolean("ok"))throw new Exception(jr.optString("error","提交识别失败"));
        String jid=jr.optString("id","");
        // The estimate is 70% of the media length with a 5 s floor: a 600 s file gives 420 s, and
        // a 3 s file gives 2, which is raised to 5.
        long waitSec=Math.max(5,(dur/1000)*7/10);
        long started=System.currentTimeMillis();
        while(true){
            Thread.sleep(2500);
            long elapsedMs=System.currentTimeMillis()-started;
            long waited=elapsedMs/1000;
            // Remaining time counts down from the estimate and stops at 0: with waitSec 420 and
            // 100 s elapsed, eta is 320.
            long eta=Math.max(0,waitSec*1000-elapsedMs)/1000;
            ui(()->setStatus(it,"服务器识别中… 已等待 "+(waited)+" 秒，预计还需 "+eta+" 秒"));
            JSONObject st=new JSONObject(httpGet("https://asr.example/api/asr/job?sharecode=YOUR_SHARE_CODE&id="+jid,20000));
            String stat=st.optString("status","");
            if("done".equals(stat)){
                JSONObject res=st.optJSONObject("result");if(res==null)throw new Exception("识别结果为空");
                it.text=res.optString("text","");
                it.segs=new ArrayList<>();it.segTexts=new ArrayList<>();
                JSONArray seg=res.optJSONArray("segments");
                // Segments with blank text are skipped, which keeps segs and segTexts the same
                // length and index-aligned for the exporters.
                if(seg!=null){for(int i=0;i<seg.length();i++){JSONObject s=seg.optJSONObject(i);if(s==null)continue;String tx=s.optString("text","").trim();if(tx.isEmpty())continue;it.segs.add(new float[]{(float)s.optDouble("start",0),(float)s.optDouble("end",0)});it.segTexts.add(tx);} }
                // With no top-level text, the segment texts are joined without separators to form
                // the full text.
                if(it.text.isEmpty())it.text=TextUtils.join("",it.segTexts);
                // A completed job with no text still becomes "error", with a no-speech message
                // instead of an exception.
                it.elapsed=res.optLong("elapsed",0);it.status=doneOrEmpty(it);if("error".equals(it.status))it.error="没有识别到人声（可能是纯音乐或静音片段）";
                if(!TextUtils.isEmpty(it.path))new File(it.path).delete();
                it.path="";ui(()->{refreshCard(it);announce(it.name+("done".equals(it.status)?"，转换完成，共 "+it.text.length()+" 字":"，转换失败，"+it.error));});
                return;
            }else if("error".equals(stat)){throw new Exception(st.optString("error","识别失败"));}
            // The timeout is checked after each poll; 3,000,000 ms is 50 minutes of waiting after
            // the upload.
            if(elapsedMs>3000000)throw new Exception("识别超时，请稍后重试");
        }
    }
    private String doneOrEmpty(Item it){return TextUtils.isEmpty(it.text)?"error":"done";}

    // ===== UI 卡片与交互 =====
    private void renderCard(Item it){
        LinearLayout ll=new LinearLayout(this);ll.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg=new GradientDrawable();bg.setColor(CARD);bg.setCornerRadius(dp(10));bg.setStroke(1,0xFF2A3A5A);ll.setBackground(bg);ll.setPadding(dp(12),dp(10),dp(12),dp(10));
        // The card and its two text views are stored on the Item so refreshCard and setStatus can
        // update them later from any callback.
        LinearLayout.LayoutParams lp=lpMatch();lp.topMargin=dp(10);list.addView(ll,lp);it.card=ll;
        TextView nm=tv(it.name,15);nm.setTextColor(TEXT);nm.setTypeface(Typeface.DEFAULT_BOLD);ll.addView(nm);
        TextView stx=tv("",12);stx.setTextColor(SEC);ll.addView(stx);it.tvStatus=stx;
        TextView body=tv("",14);body.setTextColor(TEXT);body.setTextIsSelectable(true);body.setMaxLines(Integer.MAX_VALUE);body.setMovementMethod(ScrollingMovementMethod.getInstance());
        body.setBackground(scrollBg());body.setPadding(dp(8),dp(8),dp(8),dp(8));ll.addView(body,lpMatch());it.tvText=body;
        LinearLayout br=row();
        br.addView(op("复制",v->copy(it)),weight());
        br.addView(op("导出 TXT",v->export(it,0)),weight());
        br.addView(op("导出带时间戳",v->export(it,1)),weight());
        ll.addView(br,lpMatch());
        LinearLayout br2=row();
        br2.addView(op("导出 SRT 字幕",v->export(it,2)),weight());
        br2.addView(op("保存并打开阅读",v->export(it,3)),weight());
        // Removal drops the item and its card, but a running worker keeps its own reference from
        // the snapshot.
        br2.addView(op("移除",v->{items.remove(it);list.removeView(it.card);toast("已移除");}),weight());
        ll.addView(br2,lpMatch());
        refreshCard(it);
    }
    /**
     * Items without a card yet are skipped; the result or error text is shown only for "done" or
     * "error" and hidden otherwise.
     */
    private void refreshCard(Item it){if(it.card==null)return;
        String t=("pdf".equals(it.type)?"PDF":("video".equals(it.type)?"视频":"音频"))+" · "+statusText(it);
        it.tvStatus.setText(t);
        A11y.name(it.tvStatus,it.name+"，"+t);
        it.tvStatus.setTextColor("done".equals(it.status)?OK:("error".equals(it.status)?ERR:("busy".equals(it.status)?WARN:SEC)));
        if("done".equals(it.status)){it.tvText.setText(it.text);A11y.name(it.tvText,it.name+" 的转换文字，共 "+it.text.length()+" 字，可选中复制");it.tvText.setVisibility(View.VISIBLE);}
        else if("error".equals(it.status)){it.tvText.setText(it.error);A11y.name(it.tvText,"转换失败："+it.error);it.tvText.setVisibility(View.VISIBLE);}
        else it.tvText.setVisibility(View.GONE);
    }
    /**
     * While busy, the error field holds the latest progress line written by setStatus, so it is
     * shown as the status here.
     */
    private String statusText(Item it){if("busy".equals(it.status))return it.error==null?"处理中":it.error;
        if("done".equals(it.status)){return"完成，"+it.text.length()+" 字"+(it.durMs>0?("，时长 "+fmt(it.durMs/1000)+"，识别用时 "+it.elapsed+" 秒"):"");}
        if("error".equals(it.status))return"失败";return"等待转换";}
    /**
     * Writes the progress text into it.error before posting, so a later refreshCard while still
     * busy shows the same line.
     */
    private void setStatus(Item it,String s){it.error=s;ui(()->{if(it.tvStatus!=null){it.tvStatus.setTextColor(WARN);it.tvStatus.setText(s);A11y.name(it.tvStatus,it.name+"，"+s);}});}
    private void updateStatus(String s){status.setText(s);A11y.name(status,s);}

    private void copy(Item it){if(empty(it)){toast("还没有文字");return;}try{ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);cm.setPrimaryClip(ClipData.newPlainText("教程文字",it.text));toast("已复制 "+it.text.length()+" 字");announce("已复制");}catch(Throwable e){toast("复制失败");}}

    /**
     * Text counts as exportable only when the item is "done"; an error message in a failed item is
     * never copied or exported.
     */
    private boolean empty(Item it){return TextUtils.isEmpty(it.text)||!"done".equals(it.status);}

    private String buildContent(Item it,int mode){
        // SRT mode numbers cues from 1, writes start --> end and the text, and ends each cue with
        // a blank line; with no segments it returns "" so export can refuse.
        if(mode==2){ if(it.segs==null||it.segs.isEmpty())return"";
            StringBuilder sb=new StringBuilder();for(int i=0;i<it.segs.size();i++){sb.append(i+1).append("\n").append(srt(it.segs.get(i)[0])).append(" --> ").append(srt(it.segs.get(i)[1])).append("\n").append(it.segTexts.get(i)).append("\n\n");}return sb.toString(); }
        // Timestamp mode prefixes each segment with its start as mm:ss and falls back to the full
        // text when there are no segments, as for PDFs.
        if(mode==1&&it.segs!=null&&!it.segs.isEmpty()){StringBuilder sb=new StringBuilder();for(int i=0;i<it.segs.size();i++){sb.append("[").append(fmt((long)it.segs.get(i)[0])).append("] ").append(it.segTexts.get(i)).append("\n");}return sb.toString();}
        return it.text;
    }
    private void export(Item it,int mode){if(empty(it)){toast("还没有可导出的文字");return;}
        String txt=buildContent(it,mode);
        if(TextUtils.isEmpty(txt)){ toast("没有分段信息，无法生成 SRT");return; }
        String base=stripExt(it.name)+"_转文字";
        // Modes 0 and 3 give "<name>_转文字.txt", mode 1 adds "_时间戳", and mode 2 uses .srt, so
        // repeated exports overwrite the same file.
        String n=base+(mode==1?"_时间戳":"")+(mode==2?".srt":".txt");
        File out=new File(getExternalFilesDir(null),"教程转文字");if(!out.exists())out.mkdirs();
        File f=new File(out,n);
        try{
            // Written as UTF-8 into the app's external files folder; this local path is the one
            // the reader opens in mode 3.
            try(FileOutputStream fos=new FileOutputStream(f)){fos.write(txt.getBytes("UTF-8"));}
            // The same text is also handed to DocFiles.saveText; the toast shows its returned
            // location, or the local path when that is null.
            String saved=DocFiles.saveText(this,txt,n,"教程转文字");
            toast("已保存："+(saved==null?f.getAbsolutePath():saved));announce("已保存");
            if(mode==3){try{Intent open=new Intent(this,DocumentActivity.class);open.putExtra("doc_path",f.getAbsolutePath());open.putExtra("doc_title",n);startActivity(open);}catch(Throwable e){toast("已保存，打开阅读器失败");}}
        }catch(Throwable e){toast("保存失败："+(e.getMessage()==null?e.toString():e.getMessage()));}
    }
    private void exportAll(){
        // Each exportable item gets a "===== name =====" header, with a blank line between items;
        // failed and pending items are skipped.
        StringBuilder all=new StringBuilder();int n=0;for(Item it:items){if(empty(it))continue;if(n>0)all.append("\n\n");all.append("===== ").append(it.name).append(" =====\n").append(it.text);n++;}
        if(n==0){toast("没有可导出的文字");return;}
        String fn="教程转文字_合并_"+System.currentTimeMillis()+".txt";
        try{String saved=DocFiles.saveText(this,all.toString(),fn,"教程转文字");toast("已合并 "+n+" 个文件，保存到："+saved);announce("已合并导出");}catch(Throwable e){toast("导出失败："+e.getMessage());}
    }

    /**
     * Seconds to the SRT hh:mm:ss,mmm form: 3723.5 s becomes 3,723,500 ms and prints as
     * 01:02:03,500.
     */
    private String srt(float sec){long ms=(long)(sec*1000);return String.format(Locale.US,"%02d:%02d:%02d,%03d",ms/3600000,(ms/60000)%60,(ms/1000)%60,ms%1000);}
    /**
     * Minutes are not wrapped into hours: 125 gives 02:05 and 3700 gives 61:40.
     */
    private String fmt(long s){return String.format(Locale.US,"%02d:%02d",s/60,s%60);}
    /**
     * A dot at index 0 is kept, so ".notes" is returned unchanged rather than as an empty name.
     */
    private String stripExt(String n){int dot=n.lastIndexOf('.');return dot>0?n.substring(0,dot):n;}
    /**
     * FFprobe reports duration as seconds in text, such as 12.5, which becomes 12500 ms; a missing
     * value or any failure gives 0.
     */
    private long probeMs(String path){try{MediaInformationSession s=FFprobeKit.getMediaInformation(path);MediaInformation mi=s==null?null:s.getMediaInformation();String d=mi==null?null:mi.getDuration();if(d==null)return 0;return(long)(Double.parseDouble(d)*1000);}catch(Throwable e){return 0;}}
    /**
     * The size is checked after each chunk is written, so reading stops and null is returned as
     * soon as the total passes max.
     */
    private byte[] readAll(Uri u,long max){try(InputStream is=getContentResolver().openInputStream(u)){if(is==null)return null;ByteArrayOutputStream bos=new ByteArrayOutputStream();byte[] buf=new byte[65536];int r;while((r=is.read(buf))>0){bos.write(buf,0,r);if(bos.size()>max)return null;}return bos.toByteArray();}catch(Throwable e){return null;}}
    private byte[] readFile(String p){try(InputStream is=new FileInputStream(p);ByteArrayOutputStream bos=new ByteArrayOutputStream()){byte[] buf=new byte[65536];int r;while((r=is.read(buf))>0)bos.write(buf,0,r);return bos.toByteArray();}catch(Throwable e){return null;}}
    /**
     * An empty copy counts as failure, as does a provider that returns no stream.
     */
    private boolean copyUri(Uri u,File dstFile){try(InputStream is=getContentResolver().openInputStream(u)){if(is==null)return false;try(FileOutputStream fos=new FileOutputStream(dstFile)){byte[] buf=new byte[262144];int r;while((r=is.read(buf))>0)fos.write(buf,0,r);}return dstFile.length()>0;}catch(Throwable e){return false;}}
    /**
     * Wraps the path in single quotes and turns each embedded quote into '\'' , so a'b becomes
     * 'a'\''b'.
     */
    private String quote(String p){return "'"+p.replace("'","'\\''")+"'";}
    private String tail(String s,int n){if(s==null)return"";s=s.trim();return s.length()>n?s.substring(s.length()-n):s;}

    /**
     * A new client is built for every request; the overall call timeout is the read/write timeout
     * plus 60 s, so 15000 ms gives 75000 ms.
     */
    private static OkHttpClient client(long timeoutMs){return new OkHttpClient.Builder().connectTimeout(30,TimeUnit.SECONDS).readTimeout(timeoutMs,TimeUnit.MILLISECONDS).writeTimeout(timeoutMs,TimeUnit.MILLISECONDS).callTimeout(timeoutMs+60000,TimeUnit.MILLISECONDS).build();}
    /**
     * The body is returned whatever the HTTP status, so callers see error replies only through
     * JSON parsing or their fields.
     */
    private String httpGet(String url,long timeoutMs)throws Exception{Request req=new Request.Builder().url(url).get().build();try(Response resp=client(timeoutMs).newCall(req).execute()){return resp.body()==null?"":resp.body().string();}}
    private String httpPost(String url,byte[] body,long timeoutMs)throws Exception{Request req=new Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/octet-stream"),body)).build();try(Response resp=client(timeoutMs).newCall(req).execute()){return resp.body()==null?"":resp.body().string();}}
    /**
     * Runs on the main thread and swallows any exception, so a UI update on a removed or closed
     * card can't crash the worker's callbacks.
     */
    private void ui(Runnable r){runOnUiThread(()->{try{r.run();}catch(Throwable ignored){}});}

    // ===== 小组件 =====
    private TextView tv(String s,int sp){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);return t;}
    private TextView sub(String s){TextView t=tv(s,13);t.setTextColor(SEC);t.setPadding(0,dp(4),0,dp(8));A11y.name(t,s);return t;}
    private LinearLayout row(){LinearLayout ll=new LinearLayout(this);ll.setOrientation(LinearLayout.HORIZONTAL);return ll;}
    private Button op(String s,View.OnClickListener l){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextSize(13);b.setTextColor(TEXT);GradientDrawable bg=new GradientDrawable();bg.setColor(CARD2);bg.setCornerRadius(dp(8));b.setBackground(bg);b.setOnClickListener(l);b.setMinimumHeight(dp(44));return b;}
    private Button primary(String s,View.OnClickListener l){Button b=op(s,l);GradientDrawable bg=new GradientDrawable();bg.setColor(ACCENT);bg.setCornerRadius(dp(8));b.setBackground(bg);b.setTextColor(0xFFFFFFFF);return b;}
    private GradientDrawable scrollBg(){GradientDrawable gd=new GradientDrawable();gd.setColor(0xFF0F1626);gd.setCornerRadius(dp(6));return gd;}
    private LinearLayout.LayoutParams lpMatch(){return new LinearLayout.LayoutParams(-1,-2);}
    private LinearLayout.LayoutParams weight(){return new LinearLayout.LayoutParams(0,-2,1);}
    /**
     * Scales by screen density and truncates: at density 2.75, dp(16) is 44 pixels.
     */
    private int dp(int v){return(int)(v*getResources().getDisplayMetrics().density);}
    private void toast(String s){try{Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}catch(Throwable ignored){}}
    private void announce(String s){try{getWindow().getDecorView().announceForAccessibility(s);}catch(Throwable ignored){}}

    /**
     * segs holds {start, end} pairs in seconds, parallel to segTexts; path is the cache copy of
     * the input, if any; type starts as "media" and is always overwritten by addItem.
     */
    private static final class Item{Uri uri;String name;String type="media";String path="";String text="";String error="";String status="等待";List<float[]> segs;List<String> segTexts;long durMs=0;long elapsed=0;LinearLayout card;TextView tvStatus,tvText;}
}
