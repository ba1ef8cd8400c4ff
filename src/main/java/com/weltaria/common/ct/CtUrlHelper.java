package com.weltaria.common.ct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.login.CtAutoLoginHelper;
import com.weltaria.common.ct.login.CtLogoutHelper;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.net.NetUtil;
import com.weltaria.common.utils.AppRuntimeCancelException;
import com.weltaria.common.utils.ArrayMap;
import com.weltaria.common.utils.TypeUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * ct:URL协议文件解析工具
 *
 */
//checkLogin=1|2|3|4
//checkLogin=1 显示“未登录”的提示消息和“登录”，或放弃；点击“登录”时弹出登录窗口，登录后返回原URL。
//checkLogin=2 只显示“未登录”的提示消息，不弹出登录窗口
//checkLogin=3 显示“未登录”的提示消息和“立即登录”、“暂不登录”，或放弃；点击“立即登录”时弹出登录窗口，点击“暂不登录”时继续执行该URL。
//checkLogin=4 显示“未登录”的提示消息和“登录”，或放弃；点击“登录”时弹出登录窗口；系统登录后，用redirect参数来判断是否redirect到目标URL，如果没有设置redirect=1参数，则返回以前显示的窗口。

//例如：cmd://toast/?msg=所有操作仅限于登录后才可操作!&checkLogin=2
//cmd://alert/?msg=所有操作仅限于登录后才可操作!&checkLogin=3&url=app://pages/qys/qy_index/index.html

// cv_confirm=确认消息
// cv_tip=显示消息

// ct:函数调用
//	  包括以下函数，格式为	cmd://FUNCNAME/?p1=[[v1]]&p2=v2&p3=v3
//    cmd://sendsms/?to=NUM&msg=SMSCONTENT。
//          向NUM发送短信，短信内容为msg。
//    cmd://abort_if/?test=1=1，当test值产生的表达式结果为“真”时，系统中止当前操作。如果为“假”，则继续。
//    cmd://alert/?msg=alert消息，以toast显示消息
//    cmd://hint/?msg=hint消息，提示用户消息
//	  cmd://settingdialog/?type=gps&msg=提示信息&target=模块地址URL（跳转的地址）
//	  cmd://finish/ 关闭页面
//	  cmd://showview/?id=对象名称&all=1（&value=1）设置对象的show/hide状态：value=1显示，value=0隐藏。
//	  cmd://showview/?tag=对象tag&value=1（&value=1）设置对象的show/hide状态：value=1显示，value=0隐藏。
//	  cmd://hideview/?id=对象名称&all=1隐藏对象(id=对象名称&all=0表示只在当前window中找)
//	  cmd://hideview/?tag=对象tag隐藏对象(id=对象名称&all=0表示只在当前window中找)

public class CtUrlHelper {

	/**
	 * Key under which the GPS prompt stores the pending target URL in the app's global parameter
	 * table; returnTo reads the URL back under the same key.
	 */
	public final static String CLICK_TARGET_URL = "Click_Target_Url";
	//注册新的act:命令的解析
	public static void registerActParser(String command, String realFilePath) {
		// Registering the same command again replaces the earlier path. startActivity looks up the
		// command name here to choose the class name it launches.
		UserApp.curApp().getActParsers().put(command, realFilePath);
	}

	//注册url解析器
	public static void registerParser(CtUrlParser p) {
		// The contains check keeps a parser from being added twice. Registration order is the
		// order in which gotoURL and isUrl consult the parsers, so the first parser that accepts a
		// URL wins.
		if (!UserApp.curApp().getUrlParsers().contains(p))
			UserApp.curApp().getUrlParsers().add(p);
	}
	
	private static String pkgName = "";
	private static Resources ress = null;

	public static void initRes() {
		// Fills the cache only while it is still empty and an application instance exists. A call
		// made before the app is up leaves both fields unset, and later callers retry.
		if (ress == null && UserApp.curApp() != null) {
			ress = UserApp.curApp().getResources();
			pkgName = UserApp.curApp().getPackageName();
		}
	}

	public static int getAndroidResourceIdOfURL(String url) {
		if (url == null || url.length() == 0) {
			return 0;
		}
		url = url.trim();

		String res_tip = null;
		String res_url = null;
		String res_name = null;

		if (url == null || url.length() == 0) {
			return 0;
		}

		if (ress == null) {
			initRes();
		}
		if (ress == null) {
			return 0;
		}

		if (url.startsWith("res://") == false)
			return 0;
		res_tip = url.substring(6);

		String pkg_name = pkgName;
		int c_pos = res_tip.indexOf(':');
		// The test is > 0 rather than >= 0, so a leading colon is not taken as an empty package
		// name.
		if (c_pos > 0) {
			pkg_name = res_tip.substring(0, c_pos);
			res_tip = res_tip.substring(c_pos + 1);
		}

		c_pos = res_tip.indexOf('/');
		// Without a slash, the whole remainder is the name, and a null type is passed to
		// getIdentifier.
		if (c_pos > 0) {
			res_url = res_tip.substring(0, c_pos);
			res_name = res_tip.substring(c_pos + 1);
		} else {
			res_url = null;
			res_name = res_tip;
		}

		return ress.getIdentifier(res_name, res_url, pkg_name);
	}

