/*
 * Runs a Callable on a new thread behind a cancelable progress dialog, then reports on the main
 * thread: afterFetchData first, then onDataLoaded, or onDataError with the exception's message.
 * Cancelling the dialog calls onDataCanceled at once and drops the late result. The worker thread
 * still runs to its end.
 */
package com.weltaria.common.ct;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * 在后台线程取数据，同时显示可取消的进度窗口；结果回到主线程交给OnCvDataEvent
 */
public class CvHelper {

	private final OnCvDataEvent evt;
	/**
	 * Written and read only on the main thread, by the cancel listener and by the posted result.
	 * It is never cleared, so a helper that was cancelled once also drops the results of later
	 * fetches.
	 */
	private boolean canceled = false;

	public CvHelper(OnCvDataEvent evt) {
		this.evt = evt;
	}

	public void fetchData(Context ctx, String msg, final Callable<?> fetch) {
		final ProgressDialog dlg = new ProgressDialog(ctx);
		dlg.setMessage(msg);
		dlg.setCancelable(true);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				canceled = true;
				evt.onDataCanceled();
			}
		});
		dlg.show();

		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String err = null;
				try {
					fetch.call();
				} catch (Exception e) {
					err = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				final String err_msg = err;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (canceled) {
							return;
						}
						dlg.dismiss();
						evt.afterFetchData();
						if (err_msg == null) {
							evt.onDataLoaded(CvHelper.this);
						} else {
							evt.onDataError(err_msg);
						}
					}
				});
			}
		}).start();
	}
}
