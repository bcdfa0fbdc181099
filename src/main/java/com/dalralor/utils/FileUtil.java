/*
 * Groups file helpers around the game's resource folder on external storage: finding it, measuring
 * free space, hashing a file with MD5, unpacking a zip stream and handing an APK to the system
 * installer. md5DigestOf and unzipStreamTo report progress through ProgressListener as a current
 * and a total byte count.
 */
package com.dalralor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.dalralor.mhsj.GameInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件工具
 * 资源目录, 存储空间, md5 校验, 解压和安装包
 */
public class FileUtil
{
	private static final String RESOURCE_DIR_NAME = "mhsj";

	/**
	 * Called on the thread doing the work, once per buffer read when hashing and once per entry
	 * when unpacking.
	 */
	public interface ProgressListener
	{
		void onProgressUpdate(long current, long total);
	}

	/**
	 * 游戏资源目录, 位于外部存储上, 不存在时创建
	 */
	public static String getResourceDir()
	{
		// Creating the folder here lets callers build paths under it without checking; the path is
		// returned whether or not mkdirs succeeds.
		File dir = new File(Environment.getExternalStorageDirectory(), RESOURCE_DIR_NAME);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * 外部存储的剩余空间, 单位 MB
	 */
	public static long getSdcardFreeSpace()
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Integer division rounds down, so 52,428,799 available bytes give 49 MB.
		return stat.getAvailableBytes() / (1024 * 1024);
	}

	/**
	 * @return 资源不存在时返回null
	 */
	public static Drawable getDrawableFromAsset(Context context, String name)
	{
		try {
			InputStream is = context.getAssets().open(name);
			Drawable drawable = Drawable.createFromStream(is, name);
			is.close();
			return drawable;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return 小写十六进制的 md5, 文件不可读时返回空串
	 */
	public static String md5DigestOf(String path, ProgressListener listener)
	{
		File file = new File(path);
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(file);
			byte[] buffer = new byte[64 * 1024];
			long current = 0;
			int count;
			try {
				while ((count = is.read(buffer)) != -1) {
					digest.update(buffer, 0, count);
					current += count;
					if (listener != null) {
						listener.onProgressUpdate(current, file.length());
					}
				}
			} finally {
				is.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// %02x keeps leading zeros, so each of the 16 digest bytes becomes two characters
				// and the result is 32 characters long; byte 0x0a gives "0a", not "a".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException e) {
			return "";
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * 把 zip 流的所有条目解压到目录下, 进度为已读字节数 / 开始时的 available()
	 * @return 读写出错时返回false
	 */
	public static boolean unzipStreamTo(InputStream is, String dir, ProgressListener listener)
	{
		try {
			// available() is read once, before any entry is consumed, so later calls show how much
			// is left. For a stream whose available() is its remaining length, a total of 1000
			// with 400 left reports 600 of 1000 after that entry.
			long total = is.available();
			ZipInputStream zis = new ZipInputStream(is);
			byte[] buffer = new byte[64 * 1024];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are created because an archive may list a file before its
					// folder entry, or without one.
					file.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(file);
					try {
						int count;
						while ((count = zis.read(buffer)) != -1) {
							os.write(buffer, 0, count);
						}
					} finally {
						os.close();
					}
				}
				listener.onProgressUpdate(total - is.available(), total);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 打开系统安装器安装 apk
	 */
	public static void installApk(String path)
	{
		Activity activity = GameInfo.getCurrentActivity();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
