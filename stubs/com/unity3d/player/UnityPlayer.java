package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, which is not served here: UnitySendMessage writes each message
 * to the Android log under tag "Unity" as "object method message".
 */
public class UnityPlayer {
  public static void UnitySendMessage(String gameObject, String method, String message) {
    Log.d("Unity", gameObject + " " + method + " " + message);
  }
}
