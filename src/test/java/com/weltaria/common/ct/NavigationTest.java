package com.weltaria.common.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.weltaria.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private final Screen s = new Screen();

	@Test
	public void actUrlsOpenScreens() {
		// Each query parameter becomes a string extra; [[...]] wraps a value so that its & is not
		// read as a separator.
		assertTrue(s.go("act://cv/?a=[[x&y]]&b=2"));
		Intent it = s.started();
		assertEquals(CvActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("x&y", it.getStringExtra("a"));
		assertEquals("2", it.getStringExtra("b"));

		s.go("act://cvt/");
		assertEquals(CvtActivity.class.getName(), s.started().getComponent().getClassName());
		// A leading dot names a class relative to the package, here
		// com.weltaria.common.ct.CvtActivity.
		s.go("act://.ct.CvtActivity/");
		assertEquals(CvtActivity.class.getName(), s.started().getComponent().getClassName());
		// registerActParser maps the alias home to the short name cv.
		CtUrlHelper.registerActParser("home", "cv");
		s.go("act://home/");
		assertEquals(CvActivity.class.getName(), s.started().getComponent().getClassName());

		Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:10086"));
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "dialer";
		// The dialer is registered with the package manager so the DIAL intent resolves; the Uri
		// parameter becomes its data.
		shadowOf(s.act.getPackageManager()).addResolveInfoForIntent(dial, dialer);
		assertTrue(s.go("act://android.intent.action.DIAL/?Uri=tel:10086"));
		assertTrue(dial.filterEquals(s.started()));

		// an unresolvable target: the error dialog's button closes the app
		assertFalse(s.go("act://.NoSuchActivity/"));
		assertNull(s.started());
		Screen.click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.act.isFinishing());
	}

	@Test
	public void webUrlsOpenView() {
		// https URLs open as ACTION_VIEW, with the full URL, query included, as data.
		assertTrue(s.go("https://example.com/a?b=1"));
		Intent it = s.started();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("https://example.com/a?b=1", it.getDataString());
	}

	@Test
	public void otherSchemesGoToParsers() {
		assertTrue(s.go("app://login/"));
		assertEquals(Arrays.asList("app://login/"), s.appUrls);
		assertTrue(CtUrlHelper.isUrl("app://x") && CtUrlHelper.isUrl("act://cv/"));
		assertFalse(CtUrlHelper.isUrl("zzz://x"));

		assertFalse(s.go("zzz://x"));
		assertEquals("不支持的URL：zzz://x", ShadowToast.getTextOfLatestToast());

		assertTrue(s.go("nop://"));
		assertNull(s.started());
	}

	@Test
	public void urlParams() {
		String u = "app://x/?a=1&msg=&b=[[p&q]]&c=3";
		assertEquals("1", CtUrlHelper.getUrlParamValue(u, "a"));
		// An empty value gives "", a missing name gives null, and [[ ]] is stripped from the
		// value.
		assertEquals("", CtUrlHelper.getUrlParamValue(u, "msg"));
		assertEquals("p&q", CtUrlHelper.getUrlParamValue(u, "b"));
		assertEquals("3", CtUrlHelper.getUrlParamValue(u, "c"));
		assertNull(CtUrlHelper.getUrlParamValue(u, "z"));

		// The new value is form-encoded, and a bracketed value is replaced whole. A missing name
		// is appended with &, or with ? when there is no query.
		assertEquals("app://x/?a=x+y%26z&msg=&b=[[p&q]]&c=3", CtUrlHelper.setUrlParamValue(u, "a", "x y&z"));
		assertEquals("app://x/?a=1&msg=&b=2&c=3", CtUrlHelper.setUrlParamValue(u, "b", "2"));
		assertEquals("app://x/?a=1&msg=&b=[[p&q]]&c=4", CtUrlHelper.setUrlParamValue(u, "c", "4"));
		assertEquals("app://x/?a=1&msg=&b=[[p&q]]&c=3&d=5", CtUrlHelper.setUrlParamValue(u, "d", "5"));
		assertEquals("app://x/?d=5", CtUrlHelper.setUrlParamValue("app://x/", "d", "5"));

		// Removing a parameter also removes one adjoining separator.
		assertEquals("app://x/?msg=&b=[[p&q]]&c=3", CtUrlHelper.removeOneUrlParam(u, "a"));
		assertEquals("app://x/?a=1&msg=&c=3", CtUrlHelper.removeOneUrlParam(u, "b"));
		assertEquals("app://x/?a=1&msg=&b=[[p&q]]", CtUrlHelper.removeOneUrlParam(u, "c"));

		// The map keeps parameter order, trims values and percent-decodes them.
		Map<String, Object> map = CtUrlHelper.getUrlParamMap("cv/?a=[[x&y]]&b= 2 &c=%E4%B8%AD");
		assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(map.keySet().toArray()));
		assertEquals(Arrays.asList("x&y", "2", "中"), Arrays.asList(map.values().toArray()));
	}

	@Test
	public void resourcesByUrlAndName() {
		assertEquals(R.string.app_name, CtUrlHelper.getAndroidResourceIdOfURL("res://string/app_name"));
		assertEquals(android.R.string.ok, CtUrlHelper.getAndroidResourceIdOfURL("res://android:string/ok"));
		assertEquals(0, CtUrlHelper.getAndroidResourceIdOfURL("res://string/none"));
		assertEquals("Weltaria Common", CtUrlHelper.getAndroidResourceString(s.act, "app_name"));
		assertEquals("", CtUrlHelper.getAndroidResourceString(null, "none"));
		assertEquals(R.string.app_name, CtUrlHelper.getIdByName("string", "app_name"));
		assertEquals(-1, CtUrlHelper.getIdByName("string", "none"));
		assertEquals(R.string.app_name, CtUrlHelper.getIdsByName("string", "app_name"));
		assertNull(CtUrlHelper.getIdsByName("nothing", "app_name"));
	}
}
