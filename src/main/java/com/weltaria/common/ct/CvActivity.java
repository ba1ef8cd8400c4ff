/*
 * Base activity that reloads by recreating itself and hands every activity result to
 * CtUrlHelper.returnTo.
 */
package com.weltaria.common.ct;

import android.app.Activity;
import android.content.Intent;

public class CvActivity extends Activity {

	//重新加载页面
	public void loadData(boolean refresh) {
		recreate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CtUrlHelper.returnTo(requestCode, resultCode, data, this);
	}
}
