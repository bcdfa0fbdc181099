/*
 * Builds a payment order id from the current time, a random number, the server id and the user id,
 * then reports it with the platform, user, server and amount in one HTTP GET on a new thread. The
 * id is returned at once, without waiting for or checking the request.
 */
package com.dalralor.utils;

import android.annotation.SuppressLint;

import com.dalralor.network.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class UnionUtil
{
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * 创建一个orderId, 并在后台线程中上报给服务器
	 */
	public static final String createOrderId(final int platformType, String userId, String rmbCount, String serverId){
		final String orderId = getOrderIdStr(serverId, userId);
		// All string values are URL-encoded so characters like & or spaces cannot break the query;
		// platformType is an int and goes in as digits.
		final String checkOrderIdStrUrl = "http://uapi.game.example/v2/order/?platformId=" + platformType + "&uid=" + encodeParam(userId) + "&"
				+ "serverId=" + encodeParam(serverId) + "&rmbCount=" +  encodeParam(rmbCount) + "&orderId=" + encodeParam(orderId);
		// The request runs off the calling thread, so this method never blocks on the network, and
		// any response is ignored.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpRequest.sendGetRequest(checkOrderIdStrUrl);
			}
		}).start();
		
		return orderId;
	}
	
	 private static final String getOrderIdStr(String serverId, String uid){
		 SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");  
	     Date curDate = new Date(System.currentTimeMillis());
	     String dateStr = sdf.format(curDate);          
	     // nextInt(9000) + 1000 is always four digits, 1000 to 9999, so the id is a 14-digit
	     // timestamp, four random digits, then "3004_", serverId, "_" and uid.
	     String orderIdStr = dateStr + (RANDOM.nextInt(9000) + 1000) + "3004_" + serverId + "_" + uid;
	     return orderIdStr;
	}
	 
	 public static String encodeParam(String value){
		 try {
			 // String.valueOf turns a null value into the text "null" instead of throwing.
			 return URLEncoder.encode(String.valueOf(value), "UTF-8");
		 } catch (UnsupportedEncodingException e) {
			 // On this exception the value is returned unencoded.
			 return value;
		 }
	 }
}
