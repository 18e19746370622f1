/*
 * Builds a poster editor screen entirely in code and keeps its settings (template index, size
 * index, title size and three text fields) in fields. Every change calls render(), which draws a
 * whole new bitmap and then refreshes the preview, the summary line and the three setting button
 * labels. The latest bitmap is held in current, and all three exports read from it. Album save and
 * share run on background threads, while file save runs on the UI thread. busy counts background
 * exports in flight, so onDestroy skips recycling the bitmap while a thread may still be
 * compressing it.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** 海报/封面生成器：选模板、填标题、调字号/比例，离线渲染成 PNG，可存相册/分享。用 Canvas/Paint 自绘。 */
public class PosterMakerActivity extends Activity {

    /**
     * Hands the index picked in choose back to the caller.
     */
    interface IntCb { void on(int i); }
    /**
     * Colours for the editor's own UI; poster colours come from the templates.
     */
    private static final int BG = 0xFF0B1020, CARD = 0xFF121A36, SEC = 0xFF9FB0E0, TEXT = 0xFFF2F6FF, ACCENT = 0xFF4F8CFF;

    /**
     * When grad is true the background is a diagonal g1-to-g2 gradient and bg is not used;
     * otherwise bg fills the canvas and g1/g2 are ignored. fg colours the title and subtitle, and
     * accent colours the circles, the bar and the signature.
     */
    private static final class Tpl { final String name; final int bg, fg, accent, g1, g2; final boolean grad;
        Tpl(String n,int bg,int fg,boolean grad,int g1,int g2,int accent){this.name=n;this.bg=bg;this.fg=fg;this.grad=grad;this.g1=g1;this.g2=g2;this.accent=accent;} }

    /**
     * tplIdx indexes this array, and names() lists the templates in the same order, so the index
     * returned by choose maps straight back to an entry here.
     */
    private static final Tpl[] TPLS = {
        new Tpl("深夜蓝", 0xFF0F172A, 0xFFFFFFFF, true, 0xFF1E3A8A, 0xFF0EA5E9, 0xFF38BDF8),
        new Tpl("暖橙日落", 0xFFFFFFFF, 0xFFFFFFFF, true, 0xFFFF7E5F, 0xFFFFB199, 0xFFFFFFFF),
        new Tpl("墨绿质感", 0xFF064E3B, 0xFFECFDF5, true, 0xFF065F46, 0xFF10B981, 0xFF6EE7B7),
        new Tpl("樱花粉", 0xFFFFFFFF, 0xFF7A2E4A, true, 0xFFFFDEE9, 0xFFFFB6C2, 0xFFE11D48),
        new Tpl("黑金高级", 0xFF0A0A0A, 0xFFF5D76E, false, 0, 0, 0xFFF5D76E),
        new Tpl("极简白", 0xFFFFFFFF, 0xFF1A1A1A, false, 0, 0, 0xFF2563EB),
        new Tpl("紫罗兰", 0xFFFFFFFF, 0xFFFFFFFF, true, 0xFF6D28D9, 0xFFC026D3, 0xFFF0ABFC),
        new Tpl("科技青", 0xFF0B1020, 0xFFE0F2FE, true, 0xFF0C4A6E, 0xFF0891B2, 0xFF22D3EE),
    };
    /**
     * Parallel to SIZE_NAMES and indexed by sizeIdx, these are the output pixel dimensions; for
     * example, 1280/545 ≈ 2.35.
     */
    private static final int[][] SIZES = {{1080,1920},{1080,1080},{1280,545}};
    private static final String[] SIZE_NAMES = {"朋友圈竖版 9:16","方形 1:1","公众号首图 2.35:1"};

    /**
     * titleSize is in bitmap pixels, not dp, and it also scales the subtitle, the signature and
     * the vertical spacing.
     */
    private int tplIdx = 0, sizeIdx = 0, titleSize = 96;
    private String title = "在这里输入主标题", subtitle = "在这里输入副标题 / 一句话介绍", sign = "—— 星河";
    private Bitmap current; private ImageView preview; private TextView tvConfig;
    /**
     * busy is only read and written on the UI thread; export threads post their decrement back
     * through runOnUiThread.
     */
    private Button btnTpl, btnSize, btnFont; private int busy;

