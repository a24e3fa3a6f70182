/* Stand-in for the GSY video player library (com.shuyu.gsyvideoplayer), which no registry serves: a plain player view that shows its title and source and keeps a play state, without decoding video. */
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StandardGSYVideoPlayer extends LinearLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;

    private static final List<StandardGSYVideoPlayer> players = new ArrayList<>();

    private final TextView titleTextView;
    private final TextView urlTextView;
    private final Button backButton;
    private final Button startButton;
    private final Button fullscreenButton;
    private int currentState = CURRENT_STATE_NORMAL;
    private String url;

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.BLACK);
        backButton = addButton("Back");
        titleTextView = addText();
        urlTextView = addText();
        startButton = addButton("Play");
        fullscreenButton = addButton("Full");
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == CURRENT_STATE_PLAYING) {
                    onVideoPause();
                } else {
                    startPlayLogic();
                }
            }
        });
    }

    private TextView addText() {
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.WHITE);
        addView(textView);
        return textView;
    }

    private Button addButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        addView(button);
        return button;
    }

    /**
     * The cache flag is ignored in this stub, whereas the library can cache the source while it
     * plays.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        currentState = CURRENT_STATE_NORMAL;
        titleTextView.setText(title);
        urlTextView.setText(url);
        return true;
    }

    /**
     * Playing here only resets the other players and switches the state and button text. No media
     * is opened or decoded, unlike the library, which prepares and renders the source.
     */
    public void startPlayLogic() {
        if (url == null) {
            return;
        }
        releaseAll();
        players.add(this);
        setState(CURRENT_STATE_PLAYING);
    }

    public void onVideoPause() {
        if (currentState == CURRENT_STATE_PLAYING) {
            setState(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        if (currentState == CURRENT_STATE_PAUSE) {
            setState(CURRENT_STATE_PLAYING);
        }
    }

    private void setState(int state) {
        currentState = state;
        startButton.setText(state == CURRENT_STATE_PLAYING ? "Pause" : "Play");
    }

    public static void releaseAll() {
        for (StandardGSYVideoPlayer player : players) {
            player.setState(CURRENT_STATE_NORMAL);
        }
        players.clear();
    }

    public boolean isInPlayingState() {
        return currentState != CURRENT_STATE_NORMAL;
    }

    public int getCurrentState() {
        return currentState;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public View getBackButton() {
        return backButton;
    }

    public View getFullscreenButton() {
        return fullscreenButton;
    }

    public View getStartButton() {
        return startButton;
    }

    /**
     * These setters have empty bodies in this stub; in the library they toggle touch gestures on
     * the player and set the bottom progress bar's drawable.
     */
    public void setIsTouchWiget(boolean isTouchWiget) {
    }

    public void setIsTouchWigetFull(boolean isTouchWigetFull) {
    }

    public void setBottomProgressBarDrawable(Drawable drawable) {
    }
}
