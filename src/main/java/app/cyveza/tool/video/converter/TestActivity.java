/*
 * A test screen that lets the user pick one video by three routes: a file picker that returns
 * paths, the Matisse gallery picker, or the system document picker. It probes the pick with
 * FFprobe and shows the raw information. It then builds an ffmpeg command from three spinners and
 * runs it in the background, writing to a timestamped file under external storage. Each selection
 * sets currentFilePath, currentDocumentUri and currentMediaInfo together, and the global
 * statistics callback reads currentMediaInfo for progress. Play and compress need a selection
 * first, preview needs a successful compression, and stop cancels the running command.
 */
package app.cyveza.tool.video.converter;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.arthenica.mobileffmpeg.util.AsyncSingleFFmpegExecuteTask;
import com.arthenica.mobileffmpeg.util.SingleExecuteCallback;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TestActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "TestActivity";
    /**
     * Request codes tell apart the results that arrive in onActivityResult, where only
     * SELECT_FILE, SELECT_MEDIA and SELECT_SAF have their own cases; any other code falls to the
     * default branch and is ignored.
     */
    private static final int REQUEST_CODE_SELECT_FILE = 1001;
    private static final int REQUEST_CODE_PLAY = 1002;
    private static final int REQUEST_CODE_COMPRESS = 1003;
    private static final int REQUEST_CODE_PREVIEW = 1004;
    private static final int REQUEST_CODE_SELECT_MEDIA = 1005;
    private static final int REQUEST_CODE_SELECT_SAF = 1006;
    private TextView tvInfo;
    private TextView tvInfoConvert;
    private TextView tvProgress;
    private TextView tvCmd;
    private Spinner spResolution;
    private Spinner spCodec;
    private Spinner spFormat;
    /**
     * Holds either a filesystem path or a "pipe:<fd>" string from the document picker. Both forms
     * go straight to FFprobe; for a document, compress opens a fresh descriptor for "-i".
     */
    private String currentFilePath;
    /** The document picked through the system picker, or null when the file came from elsewhere. */
    private Uri currentDocumentUri;
    /** The last descriptor opened for a document; it is closed when the next one is opened. */
    private ParcelFileDescriptor documentDescriptor;
    /**
     * Request code passed with the storage permission request made from onCreate.
     */
    private static final int REQUEST_CODE_PERMISSION = 2001;
    /**
     * Output path of the last compression that ended with success; it is never set on cancel or
     * failure, so preview cannot open a partial file.
     */
    private String targetFilePath;
    /**
     * Probe result for the selected input, or null when FFprobe could not read it; it supplies the
     * duration that the progress percentage divides by.
     */
    private MediaInformation currentMediaInfo;
    /**
     * Probe result for the converted output, set together with targetFilePath after a successful
     * run.
     */
    private MediaInformation targetMediaInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        tvInfo = findViewById(R.id.tv_info);
        tvInfoConvert = findViewById(R.id.tv_info_convert);
        tvProgress = findViewById(R.id.tv_progress);
        tvCmd = findViewById(R.id.tv_cmd);
        spResolution = findViewById(R.id.sp_resolution);
        spCodec = findViewById(R.id.sp_codec);
        spFormat = findViewById(R.id.sp_format);

        findViewById(R.id.btn_select_file).setOnClickListener(this);
        findViewById(R.id.btn_play).setOnClickListener(this);
        findViewById(R.id.btn_compress).setOnClickListener(this);
        findViewById(R.id.btn_preview).setOnClickListener(this);
        findViewById(R.id.btn_device_info).setOnClickListener(this);
        findViewById(R.id.btn_select_media).setOnClickListener(this);
        findViewById(R.id.btn_select_saf).setOnClickListener(this);
        findViewById(R.id.btn_stop).setOnClickListener(this);


        // Runtime permissions exist only from API 23. Both storage permissions are requested when
        // either one is missing, and older devices skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
            }
        }

        // Both callbacks are registered on the library's global Config, so they apply to every
        // FFmpeg and FFprobe run in the process, not just to this screen's commands.
        Config.enableLogCallback(new LogCallback() {
            @Override
            public void apply(LogMessage message) {
                Log.d(Config.TAG, message.getText());
            }
        });

        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                // Progress is elapsed output time over the probed input duration. With time 15000
                // and duration 60000 the percentage is 25. The callback comes on the ffmpeg worker
                // thread, and there is no duration when the input could not be probed.
                if (currentMediaInfo == null) {
                    return;
                }
                double percentage = newStatistics.getTime() * 100 / currentMediaInfo.getDuration();
                // Views may only be changed on the main thread. The percentage is cast to int,
                // which truncates it, so 25.9 is shown as 25.
                runOnUiThread(() -> tvProgress.setText(String.format("percentage: %d, frame: %d, time: %d",
                        (int) percentage,
                        newStatistics.getVideoFrameNumber(),
                        newStatistics.getTime())));
            }
        });
    }


    protected void requestPermission(String[] permissions) {
        // requestPermissions exists only from API 23, so below that the call is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            this.requestPermissions(
                    permissions,
                    REQUEST_CODE_PERMISSION
            );
    }

    /**
     * Opens the document read-only and turns its descriptor number into a "pipe:<fd>" string for
     * FFmpeg's pipe protocol, so descriptor 57 becomes "pipe:57". The previously opened descriptor
     * is closed first. When the URI cannot be opened, the exception is swallowed and "" is returned.
     */
    private String safUriToFFmpegPath(Uri uri) {
        String path = "";
        try {
            if (documentDescriptor != null) {
                documentDescriptor.close();
            }
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
            // The descriptor is kept in the field so it stays open while FFprobe or FFmpeg reads
            // the pipe path that refers to it.
            documentDescriptor = pfd;
            // pfd.getFd() 是文件描述符，将 Android 的文件描述符转换为 FFmpeg 可用的样式
            path = String.format(Locale.getDefault(), "pipe:%d", pfd.getFd());
        } catch (IOException e) {
        }
        // When the URI cannot be opened, the empty string is stored as currentFilePath, so the
        // play and compress checks treat it as no selection and show the select-file toast.
        return path;
    }

    /**
     * 成品视频存储路径
     */
    private String getVideoDestinationPath() {
        // Builds <storage root>/VideoSuperMaster/<current time in ms>, with no extension because
        // the caller appends the format. For example, a clock reading of 1234567890123 gives
        // .../VideoSuperMaster/1234567890123. mkdir creates only the last directory level.
        String rootPth = Environment.getExternalStorageDirectory().getPath();
        String root = rootPth + File.separator + "VideoSuperMaster";
        File file = new File(root);
        if (!file.exists()) {
            new File(root).mkdir();
        }
        String name = String.valueOf(new Date().getTime());
        return root + File.separator + name;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode);

        // A result other than RESULT_OK leaves the previous selection and its probe info
        // unchanged.
        switch (requestCode) {
            case REQUEST_CODE_SELECT_FILE:
                if (resultCode == RESULT_OK) {
                    // The picker returns a list of paths under "paths", and only the first entry
                    // is used.
                    ArrayList<String> pathList = data.getStringArrayListExtra("paths");
                    currentFilePath = pathList.get(0);
                    // Clearing the URI makes play and compress treat the path as a plain file
                    // rather than reopening a document.
                    currentDocumentUri = null;
                    currentMediaInfo = FFprobe.getMediaInformation(currentFilePath);
                    // A null probe result shows a "cannot read this file" message instead of
                    // information.
                    tvInfo.setText(currentMediaInfo != null ? currentMediaInfo.getRawInformation() : "无法读取该文件");
                }
                break;

            case REQUEST_CODE_SELECT_MEDIA:
                if (resultCode == RESULT_OK) {
                    Log.d("Matisse", "Uris: " + Matisse.obtainResult(data));
                    Log.d("Matisse", "Paths: " + Matisse.obtainPathResult(data));
                    // maxSelectable(1) in the launch makes the first path the only one.
                    currentFilePath = Matisse.obtainPathResult(data).get(0);
                    currentDocumentUri = null;
                    currentMediaInfo = FFprobe.getMediaInformation(currentFilePath);
                    tvInfo.setText(currentMediaInfo != null ? currentMediaInfo.getRawInformation() : "无法读取该文件");
                }
                break;

            case REQUEST_CODE_SELECT_SAF:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    currentFilePath = safUriToFFmpegPath(uri);
                    // The URI is kept so that play can pass it to the player and compress can open
                    // a fresh descriptor from it.
                    currentDocumentUri = uri;
                    currentMediaInfo = FFprobe.getMediaInformation(currentFilePath);
                    tvInfo.setText(currentMediaInfo != null ? currentMediaInfo.getRawInformation() : "无法读取该文件");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select_media:
                // Opens the Matisse picker limited to videos, one item, with thumbnails loaded
                // through Glide; the result comes back as REQUEST_CODE_SELECT_MEDIA.
                Matisse.from(this)
                        .choose(MimeType.ofVideo())
                        .showSingleMediaType(true)
                        .maxSelectable(1)
                        .imageEngine(new GlideEngine())
                        .forResult(REQUEST_CODE_SELECT_MEDIA);
                break;

            case R.id.btn_select_saf:
                // 打开系统文件选择器
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("video/*");
                // CATEGORY_OPENABLE limits the choice to documents that openFileDescriptor can
                // open, which safUriToFFmpegPath relies on.
                startActivityForResult(intent, REQUEST_CODE_SELECT_SAF);
                break;

            case R.id.btn_play:
                if (currentFilePath == null || currentFilePath.isEmpty()) {
                    Toast.makeText(this, "请先选择文件", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent playIntent = new Intent(this, PlayerActivity.class);
                playIntent.putExtra("path", currentDocumentUri != null ? currentDocumentUri.toString() : "file://" + currentFilePath);
                startActivity(playIntent);
                break;

            case R.id.btn_compress:
                if (currentFilePath == null || currentFilePath.isEmpty()) {
                    Toast.makeText(this, "请先选择文件", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The probe has read from the document's descriptor, so a document is opened again.
                String inPath = currentDocumentUri != null ? safUriToFFmpegPath(currentDocumentUri) : currentFilePath;
                String resolution = spResolution.getSelectedItem().toString();
                String codec = spCodec.getSelectedItem().toString();
                String format = spFormat.getSelectedItem().toString();
                // With format "mp4" this gives .../VideoSuperMaster/<ms>.mp4.
                String outPath = getVideoDestinationPath() + "." + format;

                // Spinner values are inserted unchanged: resolution for -s, codec name for -c:v,
                // and format as the output extension that sets the container. For example,
                // "640x360", "libx264" and "mp4" produce -i "<in>" -s 640x360 -c:v libx264
                // "<dest>.mp4". Paths are quoted so that names with spaces stay single arguments.
                String cmd = String.format("-i \"%s\" -s %s -c:v %s \"%s\"",
                        inPath, resolution, codec, outPath);
                tvCmd.setText(cmd);
                Log.d(TAG, "cmd: " + cmd);
                // The command runs on an AsyncTask worker, and the callback is delivered in the
                // task's post-execute step on the main thread, so it updates views directly.
                new AsyncSingleFFmpegExecuteTask(cmd, new SingleExecuteCallback() {
                    @Override
                    public void apply(int returnCode, String output) {
                        Log.i(TAG, "returnCode: " + returnCode + ", executeOutput: " + output);
                        if (returnCode == Config.RETURN_CODE_SUCCESS) {
                            Log.i(Config.TAG, "Command execution completed successfully.");
                            // outPath is effectively final, so the callback can capture the path
                            // computed for this run.
                            targetFilePath = outPath;
                            // The output is probed again to show its properties next to the
                            // input's.
                            MediaInformation info = FFprobe.getMediaInformation(outPath);
                            targetMediaInfo = info;
                            Log.d(TAG, "info: " + info);
                            tvInfoConvert.setText(info.getRawInformation());
                            tvProgress.setText("任务完成");
                            // The media scanner adds the new file to the media store so that
                            // gallery apps can list it.
                            MediaScannerConnection.scanFile(TestActivity.this, new String[]{targetFilePath}, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            Log.i(TAG, "onScanCompleted: path: " + path + ", uri: " + uri);
                                        }
                                    });
                        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                            Log.i(Config.TAG, "Command execution cancelled by user.");
                            tvProgress.setText("用户已取消");
                        } else {
                            Log.i(Config.TAG, String.format("Command execution failed with rc=%d and the output below.", returnCode));
                            Config.printLastCommandOutput(Log.INFO);
                            // On failure the library's last command output is shown in place of
                            // the output information.
                            tvInfoConvert.setText(Config.getLastCommandOutput());
                            tvProgress.setText("任务失败");
                        }
                    }
                }).execute();
                break;

            case R.id.btn_preview:
                // Preview needs a completed conversion whose output file is still on disk, because
                // the file may have been removed since it was written.
                if (targetFilePath == null || targetFilePath.isEmpty() || !new File(targetFilePath).exists()) {
                    Toast.makeText(this, "转换未完成", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent previewIntent = new Intent(this, PlayerActivity.class);
                previewIntent.putExtra("path", "file://" + targetFilePath);
                startActivity(previewIntent);
                break;

            case R.id.btn_device_info:
                // ALL_CODECS also lists codecs that are not meant for regular playback. Only
                // encoders are kept, one line each, in the form "<name> types= video/avc".
                MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                MediaCodecInfo[] info = mediaCodecList.getCodecInfos();
                StringBuilder sb = new StringBuilder();
                for (MediaCodecInfo codecInfo : info) {
                    if (codecInfo.isEncoder()) {
                        StringBuilder ss = new StringBuilder();
                        ss.append(codecInfo.getName() + " types=");
                        String[] supportedTypes = codecInfo.getSupportedTypes();
                        for (String supportedType : supportedTypes) {
                            ss.append(" " + supportedType);
                        }
                        sb.append(ss.toString() + "\n");
                    }
                }
                tvInfo.setText(sb.toString());
                break;

            case R.id.btn_stop:
                // Stops the running FFmpeg execution, and the compress callback then receives the
                // cancel return code.
                FFmpeg.cancel();
                break;

            default:
                break;
        }
    }
}
