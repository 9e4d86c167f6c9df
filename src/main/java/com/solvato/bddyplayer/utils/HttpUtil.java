/*
 * Static one-shot HTTP helpers. Each call builds a new DefaultHttpClient, so no cookies or
 * connections carry over between calls. Both methods return the response body as text.
 */
package com.solvato.bddyplayer.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	public static String get(String url, String cookie) {
		String html = "";
		try {
			HttpGet httpGet = new HttpGet(url);
			// A null or blank cookie sends no Cookie header.
			if (cookie != null && !"".equals(cookie.trim())) {
				httpGet.setHeader("Cookie", cookie);
			}
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			// Reads the whole body into memory as a string; a caught protocol or IO failure leaves
			// html as "".
			html = EntityUtils.toString(entity);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return html;
	}

	/**
	 * @param url
	 *            要上传到的URL地址
	 * @param data
	 *            上传数据，格式：param1=value&param2=value
	 * @param cookie
	 *            请求中要包含的cookie信息
	 * @return 返回服务端内容
	 */
	public static String post(String url, String data, String cookie) {
		String html;
		try {
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// Splits data on '&', then each piece on '='. Only pieces with exactly two parts are
			// sent, so "a=" (one part after split) and "a=b=c" are dropped. Values are taken as
			// given and then form-encoded by UrlEncodedFormEntity.
			String[] dataAry = data.split("&");
			for (String e : dataAry) {
				String[] pair = e.split("=");
				if (pair.length == 2)
					nvps.add(new BasicNameValuePair(pair[0], pair[1]));
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nvps));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();

			html = EntityUtils.toString(entity);

		} catch (Exception e) {
			// Returns "" if the request throws, as get does.
			html = "";
		}

		return html;
	}
}
