/*
 * Describes one offered app update: version, APK location, notes, mandatory flag and checksum.
 */
package com.torvavia.erp.update

data class AppUpdate(
  val versionCode: Int,
  val versionName: String,
  val apkUrl: String,
  val notes: String,
  val mandatory: Boolean,
  val sha256: String,
)
