/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not part of this
 * project): a plain Activity that the game screen builds on, with the engine's GL-thread hook.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Unlike the engine's class, runOnGLThread is abstract here; the engine queues the task on its GL
 * view.
 */
public abstract class Cocos2dxActivity extends Activity {

    /** Runs the task on the engine's GL thread. */
    public abstract void runOnGLThread(Runnable pRunnable);
}
