/*
 * Lets the user pick an image with the system document picker and then do one of two things:
 * overlay a text or logo watermark at one of nine grid positions, or crop, blur, mosaic or
 * solid-fill a region dragged on the image. buildUi builds every view in code once, and setMode
 * switches which panel and preview are visible, while the pick, apply and result controls serve
 * both modes. onApply reads the mode, sliders and selections, runs the matching
 * WatermarkBitmapUtils call on a worker thread, and posts the output back through handler into
 * resultBitmap, which save and share then use. runningJobs counts worker threads so that onDestroy
 * can tell whether the bitmaps are still in use.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 水印工具
 *
 * 两大模式：
 * 1. 【增加水印】：选择本地图片 + 选择本地 Logo/手动输入文字，叠加到图片上，可保存到系统相册或分享。
 * 2. 【去除水印】：手机端无法真正"无痕还原"被覆盖的水印，所以这里的做法是：
 *    - 让用户在图片上框选一个水印区域；
 *    - 提供"裁剪 / 模糊 / 马赛克 / 色块覆盖"四种弱化处理。
 *
 * 按钮使用 {@link GlassPanel} 的玻璃背景实现。
 */
public class WatermarkActivity extends BaseActivity {

    /**
     * Request codes passed to pickImage and compared in onActivityResult to decide whether the
     * decoded bitmap becomes the source image or the logo.
     */
    private static final int REQ_PICK_SOURCE = 1001;
    private static final int REQ_PICK_LOGO = 1002;

    /**
     * Values for mode: setMode writes the field and onApply branches on it to choose between the
     * add and remove pipelines.
     */
    private static final int MODE_ADD = 0;
    private static final int MODE_REMOVE = 1;

    private int mode = MODE_ADD;

    // 增加水印子项
    private int selectedPosition = 8;
    /**
     * True sends onApply down the text branch, false down the logo branch; only the two type
     * buttons change it, and refreshModeToggle mirrors it into button states and field visibility.
     */
    private boolean useTextMode = true;
    /**
     * Decoded by decodeUri with a power-of-two sample factor chosen so that the long side divided
     * by that factor is at most 1600, so it can be smaller than the picked file.
     */
    private Bitmap sourceBitmap;
    private Bitmap logoBitmap;
    /**
     * Written only inside the callback posted from onApply's worker; onSave and onShare do nothing
     * while it is null.
     */
    private Bitmap resultBitmap;
    // Background jobs that may still be reading the bitmaps.
    private final AtomicInteger runningJobs = new AtomicInteger(0);

    // 去除水印子项
    private Rect selectedRegion;
    /**
     * Index into opButtons that uses the same numbering as the OP_ constants below; the default of
     * 1 is OP_BLUR.
     */
    private int selectedOp = 1; // 默认模糊
    /**
     * These values must match the order of the labels in buildRemovePanel, because a button's
     * array index is stored directly as selectedOp.
     */
    private static final int OP_CROP = 0;
    private static final int OP_BLUR = 1;
    private static final int OP_MOSAIC = 2;
    private static final int OP_SOLID = 3;

