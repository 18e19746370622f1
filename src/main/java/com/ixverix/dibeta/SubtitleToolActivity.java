/*
 * Subtitle text is held in one EditText that serves as both input and output, so each operation
 * reads its current content and replaces it. parse pulls cues (start and end in milliseconds plus
 * text) from SRT/VTT arrow lines and from ASS Dialogue lines. convert rebuilds the whole file in
 * the spinner's chosen format with the shift applied, while shiftOnly rewrites only the time
 * stamps in place. Files arrive through the system document picker and onActivityResult, which
 * decodes them as UTF-8 first and GBK second. buildUi assigns the view fields, so every button
 * action depends on it having run.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 字幕工具箱：SRT↔VTT↔ASS 格式转换、时间轴平移、从文件读取字幕、中文乱码修复。全程本机处理，不联网不上传。 */
public class SubtitleToolActivity extends Activity {
    /**
     * ARGB colours for the dark theme; ACCENT is used only for section labels.
     */
    private static final int BG=0xFF0B1020, CARD=0xFF121A36, CARD2=0xFF18244A, TEXT=0xFFF2F6FF, SEC=0xFF9FB0E0, ACCENT=0xFF4F8CFF;
    /**
     * Request code that lets onActivityResult tell the picker's result apart from any other.
     */
    private static final int REQ_PICK = 2001;
    /**
     * Assigned in buildUi and read by every operation; null until onCreate has run.
     */
    private EditText input, shiftMs; private TextView info; private Spinner targetFmt;

