/*
 * Provides network helpers: an asynchronous GET that runs HttpRequest in an AsyncTask and delivers
 * the result on the UI thread, a blocking download that streams a response into a file with
 * progress after each buffer, and a check of the active network's type.
 */
package com.dalralor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.dalralor.network.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络工具
 */
public class NetUtil
{
	/**
	 * getNetworkStatus returns one of these three codes.
	 */
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_OTHER = 2;

	public interface HttpGetResultListener
	{
		/**
		 * 在 UI 线程中回调, 失败时 result 为null
		 */
		void onResult(String result);
	}

	public interface HttpDownloadProgressListener
	{
		/**
		 * total 为 -1 时服务器没有给出长度
		 */
		void onProgressUpdate(long progress, long total);
	}

	/**
	 * 在后台线程发起 GET 请求, 结果回调到 UI 线程
	 */
	public static void asyncHttpGet(final String url, final HttpGetResultListener listener)
	{
		// AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread, so
		// this method must itself be called on the UI thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... args) {
				return HttpRequest.sendGetRequest(url);
			}

			@Override
			protected void onPostExecute(String result) {
				listener.onResult(result);
			}
		}.execute();
	}

	/**
	 * 阻塞下载到文件, 不存在的上级目录会被创建
	 * @return 失败时返回false
	 */
	public static boolean httpDownload(URL url, File toFile, HttpDownloadProgressListener listener)
	{
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// getContentLength returns an int and gives -1 when the server sends no length or the
			// length does not fit in an int; the listener receives that -1 as total.
			long total = conn.getContentLength();
			toFile.getParentFile().mkdirs();
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[64 * 1024];
				long progress = 0;
				int count;
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
					progress += count;
					// The listener runs on the caller's thread after each buffer is written, so it
					// must not be null.
					listener.onProgressUpdate(progress, total);
				}
			} finally {
				os.close();
				is.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * @return 0 没有连接的网络, 1 Wi-Fi, 2 其他网络
	 */
	public static int getNetworkStatus(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network and a network that is not yet connected both give NETWORK_NONE.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_OTHER;
	}
}
