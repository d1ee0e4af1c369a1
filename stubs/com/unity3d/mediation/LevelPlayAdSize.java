// Stand-in for the LevelPlay banner sizes, in dp.
package com.unity3d.mediation;

import android.content.Context;

public class LevelPlayAdSize {
    public static final LevelPlayAdSize BANNER = new LevelPlayAdSize(320, 50);
    public static final LevelPlayAdSize MEDIUM_RECTANGLE = new LevelPlayAdSize(300, 250);

    private final int width;
    private final int height;

    private LevelPlayAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static LevelPlayAdSize createAdaptiveAdSize(Context context) {
        return createAdaptiveAdSize(context, null);
    }

    /** As wide as asked (else the screen), 90 dp high from 728 dp up, else 50. */
    public static LevelPlayAdSize createAdaptiveAdSize(Context context, Integer width) {
        int w = width != null ? width : context.getResources().getConfiguration().screenWidthDp;
        return new LevelPlayAdSize(w, w >= 728 ? 90 : 50);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
