/*
 * Shows dialogs for the app: a stock progress dialog, a custom progress dialog with an animated
 * image and a message, and a network-error dialog whose back key finishes its activity. The custom
 * views are sized in design pixels times ScaleUtil's scale, so ScaleUtil.init should run first or
 * the scale stays 1.0. One custom progress dialog is also kept in a static field as the "main"
 * one: showMainProgressDialog creates or reuses it per activity, dismissMainProgressDialog only
 * hides it for later reuse, and dismissAndDeleteMainProgressDialog releases it so the next show
 * builds a new one.
 */
package com.dalralor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalralor.mhsj.lib.R;

/**
 * 消息通报器
 * 包括界面提示, 进度框等
 */
public class NotifyUtil
{
	/**
	 * Shared across all callers; created lazily by showMainProgressDialog and reused by its activity,
	 * so that activity has one main progress dialog until dismissAndDeleteMainProgressDialog clears it.
	 */
	private static AlertDialog mMainProgressDialog;
	
	/**
	 * 显示系统自带的进度框
	 * @return 显示失败时返回null
	 */
	public static ProgressDialog showProgressDialog(final Context context, int titleResId, int messageResId, boolean cancelable, DialogInterface.OnCancelListener listener)
	{
		// Any failure while building or showing, such as a context whose window can no longer be
		// shown, is caught, and null is returned instead of a half-built dialog.
		ProgressDialog progressDialog = null;
		try{
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(titleResId);
			progressDialog.setMessage(context.getText(messageResId));
			progressDialog.setCancelable(cancelable);
			progressDialog.setOnCancelListener(listener);
			progressDialog.show();
		}catch(Exception e){
			e.printStackTrace();
			progressDialog = null;
		}
		return progressDialog;
	}
	
	/**
	 * 进度框的样式是自定义的进度图和文字
	 * @return 显示失败时返回null
	 */
	public static AlertDialog showProgressDialog(Context context, int messageResId, final boolean cancelable)
	{
		AlertDialog dialog = null;
		ScaleUtil scaleUtil = ScaleUtil.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Every key reaches this listener first, so the dialog's own back-key cancelling happens
		// only when it returns false.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// When not cancelable, every key is consumed, so back cannot close the dialog;
				// when cancelable, returning false leaves default handling in place.
				return !cancelable;
			}
		});
        try {
        	// The dialog is shown before its content is replaced, because the window content is
        	// set only after show; a failed show returns null before any view work.
        	dialog = builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.custom_progress);
        LinearLayout animLayout = (LinearLayout)dialogWindow.findViewById(R.id.layout_custom_progress);
        ImageView animImageView = (ImageView)dialogWindow.findViewById(R.id.image_custom_progress);
        TextView animTextView = (TextView)dialogWindow.findViewById(R.id.text_custom_progress);
        ViewGroup.LayoutParams animLayoutParams = animLayout.getLayoutParams();
        // With a scale of 1.5 the box becomes (int)592.5 = 592 by 135 pixels and the image 105 by
        // 105.
        animLayoutParams.width = (int)(395 * scaleUtil.getScale());
        animLayoutParams.height = (int)(90 * scaleUtil.getScale());
        animLayout.setLayoutParams(animLayoutParams);
        ViewGroup.LayoutParams animImageViewParams = animImageView.getLayoutParams();
        animImageViewParams.width = (int)(70 * scaleUtil.getScale());
        animImageViewParams.height = (int)(70 * scaleUtil.getScale());
        animImageView.setLayoutParams(animImageViewParams);
        animTextView.setText(messageResId);
        Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.progress_anim);
        // A linear interpolator keeps the looping animation at a constant speed instead of easing
        // at each cycle.
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        animImageView.startAnimation(operatingAnim);
        return dialog;
	}
	
	/**
	 * 显示网络错误提示框
	 */
	public static void showNetworkError(final Activity activity)
	{
		// Unlike showProgressDialog, nothing here is caught, so a failing show throws to the
		// caller.
		ScaleUtil scaleUtil = ScaleUtil.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back both closes the screen and is consumed; other keys fall through to the
				// dialog's default handling.
				if(KeyEvent.KEYCODE_BACK == keyCode)
				{
					activity.finish();
					return true;
				}
				return false;
			}
		});
		AlertDialog dialog = builder.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.network_error);
		ImageView networkErrorImageView = (ImageView) window.findViewById(R.id.imageview_network_error);
		ViewGroup.LayoutParams networkErrorParams = networkErrorImageView.getLayoutParams();
		// The error image is 438 by 192 design pixels; at a scale of 1.25 it is 547 by 240.
		networkErrorParams.width = (int)(438 * scaleUtil.getScale());
		networkErrorParams.height = (int)(192 * scaleUtil.getScale());
		networkErrorImageView.setLayoutParams(networkErrorParams);
	}
	
	/**
	 * 显示主进度框
	 */
	public static void showMainProgressDialog(Activity activity, int messageResId)
	{
		// Reuses this activity's dialog even if it was only hidden; one of another activity is left
		// to that activity. The message text is replaced each call so a reused dialog shows the new
		// message.
		if(null == mMainProgressDialog || activity != mMainProgressDialog.getOwnerActivity()){
			mMainProgressDialog = showProgressDialog(activity, messageResId, false);
		}
		
		if(null != mMainProgressDialog){
			// showProgressDialog does not set an owner, so it is recorded here; the next call
			// compares against it to decide on reuse.
			mMainProgressDialog.setOwnerActivity(activity);
			// A dialog hidden by dismissMainProgressDialog is made visible again here rather than
			// rebuilt.
			if(false == mMainProgressDialog.isShowing()){
				mMainProgressDialog.show();
			}
			Window window = mMainProgressDialog.getWindow();
			TextView animTextView = (TextView)window.findViewById(R.id.text_custom_progress);
			animTextView.setText(messageResId);
		}
	}
	
	/**
	 * Hides instead of dismissing, keeping the dialog and its owner so the next
	 * showMainProgressDialog for the same activity reuses it.
	 */
	public static void dismissMainProgressDialog()
	{
		if(null != mMainProgressDialog){ 
			if(true == mMainProgressDialog.isShowing()){
				mMainProgressDialog.hide();
			}
		}
	}
	
	/**
	 * Dismisses the dialog, shown or hidden, and clears the reference.
	 */
	public static void dismissAndDeleteMainProgressDialog()
	{
		if(null != mMainProgressDialog){ 
			mMainProgressDialog.dismiss();
			// Clearing the field makes the next showMainProgressDialog create a new dialog even
			// for the same activity.
			mMainProgressDialog = null;
		}
	}
}
