/*
 * Frame layout that cycles through five images and the game_tips strings every five seconds.
 * startAnimation starts a Timer whose task only posts a message to a Handler, and that Handler's
 * callback changes the views on the thread that built this view. stopAnimation cancels the Timer
 * so it can be started again later.
 */
package com.dalralor.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalralor.mhsj.lib.R;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class ImagesPlayView extends FrameLayout
{
	private Context mContext;
	final int[] IMAGES = {R.drawable.image1, R.drawable.image2,R.drawable. image3, R.drawable.image4, R.drawable.image5};
	private String[] STRINGS;
	private ImageView mImageView;
	private TextView mTitleTextView;
	private TextView mTitleTextView2;
	private Handler mHandler;
	private int mIndex;
	private Timer mTimer;
	
	public ImagesPlayView(Context context)
	{
		super(context);
		init(context);
	}
	

	public ImagesPlayView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	
	public void init(Context context)
	{
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.view_imagesplay, this, true);
		mIndex = 0;
		STRINGS = mContext.getResources().getStringArray(R.array.game_tips);
		initViews();
		initHandler();
	}
	
	private void initHandler()
	{
		// Created with no looper argument, this Handler runs on the thread that called the
		// constructor, so randomShow never runs on the Timer thread.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				randomShow();
			}
		};
	}
	
	private void initViews()
	{
		mImageView = (ImageView)findViewById(R.id.image_view);
		mTitleTextView = (TextView)findViewById(R.id.textview_title);
		mTitleTextView2 = (TextView)findViewById(R.id.textview_title_1);
		// The first title draws stroked glyphs 3 pixels wide; the second title is given the same
		// text in randomShow.
		Paint paint = mTitleTextView.getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3); 
	}
	
	private void randomShow()
	{
		// Images and tips wrap independently by modulo; with three tips, the fifth call (mIndex 4)
		// shows image5 with the second tip.
		mImageView.setImageResource(IMAGES[mIndex%IMAGES.length]);
		mTitleTextView.setText(STRINGS[mIndex%STRINGS.length]);
		mTitleTextView2.setText(STRINGS[mIndex%STRINGS.length]);
		mIndex++;
	}
	
	public void startAnimation()
	{
		if(null == mTimer){
			mTimer = new Timer();
			// The first change comes after 1 second, then one every 5 seconds; the null check
			// keeps a second call from adding another Timer.
			mTimer.schedule(new ImagesTimerTask(), 1000, 5000);
		}
	}
	
	public void stopAnimation()
	{
		// A cancelled Timer cannot be rescheduled, so the field is cleared for the next startAnimation.
		if(null != mTimer){
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	class ImagesTimerTask extends TimerTask{
        @Override
        public void run() {
        	// Runs on the Timer's thread, so it only posts a message and touches no views.
        	mHandler.sendEmptyMessage(0);
        }
    }
}
