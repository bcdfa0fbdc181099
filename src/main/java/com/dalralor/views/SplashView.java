/*
 * Splash view that shows one image sized to the 960 by 640 design area times ScaleUtil's scale and
 * fades it in from transparent to opaque. When the fade ends the view hides itself and calls the
 * listener. setDuration and setImageBackground apply before startSplash; the duration defaults to
 * 3000 ms.
 */
package com.dalralor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalralor.mhsj.lib.R;
import com.dalralor.utils.ScaleUtil;

public class SplashView extends LinearLayout
{
	private Context mContext;
	private boolean mSplashing;
	private final long DURATION = 3000;
	private long mDuration;
	private ImageView mImageView;
	
	public SplashView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.view_splash, this, true);
		mSplashing = false;
		mDuration = DURATION;
		initView();
	}
	
	/**
	 * Read only when startSplash builds the animation, so a change during a running splash has no
	 * effect until the next one.
	 */
	public void setDuration(long duration){
		mDuration = duration;
	}
	
	public void setImageBackground(Drawable drawable){
		mImageView.setAlpha(0);
		mImageView.setBackgroundDrawable(drawable);
	}
	
	private void initView()
	{
		mImageView = (ImageView)findViewById(R.id.imageview_splashview);
		ViewGroup.LayoutParams animLayoutParams = mImageView.getLayoutParams();
        // Uses the same 960 by 640 design size as ScaleUtil, so the image fills the whole fitted
        // area; at a scale of 1.25 it is 1200 by 800.
        animLayoutParams.width = (int)(960 * ScaleUtil.getInstance().getScale());
        animLayoutParams.height = (int)(640 * ScaleUtil.getInstance().getScale());
        mImageView.setLayoutParams(animLayoutParams);
	}
	
	public void startSplash(final SplashViewListener listener)
	{
		// Calls made while a splash is running are ignored until onAnimationEnd clears the flag.
		if(false == mSplashing)
		{
			mSplashing = true;
			final AlphaAnimation appearAnimation = new AlphaAnimation(0, 1);
			appearAnimation.setDuration(mDuration);
			appearAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mSplashing = false;
					// The view is set to GONE before the listener runs, so the listener sees it
					// already removed from layout.
					setVisibility(View.GONE);
					if(null != listener){
						listener.onSplashEnd();
					}
				}
			});
			// setAnimation only attaches the fade; it begins once the image is next drawn rather
			// than at this call.
			mImageView.setAnimation(appearAnimation);
		}
	}
	
	public interface SplashViewListener
	{
		public void onSplashEnd();
	}
}
