/*
 * Handles each URL in turn against the same activity, so a dialog or started screen from one step
 * can still be pending in the next. After each step it consumes the started intent and clears
 * toasts. Dialogs are compared with the previous one so that only new ones are printed.
 */
package com.weltaria.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CtUrlParser;
import com.weltaria.common.ct.CvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: sends each of -Durls="URL URL ..." through CtUrlHelper.gotoURL from a CvActivity and prints what followed.
 * mvn -q test -Dtest=UrlExample -Durls="act://cv/?a=1 cmd://toast/?msg=hi app://login/"
 */
@RunWith(RobolectricTestRunner.class)
public class UrlExample {

	@Test
	public void run() {
		CvActivity act = Robolectric.buildActivity(CvActivity.class).setup().get();
		CtUrlHelper.registerParser(new CtUrlParser() {
			public boolean isMyUrl(String url) {
				return url.startsWith("app://");
			}

			public boolean gotoUrl(Context ctx, String url) {
				System.out.println("  app:// parser got " + url);
				return isMyUrl(url);
			}
		});

		AlertDialog shown = null;
		// Without -Durls the split yields one empty string, so gotoURL is still called once, with
		// "".
		for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
			System.out.println(url);
			try {
				System.out.println("  gotoURL: " + CtUrlHelper.gotoURL(act, null, url));
			} catch (RuntimeException e) {
				System.out.println("  gotoURL threw " + e);
			}
			// Runs tasks posted to the main looper, so that toasts and dialogs queued by the
			// command exist before they are read.
			shadowOf(Looper.getMainLooper()).idle();

			Intent it = shadowOf(act).getNextStartedActivity();
			if (it != null) {
				System.out.println("  started " + it.getComponent() + " action=" + it.getAction() + " data=" + it.getData()
						+ " extras=" + it.getExtras());
			}
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			// The latest dialog stays the same across steps, so it is printed only when a new one
			// appears; on the first step both are null and nothing is printed.
			if (dlg != shown) {
				System.out.println("  dialog: " + shadowOf(dlg).getMessage());
				shown = dlg;
			}
			ShadowToast.reset();
		}
	}
}
