/*
 * Application object that keeps the act: aliases, the registered URL parsers and the global
 * name/value parameters. It also tracks every activity from its creation to its destruction, so
 * that all of them can be closed at once. onCreate must run before curApp() or the one-argument
 * showToast is used, because both rely on the static instance it sets.
 */
package com.weltaria.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.weltaria.common.ct.CtUrlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用程序对象：act:别名、url解析器、全局参数和打开的窗口
 */
public class UserApp extends Application {

	/**
	 * Set in onCreate and null until then.
	 */
	private static UserApp curApp = null;

	private final Map<String, String> actParsers = new HashMap<String, String>();
	private final List<CtUrlParser> urlParsers = new ArrayList<CtUrlParser>();
	private final Map<String, String> gParams = new HashMap<String, String>();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static UserApp curApp() {
		return curApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		curApp = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity act, Bundle state) {
				// Activities are added when created and removed when destroyed, so the list holds
				// the ones not yet destroyed, in creation order.
				activities.add(act);
			}

			public void onActivityDestroyed(Activity act) {
				activities.remove(act);
			}

			public void onActivityStarted(Activity act) {
			}

			public void onActivityResumed(Activity act) {
			}

			public void onActivityPaused(Activity act) {
			}

			public void onActivityStopped(Activity act) {
			}

			public void onActivitySaveInstanceState(Activity act, Bundle state) {
			}
		});
	}

	/**
	 * Returns the live map, not a copy, so entries put by callers are seen by every later lookup.
	 */
	public Map<String, String> getActParsers() {
		return actParsers;
	}

	public List<CtUrlParser> getUrlParsers() {
		return urlParsers;
	}

	//关闭所有打开的窗口
	public void finishApp() {
		// Iterates over a copy so that removals from activities cannot disturb the loop.
		for (Activity act : new ArrayList<Activity>(activities)) {
			act.finish();
		}
	}

	public static void showToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(String msg) {
		showToast(curApp, msg);
	}

	public static void showMessage(Context ctx, String title, String msg) {
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
		bld.setTitle(title);
		bld.setMessage(msg);
		bld.setPositiveButton("确定", null);
		bld.show();
	}

	public void setGParamValue(String name, String value) {
		gParams.put(name, value);
	}

	public String getGParamValue(String name) {
		return gParams.get(name);
	}
}
