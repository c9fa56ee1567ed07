/*
 * Wraps one MediaPlayer that plays a local audio file and reports to a PlaybackListener. load()
 * builds and prepares the player, play() starts it and begins a 200 ms progress poll, and pause()
 * and release() act on it. Progress updates and the end-of-playback call are posted through one
 * Handler, so the listener runs on the thread that constructed this object. A null mPlayer means
 * nothing is loaded or the player was released; play, pause, release, isReleased and isPlaying all
 * check it.
 */
package com.fenmedor.popular.ringtones.storage;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

public class RingtonePlayer {

    private MediaPlayer mPlayer = null;
    /**
     * Created along with the object, so it posts to the constructing thread's Looper. Construction
     * therefore needs a thread that has a Looper.
     */
    private Handler handler = new Handler();
    private PlaybackListener listener;

    /**
     * listener is called without a null check on every progress tick and at completion, so it must
     * not be null.
     */
    public RingtonePlayer(Context ctx, PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the given path into a new {@link MediaPlayer} and prepares it.
     * The listener is notified shortly after playback completes.
     */
    public void load(String localPath) throws IOException {
        // Each call assigns a fresh player to mPlayer.
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setDataSource(localPath);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Runnable notifyFinished = new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinished();
                    }
                };
                // Waits 300 ms after completion before calling onFinished. release() does not
                // remove this runnable.
                handler.postDelayed(notifyFinished, 300);
            }
        });
        // prepare() is synchronous, so load() blocks until the file is ready and passes any
        // IOException from it or from setDataSource to the caller.
        mPlayer.prepare();
    }

    public void play() {

        if (mPlayer != null) {
            // start() must come before updateProgress(), because the poll reports and reschedules
            // only while isPlaying() is true.
            mPlayer.start();
            updateProgress();
        }
    }

    public void pause() {
        if (mPlayer != null)
            mPlayer.pause();
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            // Clearing the reference makes isReleased() true, isPlaying() false, and play(), pause()
            // and release() no-ops until load() is called again.
            mPlayer = null;
        }
    }

    public boolean isReleased() {
        return mPlayer == null;
    }

    public boolean isPlaying() {
        if (mPlayer == null)
            return false;
        else
            return mPlayer.isPlaying();
    }

    /**
     * Reports playback progress to the listener and reschedules itself while playing.
     */
    private void updateProgress() {
        // Exceptions from the player, such as calls made in a state it does not accept, are
        // printed and end the poll instead of reaching the Handler.
        try {
            if (mPlayer != null)
                if (mPlayer.isPlaying()) {
                    // Positions are scaled from milliseconds into 200 ms steps, matching the poll
                    // interval. At 3100 ms into a 30000 ms file, the listener gets max 150 and
                    // progress 15.
                    int mCurrentPosition = mPlayer.getCurrentPosition() / 200;
                    int max = mPlayer.getDuration() / 200;
                    listener.onProgress(max, mCurrentPosition);
                    // Poll again after 200 milliseconds
                    if (mPlayer.isPlaying())
                        try {
                            Runnable mUpdateTimeTask = new Runnable() {
                                @Override
                                public void run() {
                                    updateProgress();
                                }
                            };
                            // Each run reschedules itself only while playing, so the loop stops
                            // once playback pauses, completes or the player is released and
                            // mPlayer is null.
                            handler.postDelayed(mUpdateTimeTask, 200);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives progress as counts of 200 ms steps, with max first, and a completion notice 300 ms
     * after playback ends.
     */
    public interface PlaybackListener {
        void onProgress(int max, int progress);

        void onFinished();
    }
}
