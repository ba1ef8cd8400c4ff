/*
 * Checks login handling around gotoURL: the checkLogin prompt variants, login errors that log the
 * user out, automatic re-login against a local HTTP server started per test, and logout. Re-login
 * runs on a real thread, so awaitFetch polls while idling the main looper until the progress
 * dialog closes.
 */
package com.weltaria.common.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;
import com.weltaria.common.ct.login.CtLogoutHelper;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.net.NetUtil;

import loginserver.LoginServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private final Screen s = new Screen();
	private final NetUserApp app = NetUserApp.curApp();
	private final SharedPreferences prefs = app.getSharePref();
	private HttpServer server;

	/**
	 * Stops the server with no delay, so its socket is released after each test.
	 */
	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void checkLogin() {
		// checkLogin=2 shows the not-logged-in dialog and does not run the command.
		s.go("cmd://toast/?msg=x&checkLogin=2");
		assertEquals("尚未登录", shadowOf(Screen.dialog()).getTitle());
		assertNull(ShadowToast.getTextOfLatestToast());

		s.go("cmd://toast/?msg=x&checkLogin=1");
		Screen.click(DialogInterface.BUTTON_POSITIVE);
		// With checkLogin=1 the positive button opens the login URL, carrying the whole original
		// URL, checkLogin included, encoded as returnurl.
		assertEquals("app://login/?returnurl=" + NetUtil.urlEncode("cmd://toast/?msg=x&checkLogin=1"), s.lastAppUrl());

		// With checkLogin=3 the neutral button runs the command anyway.
		s.go("cmd://toast/?msg=x&checkLogin=3");
		Screen.click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("x", ShadowToast.getTextOfLatestToast());

		// With redirect=1 the returnurl drops checkLogin and redirect; without it, no returnurl is
		// added.
		s.go("cmd://toast/?msg=y&checkLogin=4&redirect=1");
		Screen.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("app://login/?returnurl=" + NetUtil.urlEncode("cmd://toast/?msg=y"), s.lastAppUrl());
		s.go("cmd://toast/?msg=y&checkLogin=4");
		Screen.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("app://login/", s.lastAppUrl());

		app.setUserInfo("u", "token");
		s.go("cmd://toast/?msg=in&checkLogin=1");
		assertEquals("in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginErrors() {
		app.setUserInfo("u", "token");
		// An unrelated message is not a login error and leaves the user logged in.
		assertFalse(CtUrlHelper.showLoginError(s.act, "x"));
		assertTrue(app.isLoggedIn());

		assertTrue(CtUrlHelper.showLoginErrorEx(s.act, "请重新登录", true));
		assertFalse(app.isLoggedIn());
		Screen.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("app://login/?returnurl=refresh", s.lastAppUrl());
	}

	@Test
	public void timeoutReloginsAgainstServer() throws Exception {
		saveLogin("pw");
		// The timeout message triggers automatic re-login with the saved credentials.
		CtUrlHelper.showLoginErrorEx(s.act, "登录超时，请重新登录", true);
		awaitFetch();
		assertTrue(app.isLoggedIn());
		String token = prefs.getString("token", "");
		// The server answers with a UUID string, 36 characters long, and the old activity instance
		// is expected to be destroyed afterwards.
		assertEquals(36, token.length());
		assertTrue(s.act.isDestroyed());

		// the saved user info comes back with the app
		app.initDefUserProps();
		// Clearing memory and rerunning onCreate shows that the token is read back from
		// preferences.
		app.onCreate();
		assertTrue(app.isLoggedIn());
	}

	@Test
	public void failedOrCanceledRelogin() throws Exception {
		saveLogin("wrong");
		CtUrlHelper.autoRelogin(s.act, true);
		awaitFetch();
		assertFalse(app.isLoggedIn());
		// The server's 403 body becomes the dialog message.
		assertEquals("用户名或密码错误", Screen.message());
		Screen.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("app://login/?returnurl=refresh", s.lastAppUrl());

		CtUrlHelper.autoRelogin(s.act, true);
		// Cancelling the progress dialog reports the abort message without waiting for the
		// request.
		ShadowDialog.getLatestDialog().cancel();
		Screen.idle();
		assertEquals("操作中止", Screen.message());
	}

	@Test
	public void logoutKeepsOrDropsPassword() {
		prefs.edit().putString("lastPassword", "pw").apply();
		app.setUserInfo("u", "token");
		// keepPassword=true keeps lastPassword; false removes it and follows the given URL.
		CtLogoutHelper.callLogout(s.act, true, null);
		assertFalse(app.isLoggedIn());
		assertEquals("pw", prefs.getString("lastPassword", null));
		CtLogoutHelper.callLogout(s.act, false, "app://login/");
		assertNull(prefs.getString("lastPassword", null));
		assertEquals("app://login/", s.lastAppUrl());
	}

	// as the app's login screen leaves them
	private void saveLogin(String password) throws Exception {
		// Port 0 lets the system pick a free loopback port, and the URL uses the address and port
		// actually bound.
		server = LoginServer.start(0, "u:pw");
		String loginUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/login";
		prefs.edit().putString("loginUrl", loginUrl).putString("lastUserName", "u").putString("lastPassword", password).apply();
	}

	private static void awaitFetch() throws InterruptedException {
		Dialog progress = ShadowDialog.getLatestDialog();
		// Up to 500 rounds of 10 ms, about five seconds, each idling the main looper so the posted
		// result can dismiss the dialog.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(10);
			Screen.idle();
		}
	}
}
