/*
 * Static bridge between native game code, reached through the native methods declared here, and
 * the Java side. Query methods forward to SdkProxy and GameInfo and turn booleans into 1 or 0 for
 * the native caller. It also records voice clips with MediaRecorder and plays them with
 * MediaPlayer, guarded by two static flags, and reports each playback's begin, end or failure to
 * native code with the caller's id. Progress messages go to whichever handler setNotifyHandler
 * stored.
 */
package com.dalralor.mhsj;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.dalralor.logger.Logger;
import com.dalralor.statistics.DalralorMobileSdk;

public class JniHelp {

    private final static Logger logger = Logger.getLogger(JniHelp.class);

    public static void doCharge() {
        SdkProxy.getInstance().charge();
    }

    public static int hasGameCenter() {
        // Returns 1 when the SDK has a user center and 0 otherwise.
        return SdkProxy.getInstance().hasUserCenter() ? 1 : 0;
    }

    public static void openGameCenter() {
        SdkProxy.getInstance().openUserCenter();
    }

    public static native long nativeGetFileOffsetAndSize(String path);

    /**
     * State codes for nativeOnPlayStateChanged: begin once playback has started, end on
     * completion, failed when setup throws.
     */
    static final int STATE_BEGIN = 0;
    static final int STATE_END = 1;
    static final int STATE_FAILED = 2;

    public native static void nativeOnPlayStateChanged(int state, int id);

    /**
     * The recorder exists only between a successful startRecord and stopRecord; mIsRecording
     * covers the same span.
     */
    private static MediaRecorder mRecorder = null;
    private static boolean mIsPlaying = false;
    private static boolean mIsRecording = false;

    public static int canBackToLogin() {
        return SdkProxy.getInstance().canBackToLogin() ? 1 : 0;
    }

    public static void doBackToLogin() {
        // Both calls post to the activity handler: prepareForRelogin runs immediately and login
        // runs after a one-second delay, so the relogin preparation always runs first on that
        // looper.
        SdkProxy.getInstance().prepareForRelogin();
        SdkProxy.getInstance().login(GameActivity.theActivity().getHandler());
    }

    public native static void nativeSetResMode(int resMode);

    public native static void nativeSetServerId(int serverId);

    public native static void nativeOnLowMemory();

    public static void setServerId(final int id) {
        GameInfo.setServerId(id);
    }

    public static String getVersionName() {
        return GameInfo.getVersionName();
    }

    public static int getPlatformId() {
        return SdkProxy.getInstance().getPlatformId();
    }

    /**
     * Must be set through setNotifyHandler before notifyPackageProgress is called.
     */
    private static Handler mNotifyHandler;

    static void setNotifyHandler(final Handler hlr) {
        mNotifyHandler = hlr;
    }

    public static void notifyPackageProgress(final int what, final int arg1, final int arg2) {
        // what, arg1 and arg2 pass through unchanged, and the handler's thread receives them
        // rather than the caller's.
        Message msg = mNotifyHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mNotifyHandler.sendMessage(msg);
    }

    public native static void nativeSetServerListURL(String url);

    public native static void nativeSetExternalResourcePath(String path);

    public native static void nativeInitPackage(boolean single);

    public static void startRecord(final String fileName) {
        // A call while recording is ignored, so there is only ever one static recorder.
        if (!mIsRecording) {
            logger.debug("start record file :" + fileName);
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs this order of source, format, encoder and output file before
            // prepare; here it is narrowband AMR from the microphone.
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            logger.debug("fileName :" + fileName);
            mRecorder.setOutputFile(fileName);
            try {
                mRecorder.prepare();
                logger.debug("initMedia prepare recorder");
            } catch (final Exception e) {
                e.printStackTrace();
                mRecorder.release();
                mRecorder = null;
                return;
            }
            mRecorder.start();
            mIsRecording = true;
        }
    }

    public static void stopRecord() {
        logger.debug("stop Record");
        if (mIsRecording) {
            // The flag is cleared first, so the recorder is dropped even if stop throws.
            mIsRecording = false;
            try {
                mRecorder.stop();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            } finally {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    public static void playRecord(final String fileName, final int id) {
        // Refused while recording or while another clip plays, and no state callback is sent then.
        if (!mIsRecording && !mIsPlaying) {
            logger.debug("play file " + fileName);
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(fileName);
                player.prepare();
                player.start();
                // STATE_BEGIN is sent only after start succeeds; an exception from setDataSource,
                // prepare or start sends STATE_FAILED with the same id instead.
                JniHelp.nativeOnPlayStateChanged(STATE_BEGIN, id);
            } catch (final Exception e) {
                e.printStackTrace();
                player.release();
                JniHelp.nativeOnPlayStateChanged(STATE_FAILED, id);
                return;
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    logger.debug("play complete");
                    // Releases the player and clears mIsPlaying before reporting STATE_END with
                    // the id the caller passed.
                    mp.release();
                    mIsPlaying = false;
                    JniHelp.nativeOnPlayStateChanged(STATE_END, id);
                }
            });
            mIsPlaying = true;
        }
    }

    public static void setAccount(final String account) {
        // setUid also notifies the SDK with the stored server id; statistics event code 5 then
        // carries that same server id and uid.
        GameInfo.setUid(account);
        DalralorMobileSdk.getInstance().sendStatistics(5,
                String.valueOf(GameInfo.GetServerId()),
                GameInfo.getUid(), "");
    }

    public static int getVersionCode() {
        return GameInfo.getVersionCode();
    }

    public static void onCreateRole() {
        SdkProxy.getInstance().onCreateRole();
    }

    public native static void nativeLoginSucceed1(int serverId, String username);

    public native static void nativeLoginSucceed2(int serverId, String username,
            String extra);

    public native static void nativeLoginSucceed3(int serverId, String username,
            String accountId, String extra1);

    public native static void nativeLoginSucceed4(int serverId, String username,
            String accountId, String extra1, String extra2);
}
