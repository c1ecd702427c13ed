package jp.evvetro.android

import android.os.Parcel
import android.os.Parcelable

/**
 * A tag of a geo-area: its ID and name.
 */
class PPGeoAreaTag : Parcelable {
    val tagId: String
    val tagName: String

    constructor(tagId: String, tagName: String) {
        this.tagId = tagId
        this.tagName = tagName
    }

    private constructor(parcel: Parcel) {
        tagId = parcel.readString()!!
        tagName = parcel.readString()!!
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tagId)
        dest.writeString(tagName)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<PPGeoAreaTag> = object : Parcelable.Creator<PPGeoAreaTag> {
            override fun createFromParcel(arg: Parcel): PPGeoAreaTag {
                return PPGeoAreaTag(arg)
            }

            override fun newArray(size: Int): Array<PPGeoAreaTag?> {
                return arrayOfNulls(size)
            }
        }
    }
}
