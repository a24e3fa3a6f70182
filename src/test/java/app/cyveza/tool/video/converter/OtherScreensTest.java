/*
 * Exercises the remaining screens under Robolectric, reusing MainOneActivityTest's helpers for
 * generated videos, picking, dialog buttons and looper waits. The converted-files list is fed
 * files placed straight into getRootPath, with modified times set to control their order. It is
 * driven through the rows' popup menus, which are found among the window manager's views. Further
 * tests cover TestActivity's spinner and document-picker paths, the bottom navigation,
 * PlayerActivity's lifecycle and MediaInfoAdapter's stream filter.
 */
package app.cyveza.tool.video.converter;

import static app.cyveza.tool.video.converter.MainOneActivityTest.allowStorage;
import static app.cyveza.tool.video.converter.MainOneActivityTest.makeVideo;
import static app.cyveza.tool.video.converter.MainOneActivityTest.pickVideo;
import static app.cyveza.tool.video.converter.MainOneActivityTest.press;
import static app.cyveza.tool.video.converter.MainOneActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.StreamInformation;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Creates an empty file with the given modified time. createNewFile returns false if the name
     * already exists, which fails the test instead of reusing the old file.
     */
    private static File converted(String name, long modified) throws Exception {
        File file = new File(MainOneActivity.getRootPath(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition only returns holders that a layout pass has created, so
        // the list is measured and laid out at 1080x1920 first. Otherwise the call gives null and
        // itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.tv_path)).getText().toString();
    }

    /** Opens a row's menu and picks the item with the given title from the popup on screen. */
    private static void menu(Context context, View row, String title) {
        row.findViewById(R.id.btn_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup opens in its own window, and the last view the window manager holds is the
        // most recently added one.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView items = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by comparing each adapter item's toString with the title exactly.
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                // Idles so the item's handler has run before the caller inspects dialogs, files or
                // toasts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Searches depth-first and returns the first ListView in child order, or null when the subtree
     * has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void convertedListShowsNewestFirstAndPlaysOnTap() throws Exception {
        // With no files in the root path, the list shows its empty view.
        UserConvertedActivity empty = Robolectric.buildActivity(UserConvertedActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());

        converted("old.mp4", 1_000_000_000_000L);
        // new.mp4 gets the later modified time and must be listed first.
        File newer = converted("new.mp4", 1_700_000_000_000L);
        UserConvertedActivity activity = Robolectric.buildActivity(UserConvertedActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals("new.mp4", name(row(list, 0)));
        assertEquals("old.mp4", name(row(list, 1)));

        // Tapping a row plays that file, passing its file Uri as path and its name as title.
        row(list, 0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(newer).toString(), play.getStringExtra("path"));
        assertEquals("new.mp4", play.getStringExtra("title"));
    }

    @Test
    public void convertedItemMenuRenamesAndDeletes() throws Exception {
        // A real video is moved into the root path so the media-info item has streams to report.
        File source = makeVideo("clip.mp4", 1, "320x240");
        File file = new File(MainOneActivity.getRootPath(), "clip.mp4");
        file.getParentFile().mkdirs();
        assertTrue(source.renameTo(file));
        UserConvertedActivity activity = Robolectric.buildActivity(UserConvertedActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        // 文件路径 shows the full path as the dialog message, and 媒体信息 below shows JSON naming the
        // h264 codec.
        menu(activity, row(list, 0), "文件路径");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(file.getPath(), message.getText().toString());
        menu(activity, row(list, 0), "媒体信息");
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("\"codec_name\": \"h264\""));

        menu(activity, row(list, 0), "重命名");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(android.R.id.text1)).setText("holiday");
        // The entered name has no extension, yet the file comes out as holiday.mp4. The row
        // updates in place and the toast shows the old name followed by 修改成功.
        press(rename, DialogInterface.BUTTON_POSITIVE);
        File renamed = new File(MainOneActivity.getRootPath(), "holiday.mp4");
        assertTrue(renamed.exists());
        assertFalse(file.exists());
        assertEquals("holiday.mp4", name(row(list, 0)));
        assertEquals("clip.mp4修改成功", ShadowToast.getTextOfLatestToast());

        menu(activity, row(list, 0), "删除");
        // Confirming the delete dialog removes the file and its row, and the empty view shows
        // again.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(renamed.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void testScreenCompressesWithTheSpinnerChoices() throws Exception {
        // The space in the file name checks that the command quotes the input path.
        makeVideo("my clip.mp4", 1, "320x240");
        allowStorage();
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        activity.findViewById(R.id.btn_preview).performClick();
        // Before any conversion, preview only shows the 转换未完成 toast.
        assertEquals("转换未完成", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_select_media).performClick();
        pickVideo(activity);
        TextView info = activity.findViewById(R.id.tv_info);
        assertTrue(info.getText().toString().contains("\"codec_name\": \"h264\""));
        ((android.widget.Spinner) activity.findViewById(R.id.sp_codec)).setSelection(1);
        ((android.widget.Spinner) activity.findViewById(R.id.sp_format)).setSelection(1);
        // Spinner index 1 for both codec and format puts mpeg4 and an mkv output into the command,
        // as the regex below requires.
        activity.findViewById(R.id.btn_compress).performClick();
        TextView progress = activity.findViewById(R.id.tv_progress);
        waitFor(() -> "任务完成".equals(progress.getText().toString()));

        String command = ((TextView) activity.findViewById(R.id.tv_cmd)).getText().toString();
        // The command text must be exactly: quoted input, -s 640x360, -c:v mpeg4, then a quoted
        // output named by digits with .mkv inside a VideoSuperMaster directory.
        assertTrue(command, command.matches("-i \"\\S+/my clip\\.mp4\" -s 640x360 -c:v mpeg4 \"\\S+/VideoSuperMaster/\\d+\\.mkv\""));
        // Cuts the output path from just past the last space-quote to before the final quote. For
        // example ' "/d/VideoSuperMaster/12.mkv"' yields /d/VideoSuperMaster/12.mkv; the space
        // inside "my clip" is not followed by a quote, so it is skipped.
        String out = command.substring(command.lastIndexOf(" \"") + 2, command.length() - 1);
        assertTrue(new File(out).exists());
        assertTrue(((TextView) activity.findViewById(R.id.tv_info_convert)).getText().toString().contains("\"width\": 640"));

        activity.findViewById(R.id.btn_preview).performClick();
        assertEquals("file://" + out, shadowOf(activity).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void testScreenReadsAVideoFromTheDocumentPicker() throws Exception {
        File source = makeVideo("clip.mp4", 1, "320x240");
        // allowStorage is not called in this test.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        activity.findViewById(R.id.btn_select_saf).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The document picker request asks ACTION_OPEN_DOCUMENT for any video type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("video/*", request.getType());

        // Returns the generated clip as the picked document. Its info then reports a width of 320,
        // and play reuses the same Uri.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        TextView info = activity.findViewById(R.id.tv_info);
        assertTrue(info.getText().toString().contains("\"width\": 320"));
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(Uri.fromFile(source).toString(), shadowOf(activity).getNextStartedActivity().getStringExtra("path"));

        File notes = new File(source.getParentFile(), "notes.mp4");
        // A file with an .mp4 name but text content cannot be read as media, so the info view
        // shows 无法读取该文件 instead.
        java.nio.file.Files.write(notes.toPath(), "not a video".getBytes());
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals("无法读取该文件", info.getText().toString());
    }

    @Test
    public void bottomNavigationSwitchesPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        // The navigation starts on browserFragment.
        assertEquals(R.id.browserFragment, navigation.getSelectedItemId());
        navigation.setSelectedItemId(R.id.userFragment);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.userFragment,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.browserFragment);
        // Navigating through the generated action also moves the selected bottom item, so the bar
        // follows the controller as well as driving it.
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(BrowserFragmentDirections.actionBrowserFragmentToToolFragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.toolFragment, navigation.getSelectedItemId());
    }

    @Test
    public void playerShowsTheTitleAndPlays() {
        // The path only has to be a Uri string here; the test checks the title, state changes and
        // finishing.
        Intent intent = new Intent().putExtra("path", "file:///sdcard/a.mp4").putExtra("title", "a.mp4");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        StandardGSYVideoPlayer player = controller.get().findViewById(R.id.player);
        assertEquals("a.mp4", player.getTitleTextView().getText().toString());
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PLAYING, player.getCurrentState());
        // controller.pause and resume go through onPause and onResume, which the player follows to
        // PAUSE and back to PLAYING.
        controller.pause();
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PAUSE, player.getCurrentState());
        controller.resume();
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_PLAYING, player.getCurrentState());
        player.getBackButton().performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void mediaInfoKeepsOnlyVideoAndAudioStreams() {
        List<StreamInformation> streams = new ArrayList<>();
        // Four bare streams with only a type set, one spelled in upper case; the adapter must keep
        // exactly two of them.
        for (String type : new String[]{"VIDEO", "subtitle", "audio", "data"}) {
            StreamInformation stream = new StreamInformation();
            stream.setType(type);
            streams.add(stream);
        }
        MediaInfoAdapter adapter = new MediaInfoAdapter();
        adapter.setData(streams);
        assertEquals(2, adapter.getItemCount());
    }
}
