/*
 * Holds one APK release's version, code, size, SHA-256 hash, signer, path and expiry value.
 */
package de.velrarex.driver

data class DriverApkRelease(val version: String, val code: Long, val size: Long, val sha256: String, val signer: String, val path: String, val expires: Long)
