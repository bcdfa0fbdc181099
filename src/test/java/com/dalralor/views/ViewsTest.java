/*
 * Tests NotifyUtil's dialogs and ImagesPlayView under Robolectric. Before each test a fresh
 * Activity is set up and the ScaleUtil singleton is initialised with it. Expected widths and
 * heights are design sizes multiplied by that scale and truncated to int. Two helpers support the
 * tests: text reads the label of the custom progress layout, and pressBack delivers a full back
 * key press with the main looper idled around it. The longest test traces how NotifyUtil keeps one
 * main progress dialog across static calls: it is reused, replaced once deleted, and not reused
 * for another activity.
 */
package com.dalralor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalralor.AppTestBase;
import com.dalralor.mhsj.lib.R;
import com.dalralor.utils.NotifyUtil;
import com.dalralor.utils.ScaleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest extends AppTestBase {
    private Activity activity;
    private float scale;

    /**
     * Runs before each test, so no dialog or activity state carries over between tests. ScaleUtil
     * has to be initialised before getScale is read, because every size assertion depends on that
     * value.
     */
    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScaleUtil.getInstance().init(activity);
        scale = ScaleUtil.getInstance().getScale();
    }

    /**
     * Finds the label by id in the dialog's window. It works for any dialog built on the custom
     * progress layout, including the main progress dialog.
     */
    private static String text(Dialog dialog) {
        return ((TextView) dialog.getWindow().findViewById(R.id.text_custom_progress)).getText().toString();
    }

    private static void pressBack(Dialog dialog) {
        // Idling first lets work already posted to the main looper run before the key arrives,
        // such as showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A dialog acts on back only when the up event follows a tracked down event, so both
        // events are sent. The second idle runs any cancel or dismiss work posted by the key.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void systemProgressDialogShowsAndReportsCancel() {
        // A one-element array lets the lambda record the cancel, since a lambda cannot assign to a
        // local variable.
        boolean[] cancelled = {false};
        ProgressDialog dialog = NotifyUtil.showProgressDialog(activity, R.string.update_apk, R.string.check_update,
                true, d -> cancelled[0] = true);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.check_update), shadowOf(dialog).getMessage().toString());
        // Dialog.cancel posts the cancel listener's message to the main looper, so cancelled stays
        // false until the looper is idled.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }

    @Test
    public void customProgressDialogIsScaledAndBackCancelsOnlyWhenAllowed() {
        // Passing false makes the dialog non-cancelable, so a back press must leave it showing.
        AlertDialog fixed = NotifyUtil.showProgressDialog(activity, R.string.check_update, false);
        assertEquals(activity.getString(R.string.check_update), text(fixed));
        View box = fixed.getWindow().findViewById(R.id.layout_custom_progress);
        // The design box is 395 by 90. For example, at scale 1.5 the expected values are (int)
        // 592.5 = 592 and 135.
        assertEquals((int) (395 * scale), box.getLayoutParams().width);
        assertEquals((int) (90 * scale), box.getLayoutParams().height);
        assertEquals((int) (70 * scale), fixed.getWindow().findViewById(R.id.image_custom_progress).getLayoutParams().width);
        pressBack(fixed);
        assertTrue(fixed.isShowing());

        AlertDialog cancelable = NotifyUtil.showProgressDialog(activity, R.string.check_update, true);
        pressBack(cancelable);
        assertFalse(cancelable.isShowing());
    }

    @Test
    public void networkErrorDialogBackFinishesTheActivity() {
        NotifyUtil.showNetworkError(activity);
        // showNetworkError returns nothing, so the dialog is taken from ShadowDialog as the latest
        // one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals((int) (438 * scale), dialog.getWindow().findViewById(R.id.imageview_network_error).getLayoutParams().width);
        pressBack(dialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainProgressDialogIsReusedByItsActivityUntilDropped() {
        NotifyUtil.showMainProgressDialog(activity, R.string.check_update);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // A plain dismiss hides the dialog but keeps it. The next show for the same activity
        // brings back the same instance with the new text.
        NotifyUtil.dismissMainProgressDialog();
        assertFalse(first.isShowing());
        NotifyUtil.showMainProgressDialog(activity, R.string.update_apk);
        assertSame(first, ShadowDialog.getLatestDialog());
        assertTrue(first.isShowing());
        assertEquals(activity.getString(R.string.update_apk), text(first));

        // Dismiss-and-delete hides the dialog and drops it, so the following show has to create a
        // new one.
        NotifyUtil.dismissAndDeleteMainProgressDialog();
        assertFalse(first.isShowing());
        NotifyUtil.showMainProgressDialog(activity, R.string.check_update);
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        NotifyUtil.dismissMainProgressDialog();
        // Deleting a dialog that is already hidden still leaves it dismissed, and the next show
        // again builds a fresh dialog.
        NotifyUtil.dismissAndDeleteMainProgressDialog();
        assertTrue(shadowOf(second).hasBeenDismissed());
        NotifyUtil.showMainProgressDialog(activity, R.string.check_update);
        Dialog third = ShadowDialog.getLatestDialog();
        assertNotSame(second, third);

        NotifyUtil.dismissMainProgressDialog();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // The kept dialog belongs to the first activity, so showing for another activity builds a
        // new dialog owned by that activity.
        NotifyUtil.showMainProgressDialog(next, R.string.check_update);
        assertNotSame(third, ShadowDialog.getLatestDialog());
        assertSame(next, ShadowDialog.getLatestDialog().getOwnerActivity());
        // NotifyUtil holds the dialog across static calls, so it is dropped here to keep it out of
        // later tests.
        NotifyUtil.dismissAndDeleteMainProgressDialog();
    }

    @Test
    public void imagesPlayViewShowsTheNextTipOnItsTimer() throws Exception {
        ImagesPlayView view = new ImagesPlayView(activity);
        String firstTip = activity.getResources().getStringArray(R.array.game_tips)[0];
        TextView title = view.findViewById(R.id.textview_title);
        // The title changes only when the view's timer fires, so the test waits for the first tip
        // instead of checking straight away.
        view.startAnimation();
        waitUntil("first tip", () -> firstTip.equals(title.getText().toString()));
        assertEquals(firstTip, ((TextView) view.findViewById(R.id.textview_title_1)).getText().toString());
        ImageView image = view.findViewById(R.id.image_view);
        // The image should come from the image1 drawable resource at that point.
        assertEquals(R.drawable.image1, shadowOf(image.getDrawable()).getCreatedFromResId());
        view.stopAnimation();
    }
}
