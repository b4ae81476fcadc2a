/*
 * Turns a resource id into a readable name, @type/entry, or @package:type/entry when the id's top
 * byte is not 0x7f. Without Resources, or when c hits a lookup failure, it falls back to "#" plus
 * the id in hex.
 */
package liveliness.plugin

import android.content.res.Resources

object c_2 {
  /**
   * For 0x7f010001 this gives "#7f010001", lowercase and without padding.
   */
  private fun a(resourceId: Int) = "#" + Integer.toHexString(resourceId)

  @JvmStatic
  @Throws(Resources.NotFoundException::class)
  fun b(resources: Resources?, resourceId: Int): String {
    if (resources == null) return a(resourceId)
    var packageName = ""
    var separator = ""
    if (d(resourceId) != 0x7f) {
      // The resource is outside the application package, so its package name is kept.
      packageName = resources.getResourcePackageName(resourceId)
      separator = ":"
    }
    val typeName = resources.getResourceTypeName(resourceId)
    val entryName = resources.getResourceEntryName(resourceId)
    // The builder capacity is the exact length of the result: the "@" and "/" plus the parts.
    return StringBuilder(
        1 +
            packageName.length +
            separator.length +
            typeName.length +
            1 +
            entryName.length)
        .append("@")
        .append(packageName)
        .append(separator)
        .append(typeName)
        .append("/")
        .append(entryName)
        .toString()
  }

  /**
   * Unlike b, this never throws NotFoundException; it returns the hex form instead.
   */
  @JvmStatic
  fun c(resources: Resources?, resourceId: Int) =
      try {
        b(resources, resourceId)
      } catch (e: Resources.NotFoundException) {
        a(resourceId)
      }

  // The package id is the top byte of a resource id.
  private fun d(resourceId: Int): Int = (resourceId ushr 24) and 0xFF
}
