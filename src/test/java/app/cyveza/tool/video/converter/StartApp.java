/*
 * Boots MainOneActivity through its full Robolectric lifecycle with native graphics, then reads
 * its screen in two ways. Each window held by the shadowed window manager is walked depth-first by
 * print, which skips hidden subtrees and writes non-empty TextView text to standard output. The
 * decor view is then drawn into an ARGB bitmap and saved as a PNG.
 */
package app.cyveza.tool.video.converter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the launcher under Robolectric as the Android host: prints the texts on its screen and
 * saves a screenshot of its window. Run with {@code mvn -q -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainOneActivity activity = Robolectric.buildActivity(MainOneActivity.class).setup().get();
        // Walking the window manager's views, not just the activity's decor, also prints a dialog
        // or any other window added through that manager.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(
                activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            print(window);
        }
        View decor = activity.getWindow().getDecorView();
        // setup() has already taken the activity through resume and a layout pass, so the decor
        // has a real size; a width or height of zero would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so under Maven it lands in target; that
        // folder must already exist, or the stream constructor throws.
        File png = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
