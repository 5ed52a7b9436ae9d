/*
 * Spells out an amount in Chinese financial numerals. The value is rounded to whole fen and split
 * into yuan, jiao and fen, and the yuan are written in groups of four digits, each group followed
 * by its 万 or 亿 unit.
 */
package com.lanvibex.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额转为中文大写，如 110.5 为 "壹佰壹拾元伍角"。
 */
public class MoneyUtil {

	private static final String[] NUM = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
	private static final String[] UNIT = { "", "拾", "佰", "仟" };
	private static final String[] SECTION = { "", "万", "亿", "万亿" };

	/** 不是数字（如空串）时返回 "" */
	public static String toChinese(String amount) {
		try {
			return toChinese(new BigDecimal(amount.trim()));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	public static String toChinese(double amount) {
		return toChinese(BigDecimal.valueOf(amount));
	}

	private static String toChinese(BigDecimal amount) {
		// Rounds half up to two places and counts fen as a positive whole number, so -1.005
		// becomes 101 fen and the sign is applied at the end.
		BigDecimal fenTotal = amount.setScale(2, RoundingMode.HALF_UP).movePointRight(2).abs();
		// 超出万亿的位数不转换
		if (fenTotal.compareTo(BigDecimal.valueOf(1000000000000000000L)) >= 0)
			return "";
		long fens = fenTotal.longValue();
		long yuan = fens / 100;
		int jiao = (int) (fens / 10 % 10);
		int fen = (int) (fens % 10);

		StringBuilder sb = new StringBuilder();
		if (yuan > 0)
			sb.append(integerToChinese(yuan)).append("元");
		if (jiao == 0 && fen == 0) {
			if (yuan == 0)
				sb.append("零元");
			sb.append("整");
		} else {
			// A zero jiao between yuan and fen is written as 零, so 1.05 reads 壹元零伍分, while 0.05
			// reads only 伍分.
			if (jiao > 0)
				sb.append(NUM[jiao]).append("角");
			else if (yuan > 0)
				sb.append(NUM[0]);
			if (fen > 0)
				sb.append(NUM[fen]).append("分");
		}
		// Amounts that round to zero fen get no 负 sign, so -0.001 gives 零元整.
		if (amount.signum() < 0 && fens > 0)
			sb.insert(0, "负");
		return sb.toString();
	}

	private static String integerToChinese(long num) {
		StringBuilder sb = new StringBuilder();
		boolean zero = false;
		int pos = 0;
		while (num > 0) {
			int section = (int) (num % 10000);
			if (section == 0) {
				if (sb.length() > 0)
					zero = true;
			} else {
				if (zero)
					sb.insert(0, NUM[0]);
				sb.insert(0, sectionToChinese(section) + SECTION[pos]);
				// A group below 1000 has a leading zero, so the next higher group must be followed
				// by 零: 10005 becomes 壹万零伍.
				zero = section < 1000;
			}
			num /= 10000;
			pos++;
		}
		return sb.toString();
	}

	/** 0-9999 */
	private static String sectionToChinese(int section) {
		StringBuilder sb = new StringBuilder();
		boolean zero = false;
		int div = 1000;
		for (int i = 3; i >= 0; i--, div /= 10) {
			int d = section / div % 10;
			if (d == 0) {
				if (sb.length() > 0)
					zero = true;
			} else {
				if (zero) {
					sb.append(NUM[0]);
					zero = false;
				}
				sb.append(NUM[d]).append(UNIT[i]);
			}
		}
		return sb.toString();
	}
}
