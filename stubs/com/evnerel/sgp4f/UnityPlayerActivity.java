// Stand-in for com.evnerel.sgp4f.UnityPlayerActivity (the Unity player that runs the Play4Fun
// game; a whole engine, not rebuilt). SherlockBaseAppActivity.openPlay4Fun finds it by name and
// starts it. No game runs: the activity shows an empty window, and Back finishes it as usual.
// (The game's own ways back to the app, ReturnToNativeHandlerBase.returnToNative and
// P4fAndroidHelper.sendAndroidObservable, stay with whoever plays the game's part.)
package com.evnerel.sgp4f;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
