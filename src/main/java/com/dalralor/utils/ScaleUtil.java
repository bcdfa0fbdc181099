/*
 * Holds one app-wide scale factor that fits a 960 by 640 design area inside the screen without
 * changing its aspect ratio, plus the screen size. init must be called with an activity before
 * getScale or the size getters are useful; until then they return 1.0 and 0.
 */
package com.dalralor.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 			布局适配功能类
 */
public class ScaleUtil 
{
	private static ScaleUtil instance = null;
	private final int STANDARD_WIDTH = 960;
	private final int STANDARD_HEIGHT = 640;
	private float mScale = 1.0f;
	private int mScreenWidth;
	private int mScreenHeight;
	
	public static ScaleUtil getInstance()
	{
		if(null == instance){
			instance = new ScaleUtil();
		}
		
		return instance;
	}
	
	public void init(Activity activity)
	{
		DisplayMetrics dm = new DisplayMetrics();  
    	activity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
        
        // Compares the screen height with the height a 960:640 frame needs at this width; on a
        // 1280 by 800 screen that is 853.3, 800 is not larger, so the scale is 800 / 640 = 1.25
        // and the design spans 1200 by 800.
        if(dm.heightPixels > (float)STANDARD_HEIGHT*dm.widthPixels/STANDARD_WIDTH){
        	mScale = dm.widthPixels/(float)STANDARD_WIDTH;
        }else {
        	mScale = dm.heightPixels/(float)STANDARD_HEIGHT;
        }
        
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
	}
	
	public float getScale()
	{
		return mScale;
	}
	
	public int getScreenWidth()
	{
		return mScreenWidth;
	}
	
	public int getScreenHeight()
	{
		return mScreenHeight;
	}
}
