/*
 * Builds an Android screen in code that plays m3u8 or other http(s)/file URLs through an ExoPlayer
 * shown in a PlayerView, and manages a playlist parsed from a user-picked local file. A picked
 * file is read on a background thread and split into name/URL items. The items then go to the main
 * thread to replace allStreams. applyFilter copies the matching items into viewStreams, which
 * backs the list adapter and which currentIndex, indexOfUrl, playPrev and playNext all index into.
 * Every play action ends in playUrl, which creates the player if needed, loads the item and
 * reapplies the volume level. Status text, toasts and accessibility announcements all go through
 * say, which posts to the main thread so the parse thread and player callbacks can call it.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HlsPlayerActivity extends Activity {
   /**
    * Passed to the player as its audio session and also used to create the LoudnessEnhancer, so
    * the gain steps act on the session the player was asked to use.
    */
   private static final int AUDIO_SESSION_ID = 990031;
   /**
    * Request code matched in onActivityResult to recognise the result of the file chooser opened
    * by pickFile.
    */
   private static final int REQ_PICK_FILE = 3301;
   private static final String TEST_STREAM = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8";
   /**
    * Target gains for LoudnessEnhancer, in millibels, indexed by volLevel in parallel with
    * VOL_NAMES. Level 2 asks for 900 mB, which is 9 dB. Both arrays must keep four entries,
    * because cycleVolume wraps with % 4.
    */
   private static final int[] VOL_GAIN_MDB = {0, 0, 900, 1800};
   private static final String[] VOL_NAMES = {"静音", "正常", "增强", "强增强"};
   private ArrayAdapter<StreamItem> adapter;
   private boolean autoNext;
   private AudioManager audioManager;
   private EditText etUrl;
   private LoudnessEnhancer loudness;
   private ExoPlayer player;
   private PlayerView playerView;
   private TextView tvListHeader;
   private TextView tvNow;
   private TextView tvStatus;
   private TextView tvVol;
   private final Handler ui = new Handler(Looper.getMainLooper());
   /**
    * Every item from the last successfully parsed file. It is replaced only when a parse finds at
    * least one link.
    */
   private final List<StreamItem> allStreams = new ArrayList();
   /**
    * The filtered subset actually shown in the list. currentIndex, indexOfUrl and the prev/next
    * arithmetic all refer to positions in this list, not in allStreams.
    */
   private final List<StreamItem> viewStreams = new ArrayList();
   /**
    * -1 means no list row is current, either because nothing is playing or because the playing URL
    * is not among the visible rows.
    */
   private int currentIndex = -1;
   /**
    * Index into VOL_GAIN_MDB and VOL_NAMES in the range 0..3. It starts at 1, the normal level,
    * with no boost.
    */
   private int volLevel = 1;

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      setTitle("HLS / M3U8 在线播放器");
      this.audioManager = (AudioManager) getSystemService("audio");
      LinearLayout root = new LinearLayout(this);
      root.setOrientation(1);
      root.setBackgroundColor(-16052192);
      root.addView(A11y.topBar(this, "HLS / M3U8 在线播放器"), new LinearLayout.LayoutParams(-1, -2));
      ScrollView scrollView = new ScrollView(this);
      LinearLayout content = new LinearLayout(this);
      content.setOrientation(1);
      int padding = dp(14);
      content.setPadding(padding, dp(12), padding, dp(24));
      TextView introView = new TextView(this);
      introView.setText("粘贴 m3u8 地址即可播放（支持分片、AES 解密、自适应码率、直播/点播）。导入本地歌单会解析成播放列表，用上一首/下一首或点列表项手动切换；连播开关可设为自动续播。");
      introView.setTextSize(14.0f);
      introView.setTextColor(-3682856);
      introView.setPadding(0, 0, 0, dp(10));
      A11y.name(introView, "介绍：支持 m3u8 在线播放，可导入本地歌单解析成列表、用上一首下一首手动切、可开连播、可调音量");
      content.addView(introView);
      this.etUrl = new EditText(this);
      this.etUrl.setHint("m3u8 地址，如 https://.../index.m3u8");
      // Input type 17 combines the text class (1) with the URI variation (16), giving a
      // URL-oriented keyboard.
      this.etUrl.setInputType(17);
      this.etUrl.setTextColor(-1);
      this.etUrl.setHintTextColor(-7366488);
      this.etUrl.setPadding(dp(12), dp(10), dp(12), dp(10));
      A11y.name(this.etUrl, "m3u8 播放地址输入框");
      content.addView(this.etUrl, lpMatchTop(0));
      LinearLayout playRow = new LinearLayout(this);
      playRow.setOrientation(0);
      Button playButton = btn("播放", -15817239);
      Button testButton = btn("内置测试流", -8635667);
      // A single width-0, weight-1 params object is reused for both views in each row, so the two
      // views split the row width equally.
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
      playRow.addView(playButton, layoutParams);
      playRow.addView(testButton, layoutParams);
      content.addView(playRow, lpMatchTop(dp(8)));
      LinearLayout fileRow = new LinearLayout(this);
      fileRow.setOrientation(0);
      Button importButton = btn("导入本地歌单", -16411031);
      Button stopButton = btn("停止", -9735552);
      fileRow.addView(importButton, layoutParams);
      fileRow.addView(stopButton, layoutParams);
      content.addView(fileRow, lpMatchTop(dp(6)));
      this.playerView = new PlayerView(this);
      this.playerView.setUseController(true);
      this.playerView.setControllerShowTimeoutMs(3500);
      this.playerView.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(190)));
      A11y.name(this.playerView, "视频播放区域，可用控制条播放暂停、拖动进度、全屏");
      content.addView(this.playerView, lpMatchTop(dp(10)));
      this.tvNow = new TextView(this);
      this.tvNow.setText("当前：未选择");
      this.tvNow.setTextSize(14.0f);
      this.tvNow.setTextColor(-137590);
      this.tvNow.setPadding(0, dp(10), 0, 0);
      A11y.name(this.tvNow, "当前播放：未选择");
      content.addView(this.tvNow);
      LinearLayout navRow = new LinearLayout(this);
      navRow.setOrientation(0);
      Button prevButton = btn("⟨ 上一首", -14326805);
      Button nextButton = btn("下一首 ⟩", -14326805);
      navRow.addView(prevButton, layoutParams);
      navRow.addView(nextButton, layoutParams);
      content.addView(navRow, lpMatchTop(dp(6)));
      LinearLayout volumeRow = new LinearLayout(this);
      volumeRow.setOrientation(0);
      this.tvVol = btnText("音量：正常（点按切换）", -15887224);
      Button volumeButton = btn("切换音量", -15887224);
      volumeRow.addView(this.tvVol, layoutParams);
      volumeRow.addView(volumeButton, layoutParams);
      content.addView(volumeRow, lpMatchTop(dp(6)));
      // Starts unchecked because autoNext defaults to false. Its listener keeps autoNext in step,
      // and the end-of-playback handler reads that flag.
      final CheckBox checkBox = new CheckBox(this);
      checkBox.setText("连播（播完自动下一首）");
      checkBox.setTextColor(-1710101);
      checkBox.setTextSize(14.0f);
      checkBox.setChecked(this.autoNext);
      A11y.checked(checkBox, "连播开关", this.autoNext);
      checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
         this.autoNext = isChecked;
         A11y.checked(checkBox, "连播开关", isChecked);
         say(isChecked ? "连播已开启：播完自动下一首" : "连播已关闭：需手动切下一首");
      });
      content.addView(checkBox, lpMatchTop(dp(4)));
      this.tvStatus = new TextView(this);
      this.tvStatus.setText("就绪：粘贴地址、导入歌单或用内置测试流");
      this.tvStatus.setTextSize(14.0f);
      this.tvStatus.setTextColor(-1);
      this.tvStatus.setPadding(0, dp(8), 0, 0);
      A11y.name(this.tvStatus, "播放状态");
      content.addView(this.tvStatus);
      this.tvListHeader = new TextView(this);
      this.tvListHeader.setText("播放列表（0 条）");
      this.tvListHeader.setTextSize(15.0f);
      this.tvListHeader.setTextColor(-8530948);
      this.tvListHeader.setPadding(0, dp(12), 0, dp(4));
      A11y.name(this.tvListHeader, "播放列表（0 条）");
      content.addView(this.tvListHeader);
      final EditText filterInput = new EditText(this);
      filterInput.setHint("筛选列表：输入歌名或网址片段");
      filterInput.setInputType(1);
      filterInput.setTextColor(-1);
      filterInput.setHintTextColor(-7366488);
      filterInput.setPadding(dp(12), dp(8), dp(12), dp(8));
      A11y.name(filterInput, "播放列表筛选输入框");
      content.addView(filterInput, lpMatchTop(dp(4)));
      // The adapter wraps viewStreams directly, so any change to that list must be followed by
      // notifyDataSetChanged for the rows to match.
      ArrayAdapter<StreamItem> arrayAdapter = new ArrayAdapter<StreamItem>(this, android.R.layout.simple_list_item_1, this.viewStreams) {
         @Override
         public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled view is always a TextView built below, so the cast holds. Only new rows
            // receive the fixed styling.
            TextView row = (TextView) view;
            if (row == null) {
               row = new TextView(HlsPlayerActivity.this);
               row.setTextColor(-1379848);
               row.setTextSize(14.0f);
               row.setPadding(HlsPlayerActivity.this.dp(10), HlsPlayerActivity.this.dp(8), HlsPlayerActivity.this.dp(10), HlsPlayerActivity.this.dp(8));
               row.setMinHeight(HlsPlayerActivity.this.dp(46));
               row.setGravity(16);
            }
            StreamItem item = getItem(i);
            // The row whose position equals currentIndex gets a ▶ marker and the highlight colour.
            // Both are recomputed on every bind, so a recycled row loses a stale highlight.
            String str = i == HlsPlayerActivity.this.currentIndex ? "▶ " : "";
            int i2 = i + 1;
            row.setText(i2 + ". " + str + (item == null ? "" : item.name));
            row.setTextColor(i == HlsPlayerActivity.this.currentIndex ? -137590 : -1379848);
            StringBuilder sb = new StringBuilder();
            sb.append("第").append(i2).append("项").append(i == HlsPlayerActivity.this.currentIndex ? "，当前播放" : "");
            sb.append("，").append(item != null ? item.name : "");
            A11y.name(row, sb.toString());
            return row;
         }
      };
      this.adapter = arrayAdapter;
      // The list is pinned to 300 dp because it sits inside the ScrollView. Without that, it would
      // get an unbounded height there.
      final FixedHeightListView fixedHeightListView = new FixedHeightListView(this, dp(300));
      fixedHeightListView.setAdapter(arrayAdapter);
      fixedHeightListView.setDividerHeight(1);
      fixedHeightListView.setBackgroundColor(-15656402);
      fixedHeightListView.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(300)));
      A11y.name(fixedHeightListView, "播放列表，逐项点击播放，可用上一首下一首切换");
      content.addView(fixedHeightListView, lpMatchTop(dp(6)));
      filterInput.addTextChangedListener(new TextWatcher() {
         @Override
         public void afterTextChanged(Editable s) {
            // Every keystroke rebuilds viewStreams, which also clears currentIndex.
            HlsPlayerActivity.this.applyFilter(s == null ? "" : s.toString());
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      });
      fixedHeightListView.setOnItemClickListener((parent, view, position, id) -> {
         // The position is a viewStreams index, because the adapter is backed by that list.
         StreamItem item = adapter.getItem(position);
         if (item == null) {
            return;
         }
         this.currentIndex = position;
         this.etUrl.setText(item.url);
         // This message starts with "正在播放", one of the prefixes that lets say update the "current"
         // line.
         say("正在播放第 " + (position + 1) + " 首：" + item.name);
         playUrl(item.url);
         this.adapter.notifyDataSetChanged();
      });
      TextView hintView = new TextView(this);
      hintView.setText("提示：导入本地歌单后，列表会列出每条可播直链；上一首/下一首手动切换，连播开关可自动续播。声音小可点「切换音量」逐级增强。");
      hintView.setTextSize(12.0f);
      hintView.setTextColor(-7366488);
      hintView.setPadding(0, dp(10), 0, 0);
      A11y.name(hintView, "提示：列表可逐项点击播放，上一首下一首手动切，连播开关自动续播，音量可增强");
      content.addView(hintView);
      playButton.setOnClickListener(v -> {
         String url = this.etUrl.getText().toString().trim();
         if (url.isEmpty()) {
            say("请先粘贴 m3u8 地址");
            return;
         }
         // Looks the pasted URL up among the visible rows so the list highlights it when present.
         // Otherwise the index becomes -1.
         this.currentIndex = indexOfUrl(url);
         // This path never calls say with one of its prefixes, so the "current" label is left
         // unchanged.
         playUrl(url);
         this.adapter.notifyDataSetChanged();
      });
      testButton.setOnClickListener(v -> {
         this.etUrl.setText(TEST_STREAM);
         this.currentIndex = indexOfUrl(TEST_STREAM);
         playUrl(TEST_STREAM);
         this.adapter.notifyDataSetChanged();
      });
      importButton.setOnClickListener(v -> pickFile());
      stopButton.setOnClickListener(v -> {
         stopPlayback();
         say("已停止");
      });
      prevButton.setOnClickListener(v -> playPrev());
      nextButton.setOnClickListener(v -> playNext());
      volumeButton.setOnClickListener(v -> cycleVolume());
      this.tvVol.setOnClickListener(v -> cycleVolume());
      scrollView.addView(content);
      root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
      setContentView(root);
      // Any failure of the status-bar adjustment is ignored so the screen still opens.
      try {
         A11y.avoidStatusBar(this, root);
      } catch (Throwable ignored) {
      }
      // The player is created after the views exist, because it is attached to playerView.
      // applyVolume runs afterwards so it finds a player to set.
      initPlayer();
      applyVolume();
   }

   /**
    * Linear search of the visible rows by exact, case-sensitive URL match. It returns the first
    * hit, or -1.
    */
   private int indexOfUrl(String str) {
      for (int i = 0; i < this.viewStreams.size(); i++) {
         if (this.viewStreams.get(i).url.equals(str)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Keeps items whose name or URL contains the trimmed query, ignoring case under the root
    * locale. An empty query keeps everything.
    */
   private void applyFilter(String str) {
      this.viewStreams.clear();
      String lowerCase = str.trim().toLowerCase(Locale.ROOT);
      for (StreamItem streamItem : this.allStreams) {
         if (lowerCase.isEmpty() || streamItem.name.toLowerCase(Locale.ROOT).contains(lowerCase) || streamItem.url.toLowerCase(Locale.ROOT).contains(lowerCase)) {
            this.viewStreams.add(streamItem);
         }
      }
      // Positions shift when the list is rebuilt, so the old index is dropped rather than pointing
      // at the wrong row.
      this.currentIndex = -1;
      ArrayAdapter<StreamItem> arrayAdapter = this.adapter;
      if (arrayAdapter != null) {
         arrayAdapter.notifyDataSetChanged();
      }
      StringBuilder header = new StringBuilder().append("播放列表（").append(this.viewStreams.size()).append(" 条");
      int size = this.allStreams.size();
      // The "filtered from N" suffix appears only when the visible count differs from the total.
      // Example: 3 of 10 gives "播放列表（3 条，已从 10 条中筛选）".
      header.append(this.viewStreams.size() == size ? "" : "，已从 " + size + " 条中筛选").append("）");
      String string = header.toString();
      this.tvListHeader.setText(string);
      A11y.name(this.tvListHeader, string);
   }

   /**
    * On any failure the error is reported and player stays null. playUrl calls this again before
    * each load until a player exists.
    */
   private void initPlayer() {
      try {
         ExoPlayer exoPlayer = new ExoPlayer.Builder(this, new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this))).build();
         this.player = exoPlayer;
         // Any failure applying the session id is ignored and playback continues on the default
         // session.
         try {
            exoPlayer.setAudioSessionId(AUDIO_SESSION_ID);
         } catch (Throwable ignored) {
         }
         this.playerView.setPlayer(this.player);
         this.player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
               // Player states 2, 3 and 4 are buffering, ready and ended. Idle (1) produces no
               // message.
               if (state == 2) {
                  HlsPlayerActivity.this.say("缓冲中…");
                  return;
               }
               if (state == 3) {
                  HlsPlayerActivity activity = HlsPlayerActivity.this;
                  // getDuration can be unknown or non-positive for live streams, and fmt turns
                  // that into "未知".
                  activity.say("播放中，时长 " + activity.fmt(activity.player.getDuration()));
                  return;
               }
               if (state == 4) {
                  if (HlsPlayerActivity.this.autoNext) {
                     HlsPlayerActivity.this.say("本首结束，连播下一首");
                     // The next item is posted, so it loads after this listener callback has
                     // returned. It follows the order of viewStreams and wraps to the first item
                     // after the last.
                     HlsPlayerActivity.this.ui.post(() -> {
                        playNext();
                     });
                  } else {
                     HlsPlayerActivity.this.say("播放结束（连播已关闭，可用下一首手动切）");
                  }
               }
            }

            @Override
            public void onPlayerError(PlaybackException e) {
               String message;
               if (e == null) {
                  message = "未知播放错误";
               } else {
                  message = e.getMessage();
               }
               // A null exception and a null message each get their own fallback text, so the
               // status line is never empty.
               HlsPlayerActivity.this.say("播放失败：" + (message == null ? "源不可用或格式不支持" : message));
            }
         });
      } catch (Throwable e) {
         StringBuilder text = new StringBuilder().append("播放器初始化失败：");
         String message = e.getMessage();
         if (message == null) {
            message = e.toString();
         }
         say(text.append(message).toString());
      }
   }

   private void cycleVolume() {
      // Cycles 0→1→2→3→0. From level 3, (3+1)%4 gives 0, which is mute.
      this.volLevel = (this.volLevel + 1) % 4;
      applyVolume();
      say("音量：" + VOL_NAMES[this.volLevel] + (this.volLevel >= 2 ? "（已开启声音增强）" : ""));
   }

   /**
    * Each of the three steps has its own try block, so a failure in one still lets the others and
    * the label update run.
    */
   private void applyVolume() {
      try {
         ExoPlayer exoPlayer = this.player;
         if (exoPlayer != null) {
            // Level 0 silences only the player. All other levels leave player volume at full and
            // rely on the enhancer for the extra gain.
            exoPlayer.setVolume(this.volLevel == 0 ? 0.0f : 1.0f);
         }
      } catch (Throwable ignored) {
      }
      try {
         AudioManager audioManager = this.audioManager;
         if (audioManager != null) {
            // Stream 3 is the music stream, and it is set to its maximum on every call, with flags
            // 0 so no system volume UI is shown.
            audioManager.setStreamVolume(3, audioManager.getStreamMaxVolume(3), 0);
         }
      } catch (Throwable ignored) {
      }
      try {
         // The enhancer is created once, on first use, for the fixed session id. The target gain
         // is set even when the enhancer is disabled, but it only applies at levels 2 and 3.
         if (this.loudness == null) {
            this.loudness = new LoudnessEnhancer(AUDIO_SESSION_ID);
         }
         this.loudness.setTargetGain(VOL_GAIN_MDB[this.volLevel]);
         this.loudness.setEnabled(this.volLevel >= 2);
      } catch (Throwable ignored) {
      }
      TextView textView = this.tvVol;
      if (textView != null) {
         String str = "音量：" + VOL_NAMES[this.volLevel] + "（点按切换）";
         textView.setText(str);
         A11y.name(this.tvVol, str);
      }
   }

   /**
    * With no current row it starts at the first item. Otherwise it steps back with wraparound.
    * Example: size 5 and index 0 give (0−1+5)%5 = 4.
    */
   private void playPrev() {
      if (this.viewStreams.isEmpty()) {
         say("播放列表为空，请先导入歌单");
         return;
      }
      int i = this.currentIndex;
      if (i < 0) {
         this.currentIndex = 0;
      } else {
         this.currentIndex = ((i - 1) + this.viewStreams.size()) % this.viewStreams.size();
      }
      StreamItem streamItem = this.viewStreams.get(this.currentIndex);
      this.etUrl.setText(streamItem.url);
      say("上一首：第 " + (this.currentIndex + 1) + " 首，" + streamItem.name);
      playUrl(streamItem.url);
      this.adapter.notifyDataSetChanged();
   }

   private void playNext() {
      if (this.viewStreams.isEmpty()) {
         say("播放列表为空，请先导入歌单");
         return;
      }
      int i = this.currentIndex;
      if (i < 0) {
         this.currentIndex = 0;
      } else {
         // Wraps to 0 after the last row. Example: size 5 and index 4 give (4+1)%5 = 0.
         this.currentIndex = (i + 1) % this.viewStreams.size();
      }
      StreamItem streamItem = this.viewStreams.get(this.currentIndex);
      this.etUrl.setText(streamItem.url);
      say("下一首：第 " + (this.currentIndex + 1) + " 首，" + streamItem.name);
      playUrl(streamItem.url);
      this.adapter.notifyDataSetChanged();
   }

   private void playUrl(String str) {
      if (this.player == null) {
         initPlayer();
         if (this.player == null) {
            say("播放器不可用");
            return;
         }
      }
      if (!str.startsWith("http") && !str.startsWith("file")) {
         say("地址需以 http/https 或 file 开头");
         return;
      }
      say("正在加载：" + str);
      try {
         // The new item replaces whatever was loaded. Volume is reapplied after play so the
         // current level covers the new item.
         this.player.setMediaItem(MediaItem.fromUri(str));
         this.player.prepare();
         this.player.play();
         applyVolume();
      } catch (Throwable e) {
         StringBuilder text = new StringBuilder().append("播放出错：");
         String message = e.getMessage();
         if (message == null) {
            message = e.toString();
         }
         say(text.append(message).toString());
      }
   }

   private void stopPlayback() {
      try {
         ExoPlayer exoPlayer = this.player;
         if (exoPlayer != null) {
            // The player is stopped and emptied but kept, so later plays reuse it without
            // initPlayer.
            exoPlayer.stop();
            this.player.clearMediaItems();
         }
      } catch (Throwable ignored) {
      }
      // The list highlight and the "current" label are reset together, so nothing is shown as
      // playing after a stop.
      this.currentIndex = -1;
      ArrayAdapter<StreamItem> arrayAdapter = this.adapter;
      if (arrayAdapter != null) {
         arrayAdapter.notifyDataSetChanged();
      }
      TextView textView = this.tvNow;
      if (textView != null) {
         textView.setText("当前：未选择");
         A11y.name(this.tvNow, "当前播放：未选择");
      }
   }

   private void pickFile() {
      try {
         // Opens a chooser for any openable content type. The result comes back through
         // onActivityResult with REQ_PICK_FILE.
         Intent intent = new Intent("android.intent.action.GET_CONTENT");
         intent.setType("*/*");
         intent.addCategory("android.intent.category.OPENABLE");
         startActivityForResult(Intent.createChooser(intent, "选择 m3u8 / 歌单文件"), REQ_PICK_FILE);
      } catch (Throwable e) {
         say("无法打开文件选择器：" + e.getMessage());
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      // Result code -1 is RESULT_OK. A cancelled pick or a missing data Uri is silently ignored.
      if (requestCode == REQ_PICK_FILE && resultCode == -1 && intent != null && intent.getData() != null) {
         final Uri data = intent.getData();
         say("正在解析本地歌单…（大文件需几秒）");
         // Parsing runs off the main thread because large files can take seconds. readAndList
         // posts back through ui for every UI change.
         new Thread(() -> readAndList(data), "hls-parse").start();
      }
   }

   private void readAndList(Uri uri) {
      final List list = new ArrayList();
      try {
         InputStream input = getContentResolver().openInputStream(uri);
         byte[] bytes = readAll(input);
         if (bytes == null || bytes.length == 0) {
            throw new Exception("文件为空");
         }
         // Fall back to GBK, then GB18030, when decoding produces replacement characters
         String text = new String(bytes, "UTF-8");
         // 65533 is U+FFFD, the replacement character. Its presence triggers the GBK retry, and if
         // GBK still yields one, the GB18030 retry.
         if (text.indexOf(65533) >= 0) {
            text = new String(bytes, "GBK");
         }
         if (text.indexOf(65533) >= 0) {
            text = new String(bytes, "GB18030");
         }
         // Splits on LF or CRLF. Each line is then trimmed, so a stray CR or spaces do not affect
         // the prefix tests.
         String[] lines = text.split("\\r?\\n");
         int unnamedCount = 0;
         String pendingName = null;
         for (String rawLine : lines) {
            String line = rawLine.trim();
            if (!line.isEmpty()) {
               if (line.startsWith("#")) {
                  // The prefix test on "#EXTINF:" ignores case. Other lines starting with # are
                  // skipped but do not clear a pending name.
                  if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                     // 44 is the comma. The title is whatever follows the first comma after the
                     // prefix. Example: "#EXTINF:180,Song A" gives the name "Song A".
                     int comma = line.indexOf(44, 8);
                     if (comma > 0) {
                        pendingName = line.substring(comma + 1).trim();
                     } else {
                        pendingName = null;
                     }
                  }
               } else if (line.startsWith("http://") || line.startsWith("https://") || line.startsWith("file://")) {
                  if (pendingName == null || pendingName.isEmpty()) {
                     unnamedCount++;
                     // Links without a title get a running number that counts only unnamed links.
                     // Example: the second untitled URL becomes "第 2 个地址".
                     pendingName = "第 " + unnamedCount + " 个地址";
                  }
                  list.add(new StreamItem(pendingName, line));
                  // The name is consumed by one link, so it cannot carry over to the next URL.
                  pendingName = null;
               }
            }
         }
         // The lists and the adapter are only touched on the main thread. An empty result keeps
         // the previous playlist intact.
         this.ui.post(() -> {
            if (list.isEmpty()) {
               say("未在该文件里找到 http(s) 直链；若它是标准 m3u8，可把地址粘贴到上方点播放");
               return;
            }
            this.allStreams.clear();
            this.allStreams.addAll(list);
            // Rebuilds the view with no filter. This shows every item and clears currentIndex,
            // although the filter box keeps whatever text it holds.
            applyFilter("");
            say("已完整解析 " + list.size() + " 条播放地址，点列表或用上一首/下一首切换");
         });
      } catch (Throwable e) {
         this.ui.post(() -> {
            StringBuilder text = new StringBuilder().append("读取文件失败：");
            String message = e.getMessage();
            if (message == null) {
               message = e.toString();
            }
            say(text.append(message).toString());
         });
      }
   }

   /**
    * Copies the stream in 16 KiB chunks until end of stream, and closes the stream even if a read
    * throws. A null stream becomes an exception with a readable message.
    */
   private static byte[] readAll(InputStream inputStream) throws Exception {
      if (inputStream == null) {
         throw new Exception("读不到文件内容");
      }
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[16384];
      try {
         while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
               break;
            }
            byteArrayOutputStream.write(buffer, 0, read);
         }
      } finally {
         try {
            inputStream.close();
         } catch (Throwable ignored) {
         }
      }
      return byteArrayOutputStream.toByteArray();
   }

   /**
    * Posts to ui, so it can be called from the parse thread or player callbacks. Any error while
    * updating the views is swallowed.
    */
   private void say(final String s) {
      this.ui.post(() -> {
         try {
            this.tvStatus.setText(s);
            A11y.name(this.tvStatus, s);
            this.tvStatus.announceForAccessibility(s);
            Toast.makeText(this, s, 0).show();
            // The "current" label is refreshed only for messages beginning with "正在播放", "上一首" or
            // "下一首", and only when currentIndex is valid. Changing those message prefixes changes
            // when the label updates.
            if ((s.startsWith("正在播放") || s.startsWith("上一首") || s.startsWith("下一首")) && this.currentIndex >= 0 && this.currentIndex < this.viewStreams.size()) {
               String str = "当前：" + (this.currentIndex + 1) + "/" + this.viewStreams.size() + "，" + this.viewStreams.get(this.currentIndex).name;
               this.tvNow.setText(str);
               A11y.name(this.tvNow, str);
            }
         } catch (Throwable ignored) {
         }
      });
   }

   /**
    * Converts milliseconds to whole minutes and seconds. Example: 125000 ms is 125 s, which gives
    * "2分5秒". Zero or negative input gives "未知".
    */
   private String fmt(long millis) {
      if (millis <= 0) {
         return "未知";
      }
      long seconds = millis / 1000;
      return (seconds / 60) + "分" + (seconds % 60) + "秒";
   }

   /**
    * Builds a button with a rounded background in the given colour, and gives it an accessibility
    * name equal to its label.
    */
   private Button btn(String str, int i) {
      Button button = new Button(this);
      button.setText(str);
      button.setAllCaps(false);
      button.setTextColor(-1);
      button.setTextSize(14.0f);
      A11y.name(button, str);
      GradientDrawable gradientDrawable = new GradientDrawable();
      gradientDrawable.setColor(i);
      gradientDrawable.setCornerRadius(dp(8));
      button.setBackground(gradientDrawable);
      return button;
   }

   /**
    * A TextView styled to look like the buttons, used for the volume label, which is also
    * clickable.
    */
   private TextView btnText(String str, int i) {
      TextView textView = new TextView(this);
      textView.setText(str);
      textView.setTextColor(-1);
      textView.setTextSize(14.0f);
      textView.setGravity(17);
      textView.setPadding(dp(8), dp(12), dp(8), dp(12));
      textView.setMinimumHeight(dp(46));
      A11y.name(textView, str);
      GradientDrawable gradientDrawable = new GradientDrawable();
      gradientDrawable.setColor(i);
      gradientDrawable.setCornerRadius(dp(8));
      textView.setBackground(gradientDrawable);
      return textView;
   }

   /**
    * Full width and wrap-content height, with the given top margin in pixels, so callers pass
    * values already converted by dp.
    */
   private LinearLayout.LayoutParams lpMatchTop(int i) {
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
      layoutParams.topMargin = i;
      return layoutParams;
   }

   /**
    * Scales by display density and rounds half up. Example: dp(14) at density 2.0 is 28 + 0.5 =
    * 28.5, truncated to 28.
    */
   private int dp(int i) {
      return (int) ((i * getResources().getDisplayMetrics().density) + 0.5f);
   }

   /**
    * The enhancer and the player are released in separate try blocks, so a failure in one does not
    * skip the other. Their fields are nulled after release.
    */
   @Override
   protected void onDestroy() {
      try {
         LoudnessEnhancer loudnessEnhancer = this.loudness;
         if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
            this.loudness = null;
         }
      } catch (Throwable ignored) {
      }
      try {
         ExoPlayer exoPlayer = this.player;
         if (exoPlayer != null) {
            exoPlayer.release();
            this.player = null;
         }
      } catch (Throwable ignored) {
      }
      super.onDestroy();
   }

   private static final class StreamItem {
      final String name;
      final String url;

      StreamItem(String str, String str2) {
         this.name = str;
         this.url = str2;
      }

      @Override
      public String toString() {
         return this.name;
      }
   }

   // ListView with a fixed height so it can be placed inside a ScrollView
   private static final class FixedHeightListView extends ListView {
      /**
       * Height in pixels, applied whenever the parent does not impose a height.
       */
      private final int fixedPx;

      FixedHeightListView(Context context, int i) {
         super(context);
         this.fixedPx = i;
      }

      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         // Mode 0 is UNSPECIFIED, which a ScrollView uses for its child. That mode is replaced by
         // an EXACTLY (1073741824) spec of fixedPx, so the list gets a bounded height and can
         // scroll on its own.
         int mode = View.MeasureSpec.getMode(heightMeasureSpec);
         if (mode == 0 || mode == 0) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.fixedPx, 1073741824);
         }
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
