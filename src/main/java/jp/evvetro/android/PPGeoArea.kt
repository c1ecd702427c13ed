package jp.evvetro.android

import android.os.Parcel
import android.os.Parcelable

/**
 * A geo-area: its ID, name and tags. Subclasses (PPGeoAreaCircle) write their own fields after
 * these and read them back after super(parcel).
 */
open class PPGeoArea : Parcelable {
    val geoAreaID: String
    val geoAreaName: String
    val tags: List<PPGeoAreaTag>

    constructor(geoAreaID: String, geoAreaName: String, tags: List<PPGeoAreaTag>) {
        this.geoAreaID = geoAreaID
        this.geoAreaName = geoAreaName
        this.tags = tags
    }

    protected constructor(parcel: Parcel) {
        geoAreaID = parcel.readString()!!
        geoAreaName = parcel.readString()!!
        val list = ArrayList<PPGeoAreaTag>()
        parcel.readTypedList(list, PPGeoAreaTag.CREATOR)
        tags = list
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(geoAreaID)
        dest.writeString(geoAreaName)
        dest.writeTypedList(tags)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<PPGeoArea> = object : Parcelable.Creator<PPGeoArea> {
            override fun createFromParcel(arg: Parcel): PPGeoArea {
                return PPGeoArea(arg)
            }

            override fun newArray(size: Int): Array<PPGeoArea?> {
                return arrayOfNulls(size)
            }
        }
    }
}
