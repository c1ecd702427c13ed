/*
 * Time helpers built on SimpleDateFormat with Locale.US and on epoch-millisecond arithmetic.
 * String-based helpers parse through parseDate or parseDateInTimeZone and then measure against the
 * current time, using getDiffMillis (signed) or getPositiveDiffMillis and getDiffSeconds, which
 * clamp negative results to 0. Empty input usually yields 0, false or null rather than an
 * exception. Every call builds a new formatter, so no formatter state is shared between calls.
 */
package jp.evvetro.android.util

import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

internal object DateUtil {
    /**
     * Exposed as a static field so Java callers can write DateUtil.instance.
     */
    @JvmField
    val instance: DateUtil = this

    /**
     * Calendar.add takes negative seconds too, so seconds = -30 gives a time 30000 ms before now,
     * and 90 gives now + 90000.
     */
    fun getMillisAfterSeconds(seconds: Int): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = System.currentTimeMillis()
        cal.add(Calendar.SECOND, seconds)
        return cal.timeInMillis
    }

    fun toMillis(date: Date?): Long = date?.time ?: 0

    // Epoch millis are UTC already.
    fun toUTCMillis(date: Date?): Long = toMillis(date)

    /**
     * The result is never negative: now = 5000 and then = 8000 give 0, the same as a null
     * argument.
     */
    fun getPositiveDiffMillis(nowDate: Date?, thenDate: Date?): Long {
        if (nowDate != null && thenDate != null) {
            val diffMillis = nowDate.time - thenDate.time
            if (0 <= diffMillis) return diffMillis
        }
        return 0
    }

    /**
     * Pattern "Z" gives the RFC 822 offset of the default time zone, e.g. "+0900"; any failure
     * becomes an empty string.
     */
    val timezoneOffset: String
        get() {
            return try {
                SimpleDateFormat("Z", Locale.US).format(Date())
            } catch (e: Exception) {
                Logger.instance.logError("[PPDateUtil][timezone] : ${e.message}", e)
                ""
            }
        }


    fun formatMillis(millis: Long, format: String): String {
        return try {
            // An invalid pattern throws IllegalArgumentException here, and the catch turns it into
            // "".
            SimpleDateFormat(format, Locale.US).format(Date(millis))
        } catch (e: Exception) {
            Logger.instance.logError("[PPDateUtil][getDateTime2Date] : ${e.message}", e)
            ""
        }
    }

    fun formatNow(formatTemplate: String): String? {
        if (TextUtils.isEmpty(formatTemplate)) return null;
        // Unlike formatMillis, a bad pattern is not caught here and reaches the caller.
        return SimpleDateFormat(formatTemplate, Locale.US).format(Date())
    }

    fun formatDate(date: Date?, formatTemplate: String): String {
        // A null date formats the current time instead.
        val target = date ?: Date()
        return SimpleDateFormat(formatTemplate, Locale.US).format(target)
    }

    fun parseDate(dateStr: String?, formatTemplate: String): Date? {
        if (TextUtils.isEmpty(dateStr) || TextUtils.isEmpty(formatTemplate)) return null
        val format = SimpleDateFormat(formatTemplate, Locale.US)
        // The text is read in the default time zone; ParseException from unparsable text is not
        // caught.
        return format.parse(dateStr!!)
    }

    fun parseDateInTimeZone(stringDate: String, formatTemplate: String, timezone: String): Date? {
        if (TextUtils.isEmpty(stringDate) || TextUtils.isEmpty(formatTemplate)) return null
        val format = SimpleDateFormat(formatTemplate, Locale.US)
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
        format.timeZone = TimeZone.getTimeZone(timezone)
        return format.parse(stringDate)
    }

    fun isTimeElapsed(firstMillis: Long, elapsedSeconds: Long): Boolean {
        if (firstMillis <= 0 || elapsedSeconds <= 0) return false
        val nowDate = Date()
        // The comparison is strict: with firstMillis = 1000 and elapsedSeconds = 2, this returns
        // true only once now exceeds 3000.
        return nowDate.time - firstMillis > TimeUnit.SECONDS.toMillis(elapsedSeconds)
    }

    fun parseDateToMillis(dateStr: String?, formatTemplate: String): Long {
        if (TextUtils.isEmpty(dateStr) || TextUtils.isEmpty(formatTemplate)) return 0
        return parseDate(dateStr, formatTemplate)?.time ?: 0
    }

    fun getDiffMillis(dateTo: Date?, dateFrom: Date?): Long {
        if (dateTo == null || dateFrom == null) return 0
        Logger.instance.logDebug("###### [getDiffAccurateTime] dateTo:$dateTo, dateFrom:$dateFrom")
        // This can be negative, unlike getPositiveDiffMillis, when dateTo is earlier.
        val diffMillis = dateTo.time - dateFrom.time
        return diffMillis
    }

    fun formatUtcNow(formatTemplate: String): String? {
        if (TextUtils.isEmpty(formatTemplate)) return null
        val format = SimpleDateFormat(formatTemplate, Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    fun getNowMillisInTimeZone(timeZone: String): Long {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        // Date.time is epoch milliseconds whatever the calendar's zone, so the zone argument does
        // not change the result.
        return calendar.time.time
    }

    fun parseDateToMillisUtc(dateStr: String?, formatTemplate: String): Long {
        if (TextUtils.isEmpty(dateStr) || TextUtils.isEmpty(formatTemplate)) return 0
        return parseDateInTimeZone(dateStr!!, formatTemplate, "UTC")?.time ?: 0
    }

    fun getDiffSeconds(dateTo: Date?, dateFrom: Date?): Long {
        if (dateTo != null && dateFrom != null) {
            val diffMillis = dateTo.time - dateFrom.time
            // Conversion truncates, so 1999 ms gives 1 second; a negative difference gives 0.
            if (0 <= diffMillis) return TimeUnit.MILLISECONDS.toSeconds(diffMillis)
        }
        return 0;
    }

    fun getMillisSince(dateStrFrom: String): Long {
        if (TextUtils.isEmpty(dateStrFrom)) return 0
        val dateFrom = parseDate(dateStrFrom, "yyyy/MM/dd HH:mm:ss.SSS")
        // A date string in the future gives a negative result.
        return getDiffMillis(Date(), dateFrom)
    }

    fun getMillisSinceUtc(dateStrFrom: String, format: String): Long {
        if (TextUtils.isEmpty(dateStrFrom) || TextUtils.isEmpty(format)) return 0
        val sdfUtc = SimpleDateFormat(format, Locale.US)
        sdfUtc.timeZone = TimeZone.getTimeZone("UTC")
        // Now is formatted in UTC and parsed back in the default zone, matching how dateStrFrom is
        // parsed, so the difference treats dateStrFrom as UTC; fields missing from format, such as
        // seconds, are dropped from both sides.
        val dateUtcNow = parseDate(sdfUtc.format(Date()), format)
        val dateFrom = parseDate(dateStrFrom, format)
        return getPositiveDiffMillis(dateUtcNow, dateFrom)
    }

    fun getSecondsSince(dateStrFrom: String): Long {
        if (TextUtils.isEmpty(dateStrFrom)) return 0
        val dateFrom = parseDate(dateStrFrom, "yyyy/MM/dd HH:mm:ss.SSS")
        return getDiffSeconds(Date(), dateFrom)
    }

    fun getMillisUntil(dateStrTo: String, format: String): Long {
        if (TextUtils.isEmpty(dateStrTo)) return 0
        val dateTo = parseDate(dateStrTo, format)
        // A date that is already past gives 0.
        return getPositiveDiffMillis(dateTo, Date())
    }

    fun getMillisSinceDefaultFormat(dateStrFrom: String) = getMillisSinceUtc(dateStrFrom, "yyyy/MM/dd HH:mm:ss.SSS")

    /**
     * @param start hh:mm
     * @param end hh:mm
     */
    fun isWithinTimeRange(start: String?, end: String?): Boolean {
        // Empty bounds, and the pair 00:00–00:00, always count as outside the range.
        if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) return false
        if ("00:00" == start && "00:00" == end) return false
        try {
            val current = Calendar.getInstance()
            val startSplit = start!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val calStart = Calendar.getInstance()
            calStart.timeInMillis = current.timeInMillis
            calStart.set(Calendar.HOUR_OF_DAY, startSplit[0].toInt())
            calStart.set(Calendar.MINUTE, startSplit[1].toInt())
            calStart.set(Calendar.SECOND, 0)
            val endSplit = end!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val calEnd = Calendar.getInstance()
            calEnd.timeInMillis = current.timeInMillis
            calEnd.set(Calendar.HOUR_OF_DAY, endSplit[0].toInt())
            // One minute is added so the end minute itself still counts: 06:00 becomes 06:01, and
            // lenient Calendar carries 23:59 + 1 into the next day's 00:00.
            calEnd.set(Calendar.MINUTE, endSplit[1].toInt() + 1)
            calEnd.set(Calendar.SECOND, 0)
            // A start after the end means a range across midnight: for 22:00–06:00, 23:30 lies
            // outside the 06:01–22:00 gap and is in range, while 12:00 is not; after and before
            // are strict, so the exact bounds are excluded.
            if (calStart.after(calEnd)) {
                return !(current.after(calEnd) && current.before(calStart))
            } else {
                return current.after(calStart) && current.before(calEnd)
            }
        } catch (e: NumberFormatException) {
            // Only non-numeric hour or minute parts are caught here; they make the method return
            // false.
            Logger.instance.logError("[PPDateUtil][isTimeZoneWithCurrentTime] : ${e.message}", e)
        }
        return false
    }

    /**
     * Alias of isWithinTimeRange with the same rules.
     */
    fun isNowBetween(start: String?, end: String?) = isWithinTimeRange(start, end)

    fun isToday(dateStr: String): Boolean {
        if (TextUtils.isEmpty(dateStr)) return false
        val timeZone = TimeZone.getTimeZone(SimpleDateFormat("Z", Locale.US).format(Date()))
        val formatDateTime = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)
        formatDateTime.timeZone = timeZone
        val date = formatDateTime.parse(dateStr)
        val calendar = Calendar.getInstance(timeZone)
        calendar.time = date!!
        val formatDay = SimpleDateFormat("yyyy/MM/dd", Locale.US)
        // Both instants are formatted as yyyy/MM/dd in the default zone and parsed back to
        // midnight, so any two times on the same local day compare equal; an unparsable dateStr
        // throws.
        val fromDay = formatDay.parse(formatDay.format(calendar.time))
        val nowDay = formatDay.parse(formatDay.format(Date()))
        return nowDay!!.time == fromDay!!.time
    }
}
