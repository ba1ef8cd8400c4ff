/*
 * UTF-8 form encoding and decoding of URL parts: a space becomes "+" and "&" becomes "%26", so "x
 * y&z" encodes to "x+y%26z".
 */
package com.weltaria.common.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class NetUtil {

	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	//不是合法编码的文本原样返回
	public static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}