    // UI
    private LinearLayout addPanel;
    private LinearLayout removePanel;
    private Button btnModeAdd;
    private Button btnModeRemove;
    private Button btnModeText;
    private Button btnModeImage;
    private TextView tvExplain;
    private ImageView ivPreview;
    private EditText etWatermarkText;
    private Button btnPickLogo;
    private TextView tvLogoHint;
    private SeekBar sbOpacity;
    private TextView tvOpacityValue;
    private LinearLayout positionGrid;
    private RegionSelectView regionView;
    /**
     * Filled by buildRemovePanel in OP_ order; refreshOpButtons highlights the entry whose index
     * equals selectedOp.
     */
    private Button[] opButtons;
    private SeekBar sbIntensity;
    private TextView tvIntensityValue;
    private Button btnApply;
    private LinearLayout resultPanel;
    private ImageView ivResult;
    private Button btnSave;
    private Button btnShare;
    private Button btnReset;
    /**
     * Indeterminate spinner that is visible while an apply or save worker is running.
     */
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("水印工具");
        CrashHandler.logPage("WatermarkActivity");
        // All views are created in code here, and nothing is inflated from a layout resource.
        buildUi();
    }

    // =========================================================
    // 构建页面
    // =========================================================
    private void buildUi() {
        LinearLayout content = getContentContainer();
        // Without a container the method returns before any view field is assigned, so the page
        // stays empty.
        if (content == null) return;
        // Clearing existing children first means a repeated call rebuilds the page instead of
        // stacking a second copy.
        content.removeAllViews();

        tvExplain = new TextView(this);
        tvExplain.setTextSize(13);
        tvExplain.setTextColor(textSecColor());
        tvExplain.setLineSpacing(dp(2), 1f);
        tvExplain.setPadding(0, 0, 0, dp(12));
        content.addView(tvExplain, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 模式切换
        LinearLayout modeRow = new LinearLayout(this);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        modeRow.setPadding(0, 0, 0, dp(12));
        // Zero width with weight 1 splits the row evenly between the two mode buttons, and only
        // the first button gets a right margin, which forms the gap between them.
        LinearLayout.LayoutParams modeLp =
                new LinearLayout.LayoutParams(0, dp(48), 1);
        modeLp.setMargins(0, 0, dp(8), 0);
        btnModeAdd = makeGlassButton("增加水印", false);
        btnModeAdd.setOnClickListener(v -> setMode(MODE_ADD));
        modeRow.addView(btnModeAdd, modeLp);
        LinearLayout.LayoutParams modeLp2 =
                new LinearLayout.LayoutParams(0, dp(48), 1);
        btnModeRemove = makeGlassButton("去除水印", false);
        btnModeRemove.setOnClickListener(v -> setMode(MODE_REMOVE));
        modeRow.addView(btnModeRemove, modeLp2);
        content.addView(modeRow);

        // 原图选择按钮（两个模式共用）
        btnPickSource = makeGlassAccentButton("选择本地图片");
        btnPickSource.setContentDescription("从相册选择要处理的图片");
        btnPickSource.setOnClickListener(v -> pickImage(REQ_PICK_SOURCE));
        LinearLayout.LayoutParams pickLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        pickLp.bottomMargin = dp(12);
        content.addView(btnPickSource, pickLp);

        // 增加水印面板
        addPanel = new LinearLayout(this);
        addPanel.setOrientation(LinearLayout.VERTICAL);
        content.addView(addPanel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // buildAddPanel ends by calling refreshModeToggle, which relies on the text field, logo
        // button and hint that it creates earlier in the same method.
        buildAddPanel(addPanel);

        // 去除水印面板
        removePanel = new LinearLayout(this);
        removePanel.setOrientation(LinearLayout.VERTICAL);
        content.addView(removePanel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buildRemovePanel(removePanel);

        // 预览区域
        ivPreview = new ImageView(this);
        ivPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivPreview.setAdjustViewBounds(true);
        ivPreview.setMinimumHeight(dp(200));
        ivPreview.setContentDescription("原图预览");
        LinearLayout.LayoutParams pvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(240));
        pvLp.bottomMargin = dp(12);
        content.addView(ivPreview, pvLp);

        // 区域选择视图
        regionView = new RegionSelectView(this);
        regionView.setMinimumHeight(dp(240));
        // The region reported by RegionSelectView is stored unchanged and later passed straight to
        // the WatermarkBitmapUtils calls in onApply; its width and height are read out as pixels.
        regionView.setOnRegionListener(region -> {
            selectedRegion = region;
            announceForAccessibilitySafe("已框选区域，宽 "
                    + region.width() + " 像素，高 " + region.height() + " 像素");
        });
        LinearLayout.LayoutParams rvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(240));
        rvLp.bottomMargin = dp(12);
        content.addView(regionView, rvLp);

        // 应用按钮
        btnApply = makeGlassAccentButton("应用处理");
        btnApply.setContentDescription("按当前设置处理图片");
        btnApply.setOnClickListener(v -> onApply());
        LinearLayout.LayoutParams apLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        apLp.bottomMargin = dp(12);
        content.addView(btnApply, apLp);

        // 进度条
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        progress.setIndeterminate(true);
        LinearLayout.LayoutParams pgLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pgLp.gravity = Gravity.CENTER_HORIZONTAL;
        pgLp.bottomMargin = dp(8);
        content.addView(progress, pgLp);

        // 结果区
        resultPanel = new LinearLayout(this);
        resultPanel.setOrientation(LinearLayout.VERTICAL);
        // The result area stays hidden until a job succeeds or a new source image is picked.
        resultPanel.setVisibility(View.GONE);
        content.addView(resultPanel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buildResultPanel(resultPanel);

        // Must come last because setMode touches both panels, ivPreview, regionView, tvExplain and
        // both mode buttons, all of which are created above; calling it earlier would reach null
        // fields.
        setMode(MODE_ADD);
    }

    // =========================================================
    // 增加水印面板
    // =========================================================
    private void buildAddPanel(LinearLayout panel) {
        LinearLayout typeRow = new LinearLayout(this);
        typeRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams tLp1 =
                new LinearLayout.LayoutParams(0, dp(44), 1);
        tLp1.setMargins(0, 0, dp(6), 0);
        // Created in the selected style because useTextMode starts true; the logo button starts
        // unselected for the same reason.
        btnModeText = makeGlassButton("文字水印", true);
        btnModeText.setOnClickListener(v -> {
            useTextMode = true;
            refreshModeToggle();
        });
        typeRow.addView(btnModeText, tLp1);
        LinearLayout.LayoutParams tLp2 =
                new LinearLayout.LayoutParams(0, dp(44), 1);
        tLp2.setMargins(dp(6), 0, 0, 0);
        btnModeImage = makeGlassButton("图片水印", false);
        btnModeImage.setOnClickListener(v -> {
            useTextMode = false;
            refreshModeToggle();
        });
        typeRow.addView(btnModeImage, tLp2);
        panel.addView(typeRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 文字输入
        etWatermarkText = new EditText(this);
        etWatermarkText.setHint("输入水印文字，例如：© 月明导出");
        etWatermarkText.setTextColor(textPriColor());
        etWatermarkText.setHintTextColor(hintColor());
        etWatermarkText.setSingleLine(true);
        etWatermarkText.setMinHeight(dp(48));
        setViewBg(etWatermarkText, GlassPanel.panelSoft(this, 14));
        LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        eLp.topMargin = dp(8);
        panel.addView(etWatermarkText, eLp);

        // 选择Logo
        btnPickLogo = makeGlassButton("选择 Logo 图片", false);
        btnPickLogo.setContentDescription("选择作为水印的 Logo 图片");
        btnPickLogo.setOnClickListener(v -> pickImage(REQ_PICK_LOGO));
        LinearLayout.LayoutParams lgLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        lgLp.topMargin = dp(8);
        panel.addView(btnPickLogo, lgLp);

        tvLogoHint = new TextView(this);
        tvLogoHint.setTextSize(12);
        tvLogoHint.setTextColor(textSecColor());
        tvLogoHint.setPadding(0, dp(4), 0, dp(8));
        panel.addView(tvLogoHint);
        // Runs once the text field, logo button and hint exist, so the initial visibility matches
        // the default text mode: the text field is shown and the logo picker and hint are hidden.
        refreshModeToggle();

        // 不透明度
        TextView opLabel = new TextView(this);
        opLabel.setText("水印透明度");
        opLabel.setTextColor(textPriColor());
        opLabel.setTextSize(14);
        opLabel.setPadding(0, dp(8), 0, dp(4));
        panel.addView(opLabel);
        // The range 0–100 is read by onApply as a fraction, so the default of 60 becomes an
        // opacity of 0.6f.
        sbOpacity = new SeekBar(this);
        sbOpacity.setMax(100);
        sbOpacity.setProgress(60);
        sbOpacity.setContentDescription("水印透明度滑块，当前 60%");
        sbOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // tvOpacityValue is created after this listener is attached, so the guard keeps
                // any callback that fires before then from failing.
                if (tvOpacityValue != null) tvOpacityValue.setText(p + "%");
                s.setContentDescription("水印透明度滑块，当前 " + p + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                s.announceForAccessibility("水印透明度 " + s.getProgress() + "%");
            }
        });
        panel.addView(sbOpacity, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tvOpacityValue = new TextView(this);
        tvOpacityValue.setText("60%");
        tvOpacityValue.setTextColor(textSecColor());
        tvOpacityValue.setTextSize(12);
        tvOpacityValue.setPadding(0, 0, 0, dp(8));
        panel.addView(tvOpacityValue);

        // 位置选择 9 宫格
        TextView posLabel = new TextView(this);
        posLabel.setText("水印位置");
        posLabel.setTextColor(textPriColor());
        posLabel.setTextSize(14);
        posLabel.setPadding(0, dp(4), 0, dp(4));
        panel.addView(posLabel);

        positionGrid = new LinearLayout(this);
        positionGrid.setOrientation(LinearLayout.VERTICAL);
        // The labels are in row-major order, so index = row * 3 + col: 0 is top-left, 4 is centre
        // and 8 is bottom-right, which matches the default selectedPosition of 8. The index is
        // passed as-is to WatermarkBitmapUtils.
        String[] labels = {"左上", "上中", "右上", "左中", "正中", "右中", "左下", "下中", "右下"};
        for (int row = 0; row < 3; row++) {
            LinearLayout rowL = new LinearLayout(this);
            rowL.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < 3; col++) {
                // Copied into a final local so each click lambda captures its own cell index
                // rather than the loop variable.
                final int idx = row * 3 + col;
                // Only the cell whose index equals selectedPosition starts with the accent
                // background.
                Button b = makeGlassButton(labels[idx], idx == selectedPosition);
                b.setContentDescription("水印位置：" + labels[idx]);
                b.setOnClickListener(v -> {
                    selectedPosition = idx;
                    refreshPositionGrid();
                    announceForAccessibilitySafe("水印位置已选 " + labels[idx]);
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, dp(44), 1);
                lp.setMargins(dp(3), dp(3), dp(3), dp(3));
                rowL.addView(b, lp);
            }
            positionGrid.addView(rowL, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        panel.addView(positionGrid);
    }

    // =========================================================
    // 去除水印面板
    // =========================================================
    private void buildRemovePanel(LinearLayout panel) {
        TextView tip = new TextView(this);
        tip.setText("说明：手机端无法无痕还原被覆盖的水印。这里仅提供“裁剪 / 模糊 / 马赛克 / 色块”四种弱化处理，由您框选水印位置后将其模糊或遮挡。处理结果可能仍可见痕迹，请合理使用。");
        tip.setTextSize(13);
        tip.setTextColor(0xFFFFB454);
        tip.setLineSpacing(dp(2), 1f);
        tip.setPadding(0, 0, 0, dp(10));
        panel.addView(tip);

        TextView opLabel = new TextView(this);
        opLabel.setText("处理方式");
        opLabel.setTextColor(textPriColor());
        opLabel.setTextSize(14);
        panel.addView(opLabel);

        LinearLayout opRow = new LinearLayout(this);
        opRow.setOrientation(LinearLayout.HORIZONTAL);
        // The order here fixes which operation each button triggers: index 0 is crop, 1 blur, 2
        // mosaic and 3 solid cover, matching the OP_ constants.
        String[] labels = {"裁剪", "模糊覆盖", "马赛克", "色块覆盖"};
        opButtons = new Button[labels.length];
        for (int i = 0; i < labels.length; i++) {
            opButtons[i] = makeGlassButton(labels[i], i == selectedOp);
            opButtons[i].setContentDescription("处理方式：" + labels[i]);
            final int idx = i;
            opButtons[i].setOnClickListener(v -> {
                selectedOp = idx;
                refreshOpButtons();
                announceForAccessibilitySafe("处理方式已选 " + labels[idx]);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, dp(44), 1);
            lp.setMargins(dp(3), dp(4), dp(3), dp(4));
            opRow.addView(opButtons[i], lp);
        }
        panel.addView(opRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView intLabel = new TextView(this);
        intLabel.setText("强度");
        intLabel.setTextColor(textPriColor());
        intLabel.setTextSize(14);
        panel.addView(intLabel);
        sbIntensity = new SeekBar(this);
        // The range is 0–40, but onApply raises any value below 4 to 4, so settings 0 through 4
        // all give radius 4, while the default of 16 gives 16.
        sbIntensity.setMax(40);
        sbIntensity.setProgress(16);
        sbIntensity.setContentDescription("强度滑块，当前 16");
        sbIntensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Same guard as the opacity slider: the value label is created after the listener
                // is attached.
                if (tvIntensityValue != null) tvIntensityValue.setText(String.valueOf(p));
                s.setContentDescription("强度滑块，当前 " + p);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                s.announceForAccessibility("强度 " + s.getProgress());
            }
        });
        panel.addView(sbIntensity);
        tvIntensityValue = new TextView(this);
        tvIntensityValue.setText("16");
        tvIntensityValue.setTextColor(textSecColor());
        tvIntensityValue.setTextSize(12);
        tvIntensityValue.setPadding(0, 0, 0, dp(8));
        panel.addView(tvIntensityValue);
    }

    // =========================================================
    // 结果面板
    // =========================================================
    private Button btnPickSource;

    /**
     * Builds the result preview plus save, share and reset buttons; save and share act on
     * resultBitmap, and reset clears every picked and produced image.
     */
    private void buildResultPanel(LinearLayout panel) {
        TextView title = new TextView(this);
        title.setText("处理结果预览");
        title.setTextColor(textPriColor());
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, dp(8), 0, dp(8));
        panel.addView(title);

        ivResult = new ImageView(this);
        ivResult.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivResult.setAdjustViewBounds(true);
        ivResult.setMinimumHeight(dp(220));
        ivResult.setContentDescription("处理后的图片预览");
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(240));
        rLp.bottomMargin = dp(12);
        panel.addView(ivResult, rLp);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);

        btnSave = makeGlassAccentButton("保存到相册");
        btnSave.setContentDescription("把结果图片保存到系统相册");
        btnSave.setOnClickListener(v -> onSave());
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
                0, dp(48), 1);
        sLp.setMargins(0, 0, dp(6), 0);
        btnRow.addView(btnSave, sLp);

        btnShare = makeGlassButton("分享", false);
        btnShare.setContentDescription("分享结果图片给其他应用");
        btnShare.setOnClickListener(v -> onShare());
        LinearLayout.LayoutParams shLp = new LinearLayout.LayoutParams(
                0, dp(48), 1);
        shLp.setMargins(dp(6), 0, 0, 0);
        btnRow.addView(btnShare, shLp);

        panel.addView(btnRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        btnReset = makeGlassButton("重新处理", false);
        btnReset.setContentDescription("清空当前结果，重新选择图片");
        btnReset.setOnClickListener(v -> resetAll());
        LinearLayout.LayoutParams rsLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(44));
        rsLp.topMargin = dp(8);
        panel.addView(btnReset, rsLp);
    }

    // =========================================================
    // 模式切换
    // =========================================================
    private void setMode(int m) {
        // Only visibility and button styles change here; picked bitmaps, the region and any shown
        // result are kept across mode switches.
        mode = m;
        boolean isAdd = (m == MODE_ADD);
        addPanel.setVisibility(isAdd ? View.VISIBLE : View.GONE);
        removePanel.setVisibility(isAdd ? View.GONE : View.VISIBLE);
        // In add mode the plain preview shows the source, and in remove mode the region selector
        // takes its place so the user can drag a box.
        ivPreview.setVisibility(isAdd ? View.VISIBLE : View.GONE);
        regionView.setVisibility(isAdd ? View.GONE : View.VISIBLE);
        applyButtonState(btnModeAdd, isAdd);
        applyButtonState(btnModeRemove, !isAdd);
        if (isAdd) {
            tvExplain.setText("增加水印：选择本地图片，叠加文字或 Logo 水印，导出到系统相册。");
        } else {
            tvExplain.setText("去除水印：在下方图片上按住拖动框选水印区域，再选择弱化处理方式。手机端无法无痕还原，仅做模糊/遮挡/裁剪。");
        }
    }

    /**
     * Keeps the two type buttons and the text-versus-logo inputs consistent with useTextMode; call
     * it after every change to that flag.
     */
    private void refreshModeToggle() {
        applyButtonState(btnModeText, useTextMode);
        applyButtonState(btnModeImage, !useTextMode);
        etWatermarkText.setVisibility(useTextMode ? View.VISIBLE : View.GONE);
        btnPickLogo.setVisibility(useTextMode ? View.GONE : View.VISIBLE);
        tvLogoHint.setVisibility(useTextMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Walks the grid rows and recomputes each cell's index as i * 3 + j, which reproduces row * 3
     * + col from buildAddPanel; the highlight only lines up while every row holds exactly three
     * buttons. Children that are not rows or buttons are skipped.
     */
    private void refreshPositionGrid() {
        for (int i = 0; i < positionGrid.getChildCount(); i++) {
            View row = positionGrid.getChildAt(i);
            if (!(row instanceof LinearLayout)) continue;
            LinearLayout r = (LinearLayout) row;
            for (int j = 0; j < r.getChildCount(); j++) {
                View c = r.getChildAt(j);
                if (!(c instanceof Button)) continue;
                applyButtonState((Button) c, (i * 3 + j) == selectedPosition);
            }
        }
    }

    private void refreshOpButtons() {
        for (int i = 0; i < opButtons.length; i++) {
            applyButtonState(opButtons[i], i == selectedOp);
        }
    }

    /**
     * Sets the selected state and swaps between the accent and soft glass backgrounds; the null
     * check lets it run before a button has been created.
     */
    private void applyButtonState(Button b, boolean active) {
        if (b == null) return;
        b.setSelected(active);
        setViewBg(b, active ? GlassPanel.accentButton(this, GlassPanel.RADIUS_BUTTON) : GlassPanel.panelSoft(this, GlassPanel.RADIUS_BUTTON));
    }

    /**
     * Plain glass button whose starting background depends on selected; later changes go through
     * applyButtonState.
     */
    private Button makeGlassButton(String text, boolean selected) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        // setMinHeight on TextView and setMinimumHeight on View are separate minimums, so both are
        // set to make the 48dp floor hold.
        b.setMinHeight(dp(48));
        b.setMinimumHeight(dp(48));
        b.setTextColor(textPriColor());
        setViewBg(b, selected ? GlassPanel.accentButton(this, GlassPanel.RADIUS_BUTTON)
                : GlassPanel.panelSoft(this, GlassPanel.RADIUS_BUTTON));
        // Removing the state list animator drops the default press elevation animation, so only
        // the glass background shows.
        b.setStateListAnimator(null);
        return b;
    }

    /**
     * Always uses the accent background with white text, and nothing in this class switches it
     * back to the soft style.
     */
    private Button makeGlassAccentButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setMinHeight(dp(48));
        b.setMinimumHeight(dp(48));
        b.setTextColor(0xFFFFFFFF);
        setViewBg(b, GlassPanel.accentButton(this, GlassPanel.RADIUS_BUTTON));
        b.setStateListAnimator(null);
        return b;
    }

    // =========================================================
    // 选择图片
    // =========================================================
    private void pickImage(int requestCode) {
        // ACTION_OPEN_DOCUMENT returns a document URI, and the persistable flag is what allows
        // onActivityResult to attempt takePersistableUriPermission.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // If no picker can be launched, the user gets a toast and the error is logged instead of
        // the page crashing.
        try {
            startActivityForResult(Intent.createChooser(intent, "选择图片"), requestCode);
        } catch (Exception e) {
            toast("无法打开相册选择器");
            CrashHandler.logError("Watermark", "打开相册失败", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI leaves the current bitmaps and views
        // untouched.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            try {
                // The persistable grant is optional: if it fails, decoding still proceeds using
                // the temporary read grant from the result.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignore) {}
            // The same 1600-pixel long-side limit applies to both the source image and the logo.
            Bitmap bmp = decodeUri(uri, 1600);
            if (bmp == null) {
                toast("无法读取该图片");
                return;
            }
            // A new source invalidates the old region and any shown result, so both are cleared;
            // the region selector receives the same bitmap as the preview.
            if (requestCode == REQ_PICK_SOURCE) {
                sourceBitmap = bmp;
                ivPreview.setImageBitmap(bmp);
                regionView.setSource(bmp);
                selectedRegion = null;
                resultPanel.setVisibility(View.GONE);
                announceForAccessibilitySafe("已选择原图，尺寸 " + bmp.getWidth() + " 乘 " + bmp.getHeight());
            } else if (requestCode == REQ_PICK_LOGO) {
                logoBitmap = bmp;
                tvLogoHint.setText("已选择 Logo：" + bmp.getWidth() + "x" + bmp.getHeight());
                announceForAccessibilitySafe("已选择 Logo 图片");
            }
        } catch (Exception e) {
            CrashHandler.logError("Watermark", "读取图片失败", e);
            toast("读取图片失败：" + e.getMessage());
        }
    }

    /**
     * Decodes in two passes, reading bounds first and pixels second, because a stream cannot be
     * rewound after the first pass. If the bounds pass fails, BitmapFactory leaves the dimensions
     * at -1, the loop never runs, and a failing second decode returns null, which the caller
     * reports.
     */
    private Bitmap decodeUri(Uri uri, int maxLong) throws Exception {
        InputStream is = getContentResolver().openInputStream(uri);
        if (is == null) throw new IllegalStateException("openInputStream 返回 null");
        BitmapFactory.Options op = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixel memory.
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, op);
        is.close();
        int w = op.outWidth, h = op.outHeight;
        int sample = 1;
        while (Math.max(w, h) / sample > maxLong) sample *= 2;
        op.inJustDecodeBounds = false;
        op.inSampleSize = sample;
        // ARGB_8888 keeps an alpha channel and 8 bits per channel for the later drawing steps.
        op.inPreferredConfig = Bitmap.Config.ARGB_8888;
        is = getContentResolver().openInputStream(uri);
        Bitmap b = BitmapFactory.decodeStream(is, null, op);
        is.close();
        return b;
    }

    // =========================================================
    // 执行处理
    // =========================================================
    private void onApply() {
        // Apply needs a source image in both modes, and in remove mode it also needs a dragged
        // region.
        if (sourceBitmap == null) { toast("请先选择原图"); return; }
        if (mode == MODE_REMOVE && selectedRegion == null) {
            toast("请先在图片上框选水印区域");
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // Disabling the button stops a second worker from starting on the same bitmaps until the
        // posted callback re-enables it.
        btnApply.setEnabled(false);
        announceForAccessibilitySafe("开始处理图片，请稍候");

        CrashHandler.logAction("水印处理",
                (mode == MODE_ADD ? "增加" : "去除")
                    + " | 原图 " + sourceBitmap.getWidth() + "x" + sourceBitmap.getHeight());

        // Incremented before the thread starts, so onDestroy counts the job even if the thread has
        // not been scheduled yet.
        runningJobs.incrementAndGet();
        new Thread(() -> {
            Bitmap out = null;
            String err = null;
            try {
                if (mode == MODE_ADD) {
                    // Slider progress is turned into a fraction, for example 60 into 0.6f.
                    float opacity = sbOpacity.getProgress() / 100f;
                    if (useTextMode) {
                        String text = etWatermarkText.getText().toString().trim();
                        // Blank or whitespace-only input falls back to a fixed default label, so
                        // text mode always draws something.
                        if (text.isEmpty()) text = "月明导出";
                        out = WatermarkBitmapUtils.addTextWatermark(
                                sourceBitmap, text, selectedPosition, opacity, Color.WHITE);
                    } else {
                        if (logoBitmap == null) {
                            // With no logo picked, only err is set; out stays null and the
                            // callback shows the message without touching the result.
                            err = "请先选择 Logo 图片";
                        } else {
                            out = WatermarkBitmapUtils.addImageWatermark(
                                    sourceBitmap, logoBitmap, selectedPosition, opacity, 0.25f);
                        }
                    }
                } else {
                    // The intensity slider has a floor of 4, and the same radius feeds both blur
                    // and mosaic.
                    int radius = Math.max(4, sbIntensity.getProgress());
                    switch (selectedOp) {
                        case OP_CROP:
                            out = WatermarkBitmapUtils.cropTo(sourceBitmap, selectedRegion);
                            break;
                        case OP_BLUR:
                            out = WatermarkBitmapUtils.blurRegion(sourceBitmap, selectedRegion, radius);
                            break;
                        case OP_MOSAIC:
                            out = WatermarkBitmapUtils.mosaicRegion(sourceBitmap, selectedRegion, radius);
                            break;
                        case OP_SOLID:
                            // Solid cover always fills with opaque black, and the intensity slider
                            // is not used for it.
                            out = WatermarkBitmapUtils.solidCover(sourceBitmap, selectedRegion, 0xFF000000);
                            break;
                    }
                }
            } catch (Throwable t) {
                err = t.getMessage();
                CrashHandler.logError("Watermark", "处理失败", t);
            }
            // Decremented once the bitmap work is finished and before the UI callback is posted,
            // which is the window in which onDestroy may recycle.
            runningJobs.decrementAndGet();
            final Bitmap finalOut = out;
            final String finalErr = err;
            // View changes are posted through handler rather than made from the worker thread.
            handler.post(() -> {
                progress.setVisibility(View.GONE);
                btnApply.setEnabled(true);
                if (finalErr != null) {
                    toast(finalErr);
                    announceForAccessibilitySafe("处理失败：" + finalErr);
                    return;
                }
                // The new result replaces the previous reference and is shown with the save, share
                // and reset buttons.
                resultBitmap = finalOut;
                ivResult.setImageBitmap(resultBitmap);
                resultPanel.setVisibility(View.VISIBLE);
                announceForAccessibilitySafe("处理完成，可以预览、保存或分享");
            });
        }, "watermark-process").start();
    }

    /**
     * Writes the current result to the media store on a worker thread; the apply button is not
     * disabled here.
     */
    private void onSave() {
        if (resultBitmap == null) return;
        progress.setVisibility(View.VISIBLE);
        announceForAccessibilitySafe("正在保存到相册");
        // Counted like apply jobs so that onDestroy leaves the bitmaps alone while the save is
        // still encoding.
        runningJobs.incrementAndGet();
        new Thread(() -> {
            String err = null;
            String uri = null;
            try {
                // The millisecond timestamp makes each saved name distinct, in the form
                // watermark_<millis>.jpg.
                String dname = "watermark_" + System.currentTimeMillis() + ".jpg";
                // Saved as JPEG at quality 92 into the given sub-folder; the returned URI string
                // is shown in the success toast.
                uri = MediaStoreSaver.saveBitmap(this, resultBitmap, dname,
                        Bitmap.CompressFormat.JPEG, 92, "月明导出/水印");
                CrashHandler.logResult("Watermark", "保存水印图片", true, uri);
            } catch (Throwable t) {
                err = t.getMessage();
                CrashHandler.logError("Watermark", "保存失败", t);
            }
            runningJobs.decrementAndGet();
            final String finalErr = err;
            final String finalUri = uri;
            handler.post(() -> {
                progress.setVisibility(View.GONE);
                if (finalErr != null) {
                    toast("保存失败：" + finalErr);
                    announceForAccessibilitySafe("保存失败");
                } else {
                    toast("已保存：" + finalUri);
                    announceForAccessibilitySafe("保存成功，已写入相册");
                }
            });
        }, "watermark-save").start();
    }

    /**
     * Runs on the calling thread: it encodes the result into the app cache, wraps the file in a
     * content URI and opens the system share chooser.
     */
    private void onShare() {
        if (resultBitmap == null) return;
        try {
            java.io.File dir = new java.io.File(getCacheDir(), "watermark_share");
            // mkdirs creates the watermark_share cache folder on first use; on later calls it
            // already exists.
            if (!dir.exists()) dir.mkdirs();
            java.io.File f = new java.io.File(dir, "watermark_" + System.currentTimeMillis() + ".jpg");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
            try {
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 92, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            // FileProvider resolves this authority only if a provider with that exact name,
            // covering this cache path, is declared for the app; otherwise the call throws and the
            // catch below shows the failure.
            Uri contentUri = androidx.core.content.FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", f);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            // The read grant lets the receiving app open the content URI without needing its own
            // storage access.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "分享水印图片"));
        } catch (Exception e) {
            CrashHandler.logError("Watermark", "分享失败", e);
            toast("分享失败：" + e.getMessage());
        }
    }

    /**
     * Drops the picked and produced bitmaps and the region, but keeps the mode, position,
     * operation and slider settings.
     */
    private void resetAll() {
        sourceBitmap = null;
        logoBitmap = null;
        resultBitmap = null;
        selectedRegion = null;
        ivPreview.setImageDrawable(null);
        // Clears both the drawn selection box and the image shown in the selector.
        regionView.clearRegion();
        regionView.setImageDrawable(null);
        resultPanel.setVisibility(View.GONE);
        etWatermarkText.setText("");
        tvLogoHint.setText("");
        announceForAccessibilitySafe("已清空，可重新选择图片");
    }

    /**
     * Announces through the window's decor view, and any exception is swallowed so that a failed
     * announcement never interrupts the action that triggered it.
     */
    private void announceForAccessibilitySafe(CharSequence text) {
        try {
            getWindow().getDecorView().announceForAccessibility(text);
        } catch (Exception e) { /* ignore */ }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Recycling happens after super.onDestroy, once the page is going away. The isRecycled
            // checks guard against a second recycle, and any exception is swallowed so teardown
            // always completes.
            // While a background job still reads the bitmaps, they are left to the garbage collector.
            if (runningJobs.get() > 0) return;
            // Each bitmap is checked on its own, since logoBitmap stays null when only text
            // watermarks were used.
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) sourceBitmap.recycle();
            if (resultBitmap != null && !resultBitmap.isRecycled()) resultBitmap.recycle();
            if (logoBitmap != null && !logoBitmap.isRecycled()) logoBitmap.recycle();
        } catch (Exception ignored) {}
    }
}
