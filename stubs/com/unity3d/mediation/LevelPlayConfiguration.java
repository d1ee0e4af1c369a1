// Stand-in for the configuration LevelPlay answers a successful init with (nothing in it is read).
package com.unity3d.mediation;

public class LevelPlayConfiguration {
}
