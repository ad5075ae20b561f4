/*
 * A code is special only when it starts with "11" or "12"; a null code throws.
 */
package quavaro.hangqing.filter;

public class CodeFilter {
	
	public static boolean isSpecialCode(String code) {
		return code.startsWith("1") && code.length() >= 2 && (code.startsWith("11") || code.startsWith("12"));
	}

}
