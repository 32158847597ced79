/*
 * Reports whether the device's current local calendar date falls inside one fixed promotion
 * window; nothing is cached between calls.
 */
package com.lorrelix.homeinn.base.rom;

import java.util.Calendar;

public final class DateRangeUtil {

	/**
	 * 当前日期是否在2017年1.24-2.12期间
	 */
	public static boolean isPromotionPeriod() {
		Calendar now = Calendar.getInstance();
		// One Calendar snapshot supplies year, month and day, and months are matched against
		// Calendar constants, so zero-based month numbering does not matter.
		return now.get(Calendar.YEAR) == 2017
				&& (now.get(Calendar.MONTH) == Calendar.JANUARY
						&& now.get(Calendar.DATE) >= 24 && now.get(Calendar.DATE) <= 31 || now
						.get(Calendar.MONTH) == Calendar.FEBRUARY
						&& now.get(Calendar.DATE) <= 12
						&& now.get(Calendar.DATE) > 0);
	}

}
