/*
 * Evaluates one comparison, or the truth of a bare value, for conditions written in URLs.
 */
package com.weltaria.common.ct;

/**
 * 表达式求值：a OP b，OP为 = != <> > < >= <=；两边都是数字时按数值比较，否则按文本比较
 */
public class CtExprHelper {

	/**
	 * Two-character operators come first, so "a>=b" splits at ">=" rather than at ">" with "=b"
	 * left over.
	 */
	private static final String[] OPS = {"!=", "<>", ">=", "<=", "=", ">", "<"};

	public static boolean evalExpr(String expr) {
		for (String op : OPS) {
			int pos = expr.indexOf(op);
			if (pos >= 0) {
				return compare(expr.substring(0, pos).trim(), op, expr.substring(pos + op.length()).trim());
			}
		}

		// 没有比较符：空、0、false为假
		String v = expr.trim();
		return !(v.length() == 0 || v.equals("0") || v.equals("false"));
	}

	private static boolean compare(String a, String op, String b) {
		int c;
		try {
			// The comparison is numeric only when both sides parse. "10>9" compares 10.0 with 9.0
			// and is true, whereas a text comparison of "10" and "9" would give false.
			c = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			c = a.compareTo(b);
		}

		switch (op) {
			case "=":
				return c == 0;
			case "!=":
			case "<>":
				return c != 0;
			case ">":
				return c > 0;
			case "<":
				return c < 0;
			case ">=":
				return c >= 0;
			default:
				return c <= 0;
		}
	}
}
