/*
 * Holds one process-wide reporter that adds the app's package and version name to each statistics
 * event and fires it as a GET on a new thread. init must run before sendStatistics for those two
 * fields to be filled; until then they are sent as empty strings.
 */
package com.dalralor.statistics;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.dalralor.network.HttpRequest;
import com.dalralor.utils.UnionUtil;

/**
 * 统计上报
 * 事件: 1 启动, 2 开始解压, 3 解压结束(附带耗时), 4 开始登录, 5 设置帐号
 */
public class DalralorMobileSdk
{
	private static final String STATISTICS_URL = "http://uapi.game.example/v2/statistics/";
	private static DalralorMobileSdk sInstance;
	private String mPackageName = "";
	private String mVersionName = "";

	public static synchronized DalralorMobileSdk getInstance()
	{
		if (null == sInstance) {
			sInstance = new DalralorMobileSdk();
		}
		return sInstance;
	}

	public void init(Activity activity)
	{
		mPackageName = activity.getPackageName();
		try {
			// If the package lookup fails, mVersionName keeps its previous value, which is empty
			// on first use.
			mVersionName = activity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在后台线程上报事件, 结果不检查
	 */
	public void sendStatistics(int event, String serverId, String uid, String extra)
	{
		final String url = STATISTICS_URL + "?event=" + event + "&serverId=" + UnionUtil.encodeParam(serverId)
				+ "&uid=" + UnionUtil.encodeParam(uid) + "&extra=" + UnionUtil.encodeParam(extra)
				+ "&package=" + UnionUtil.encodeParam(mPackageName) + "&version=" + UnionUtil.encodeParam(mVersionName);
		// One thread is started per event, and the response, or null on failure, is discarded.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpRequest.sendGetRequest(url);
			}
		}).start();
	}
}
