package com.facebook.internal.i0

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object a {
  @JvmStatic
  fun a(ctx: Context): String {
    val sb = StringBuilder()
    try {
      val apkSigs = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures
      val md = MessageDigest.getInstance("SHA1")
      apkSigs?.forEach { s ->
        md.update(s.toByteArray())
        // digest() resets md, so each signature is hashed on its own. DEFAULT ends each encoding
        // with a newline.
        sb.append(Base64.encodeToString(md.digest(), Base64.DEFAULT)).append(":")
      }
      // Drops the trailing ":".
      if (sb.isNotEmpty()) sb.setLength(sb.length - 1)
    } catch (e: PackageManager.NameNotFoundException) {
      // no hash can be computed; an empty string is returned
    } catch (e: NoSuchAlgorithmException) {
      // no hash can be computed; an empty string is returned
    }
    return sb.toString()
  }
}
