/*
 * Compresses or converts one chosen video: the user picks a file, FFprobe reads its streams,
 * duration and bitrate, and the simple or advanced settings become a single FFmpeg command run on
 * a background task. Picker results arrive in onActivityResult, which sets currentFilePath,
 * currentMediaInfo and targetFilePathNoExt before updateSelectedMediaInfoUI derives the default
 * compression and resolution labels. startConvert locks the controls, builds the command and runs
 * it. FFmpeg statistics drive the progress bar and a remaining-time estimate, and the completion
 * callback probes the output, restores the controls and notifies the static listener. Storage
 * permission and a stored consent choice gate file picking and third-party SDK start-up.
 */
package app.cyveza.tool.video.converter;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.arthenica.mobileffmpeg.StreamInformation;
import com.arthenica.mobileffmpeg.util.AsyncSingleFFmpegExecuteTask;
import com.arthenica.mobileffmpeg.util.SingleExecuteCallback;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textview.MaterialTextView;
import com.nbsp.materialfilepicker.utils.FileUtils;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.umeng.commonsdk.UMConfigure;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.listener.OnPreviewClickListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own click and toolbar-menu listener, so each button and menu item is handled by id
 * in onClick and onMenuItemClick.
 */
public class MainOneActivity extends AppCompatActivity implements View.OnClickListener, Toolbar.OnMenuItemClickListener {
    private static final String TAG = "MainOneActivity";
    /**
     * onActivityResult switches on these codes; the open buttons launch the picker with
     * REQUEST_CODE_SELECT_MEDIA and the player menu item with REQUEST_CODE_PLAY_MEDIA.
     */
    private static final int REQUEST_CODE_SELECT_FILE = 1001;
    private static final int REQUEST_CODE_SELECT_MEDIA = 1005;
    private static final int REQUEST_CODE_SELECT_SAF = 1006;
    private static final int REQUEST_CODE_PLAY_MEDIA = 1101;
    /**
     * Preview length in seconds: startConvert passes it to -t and multiplies it by 1000 for the
     * progress limit.
     */
    private static final int PREVIEW_DEFAULT_DURATION = 5;

    /**
     * The storage request and the phone-state request both use REQUEST_CODE_PERMISSIONS, and the
     * result handler only logs the first grant result.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 2001;
    private static final int REQUEST_CODE_PERMISSION_PHONE_STATE = 2002;

    private static final String TAG_AD = "GDT_AD"; // GDT

    /**
     * Static, so whatever registers it gets updates from any instance; every call site checks it
     * for null before calling.
     */
    public static OnConvertProgressUpdate sOnConvertProgressUpdate;

    private MaterialToolbar toolbar;
    private MaterialTextView tvSourcePath;
    private MaterialTextView tvSourceSize;
    private MaterialTextView tvSourceDuration;
    private MaterialTextView tvSourceUpdateTime;

    private RecyclerView rvMediaInfo;
    private RecyclerView.LayoutManager layoutManager;
    private MediaInfoAdapter mediaInfoAdapter;

    private TabLayout tabMode;
    private ViewPager vpMode;
    private ViewPager2 vp2Mode;

    private ModePagerAdapter modeAdapter;
    private ModePagerAdapter2 modeAdapter2;

    private ViewGroup layoutSimple;
    private ViewGroup layoutPro;

    private ProgressBar pbProgress;
    private TextView tvProgress;
    private TextView tvDestinationPath;
    private TextView tvDestinationSize;

    private MaterialButton btnOpen;
    private MaterialButton btnStart;
    private MaterialButton btnStop;
    private MaterialButton btnPreview;
    private MaterialButton btnConvertList;

    private MaterialButton btnFullPlay;
    private MaterialButton btnReOpen;
    private MaterialButton btnReConvert;
    private MaterialButton btnReStop;
    private MaterialButton btnConvertList2;

    private StandardGSYVideoPlayer player;

    private ChipGroup chipGroupSimplePercentage;
    private ChipGroup chipGroupProFormat;
    private ChipGroup chipGroupProCodec;
    private ChipGroup chipGroupProResolution;
    private ChipGroup chipGroupProBitrate;
    private ChipGroup chipGroupProFps;

    private TextView tvSimplePercentage;
    private TextView tvTargetSize;
    private Slider sliderPercentage;

    /**
     * Only one of these control layouts is visible at a time: the finish layout replaces the
     * default one after a successful full conversion, and a new pick from the media picker
     * switches back.
     */
    private ViewGroup layoutControlDefault;
    private ViewGroup layoutControlFinish;

    // 状态相关UI
    private MaterialTextView tvState;

    // 顶部广告占位
    private FrameLayout mBannerContainer;

    // GDT 广告组件
    private UnifiedBannerView mBannerView;

    // 当前选择文件路径
    private String currentFilePath;
    // 当前选择媒体信息
    private MediaInformation currentMediaInfo;
    // 目标文件路径（不含后缀）
    private String targetFilePathNoExt;

    /**
     * Probe result of the last successful full conversion; it stays null until one finishes, and
     * the play and re-convert buttons read its path.
     */
    private MediaInformation targetMediaInfo;

    /**
     * Set when startConvert begins; both the remaining-time estimate and the final elapsed time
     * are measured from it.
     */
    private long convertStartTime;
    // 预估剩余时间上次更新时间
    private long lastUpdateLeftTime;

    // 文件转换耗时限制的时间
    private long convertLimitTimeMilliseconds;