    @Override protected void onCreate(Bundle s){
        super.onCreate(s);
        // Guarded so that a failure here does not stop the screen from being built.
        try { getWindow().setStatusBarColor(BG); } catch (Throwable ig) {}
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        root.addView(topBar(), new LinearLayout.LayoutParams(-1,-2));
        ScrollView sv=new ScrollView(this); LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        int pd=dp(14); col.setPadding(pd,dp(10),pd,dp(28)); sv.addView(col);
        // Height 0 with weight 1 gives the scroll view all the height left below the top bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root); try { A11y.avoidStatusBar(this, root); } catch (Throwable ig) {}

        preview=new ImageView(this); preview.setAdjustViewBounds(true); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setBackgroundColor(0xFF1A1A2E); preview.setContentDescription("海报预览图");
        // A fixed 260dp height with FIT_CENTER letterboxes every aspect ratio inside the same box.
        col.addView(preview, new LinearLayout.LayoutParams(-1,dp(260)));
        col.addView(gap(dp(10)));

        tvConfig=new TextView(this); tvConfig.setTextSize(13); tvConfig.setTextColor(SEC); col.addView(tvConfig);
        col.addView(gap(dp(8)));

        col.addView(btn("文字内容（点此编辑标题 / 副标题 / 落款）", 0xFF2563EB, ()->editTexts()), lpMatch());
        // The button fields are assigned here because render() relabels them, so they must exist
        // before the first render.
        col.addView(btnTpl=btn("模板："+TPLS[tplIdx].name+"（点此切换）", 0xFF7C3AED, ()->choose("选择配色模板", names(TPLS), tplIdx, i->{tplIdx=i;render();})), lpMatch());
        col.addView(btnSize=btn("比例："+SIZE_NAMES[sizeIdx]+"（点此切换）", 0xFF0E7490, ()->choose("选择画布比例", SIZE_NAMES, sizeIdx, i->{sizeIdx=i;render();})), lpMatch());
        // Finds titleSize in the list, falling back to index 2 if it is absent, and steps to the
        // next value with wraparound; for example, 150 is at index 4 and (4+1)%5=0 gives 64.
        col.addView(btnFont=btn("标题字号："+titleSize+"（点此切换）", 0xFF1E293B, ()->{int[] a={64,80,96,120,150}; int cur=2; for(int i=0;i<a.length;i++) if(a[i]==titleSize) cur=i; titleSize=a[(cur+1)%a.length]; render();}), lpMatch());
        col.addView(gap(dp(12)));

        col.addView(btn("保存到相册", 0xFF16A34A, ()->saveAlbum()), lpMatch());
        LinearLayout r2=row();
        r2.addView(btn("存到文件", 0xFF334155, ()->saveFile()), lp1());
        r2.addView(btn("分享海报", 0xFF334155, ()->share()), lp1());
        col.addView(r2);
        col.addView(gap(dp(8)));
        col.addView(sub("全程本机离线生成，不联网、不上传。适合朋友圈封面、公众号首图、活动海报、每日一言配图。"));

        // This must come last, since render writes to preview, tvConfig and all three setting
        // buttons.
        render();
    }

    private LinearLayout topBar(){
        LinearLayout t=new LinearLayout(this); t.setOrientation(LinearLayout.HORIZONTAL); t.setGravity(Gravity.CENTER_VERTICAL); t.setBackgroundColor(CARD); t.setPadding(dp(12),dp(10),dp(12),dp(10));
        Button back=new Button(this); back.setText("返回"); back.setAllCaps(false); back.setTextSize(15); back.setTextColor(SEC); back.setBackground(null); back.setMinimumHeight(0); back.setPadding(0,0,dp(12),0); back.setOnClickListener(v->finish()); A11y.back(back); t.addView(back);
        TextView title=new TextView(this); title.setText("海报 / 封面生成器"); title.setTextSize(17); title.setTextColor(TEXT); title.setTypeface(Typeface.DEFAULT_BOLD); t.addView(title, new LinearLayout.LayoutParams(0,-2,1)); return t;
    }

