package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 「相关功能推荐」：在页面末尾追加几张卡片，点卡片直接打开相关的处理页面。
 * 按功能键（featureKey）取推荐表，没有推荐的键不加任何东西。
 */
public final class FeatureRecommend {

    private FeatureRecommend() {}

    /** A card: title, one-line description, the screen it opens. */
    private static final class Item {
        final String title, desc;
        final Class<? extends Activity> target;
        Item(String title, String desc, Class<? extends Activity> target) {
            this.title = title; this.desc = desc; this.target = target;
        }
    }

    private static Item[] table(String key) {
        if ("ringtone".equals(key)) return new Item[]{
                new Item("音频剪切", "先把歌曲高潮截成一小段，再回来做彩铃", MediaSplitActivity.class),
                new Item("歌曲变调", "升降调、压低人声，换个味道的铃声", PitchStudioActivity.class),
                new Item("专业混音", "给录好的铃声加混响、场景音效", MixStudioActivity.class),
                new Item("音乐拼接", "把几段音频首尾相接成一首", MusicJoinActivity.class),
                new Item("音频格式转换", "铃声要别的格式时在这里转", AudioConvertActivity.class),
        };
        return new Item[0];
    }

    public static void attach(Activity a, LinearLayout root, String featureKey) {
        Item[] items = table(featureKey);
        if (items.length == 0) return;
        float d = a.getResources().getDisplayMetrics().density;

        TextView head = new TextView(a);
        head.setText("相关功能推荐");
        head.setTextSize(15);
        head.setTextColor(0xFF7DD3FC);
        head.setTypeface(head.getTypeface(), Typeface.BOLD);
        head.setPadding(0, (int) (18 * d), 0, (int) (6 * d));
        root.addView(head);

        for (Item it : items) {
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            int p = (int) (12 * d);
            card.setPadding(p, p, p, p);
            card.setMinimumHeight((int) (48 * d));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFF121A36);
            bg.setCornerRadius(12 * d);
            card.setBackground(bg);

            TextView t = new TextView(a);
            t.setText(it.title);
            t.setTextSize(15);
            t.setTextColor(0xFFF2F6FF);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(t);
            TextView s = new TextView(a);
            s.setText(it.desc);
            s.setTextSize(12);
            s.setTextColor(0xFF9FB0E0);
            card.addView(s);

            card.setClickable(true);
            card.setFocusable(true);
            A11y.name(card, "推荐功能：" + it.title + "，" + it.desc + "，点按打开");
            card.setOnClickListener(v -> {
                try {
                    a.startActivity(new Intent(a, it.target));
                } catch (Throwable e) {
                    Toast.makeText(a, "无法打开「" + it.title + "」", Toast.LENGTH_SHORT).show();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = (int) (8 * d);
            root.addView(card, lp);
        }
    }
}