    /**
     * True between onResume and onPause; the completion callback checks it so a run that ends in
     * the background neither opens the player screen nor starts playback.
     */
    private boolean isResumeState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_one);

        // The translucent status and navigation flags let the layout draw behind the system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        // setupPlayer must come after setContentView because it looks the player up in the
        // inflated layout.
        setupPlayer();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setOnMenuItemClickListener(this);

        tvSourcePath = findViewById(R.id.tv_source_path);
        tvSourceSize = findViewById(R.id.tv_source_size);
        tvSourceDuration = findViewById(R.id.tv_source_duration);
        tvSourceUpdateTime = findViewById(R.id.tv_source_update_time);

        rvMediaInfo = findViewById(R.id.rv_media_info);
        layoutManager = new LinearLayoutManager(this);
        rvMediaInfo.setLayoutManager(layoutManager);
        mediaInfoAdapter = new MediaInfoAdapter();
        rvMediaInfo.setAdapter(mediaInfoAdapter);

        // Placeholder video and audio entries give the stream list two rows before any file is
        // chosen; updateSelectedMediaInfoUI replaces them with the probed streams.
        List<StreamInformation> datas = new ArrayList<>();
        StreamInformation d1 = new StreamInformation();
        d1.setType("video");
        datas.add(d1);
        StreamInformation d2 = new StreamInformation();
        d2.setType("audio");
        datas.add(d2);
        mediaInfoAdapter.setData(datas);

        tabMode = findViewById(R.id.tab_mode);
        // Tab 0 shows the simple settings and tab 1 the advanced ones; startConvert reads the
        // selected tab position to decide which settings build the command.
        tabMode.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        layoutSimple.setVisibility(View.VISIBLE);
                        layoutPro.setVisibility(View.GONE);
                        break;

                    case 1:
                        layoutSimple.setVisibility(View.GONE);
                        layoutPro.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        layoutSimple = findViewById(R.id.layout_simple);
        layoutPro = findViewById(R.id.layout_pro);
        pbProgress = findViewById(R.id.pb_progress);
        tvProgress = findViewById(R.id.tv_progress);
        tvDestinationPath = findViewById(R.id.tv_destination_path);
        tvDestinationSize = findViewById(R.id.tv_destination_size);

        btnOpen = findViewById(R.id.btn_open);
        btnOpen.setOnClickListener(this);
        btnStart = findViewById(R.id.btn_start);
        btnStart.setOnClickListener(this);
        btnStop = findViewById(R.id.btn_stop);
        btnStop.setOnClickListener(this);
        btnStop.setVisibility(View.GONE);
        btnPreview = findViewById(R.id.btn_preview);
        btnPreview.setOnClickListener(this);

        btnConvertList = findViewById(R.id.btn_convert_list);
        btnConvertList.setOnClickListener(this);

        btnReOpen = findViewById(R.id.btn_re_open);
        btnReOpen.setOnClickListener(this);
        btnReConvert = findViewById(R.id.btn_re_start);
        btnReConvert.setOnClickListener(this);
        btnReStop = findViewById(R.id.btn_stop_2);
        btnReStop.setOnClickListener(this);
        btnFullPlay = findViewById(R.id.btn_convert_play);
        btnFullPlay.setOnClickListener(this);
        btnConvertList2 = findViewById(R.id.btn_convert_list_2);
        btnConvertList2.setOnClickListener(this);

        layoutControlDefault = findViewById(R.id.layout_control_default);
        layoutControlFinish = findViewById(R.id.layout_control_finish);

        layoutControlFinish.setVisibility(View.GONE); // 使用默认布局

        tvState = findViewById(R.id.tv_state);

        chipGroupSimplePercentage = findViewById(R.id.chip_group_simple_percentage);
        chipGroupProFormat = findViewById(R.id.chip_group_pro_format);
        chipGroupProCodec = findViewById(R.id.chip_group_pro_codec);
        chipGroupProResolution = findViewById(R.id.chip_group_pro_resolution);
        chipGroupProBitrate = findViewById(R.id.chip_group_pro_bitrate);
        chipGroupProFps = findViewById(R.id.chip_group_pro_fps);

        tvTargetSize = findViewById(R.id.tv_target_size);

        tvSimplePercentage = findViewById(R.id.tv_percentage);
        sliderPercentage = findViewById(R.id.slider_percentage);
        // The slider value is the compression percentage: 10 means the video bitrate is cut to a
        // tenth. The label and the estimated size follow each change.
        sliderPercentage.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                tvSimplePercentage.setText(((int)(value)) + "%");
                updateTargetSize((long) value);
            }
        });

        // Library-wide log callback: each FFmpeg and FFprobe log line goes to logcat under the
        // mobile-ffmpeg tag.
        Config.enableLogCallback(new LogCallback() {
            public void apply(LogMessage message) {
                Log.d("mobile-ffmpeg", message.getText());
            }
        });

        // Statistics arrive off the main thread, so the percentage is computed here and the views
        // are touched only inside runOnUiThread. getTime() is the encoded position in
        // milliseconds, divided by convertLimitTimeMilliseconds: 30000 ms into a 120000 ms video
        // gives 25.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                final int percentage = (int)(newStatistics.getTime() * 100 / convertLimitTimeMilliseconds);
                MainOneActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Readings past the limit are ignored, so the bar never shows more than
                        // 100%.
                        if (percentage > 100) {
                            return;
                        }
                        tvProgress.setText(String.format("%d%%", percentage));
                        pbProgress.setProgress(percentage);
                        // From 3% on, an estimate is made at most once per second. Below that, the
                        // listener gets the placeholder text in the else branch and the state line
                        // keeps its text.
                        if (percentage >= 3) {
                            long now = System.currentTimeMillis();
                            if ((now - lastUpdateLeftTime) > 1000) {
                                lastUpdateLeftTime = now;
                                // Remaining time scales the elapsed time by the percent still to
                                // go, with the integer division done first: 20000 ms elapsed at
                                // 25% gives 20000 / 25 * 75 = 60000 ms. Subtracting the default
                                // zone's raw offset makes HH:mm:ss print the value as a duration,
                                // so 60000 shows as 00:01:00. The hour field wraps after 24 hours.
                                long leftTime = (now - convertStartTime) / percentage * (100 - percentage);
                                String timeFormat = "HH:mm:ss";
                                SimpleDateFormat sdf=new SimpleDateFormat(timeFormat);
                                String timeStr=sdf.format(leftTime - TimeZone.getDefault().getRawOffset());
                                tvState.setText("生成中，预计剩余时间: " + timeStr + "，不要退出到后台");
                                Log.d(TAG, "leftTime: " + timeStr + ", percentage: " + percentage);
                                if (sOnConvertProgressUpdate != null) {
                                    sOnConvertProgressUpdate.onUpdate(timeStr, percentage);
                                }

                            }
                        } else {
                            if (sOnConvertProgressUpdate != null) {
                                sOnConvertProgressUpdate.onUpdate("未知", percentage);
                            }
                        }
                    }
                });
            }
        });

        // Start and preview stay disabled until updateSelectedMediaInfoUI enables them after a
        // file is chosen.
        btnOpen.setEnabled(true);
        btnStart.setEnabled(false);
        btnPreview.setEnabled(false);
        btnStop.setEnabled(false);

        // Third-party SDK start-up waits for stored consent; without it, the privacy dialog asks
        // first and its agree button starts them.
        if (MyApp.isConsentAgreement(this)) {
            initThirdSDKs();
        } else {
            showPrivacyNotice();
        }

        // The banner container is used only when a full conversion loads a banner.
        mBannerContainer = findViewById(R.id.banner_container);
    }

    private void initAdSDKs() {

    }

    /**
     * 初始化三方SDK
     */
    private void initThirdSDKs() {
        // Runs at creation when consent is already stored, or from the privacy dialog's agree
        // button, so it runs each time the activity is created after consent.
        Log.d(TAG, "initThirdSDKs");
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");
    }

    /**
     * Returns true below Android 6, where storage permissions are granted at install. On newer
     * versions both read and write storage must be granted; otherwise the explanation dialog is
     * shown and false is returned, so the caller skips its action and the user has to tap again
     * after granting.
     */
    private boolean checkAndRequestPermissions() {
        boolean permissionReady = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                    || (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)) {
                permissionReady = false;
            }
        }
        if (!permissionReady) {
            showPermissionDialog("请允许该应用访问设备媒体和文件，否则无法继续使用该功能，请在应用设置中开启相应权限来继续使用。");
        }
        return permissionReady;
    }

    /**
     * Estimates output size from a video bitrate in kb/s and the duration in ms, whose product is
     * in bits. Audio is added at its own bitrate; a missing audio stream or audio bitrate throws
     * inside the try and leaves audio at 0. Example: 240 kb/s video, 128 kb/s audio and 60000 ms
     * give 22080000 bits, and times 1024 / 1000 / 8 that is 2826240 bytes before formatting.
     */
    private String getTargetSize(long bitrate) {
        // (当前视频大小/当前视频bitrate) = (新视频大小/新视频bitrate)
        if (currentMediaInfo == null) {
            return "";
        }
        long videoSize = bitrate * currentMediaInfo.getDuration();
        long audioSize = 0;
        try {
            // 音频大小
            audioSize = currentMediaInfo.getDuration() * getAudioStreamInfo().getBitrate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 仅供参考
        long targetSize = (videoSize + audioSize) * 1024 / 1000 / 8;
        return FileUtils.getReadableFileSize(targetSize);
    }

    /**
     * Reuses the privacy layout with its own body text, keeping the layout's text when content is
     * null. Agreeing requests both storage permissions if either is missing, and declining only
     * closes the dialog. setCancelable(false) means one of the two buttons must be pressed.
     */
    private void showPermissionDialog(String content) {
        View view = LayoutInflater.from(MainOneActivity.this).inflate(R.layout.layout_privacy_notice, null);
        if (content != null) {
            TextView tvContent = view.findViewById(R.id.tv_content);
            tvContent.setText(content);
        }
        // The agreement and privacy links each open a separate read-only dialog on top of this
        // one.
        view.findViewById(R.id.btn_user_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialAlertDialogBuilder(MainOneActivity.this)
                        .setMessage(R.string.app_user_agreement)
                        .setNeutralButton("知道了", null)
                        .show();
            }
        });
        view.findViewById(R.id.btn_user_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialAlertDialogBuilder(MainOneActivity.this)
                        .setMessage(R.string.app_user_privacy)
                        .setNeutralButton("知道了", null)
                        .show();
            }
        });
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder
                .setView(view)
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED)
                                    || (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED)) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSIONS);
                            }
                        }
                    }
                }).setCancelable(false)
                .show();
    }

    /**
     * Shown at launch until consent is stored. Declining finishes the activity. Agreeing stores
     * consent, starts the third-party SDKs and the ad manager, then asks for phone-state access on
     * Android 6 and later. Storage access is requested later, when a button first needs it.
     */
    private void showPrivacyNotice() {
        View view = LayoutInflater.from(MainOneActivity.this).inflate(R.layout.layout_privacy_notice, null);
        view.findViewById(R.id.btn_user_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialAlertDialogBuilder(MainOneActivity.this)
                        .setMessage(R.string.app_user_agreement)
                        .setNeutralButton("知道了", null)
                        .show();
            }
        });
        view.findViewById(R.id.btn_user_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialAlertDialogBuilder(MainOneActivity.this)
                        .setMessage(R.string.app_user_privacy)
                        .setNeutralButton("知道了", null)
                        .show();
            }
        });
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder
            .setView(view)
            .setNegativeButton("不同意并退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainOneActivity.this.finish();
                }
            })
            .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MyApp.setConsentAgreement(MainOneActivity.this);
                    initThirdSDKs();
                    GDTADManager.getInstance().initWith(MainOneActivity.this, "YOUR_GDT_APP_ID");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PERMISSIONS);
                        }
                    }
                }
            }).setCancelable(false)
            .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is paused or resumed only while it is visible; startConvert hides it and the
        // completion callback shows it again.
        if (player != null && player.getVisibility() == View.VISIBLE) {
            player.onVideoPause();
        }
        isResumeState = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null && player.getVisibility() == View.VISIBLE) {
            player.onVideoResume();
        }
        isResumeState = true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player's shared video resources, and the library-wide callbacks that hold
        // this activity.
        GSYVideoManager.releaseAllVideos();
        Config.enableLogCallback(null);
        Config.enableStatisticsCallback(null);
    }

    /**
     * Turns the embedded player into an inline preview: no title, back or fullscreen button, no
     * touch gestures in normal or full mode, a half-size start button and no bottom progress bar
     * drawable.
     */
    private void setupPlayer() {
        player = findViewById(R.id.player);
        player.getTitleTextView().setVisibility(View.GONE);
        player.getBackButton().setVisibility(View.GONE);
        player.getFullscreenButton().setVisibility(View.GONE);
        player.setIsTouchWiget(false);
        player.setIsTouchWigetFull(false);
        player.getStartButton().setScaleX(0.5f);
        player.getStartButton().setScaleY(0.5f);
        player.setBottomProgressBarDrawable(null);
    }

    /**
     * Runs after a pick has set currentFilePath, currentMediaInfo and targetFilePathNoExt, and
     * reads all three. It fills in the source details, swaps the stream list to the probed
     * streams, resets progress, enables start and preview, and derives the default compression and
     * resolution labels from the first video stream.
     */
    private void updateSelectedMediaInfoUI() {
        tvSourcePath.setText("选择文件路径: " + currentMediaInfo.getPath());
        // Size is read from the file on disk, not from the probe; a pipe: name is no file, so it
        // reads as 0.
        tvSourceSize.setText("大小: " + FileUtils.getReadableFileSize(new File(currentFilePath).length()));
        String videoDurationStr = "HH:mm:ss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(videoDurationStr);
        // Duration is in milliseconds. Subtracting the raw zone offset lets HH:mm:ss print it as
        // elapsed time, so 95000 ms shows as 00:01:35.
        String timeStr = dateFormat.format(currentMediaInfo.getDuration() - TimeZone.getDefault().getRawOffset());
        tvSourceDuration.setText("时长: " + timeStr);

        String fmt = "yyyy/MM/dd HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(fmt);
        String dateStr = formatter.format(new File(currentFilePath).lastModified());
        tvSourceUpdateTime.setText("修改日期: " + dateStr);

        // The list now shows one row per probed stream, in the order the probe returned them.
        mediaInfoAdapter.setData(currentMediaInfo.getStreams());

        tvProgress.setText("0%");

        pbProgress.setProgress(0);

        tvState.setText("确认下方配置后，开始转换或者查看预览。");

        // Start and preview become available only here, after a source is set.
        btnStart.setEnabled(true);
        btnPreview.setEnabled(true);

        tvDestinationPath.setText("目标文件路径: " + targetFilePathNoExt);

        // 视频
        StreamInformation videoStreamInfo = getVideoStreamInfo();
        if (videoStreamInfo != null) {
            try {
                // The stream's bitrate is used first and the container's when the stream has none.
                // If both are null, unboxing throws and the catch skips the slider and chip
                // defaults.
                Long bitrate = videoStreamInfo.getBitrate();
                if (bitrate == null) {
                    bitrate = currentMediaInfo.getBitrate();
                }
                // 默认压缩比例按目标码率 240kbps 计算
                long percentage = 24000 / bitrate;
                if (percentage > 99) {
                    percentage = 99;
                } else if (percentage < 1) {
                    percentage = 1;
                }
                sliderPercentage.setValue(percentage);
                tvSimplePercentage.setText(percentage + "%");
                updateTargetSize(percentage);

                // Checks the first preset chip whose share of the stream bitrate reaches 240 kb/s.
                // At 2000 kb/s, 0.05 gives 100 and 0.1 gives 200, and 0.2 gives 400, so the chip
                // at index 2 is checked. If no ratio reaches it, every chip is unchecked. The chip
                // order in the group must match this array.
                float[] ratios = new float[]{0.05f, 0.1f, 0.2f, 0.5f, 0.8f, 0.9f};
                int j;
                for (j = 0; j < 6; j++) {
                    if ((long)(ratios[j] * videoStreamInfo.getBitrate()) >= 240) {
                        break;
                    }
                }
                if (j == 6) {
                    chipGroupSimplePercentage.clearCheck();
                } else {
                    chipGroupSimplePercentage.check(chipGroupSimplePercentage.getChildAt(j).getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 分辨率
            try {
                // Each advanced resolution chip gets a width that keeps the source aspect ratio at
                // its fixed height, rounded down to an even number. A 1920x1080 source at 480
                // gives 1920 × 480 / 1080 = 853, halved to 426 and doubled to 852, so the label is
                // 852x480. startConvert passes this label straight to -s. A sixth chip would index
                // past the array, and the catch would end the loop.
                int[] resolutions = {240, 360, 480, 720, 1080};
                for (int i = 0; i < chipGroupProResolution.getChildCount(); i++) {
                    Chip chipRes = (Chip) chipGroupProResolution.getChildAt(i);
                    // 计算宽高
                    long newHeight = resolutions[i];
                    long newWidth = ((int)(videoStreamInfo.getWidth() * newHeight / videoStreamInfo.getHeight() / 2)) * 2;
                    chipRes.setText(newWidth + "x" + newHeight);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Scales the stream bitrate (or the container's, when the stream has none) by percentage / 100
     * with integer division, so 2000 kb/s at 10 gives 200, then passes it to getTargetSize. With
     * no bitrate at all the label shows an empty estimate. With no media or no video stream, the
     * label keeps its old text.
     */
    private void updateTargetSize(long percentage) {
        if (currentMediaInfo == null || getVideoStreamInfo() == null) {
            return;
        }
        String text = "";
        try {
            Long bitrate = getVideoStreamInfo().getBitrate();
            if (bitrate == null) {
                bitrate = currentMediaInfo.getBitrate();
            }
            if (bitrate != null) {
                text = getTargetSize(bitrate * percentage / 100);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        tvTargetSize.setText("预计大小：" + text);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult grantResults: " + grantResults.length
                + ", permissions: " + permissions.length + ", requestCode: " + requestCode);
        for (int i = 0; i < permissions.length; i++) {
            Log.d(TAG, "permissions: i: " + i + ", permissions[i]: " + permissions[i]
                    + ", grantResults[i]: " + grantResults[i]);
        }
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "onRequestPermissionsResult: granted");
                } else {
                    Log.i(TAG, "onRequestPermissionsResult: no");
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Each branch that accepts a pick sets currentFilePath, then currentMediaInfo, then
        // targetFilePathNoExt before calling updateSelectedMediaInfoUI, which reads all three.
        switch (requestCode) {
            case REQUEST_CODE_SELECT_FILE:
                if (resultCode == RESULT_OK) {
                    // This result carries its selection in the paths extra, and only the first
                    // entry is used.
                    ArrayList<String> paths = data.getStringArrayListExtra("paths");
                    this.currentFilePath = paths.get(0);
                    this.currentMediaInfo = FFprobe.getMediaInformation(currentFilePath);
                    this.targetFilePathNoExt = getVideoDestinationPath(false);

                    updateSelectedMediaInfoUI();
                }
                break;

            case REQUEST_CODE_SELECT_SAF:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // A document from the system picker reaches FFprobe and FFmpeg as a pipe:N
                    // name for an open descriptor rather than as a file path.
                    this.currentFilePath = safUriToFFmpegPath(uri);
                    this.currentMediaInfo = FFprobe.getMediaInformation(currentFilePath);
                    this.targetFilePathNoExt = getVideoDestinationPath(false);

                    updateSelectedMediaInfoUI();
                }
                break;

            // Only this branch wraps its work in a try and shows a toast when probing or playback
            // setup fails. It also loads the pick into the embedded player and switches back to
            // the default control layout.
            case REQUEST_CODE_SELECT_MEDIA:
                if (resultCode == RESULT_OK) {
                    try {
                        List<Uri> uris = Matisse.obtainResult(data);
                        Log.d("Matisse", "Uris: " + uris);
                        List<String> paths = Matisse.obtainPathResult(data);
                        Log.d("Matisse", "Paths: " + paths);
                        String path = paths.get(0);
                        Log.d(TAG, "path: " + path);
                        MediaInformation info = FFprobe.getMediaInformation(path);
                        Log.d(TAG, "info: " + info.getRawInformation());
                        currentFilePath = path;
                        currentMediaInfo = info;
                        targetFilePathNoExt = getVideoDestinationPath(false);

                        updateSelectedMediaInfoUI();
                        // 播放文件
                        player.setUp(Uri.decode(Uri.fromFile(new File(currentFilePath)).toString()),
                                false, "");
                        player.startPlayLogic();

                        layoutControlDefault.setVisibility(View.VISIBLE);
                        layoutControlFinish.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "文件解析错误，请重新选择或选择其它文件。", Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Play-only pick from the toolbar menu: the video goes to the embedded player, and the
            // fields used for conversion are left unchanged.
            case REQUEST_CODE_PLAY_MEDIA:
                if (resultCode == RESULT_OK) {
                    List<String> paths = Matisse.obtainPathResult(data);
                    String path = paths.get(0);
                    player.setVisibility(View.VISIBLE);
                    player.setUp(Uri.decode(Uri.fromFile(new File(path)).toString()),
                            false, "");
                    player.startPlayLogic();
                }

                break;
        }
    }

    /**
     * Opens the document read-only and names its descriptor number, for example pipe:57. The
     * descriptor is not closed here, so the name stays valid for the later FFprobe and FFmpeg
     * calls. On FileNotFoundException the empty string is returned, and startConvert refuses an
     * empty path.
     */
    private String safUriToFFmpegPath(Uri uri) {
        try {
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
            return String.format(Locale.getDefault(), "pipe:%d", pfd.getFd());
        } catch (FileNotFoundException e) {
        }
        return "";
    }

    /**
     * Public and static, so it can be called without an instance; getVideoDestinationPath creates
     * the folder when it is missing.
     */
    public static String getRootPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + File.separator + "视频压缩转换器";
    }

    /**
     * Every preview uses the same base name in the external cache, so each new preview replaces
     * the previous one. mkdir creates only the last folder level.
     */
    private String getPreviewCacheFilePath() {
        String rootPath = getExternalCacheDir().toString() + File.separator + "Previews";
        if (!new File(rootPath).exists()) {
            new File(rootPath).mkdir();
        }
        return rootPath + File.separator + "preview";
    }

    /**
     * A full conversion gets a name from the current time in milliseconds, without extension;
     * startConvert appends one. Two calls in the same millisecond give the same name.
     */
    private String getVideoDestinationPath(boolean isPreview) {
        if (isPreview) {
            return getPreviewCacheFilePath();
        }
        String rootPath = getRootPath();
        if (!new File(rootPath).exists()) {
            new File(rootPath).mkdir();
        }
        String suffix = String.valueOf(new Date().getTime());
        return rootPath + File.separator + suffix;
    }

    // 视频流
    private StreamInformation getVideoStreamInfo() {
        if (currentMediaInfo == null) {
            return null;
        }
        StreamInformation videoStream = null;
        for (StreamInformation si : currentMediaInfo.getStreams()) {
            if (si == null) {
                continue;
            }
            if (si.getType().equalsIgnoreCase("video")) {
                videoStream = si;
                break;
            }
        }
        return videoStream;
    }

    // 音频流
    private StreamInformation getAudioStreamInfo() {
        StreamInformation audioStream = null;
        for (StreamInformation si : currentMediaInfo.getStreams()) {
            if (si.getType().equalsIgnoreCase("audio")) {
                audioStream = si;
                break;
            }
        }
        return audioStream;
    }

    @Override
    public void onClick(View v) {
        // Each button case first calls checkAndRequestPermissions; a false result shows the
        // permission dialog and drops the tap.
        switch (v.getId()) {
            case R.id.btn_start: {
                if (checkAndRequestPermissions()) {
                    // Start swaps to the stop button before converting; the completion callback
                    // swaps them back whatever the outcome.
                    btnStart.setVisibility(View.GONE);
                    btnStop.setVisibility(View.VISIBLE);
                    startConvert(false);
                }
                break;
            }

            case R.id.btn_preview: {
               if (checkAndRequestPermissions()) {
                   // A preview runs the same command builder with isPreview true and leaves the
                   // start and stop buttons where they are.
                   startConvert(true);
               }
                break;
            }

            case R.id.btn_convert_play: {
                if (checkAndRequestPermissions()) {
                    Intent intent = new Intent(MainOneActivity.this, PlayerActivity.class);
                    // targetMediaInfo is set only by a successful full conversion, after which the
                    // completion callback enables this button.
                    intent.putExtra("path", Uri.fromFile(new File(targetMediaInfo.getPath())).toString());
                    intent.putExtra("title", new File(targetMediaInfo.getPath()).getName());
                    startActivity(intent);
                }
                break;
            }

            case R.id.btn_convert_list:
            case R.id.btn_convert_list_2: {
                if (checkAndRequestPermissions()) {
                    startActivity(new Intent(MainOneActivity.this, UserConvertedActivity.class));
                }
                break;
            }

            case R.id.btn_re_start: {
                // Re-convert asks what to do with the previous output. Overwrite deletes the file
                // at targetMediaInfo's path, which is the last run's base name plus extension, and
                // keeps that base name; the conversion starts only if the file is absent or the
                // delete succeeds. Keep creates a new time-based base name first.
                if (checkAndRequestPermissions()) {
                    // 是否覆盖上次的转换视频文件
                    new MaterialAlertDialogBuilder(this)
                            .setMessage("是否覆盖上次转换视频文件？")
                            .setPositiveButton("覆盖", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    File targetVideo = new File(targetMediaInfo.getPath());
                                    if (targetVideo.exists()) {
                                        // 删除文件
                                        boolean delete = targetVideo.delete();
                                        if (delete) {
                                            startConvert(false);
                                        }
                                    } else {
                                        startConvert(false);
                                    }

                                    btnReConvert.setVisibility(View.GONE);
                                    btnReStop.setVisibility(View.VISIBLE);
                                }
                            })
                            .setNegativeButton("不覆盖", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 更改一个新的目标文件
                                    targetFilePathNoExt = getVideoDestinationPath(false);
                                    tvDestinationPath.setText(targetFilePathNoExt);
                                    startConvert(false);

                                    btnReConvert.setVisibility(View.GONE);
                                    btnReStop.setVisibility(View.VISIBLE);
                                }
                            })
                            .setNeutralButton("取消转换", null)
                            .show();
                }
                break;
            }
            case R.id.btn_open:
            case R.id.btn_re_open:
                if (checkAndRequestPermissions()) {
                    // 选择文件
                    int maxFileCount = 1;
                    // Single-choice video picker whose result comes back as
                    // REQUEST_CODE_SELECT_MEDIA. Tapping a thumbnail's preview opens the full
                    // player screen instead of selecting the video.
                    Matisse.from(this)
                            .choose(MimeType.ofVideo())
                            .showSingleMediaType(true)
                            .spanCount(2)
                            .countable(false)
                            .maxSelectable(maxFileCount)
                            .setOnPreviewClickListener(new OnPreviewClickListener() {
                                @Override
                                public void onClick(Uri uri, String path) {
                                    Log.d(TAG, "URI: " + uri + ", path: " + path);
                                    try {
                                        Intent intent = new Intent(MainOneActivity.this, PlayerActivity.class);
                                        intent.putExtra("path", Uri.fromFile(new File(path)).toString());
                                        intent.putExtra("title", new File(path).getName());
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .imageEngine(new GlideEngine())
                            .theme(R.style.Matisse_Dracula)
                            .forResult(REQUEST_CODE_SELECT_MEDIA);
                }
                break;

            case R.id.btn_stop:
            case R.id.btn_stop_2:
                if (checkAndRequestPermissions()) {
                    // 取消转换
                    tvState.setText("正在取消中，请稍候...");
                    btnStop.setEnabled(false);
                    btnReStop.setEnabled(false);
                    FFmpeg.cancel();
                }
                break;

        }
    }

    /**
     * Returns the checked chip's label, which is used verbatim as a command value. With nothing
     * checked, getCheckedChipId gives View.NO_ID, findViewById returns null, and so does this
     * method, so the caller falls back to a source value.
     */
    private String getCheckedChipValue(ChipGroup chipGroup) {
        Chip chip = findViewById(chipGroup.getCheckedChipId());
        if (chip != null) {
            return chip.getText().toString();
        }
        return null;
    }

    // 是否可以滑动 tab
    private void setTabLayoutEnable(TabLayout tabLayout, boolean enable){
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        tabStrip.setEnabled(enable);
        for(int position = 0; position < tabStrip.getChildCount(); position++){
            tabStrip.getChildAt(position).setClickable(enable);
        }
    }

    /**
     * Locks or unlocks the settings that feed startConvert's command: all six chip groups and the
     * slider.
     */
    private void setModeChipGroupEnable(boolean enable) {
        setChipGroupChildrenEnable(chipGroupSimplePercentage, enable);

        setChipGroupChildrenEnable(chipGroupProResolution, enable);

        setChipGroupChildrenEnable(chipGroupProFps, enable);

        setChipGroupChildrenEnable(chipGroupProBitrate, enable);

        setChipGroupChildrenEnable(chipGroupProCodec, enable);

        setChipGroupChildrenEnable(chipGroupProFormat, enable);

        sliderPercentage.setEnabled(enable);
    }

    /**
     * Checked chips are skipped and keep whatever enabled state they had; only the unchecked ones
     * change.
     */
    private void setChipGroupChildrenEnable(ChipGroup chipGroup, boolean enable) {
        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            Chip chip = (Chip)chipGroup.getChildAt(i);
            if (chip.isChecked()) {
                continue;
            }
            chip.setEnabled(enable);
        }
    }

    /**
     * Needs a selected file with probed media info, since it reads currentMediaInfo and the first
     * video stream directly. The UI is locked before the command is built, so the settings read
     * below cannot change during the run, and the completion callback unlocks all of it whatever
     * the outcome.
     */
    private void startConvert(boolean isPreview) {
        if (currentFilePath == null || currentFilePath.isEmpty()) {
            Toast.makeText(this, "请先选择文件", Toast.LENGTH_SHORT).show();
            return;
        }
        // 记录当前时间
        long startTime = System.currentTimeMillis();
        convertStartTime = startTime;
        lastUpdateLeftTime = startTime;
        btnOpen.setEnabled(false);
        btnStart.setEnabled(false);
        btnStop.setEnabled(true);
        btnPreview.setEnabled(false);
        btnConvertList.setEnabled(false);

        btnReOpen.setEnabled(false);
        btnReConvert.setEnabled(false);
        btnReStop.setEnabled(true);
        btnFullPlay.setEnabled(false);
        btnConvertList2.setEnabled(false);

        setTabLayoutEnable(tabMode, false);
        setModeChipGroupEnable(false);

        // The embedded player is hidden and paused for the run, and the callback makes it visible
        // again.
        player.setVisibility(View.INVISIBLE);

        Log.d(TAG, "player.isInPlayingState(): " + player.isInPlayingState() + ", player.getCurrentState(): " + player.getCurrentState());

        if (player.isInPlayingState()) {
            player.onVideoPause();
        }

        Log.d(TAG, "player.isInPlayingState(): " + player.isInPlayingState() + ", player.getCurrentState(): " + player.getCurrentState());

        if (isPreview) {
            tvState.setText("生成预览中，请稍候...");
        } else {
            tvState.setText("转换中，正在估算转换时间，请稍候...");
            // A banner loads only for full conversions. The callback unloads on every return code,
            // and unloading checks for a null banner, so previews go through the same path.
            loadGDTBannerAd();
        }
        pbProgress.setProgress(0);
        tvProgress.setText("0%");
        // 转换逻辑
        // Both modes dereference videoStreamInfo. The full duration becomes the 100% mark for
        // progress unless a preview replaces it.
        StreamInformation videoStreamInfo = getVideoStreamInfo();
        // 获取时长 毫秒
        convertLimitTimeMilliseconds = currentMediaInfo.getDuration();

        /**
         * 分辨率：-s [SIZE]
         * 帧率：-r:v [RATE]
         * 比特率：-b:v 120K
         */
        String outputFileName;
        String previewTransformVideoPath = null;
        String transformVideoPath;
        String cmds;
        String outputExtName;
        // Tab 0 builds the simple command; any other tab builds the advanced one.
        switch (tabMode.getSelectedTabPosition()) {
            case 0: /** 简单模式 */
                // A slider value of 10 becomes 0.1, the factor applied to the source bitrate
                // below.
                float compressPercentage = sliderPercentage.getValue() / 100f;
                Log.d(TAG, "compressPercentage: " + compressPercentage);
                outputExtName = "mp4";
                // 分辨率调整，低于720保持不变，否则调整到720
                long outHeight = Math.min(720, videoStreamInfo.getHeight()) / 2 * 2;
                long outWidth = videoStreamInfo.getWidth() * outHeight / videoStreamInfo.getHeight() / 2 * 2;
                String size = outWidth + "x" + outHeight;
                String codec = "libx264";

                float inputFps = 30f;
                try {
                    // The average frame rate is a fraction such as "25/1" or "30000/1001"; a
                    // trailing "/1" also lets a plain number through. One that does not parse, or
                    // has a zero denominator, leaves the 30 fps default. The value is then capped
                    // at 30 and rounded to a whole number.
                    String[] rate = (videoStreamInfo.getAverageFrameRate() + "/1").split("/");
                    inputFps = new BigDecimal(rate[0]).divide(new BigDecimal(rate[1]), MathContext.DECIMAL32).floatValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                float outputFps = inputFps > 30 ? 30f : inputFps;
                String fps = String.valueOf(Math.round(outputFps));

                // Fallback bitrate from the file size: bytes × 8 / milliseconds is kb/s, so
                // 15000000 bytes over 60000 ms gives 2000. The stream's bitrate replaces it when
                // present, and otherwise the container's.
                long bitrate = new File(currentFilePath).length() * 8 / currentMediaInfo.getDuration();
                if (videoStreamInfo.getBitrate() != null) {
                    bitrate = videoStreamInfo.getBitrate();
                } else if (currentMediaInfo.getBitrate() != null) {
                    bitrate = currentMediaInfo.getBitrate();
                }

                // A long times a float is concatenated as a decimal, so 2000 × 0.1 gives 200.0k
                // for -b:v.
                String bps = bitrate * compressPercentage + "k";

                outputFileName = targetFilePathNoExt + "." + outputExtName;
                transformVideoPath = outputFileName;
                // Paths are wrapped in double quotes, which mobile-ffmpeg's argument splitting
                // keeps together, so spaces in paths survive. No audio codec is named here, so
                // ffmpeg picks its default for mp4.
                cmds = String.format("-i \"%s\" -s %s -c:v %s -r:v %s -b:v %s \"%s\"",
                        currentFilePath, size, codec, fps, bps, outputFileName);
                if (isPreview) {
                    // -t placed before -i limits how much input is read. previewDuration is
                    // PREVIEW_DEFAULT_DURATION unless getDuration() is smaller, and, read as
                    // seconds and multiplied by 1000, it becomes the progress limit: 5 gives 5000
                    // ms.
                    int previewDuration = (int) Math.min(currentMediaInfo.getDuration(), PREVIEW_DEFAULT_DURATION);
                    previewTransformVideoPath = getVideoDestinationPath(true) + "." + outputExtName;
                    cmds = String.format("-t %d -i \"%s\" -s %s -c:v %s -r:v %s -b:v %s \"%s\"",
                            previewDuration, currentFilePath, size, codec, fps, bps, previewTransformVideoPath);

                    convertLimitTimeMilliseconds = previewDuration * 1000;
                }
                break;
            default: /** 高级模式 */
                // Each advanced group with no checked chip falls back to the source's own value:
                // its size, codec, extension, average frame rate or bitrate.
                String selectedSize = getCheckedChipValue(chipGroupProResolution);
                if (selectedSize == null) {
                   selectedSize = String.format("%dx%d", videoStreamInfo.getWidth(), videoStreamInfo.getHeight());
                }
                String selectedCodec = getCheckedChipValue(chipGroupProCodec);
                if (selectedCodec == null) {
                    selectedCodec = getVideoStreamInfo().getCodec();
                }
                // 优先选择格式，没有则选择原后缀
                String selectedFormat = getCheckedChipValue(chipGroupProFormat);
                if (selectedFormat == null) {
                 // The source extension becomes the output format; an empty one, as for a pipe:
                 // name, falls back to mp4 below.
                 selectedFormat = getFileNameExtension(currentMediaInfo.getPath());
                }
                // 默认MP4格式输出
                outputExtName = TextUtils.isEmpty(selectedFormat) ? "mp4" : selectedFormat;
                String fpsResult = getCheckedChipValue(chipGroupProFps);
                if (fpsResult == null) {
                    // The average frame rate goes to -r:v as probed, without the parsing and 30
                    // fps cap that simple mode applies.
                    fpsResult = videoStreamInfo.getAverageFrameRate();
                }
                String bitrateResult = getCheckedChipValue(chipGroupProBitrate);
                if (bitrateResult == null) {
                    // A stream without its own bitrate, as in mkv, takes the container's.
                    bitrateResult = (videoStreamInfo.getBitrate() != null ? videoStreamInfo.getBitrate() : currentMediaInfo.getBitrate()) + "k";
                }

                outputFileName = targetFilePathNoExt + "." + outputExtName;
                transformVideoPath = outputFileName;
                // -c:a copy keeps the audio stream as it is, so the chosen container must accept
                // the source's audio codec.
                cmds = String.format("-i \"%s\" -s %s -c:v %s -r:v %s -b:v %s -c:a copy \"%s\"",
                        currentFilePath, selectedSize, selectedCodec, fpsResult, bitrateResult, outputFileName);
                if (isPreview) {
                    int previewDuration = (int) Math.min(currentMediaInfo.getDuration(), PREVIEW_DEFAULT_DURATION);
                    previewTransformVideoPath = getVideoDestinationPath(true) + "." + outputExtName;
                    cmds = String.format("-t %d -i \"%s\" -s %s -c:v %s -r:v %s -b:v %s -c:a copy \"%s\"",
                            previewDuration, currentFilePath, selectedSize, selectedCodec, fpsResult, bitrateResult, previewTransformVideoPath);

                    convertLimitTimeMilliseconds = previewDuration * 1000;
                }
                break;
        }
        Log.d(TAG, "cmd: "+cmds);
        // Every preview writes to the same path, so the earlier file is deleted before the new
        // run.
        if (isPreview) {
            try {
                // 删除之前预览的文件
                File previousPreviewFile = new File(previewTransformVideoPath);
                previousPreviewFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Copies for use inside the callback. The cancel and failure branches below delete
        // finalTransformVideoPath in both modes.
        String finalPreviewTransformVideoPath = previewTransformVideoPath;
        String finalTransformVideoPath = transformVideoPath;
        // The callback runs once, on the main thread after the task ends, so it updates views
        // directly, with one branch each for success, cancel and failure.
        AsyncSingleFFmpegExecuteTask task = new AsyncSingleFFmpegExecuteTask(cmds, new SingleExecuteCallback() {
            @Override
            public void apply(int returnCode, String output) {
                Log.i(TAG, "returnCode: " + returnCode + ", executeOutput: " + output);
                // The banner is unloaded first, for every return code.
                unloadGDTBannerAd();
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    Log.i("mobile-ffmpeg", "Command execution completed successfully.");

                    long endTime = System.currentTimeMillis();
                    // The raw offset is subtracted for the same HH:mm:ss formatting as the progress
                    // estimate.
                    long elapsedMilliseconds = endTime - convertStartTime;
                    long rawOffset = TimeZone.getDefault().getRawOffset();
                    long elapsedInDefaultZone = (elapsedMilliseconds - rawOffset);
                    String timeFormat = "HH:mm:ss";
                    SimpleDateFormat sdf=new SimpleDateFormat(timeFormat);
                    String timeStr=sdf.format(elapsedInDefaultZone);
                    Log.i(TAG, String.format("convert elapse: %d, %s", elapsedMilliseconds, timeStr));
                    pbProgress.setProgress(100);
                    tvProgress.setText("100%");
                    if (isPreview) {
                        tvState.setText("预览完成");
                        // 预览完成跳转到播放界面
                        if (isResumeState) {
                            Intent intent = new Intent(MainOneActivity.this, PlayerActivity.class);
                            intent.putExtra("path", Uri.fromFile(new File(finalPreviewTransformVideoPath)).toString());
                            intent.putExtra("title", new File(finalPreviewTransformVideoPath).getName());
                            startActivity(intent);
                        }
                    } else {
                        // The output is probed again so targetMediaInfo holds its real path for
                        // the play and re-convert buttons.
                        MediaInformation info = FFprobe.getMediaInformation(finalTransformVideoPath);
                        targetMediaInfo = info; // 更新目标文件信息
                        Log.d(TAG, "info: " + info);

                        // 更新相册
                        MediaScannerConnection.scanFile(MainOneActivity.this,
                                new String[] { finalTransformVideoPath }, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i(TAG, "onScanCompleted: path: " + path + ", uri: " + uri);
                                    }
                                });

                        // 切换布局
                        layoutControlDefault.setVisibility(View.GONE);
                        layoutControlFinish.setVisibility(View.VISIBLE);
                        // The reported size is read from disk after the run; the time is the
                        // elapsed time formatted above.
                        tvState.setText(String.format("任务完成，文件大小: %s，转换用时: %s", FileUtils.getReadableFileSize(new File(finalTransformVideoPath).length()), timeStr));
                        // 播放本地文件
                        Log.d(TAG, "player.isInPlayingState(): " + player.isInPlayingState() + ", player.getCurrentState(): " + player.getCurrentState());
                        // 未在播放时才更换视频源
                        if (player.getCurrentState() != StandardGSYVideoPlayer.CURRENT_STATE_PLAYING) {
                            player.setUp(Uri.decode(Uri.fromFile(new File(finalTransformVideoPath)).toString()),
                                    false, "");
                            if (isResumeState) {
                                player.startPlayLogic();
                            }
                        }
                    }
                    // Listeners get onFinish after previews and full conversions, onFail after
                    // failures, and no call on cancel.
                    if (sOnConvertProgressUpdate != null) {
                        sOnConvertProgressUpdate.onFinish();
                    }
                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    Log.i("mobile-ffmpeg", "Command execution cancelled by user.");
                    tvState.setText("用户已取消");
                    // 删除未完成的文件
                    File unfinishedFile = new File(finalTransformVideoPath);
                    if (unfinishedFile.exists()) {
                        unfinishedFile.delete();
                    }
                } else {
                    Log.i("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", returnCode));
                    Config.printLastCommandOutput(Log.INFO);
                    tvState.setText("任务失败");
                    // 删除未完成的文件
                    File unfinishedFile = new File(finalTransformVideoPath);
                    if (unfinishedFile.exists()) {
                        unfinishedFile.delete();
                    }

                    if (sOnConvertProgressUpdate != null) {
                        sOnConvertProgressUpdate.onFail();
                    }
                }
                // 转换结束，恢复 UI
                btnOpen.setEnabled(true);
                btnStart.setEnabled(true);
                btnStop.setEnabled(false);
                btnPreview.setEnabled(true);
                btnConvertList.setEnabled(true);
                btnStart.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.GONE);

                btnReOpen.setEnabled(true);
                btnReConvert.setEnabled(true);
                btnReStop.setEnabled(false);
                btnFullPlay.setEnabled(true);
                btnConvertList2.setEnabled(true);
                btnReConvert.setVisibility(View.VISIBLE);
                btnReStop.setVisibility(View.GONE);

                player.setVisibility(View.VISIBLE);

                setTabLayoutEnable(tabMode, true);
                setModeChipGroupEnable(true);
            }
        });
        task.execute();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the player item checks storage permission; browser and more open their screens
        // directly. Other ids return false, leaving the item unhandled here.
        switch (item.getItemId()) {
            case R.id.menu_player:
                if (checkAndRequestPermissions()) {
                    // Same picker as the open button, but the result goes to
                    // REQUEST_CODE_PLAY_MEDIA, which plays the pick without selecting it for
                    // conversion.
                    Matisse.from(MainOneActivity.this)
                            .choose(MimeType.ofVideo())
                            .showSingleMediaType(true)
                            .spanCount(2)
                            .countable(false)
                            .maxSelectable(1)
                            .setOnPreviewClickListener(new OnPreviewClickListener() {
                                @Override
                                public void onClick(Uri uri, String path) {
                                    Intent intent = new Intent(MainOneActivity.this, PlayerActivity.class);
                                    intent.putExtra("path", Uri.fromFile(new File(path)).toString());
                                    intent.putExtra("title", new File(path).getName());
                                    startActivity(intent);
                                }
                            })
                            .imageEngine(new GlideEngine())
                            .theme(R.style.Matisse_Dracula)
                            .forResult(REQUEST_CODE_PLAY_MEDIA);
                }
                return true;
            case R.id.menu_browser:
                startActivity(new Intent(MainOneActivity.this, BrowserActivity.class));
                return true;
            case R.id.menu_more:
                startActivity(new Intent(MainOneActivity.this, MoreActivity.class));
                return true;
        }
        return false;
    }

    /**
     * Takes the text after the last dot of the file name only, so dots in folder names are
     * ignored: /a.b/clip.mkv gives mkv, while clip and clip. both give an empty string.
     */
    public static String getFileNameExtension(String filePath) {
        String extension = "";
        String fileName = new File(filePath).getName();
        if(fileName.lastIndexOf(".") == -1)
            return "";
        extension = fileName.substring(fileName.lastIndexOf(".")+1);
        return extension;
    }

    /**
     * Full screen width, with the height at width / 6.4 rounded: a 1080-pixel width gives 168.75,
     * rounded to 169.
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenSize.x,
            Math.round(screenSize.x / 6.4f));
        Log.d(TAG_AD, "getUnifiedBannerLayoutParams: " + params.width + ", "
            + params.height + ", " + params.leftMargin);
        return params;
    }

    // GDT loadBannerAd
    private void loadGDTBannerAd() {
        // A new banner view is created for each full conversion and added to the container;
        // unloadGDTBannerAd removes and destroys it when the run ends.
        Log.d(TAG_AD, "loadGDTBannerAd");
        mBannerView = new UnifiedBannerView(MainOneActivity.this, "YOUR_GDT_BANNER_POS_ID",
            new UnifiedBannerADListener() { // 注意：请替换banner的posId字段
            @Override
            public void onNoAD(AdError error) {
                Log.d(TAG_AD, "onNoAD: " + error.toString());
            }

            @Override
            public void onADReceive() {
                Log.d(TAG_AD, "onADReceive");
            }

            @Override
            public void onADExposure() {
                Log.d(TAG_AD, "onADExposure");
            }

            @Override
            public void onADClosed() {
                Log.d(TAG_AD, "onADClosed");
            }

            @Override
            public void onADClicked() {
                Log.d(TAG_AD, "onADClicked");
            }

            @Override
            public void onADLeftApplication() {
                Log.d(TAG_AD, "onADLeftApplication");
            }

            @Override
            public void onADOpenOverlay() {
                Log.d(TAG_AD, "onADOpenOverlay");
            }

            @Override
            public void onADCloseOverlay() {
                Log.d(TAG_AD, "onADCloseOverlay");
            }
        });
        mBannerContainer.addView(mBannerView, getUnifiedBannerLayoutParams());
        mBannerView.loadAD();
    }

    /**
     * Clears the container first, then destroys the banner if one exists. Errors from destroy are
     * logged, and mBannerView is reset either way.
     */
    private void unloadGDTBannerAd() {
        Log.d(TAG_AD, "unloadGDTBannerAd");
        mBannerContainer.removeAllViews();
        try {
            if (mBannerView != null) {
                mBannerView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBannerView = null;
    }

    /**
     * Receives conversion progress through the static field: onUpdate with an HH:mm:ss remaining
     * time (or the placeholder text below 3%) and a percentage from 0 to 100, onFinish after a
     * successful run, and onFail after a failed one.
     */
    public interface OnConvertProgressUpdate {
        void onUpdate(String leftTime, int percentage);
        void onFinish();
        void onFail();
    }
}
