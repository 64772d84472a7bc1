// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which can't be had here:
// a plain view for the game and a message call that hands what the plug-ins send to Unity to the
// Android log under the tag "Unity". It renders nothing and runs no game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
