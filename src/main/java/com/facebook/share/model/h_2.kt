package com.facebook.share.model

import android.os.Parcel

/** The content between a and g_2, read from a Parcel. */
open class h_2(parcel: Parcel) : a<h_2, Any>(parcel)
