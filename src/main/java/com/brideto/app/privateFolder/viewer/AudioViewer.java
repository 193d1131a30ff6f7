/*
 * Plays the audio file whose URI is the launching intent's data, using an ExoPlayer built and
 * prepared in onCreate. A Handler-posted Runnable refreshes the seek bar and the two time labels
 * once a second and reschedules itself. Dragging the seek bar seeks the player, and tapping the
 * image toggles playWhenReady, which a player listener mirrors by swapping the pause and play
 * icons. Pausing or leaving the screen stops playback, and onDestroy cancels the refresh and
 * releases the player.
 */
package com.brideto.app.privateFolder.viewer;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.brideto.app.R;
import com.brideto.app.core.VionUtils;

public class AudioViewer extends AppCompatActivity {
    TextView tvPosition,tvDuration;
    SeekBar seekBar;
    ImageView ivPlayPause;
    ExoPlayer exoPlayer;

    /**
     * Must run before onCreate attaches listeners to these views.
     */
    void getRefs()
    {
        tvPosition=findViewById(R.id.textView);
        tvDuration=findViewById(R.id.textView2);
        seekBar=findViewById(R.id.seekBar);
        ivPlayPause=findViewById(R.id.imageView2);
    }

    Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_viewer);

        getRefs();

        final Uri fileuri=getIntent().getData();
        exoPlayer= new SimpleExoPlayer.Builder(AudioViewer.this).build();
        exoPlayer.prepare(getMediaSource(fileuri));
        // Playback starts on its own as soon as the source has buffered enough.
        exoPlayer.setPlayWhenReady(true);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The refresh Runnable's setProgress also triggers this callback, so without this
                // check every tick would seek the player back to its own position.
                if(fromUser)
                {
                    // Progress is in milliseconds because the max is the duration in milliseconds,
                    // so progress 30000 seeks to 30 s.
                    exoPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                try {
                    // The icon follows the intent to play rather than the actual state, so it
                    // shows pause while buffering.
                    if(playWhenReady) {
                        Glide.with(AudioViewer.this).load(R.drawable.ic_pause).into(ivPlayPause);

                    }
                    else
                    {
                        Glide.with(AudioViewer.this).load(R.drawable.ic_play).into(ivPlayPause);

                    }
                }
                catch (Exception e)
                {

                }
            }
        });

        ivPlayPause.setOnClickListener(imageview->{
            // Only flips the flag; the listener above then redraws the icon.
            exoPlayer.setPlayWhenReady(!exoPlayer.getPlayWhenReady());
        });

        handler=new Handler();
        // Refreshes the seek bar and time labels once a second
        Runnable r=new Runnable() {
            @Override
            public void run() {
                try {
                    // The max is set on every tick so that it picks up the duration once
                    // preparation makes it known.
                    seekBar.setMax((int) exoPlayer.getDuration());
                    seekBar.setProgress((int) exoPlayer.getCurrentPosition());
                    tvPosition.setText(VionUtils.formatMillis((int) exoPlayer.getCurrentPosition()));
                    tvDuration.setText(VionUtils.formatMillis((int) exoPlayer.getDuration()));
                    // This call sits inside the try, so an exception skips it and ends the refresh
                    // loop for good.
                    handler.postDelayed(this, 1000);
                }
                catch (Exception e)
                {
                    
                }
            }
        };
        // The first tick comes one second after creation.
        handler.postDelayed(r,1000);

    }

    private MediaSource getMediaSource(Uri fileuri) {


        // "exoplayer" is sent as the user-agent string for any HTTP reads.
        DefaultDataSourceFactory defaultDataSourceFactory=new DefaultDataSourceFactory(AudioViewer.this, "exoplayer");
        // A progressive source reads the URI as one ordinary media file.
        return new ProgressiveMediaSource.Factory(defaultDataSourceFactory).createMediaSource(fileuri);
    }

@Override
    protected void onPause() {
        super.onPause();
    try {
        // Playback stops whenever the activity loses the foreground.
        exoPlayer.setPlayWhenReady(false);
    }
    catch (Exception e)
    {

    }

    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            exoPlayer.setPlayWhenReady(false);
        }
        catch (Exception e)
        {

        }

    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves on purpose, such as by pressing Home.
        super.onUserLeaveHint();
        try {
            exoPlayer.setPlayWhenReady(false);
        }
        catch (Exception e)
        {

        }
    }

    @Override
    protected void onDestroy() {
        // Ends the once-a-second refresh, which would otherwise keep this screen alive.
        handler.removeCallbacksAndMessages(null);
        try {
            exoPlayer.setPlayWhenReady(false);
            // After release the player must not be used again.
            exoPlayer.release();
        }
        catch (Exception e)
        {

        }
        // The superclass call comes last, after the screen's own cleanup.
        super.onDestroy();
    }
}
