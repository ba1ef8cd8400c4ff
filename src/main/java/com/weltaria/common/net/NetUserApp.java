/*
 * Adds the signed-in user's name and token to UserApp. They are held in memory and loaded from,
 * and saved to, the app-private preferences file named after the package. setUserInfo and
 * initDefUserProps change memory only; saveUserInfo must follow for the change to outlive the
 * process.
 */
package com.weltaria.common.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltaria.common.UserApp;

/**
 * 带登录用户信息的应用程序对象，用户名和会话令牌保存在应用的SharedPreferences中
 */
public class NetUserApp extends UserApp {

	private String userName = "";
	private String token = "";

	public static NetUserApp curApp() {
		return (NetUserApp) UserApp.curApp();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		userName = getSharePrefParamValue("userName", "");
		token = getSharePrefParamValue("token", "");
	}

	public SharedPreferences getSharePref() {
		return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
	}

	public String getSharePrefParamValue(String name, String def) {
		return getSharePref().getString(name, def);
	}

	//未登录状态
	public void initDefUserProps() {
		userName = "";
		token = "";
	}

	public void saveUserInfo() {
		getSharePref().edit().putString("userName", userName).putString("token", token).apply();
	}

	public void setUserInfo(String userName, String token) {
		this.userName = userName;
		this.token = token;
	}

	public boolean isLoggedIn() {
		// A non-empty token means logged in, so token must never be null.
		return token.length() > 0;
	}
}
