package com.common;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's native engine, which is not rebuilt: under Robolectric it receives
 * GameJniHelper.nativeSetAvatar in place of the JNI library, and records and logs each result.
 */
@Implements(GameJniHelper.class)
public class ShadowGameJniHelper {
    public static final List<Integer> results = new ArrayList<Integer>();

    @Implementation
    public static void nativeSetAvatar(int result) {
        Log.d("GameEngine", "nativeSetAvatar " + result);
        results.add(result);
    }
}
