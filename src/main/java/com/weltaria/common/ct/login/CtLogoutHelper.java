/*
 * Logs out locally by clearing the user name and token and saving them empty. It drops the saved
 * password unless asked to keep it, while the saved user name stays. It then follows url if url is
 * not empty.
 */
package com.weltaria.common.ct.login;

import android.content.Context;

import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.net.NetUserApp;

public class CtLogoutHelper {

	//在本机注销，keepPassword为false时删除保存的密码，然后转到url
	public static void callLogout(Context ctx, boolean keepPassword, String url) {
		NetUserApp app = NetUserApp.curApp();
		app.initDefUserProps();
		app.saveUserInfo();
		if (!keepPassword) {
			app.getSharePref().edit().remove("lastPassword").apply();
		}
		if (url != null && url.length() > 0) {
			CtUrlHelper.gotoURL(ctx, null, url);
		}
	}
}
