/*
 * Drives the game's startup: it makes sure the resource files are in the resource directory, then
 * opens GameActivity. onCreate either unpacks a zip bundled in the assets (InstallTask) or asks
 * SdkProxy for a version check. A passed check reaches onVersionCheckOk through LocalHandler; it
 * loads the native library and fetches a key=value resource description. Comparing the stored
 * assets MD5 with the remote one picks one of three paths: keep the resources, fetch meta.xml for
 * an incremental update, or download, verify and unzip the full zip. Each successful path ends in
 * prepareResourcePackage, and mHandler, handed to SdkProxy and JniHelp, turns incoming messages
 * into UI updates and finally the switch to GameActivity.
 */
package com.dalralor.mhsj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalralor.logger.Logger;
import com.dalralor.mhsj.lib.R;
import com.dalralor.statistics.DalralorMobileSdk;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.NetUtil;
import com.dalralor.utils.ScaleUtil;
import com.dalralor.views.ImagesPlayView;
import com.dalralor.views.ProgressView;
import com.dalralor.views.SplashView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;

public class MainActivity extends Activity {
	/**
	 * Message codes handled by LocalHandler next to Sdk's own codes, grouped by tens per phase:
	 * package build, incremental update, defragmentation, then the final done signal.
	 */
	private static final int kBuildPackageStart = 1000;
	private static final int kBuildPackageProgress = 1001;
	private static final int kBuildPackageEnd = 1002;
	private static final int kIncrementalUpdateStart = 1010;
	private static final int kIncrementalUpdateProgress = 1011;
	private static final int kIncrementalUpdateDownloaded = 1012;
	private static final int kIncrementalUpdateEnd = 1013;
	private static final int kDefragStart = 1020;
	private static final int kDefragProgress = 1021;
	private static final int kDefragEnd = 1022;
	private static final int kResourcePackageDone = 1030;
	/**
	 * Keys read from the parsed resource description in mResourceInfo; assets_md5 is also seeded
	 * locally in onCreate.
	 */
	private static final String kAssetUrl = "assets_url";
	private static final String kAssetMd5 = "assets_md5";
	private static final String kMetaUrl = "meta";
	/**
	 * Preference keys: DOWNLOADED records that a package was fully unzipped, ASSETS_MD5 the
	 * checksum of the resources now installed.
	 */
	private static final String DOWNLOADED_KEY = "DOWNLOADED";
	private static final String ASSETS_MD5_KEY = "ASSETS_MD5";

	/**
	 * Created in onCreate and passed to SdkProxy and JniHelp; LocalHandler processes what arrives
	 * on it.
	 */
	private Handler mHandler;
	/**
	 * Pairs from the resource description plus the assets_md5 entry seeded in onCreate; read when
	 * choosing the update path and when storing the installed MD5.
	 */
	private HashMap<String, String> mResourceInfo;
	/**
	 * Formats percentages with two decimals, e.g. 37.5 becomes 37.50.
	 */
	private DecimalFormat mPercentDF;
	private final Logger logger = Logger.getLogger(MainActivity.class);
	private ProgressView mProgressView;
	private ImagesPlayView mImagesPlayView;
	private SplashView mSplashView;
	/**
	 * Name of the full resource zip, both as a bundled asset and as the download target in the
	 * resource directory.
	 */
	private final String FILE_NAME = "mhsj_res.zip";
	private TextView mLoadTextView;
	private ProgressBar mLoadResProgressBar;
	private FrameLayout mBackLayout;
	private FrameLayout mBottomLayout;
	
