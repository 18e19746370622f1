/*
 * Runs a dictation screen on the system SpeechRecognizer, with its whole layout built in code.
 * Each final result is added to a newline-joined buffer and shown in an editable field. Partial
 * results are previewed after that buffer without being saved to it. While the listening and
 * wantContinuous flags stay true, recognition restarts after a short delay following each final
 * result and most errors, and stopListen clears both flags to end the loop. An optional audio path
 * passed in the intent can be played through a MediaPlayer so its sound can be dictated. The field
 * text can be copied, saved as a timestamped txt file under external storage, or shared, and
 * onDestroy releases the recognizer and the player.
 */
package com.ixverix.dibeta;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 语音转文本：使用系统 SpeechRecognizer 识别麦克风语音，连续听写时结果累加，
 * 支持复制、清空、保存 txt、分享。无障碍：识别状态朗读。
 * 传入 EXTRA_PLAY_AUDIO 时可先「播放音频」外放，再点「开始听写」跟读得到文字。
 */
public class SpeechToTextActivity extends BaseActivity {

    /** extra key：塞一个本地文件路径进来，页面顶部会出现该音频的「播放/停止」开关。 */
    public static final String EXTRA_PLAY_AUDIO = "speech_play_audio_path";

    /**
     * startBtn's label and accessible name switch between the start and stop wording; statusView
     * is only changed through setStatus, which keeps its text and content description in step.
     */
    private TextView startBtn, statusView;      // 开始/停止、状态
    private EditText resultEdit;                 // 结果（可手动编辑）
    private SpeechRecognizer recognizer;
    /**
     * Becomes true in startListen and false in stopListen, in a startListen failure, or in
     * onError's non-retry branch; every delayed restart checks it again when it runs.
     */
    private boolean listening = false;           // 是否在听写
    /**
     * Only stopListen sets this false and only startListen sets it true, so after a stop, later
     * onResults or onError callbacks schedule no restart.
     */
    private boolean wantContinuous = true;       // 是否续识别
    /**
     * Holds only committed final results, so the field can differ from it because of a partial
     * preview or manual edits; the next append or partial result replaces the field with text
     * built from this buffer.
     */
    private StringBuilder accumulated = new StringBuilder(); // 已确认累加的全部句子
    /**
     * Matched in onRequestPermissionsResult to resume starting the dictation after the user
     * answers the prompt.
     */
    private static final int REQ_AUDIO_PERM = 7801;          // 录音权限请求码
    private String playAudioPath = null;         // 外部传入的可播放音频路径
    /**
     * Non-null while a player instance exists; it is released when stopped, before a new one is
     * made, and in onDestroy.
     */
    private MediaPlayer followPlayer = null;     // 跟读外放播放器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Can be null when the extra is missing; only the check below decides whether the play
        // controls appear.
        playAudioPath = getIntent().getStringExtra(EXTRA_PLAY_AUDIO);
        setActionBarTitle("语音转文本");
        LinearLayout c = getContentContainer();

        // 传入了可用的音频文件时，显示说明和「播放音频」开关
        if (!TextUtils.isEmpty(playAudioPath) && new File(playAudioPath).isFile()) {
            TextView playBadge = new TextView(this);
            playBadge.setText("已载入待转写音频：" + new File(playAudioPath).getName()
                    + "。点下方「播放音频」外放，同时点「开始听写」跟读，即可把声音转成文字。");
            playBadge.setTextSize(13);
            playBadge.setTextColor(accentColor());
            playBadge.setLineSpacing(dp(2), 1.0f);
            A11y.name(playBadge, "已载入待转写音频，点播放音频外放，同时点开始听写跟读转文字");
            c.addView(playBadge, margins(0, 0, 0, 8));
            TextView playBtn = btn("播放音频 / 停止", 0xFF7C3AED);
            playBtn.setOnClickListener(v -> toggleFollowPlay());
            c.addView(playBtn, margins(0, 0, 0, 10));
        }

        TextView intro = new TextView(this);
        intro.setText("对着手机说话，实时转成文字。请允许录音权限；连续听写会把每段话接在后面。");
        intro.setTextSize(14);
        intro.setTextColor(textSecColor());
        intro.setLineSpacing(dp(2), 1.0f);
        A11y.name(intro, "使用说明，对着手机说话实时转成文字，需要录音权限");
        c.addView(intro, margins(0, 0, 0, 10));

        statusView = new TextView(this);
        statusView.setText("状态：未开始");
        statusView.setTextSize(13);
        statusView.setTextColor(textSecColor());
        statusView.setContentDescription("识别状态，未开始");
        c.addView(statusView, margins(0, 0, 0, 10));