    /**
     * Edits apply only on confirm. Values are trimmed, an empty title becomes a placeholder, and
     * an empty signature hides it in render. An empty subtitle still gives wrap one blank line.
     */
    private void editTexts(){
        LinearLayout f=new LinearLayout(this); f.setOrientation(LinearLayout.VERTICAL); f.setPadding(dp(16),dp(8),dp(16),dp(8));
        EditText et=new EditText(this); et.setHint("主标题"); et.setText(title); et.setSingleLine(true); et.setTextColor(TEXT); et.setHintTextColor(0xFF6B7AA6);
        EditText es=new EditText(this); es.setHint("副标题"); es.setText(subtitle); es.setSingleLine(true); es.setTextColor(TEXT); es.setHintTextColor(0xFF6B7AA6);
        EditText esn=new EditText(this); esn.setHint("落款（留空则不显示）"); esn.setText(sign); esn.setSingleLine(true); esn.setTextColor(TEXT); esn.setHintTextColor(0xFF6B7AA6);
        f.addView(label("主标题")); f.addView(et); f.addView(label("副标题")); f.addView(es); f.addView(label("落款")); f.addView(esn);
        new AlertDialog.Builder(this).setTitle("编辑海报文字").setView(f).setPositiveButton("确定",(d,w)->{
            title=et.getText().toString().trim(); subtitle=es.getText().toString().trim(); sign=esn.getText().toString().trim();
            if(title.isEmpty()) title="标题"; render();
        }).setNegativeButton("取消",null).show();
    }
    private TextView label(String s){ TextView v=new TextView(this); v.setText(s); v.setTextSize(13); v.setTextColor(SEC); v.setPadding(0,dp(10),0,dp(4)); return v; }
    /**
     * Tapping an item dismisses the dialog at once and reports its index; cancelling leaves the
     * state unchanged.
     */
    private void choose(String title,String[] items,int cur,IntCb cb){
        new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(items,cur,(d,w)->{d.dismiss(); cb.on(w);}).setNegativeButton("取消",null).show();
    }
    private String[] names(Tpl[] ts){ String[] n=new String[ts.length]; for(int i=0;i<ts.length;i++) n[i]=ts[i].name; return n; }

