/*
 * Checks the game screen: signing in through the SDK's dialog hides the cover and reports events 4
 * and 5, and a failed sign-in offers a retry while cancel exits. Further tests check that
 * native-side calls reach the SDK, that voice recording and playback report their states, and that
 * the back key on both screens asks before exiting. Each test builds a new GameActivity and gives
 * SdkProxy its handler first.
 */
package com.dalralor.mhsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dalralor.AppTestBase;
import com.dalralor.mhsj.lib.R;
import com.dalralor.stubs.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest extends AppTestBase {
    /**
     * awaitDialog compares this text exactly, so it must match the app's message character for
     * character.
     */
    private static final String LOGIN_FAILED = "亲，登录失败了，是不是您的网络不给力啊？点击确定重试。";
    private GameActivity activity;

    @Before
    public void openGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SdkProxy.init(activity.getHandler());
    }

    /**
     * Sign-in and pay dialogs are told apart from the others by their EditText view; the first
     * showing one in shown order is returned.
     */
    private static AlertDialog fieldDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && shadowOf((AlertDialog) dialog).getView() instanceof EditText) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Types into the SDK's next sign-in or pay dialog and presses the button. */
    private static void type(String text, int button) throws Exception {
        waitUntil("a dialog with a field", () -> fieldDialog() != null);
        AlertDialog dialog = fieldDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // click idles the looper after pressing, so the dialog's handler has run when type
        // returns.
        click(dialog, button);
    }

    private void signIn(String name) throws Exception {
        type(name, DialogInterface.BUTTON_POSITIVE);
        waitUntil("cover hidden", () -> activity.findViewById(R.id.imageview_game).getVisibility() == View.GONE);
    }

    @Test
    public void signInHidesTheCoverAndEntersTheGameWithTheAccount() throws Exception {
        assertTrue(activity.findViewById(R.id.game_gl_surfaceview).isShown());
        assertTrue(activity.findViewById(R.id.textField) instanceof EditText);
        // Event 4 is reported when the screen opens, before any sign-in.
        waitUntil("event 4", () -> requested("?event=4&"));
        signIn("hero");
        assertEquals("hero", GameInfo.getUid());
        // Event 5 must carry the signed-in account as its uid.
        waitUntil("event 5", () -> requested("?event=5&", "&uid=hero&"));
    }

    @Test
    public void failedSignInOffersARetryAndCancelCloses() throws Exception {
        // An empty name makes the sign-in fail and brings up the login-failed dialog.
        type("", DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog(LOGIN_FAILED), DialogInterface.BUTTON_POSITIVE);
        waitUntil("sign-in asked again", () -> fieldDialog() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageview_game).getVisibility());
        // Cancelling the second sign-in prompt must end in System.exit; a waitUntil whose
        // condition is always false keeps the looper running until the exit surfaces or 15 seconds
        // pass.
        assertExits(() -> {
            type("", DialogInterface.BUTTON_NEGATIVE);
            waitUntil("exit", () -> false);
        });
    }

    @Test
    public void nativeGameCallsReachTheSdk() throws Exception {
        signIn("hero");
        JniHelp.setServerId(3);
        JniHelp.doCharge();
        // The typed 6 is the amount, and the order request must carry it as rmbCount along with
        // the uid and the server id 3 set just before.
        type("6", DialogInterface.BUTTON_POSITIVE);
        waitUntil("order", () -> requested("/v2/order/?platformId=1&uid=hero&serverId=3&rmbCount=6&orderId="));
        assertTrue(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).endsWith("未支付"));

        assertEquals(1, JniHelp.hasGameCenter());
        JniHelp.openGameCenter();
        awaitDialog("当前帐号：hero");
        assertEquals(1, JniHelp.canBackToLogin());
        // Going back to login signs out: the field dialog returns, and the game center then shows
        // its not-signed-in text.
        JniHelp.doBackToLogin();
        waitUntil("sign-in asked again", () -> fieldDialog() != null);
        JniHelp.openGameCenter();
        awaitDialog("未登录");

        assertEquals("1.0", JniHelp.getVersionName());
        assertEquals(1, JniHelp.getVersionCode());
        assertEquals(1, JniHelp.getPlatformId());
        JniHelp.onCreateRole();
    }

    @Test
    public void voiceRecordsAndPlaysBackWithItsStates() throws Exception {
        File voice = temp.newFile("voice.amr");
        JniHelp.startRecord(voice.getPath());
        // mRecorder is a private static field, so it is read by reflection, once to reach the
        // MediaRecorder's shadow and once to see that stopRecord cleared it.
        Field recorderField = JniHelp.class.getDeclaredField("mRecorder");
        recorderField.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) recorderField.get(null));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(voice.getPath(), recorder.getOutputPath());
        JniHelp.playRecord(voice.getPath(), 1);
        JniHelp.stopRecord();
        assertNull(recorderField.get(null));

        JniHelp.playRecord(new File(temp.getRoot(), "missing.amr").getPath(), 2);
        // Playback works only for a source registered with MediaInfo, here a 500 ms duration with
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        JniHelp.playRecord(voice.getPath(), 3);
        waitUntil("play end", () -> NativeGame.playStates.contains("1:3"));
        // Each entry is state:id: the missing file gives state 2 for id 2, then id 3 reports 0
        // when playing starts and 1 when it ends; the call with id 1, made while recording, adds
        // nothing.
        assertEquals("[2:2, 0:3, 1:3]", NativeGame.playStates.toString());
    }

    @Test
    public void backKeyAsksBeforeClosingOnBothScreens() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Activity screen : new Activity[] {launcher, activity}) {
            // Each screen gets two presses: cancelling the first exit question leaves it running,
            // and accepting the second must exit.
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            click(awaitDialog(screen.getString(R.string.exit_game)), DialogInterface.BUTTON_NEGATIVE);
            assertFalse(screen.isFinishing());
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AlertDialog ask = awaitDialog(screen.getString(R.string.exit_game));
            assertExits(() -> click(ask, DialogInterface.BUTTON_POSITIVE));
        }
    }
}
