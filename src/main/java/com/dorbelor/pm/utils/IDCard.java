/*
 * Checks a Chinese resident ID number and returns "YES" or a message naming the first failed
 * check. The checks run in order: length, digits, birth date, province code, and for 18-digit
 * numbers the check character. checkCode, isAreaCode and isBirthday each cover one step, and the
 * order of the checks decides which message is returned.
 */
package com.dorbelor.pm.utils;

import java.util.Calendar;

/**
 * 居民身份证号码校验: 18位(GB 11643 校验码)和旧的15位号码; 检查省级行政区划代码和出生日期。
 */
public class IDCard {

	/** 省级行政区划代码(前两位) */
	private static final String[] AREA_CODES = { "11", "12", "13", "14", "15",
			"21", "22", "23", "31", "32", "33", "34", "35", "36", "37", "41",
			"42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61",
			"62", "63", "64", "65", "71", "81", "82", "91" };

	/** 前17位的加权因子 */
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9,
			10, 5, 8, 4, 2 };

	/** 加权和模11对应的校验码 */
	private static final char[] CHECK_CODES = { '1', '0', 'X', '9', '8', '7',
			'6', '5', '4', '3', '2' };

	/**
	 * 校验身份证号码
	 * 
	 * @param IDStr
	 *            身份证号码
	 * @return 有效时返回"YES", 否则返回错误信息
	 */
	public static String IDCardValidate(String IDStr) {
		if (IDStr == null) {
			return "身份证号码不能为空。";
		}
		String id = IDStr.trim();
		// Surrounding spaces were trimmed first, so " 123... " counts by its digits alone.
		if (id.length() != 15 && id.length() != 18) {
			return "身份证号码长度应该为15位或18位。";
		}
		// The 18th character may be the letter X, so only the first 17 characters must be digits;
		// a 15-digit number must be all digits.
		String digits = id.length() == 18 ? id.substring(0, 17) : id;
		if (!digits.matches("\\d+")) {
			return id.length() == 18 ? "身份证号码前17位应都为数字。" : "15位身份证号码应都为数字。";
		}
		// 15位号码的出生年份只有两位, 都是19xx年
		String birth = id.length() == 18 ? id.substring(6, 14) : "19" + id.substring(6, 12);
		if (!isBirthday(birth)) {
			return "身份证出生日期无效。";
		}
		if (!isAreaCode(id.substring(0, 2))) {
			return "身份证地区编码错误。";
		}
		if (id.length() == 18) {
			// Upper-casing lets a lowercase x pass for X.
			char last = Character.toUpperCase(id.charAt(17));
			if (last != checkCode(digits)) {
				return "身份证无效，不是合法的身份证号码。";
			}
		}
		return "YES";
	}

	/** 18位号码的第18位: 前17位与加权因子之积的和模11 */
	private static char checkCode(String first17) {
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (first17.charAt(i) - '0') * WEIGHTS[i];
		}
		// Example: a weighted sum of 200 gives 200 % 11 = 2, and CHECK_CODES[2] is 'X'.
		return CHECK_CODES[sum % 11];
	}

	private static boolean isAreaCode(String code) {
		for (String area : AREA_CODES) {
			if (area.equals(code)) {
				return true;
			}
		}
		return false;
	}

	/** yyyyMMdd: 真实存在的日期, 不早于1900年, 不晚于今天 */
	private static boolean isBirthday(String yyyyMMdd) {
		// The caller has already made sure these eight characters are digits, so parseInt cannot
		// fail here.
		int year = Integer.parseInt(yyyyMMdd.substring(0, 4));
		int month = Integer.parseInt(yyyyMMdd.substring(4, 6));
		int day = Integer.parseInt(yyyyMMdd.substring(6, 8));
		if (year < 1900 || month < 1 || month > 12 || day < 1) {
			return false;
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		// Checks the day against the real length of that month. February 1900 has 28 days, so
		// 19000229 is rejected.
		if (day > c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return false;
		}
		c.set(Calendar.DAY_OF_MONTH, day);
		// A birth date of today passes; any later date fails.
		return !c.after(Calendar.getInstance());
	}
}
