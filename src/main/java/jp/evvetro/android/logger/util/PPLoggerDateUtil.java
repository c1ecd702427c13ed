/*
 * Formats the current time as text, zeroes the time-of-day fields of a Calendar, and parses
 * strings into Dates; the methods share no state. Each text conversion builds a new
 * SimpleDateFormat with Locale.US, so digits and names do not follow the device locale. An empty
 * pattern or input gives null instead of an exception.
 */
package jp.evvetro.android.logger.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日付関連 汎用ユーティリティクラス.<br>
 */
public class PPLoggerDateUtil {

	/** 日付作成用定型「yyyyMMdd」 */
	public static final String PP_DATE_FORMAT_YYYYMMDD = "yyyyMMdd";

	/** 日付作成用定型「yyyy/MM/dd HH:mm:ss」 */
	public static final String PP_DATE_FORMAT_YYYYMMDDHHMMSS_SLASH = "yyyy/MM/dd HH:mm:ss";

	/** 日付作成用定型「HHmmss」 */
	public static final String PP_DATE_FORMAT_HHMMSS = "HHmmss";

	/**
	 * 現在日付 取得.<br>
	 * <p>定型で指定された文字列で現在日付を表した文字列を作成する。
	 * 
	 * @param pattern 日付生成定型文字列.<br>
	 * 各日付文字列定型文字に関しては「{@link SimpleDateFormat}」を参照するか、<br>
	 * 本クラスで定義されているPP_DATE_FORMATから選択する<br>
	 * @return フォーマット定型に合わせた文字列で日付を表現したオブジェクト。<br>
	 * @link {SimpleDateFormat}
	 */
	public static String getFormattedStringCurrentDate(String pattern) {

		String ret;
		// TextUtils.isEmpty treats both null and "" as empty, so callers get null back and must
		// check for it.
		if (TextUtils.isEmpty(pattern)) {
			ret = null;
		} else {
			Date currentDate = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
			ret = dateFormat.format(currentDate).toString();
		}
		return ret;
	}

	/**
	 * Calendarの時刻を0クリアする.<br>
	 * <p>引数で渡された日付オブジェクトの時刻をゼロクリアする。
	 * 
	 * @param orgCal 時刻をクリアする予定の日付情報オブジェクト {@link Calendar}。<br>
	 * 
	 * @return 時刻初期化完了済みCalendar型<br>
	 */
	public static Calendar getZeroClearCalendar(Calendar orgCal) {

		Calendar ret;
		if (orgCal != null) {
			// The Calendar passed in is changed in place and the same object is returned; cleared
			// fields are unset, so the time recomputes to midnight of the same date when next
			// read.
			orgCal.clear(Calendar.AM_PM);
			orgCal.clear(Calendar.HOUR);
			orgCal.clear(Calendar.HOUR_OF_DAY);
			orgCal.clear(Calendar.MINUTE);
			orgCal.clear(Calendar.SECOND);
			orgCal.clear(Calendar.MILLISECOND);
			ret = orgCal;
		} else {
			ret = null;
		}
		return ret;
	}

	/**
	 * フォーマット済み日付オブジェクト取得.<br>
	 * <p>文字列と日付文字列生成定型文字列を指定し、Date型に日時を合わせる。
	 * 
	 * @param dateStr  フォーマットの対象となる日付文字列。<br>
	 * @param pattern  日付文字列を生成する際のフォーマット文字列。<br>
	 * @return フォーマットされたDate型オブジェクト<br>
	 * @throws ParseException フォーマットに失敗した場合<br>
	 */
	public static Date getFormattedDate(String dateStr, String pattern) throws ParseException {

		Date ret;
		if (TextUtils.isEmpty(dateStr) || TextUtils.isEmpty(pattern)) {
			ret = null;
		} else {
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
			// If the start of dateStr cannot be parsed, a ParseException goes to the caller; text
			// after a parsed prefix is ignored.
			ret = dateFormat.parse(dateStr);
		}
		return ret;
	}
}
