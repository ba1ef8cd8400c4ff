/*
 * Logs in again in the background with the user name and password saved in shared preferences,
 * posting them as a form to the saved loginUrl. The trimmed body of a 200 answer becomes the new
 * token, which is kept with the user name and saved. Any other status raises an exception carrying
 * the body, and CvHelper turns it into onDataError.
 */
package com.weltaria.common.ct.login;

import android.content.Context;

import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.net.NetUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class CtAutoLoginHelper {

	//用保存的用户名和密码向登录服务器(loginUrl)重新登录，返回的内容是新的会话令牌
	public static void callAutoLogin(OnCvDataEvent evt, Context ctx, String msg) {
		final NetUserApp app = NetUserApp.curApp();
		new CvHelper(evt).fetchData(ctx, msg, new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				String user = app.getSharePrefParamValue("lastUserName", "");
				String form = "userName=" + NetUtil.urlEncode(user)
						+ "&password=" + NetUtil.urlEncode(app.getSharePrefParamValue("lastPassword", ""));

				// An empty or missing loginUrl makes the URL constructor throw, which also ends in
				// onDataError.
				HttpURLConnection conn = (HttpURLConnection) new URL(app.getSharePrefParamValue("loginUrl", "")).openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(form.getBytes("UTF-8"));
				os.close();

				int code = conn.getResponseCode();
				// getErrorStream may give null, which leaves the error text empty.
				InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
				String text = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
				conn.disconnect();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new Exception(text);
				}

				app.setUserInfo(user, text.trim());
				app.saveUserInfo();
				return null;
			}
		});
	}
}