	/**
	 * Returns an empty string when no MD5 was ever stored, so a first run compares unequal to any
	 * non-empty remote checksum.
	 */
	private String getAssetsMd5() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		return prefs.getString(ASSETS_MD5_KEY, "");
	}

	private void setAssetsMd5(String md5) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ASSETS_MD5_KEY, md5);
		// commit writes synchronously, so the value is stored before this method returns.
		editor.commit();
	}

	private boolean isResourceExtracted() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		return prefs.getBoolean(DOWNLOADED_KEY, false);
	}

	private void setResourceExtracted(boolean extracted) {
		logger.debug("setResourceExtracted : " + extracted);
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(DOWNLOADED_KEY, extracted);
		editor.commit();
	}
	
	/**
	 * Detects a build that ships the resource zip in its assets by opening it; any IOException,
	 * including a missing asset, yields false. Each call reopens the asset.
	 */
	private boolean isBigPackage() {
		boolean bigPackage = false;
		try {
			InputStream is = getAssets().open(FILE_NAME);
			is.close();
			bigPackage = true;
		} catch (IOException e) {}
		
		return bigPackage;
	}
	
	/**
	 * Reads the checksum bundled next to the zip with a single read of at most 64 bytes; fewer
	 * than 32 bytes counts as no checksum and yields an empty string, as does any exception or a
	 * build without the zip.
	 */
	private String getAssetsMd5InPackage() {
		if (isBigPackage()) {
			try {
				InputStream is = getAssets().open("mhsj_res.md5");
				byte[] bs = new byte[64];
				int read = is.read(bs);
				is.close();
				if (read < 32) {
					return "";
				}
				// The whole 64-byte buffer is decoded; trim strips every character at or below a
				// space, so unused zero bytes and a line break vanish, e.g. 32 hex characters plus
				// a newline come back as the 32 characters alone.
				String str = new String(bs);
				return str.trim();
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		
		return "";
	}
	
	/**
	 * Static, with a weak reference, so queued messages do not keep the activity itself alive; it
	 * runs on the looper of the thread that built it, the main thread via onCreate, so UI calls
	 * here are allowed.
	 */
	private static class LocalHandler extends Handler {
		private WeakReference<MainActivity> self;
		/**
		 * Bytes reported by kIncrementalUpdateDownloaded since the last kIncrementalUpdateStart;
		 * shown in KB with integer division, e.g. 1536000 bytes show as 1500KB.
		 */
		private int mDownloaded;
		
		LocalHandler(MainActivity activity) {
			self = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = self.get();
			switch (msg.what) {
			case Sdk.kCheckVersion: // version check finished
				activity.logger.debug("check version done");
				// A new app version ends the process outright; any other result continues with
				// resource checking.
				if (msg.arg1 == Sdk.kNewVersionAvailable) {
					activity.logger.debug("new version available");
					activity.finish();
					System.exit(0);
				} else {
					activity.onVersionCheckOk();
				}
				break;
				
			case kBuildPackageStart:
				activity.setImageLayoutVisible();
				activity.logger.debug("build package started ...");
				activity.mLoadTextView.setText("正在转换资源包...");
				break;
			case kBuildPackageProgress:
				activity.logger.debug("build package progress " + msg.arg1 + "/" + msg.arg2);
				// Integer percentage of steps done, e.g. arg1 3 of arg2 8 gives 37.
				activity.mLoadResProgressBar.setProgress(msg.arg1 * 100 / msg.arg2);
				break;
			case kBuildPackageEnd:
				activity.logger.debug("build package done.");
				activity.mLoadResProgressBar.setProgress(100);
				break;
			case kIncrementalUpdateStart:
				activity.logger.debug("incremental update started ...");
				activity.setImageLayoutVisible();
				mDownloaded = 0;
				activity.mLoadTextView.setText("正在努力更新资源中...");
				activity.mLoadResProgressBar.setProgress(0);
				break;
			case kIncrementalUpdateProgress:
				activity.logger.debug(
						"incremental update progress: " + msg.arg1 + "/" + msg.arg2 + " downloaded: " + mDownloaded / 1024 + "KB");
				activity.mLoadTextView.setText(
						"正在努力更新资源中 " + msg.arg1 + "/" + msg.arg2 + "   已更新：" + mDownloaded / 1024 + "KB");
				activity.mLoadResProgressBar.setProgress(msg.arg1 * 100 / msg.arg2);
				break;
			case kIncrementalUpdateDownloaded:
				activity.logger.debug("incremental update downloaded: " + msg.arg1);
				// Each message adds one chunk, so the total accumulates over the whole update.
				mDownloaded += msg.arg1;
				break;
			case kIncrementalUpdateEnd:
				activity.logger.debug("incremental update done.");
				activity.logger.debug("set assets md5 = " + activity.mResourceInfo.get(kAssetMd5));
				// Stores the description's MD5 as installed, so a later launch whose remote MD5 is
				// unchanged takes the no-update path.
				activity.setAssetsMd5(activity.mResourceInfo.get(kAssetMd5));
				activity.mLoadResProgressBar.setProgress(100);
				activity.mLoadTextView.setText(
						"更新资源完成，共下载 " +mDownloaded / 1024 + "KB");
				break;
			case kDefragStart:
				activity.setImageLayoutVisible();
				activity.logger.debug("defrag started ...");
				activity.mLoadResProgressBar.setProgress(0);
				activity.mLoadTextView.setText("正在整理资源...");
				break;
			case kDefragProgress:
				activity.logger.debug("defrag progress: " + msg.arg1);
				// Defrag progress arrives as a ready percentage in arg1, unlike the build and
				// update steps.
				activity.mLoadResProgressBar.setProgress(msg.arg1);
				break;
			case kDefragEnd:
				activity.logger.debug("defrag done.");
				activity.mLoadResProgressBar.setProgress(100);
				break;
			case kResourcePackageDone:
				activity.logger.debug("package prepared, jump to game activity now");
				// Resources are ready, so control leaves for GameActivity.
				activity.jumpToGameActivity();
				break;
			case Sdk.kInitFinished: // rebuild the views
				// Rebuilds the layout and rebinds every view field; the splash and image player
				// start over.
				activity.initViews();
				break;
			}
		}
	}

	/**
	 * Calls native package setup on a new thread so the UI thread stays free, and returns at once
	 * without waiting; true is passed only after a fresh meta.xml was downloaded.
	 */
	private void prepareResourcePackage(final boolean incrementalUpdate) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// let native code init the resource package
				Log.d("cocos2d-x",
						"will call nativeInitPackage, incrementalUpdate = " + incrementalUpdate);
				JniHelp.nativeInitPackage(incrementalUpdate);
			}
		});

		t.start();
	}

	private void onInstallFailed() {
		fatalError(R.string.install_fatal_error);
	}

	private void onDownloadAssetCompleted() {
		logger.debug("download completed, mResMD5 = " + mResourceInfo.get(kAssetMd5));
		// Checks the downloaded zip against the remote assets_md5 before anything is unzipped.
		new VerifyMd5sumTask().execute(getDownloadedFilePath(), mResourceInfo.get(kAssetMd5));
	}

	private String getDownloadedFilePath() {
		return FileUtil.getResourceDir() + "/" + FILE_NAME;
	}

	/**
	 * Confirm restarts from onVersionCheckOk, so the description is fetched and the whole path
	 * decision runs again; cancel exits the process.
	 */
	private void onDownloadAssetFailed() {
		new AlertDialog.Builder(this).setMessage(R.string.notify_download_error)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onVersionCheckOk();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
						System.exit(0);
					}
				}).show();
	}

	private void onAssetsVerified() {
		logger.debug("zip verified, start to unzip");
		new UnzipPackageTask().execute(getDownloadedFilePath());
	}

	private void onAssetsVerifyFailed() {
		new AlertDialog.Builder(this).setMessage(R.string.verify_failed)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The mismatching zip is deleted before the retry, so it is not left in
						// the resource directory.
						new File(getDownloadedFilePath()).delete();
						onVersionCheckOk();
					}
				}).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
						System.exit(0);
					}
				}).show();
	}

	/**
	 * Entry after a passed version check, also reused by retry dialogs. It loads the native
	 * library first, then fetches the resource description; a null result means the fetch failed,
	 * and the user may retry or go on with the current resources without updating.
	 */
	public void onVersionCheckOk() {
		loadSoAndInit();
		showProgress(R.string.check_update);
		NetUtil.asyncHttpGet(SdkProxy.getInstance().getResourceUrl(),
				new NetUtil.HttpGetResultListener() {

					@Override
					public void onResult(String result) {
						if (result == null) {
							new AlertDialog.Builder(MainActivity.this)
									.setMessage("亲，检测资源版本信息失败了，是否重试？点击 确认 进行重试。不更新到最新版本可能会造成程序不稳定。")
									.setPositiveButton(R.string.confirm,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													onVersionCheckOk();
												}
											})
									.setNegativeButton(R.string.cancel,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													// Declining the retry proceeds non-incrementally
													// with whatever resources are installed.
													prepareResourcePackage(false);
												}
											})
									.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											prepareResourcePackage(false);
										}
									}).show();

						} else {
							parseResourceVersion(result);
							onGetResourceVersion();
						}
					}
				});
	}

	/**
	 * Pairs split on & and each pair on its first = only, so a value may itself contain =. E.g.
	 * "assets_md5=ab12&meta=u" adds two entries; a repeated key keeps its last value, and keys and
	 * values are trimmed.
	 */
	private void parseResourceVersion(String str) {
		String[] parts = str.split("&");
		for (String kv : parts) {
			String[] pairs = kv.split("=", 2);
			mResourceInfo.put(pairs[0].trim(), pairs[1].trim());
		}
	}

	/**
	 * Matching MD5s mean the installed resources are current. Otherwise, if resources already
	 * exist, from the bundled zip or an earlier extraction, only meta.xml is fetched for an
	 * incremental update; with none at all the user is asked to download the full zip. If the
	 * description lacked assets_md5, the value seeded in onCreate stays in the map and is compared
	 * instead.
	 */
	protected void onGetResourceVersion() {
		boolean latestResource = getAssetsMd5().equals(mResourceInfo.get(kAssetMd5));
		logger.debug("local asset md5 = " + getAssetsMd5() + " remote = " + mResourceInfo.get(kAssetMd5));

		if (latestResource) {
			prepareResourcePackage(false);
		} else if (isBigPackage() || isResourceExtracted()) {
			URL url = null;
			try {
				url = new URL(mResourceInfo.get(kMetaUrl));
			} catch (MalformedURLException e) {
				logger.debug("meta.xml url is not valid");
				// An invalid meta URL ends the app through the fatal dialog; no retry is offered.
				fatalError(R.string.update_fatal_error);
				return;
			}
			new DownloadMetaXmlTask().execute(url);
		} else {

			new AlertDialog.Builder(this).setMessage("需要下载约60M的资源包，点击确定开始下载。")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							try {
								// The URL is parsed only after the user confirms, so a bad
								// assets_url shows the fatal dialog at that point.
								URL url = new URL(mResourceInfo.get(kAssetUrl));
								new DownloadResourceTask().execute(url);
							} catch (MalformedURLException e) {
								fatalError(R.string.download_fatal_error);

							}
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
							System.exit(0);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							logger.debug("on cancel");
							MainActivity.this.finish();
							System.exit(0);
						}
					}).show();
		}
	}

	/**
	 * Shows the message with one confirm button that closes the activity and exits the process.
	 */
	private void fatalError(int stringRes) {
		new AlertDialog.Builder(this).setMessage(stringRes)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
						System.exit(0);
					}
				}).show();
	}
	
	/**
	 * Downloads the full zip into the resource directory in the background; progress reaches the
	 * UI through publishProgress, and the result leads to verification or a retry dialog.
	 */
	private class DownloadResourceTask extends AsyncTask<URL, Long, Boolean> {

		@Override
		protected void onPreExecute() {
			setImageLayoutVisible();
			logger.debug("start to download resource package ...");
			mLoadTextView.setText("开始下载资源包...");
		}

		@Override
		protected Boolean doInBackground(URL... urls) {
			URL url = urls[0];
			File toFile = new File(FileUtil.getResourceDir() + File.separator + FILE_NAME);

			return NetUtil.httpDownload(url, toFile, new NetUtil.HttpDownloadProgressListener() {

				@Override
				public void onProgressUpdate(long progress, long total) {
					publishProgress(progress, total);
				}
			});
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			Long current = progress[0];
			Long total = progress[1];
			logger.debug("download progress " + current + "/" + total);
			// Float math avoids integer truncation, e.g. 31457280 of 62914560 bytes gives 50.0;
			// the text shows whole megabytes, here 30M / 60M, and the percent with two decimals.
			float percent = current * 100.0f / total;
			mLoadResProgressBar.setProgress((int) percent);
			mLoadTextView.setText(
					"正在努力下载资源中：" + (current / (1024 * 1024)) + "M" + " / " + (total / (1024 * 1024)) + "M"
							+ "  " + mPercentDF.format(percent) + "%");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Bar and text are hidden here; on success the verify task's onPreExecute shows them
			// again.
			mLoadResProgressBar.setVisibility(View.GONE);
			mLoadTextView.setVisibility(View.GONE);
			if (result) {
				onDownloadAssetCompleted();
			} else {
				onDownloadAssetFailed();
			}
		}

	}

	/**
	 * Unpacks the downloaded zip into the resource directory. Statistics events are sent before
	 * and after, the later one carrying the milliseconds elapsed since onPreExecute.
	 */
	private class UnzipPackageTask extends AsyncTask<String, Long, Boolean> {
		private long mTime = 0;
		
		@Override
		protected void onPreExecute() {
			mTime = System.currentTimeMillis();
			logger.debug("unzip will begin");
			setImageLayoutVisible();
			mLoadTextView.setText("正在安装...");
			mLoadResProgressBar.setProgress(0);
			DalralorMobileSdk.getInstance().sendStatistics(2, String.valueOf(GameInfo.GetServerId()), GameInfo.getUid(), "");
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				logger.debug("unzip ...");
				// Any IOException, from opening or unzipping, is returned as false instead of
				// propagating.
				InputStream is = new BufferedInputStream(new FileInputStream(new File(args[0])));

				boolean result = FileUtil.unzipStreamTo(is, FileUtil.getResourceDir(),
						new FileUtil.ProgressListener() {

							@Override
							public void onProgressUpdate(long current, long total) {
								publishProgress(current, total);
							}
						});

				is.close();

				logger.debug("unzip done.");

				return result;
			} catch (IOException e) {
				return false;
			}

		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			Long current = progress[0];
			Long total = progress[1];
			// Long arithmetic keeps an integer percentage, e.g. current 250 and total 1000 give
			// 25.
			mLoadResProgressBar.setProgress((int) (current * 100 / total));
		}

		protected void onPostExecute(Boolean result) {
			long dis = System.currentTimeMillis() - mTime;
			DalralorMobileSdk.getInstance().sendStatistics(3, String.valueOf(GameInfo.GetServerId()), GameInfo.getUid(), String.valueOf(dis));
			if (result) {
				onResourceExtracted();
			} else {
				onInstallFailed();
			}
		}
	}

	/**
	 * Shared end of both unzip paths. Flag and MD5 are saved first, so a restart skips the install
	 * in onCreate. With a bundled zip the install ran before any version check, so the check runs
	 * now; after a download the zip is no longer needed and is deleted before the native package
	 * step.
	 */
	private void onResourceExtracted() {
		setResourceExtracted(true);
		setAssetsMd5(mResourceInfo.get(kAssetMd5));

		if (isBigPackage()) {
			SdkProxy.getInstance().checkVersion(mHandler);
		} else {
			(new File(getDownloadedFilePath())).delete();
			prepareResourcePackage(false);
		}
	}

	/**
	 * Computes the file's MD5 in the background and compares it with the expected string exactly,
	 * so case and whitespace must match.
	 */
	private class VerifyMd5sumTask extends AsyncTask<String, Long, Boolean> {
		@Override
		protected void onPreExecute() {
			setImageLayoutVisible();
			mLoadTextView.setText("开始检验资源包");
		}

		@Override
		protected Boolean doInBackground(String... args) {
			String result = FileUtil.md5DigestOf(args[0], new FileUtil.ProgressListener() {

				@Override
				public void onProgressUpdate(long current, long total) {
					publishProgress(current, total);
				}
			});

			return result.equals(args[1]);
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			Long current = progress[0];
			Long total = progress[1];
			float percent = current * 100.0f / total;
			mLoadResProgressBar.setProgress((int) percent);
			mLoadTextView.setText("正在校验下载的资源包：" + mPercentDF.format(percent) + "%");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mLoadResProgressBar.setVisibility(View.GONE);
			mLoadTextView.setVisibility(View.GONE);
			if (result) {
				onAssetsVerified();
			} else {
				onAssetsVerifyFailed();
			}
		}
	}

	/**
	 * Unpacks the zip bundled in the assets; only onCreate starts it, for a build that ships the
	 * zip and has not yet extracted it. A 1 MB buffer wraps the asset stream.
	 */
	private class InstallTask extends AsyncTask<Object, Long, Boolean> {
		private long mStart;
		
		@Override
		protected void onPreExecute() {
			setImageLayoutVisible();
			mStart = System.currentTimeMillis();
			mLoadTextView.setText("游戏初始化中，此过程不耗流量...");
			logger.debug("install begin ...");
		}

		@Override
		protected Boolean doInBackground(Object... args) {
			try {
				InputStream is = new BufferedInputStream(getAssets().open(FILE_NAME), 1024 * 1024);

				boolean result = FileUtil.unzipStreamTo(is, FileUtil.getResourceDir(),
						new FileUtil.ProgressListener() {

							@Override
							public void onProgressUpdate(long current, long total) {
								publishProgress(current, total);
							}
						});

				is.close();

				return result;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			Long current = progress[0];
			Long total = progress[1];
			mLoadResProgressBar.setProgress((int) (current * 100 / total));
		}

		protected void onPostExecute(Boolean result) {
			logger.debug("install completed, " + (System.currentTimeMillis() - mStart) + "ms");
			if (result) {
				onResourceExtracted();
			} else {
				onInstallFailed();
			}
		}
	}

	/**
	 * Fetches meta.xml for an incremental update into a .tmp file, renamed only on success, so a
	 * failed download does not overwrite an existing meta.xml.
	 */
	private class DownloadMetaXmlTask extends AsyncTask<URL, Long, Boolean> {
		@Override
		protected void onPreExecute() {
			setImageLayoutVisible();
			logger.debug("start to download meta.xml ...");
			mLoadTextView.setText("正在下载资源描述文件...");
		}

		@Override
		protected Boolean doInBackground(URL... urls) {
			URL url = urls[0];
			File toFile = new File(FileUtil.getResourceDir() + File.separator + "meta.xml.tmp");

			return NetUtil.httpDownload(url, toFile, new NetUtil.HttpDownloadProgressListener() {

				@Override
				public void onProgressUpdate(long progress, long total) {
					publishProgress(progress, total);
				}
			});
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			Long current = progress[0];
			Long total = progress[1];
			logger.debug("download progress " + current + "/" + total);

			float percent = current * 100.0f / total;
			// unknown total size: estimate progress from the bytes received
			if (percent < 0) {
				percent = current/10240;
				if(percent > 100){
					percent = 100;
				}
			}
			mLoadResProgressBar.setProgress((int) percent);
			mLoadTextView.setText("正在下载资源描述文件：" + mPercentDF.format(percent) + "%");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mLoadResProgressBar.setVisibility(View.GONE);
			mLoadTextView.setVisibility(View.GONE);
			if (result) {
				File metaTmp = new File(FileUtil.getResourceDir() + "/meta.xml.tmp");
				// The rename precedes the incremental package step.
				metaTmp.renameTo(new File(FileUtil.getResourceDir() + "/meta.xml"));

				prepareResourcePackage(true);
			} else {
				new AlertDialog.Builder(MainActivity.this).setMessage("亲，获取资源版本信息失败了，要重试吗？")
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Retry reruns the whole path decision rather than only this
								// download.
								onGetResourceVersion();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								prepareResourcePackage(false);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								prepareResourcePackage(false);
							}
						}).show();
			}
		}
	}

	/**
	 * Builds views, helpers, handler and map before anything can post to the handler. The network
	 * dialog does not block, so startup continues behind it, ending in either the bundled install
	 * or the version check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.logger.debug("MainActivity.onCreate");
		
		setContentView(R.layout.act_main);
		
		this.logger.debug("MainActivity setContentView done");

		initViews();

		mPercentDF = new DecimalFormat("#0.00");
		ScaleUtil.getInstance().init(this);
		mHandler = new LocalHandler(this);
		mResourceInfo = new HashMap<String, String>();

		GameInfo.setCurrentActivity(this);
		logger.debug("before check network");
		checkNetwork();
		logger.debug("after check network");
		// Seeds assets_md5: the bundled checksum for builds with the zip, else the stored one;
		// onResourceExtracted saves this value after InstallTask, and the resource description may
		// overwrite it later.
		if (isBigPackage()) {
			mResourceInfo.put(kAssetMd5, getAssetsMd5InPackage());
		} else {
			mResourceInfo.put(kAssetMd5, getAssetsMd5());
		}

		DalralorMobileSdk.getInstance().init(this);
		DalralorMobileSdk.getInstance().sendStatistics(1, String.valueOf(GameInfo.GetServerId()), GameInfo.getUid(), "");

		logger.debug("before sdk init");
		SdkProxy.init(mHandler);
		logger.debug("after sdk init");
		if (isBigPackage() && !isResourceExtracted()) {
			logger.debug("bigPackage, install pkg ...");
			// Too little free space shows the fatal dialog instead of installing.
			if(checkSdcardSpace()){
				new InstallTask().execute();
			}
		} else {
			logger.debug("before check version");
			showProgress(R.string.check_update);
			SdkProxy.getInstance().checkVersion(mHandler);
		}
	}

	/**
	 * Binds all view fields; run from onCreate and again on Sdk.kInitFinished, each time replacing
	 * the content view and adding a fresh ImagesPlayView, hidden until setImageLayoutVisible is
	 * called.
	 */
	private void initViews() {
		setContentView(R.layout.act_main);

		mLoadTextView = (TextView) findViewById(R.id.textview_loading_content);
		mLoadResProgressBar = (ProgressBar) findViewById(R.id.update_progress_bar);
		mSplashView = (SplashView) findViewById(R.id.splashview_main);
		mBackLayout = (FrameLayout) findViewById(R.id.layout_back);
		mProgressView = (ProgressView) findViewById(R.id.progressview_main);
		mBottomLayout = (FrameLayout) findViewById(R.id.bottom_layout);
		// Without splash.png in the assets the splash view is hidden.
		Drawable drawable = FileUtil.getDrawableFromAsset(this, "splash.png");
		if(drawable != null){
		mSplashView.setImageBackground(drawable);
		mSplashView.startSplash(null);
		}else{
			mSplashView.setVisibility(View.GONE);
		}
		mImagesPlayView = new ImagesPlayView(this);
		mImagesPlayView.setVisibility(View.GONE);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		mImagesPlayView.setLayoutParams(params);
		mBackLayout.addView(mImagesPlayView);
		mProgressView.setText(R.string.message_start);
		mLoadResProgressBar.setMax(100);
		mLoadResProgressBar.setProgress(0);
		mLoadResProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Loads the game library ahead of the JniHelp calls; repeated System.loadLibrary calls with
	 * the same name are ignored, so retry paths that re-enter onVersionCheckOk may run this again.
	 */
	private void loadSoAndInit() {
		System.loadLibrary("game");
		JniHelp.nativeSetExternalResourcePath(FileUtil.getResourceDir());
		JniHelp.nativeSetServerListURL(SdkProxy.getInstance().getServerListUrl());
		JniHelp.setNotifyHandler(mHandler);
	}
	
	@Override
	protected void onStart() {
		this.logger.debug("MainActivity.onStart()");
		super.onStart();
	}

	/**
	 * Sends crash reports on a background thread with the package name and version name; a missing
	 * package info only prints the stack trace.
	 */
	private void sendCrashReport() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				final String packageName = getPackageName();
				PackageInfo pi;
				try {
					pi = getPackageManager().getPackageInfo(packageName, 0);
					CrashReporter cr = new CrashReporter();
					cr.sendReports(packageName, pi.versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		t.start();
	}

	/**
	 * Shows the loading area, bar, text and image player and starts its animation; task and phase
	 * starts call this because other steps hide the bar and text.
	 */
	void setImageLayoutVisible() {
		
		mBottomLayout.setVisibility(View.VISIBLE);
		mLoadResProgressBar.setVisibility(View.VISIBLE);
		mLoadTextView.setVisibility(View.VISIBLE);
		mImagesPlayView.setVisibility(View.VISIBLE);
		mImagesPlayView.startAnimation();
	}

	/**
	 * finish removes this activity, so back from the game does not return here.
	 */
	private void jumpToGameActivity() {

		Intent intent = new Intent();
		intent.setClass(this, GameActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Back always shows an exit prompt and is reported handled; other keys get default handling.
	 * Cancel only closes the prompt.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setMessage(R.string.exit_game)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
							System.exit(0);
						}
					}).setNegativeButton(R.string.cancel, null).show();

		} else {
			bHandled = super.onKeyDown(keyCode, event);
		}
		return bHandled;
	}
	
	/**
	 * Returns false after showing the fatal dialog when the reported free space is below 100.
	 */
	private boolean checkSdcardSpace() {
		long leftSpace = FileUtil.getSdcardFreeSpace();
		if(leftSpace < 100){
			fatalError(R.string.no_space_notify);
			return false;
		}
		return true;
	}

	/**
	 * Shows the string resource as a short toast.
	 */
	private void showProgress(int textResId) {
		Toast.makeText(this, getResources().getString(textResId), Toast.LENGTH_SHORT).show();
	}

	/**
	 * No network shows a dialog offering settings or exit; it does not block startup. On Wi-Fi
	 * crash reports are sent; other network types do nothing.
	 */
	private void checkNetwork() {
		switch (NetUtil.getNetworkStatus(this)) {
		case NetUtil.NETWORK_NONE:
			new AlertDialog.Builder(this).setTitle(R.string.setting_network)
					.setMessage(R.string.network_error).setPositiveButton(R.string.setting,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									MainActivity.this
											.startActivity(new Intent(
													android.provider.Settings.ACTION_WIRELESS_SETTINGS));

								}
							})
					.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							finish();
							System.exit(0);
						}
					}).show();

			break;
		case NetUtil.NETWORK_WIFI:
			// 发送崩溃日志
			sendCrashReport();
			break;
		default:
			break;
		}
	}
}
