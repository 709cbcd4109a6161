/*
 * VideoView that also carries a video URL string and an "original" flag for its callers. The
 * constructors only pass through to VideoView.
 */
package com.dranovel.myantdiary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class BloqueVideo extends VideoView {
    /**
     * Empty until setVideoURL is called.
     */
    String videoUrl = "";
    boolean original = false;

    public BloqueVideo(Context context) {
        super(context);
    }

    public BloqueVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BloqueVideo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getVideoURL() {
        return videoUrl;
    }

    public void setVideoURL(String videoURL) {
        this.videoUrl = videoURL;
    }
}
