/*
 * Drives MainOneActivity end to end under Robolectric with real media files. makeVideo writes
 * clips by calling a host ffmpeg, pickVideo plays the Matisse picker, and waitFor pumps the main
 * looper until a conversion shows its result. Most tests go through start, which stores consent
 * and grants storage first, so neither the privacy notice nor the storage prompt gets in the way;
 * the first two tests skip it to check those prompts. Outputs are checked with mobile-ffmpeg's
 * FFprobe in the directory getRootPath returns, and each test that picks writes exactly one video
 * because pickVideo demands a single entry.
 */
package app.cyveza.tool.video.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.StreamInformation;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainOneActivityTest {

    /** Writes a video with an audio track, as a camera would leave it on the device. */
    static File makeVideo(String name, int seconds, String size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
        // The Movies folder may not exist yet, so it is created before ffmpeg writes into it.
        file.getParentFile().mkdirs();
        // Runs the ffmpeg found on the host's PATH. Its inputs are a lavfi test pattern at 25 fps
        // and a sine tone, both lasting the given seconds, encoded as H.264 at 600k with AAC
        // audio; -shortest ends the file with the shorter input and -y overwrites an earlier copy.
        Process process = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=" + size + ":rate=25",
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "libx264", "-preset", "ultrafast",
                "-b:v", "600k", "-c:a", "aac", "-shortest", file.getPath()).inheritIO().start();
        // Blocks until ffmpeg exits, and any non-zero exit fails the test here instead of
        // surfacing later as an empty picker.
        assertEquals(0, process.waitFor());
        return file;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 120000 ms from the first call. The condition is checked first, so one
        // that is already true returns without sleeping or idling.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Robolectric queues main-thread work until the looper is idled. Without this,
            // callbacks posted to update the views would never run and the condition could never
            // change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Chooses the only video in the picker that the activity started, and hands the result back. */
    static void pickVideo(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the activity's next startActivityForResult request, which must target
        // MatisseActivity.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(MatisseActivity.class.getName(), request.intent.getComponent().getClassName());
        // Builds the picker from that same intent so it sees the options the activity set.
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, request.intent).setup().get();
        ListView list = (ListView) shadowOf(picker).getContentView();
        // Exactly one entry is required, so a test must leave a single video on storage before
        // picking.
        assertEquals(1, list.getCount());
        // Clicking the first row must make the picker finish, which isFinishing confirms before
        // its result is read.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(picker.isFinishing());
        // Hands the picker's result code and data back as if Matisse had returned; passing the
        // original request intent lets Robolectric match the request code.
        shadow.receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static void allowStorage() {
        // Granting both storage permissions up front keeps actions from raising the storage dialog
        // that actionsAskForStorageFirst checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
    }

    private MainOneActivity start() {
        // Consent must be stored before the activity is built; otherwise the privacy notice
        // appears on start-up, as privacyNoticeShowsUntilConsent checks.
        MyApp.setConsentAgreement(RuntimeEnvironment.getApplication());
        allowStorage();
        return Robolectric.buildActivity(MainOneActivity.class).setup().get();
    }

    /** Starts the launcher after consent and picks the one generated video through the open button. */
    private MainOneActivity startAndPick() {
        MainOneActivity activity = start();
        click(activity, R.id.btn_open);
        pickVideo(activity);
        return activity;
    }

    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idles so work posted by the button's handler has run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private static File onlyConverted() {
        // Exactly one entry is required, so the conversion under test must be the only file in the
        // root path.
        File[] files = new File(MainOneActivity.getRootPath()).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private static StreamInformation video(MediaInformation info) {
        for (StreamInformation stream : info.getStreams()) {
            // Matches the lower-case type exactly, and the first video stream found is returned.
            if (stream.getType().equals("video")) {
                return stream;
            }
        }
        throw new AssertionError("no video stream");
    }

    @Test
    public void privacyNoticeShowsUntilConsent() {
        // No consent is stored yet, so this launch shows the notice. Declining must finish the
        // activity and leave the flag false.
        MainOneActivity declined = Robolectric.buildActivity(MainOneActivity.class).setup().get();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        press(notice, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        assertFalse(MyApp.isConsentAgreement(declined));

        // Clears the recorded dialogs so getLatestDialog cannot return the declined notice.
        ShadowDialog.reset();
        MainOneActivity agreed = Robolectric.buildActivity(MainOneActivity.class).setup().get();
        notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The user-agreement button opens a second dialog whose message is the app_user_agreement
        // text; the notice stays usable underneath it.
        notice.findViewById(R.id.btn_user_agreement).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(agreed.getString(R.string.app_user_agreement),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Agreeing stores consent, and the first permission then requested is READ_PHONE_STATE.
        press(notice, DialogInterface.BUTTON_POSITIVE);
        assertTrue(MyApp.isConsentAgreement(agreed));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(agreed).getLastRequestedPermission().requestedPermissions[0]);

        ShadowDialog.reset();
        // Consent persists in preferences within the test, so a third launch shows no dialog at
        // all.
        Robolectric.buildActivity(MainOneActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void actionsAskForStorageFirst() {
        // Consent is stored but storage is not granted, unlike start().
        MyApp.setConsentAgreement(RuntimeEnvironment.getApplication());
        MainOneActivity activity = Robolectric.buildActivity(MainOneActivity.class).setup().get();
        click(activity, R.id.btn_open);
        // Open must not start the picker yet but shows a dialog; that dialog's positive button
        // asks for WRITE_EXTERNAL_STORAGE.
        assertNull(shadowOf(activity).getNextStartedActivity());
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pickedVideoShowsItsInfoAndSimpleModeDefaults() throws Exception {
        // A 2-second 320x240 clip, so the duration reads 00:00:02 and the first resolution chip
        // equals the source size.
        File source = makeVideo("clip.mp4", 2, "320x240");
        MainOneActivity activity = start();
        assertFalse(activity.findViewById(R.id.btn_start).isEnabled());
        click(activity, R.id.btn_open);
        pickVideo(activity);

        assertTrue(text(activity, R.id.tv_source_path).endsWith(source.getPath()));
        assertEquals("时长: 00:00:02", text(activity, R.id.tv_source_duration));
        androidx.recyclerview.widget.RecyclerView streams = activity.findViewById(R.id.rv_media_info);
        // Two streams: the video and the sine audio track that makeVideo adds.
        assertEquals(2, streams.getAdapter().getItemCount());
        assertTrue(activity.findViewById(R.id.btn_start).isEnabled());
        // Picking also starts the source playing in the embedded player.
        assertTrue(((StandardGSYVideoPlayer) activity.findViewById(R.id.player)).isInPlayingState());

        // The default percentage aims at 240 kb/s, clamped to 1..99.
        long bitrate = video(FFprobe.getMediaInformation(source.getPath())).getBitrate();
        // With numbers: a bitrate of 480 gives 24000/480 = 50; 30000 gives 0 after integer
        // division, which max lifts to 1; 100 gives 240, which min caps at 99.
        long expected = Math.max(1, Math.min(99, 24000 / bitrate));
        assertEquals(expected, (long) ((Slider) activity.findViewById(R.id.slider_percentage)).getValue());
        assertEquals(expected + "%", text(activity, R.id.tv_percentage));
        // Only the shape of the estimate is checked: digits, dots or commas, then KB.
        assertTrue(text(activity, R.id.tv_target_size).matches("预计大小：[\\d.,]+ KB"));
        // Resolution chips keep the aspect ratio with an even width.
        ChipGroup resolutions = activity.findViewById(R.id.chip_group_pro_resolution);
        // Chip 0 is the source size. Chip 3 is three times it, so 320x240 becomes 960x720.
        assertEquals("320x240", ((Chip) resolutions.getChildAt(0)).getText().toString());
        assertEquals("960x720", ((Chip) resolutions.getChildAt(3)).getText().toString());
    }

    @Test
    public void simpleConversionWritesTheResultAndOffersIt() throws Exception {
        makeVideo("clip.mp4", 2, "320x240");
        MainOneActivity activity = startAndPick();
        ((Slider) activity.findViewById(R.id.slider_percentage)).setValue(50);

        click(activity, R.id.btn_start);
        FrameLayout banner = activity.findViewById(R.id.banner_container);
        // Straight after the click, before any idling, the banner container holds one view and
        // Open is disabled while the job runs.
        assertEquals(1, banner.getChildCount());
        assertFalse(activity.findViewById(R.id.btn_open).isEnabled());
        // layout_control_finish turning visible marks the end of the job.
        waitFor(() -> activity.findViewById(R.id.layout_control_finish).getVisibility() == View.VISIBLE);

        assertTrue(text(activity, R.id.tv_state).startsWith("任务完成"));
        assertEquals("100%", text(activity, R.id.tv_progress));
        // Once the job finishes, the banner container is emptied again.
        assertEquals(0, banner.getChildCount());
        File result = onlyConverted();
        assertTrue(result.getName().endsWith(".mp4"));
        StreamInformation stream = video(FFprobe.getMediaInformation(result.getPath()));
        assertEquals("h264", stream.getCodec());
        // The height stays 240, so 50% in simple mode leaves the picture size alone.
        assertEquals(240L, (long) stream.getHeight());

        // The play button gives PlayerActivity the output's file Uri string as path and its name
        // as title, the two extras PlayerActivity reads.
        click(activity, R.id.btn_convert_play);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(result).toString(), play.getStringExtra("path"));
        assertEquals(result.getName(), play.getStringExtra("title"));
        click(activity, R.id.btn_convert_list_2);
        assertEquals(UserConvertedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void proModePassesTheCheckedChipsToFFmpeg() throws Exception {
        // An mkv source lets the test see that the output keeps the source's extension.
        makeVideo("clip.mkv", 2, "320x240");
        MainOneActivity activity = startAndPick();
        TabLayout tabs = activity.findViewById(R.id.tab_mode);
        // Tab 1 switches to pro mode, which shows layout_pro and hides layout_simple.
        tabs.getTabAt(1).select();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_pro).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_simple).getVisibility());
        ((ChipGroup) activity.findViewById(R.id.chip_group_pro_resolution)).getChildAt(1).performClick();
        // checkChip finds chips by their text, while resolution chip 1 above was clicked by index.
        checkChip(activity, R.id.chip_group_pro_codec, "mpeg4");
        checkChip(activity, R.id.chip_group_pro_fps, "15");
        checkChip(activity, R.id.chip_group_pro_bitrate, "500k");

        click(activity, R.id.btn_start);
        waitFor(() -> activity.findViewById(R.id.layout_control_finish).getVisibility() == View.VISIBLE);

        // No format chip is checked, so the source's extension is kept.
        File result = onlyConverted();
        assertTrue(result.getName().endsWith(".mkv"));
        StreamInformation stream = video(FFprobe.getMediaInformation(result.getPath()));
        // Each checked chip shows up in the output: the mpeg4 codec, a width of 480 from
        // resolution chip 1, and an average frame rate of 15/1.
        assertEquals("mpeg4", stream.getCodec());
        assertEquals(480L, (long) stream.getWidth());
        assertEquals("15/1", stream.getAverageFrameRate());
    }

    @Test
    public void proModeWithoutChipsKeepsTheSourceSettings() throws Exception {
        // An mkv video stream has no bitrate of its own.
        makeVideo("clip.mkv", 1, "320x240");
        MainOneActivity activity = startAndPick();
        ((TabLayout) activity.findViewById(R.id.tab_mode)).getTabAt(1).select();

        click(activity, R.id.btn_start);
        // Waits on the prefix 任务 rather than the full 任务完成, so any state with that prefix ends the
        // wait. The next assert then prints the state text if it is not completion.
        waitFor(() -> text(activity, R.id.tv_state).startsWith("任务"));
        assertTrue(text(activity, R.id.tv_state), text(activity, R.id.tv_state).startsWith("任务完成"));
        // With no chip checked the width stays 320, the source's.
        assertEquals(320L, (long) video(FFprobe.getMediaInformation(onlyConverted().getPath())).getWidth());
    }

    /**
     * Clicks the first chip whose text equals the given text exactly; if no chip matches, the test
     * fails.
     */
    private static void checkChip(Activity activity, int group, String text) {
        ChipGroup chips = activity.findViewById(group);
        for (int i = 0; i < chips.getChildCount(); i++) {
            Chip chip = (Chip) chips.getChildAt(i);
            if (chip.getText().toString().equals(text)) {
                chip.performClick();
                return;
            }
        }
        throw new AssertionError("no chip " + text);
    }

    @Test
    public void previewPlaysTheFirstFiveSeconds() throws Exception {
        // An 8-second source, longer than the 5 seconds the preview should cover.
        makeVideo("clip.mp4", 8, "320x240");
        MainOneActivity activity = startAndPick();

        click(activity, R.id.btn_preview);
        // The preview is finished when the state reads 预览完成, and it then launches PlayerActivity
        // titled preview.mp4.
        waitFor(() -> "预览完成".equals(text(activity, R.id.tv_state)));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("preview.mp4", play.getStringExtra("title"));
        MediaInformation preview = FFprobe.getMediaInformation(Uri.parse(play.getStringExtra("path")).getPath());
        // The duration is divided by 1000 and must be 5 within 0.2, so anything from 4.8 to 5.2
        // passes.
        assertEquals(5.0, preview.getDuration() / 1000.0, 0.2);
        // The preview is not written to the converted-files directory, which stays empty.
        assertEquals(0, new File(MainOneActivity.getRootPath()).list().length);
    }

    @Test
    public void stopCancelsAndRemovesTheUnfinishedFile() throws Exception {
        // A 60-second 1280x720 clip keeps the job running long enough to be stopped partway.
        makeVideo("clip.mp4", 60, "1280x720");
        MainOneActivity activity = startAndPick();

        click(activity, R.id.btn_start);
        // Waiting for progress to leave 0% makes sure Stop hits a job that is already encoding.
        waitFor(() -> !"0%".equals(text(activity, R.id.tv_progress)));
        click(activity, R.id.btn_stop);
        waitFor(() -> "用户已取消".equals(text(activity, R.id.tv_state)));
        // Cancelling removes the partial output, leaving the converted directory empty.
        assertEquals(0, new File(MainOneActivity.getRootPath()).list().length);
        // Start is shown and enabled again, ready for another run.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_start).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_start).isEnabled());
    }

    @Test
    public void toolbarMenuOpensScreens() throws Exception {
        // Made only so the picker opened from the player menu has its one required entry.
        makeVideo("clip.mp4", 1, "320x240");
        MainOneActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction runs the menu handler directly; the browser and more items each
        // start their activity.
        toolbar.getMenu().performIdentifierAction(R.id.menu_browser, 0);
        assertEquals(BrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        toolbar.getMenu().performIdentifierAction(R.id.menu_more, 0);
        assertEquals(MoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The player item opens the same Matisse picker, and the picked video starts playing at
        // once.
        toolbar.getMenu().performIdentifierAction(R.id.menu_player, 0);
        pickVideo(activity);
        StandardGSYVideoPlayer player = activity.findViewById(R.id.player);
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PLAYING, player.getCurrentState());
        // Playing a file does not choose it for conversion.
        assertFalse(activity.findViewById(R.id.btn_start).isEnabled());
    }
}
