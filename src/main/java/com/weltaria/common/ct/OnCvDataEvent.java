/*
 * Callbacks that CvHelper runs on the main thread for each fetch.
 */
package com.weltaria.common.ct;

//后台取数据的结果
public interface OnCvDataEvent {

	void onDataLoaded(CvHelper c);

	void afterFetchData();

	void onDataError(String err_msg);

	void onDataCanceled();
}
