/*
 * Plays one checked file in a VideoView. onCreate reads the FileListCellData from the intent,
 * passes its cookie as a request header along with its stream URL, and starts playback at once. A
 * Runnable on the main-thread Handler reposts itself every HEART_INTERVAL while UsercenterFragment
 * accepts the beat. On the first refusal it stops playback and closes the activity. stop() is the
 * one place that cancels the beat and the playback together.
 */
package com.solvato.bddyplayer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.solvato.bddyplayer.entity.FileListCellData;
import com.solvato.bddyplayer.fragment.UsercenterFragment;
import com.solvato.bddyplayer.utils.DoubleClickExitUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the "file" extra's link with its cookie, and keeps the play alive with a heartbeat to the
 * account server once a minute.
 */
public class VideoActivity extends Activity {

    /**
     * 60 * 1000 = 60000 ms; both the first beat and every later one wait this long.
     */
    private static final long HEART_INTERVAL = 60 * 1000;

    private FileListCellData file;
    private VideoView videoView;
    private DoubleClickExitUtil exitUtil;
    private Handler handler = new Handler();
    private Runnable heartRequest = new Runnable() {
        @Override
        public void run() {
            // Reposting from inside run keeps exactly one beat pending at a time.
            if (UsercenterFragment.getInstance().sendHeartRequest()) {
                handler.postDelayed(this, HEART_INTERVAL);
            } else {
                // A refused beat ends the session: stop cancels pending beats and playback before
                // finish closes the screen.
                stop();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Precondition: the starting intent carries the file under "file", as
        // PlayMagnetFragment.startPlay puts it.
        file = (FileListCellData) getIntent().getSerializableExtra("file");
        setTitle(file.getFileName());
        exitUtil = new DoubleClickExitUtil(this);

        findViewById(R.id.btnCollect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text that collect returns is shown as is, so the message comes from
                // UsercenterFragment.
                Toast.makeText(VideoActivity.this, UsercenterFragment.getInstance().collect(file),
                        Toast.LENGTH_SHORT).show();
            }
        });

        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        Map<String, String> headers = new HashMap<String, String>();
        // The file's cookie value is sent under the name FTN5K in the header map that goes with
        // the media request.
        headers.put("Cookie", "FTN5K=" + file.getComCookie());
        videoView.setVideoURI(Uri.parse(file.getComUrl()), headers);
        videoView.start();
        // The first beat comes one interval after playback starts, not at once.
        handler.postDelayed(heartRequest, HEART_INTERVAL);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The exit helper sees the key first; only keys it does not consume reach the default
        // handling.
        return exitUtil.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Cancels the beat before stopping playback, so no later beat runs against a stopped video.
     */
    public void stop() {
        handler.removeCallbacks(heartRequest);
        videoView.stopPlayback();
    }
}