    @Override protected void onCreate(Bundle s){
        super.onCreate(s);
        try{ getWindow().setStatusBarColor(BG); }catch(Throwable ig){}
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        root.addView(buildTopBar(), new LinearLayout.LayoutParams(-1,-2));
        ScrollView sc=new ScrollView(this);
        LinearLayout body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(14),dp(10),dp(14),dp(40));
        sc.addView(body, new FrameLayout.LayoutParams(-1,-2));
        // Height 0 with weight 1 makes the scroll view fill whatever height the top bar leaves.
        root.addView(sc, new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root);
        try { A11y.avoidStatusBar(this, root); } catch(Throwable ig){}
        // Runs after setContentView; buildUi fills the scrolling body and sets the view fields.
        buildUi(body);
    }

    /**
     * The back button closes the activity, and the title's weight of 1 lets it take the rest of
     * the row's width.
     */
    private View buildTopBar(){ LinearLayout b=new LinearLayout(this); b.setOrientation(LinearLayout.HORIZONTAL); b.setGravity(Gravity.CENTER_VERTICAL); b.setPadding(dp(12),dp(10),dp(12),dp(10));
        Button back=new Button(this); back.setText("返回"); back.setAllCaps(false); back.setTextSize(14); back.setTextColor(TEXT); GradientDrawable bg=new GradientDrawable(); bg.setColor(CARD2); bg.setCornerRadius(dp(8)); back.setBackground(bg); back.setMinimumHeight(dp(42)); A11y.back(back); back.setOnClickListener(v->finish()); b.addView(back, new LinearLayout.LayoutParams(-2,-2));
        TextView t0=new TextView(this); t0.setText("字幕工具箱"); t0.setTextColor(TEXT); t0.setTextSize(17); t0.setTypeface(Typeface.DEFAULT_BOLD); t0.setGravity(Gravity.CENTER); t0.setPadding(dp(10),0,dp(10),0); A11y.name(t0,"字幕工具箱，字幕格式转换与时间轴调整"); b.addView(t0, new LinearLayout.LayoutParams(0,-2,1)); return b; }

    private void buildUi(LinearLayout body){
        body.addView(sub("本机处理字幕：粘贴内容或从文件读取，平移时间轴、转换 SRT/VTT/ASS 格式、修复中文乱码。不联网、不上传。"));
        // 从文件载入
        LinearLayout ff=row();
        ff.addView(opBtn("从文件读取", ()->pickFile()));
        // input is assigned a few lines later, but the lambda reads it only when clicked, so the
        // order holds.
        ff.addView(opBtn("粘贴示例", ()->input.setText(SAMPLE)));
        body.addView(ff, lpMatch());
        body.addView(label("字幕内容")); input=new EditText(this); input.setHint("在此粘贴字幕内容，或从文件读取…"); input.setTextColor(TEXT); input.setHintTextColor(SEC); input.setBackground(editBg()); input.setPadding(dp(12),dp(10),dp(12),dp(10)); input.setMinLines(6); input.setGravity(Gravity.TOP); input.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE); A11y.name(input,"字幕内容输入框"); body.addView(input, lpMatch());
        info=new TextView(this); info.setText("尚未解析"); info.setTextColor(SEC); info.setTextSize(13); A11y.name(info,"字幕解析信息"); body.addView(info, lpMatch());
        // 时间轴平移
        body.addView(label("时间轴平移（毫秒，正数延后/负数提前）")); shiftMs=new EditText(this); shiftMs.setHint("例如 500 表示全部延后0.5秒，-300 表示提前0.3秒"); shiftMs.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_SIGNED); shiftMs.setTextColor(TEXT); shiftMs.setHintTextColor(SEC); shiftMs.setBackground(editBg()); shiftMs.setPadding(dp(12),dp(10),dp(12),dp(10)); A11y.name(shiftMs,"时间轴平移毫秒数输入框"); body.addView(shiftMs, lpMatch());
        // 目标格式
        body.addView(label("转换为格式")); targetFmt=new Spinner(this); ArrayAdapter<String> af=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,new String[]{"SRT","VTT","ASS"}); af.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); targetFmt.setAdapter(af); A11y.name(targetFmt,"目标字幕格式选择，当前SRT"); body.addView(targetFmt, lpMatch());
        // Every opBtn carries weight 1, so buttons share a row equally, and op3's single button
        // fills its row.
        LinearLayout op1=row();
        op1.addView(opBtn("解析并转换", ()->convert()));
        op1.addView(opBtn("仅平移时间轴", ()->shiftOnly()));
        body.addView(op1, lpMatch());
        LinearLayout op2=row();
        op2.addView(opBtn("修复乱码", ()->fixEncoding()));
        op2.addView(opBtn("保存到文件", ()->saveToFile()));
        body.addView(op2, lpMatch());
        LinearLayout op3=row();
        op3.addView(opBtn("复制结果", ()->copyResult()));
        body.addView(op3, lpMatch());
    }

    // ===== 文件读取（SAF） =====
    private void pickFile(){
        try{
            Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("*/*"); i.addCategory(Intent.CATEGORY_OPENABLE); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(i,"选择字幕文件"), REQ_PICK);
        }catch(Throwable e){ toast("无法打开文件选择器："+e.getMessage()); }
    }

    /**
     * Cancelled picks, other request codes and results without a URI fall through and change
     * nothing.
     */
    @Override protected void onActivityResult(int req,int res,Intent data){
        super.onActivityResult(req,res,data);
        if(req==REQ_PICK && res==RESULT_OK && data!=null && data.getData()!=null){
            Uri uri=data.getData();
            // A null result means either the read threw or more than a tenth of the decoded
            // characters were replacement characters.
            String text = readAsUtf8(uri);
            if(text==null) text = readAsGbk(uri); // UTF-8 解码失败时回退 GBK
            if(text==null){ toast("读取失败或编码无法识别"); return; }
            input.setText(text); announce("已读取字幕文件，"+text.length()+"字符"); toast("已读取 "+text.length()+" 字符");
        }
    }
    private String readAsUtf8(Uri u){ return read(u,"UTF-8"); }
    private String readAsGbk(Uri u){ return read(u,"GBK"); }
    /**
     * Reads the whole stream into memory in 8 KB chunks, then decodes it in one go with the given
     * charset name.
     */
    private String read(Uri u,String cs){ try{ InputStream is=getContentResolver().openInputStream(u); if(is==null) return null; java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream(); byte[] buf=new byte[8192]; int n; while((n=is.read(buf))>0) bo.write(buf,0,n); is.close(); byte[] d=bo.toByteArray(); String s=new String(d,cs); // 替换符超过一成视为解码失败
            // Example: 100 decoded chars with 11 U+FFFD gives 110 > 100, so null; with 10 it gives
            // 100, which is accepted. A leading BOM is removed, an empty file returns "", and any
            // exception returns null.
            int bad=0; for(int i=0;i<s.length();i++) if(s.charAt(i)=='\uFFFD') bad++; if(s.length()>0 && bad*10>s.length()) return null; if(s.length()>0 && s.charAt(0)=='\uFEFF') return s.substring(1); return s; }catch(Throwable e){ return null; } }

    // ===== 解析/转换 =====
    private static class Cue { long start,end; String text; Cue(long s,long e,String t){start=s;end=e;text=t;} }
    /**
     * Needs two-digit hours and takes a comma or dot before 1 to 3 fraction digits, so both SRT
     * and VTT timing lines match.
     */
    private static final Pattern TIME_SRT = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*(\\d{2}):(\\d{2}):(\\d{2})[,.](\\d{1,3})");
    /**
     * An ASS Dialogue line: group 1 is everything before the start time, then the start and end
     * times (unpadded hours, centiseconds), and group 10 the fields after them, ending in the text.
     */
    private static final Pattern TIME_ASS = Pattern.compile("(?m)^(Dialogue:[^,]*,)(\\d+):(\\d{2}):(\\d{2})\\.(\\d{1,3}),(\\d+):(\\d{2}):(\\d{2})\\.(\\d{1,3}),(.*)");
    /** The [Events] Format line; the Styles one has no Start field. */
    private static final Pattern ASS_FORMAT = Pattern.compile("(?m)^Format:.*\\bStart\\b.*");

    /**
     * All SRT/VTT cues come first in the list and all ASS cues after them, whatever their order in
     * the source. The text of each SRT/VTT cue runs from the line after its timing line up to the
     * line break before the next timing line.
     */
    private List<Cue> parse(String src){
        List<Cue> cues=new ArrayList<>(); Matcher m=TIME_SRT.matcher(src);
        while(m.find()){
            long st=toMs(m.group(1),m.group(2),m.group(3),m.group(4)); long en=toMs(m.group(5),m.group(6),m.group(7),m.group(8));
            // eol points just past the timing line's newline. When the timing line is the last
            // line, eol equals the length and the cue text is empty.
            int eol=src.indexOf('\n',m.end()); if(eol<0) eol=src.length(); else eol++; int nextTime=findNextTime(src, eol);
            // The next cue's number line, after a blank line at the end of the text, is stripped.
            // Every <...> tag is removed.
            String text=src.substring(eol,nextTime).trim(); text=text.replaceAll("\\s*\\n\\s*\\n\\d+$","").replaceAll("<[^>]+>",""); // 去序号行与VTT标签
            // start and end are stored as parsed; nothing checks that end follows start.
            cues.add(new Cue(st,en,text));
        }
        // Text is the last of the Format line's fields (10 in standard ASS, 5 in this tool's own
        // output), so commas inside it stay. Override tags {...} are removed and \N becomes a
        // line break.
        Matcher f=ASS_FORMAT.matcher(src); int n=f.find()?f.group().split(",").length:10; Matcher a=TIME_ASS.matcher(src);
        // Example: the standard 10-field format gives a limit of 7, so "Default,,0,0,0,,Hi, there"
        // keeps "Hi, there" whole. This tool's 5-field format gives a limit of 2, so "Default,a,b"
        // becomes "a,b".
        while(a.find()){ String[] p=a.group(10).split(",",n-3); cues.add(new Cue(toMs(a.group(2),a.group(3),a.group(4),a.group(5)),toMs(a.group(6),a.group(7),a.group(8),a.group(9)),p[p.length-1].replaceAll("\\{[^}]*\\}","").replace("\\N","\n").trim())); }
        return cues;
    }
    /**
     * Returns the newline just before the next timing line, so the text slice still holds the next
     * cue's number line, which the regex in parse removes afterwards. When no timing line follows,
     * the text runs to the end.
     */
    private int findNextTime(String s,int from){ Matcher nm=TIME_SRT.matcher(s); if(nm.find(from)){ int eol=s.lastIndexOf('\n', nm.start()); return eol<0?nm.start():eol; } return s.length(); }
    /**
     * The fraction is right-padded or cut to 3 digits. So 01:02:03,4 gives 3723000 + 400 = 3723400
     * ms, and ASS ".05" becomes "050", which is 50 ms.
     */
    private long toMs(String h,String mi,String se,String ms){ long t=Long.parseLong(h)*3600+Long.parseLong(mi)*60+Long.parseLong(se); t*=1000; StringBuilder sb=new StringBuilder(ms); while(sb.length()<3) sb.append('0'); if(sb.length()>3) sb.setLength(3); return t+Long.parseLong(sb.toString());}  

    /**
     * Example: 3723400 becomes 01:02:03,400; hours above 99 print with more digits.
     */
    private String fmtSrt(long ms){ long h=ms/3600000; ms%=3600000; long mi=ms/60000; ms%=60000; long s=ms/1000; long f=ms%1000; return String.format(Locale.ROOT,"%02d:%02d:%02d,%03d",h,mi,s,f); }
    private String fmtVtt(long ms){ long h=ms/3600000; ms%=3600000; long mi=ms/60000; ms%=60000; long s=ms/1000; long f=ms%1000; return String.format(Locale.ROOT,"%02d:%02d:%02d.%03d",h,mi,s,f); }
    /**
     * ASS keeps centiseconds and drops the last millisecond digit, so 1234 ms becomes 0:00:01.23.
     */
    private String fmtAss(long ms){ long h=ms/3600000; ms%=3600000; long mi=ms/60000; ms%=60000; long s=ms/1000; long cs=(ms%1000)/10; return String.format(Locale.ROOT,"%d:%02d:%02d.%02d",h,mi,s,cs); }

    /**
     * An empty or non-numeric field gives 0, so the operations still run, just unshifted.
     */
    private long getShift(){ try{ return Long.parseLong(shiftMs.getText().toString().trim()); }catch(Throwable e){ return 0; } }

    /**
     * Spinner positions 0, 1 and 2 match the adapter's order SRT, VTT, ASS. Shifted times are
     * clamped at 0, so a shift of -2000 moves a 1000 ms start to 0.
     */
    private void convert(){
        List<Cue> cs=parse(input.getText().toString());
        if(cs.isEmpty()){ toast("未识别到字幕时间轴，请检查内容是否为 SRT/VTT/ASS"); return; }
        long shift=getShift(); int fmt=targetFmt.getSelectedItemPosition(); StringBuilder sb=new StringBuilder();
        // Cues are renumbered from 1 whatever numbering the source used.
        if(fmt==0){ int n=0; for(Cue c:cs){ n++; sb.append(n).append('\n').append(fmtSrt(Math.max(0,c.start+shift))).append(" --> ").append(fmtSrt(Math.max(0,c.end+shift))).append('\n').append(c.text).append("\n\n"); } }
        else if(fmt==1){ sb.append("WEBVTT\n\n"); for(Cue c:cs){ sb.append(fmtVtt(Math.max(0,c.start+shift))).append(" --> ").append(fmtVtt(Math.max(0,c.end+shift))).append('\n').append(c.text).append("\n\n"); } }
        else{ sb.append("[Script Info]\nScriptType: v4.00+\n\n[V4+ Styles]\nFormat: Name, Fontname, Fontsize, PrimaryColour, Alignment\nStyle: Default,Arial,20,&H00FFFFFF,2\n\n[Events]\nFormat: Layer, Start, End, Style, Text\n"); for(Cue c:cs){ sb.append("Dialogue: 0,").append(fmtAss(Math.max(0,c.start+shift))).append(',').append(fmtAss(Math.max(0,c.end+shift))).append(",Default,").append(c.text.replace("\n","\\N")).append('\n'); } }
        // The output replaces the input, so pressing again with the same shift still set moves the
        // times a second time.
        input.setText(sb.toString()); info.setText("已解析 "+cs.size()+" 条字幕，转为 "+targetFmt.getSelectedItem().toString()+"，平移 "+shift+" 毫秒");
        announce("转换完成，"+cs.size()+"条字幕"); toast("已转换 "+cs.size()+" 条字幕");
    }

    /**
     * parse is used here only to check that cues exist and to count them. The rewrite works on the
     * raw text, so numbers, tags, headers and styling are kept.
     */
    private void shiftOnly(){
        String src=input.getText().toString(); List<Cue> cs=parse(src); if(cs.isEmpty()){toast("未识别到字幕时间轴"); return;}
        // quoteReplacement keeps any "$" or "\" in the new time text literal inside
        // appendReplacement.
        long shift=getShift(); Matcher m=TIME_SRT.matcher(src); StringBuffer out=new StringBuffer();
        // 毫秒分隔符为“.”时保持 VTT 格式
        while(m.find()){ long st=toMs(m.group(1),m.group(2),m.group(3),m.group(4)); long en=toMs(m.group(5),m.group(6),m.group(7),m.group(8)); boolean vtt=m.group().contains("."); String n1=vtt?fmtVtt(Math.max(0,st+shift)):fmtSrt(Math.max(0,st+shift)); String n2=vtt?fmtVtt(Math.max(0,en+shift)):fmtSrt(Math.max(0,en+shift)); m.appendReplacement(out, Matcher.quoteReplacement(n1+" --> "+n2)); }
        // The ASS pass runs on the result of the arrow pass, so a mixed file has both kinds of
        // time stamp shifted.
        m.appendTail(out); Matcher a=TIME_ASS.matcher(out.toString()); out=new StringBuffer(); // ASS Dialogue times are shifted too
        // The prefix in group 1 and the trailing fields in group 10 are written back unchanged;
        // only the two times are replaced.
        while(a.find()){ long st=toMs(a.group(2),a.group(3),a.group(4),a.group(5)); long en=toMs(a.group(6),a.group(7),a.group(8),a.group(9)); a.appendReplacement(out, Matcher.quoteReplacement(a.group(1)+fmtAss(Math.max(0,st+shift))+","+fmtAss(Math.max(0,en+shift))+","+a.group(10))); }
        a.appendTail(out); input.setText(out.toString()); info.setText("已平移 "+cs.size()+" 条字幕 "+shift+" 毫秒"); announce("时间轴已平移"+shift+"毫秒"); toast("已平移 "+shift+" 毫秒"); }

    /**
     * Repairs UTF-8 bytes that were shown one byte per character: each char up to 255 is taken as
     * a byte and decoded again as UTF-8, so "Ã©" (0xC3 0xA9) becomes "é". Any char above 255 skips
     * the repair. Pure ASCII decodes back to itself and is turned away as unchanged.
     */
    private void fixEncoding(){
        String src=input.getText().toString(); if(src.length()==0){ toast("没有内容"); return; }
        try{ byte[] latin=new byte[src.length()]; for(int i=0;i<src.length();i++){ char c=src.charAt(i); if(c>255){ latin=null; break; } latin[i]=(byte)c; }
            if(latin!=null){ String fixed=new String(latin,"UTF-8"); if(!fixed.equals(src) && fixed.indexOf('\uFFFD')<0){ input.setText(fixed); announce("乱码已修复"); toast("乱码已修复"); return; } } }catch(Throwable ig){}
        toast("未检测到可修复的乱码，或已是正确编码");
    }

    /**
     * The file goes to a folder under the external storage root, created if missing. The
     * millisecond timestamp in the name keeps earlier saves from being overwritten.
     */
    private void saveToFile(){
        String txt=input.getText().toString(); if(txt.length()==0){toast("没有内容可保存"); return;}
        try{ java.io.File dir=new java.io.File(android.os.Environment.getExternalStorageDirectory(),"晨光导出/字幕"); if(!dir.exists()) dir.mkdirs();
            // The extension follows the spinner's current choice, not the format of the text being
            // saved, and the content is written as UTF-8.
            String ext=targetFmt.getSelectedItem().toString().toLowerCase(); java.io.File out=new java.io.File(dir,"字幕_"+System.currentTimeMillis()+"."+ext); java.io.FileOutputStream fo=new java.io.FileOutputStream(out); try{ fo.write(txt.getBytes("UTF-8")); }finally{ fo.close(); }
            announce("字幕已保存到 "+out.getName()); toast("已保存："+out.getAbsolutePath());
        }catch(Throwable e){ toast("保存失败："+e.getMessage()); } }

    /**
     * The clipboard gets the whole text field, whatever its state; an empty field only shows a
     * toast.
     */
    private void copyResult(){ String txt=input.getText().toString(); if(txt.length()==0){toast("没有内容");return;} try{ ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("字幕内容",txt)); announce("字幕已复制到剪贴板"); toast("已复制"); }catch(Throwable e){ toast("复制失败："+e.getMessage()); } }

    /**
     * Three SRT cues, 1 s to 9 s, loaded by the sample button to try the tools.
     */
    private static final String SAMPLE = "1\n00:00:01,000 --> 00:00:03,000\n欢迎使用字幕工具箱\n\n2\n00:00:03,500 --> 00:00:06,000\n本工具完全在本机运行\n\n3\n00:00:06,500 --> 00:00:09,000\n不联网，不上传，保护隐私\n";

    // ===== UI 辅助 =====
    private TextView label(String s){ TextView t=new TextView(this); t.setText(s); t.setTextColor(ACCENT); t.setTextSize(15); t.setTypeface(Typeface.DEFAULT_BOLD); t.setPadding(0,dp(14),0,dp(6)); A11y.name(t,s); return t; }
    /**
     * Grey secondary text, used for the intro line at the top of the body.
     */
    private TextView sub(String s){ TextView t=new TextView(this); t.setText(s); t.setTextColor(SEC); t.setTextSize(13); t.setPadding(0,dp(6),0,dp(6)); A11y.name(t,s); return t; }
    private View gap(int h){ View g=new View(this); g.setLayoutParams(new LinearLayout.LayoutParams(-1,h)); return g; }
    private LinearLayout row(){ LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); return r; }
    private GradientDrawable editBg(){ GradientDrawable d=new GradientDrawable(); d.setColor(CARD2); d.setCornerRadius(dp(8)); d.setStroke(1,0xFF2A3A66); return d; }
    /**
     * Width 0 with weight 1 gives equal widths inside a horizontal row, and the Runnable runs on
     * each click.
     */
    private Button opBtn(String t, Runnable r){ Button b=new Button(this); b.setText(t); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(TEXT); GradientDrawable bg=new GradientDrawable(); bg.setColor(CARD2); bg.setCornerRadius(dp(8)); bg.setStroke(1,0xFF2A3A66); b.setBackground(bg); b.setMinimumHeight(dp(44)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.setMargins(0,dp(3),dp(4),dp(3)); b.setLayoutParams(lp); A11y.name(b,t); b.setOnClickListener(v->r.run()); return b; }
    private LinearLayout.LayoutParams lpMatch(){ return new LinearLayout.LayoutParams(-1,-2); }
    private void toast(String s){ try{ Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }catch(Throwable ig){} }
    /**
     * Failures are swallowed, so a missing window never stops an operation after its work is done.
     */
    private void announce(String s){ try{ getWindow().getDecorView().announceForAccessibility(s); }catch(Throwable ig){} }
    /**
     * Converts dp to pixels and truncates, so at density 2.75, 14 dp gives 38 px.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density); }
}
