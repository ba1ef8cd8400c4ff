/*
 * Lets the app claim URLs with isMyUrl and handle them in gotoUrl.
 */
package com.weltaria.common.ct;

import android.content.Context;

//应用注册的url解析器
public interface CtUrlParser {

	boolean isMyUrl(String url);

	boolean gotoUrl(Context ctx, String url);
}
