/*
 * Resolves ${name} placeholders in text and finds views by id name or by tag. checkSpecValueEx
 * scans with VAR and looks each name up first in data, then in the application's global
 * parameters. The view helpers search the root of a given view or, without one, the activity's
 * window.
 */
package com.weltaria.common.ct;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.weltaria.common.UserApp;
import com.weltaria.common.net.NetUtil;
import com.weltaria.common.utils.TypeUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ${name}变量替换和界面对象查找
 */
public class CtEnvHelper {

	private static final Pattern VAR = Pattern.compile("\\$\\{([^}]*)\\}");

	//把${name}替换为data中的值，data中没有时取全局参数，都没有时为空串
	public static String checkSpecValueEx(Context ctx, String value, View view, Map<String, Object> data, boolean urlEncode) {
		Matcher m = VAR.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String v;
			// A name present in data but mapped to null gives an empty string and does not fall
			// back to the global parameters.
			if (data != null && data.containsKey(name)) {
				v = TypeUtil.ObjectToString(data.get(name));
			} else {
				v = TypeUtil.ObjectToString(UserApp.curApp().getGParamValue(name));
			}
			if (urlEncode) {
				v = NetUtil.urlEncode(v);
			}
			// quoteReplacement keeps a $ or backslash in the value from being read as a group
			// reference. Example: with global who=a&b, "sure ${who}?" becomes "sure a&b?", or
			// "sure a%26b?" when urlEncode is true.
			m.appendReplacement(sb, Matcher.quoteReplacement(v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String trimExprVal(String value) {
		return checkSpecValueEx(null, value, null, null, false).trim();
	}

	//在view所在的window中查找名为name的对象，view为null时在整个activity中查找
	public static View findActSubviewOfCtName(Activity act, View view, String name) {
		int id = CtUrlHelper.getAndroidResourceIdOfURL("res://id/" + name);
		View root = view != null ? view.getRootView() : act.getWindow().getDecorView();
		return root.findViewById(id);
	}

	//show：1显示，0隐藏
	public static void ShowOrHideViewById(Activity act, View view, String name, int show) {
		View vi = findActSubviewOfCtName(act, null, name);
		if (vi != null) {
			vi.setVisibility(show == 1 ? View.VISIBLE : View.GONE);
		}
	}

	public static View findViewByTag(View view, String tag) {
		if (view == null) {
			return null;
		}
		return view.getRootView().findViewWithTag(tag);
	}
}
