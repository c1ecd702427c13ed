/*
 * A circular geo area: a PPGeoArea with a center Location and an integer radius that can travel in
 * an Android Parcel. writeToParcel lets the parent write its fields first and then adds the
 * location and radius. The private Parcel constructor, reached through CREATOR, reads them back in
 * that same order, so the two sides must change together.
 */
package jp.evvetro.android

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

class PPGeoAreaCircle : PPGeoArea {
    val geoAreaLocation: Location
    val radius: Int
    private constructor(parcel: Parcel): super(parcel) {
        // readValue returns Any?, so this cast throws if the slot held null or another type.
        geoAreaLocation = parcel.readValue(Location::class.java.classLoader) as Location
        radius = parcel.readInt()
    }
    constructor (geoAreaID:String, geoAreaName:String, tags:List<PPGeoAreaTag>, geoAreaLocation:Location, radius:Int) : super(geoAreaID,geoAreaName,tags) {
        this.geoAreaLocation = geoAreaLocation
        this.radius = radius
    }
    // PPGeoAreaCircle用Parcelableの作成
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest,flags)
        dest.writeValue(geoAreaLocation)
        dest.writeInt(radius)
    }
    companion object  {
        @JvmField val CREATOR: Parcelable.Creator<PPGeoAreaCircle> = object : Parcelable.Creator<PPGeoAreaCircle> {
            override fun createFromParcel(arg: Parcel): PPGeoAreaCircle {
                return PPGeoAreaCircle(arg)
            }

            override fun newArray(size: Int): Array<PPGeoAreaCircle?> {
                return arrayOfNulls(size)
            }

        }
    }
}
