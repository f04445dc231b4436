/*
 * Plays the recording as soon as the screen is created. It reads the URI from a static field
 * shared by every instance, not from the Intent that started the screen, and the code attaches no
 * playback controls.
 */
package com.zalretix.karaokeremote;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

/**
 * Plays back the video just recorded. MainActivity sets uriRekaman before starting it.
 */
public class RekamanPreview extends AppCompatActivity {
    static Uri uriRekaman;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rekaman_preview);
        VideoView video = (VideoView) findViewById(R.id.VideoRekaman);
        video.setVideoURI(uriRekaman);
        video.start();
    }
}
