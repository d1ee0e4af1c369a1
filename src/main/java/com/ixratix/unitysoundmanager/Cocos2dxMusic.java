/*
 * Plays one background music asset at a time through a single MediaPlayer. Preloading a new path
 * releases the old player and prepares a new one synchronously; playing restarts the track from
 * its start. Two flags separate pauses. mPaused is set by pauseBackgroundMusic and cleared by
 * resume, and mPausedByBackground is set by onEnterBackground and cleared by onEnterForeground. As
 * a result, a track the game paused itself stays paused when the app returns.
 */
package com.ixratix.unitysoundmanager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Background music: one MediaPlayer on one asset at a time. Going to the background pauses what is
 * playing; coming back resumes only what the background paused.
 */
public class Cocos2dxMusic {

    private static final String TAG = "Cocos2dxMusic";

    private final Context mContext;
    private MediaPlayer mBackgroundMediaPlayer;
    private String mCurrentPath;
    private boolean mPaused;
    private boolean mPausedByBackground;

    public Cocos2dxMusic(Context context) {
        mContext = context;
    }

    public void preloadBackgroundMusic(String path) {
        // The same path with a live player is kept as is, so replaying it reuses the prepared
        // player.
        if (path.equals(mCurrentPath) && mBackgroundMediaPlayer != null) {
            return;
        }
        // release also clears both pause flags.
        release();
        mBackgroundMediaPlayer = createPlayer(path);
        if (mBackgroundMediaPlayer != null) {
            // After a failed load mCurrentPath stays null, so the next call tries the asset again.
            mCurrentPath = path;
        }
    }

    public void playBackgroundMusic(String path, boolean isLoop) {
        preloadBackgroundMusic(path);
        if (mBackgroundMediaPlayer == null) {
            return;
        }
        mBackgroundMediaPlayer.setLooping(isLoop);
        // seekTo(0) restarts a track that was paused or already playing.
        mBackgroundMediaPlayer.seekTo(0);
        mBackgroundMediaPlayer.start();
        mPaused = false;
        mPausedByBackground = false;
    }

    public void pauseBackgroundMusic() {
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            mBackgroundMediaPlayer.pause();
            mPaused = true;
        }
    }

    public void resumeBackgroundMusic() {
        // Only a pause made by pauseBackgroundMusic is resumed here.
        if (mBackgroundMediaPlayer != null && mPaused) {
            mBackgroundMediaPlayer.start();
            mPaused = false;
            mPausedByBackground = false;
        }
    }

    public void stopBackgroundMusic() {
        release();
    }

    public void onEnterBackground() {
        // Only a player that is actually playing is paused, so a track the game already paused is
        // not marked for resuming.
        if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
            mBackgroundMediaPlayer.pause();
            mPausedByBackground = true;
        }
    }

    public void onEnterForeground() {
        if (mBackgroundMediaPlayer != null && mPausedByBackground) {
            mBackgroundMediaPlayer.start();
            mPausedByBackground = false;
        }
    }

    private MediaPlayer createPlayer(String path) {
        MediaPlayer player = new MediaPlayer();
        // openFd works only on assets stored uncompressed. The descriptor is closed once
        // setDataSource returns.
        try (AssetFileDescriptor fd = mContext.getAssets().openFd(path)) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // prepare blocks the calling thread until the player is ready.
            player.prepare();
            return player;
        } catch (Exception e) {
            Log.e(TAG, "error loading music " + path, e);
            // The partly set-up player is released on failure so its native resources are not
            // held.
            player.release();
            return null;
        }
    }

    private void release() {
        if (mBackgroundMediaPlayer != null) {
            mBackgroundMediaPlayer.release();
        }
        mBackgroundMediaPlayer = null;
        mCurrentPath = null;
        mPaused = false;
        mPausedByBackground = false;
    }
}
