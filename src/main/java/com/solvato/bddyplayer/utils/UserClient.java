/*
 * Stateful HTTP client. One DefaultHttpClient is kept for the object's life and reused by get and
 * post, so cookies it stores from one response are sent on later requests through the same
 * instance. Both methods return the body text, or "" when the request fails.
 */
package com.solvato.bddyplayer.utils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class UserClient {
	/**
	 * Created once in the constructor; its cookie store is what ties a sequence of calls together.
	 */
	private DefaultHttpClient client;

	public UserClient() {
		 client = new DefaultHttpClient();
	}

	public String get(String url, String cookie) {
		String html = "";
		try {
			HttpGet httpGet = new HttpGet(url);
			// A null or blank cookie adds no header, and the client's stored cookies still apply.
			if (cookie != null && !"".equals(cookie.trim())) {
				httpGet.setHeader("Cookie", cookie);
			}
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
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
	public String post(String url, String data, String cookie) {
		String html = "";
		try {
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String[] dataAry = data.split("&");
			for (String e : dataAry) {
				String[] pair = e.split("=");
				// For example, "k=a%26b" yields key k with value "a&b". A malformed percent
				// sequence throws, and the whole post then returns "".
				if (pair.length == 2)
					nvps.add(new BasicNameValuePair(pair[0], URLDecoder.decode(pair[1], "UTF-8")));
			}
			// Split by the same rules as HttpUtil.post, so callers percent-encode each value that
			// may hold '&', '=', '%' or '+'; it is decoded here and sent again encoded as UTF-8.
			HttpEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);
			HttpEntity en = response.getEntity();
			html = EntityUtils.toString(en);

		} catch (Exception e) {
		}

		return html;
	}
}
