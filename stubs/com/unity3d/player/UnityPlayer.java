// Stand-in for Unity's player class: only the game's current Activity, set by the host or a test.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
