/*
 * Unchecked, so it can leave gotoURL undeclared, as the abort_if tests expect.
 */
package com.weltaria.common.utils;

//中止当前操作
public class AppRuntimeCancelException extends RuntimeException {

	public AppRuntimeCancelException(String msg) {
		super(msg);
	}
}
