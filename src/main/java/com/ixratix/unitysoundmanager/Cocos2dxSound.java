package com.ixratix.unitysoundmanager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.function.IntSupplier;

/** Sound effects: each asset is loaded into one SoundPool once and played from there. */
public class Cocos2dxSound {

    private static final String TAG = "Cocos2dxSound";
    private static final int MAX_STREAMS = 5;

    private final Context mContext;
    private final SoundPool mSoundPool;
    private final HashMap<String, Integer> mPathSoundIds = new HashMap<>();
    private final HashMap<Integer, IntSupplier> mPendingPlays = new HashMap<>();

    public Cocos2dxSound(Context context) {
        mContext = context;
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // A play of a sample still loading waits here and starts once it is loaded; a failed load
        // drops it.
        mSoundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            IntSupplier play;
            synchronized (mPendingPlays) {
                play = mPendingPlays.remove(sampleId);
            }
            if (play != null && status == 0) {
                play.getAsInt();
            }
        });
    }

    /** Loads the asset at path once; returns its sound id, or -1 when it can't be read. */
    public int preloadEffect(String path) {
        Integer soundId = mPathSoundIds.get(path);
        if (soundId != null) {
            return soundId;
        }
        try (AssetFileDescriptor fd = mContext.getAssets().openFd(path)) {
            soundId = mSoundPool.load(fd, 1);
        } catch (Exception e) {
            Log.e(TAG, "error loading effect " + path, e);
            return -1;
        }
        mPathSoundIds.put(path, soundId);
        return soundId;
    }

    /**
     * Plays the effect at path: rate from pitch (0.5 to 2), pan from -1 (left) to 1 (right)
     * lowering the other side, both sides scaled by gain.
     */
    public void playEffect(String path, boolean isLoop, float pitch, float pan, float gain) {
        int soundId = preloadEffect(path);
        if (soundId == -1) {
            return;
        }
        float left = clamp(gain * (pan > 0 ? 1 - pan : 1), 0, 1);
        float right = clamp(gain * (pan < 0 ? 1 + pan : 1), 0, 1);
        IntSupplier play = () -> mSoundPool.play(soundId, left, right, 1, isLoop ? -1 : 0, clamp(pitch, 0.5f, 2.0f));
        synchronized (mPendingPlays) {
            if (play.getAsInt() == 0) {
                mPendingPlays.put(soundId, play);
            }
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