        // 开始/停止 + 清空
        LinearLayout br = new LinearLayout(this);
        br.setOrientation(LinearLayout.HORIZONTAL);
        startBtn = btn("开始听写", 0xFF0284C7);
        startBtn.setOnClickListener(v -> toggleListen());
        br.addView(startBtn, new LinearLayout.LayoutParams(0, dp(46), 1f));
        TextView clearBtn = btn("清空", 0xFF334155);
        clearBtn.setOnClickListener(v -> {
            // Both the buffer and the field are reset; clearing only the field would bring the old
            // text back with the next partial or final result.
            accumulated.setLength(0);
            resultEdit.setText("");
            toast("已清空");
        });
        br.addView(clearBtn, new LinearLayout.LayoutParams(0, dp(46), 1f));
        c.addView(br, margins(0, 0, 0, 10));

        // 结果（可编辑）
        resultEdit = new EditText(this);
        resultEdit.setHint("识别出的文字会出现在这里，也可以直接编辑");
        resultEdit.setHintTextColor(hintColor());
        resultEdit.setTextColor(textPriColor());
        resultEdit.setGravity(Gravity.TOP);
        resultEdit.setMinLines(8);
        resultEdit.setPadding(dp(12), dp(12), dp(12), dp(12));
        A11y.name(resultEdit, "识别结果，可编辑的文字内容");
        setViewBg(resultEdit, makeRoundBg(cardBgColor(), 10));
        c.addView(resultEdit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(220)));

        // 复制 / 保存 / 分享
        LinearLayout ar = new LinearLayout(this);
        ar.setOrientation(LinearLayout.HORIZONTAL);
        TextView copyBtn = btn("复制", 0xFF1E3A5F);
        copyBtn.setOnClickListener(v -> { copy(resultEdit.getText().toString()); toast("已复制"); });
        ar.addView(copyBtn, new LinearLayout.LayoutParams(0, dp(46), 1f));
        TextView saveBtn = btn("保存 txt", 0xFF1E3A5F);
        saveBtn.setOnClickListener(v -> saveTxt());
        ar.addView(saveBtn, new LinearLayout.LayoutParams(0, dp(46), 1f));
        TextView shareBtn = btn("分享", 0xFF1E3A5F);
        shareBtn.setOnClickListener(v -> shareText());
        ar.addView(shareBtn, new LinearLayout.LayoutParams(0, dp(46), 1f));
        c.addView(ar, margins(0, 10, 0, 0));

        // 小提示
        TextView tip = new TextView(this);
        tip.setText("小提示：想给短视频或音频转文字，可先在「视频工具 → 增大音量/视频转音频」把声音调清楚，外放后回到这里听写；识别由设备系统语音引擎完成，不同设备准确率会有差异。");
        tip.setTextSize(12);
        tip.setTextColor(textTerColor());
        tip.setLineSpacing(dp(2), 1.0f);
        A11y.name(tip, "提示，短视频音频转文字请外放后听写，识别由系统引擎完成");
        c.addView(tip, margins(0, 16, 0, 0));

        // Runs after startBtn exists because it may disable the button when the device has no
        // recognition engine.
        checkAvailable();
    }

    /** 检查设备是否可用语音识别 */
    private void checkAvailable() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            setStatus("状态：当前设备没有可用的系统语音识别引擎，无法使用听写", "识别状态，当前设备没有可用的系统语音识别引擎");
            startBtn.setEnabled(false);
        } else {
            setStatus("状态：就绪，点开始听写", "识别状态，就绪");
        }
    }

    /** 开始/停止切换 */
    private void toggleListen() {
        // A second tap while listening stops the dictation. On API 23 and above, a missing
        // permission triggers a request instead, and startListen then runs from
        // onRequestPermissionsResult.
        if (listening) {
            stopListen();
            return;
        }
        // 录音权限检查
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO_PERM);
            return;
        }
        startListen();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_AUDIO_PERM) {
            // grantResults can be empty if the request is cancelled; only the first entry is
            // checked because a single permission was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListen();
            } else {
                toast("需要录音权限才能听写");
            }
        }
    }

    /** 启动听写：续识别，结果累加 */
    private void startListen() {
        try {
            // The recognizer is created once and reused for every later start and restart, with
            // the listener field attached.
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(this);
                recognizer.setRecognitionListener(listener);
            }
            // The flags are set before startListening so callbacks arriving from this session see
            // listening as true; if any step throws, the catch puts the button and status back in
            // the idle state.
            wantContinuous = true;
            listening = true;
            startBtn.setText("停止听写");
            A11y.name(startBtn, "停止听写 按钮");
            setStatus("状态：正在听，请说话…", "识别状态，正在聆听，请说话");
            recognizer.startListening(recognizerIntent());
        } catch (Exception e) {
            listening = false;
            startBtn.setText("开始听写");
            A11y.name(startBtn, "开始听写 按钮");
            setStatus("状态：启动失败 " + e.getMessage(), "识别状态，启动失败");
        }
    }

    /** 停止听写 */
    private void stopListen() {
        // The flags are cleared before stopListening so the final callbacks of this session do not
        // schedule a restart, and any pending delayed restart sees listening as false and does
        // nothing.
        wantContinuous = false;
        listening = false;
        if (startBtn != null) {
            startBtn.setText("开始听写");
            A11y.name(startBtn, "开始听写 按钮");
        }
        setStatus("状态：已停止", "识别状态，已停止");
        try {
            if (recognizer != null) recognizer.stopListening();
        } catch (Exception ignored) {
        }
    }

    /** 构建识别 Intent */
    private Intent recognizerIntent() {
        // Uses a free-form model with the zh-CN language tag, allows online recognition, turns on
        // partial results and asks for one candidate, which matches onResults reading only index
        // 0.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        return i;
    }

    /** 重新启动一次识别（用于持续听写，静默重启） */
    private void restartQuietly() {
        // Called only from delayed callbacks; if startListening throws, stopListen resets the
        // flags, the button and the status so the user can start again.
        try {
            if (recognizer != null) {
                recognizer.startListening(recognizerIntent());
            }
        } catch (Exception e) {
            // 失败就停下来，交给用户手动再点
            stopListen();
        }
    }

    /** 持续听写：上一段结束后自动接着听下一段 */
    private void continueIfNeeded() {
        // The check runs when the restart is scheduled, and listening is checked again when it
        // runs. postDelayed on the button runs restartQuietly on the UI thread 200 ms after a final result.
        if (wantContinuous && listening) {
            startBtn.postDelayed(() -> { if (listening) restartQuietly(); }, 200);
        }
    }

    /** 把一段识别文字累加进主框 */
    private void appendText(String text) {
        // Null or empty text is skipped, and a newline goes only between entries; for example, a
        // buffer holding "你好" plus the text " 世界 " gives "你好\n世界".
        if (TextUtils.isEmpty(text)) return;
        if (accumulated.length() > 0) accumulated.append('\n');
        accumulated.append(text.trim());
        resultEdit.setText(accumulated.toString());
        // Moves the cursor to the end so the newest text stays in view after setText.
        resultEdit.setSelection(resultEdit.getText().length());
    }

    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) { }
        @Override public void onBeginningOfSpeech() {
            setStatus("状态：听到你在说话…", "识别状态，正在听你说话");
        }
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onBufferReceived(byte[] buffer) { }
        @Override public void onEndOfSpeech() {
            setStatus("状态：这句说完了，正在识别…", "识别状态，正在识别");
        }

        @Override
        public void onError(int error) {
            String msg = describeError(error);
            // 持续模式下，除缺少录音权限外的错误都延时静默重启；否则停下并提示
            if (wantContinuous && (error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)) {
                setStatus("状态：" + msg + "，继续听…", "识别状态，" + msg + "，继续聆听");
                startBtn.postDelayed(() -> { if (listening) restartQuietly(); }, 500);
            } else {
                // Reached after a stop or on a permission error; the button and status return to
                // idle, and wantContinuous is left unchanged.
                listening = false;
                startBtn.setText("开始听写");
                A11y.name(startBtn, "开始听写 按钮");
                setStatus("状态：" + msg, "识别状态，" + msg);
            }
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // A null or empty result list adds no text, but continueIfNeeded still runs so
            // continuous dictation keeps going.
            if (list != null && !list.isEmpty()) {
                appendText(list.get(0));
            }
            continueIfNeeded();
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            // 实时预览：把临时结果显示在已累加内容后面，但不写进 accumulated
            ArrayList<String> list = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (list != null && !list.isEmpty()) {
                String base = accumulated.toString();
                String temp = list.get(0);
                // Adds a newline only when both parts are non-empty; for example, a buffer "你好"
                // with the partial "世界" shows "你好\n世界", and an empty buffer shows just "世界". The
                // next final result replaces this preview through appendText.
                resultEdit.setText(base + ((!base.isEmpty() && !temp.isEmpty()) ? "\n" : "") + temp);
                resultEdit.setSelection(resultEdit.getText().length());
            }
        }

        @Override public void onEvent(int eventType, Bundle params) { }
    };

    /**
     * Turns SpeechRecognizer error codes into status text; any code not listed shows its number,
     * for example "识别出错(99)".
     */
    private String describeError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO: return "录音出错";
            case SpeechRecognizer.ERROR_CLIENT: return "识别客户端出错";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "没有录音权限";
            case SpeechRecognizer.ERROR_NETWORK: return "网络异常";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "网络超时";
            case SpeechRecognizer.ERROR_NO_MATCH: return "没听清，再说一次";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "没检测到说话";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "识别引擎忙";
            case SpeechRecognizer.ERROR_SERVER: return "识别服务暂不可用";
            default: return "识别出错(" + error + ")";
        }
    }

    private void setStatus(String text, String desc) {
        // The null check lets this run safely before the status view has been built.
        if (statusView != null) {
            statusView.setText(text);
            statusView.setContentDescription(desc);
        }
    }

    // ==== 工具方法 ====

    private void copy(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip holds the full field text, including manual edits, under the label
            // "transcript".
            cm.setPrimaryClip(ClipData.newPlainText("transcript", text));
        } catch (Exception e) {
            toast("复制失败：" + e.getMessage());
        }
    }

    /** 把当前内容保存为 txt 到 示例导出/语音转文字 */
    private void saveTxt() {
        // Saves the trimmed field text rather than the buffer, so manual edits are included;
        // whitespace-only text counts as empty.
        String content = resultEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            toast("还没有文字可保存");
            return;
        }
        try {
            // If the directory cannot be created, the FileWriter below throws and the catch shows
            // the error in a toast.
            File dir = new File(Environment.getExternalStorageDirectory(), "示例导出/语音转文字");
            if (!dir.exists()) dir.mkdirs();
            // The name has one-second resolution, so two saves in the same second use the same
            // file, and the second save overwrites the first because append is false.
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
            File out = new File(dir, "语音转文字_" + ts + ".txt");
            FileWriter fw = new FileWriter(out, false);
            // The finally block closes the writer even when write throws, and the exception still
            // reaches the outer catch.
            try {
                fw.write(content);
            } finally {
                fw.close();
            }
            toast("已保存：" + out.getAbsolutePath());
        } catch (Exception e) {
            toast("保存失败：" + e.getMessage());
        }
    }

    /** 系统分享 */
    private void shareText() {
        // Like saveTxt, this shares the trimmed field text, and whitespace-only content is
        // refused.
        String content = resultEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            toast("还没有文字可分享");
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, content);
            startActivity(Intent.createChooser(i, "分享转写文字"));
        } catch (Exception e) {
            toast("分享失败：" + e.getMessage());
        }
    }

    /** 跟读外放：播放传入的音频，用户同时点开始听写跟读得到文字。 */
    private void toggleFollowPlay() {
        try {
            // The player stops only while it is playing. After the audio ends, isPlaying is false,
            // so the next tap releases the old player and plays again from the start instead of
            // stopping.
            if (followPlayer != null && followPlayer.isPlaying()) {
                followPlayer.stop();
                followPlayer.release();
                followPlayer = null;
                toast("已停止音频");
                return;
            }
            if (followPlayer != null) { try { followPlayer.release(); } catch (Exception ignored) { } }
            followPlayer = new MediaPlayer();
            followPlayer.setDataSource(playAudioPath);
            // prepare runs synchronously on the UI thread before start, and a bad path or format
            // ends up in the catch toast.
            followPlayer.prepare();
            followPlayer.setVolume(1.0f, 1.0f);
            followPlayer.start();
            toast("正在外放，请同时点开始听写跟读");
        } catch (Exception e) {
            toast("播放失败：" + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Separate try blocks make sure a failure while destroying the recognizer does not skip
        // releasing the player; super.onDestroy runs last.
        try {
            if (recognizer != null) {
                recognizer.destroy();
                recognizer = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (followPlayer != null) {
                try { followPlayer.stop(); } catch (Exception ignored) { }
                followPlayer.release();
                followPlayer = null;
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Builds a clickable, focusable white-text label on a rounded colored background with a 44 dp
     * minimum height; its accessible name adds the suffix " 按钮", and startListen and stopListen
     * rename startBtn in the same pattern.
     */
    private TextView btn(String text, int color) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextSize(14);
        b.setTextColor(0xFFFFFFFF);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(8), dp(10), dp(8), dp(10));
        b.setClickable(true); b.setFocusable(true);
        b.setMinHeight(dp(44));
        setViewBg(b, makeRoundBg(color, 10));
        A11y.name(b, text + " 按钮");
        return b;
    }

    /**
     * Margins are given in dp and converted by dp(); the width matches the parent and the height
     * wraps the content.
     */
    private LinearLayout.LayoutParams margins(int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = dp(l); p.topMargin = dp(t); p.rightMargin = dp(r); p.bottomMargin = dp(b);
        return p;
    }
}
