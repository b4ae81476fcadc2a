/*
 * Abstract Parcelable base that rebuilds all six fields from a Parcel in its constructor and
 * writes them back in the same order in writeToParcel, so any field added or moved must change
 * both sequences together.
 */
package com.facebook.share.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import java.util.Collections

abstract class a<P : a<P, E>, E>
protected constructor(parcel: Parcel) : Parcelable {
    private val g: Uri? = parcel.readParcelable(Uri::class.java.classLoader)
    private val h: List<String>? = c(parcel)
    private val i: String? = parcel.readString()
    private val j: String? = parcel.readString()
    private val k: String? = parcel.readString()
    /**
     * Read last, matching the final writeParcelable in writeToParcel.
     */
    private val l_3: b_2? = b_2.b_3().c(parcel).b()

    private fun c(parcel: Parcel): List<String>? {
        val readIds = mutableListOf<String>()
        parcel.readStringList(readIds)
        // An empty list read from the parcel is kept as null, so h is never an empty list.
        return if (readIds.isEmpty()) null else Collections.unmodifiableList(readIds)
    }

    fun a(): Uri? {
        return g
    }

    fun b(): b_2? {
        return l_3
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(this.g, 0)
        out.writeStringList(this.h)
        out.writeString(this.i)
        out.writeString(this.j)
        out.writeString(this.k)
        out.writeParcelable(this.l_3, 0)
    }
}
