/*
 * Plays one video in a StandardGSYVideoPlayer. onCreate sets the player up from the launching
 * intent's path and title extras, hides its fullscreen button and starts playback, and the
 * player's back button closes the screen. The activity's pause and resume callbacks are passed on
 * to the player, and destroying the activity releases GSYVideoManager's videos.
 */
package app.cyveza.tool.video.converter;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Plays the Uri string in extra "path", titled with extra "title".
 */
public class PlayerActivity extends AppCompatActivity {
    private StandardGSYVideoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        player = findViewById(R.id.player);
        String title = getIntent().getStringExtra("title");
        // The path extra goes to setUp unchanged; a missing title becomes an empty string so the
        // title view never gets null.
        player.setUp(getIntent().getStringExtra("path"), false, title == null ? "" : title);
        player.getFullscreenButton().setVisibility(View.GONE);
        player.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        player.startPlayLogic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        player.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.onVideoResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases every video GSYVideoManager holds, not only this player's.
        GSYVideoManager.releaseAllVideos();
    }
}
