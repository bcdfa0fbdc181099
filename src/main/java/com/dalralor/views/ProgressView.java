/*
 * Layout-embeddable copy of the custom progress box that NotifyUtil shows in a dialog: it inflates
 * the same layout, applies the same scaled sizes and starts the same linear looping animation when
 * constructed. setText then changes the message.
 */
package com.dalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalralor.mhsj.lib.R;
import com.dalralor.utils.ScaleUtil;

public class ProgressView extends LinearLayout
{
	private Context mContext;
	private TextView mAnimTextView;
	
	public ProgressView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		initViews();
	}

	private void initViews()
	{
		// Attaching to this view makes the inflated children findable by findViewById right below.
		LayoutInflater.from(mContext).inflate(R.layout.custom_progress, this, true);
		ScaleUtil scaleUtil = ScaleUtil.getInstance();
		LinearLayout animLayout = (LinearLayout)findViewById(R.id.layout_custom_progress);
        ImageView animImageView = (ImageView)findViewById(R.id.image_custom_progress);
        mAnimTextView = (TextView)findViewById(R.id.text_custom_progress);
        ViewGroup.LayoutParams animLayoutParams = animLayout.getLayoutParams();
        // Sizes match NotifyUtil's custom progress dialog; at a scale of 2 the box is 790 by 180
        // and the image 140 by 140.
        animLayoutParams.width = (int)(395 * scaleUtil.getScale());
        animLayoutParams.height = (int)(90 * scaleUtil.getScale());
        animLayout.setLayoutParams(animLayoutParams);
        ViewGroup.LayoutParams animImageViewParams = animImageView.getLayoutParams();
        animImageViewParams.width = (int)(70 * scaleUtil.getScale());
        animImageViewParams.height = (int)(70 * scaleUtil.getScale());
        animImageView.setLayoutParams(animImageViewParams);
        
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.progress_anim);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        animImageView.startAnimation(operatingAnim);
	}
	
	/**
	 * Takes a string resource id, not text.
	 */
	public void setText(int messageResId){
		mAnimTextView.setText(messageResId);
	}
}
