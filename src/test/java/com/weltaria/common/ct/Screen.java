package com.weltaria.common.ct;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** A CvActivity started as Android does, with an app:// parser registered as an app would. */
class Screen {

	final CvActivity act = Robolectric.buildActivity(CvActivity.class).setup().get();
	final List<String> appUrls = new ArrayList<>();

	Screen() {
		CtUrlHelper.registerParser(new CtUrlParser() {
			public boolean isMyUrl(String url) {
				return url.startsWith("app://");
			}

			public boolean gotoUrl(Context ctx, String url) {
				return isMyUrl(url) && appUrls.add(url);
			}
		});
	}

	boolean go(String url) {
		// No view is passed, so view lookups in commands search the whole activity; idle then runs
		// what the command posted.
		boolean res = CtUrlHelper.gotoURL(act, null, url);
		idle();
		return res;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent started() {
		// Takes the next started intent off the queue, so each call returns a different one or
		// null.
		return shadowOf(act).getNextStartedActivity();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void click(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	String lastAppUrl() {
		return appUrls.get(appUrls.size() - 1);
	}
}
