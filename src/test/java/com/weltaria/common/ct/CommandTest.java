package com.weltaria.common.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.AppRuntimeCancelException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

	private final Screen s = new Screen();

	@Test
	public void toastCommands() {
		// Expects the text 0x0D,0x0A inside msg to come out as one newline.
		s.go("cmd://toast/?msg=a0x0D,0x0Ab");
		assertEquals("a\nb", ShadowToast.getTextOfLatestToast());
		s.go("cmd://hint/?msg=h");
		assertEquals("h", ShadowToast.getTextOfLatestToast());
		s.go("cmd://alert/?msg=al");
		assertEquals("al", ShadowToast.getTextOfLatestToast());
		// An empty msg shows no toast: the count stays at the three shown by toast, hint and
		// alert.
		s.go("cmd://toast/?msg=&x=1");
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void sendSms() {
		s.go("cmd://sendsms/?to=10086&msg=hi");
		Intent it = s.started();
		assertEquals(Intent.ACTION_SENDTO, it.getAction());
		assertEquals("smsto:10086", it.getDataString());
		assertEquals("hi", it.getStringExtra("sms_body"));
	}

	@Test
	public void abortIf() {
		// abort_if throws when test is true and returns normally when it is false. The test is
		// evaluated after ${n} is replaced from the global parameters, so "5>=3" aborts.
		assertThrows(AppRuntimeCancelException.class, () -> s.go("cmd://abort_if/?test=1=1"));
		s.go("cmd://abort_if/?test=2<1");
		UserApp.curApp().setGParamValue("n", "5");
		assertThrows(AppRuntimeCancelException.class, () -> s.go("cmd://abort_if/?test=${n}>=3"));
	}

	@Test
	public void expressions() {
		assertTrue(CtExprHelper.evalExpr("10>9"));
		assertTrue(CtExprHelper.evalExpr("b>a"));
		assertTrue(CtExprHelper.evalExpr("2<10"));
		// Equal as numbers though the texts differ, after both sides are trimmed.
		assertTrue(CtExprHelper.evalExpr(" 1.0 = 1 "));
		assertTrue(CtExprHelper.evalExpr("a!=b"));
		assertFalse(CtExprHelper.evalExpr("a<>a"));
		assertFalse(CtExprHelper.evalExpr("3<=2"));
		assertTrue(CtExprHelper.evalExpr("yes"));
		assertFalse(CtExprHelper.evalExpr("0") || CtExprHelper.evalExpr("false") || CtExprHelper.evalExpr(" "));
	}

	@Test
	public void finishCommands() {
		s.go("cmd://finish/");
		assertTrue(s.act.isFinishing());
		// A second Screen is needed because the first activity is already finishing.
		Screen other = new Screen();
		other.go("cmd://activity/finish");
		assertTrue(other.act.isFinishing());
	}

	@Test
	public void showAndHideViews() {
		FrameLayout content = new FrameLayout(s.act);
		View panel = new View(s.act);
		panel.setId(R.id.panel);
		panel.setTag("t");
		content.addView(panel);
		s.act.setContentView(content);
		// the clicked view stands in a window of its own
		FrameLayout popup = new FrameLayout(s.act);
		View clicked = new View(s.act);
		clicked.setId(R.id.clicked);
		popup.addView(clicked);

		// Screen.go passes no view, so the search covers the whole activity window.
		s.go("cmd://hideview/?id=panel");
		assertEquals(View.GONE, panel.getVisibility());
		s.go("cmd://showview/?id=panel&value=1");
		assertEquals(View.VISIBLE, panel.getVisibility());

		// From a view in another window, id lookup stays in that window unless all=1 widens it to
		// the activity.
		CtUrlHelper.gotoURL(s.act, clicked, "cmd://hideview/?id=panel");
		assertEquals(View.VISIBLE, panel.getVisibility());
		CtUrlHelper.gotoURL(s.act, clicked, "cmd://hideview/?id=panel&all=1");
		assertEquals(View.GONE, panel.getVisibility());
		CtUrlHelper.gotoURL(s.act, clicked, "cmd://showview/?id=panel&all=1");
		assertEquals(View.VISIBLE, panel.getVisibility());
		CtUrlHelper.gotoURL(s.act, clicked, "cmd://showview/?id=clicked&value=0");
		assertEquals(View.GONE, clicked.getVisibility());

		CtUrlHelper.gotoURL(s.act, panel, "cmd://hideview/?tag=t");
		assertEquals(View.GONE, panel.getVisibility());
		CtUrlHelper.gotoURL(s.act, panel, "cmd://showview/?tag=t&value=1");
		assertEquals(View.VISIBLE, panel.getVisibility());

		// An unknown id is not an error: both commands still return true.
		assertTrue(s.go("cmd://hideview/?id=nothing&all=1") && s.go("cmd://showview/?id=nothing"));
	}

	@Test
	public void gpsSettingDialog() {
		LocationManager lm = (LocationManager) s.act.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		String url = "cmd://settingdialog/?msg=m&type=gps&target=cmd://toast/?msg=t";

		// With GPS off the dialog appears, and its positive button opens location settings for a
		// result with request code 100. The target URL runs only when a result comes back, even
		// RESULT_CANCELED.
		s.go(url);
		assertEquals("m", Screen.message());
		Screen.click(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult r = shadowOf(s.act).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, r.intent.getAction());
		assertEquals(100, r.requestCode);
		assertNull(ShadowToast.getTextOfLatestToast());
		shadowOf(s.act).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertEquals("t", ShadowToast.getTextOfLatestToast());

		s.go(url);
		// The negative button runs the target at once, raising the count to two.
		Screen.click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, ShadowToast.shownToastCount());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS on there is no dialog, and the target runs directly.
		s.go(url);
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void confirmAndTip() {
		UserApp.curApp().setGParamValue("who", "a&b");
		// ${who} in cv_confirm is replaced without URL encoding; the negative button drops the
		// command.
		s.go("cmd://toast/?msg=hi&cv_confirm=sure ${who}?");
		assertEquals("sure a&b?", Screen.message());
		Screen.click(DialogInterface.BUTTON_NEGATIVE);
		assertNull(ShadowToast.getTextOfLatestToast());
		s.go("cmd://toast/?msg=hi&cv_confirm=sure");
		Screen.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("hi", ShadowToast.getTextOfLatestToast());

		// cv_tip shows its note first and holds back the command's toast until the dialog is
		// closed; the count is still 1, from "hi".
		s.go("cmd://toast/?msg=tip&cv_tip=note");
		assertEquals("note", Screen.message());
		assertEquals(1, ShadowToast.shownToastCount());
		Screen.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("tip", ShadowToast.getTextOfLatestToast());
	}
}
