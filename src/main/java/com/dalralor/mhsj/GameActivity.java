/*
 * Hosts the Cocos2d-x GL view as the game's main activity and starts SDK login from it. onCreate
 * wires the renderer and text field into the surface view, publishes itself through the static
 * theActivity and GameInfo, sends a statistics event, and after a one-second delay asks SdkProxy
 * to log in with its LocalHandler. Login results come back to that handler as kLoginComplete
 * messages: success hides the cover image, failure offers a retry, and cancel exits the process.
 * The Back key asks for confirmation before shutting the SDK down and exiting.
 */
package com.dalralor.mhsj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalralor.mhsj.lib.R;
import com.dalralor.statistics.DalralorMobileSdk;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class GameActivity extends Cocos2dxActivity {
    private Cocos2dxGLSurfaceView mGLView;
    private ImageView mCoverImageView;
    private Handler mHandler;
    /**
     * Set in onCreate to the most recently created instance; SdkProxy and JniHelp read it to reach
     * the activity's handler.
     */
    private static GameActivity theActivity;

    static public GameActivity theActivity() {
        return theActivity;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.game_gl_surfaceview);
        mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
        mGLView.setCocos2dxEditText((Cocos2dxEditText) findViewById(R.id.textField));
        mCoverImageView = (ImageView) findViewById(R.id.imageview_game);
        // Both statics are set before the delayed login below, because SdkProxy's dialogs and
        // handler posts reach the activity only through them.
        theActivity = this;
        GameInfo.setCurrentActivity(this);
        // The handler binds to the looper of the thread running onCreate, which is the main
        // thread, so posted runnables and login results run there.
        mHandler = new LocalHandler(this);

        // 启动画面结束, 开始登录
        DalralorMobileSdk.getInstance().sendStatistics(4,
                String.valueOf(GameInfo.GetServerId()),
                GameInfo.getUid(), "");
        // SdkProxy.login waits another second before calling the SDK, so the SDK login starts
        // about two seconds after onCreate; SdkProxy.init must have run by then, since getInstance
        // returns null until it does.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SdkProxy.getInstance().login(mHandler);
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity lifecycle so the GL view pauses and resumes its render thread
        // together with the activity.
        mGLView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
    }

    @Override
    public void runOnGLThread(Runnable pRunnable) {
        // Queues the runnable on the GL view's render thread, where the GL context is current.
        mGLView.queueEvent(pRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("mhxj", "in MHXJ.onKeyDown");
        // Back is consumed and replaced by an exit confirmation; all other keys fall through to
        // Cocos2dxActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog.OnClickListener listener = new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The SDK is shut down before the activity finishes, and System.exit then ends
                    // the whole process.
                    dialog.cancel();
                    SdkProxy.getInstance().onDestroy();
                    GameActivity.this.finish();
                    System.exit(0);
                }
            };
            builder.setMessage(R.string.exit_game)
                    .setPositiveButton(R.string.confirm, listener)
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            // Returning true stops the default Back handling from finishing the activity while the
            // dialog is open.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void onDestroy() {
        Log.d("mhsj", "GameActivity.onDestroy");
        super.onDestroy();
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Static and holding only a weak reference, so queued messages and delayed runnables do not
     * keep a destroyed activity alive.
     */
    private static class LocalHandler extends Handler {
        private WeakReference<GameActivity> self;

        LocalHandler(GameActivity activity) {
            self = new WeakReference<GameActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final GameActivity thiz = self.get();
            // Only kLoginComplete is handled and arg1 carries its outcome; every other what value
            // is ignored.
            switch (msg.what) {
            case Sdk.kLoginComplete:
                if (msg.arg1 == Sdk.kLoginCanceled) {
                    // 取消登录
                    thiz.finish();
                    System.exit(0);
                } else if (msg.arg1 == Sdk.kLoginFailed) {
                    // 登录失败, 显示对话框问是否重试.
                    AlertDialog.Builder builder = new AlertDialog.Builder(thiz);
                    AlertDialog.OnClickListener listener = new AlertDialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retrying passes this same handler, so the next result arrives here
                            // again and can bring this dialog back.
                            SdkProxy.getInstance().login(LocalHandler.this);
                        }
                    };
                    builder.setMessage("亲，登录失败了，是不是您的网络不给力啊？点击确定重试。")
                            .setPositiveButton(R.string.confirm, listener)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    thiz.finish();
                                    System.exit(0);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                // Dismissing the dialog with Back also retries; only the negative
                                // button exits.
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    SdkProxy.getInstance().login(LocalHandler.this);
                                }
                            })
                            .show();
                } else if (msg.arg1 == Sdk.kLoginSucceed) {
                    // 登录成功
                    thiz.mCoverImageView.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
