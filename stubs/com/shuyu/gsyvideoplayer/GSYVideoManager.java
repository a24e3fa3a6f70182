/* Stand-in for the GSY video player library (com.shuyu.gsyvideoplayer), which no registry serves: a plain player view that shows its title and source and keeps a play state, without decoding video. */
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class GSYVideoManager {
    public static void releaseAllVideos() {
        StandardGSYVideoPlayer.releaseAll();
    }
}
