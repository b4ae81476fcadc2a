/*
 * Concrete Parcelable subtype whose CREATOR lets Android rebuild instances by handing the Parcel
 * to the inherited constructor.
 */
package com.facebook.share.model

import android.os.Parcel
import android.os.Parcelable

class g_2(parcel: Parcel) : h_2(parcel) {

  companion object b_2 {
    @JvmField
    val CREATOR: Parcelable.Creator<g_2> = object : Parcelable.Creator<g_2> {
      override fun createFromParcel(parcel: Parcel): g_2 {
        return g_2(parcel)
      }

      override fun newArray(size: Int): Array<g_2?> {
        return arrayOfNulls(size)
      }
    }
  }
}
