/*
 * Wraps a sound-effect player and a background-music player behind one shared object. setContext
 * builds both players from an Activity and must run first, since every other method uses them.
 * Preload, play and stop requests are posted to that Activity's UI thread with paths under
 * Resources/, while pause, resume and the background/foreground hooks call the music player on the
 * caller's thread.
 */
package com.ixratix.unitysoundmanager;

import android.app.Activity;
import android.content.Context;

public class UnityPlugIn {

    private Activity m_activity = null;

    private static UnityPlugIn m_instance;
    private Cocos2dxSound sCocos2dSound = null;
    private Cocos2dxMusic sCocos2dMusic = null;
    private Context context;

    /**
     * Every path handed to the players gets this prefix, so "hit.wav" becomes "Resources/hit.wav".
     */
    private String getFullPath(String fileName) {
        return "Resources/" + fileName;
    }

    /**
     * Creates the instance on the first call and returns that same one on later calls.
     */
    public static UnityPlugIn instance() {
        if (m_instance == null)
            m_instance = new UnityPlugIn();
        return m_instance;
    }

    private void vi() {
    }

    public UnityPlugIn() {
    }

    private void setContext(Activity activity) {

        this.m_activity = activity;
        context = activity;

        // Each call replaces both players with new ones bound to the given Activity.
        sCocos2dSound = new Cocos2dxSound(m_activity);
        sCocos2dMusic = new Cocos2dxMusic(m_activity);
    }

    private void onEnterBackgroundMusic() {

        sCocos2dMusic.onEnterBackground();

    }
    private void onEnterForegroundMusic() {

        sCocos2dMusic.onEnterForeground();

    }
    private int preloadEffect(final String path) {

        m_activity.runOnUiThread(new Runnable() {


            public void run() {
                sCocos2dSound.preloadEffect(getFullPath(path));

            }
        });

        // Returns 1 as soon as the task is posted, before the preload runs, so the value does not
        // report its outcome.
        return 1;
    }

    private int playEffect(final String path, final boolean isLoop, final float
            pitch, final float pan, final float gain) {

        m_activity.runOnUiThread(new Runnable() {

            public void run() {
                sCocos2dSound.playEffect(getFullPath(path), isLoop, pitch, pan, gain);
            }

        });

        return 1;

    }


    private int preloadMusic(final String path) {

        m_activity.runOnUiThread(new Runnable() {

            public void run() {
                sCocos2dMusic.preloadBackgroundMusic(getFullPath(path));
            }

        });

        return 1;
    }

    private int playMusic(final String path, final boolean isLoop) {

        m_activity.runOnUiThread(new Runnable() {

            public void run() {
                sCocos2dMusic.playBackgroundMusic(getFullPath(path), isLoop);
            }

        });

        return 1;
    }

    /**
     * This runs on the calling thread rather than being posted, so it can run before a play that
     * is still queued on the UI thread.
     */
    private void resumeMusic() {

        sCocos2dMusic.resumeBackgroundMusic();

    }
    private void pauseMusic() {

        sCocos2dMusic.pauseBackgroundMusic();

    }

    /**
     * Posted to the UI thread like playMusic, so a stop called right after a play runs after it.
     */
    private void stopMusic() {

        m_activity.runOnUiThread(new Runnable() {

            public void run() {
                sCocos2dMusic.stopBackgroundMusic();
            }

        });

    }

}
