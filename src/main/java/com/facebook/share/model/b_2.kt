/*
 * b_2 carries no data: writeToParcel writes nothing and CREATOR returns a fresh b_2 without
 * reading, while b_3 keeps whatever b_2 the Parcel yields at its current position.
 */
package com.facebook.share.model

import android.os.Parcel
import android.os.Parcelable

/** The last field of a; b_3 reads the one that writeParcelable wrote, or null where none was. */
class b_2 : Parcelable {
    class b_3 {
        private var value: b_2? = null

        /**
         * Returns the b_3 itself, so the read can be chained straight into b().
         */
        fun c(parcel: Parcel) = apply { value = parcel.readParcelable(b_2::class.java.classLoader) }

        fun b(): b_2? = value
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {}

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<b_2> = object : Parcelable.Creator<b_2> {
            override fun createFromParcel(parcel: Parcel): b_2 = b_2()

            override fun newArray(size: Int): Array<b_2?> = arrayOfNulls(size)
        }
    }
}
