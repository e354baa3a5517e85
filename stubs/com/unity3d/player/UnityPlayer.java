/*
 * A plain stand-in for Unity's UnityPlayer, not Unity's code: Unity supplies the real class at
 * run time, and no registry serves it. It holds only the two members BleNative uses, and prints
 * what Unity would receive. It is compiled with the main code and left out of the packaged jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Prints one line a call, "gameObject.method: message".
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Prints instead of sending the message to the named Unity object's method.
        System.out.println(gameObject + "." + method + ": " + message);
    }
}
