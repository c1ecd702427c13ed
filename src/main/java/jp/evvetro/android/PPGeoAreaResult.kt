/*
 * A Parcelable record of one geo area session: its ID, start and last update times, dwell time, a
 * status and the PPGeoArea it refers to. The public constructor builds it directly. writeToParcel
 * and the private Parcel constructor, reached through CREATOR, write and read the six fields in
 * one fixed order, so any change to either must be made in both.
 */
package jp.evvetro.android

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class PPGeoAreaResult : Parcelable {
    /**
     * The three states a result can report for its area.
     */
    enum class PPGeoAreaResultStatus {
        PP_GEO_AREA_RESULT_STATUS_AT,
        PP_GEO_AREA_RESULT_STATUS_LEFT,
        PP_GEO_AREA_RESULT_STATUS_INSIDE
    }

    val geoAreaSessionID: String
    val startTime: Date
    val lastUpdateTime: Date
    val dwellTime: Long
    val status: PPGeoAreaResultStatus
    val ppGeoArea: PPGeoArea
    private constructor(parcel: Parcel) {
        // The field was written with writeString from a non-null String, so a null here means the
        // parcel is out of step.
        geoAreaSessionID = parcel.readString()!!
        startTime = parcel.readValue(Date::class.java.classLoader) as Date
        lastUpdateTime = parcel.readValue(Date::class.java.classLoader) as Date
        dwellTime = parcel.readLong()
        // writeValue tags each entry with its type. The enum and the Dates come back as serialized
        // values, and the Parcelable area comes back as whatever subclass wrote it, such as
        // PPGeoAreaCircle.
        status = parcel.readValue(PPGeoAreaResultStatus::class.java.classLoader) as PPGeoAreaResultStatus
        ppGeoArea = parcel.readValue(PPGeoArea::class.java.classLoader) as PPGeoArea
    }

    constructor(
            geoAreaSessionID: String,
            startTime: Date,
            lastUpdateTime: Date,
            dwellTime: Long,
            status: PPGeoAreaResultStatus,
            ppGeoArea: PPGeoArea
    ) {
        this.geoAreaSessionID = geoAreaSessionID
        this.startTime = startTime
        this.lastUpdateTime =lastUpdateTime
        this.dwellTime = dwellTime
        this.status = status
        this.ppGeoArea = ppGeoArea
    }
    // PPGeoAreaResult用Parcelableの作成
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here must match the reads in the Parcel constructor: session ID, start, last
     * update, dwell time, status, then area.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(geoAreaSessionID)
        dest.writeValue(startTime)
        dest.writeValue(lastUpdateTime)
        dest.writeLong(dwellTime)
        dest.writeValue(status)
        dest.writeValue(ppGeoArea)
    }

    companion object  {
        @JvmField val CREATOR: Parcelable.Creator<PPGeoAreaResult> = object : Parcelable.Creator<PPGeoAreaResult> {
            override fun createFromParcel(arg: Parcel): PPGeoAreaResult {
                return PPGeoAreaResult(arg)
            }

            override fun newArray(size: Int): Array<PPGeoAreaResult?> {
                return arrayOfNulls(size)
            }

        }
    }
}