    /**
     * Every position is a fraction of W and H, so one layout serves all three sizes. Each call
     * allocates a new bitmap and swaps it into current.
     */
    private void render(){
        int[] wh=SIZES[sizeIdx]; int W=wh[0], H=wh[1];
        Bitmap bmp=Bitmap.createBitmap(W,H,Bitmap.Config.ARGB_8888); Canvas c=new Canvas(bmp);
        Tpl t=TPLS[tplIdx];
        if(t.grad){
            // The gradient runs from the top-left corner to the bottom-right, with CLAMP holding
            // the end colours beyond it.
            LinearGradient lg=new LinearGradient(0,0,W,H,t.g1,t.g2,Shader.TileMode.CLAMP);
            Paint p=new Paint(); p.setShader(lg); c.drawRect(0,0,W,H,p);
        } else { c.drawColor(t.bg); }

        // setAlpha after setColor overrides the accent's own alpha, so 30 and 22 out of 255 give
        // faint circles.
        Paint circ=new Paint(Paint.ANTI_ALIAS_FLAG); circ.setColor(t.accent); circ.setAlpha(30);
        // The radius comes from the shorter side; for 1280×545 it is 0.28×545 ≈ 152.6px.
        c.drawCircle(W*0.85f,H*0.12f,Math.min(W,H)*0.28f,circ); circ.setAlpha(22);
        c.drawCircle(W*0.08f,H*0.9f,Math.min(W,H)*0.20f,circ);
        Paint bar=new Paint(Paint.ANTI_ALIAS_FLAG); bar.setColor(t.accent);
        // An 8px wide bar spans 34% to 52% of the height at 10% of the width, and the text starts
        // 28px right of its left edge.
        c.drawRect(W*0.10f,H*0.34f,W*0.10f+8,H*0.52f,bar);

        Paint tp=new Paint(Paint.ANTI_ALIAS_FLAG); tp.setColor(t.fg); tp.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD)); tp.setTextSize(titleSize);
        tp.setShadowLayer(12,4,4,0x66000000);
        // y is a text baseline. The title wraps at 80% of the width, and each line advances by
        // 1.25×titleSize, so 96 gives 120px.
        List<String> tl=wrap(title,tp,W*0.8f); float y=H*0.40f; float lineH=titleSize*1.25f;
        for(String s:tl){ c.drawText(s,W*0.10f+28,y,tp); y+=lineH; }
        Paint sp=new Paint(Paint.ANTI_ALIAS_FLAG); sp.setColor(t.fg); sp.setAlpha(210); sp.setTextSize(titleSize*0.34f);
        // After the loop, y already sits one title line below the last baseline, so for size 96
        // and one title line the subtitle starts at 0.40H+120+38.4, with its lines spaced 48px
        // apart at 32.64px text.
        List<String> sl=wrap(subtitle,sp,W*0.8f); float sy=y+titleSize*0.4f;
        for(String s:sl){ c.drawText(s,W*0.10f+28,sy,sp); sy+=titleSize*0.5f; }

        if(!sign.isEmpty()){
            // With right alignment, x is the text's right edge, which here is 90% of the width;
            // the baseline sits at 90% of the height.
            Paint fp=new Paint(Paint.ANTI_ALIAS_FLAG); fp.setColor(t.accent); fp.setTextSize(titleSize*0.30f); fp.setTextAlign(Paint.Align.RIGHT);
            c.drawText(sign, W-W*0.10f, H*0.9f, fp);
        }
        // The preview shows the same bitmap object that the exports read.
        current=bmp; preview.setImageBitmap(bmp);
        tvConfig.setText("模板："+t.name+"　比例："+SIZE_NAMES[sizeIdx]+"　尺寸："+W+"×"+H+"　字号："+titleSize);
        A11y.name(tvConfig,"当前配置，"+t.name+"，"+SIZE_NAMES[sizeIdx]+"，标题字号"+titleSize);
        relabel(btnTpl,"模板："+t.name+"（点此切换）"); relabel(btnSize,"比例："+SIZE_NAMES[sizeIdx]+"（点此切换）"); relabel(btnFont,"标题字号："+titleSize+"（点此切换）");
    }
    private void relabel(Button b,String s){ b.setText(s); A11y.name(b,s); }

    /** 按画布宽度自动换行（支持中文逐字） */
    private java.util.List<String> wrap(String text, Paint p, float maxWidth){
        // Wraps greedily one char at a time, measuring the current line plus the next char. A line
        // is emitted when that would exceed maxWidth and the line is non-empty, so a single char
        // wider than maxWidth still gets a line of its own. Null or empty text yields one empty
        // line.
        java.util.List<String> out=new java.util.ArrayList<>(); if(text==null||text.isEmpty()){ out.add(""); return out; }
        StringBuilder line=new StringBuilder();
        for(int i=0;i<text.length();i++){
            char ch=text.charAt(i);
            // A space that would start the new line is dropped instead of indenting it.
            if(p.measureText(line.toString()+ch)>maxWidth && line.length()>0){ out.add(line.toString()); line=new StringBuilder(); if(ch==' ') continue; }
            line.append(ch);
        }
        if(line.length()>0) out.add(line.toString()); return out;
    }

    private void saveAlbum(){
        if(current==null) return;
        toast("正在保存…");
        // Taking a local copy means a render during the save does not change which bitmap is
        // written.
        final Bitmap bmp=current;
        // Incremented before the thread starts; the decrement is posted from finally, so it
        // happens on success and on failure.
        busy++;
        new Thread(()->{
            try{
                String name="海报_"+System.currentTimeMillis();
                String rel = MediaStoreSaver.saveBitmap(this, bmp, name, Bitmap.CompressFormat.PNG, 100, "星河导出/海报封面");
                // The returned string is shown as a path under Pictures.
                runOnUiThread(()->toast("已保存到相册：Pictures/"+rel));
            }catch(Exception e){ runOnUiThread(()->toast("保存失败："+e.getMessage())); }finally{ runOnUiThread(()->busy--); }
        },"poster-save").start();
    }
    /**
     * Runs on the UI thread and writes under the external storage root, with a millisecond
     * timestamp in the name; any exception is shown as a toast.
     */
    private void saveFile(){
        if(current==null) return;
        try{
            File dir=new File(Environment.getExternalStorageDirectory(),"星河导出/海报封面"); if(!dir.exists()) dir.mkdirs();
            File out=new File(dir,"海报_"+System.currentTimeMillis()+".png");
            FileOutputStream fos=new FileOutputStream(out); current.compress(Bitmap.CompressFormat.PNG,100,fos); fos.flush(); fos.close();
            toast("已保存到："+out.getAbsolutePath());
        }catch(Exception e){ toast("保存失败："+e.getMessage()); }
    }
    /**
     * Writes to one fixed cache file that each share overwrites, then builds the chooser on the UI
     * thread.
     */
    private void share(){
        if(current==null) return;
        final Bitmap bmp=current;
        busy++;
        new Thread(()->{
            try{
                File dir=new File(getCacheDir(),"poster_share"); if(!dir.exists()) dir.mkdirs();
                File out=new File(dir,"poster.png");
                try(FileOutputStream fos=new FileOutputStream(out)){ bmp.compress(Bitmap.CompressFormat.PNG,100,fos); fos.flush(); }
                runOnUiThread(()->{
                    try{
                        // FileProvider only resolves this if a provider with this exact authority
                        // is declared.
                        Uri uri=androidx.core.content.FileProvider.getUriForFile(this, getPackageName()+".fileprovider", out);
                        Intent it=new Intent(Intent.ACTION_SEND); it.setType("image/png");
                        // The read grant lets the receiving app open the content URI.
                        it.putExtra(Intent.EXTRA_STREAM,uri); it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(it,"分享海报"));
                    }catch(Exception e){ toast("分享失败："+e.getMessage()); }
                });
            }catch(Exception e){ runOnUiThread(()->toast("分享失败："+e.getMessage())); }finally{ runOnUiThread(()->busy--); }
        },"poster-share").start();
    }

    private LinearLayout row(){LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); return r;}
    /**
     * Equal weights split a row evenly, with a 4dp right margin between items.
     */
    private LinearLayout.LayoutParams lp1(){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.rightMargin=dp(4); return lp;}
    private LinearLayout.LayoutParams lpMatch(){return new LinearLayout.LayoutParams(-1,-2);}
    private TextView sub(String s){TextView v=new TextView(this); v.setText(s); v.setTextSize(12); v.setTextColor(0xFF6B7A99); v.setPadding(0,dp(8),0,0); return v;}
    private TextView gap(int h){TextView v=new TextView(this); v.setText(""); v.setLayoutParams(new LinearLayout.LayoutParams(-1,h)); return v;}
    private Button btn(String text,int color,Runnable action){Button b=new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(0xFFFFFFFF);
        GradientDrawable gd=new GradientDrawable(); gd.setColor(color); gd.setCornerRadius(dp(8)); b.setBackground(gd); b.setPadding(dp(8),dp(8),dp(8),dp(8));
        if(action!=null) b.setOnClickListener(v->action.run()); A11y.name(b,text); return b;}
    /**
     * Adding 0.5 before truncating rounds to nearest; for example, 14dp at density 2.75 gives
     * 38.5+0.5, which becomes 39.
     */
    private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density+0.5f);}
    private void toast(String m){try{Toast.makeText(this,m,Toast.LENGTH_SHORT).show();}catch(Throwable ig){}}
    /**
     * Recycles only when no background export is still using the bitmap.
     */
    @Override protected void onDestroy(){ super.onDestroy(); if(busy==0&&current!=null&&!current.isRecycled()) current.recycle(); }
}