	private static boolean startActivity (Context ctx, String url) {
		if (url == null || url.length() == 0 || ctx == null) {
			return false;
		}
		
		if (ress == null) {
			initRes();
		}

		if (url.startsWith("act://") == false)
			return false;
		String at_exp = url.substring(6);
		
		String cmd_url = null;
		String cmd_intent = null;
		String cmd_uri = null;

		String pkg_name = pkgName;

		int pos1 = at_exp.indexOf(':');
		int pos2 = at_exp.indexOf('/');
		if (pos2 > 0 && pos1 > 0 && pos1 > pos2) {
			pos1 = -1;
		}

		if (pos1 > 0) {
			pkg_name = at_exp.substring(0, pos1);
			at_exp = at_exp.substring(pos1 + 1);
		}

		// 从URL中提取参数
		Map<String, Object> appParams = getUrlParamMap(at_exp);

		// Recomputed on the shortened expression, because a package prefix may have been cut off
		// above.
		pos2 = at_exp.indexOf('/');
		if (pos2 > 0) {
			cmd_url = at_exp.substring(0, pos2);
		} else {
			cmd_url = at_exp;
		}

		// A target that begins with '.' is relative and is prefixed with the package name.
		// Example: package "com.x" and ".Main" give "com.x.Main".
		if (at_exp.charAt(0) == '.') {
			cmd_url = pkg_name + cmd_url;
		}

		String cmd_act = cmd_url;
		// The listed standard action names, and the short name "view", become the Intent action
		// and clear cmd_url, so no explicit class is set. Any other name is treated as a class or
		// registered command and launched with the VIEW action.
		if (cmd_act.equals("android.intent.action.VIEW")
				|| cmd_act.equals("view")) {
			cmd_act = "android.intent.action.VIEW";
			cmd_url = null;
		} else if (cmd_act.equals("android.intent.action.DIAL")) {
			cmd_act = "android.intent.action.DIAL";
			cmd_url = null;
		} else if (cmd_act.equals("android.intent.action.CALL")) {
			cmd_act = "android.intent.action.CALL";
			cmd_url = null;
		} else if (cmd_act.equals("android.intent.action.SENDTO")) {
			cmd_act = "android.intent.action.SENDTO";
			cmd_url = null;
		} else if (cmd_act.equals("android.intent.action.SEND")) {
			cmd_act = "android.intent.action.SEND";
			cmd_url = null;
		} else
			cmd_act = "android.intent.action.VIEW";

		cmd_intent = (String) appParams.get("IntentType");
		cmd_uri = (String) appParams.get("Uri");

		Uri uri = null;
		if (cmd_uri != null && cmd_uri.length() > 0) {
			uri = Uri.parse(cmd_uri);
		}

		Intent it = null;
		if (uri != null) {
			it = new Intent(cmd_act, uri);
		} else {
			it = new Intent(cmd_act);
		}
		if (cmd_intent != null && cmd_intent.length() > 0) {
			it.setType(cmd_intent);
		}

		String cmd_target = cmd_url;

		// A registered act parser maps the command name to a class path; without one, the name
		// itself is used as the class path.
		if (UserApp.curApp().getActParsers().get(cmd_url) != null) {
			cmd_target = UserApp.curApp().getActParsers().get(cmd_url);
		}

		// The short names "cv" and "cvt" are mapped to the library's own activity classes.
		if ("cv".equals(cmd_target)) {
			cmd_target = "com.weltaria.common.ct.CvActivity";
		}

		if ("cvt".equals(cmd_target)) {
			cmd_target = "com.weltaria.common.ct.CvtActivity";
		}

		// For a standard action cmd_target is null, so the Intent stays implicit and the system
		// picks the handler.
		if (cmd_target != null) {
			it.setClassName(pkg_name, cmd_target);
		}

		Iterator<String> itParam = appParams.keySet().iterator();
		while (itParam.hasNext()) {
			String key = itParam.next();
			// These two keys were already consumed above, so they are not copied as extras.
			if (key.equals("IntentType") || key.equals("Uri")) {
				continue;
			}
			// Every extra is passed as a string, whatever type the map holds.
			String val = TypeUtil.ObjectToString(appParams.get(key));
			it.putExtra(key, val);
		}

		// Resolving before launching lets a missing target be reported in a dialog that cannot be
		// cancelled and whose only button finishes the whole app.
		ResolveInfo ri = ctx.getPackageManager().resolveActivity(it, 0);
		if (ri == null) {
			AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
			bld.setTitle("错误");
			bld.setMessage("应用未正常关闭或者启动，点击'关闭'按钮关闭后，请重新启动。");
			bld.setPositiveButton("关闭",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							UserApp.curApp().finishApp();
						}
					});
			bld.setCancelable(false);
			bld.show();
			return false;
		}
		// A failure during launch is printed and returned as false instead of being thrown to the
		// caller.
		try {
			ctx.startActivity(it);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 控制页面跳转
	 * act://包名.类名/（打开对应界面）
	 * @param ctx
	 * @param view
	 * @param url
	 * @return
	 */
	public static boolean gotoURL(final Context ctx, final View view, String url) {
	
	     // An empty URL is rejected before any prompt is shown.
	     if (url == null || url.length() == 0) {
	         return false;
	     }
	
	     // 是否需要检查登录状态对URL处理的影响
	     final String cur_url = CtEnvHelper.checkSpecValueEx(ctx, url, null, null, true);
	     // checkLogin is read from the URL after CtEnvHelper.checkSpecValueEx has resolved it. If
	     // the parameter is set and no user is logged in, the login prompt replaces navigation,
	     // and true is returned because the URL counts as handled.
	     String checkLogin = getUrlParamValue(cur_url, "checkLogin");
	     if (checkLogin != null && checkLogin.length() > 0) {
	         if (NetUserApp.curApp().isLoggedIn() == false) {
	             showLoginForm(ctx, cur_url, checkLogin);
	             return true;
	         }
	     }
	
	     // 在执行后续动作之前，是否需要显示一段提示消息?
	     String cv_confirm = getUrlParamValue(cur_url, "cv_confirm");
	     if (cv_confirm != null && cv_confirm.length() > 0) {
	         // The parameter is removed before gotoURL is re-entered on OK, otherwise the same
	         // confirmation would show again. Cancel drops the navigation.
	         final String nurl = removeOneUrlParam(cur_url, "cv_confirm");
	         AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
	         bld.setMessage(cv_confirm);
	         bld.setPositiveButton("确定",
	                 new DialogInterface.OnClickListener() {
	                     @Override
	                     public void onClick(DialogInterface dlg, int which) {
	                         dlg.dismiss();
	                         gotoURL(ctx, view, nurl);
	                     }
	                 });
	         bld.setNegativeButton("取消", null);
	         bld.show();
	         return true;
	     }
	
	     // 在执行后续动作之前，是否需要显示一段提示消息?
	     String cv_tip = getUrlParamValue(url, "cv_tip");
	     // cv_tip shows a dialog with only an OK button, and url without cv_tip is followed only
	     // after that button is tapped.
	     if (cv_tip != null && cv_tip.length() > 0) {
	         final String nurl = removeOneUrlParam(url, "cv_tip");
	         AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
	         bld.setMessage(cv_tip);
	         bld.setPositiveButton("确定",
	                 new DialogInterface.OnClickListener() {
	                     @Override
	                     public void onClick(DialogInterface dlg, int which) {
	                         dlg.dismiss();
	                         gotoURL(ctx, view, nurl);
	                     }
	                 });
	         bld.show();
	         return true;
	     }
	
	     // Dispatch order is act, cmd, nop, then the registered parsers for any scheme other than
	     // http, https, ftp and market.
	     if (url.startsWith("act://")) {
	         return startActivity(ctx, url);
	     }
	
	     if (url.startsWith("cmd://")) {
	         return executeCmdUrl(ctx, view, url);
	     }
	
	     if (url.startsWith("nop://")) {
	         return true;
	     }
	
	     if ((!url.startsWith("http://")) && (!url.startsWith("https://")) && (!url.startsWith("ftp://")) && (!url.startsWith("market://"))) {
	         // Parsers are tried in registration order, and the first gotoUrl that returns true
	         // ends the search. If none accepts the URL, a toast names it and false is returned.
	         for (CtUrlParser p : UserApp.curApp().getUrlParsers()) {
	             if (p.gotoUrl(ctx, url)) {
	                 return true;
	             }
	         }
	
	         UserApp.showToast(ctx, "不支持的URL：" + url);
	         return false;
	     }
	
	     // Only the http, https, ftp and market URLs reach this point, and they go to the system
	     // as a VIEW intent.
	     ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	     return true;
	}

	public static boolean showLoginError(final Context ctx, String err_message) {
		// Shorthand that never asks for a data refresh after login.
		return showLoginErrorEx(ctx, err_message, false);
	}
	
	/**
	 * Returns true only when the message contains the re-login phrase. It then logs out and resets
	 * the stored user info. If the message also contains the timeout phrase and a password was
	 * saved, it logs in again automatically; otherwise it shows the error with a button that opens
	 * the login page, where loginRefresh adds returnurl=refresh.
	 */
	public static boolean showLoginErrorEx(final Context ctx, String err_message, final boolean loginRefresh) {
		if(err_message.indexOf("请重新登录") >= 0){
		    CtLogoutHelper.callLogout(ctx, true, null);
		
		    // The saved password decides between automatic and manual login; an empty stored value
		    // always leads to the dialog.
		    final String pwd = NetUserApp.curApp().getSharePrefParamValue("lastPassword", "");
		    if (err_message.indexOf("登录超时") >= 0 && pwd != null && pwd.length() > 0) {
		        // Both branches reset and save the user properties before any new login attempt
		        // starts.
		        NetUserApp.curApp().initDefUserProps();
		        NetUserApp.curApp().saveUserInfo();
		        autoRelogin(ctx, loginRefresh);
		    } else { //需要手工登录
		        NetUserApp.curApp().initDefUserProps();
		        NetUserApp.curApp().saveUserInfo();
		       
		        AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
		        bld.setTitle("错误");
		        bld.setMessage(err_message);
		
		        bld.setPositiveButton("登录", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dlg, int which) {
		                dlg.dismiss();
		                String login_url = "app://login/";
		                if (loginRefresh) {
		                	login_url = CtUrlHelper.setUrlParamValue(login_url, "returnurl", "refresh");
		                }
		
		                gotoURL(ctx, null, login_url);
		            }
		        });
		
		        bld.setNegativeButton("取消", null);
		        bld.show();
		    }
		
		    return true;
		}
		
		return false;
	}
	
	/**
	 * 使用保存的密码进行自动登录
	 */
	public static void autoRelogin(final Context ctx, final boolean loginRefresh) {
	    // Does nothing when no password was saved. Otherwise it starts
	    // CtAutoLoginHelper.callAutoLogin with a callback. On success, and only when loginRefresh
	    // is set and the context is a CvActivity, that activity reloads its data.
	    final String pwd = NetUserApp.curApp().getSharePrefParamValue("lastPassword", "");
	    if (pwd != null && pwd.length() != 0) {
	        //异步处理帐号数据的动作
	        OnCvDataEvent dlgData = new OnCvDataEvent() { // 后台取数据
	
	            public void onDataLoaded(CvHelper c) {
	                //调用已经计算的结果，呈现数据
	                if (loginRefresh == true) {
	                    if (ctx instanceof CvActivity) {
	                        ((CvActivity) ctx).loadData(true);
	                    }
	                }
	            }
	
	            public void afterFetchData() {
	
	            }
	
	            //无法获取到动作的相关数据
	            public void onDataError(String err_msg) {
	                // The error text from the failed login attempt becomes the dialog message,
	                // with a button that opens the login page.
	                AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
	                bld.setTitle("错误");
	                bld.setMessage(err_msg);
	
	                bld.setPositiveButton("登录", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dlg, int which) {
	                        dlg.dismiss();
	
	                        String login_url = "app://login/";
	                        if (loginRefresh) {
	                            login_url = CtUrlHelper.setUrlParamValue(login_url, "returnurl", "refresh");
	                        }
	
	                        gotoURL(ctx, null, login_url);
	                    }
	                });
	
	                bld.setNegativeButton("取消", null);
	                bld.show();
	            }
	
	            public void onDataCanceled() {
	                // Cancellation is reported with a fixed message and offers the same login
	                // choice as the error case.
	                AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
	                bld.setTitle("错误");
	                bld.setMessage("操作中止");
	
	                bld.setPositiveButton("登录", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dlg, int which) {
	                        dlg.dismiss();
	
	                        String login_url = "app://login/";
	                        if (loginRefresh) {
	                            login_url = CtUrlHelper.setUrlParamValue(login_url, "returnurl", "refresh");
	                        }
	
	                        gotoURL(ctx, null, login_url);
	                    }
	                });
	
	                bld.setNegativeButton("取消", null);
	                bld.show();
	            }
	        };
	
	        CtAutoLoginHelper.callAutoLogin(dlgData, ctx, "正在重新登录..");
	    }
	}
	
	/**
	 * 根据checkLogin的值显示未登录提示
	 * @param ctx
	 * @param checkValue
	 */
	public static void showLoginForm(final Context ctx, final String url, String checkValue) {
	    //checkLogin=1 显示“未登录”的提示消息和“登录”，或放弃；点击“登录”时弹出登录窗口，登录后返回原URL。
	    //checkLogin=2 只显示“未登录”的提示消息，不弹出登录窗口
	    //checkLogin=3 显示“未登录”的提示消息和“立即登录”、“暂不登录”，或放弃；点击“立即登录”时弹出登录窗口，点击“暂不登录”时继续执行该URL。
	    //checkLogin=4 显示“未登录”的提示消息和“登录”，或放弃；点击“登录”时弹出登录窗口；系统登录后，用redirect参数来判断是否redirect到目标URL，如果没有设置redirect=1参数，则返回以前显示的窗口。
	
	    if ("1".equals(checkValue)) {// 提示需要登录
	        // Value 1: the Login button passes the full original URL, checkLogin included, to the
	        // login page as returnurl.
	        AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
	        bld.setTitle("尚未登录");
	        bld.setMessage("此功能需要登录后才能使用，请先执行登录操作");
	        bld.setPositiveButton("登录", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                String login_url = "app://login/";
	                if (url != null && url.length() > 0) {
	                    login_url = CtUrlHelper.setUrlParamValue(login_url, "returnurl", url);
	                }
	                gotoURL(ctx, null, login_url);
	            }
	        });
	        bld.setNegativeButton("取消", null);
	        bld.show();
	    } else if ("4".equals(checkValue)) {// 类似1
	        AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
	        bld.setTitle("尚未登录");
	        bld.setMessage("此功能需要登录后才能使用，请先执行登录操作");
	        bld.setPositiveButton("登录", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	
	                String redirect = getUrlParamValue(url, "redirect");
	                String login_url = "app://login/";
	                if (redirect != null && redirect.equals("1")) {
	                    String noCheckLoginUrl = removeOneUrlParam(url, "checkLogin"); // 去掉检查登录的参数
	                    login_url = CtUrlHelper.setUrlParamValue(login_url, "returnurl", removeOneUrlParam(noCheckLoginUrl, "redirect"));
	                }
	                gotoURL(ctx, null, login_url);
	            }
	        });
	        bld.setNegativeButton("取消", null);
	        bld.show();
	    } else if ("2".equals(checkValue)) {// 简单提示
	        // Value 2 only shows a message, and the URL is not run.
	        UserApp.showMessage(ctx, "尚未登录", "此功能需要登录后才能使用");
	    } else if ("3".equals(checkValue)) {// 部分功能不登录也能使用，提示用户是否登录，如果不登录则继续执行该url，反之跳转到登录页面
	        AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
	        bld.setTitle("尚未登录");
	        bld.setMessage("此功能需要登录后才能完全使用，未登录状态下只能完成部分操作");
	        bld.setPositiveButton("立即登录", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                String login_url = "app://login/";
	                if (url != null && url.length() > 0) {
	                    login_url = CtUrlHelper.setUrlParamValue(login_url, "returnurl", url);
	                }
	                gotoURL(ctx, null, login_url);
	            }
	        });
	        bld.setNeutralButton("暂不登录", new DialogInterface.OnClickListener() {
	
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                // Value 3: "not now" re-runs the URL without checkLogin, so the check is not
	                // repeated. Values other than 1 to 4 show nothing, yet gotoURL has already
	                // returned true.
	                dialog.dismiss();
	                if (url != null && url.length() > 0) {
	                    String nlurl = removeOneUrlParam(url, "checkLogin"); // 去掉检查登录的参数
	                    gotoURL(ctx, null, nlurl);
	                }
	            }
	        });
	        bld.setNegativeButton("取消", null);
	        bld.show();
	    }
	}

	public static boolean executeCmdUrl(Context ctx, View view, String url) {
	    if (url == null || url.length() == 0)
	        return false;
	
	    // Only the exact string matches; the same path followed by a query string is not handled
	    // here.
	    if (url.equals("cmd://activity/finish")) {
	        if (ctx instanceof Activity) {
	            ((Activity) ctx).finish();
	        }
	        return true;
	    }
	
	    if (url.startsWith("cmd://alert/")) {
	        String msg = getUrlParamValue(url, "msg");
	        if (msg != null && msg.length() > 0) {
	            // alert and toast call the context-free showToast, while hint passes the context.
	            // The marker text in the replaceAll call is turned into a line break in each
	            // message.
	            UserApp.showToast(msg.replaceAll("0x0D,0x0A", "\n"));
	        }
	        return true;
	    }
	
	    // 拨号命令不做处理
	    url.startsWith("cmd://dialing/");
	
	    if (url.startsWith("cmd://sendsms/")) {// 发送短信
	        String tel = getUrlParamValue(url, "to");
	        String msg = getUrlParamValue(url, "msg");
	
	        // A missing "to" value gives a bare "smsto:" URI, and the message goes into the
	        // sms_body extra.
	        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (tel == null ? "" : tel)));
	        it.putExtra("sms_body", msg);
	        ctx.startActivity(it);
	        return true;
	    }
	
	    if (url.startsWith("cmd://abort_if/")) {
	        String p_test = getUrlParamValue(url, "test");
	        if (p_test != null) {
	            String n_test = CtEnvHelper.trimExprVal(p_test);
	            if (CtExprHelper.evalExpr(n_test)) {
	                throw new AppRuntimeCancelException("ABORT");
	            }
	        }
	    }
	
	    if (url.startsWith("cmd://hint/")) {
	        String msg = getUrlParamValue(url, "msg");
	        if (msg != null && msg.length() > 0) {
	            UserApp.showToast(ctx, msg.replaceAll("0x0D,0x0A", "\n"));
	        }
	        return true;
	    }
	
	    if (url.startsWith("cmd://toast/")) {
	        String msg = getUrlParamValue(url, "msg");
	        if (msg != null && msg.length() > 0) {
	            UserApp.showToast(msg.replaceAll("0x0D,0x0A", "\n"));
	        }
	        return true;
	    }
	
	    if (url.startsWith("cmd://settingdialog/")) {
	        String type = getUrlParamValue(url, "type");
	        String msg = getUrlParamValue(url, "msg");
	        if (msg != null) {
	            msg = msg.replaceAll("0x0D,0x0A", "\n");
	        }
	        String title = getUrlParamValue(url, "title");
	        String target = getUrlParamValue(url, "target");
	
	        // The GPS check runs only when type is gps and a message is given, and it needs an
	        // Activity context. With GPS off, a dialog defers the target; otherwise, or for any
	        // other type, the target URL is followed at once.
	        if (msg != null && msg.length() > 0 && "gps".equalsIgnoreCase(type)) { //gps
	            Activity act = (Activity) ctx;
	            if (!isCheckGpsOpen(act)) {
	                showSettingDialogMessage(type, title, msg, target, act);
	                return true;
	            }
	        }
	        //如果服务已经打开，则直接跳转
	        gotoURL(ctx, view, target);
	        return true;
	    }
	
	    if (url.startsWith("cmd://finish/")) {
	        // Needs an Activity context, because of the cast.
	        finishAct((Activity) ctx);
	        return true;
	    }
	
	    if (url.startsWith("cmd://showview/")) {
	        String viewid = getUrlParamValue(url, "id");
	        String viewvalue = getUrlParamValue(url, "value");
	
	        //id
	        if (viewid != null && viewid.length() > 0) {
	            // With all=1 the whole window is searched and the view is always shown, whatever
	            // value says. Otherwise only the view found by findActSubviewOfCtName changes:
	            // value "0" hides it, and anything else shows it, including a missing value.
	            String isAll = getUrlParamValue(url, "all");//是否是整个window中找
	
	            if (isAll != null && "1".equals(isAll)) {//整个window中
	                CtEnvHelper.ShowOrHideViewById((Activity) ctx, view, viewid, 1);
	            } else {//只在自己的window中
	                View vi = CtEnvHelper.findActSubviewOfCtName((Activity) ctx, view, viewid);
	                if (vi != null) {
	                    if ("0".equals(viewvalue)) {//隐藏
	                        vi.setVisibility(View.GONE);
	                    } else {//显示
	                        vi.setVisibility(View.VISIBLE);
	                    }
	                }
	            }
	        } else {//tag
	            // Without an id, the tag is searched from the passed view through
	            // CtEnvHelper.findViewByTag, following the same rule that "0" hides.
	            String isTagValue = getUrlParamValue(url, "tag");
	
	            if (isTagValue != null && isTagValue.length() > 0) {
	                //cmd://showview/?value=1&tag=showView
	
	                View tagView = CtEnvHelper.findViewByTag(view, isTagValue);
	                if (tagView != null) {
	                    if ("0".equals(viewvalue)) {//隐藏
	                        tagView.setVisibility(View.GONE);
	                    } else {//显示
	                        tagView.setVisibility(View.VISIBLE);
	                    }
	                }
	            }
	        }
	        return true;
	    }
	
	    if (url.startsWith("cmd://hideview/")) {
	        // Mirrors showview but always hides, passing 0 in the all=1 case.
	        String viewid = getUrlParamValue(url, "id");
	        if (viewid != null && viewid.length() > 0) {
	            String isAll = getUrlParamValue(url, "all");//是否是整个window中找
	
	            if (isAll != null && "1".equals(isAll)) {//整个window中
	                CtEnvHelper.ShowOrHideViewById((Activity) ctx, view, viewid, 0);
	            } else {//只在自己的window中
	                View vi = CtEnvHelper.findActSubviewOfCtName((Activity) ctx, view, viewid);
	                if (vi != null) {
	                    vi.setVisibility(View.GONE);//隐藏
	                }
	            }
	
	        } else {
	            String isTagValue = getUrlParamValue(url, "tag");
	            if (isTagValue != null && isTagValue.length() > 0) {
	                //cmd://hideview/?tag=showView 和cmd://showview/?value=0&tag=showView一样
	                View vi = CtEnvHelper.findViewByTag(view, isTagValue);
	                if (vi != null) {
	                    vi.setVisibility(View.GONE);//隐藏
	                }
	            }
	
	        }
	        return true;
	    }
	    return false;
	}
	
	private static void finishAct(Activity activity) {
	    activity.finish();
	}
	
	//弹出窗口
	private static void showSettingDialogMessage(final String type, String title, String msg, final String target, final Activity act) {
	    // The title is set only when it is non-empty. OK stores the target under CLICK_TARGET_URL
	    // and opens location settings; Cancel follows the target at once, without GPS.
	    AlertDialog.Builder bld2 = new AlertDialog.Builder(act);
	    if (title != null && title.length() > 0) {
	        bld2.setTitle(title);
	    }
	
	    bld2.setMessage(msg);
	    bld2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            if ("gps".equalsIgnoreCase(type)) {
	                UserApp.curApp().setGParamValue(CLICK_TARGET_URL, target);
	                showGpsOptions(act);
	            }
	        }
	    });
	    bld2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            gotoURL(act, null, target);
	        }
	    });
	    bld2.show();
	}
	
	//判断GPS是否已经打开
	private static boolean isCheckGpsOpen (Activity activity) {
	    // Any failure while reading the provider state counts as GPS being off, so the prompt is
	    // shown.
	    try {
	        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	
	    return false;
	}
	
	//跳转到gps设置界面
	private static void showGpsOptions(Activity act) {
	    Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    // Request code 100 is the value returnTo checks for.
	    act.startActivityForResult(gpsOptionsIntent, 100);
	}
	
	/**
	 * Meant to be called from the host activity's onActivityResult. For code 100 it follows the
	 * stored target URL whatever resultCode is and whether or not GPS was turned on; other codes
	 * are ignored.
	 */
	public static void returnTo(int requestCode, int resultCode, Intent data, Activity act) {
	    switch (requestCode) {
	        case 100:
	            gotoURL(act, null, UserApp.curApp().getGParamValue(CLICK_TARGET_URL));
	            break;
	
	        default:
	            break;
	    }
	}

	//返回指定的URL是不是可以被系统所处理
	public static boolean isUrl(String url) {
	    if (url == null || url.length() == 0) {
	        return false;
	    }
	
	    if (url.startsWith("act://")) { //跳转UI
	        return true;
	    }
	
	    for (CtUrlParser p : UserApp.curApp().getUrlParsers()) {
	        if (p.isMyUrl(url)) {
	            return true;
	        }
	    }
	
	    return false;
	}
	
	/**
	 * Searches four forms in order: "?name=[[", "?name=", "&name=[[", "&name=". A wrapped match
	 * ends at "]]&" and a plain one at "&". The new value is URL-encoded and always written
	 * unwrapped.
	 */
	public static String setUrlParamValue(String url, String varName, String value)
	// 设置参数url中变量的值为value，如果存在的话，则替换
	// 如果不存在，则追加
	// 如果value为null，则删除该参数
	{
	    if (url == null) {
	        return url;
	    }
	
	    // 对value进行UrlEncode
	    if (value != null) {
	        value = NetUtil.urlEncode(value);
	    }
	
	    // Tells whether the URL already has a query, which decides between '?' and '&' when a
	    // parameter is appended.
	    int paramPos = url.indexOf('?');
	
	    // 参数是否紧跟在?之后
	    boolean isEncode = false;
	    String endTag = "&";
	
	    String pMaster = "?" + varName + "=[[";
	    endTag = "]]&";
	    int pos1 = url.indexOf(pMaster);
	
	    // format 1
	    if (pos1 < 0) {
	        pMaster = "?" + varName + "=";
	        endTag = "&";
	        pos1 = url.indexOf(pMaster);
	    }
	
	    // format 2
	    if (pos1 < 0) {
	        pMaster = "&" + varName + "=[[";
	        endTag = "]]&";
	        pos1 = url.indexOf(pMaster);
	        isEncode = false;
	    } else {
	        // isEncode is true only when the match began with '?', meaning the parameter was
	        // first; the removal and replacement steps use it to keep a '?' in front.
	        isEncode = true;
	    }
	
	    // format 2
	    if (pos1 < 0) {
	        pMaster = "&" + varName + "=";
	        endTag = "&";
	        pos1 = url.indexOf(pMaster);
	        isEncode = false;
	    }
	
	    // 原始没有定义。现在要设置
	    if (pos1 < 0) {
	        if (value == null) {
	            return url;
	        }
	
	        if (paramPos >= 0) { // 有?分割符(带其他参数)
	            return url + "&" + varName + "=" + value;
	        } else { // 没有?分割符号
	            return url + "?" + varName + "=" + value;
	        }
	    }
	
	    // 以前的数据
	    String urlHeader = url.substring(0, pos1);
	    String urlTail = "";
	
	    // The search for the end starts after the matched prefix. urlTail starts at the '&' kept
	    // from the end marker, so the following parameters keep their separator.
	    int pos2 = url.indexOf(endTag, pos1 + pMaster.length());
	
	    if (pos2 > 0) {
	        urlTail = url.substring(pos2 + endTag.length() - 1);
	    } else {
	        // A wrapped value with no "]]&" after it counts as last only if the URL ends with
	        // "]]". Otherwise urlTail stays empty, and everything after the parameter is dropped.
	        if ("]]&".equals(endTag)) { // 使用[[]]包装的表示是最后一个参数了。
	            if (url.endsWith("]]")) {
	                pos2 = url.length();
	                urlTail = "";
	            }
	        }
	    }
	
	    // 去掉以前的参数，然后附加新的参数值
	    if (value == null) {
	        // When the removed parameter was first, the next parameter's '&' is replaced by '?'.
	        // Example: "a?x=1&y=2" without x gives "a?y=2"; without y it gives "a?x=1".
	        if (isEncode && urlTail.length() > 0) {
	            return urlHeader + "?" + urlTail.substring(1);
	        }
	        return urlHeader + urlTail;
	    }
	
	    if (paramPos >= 0) { // 有?分割符
	        // The original separator is kept. Example: setting x to 5 in "a?x=1&y=2" gives header
	        // "a", tail "&y=2", and the result "a?x=5&y=2".
	        return urlHeader + (isEncode ? "?" : "&") + varName + "=" + value + urlTail;
	    }
	    // Reached only when the URL has no '?' but the match began with '&'; that separator is
	    // rewritten as '?'.
	    return urlHeader + "?" + varName + "=" + value + urlTail;
	}
	
	public static String removeOneUrlParam(String url, String varName)
	// 删除URL中的一个参数变量
	{
	    return setUrlParamValue(url, varName, null);
	}

	public static String getUrlParamValue(String url, String varName)
	// 返回URL命令参数中varName所定义的变量的值，如果变量没有定义返回null
	{
	    // indexOf finds the first occurrence in the whole string, and "?name" is always tried
	    // before "&name".
	    if (url == null) {
	        return null;
	    }
	
	    String pMaster = "?" + varName + "=[[";
	    int pos1 = url.indexOf(pMaster);
	
	    if (pos1 < 0) {
	        pMaster = "&" + varName + "=[[";
	        pos1 = url.indexOf(pMaster);
	    }
	
	    // A "[[" with no closing "]]&" falls through to the plain search below, which returns the
	    // text with its brackets.
	    if (pos1 >= 0) {
	        String res = url.substring(pos1 + pMaster.length()) + "&";
	        int pos2 = res.indexOf("]]&");
	        if (pos2 >= 0) {
	            res = res.substring(0, pos2);
	            res = NetUtil.urlDecode(res);
	            return res;
	        }
	    }
	
	    pMaster = "?" + varName + "=";
	    pos1 = url.indexOf(pMaster);
	    if (pos1 < 0) {
	        pMaster = "&" + varName + "=";
	        pos1 = url.indexOf(pMaster);
	    }
	
	    if (pos1 < 0) {
	        return null;
	    }
	
	    String res = url.substring(pos1 + pMaster.length());
	
	    // A plain value runs to the next '&' or the end of the URL, and an empty value gives ""
	    // rather than null. Both paths decode with NetUtil.urlDecode.
	    int pos2 = res.indexOf('&');
	    if (pos2 >= 0) {
	        res = res.substring(0, pos2);
	    }
	
	    res = NetUtil.urlDecode(res);
	    return res;
	}
	
	// 把act命令里的参数，形成一个参数表
	public static Map<String, Object> getUrlParamMap (String act) {
	    Map<String, Object> res = new ArrayMap<String, Object>();
	
	    int iPos = act.indexOf("?");
	    if (iPos < 0) return res;
	
	    act = act.substring(iPos + 1);
	    act = "&" + act + "&";
	    while (act.length() > 0) {
	        iPos = act.indexOf('&');
	        if (iPos < 0) {
	            break;
	        }
	
	        act = act.substring(iPos + 1);
	        iPos = act.indexOf('=');
	        if (iPos < 0) {
	            break;
	        }
	
	        int iAnd = act.indexOf('&');
	        // A segment with no '=' before its next '&' is skipped up to that '&'.
	        if (iPos > iAnd && iAnd >= 0) {
	            act = act.substring(iAnd);
	            continue;
	        }
	
	        String varName = act.substring(0, iPos);
	        act = act.substring(iPos + 1);
	
	        boolean encodeFlag = false;
	        String varValue = "";
	        // The slice keeps the '&' after "]]", so the next pass still finds its separator.
	        // Without a closing "]]&", the value is read in plain form, brackets included.
	        if (act.startsWith("[[")) {
	            int iEnd = act.indexOf("]]&");
	            if (iEnd >= 0) {
	                varValue = act.substring(2, iEnd); // 去掉[[]]
	                act = act.substring(iEnd + 2);
	                encodeFlag = true;
	            }
	        }
	
	        if (encodeFlag == false) {
	            iAnd = act.indexOf("&");
	            if (iAnd >= 0) {
	                varValue = act.substring(0, iAnd);
	                act = act.substring(iAnd);
	            } else {
	                break;
	            }
	        }
	
	        // Parameters whose name is empty after trimming are skipped.
	        if (varName == null || varName.trim() == null || varName.trim().equals("") || varName.trim().length() <= 0) {
	            continue;
	        }
	
	        varValue = NetUtil.urlDecode(varValue);
	        varValue = varValue.trim();
	        res.put(varName.trim(), varValue);
	    }
	
	    return res;
	}
	
	public static String getAndroidResourceString(Context ctx, String resName)
	// 返回名为resName的字符串资源，找不到时返回空串
	{
	    String urlId = "res://string/" + resName;
	
	    int strId = getAndroidResourceIdOfURL(urlId);
	    String res = null;
	    if (strId > 0) {
	        Context nctx = ctx;
	        if (ctx == null) {
	            nctx = UserApp.curApp();
	        }
	        res = nctx.getResources().getString(strId);
	    }
	
	    if (res == null)
	        return "";
	    return res;
	}
	
	/**
	 * Uses reflection on the app's generated R class. It finds the nested class whose name after
	 * '$' equals className, then reads the static int field name. Example: ("drawable", "icon")
	 * reads R.drawable.icon. Any failure is swallowed, and -1 is returned.
	 */
	public static int getIdByName(String className, String name) {
	    String packageName = UserApp.curApp().getPackageName();
	    Class r = null;
	    int id = -1;
	    try {
	        Class<?>[] classes = Class.forName(packageName + ".R").getClasses();
	        for (int i = 0; i < classes.length; i++) {
	            String n = classes[i].getName().split("\\$")[1];
	            if (n.equals(className)) {
	                r = classes[i];
	                break;
	            }
	        }
	        if (r != null) {
	            id = r.getField(name).getInt(r);
	        }
	    } catch (Exception e) {
	    }
	    return id;
	}
	
	/**
	 * Same lookup as getIdByName, but it returns the field's raw value as an Object, and null on
	 * any failure.
	 */
	public static Object getIdsByName(String className, String name) {
	    String packageName = UserApp.curApp().getPackageName();
	    Class r = null;
	    Object id = null;
	    try {
	        Class<?>[] classes = Class.forName(packageName + ".R").getClasses();
	        for (int i = 0; i < classes.length; i++) {
	            String n = classes[i].getName().split("\\$")[1];
	            if (n.equals(className)) {
	                r = classes[i];
	                break;
	            }
	        }
	        if (r != null) {
	            id = r.getField(name).get(r);
	        }
	    } catch (Exception e) {
	    }
	    return id;
	}
}
