/*
 * Reports whether location can be used: a fine or coarse location permission must be granted, and
 * location must be switched on.
 */
package de.velrarex.driver

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

object DriverOperationalPermissions {
    fun providers(context: Context): Boolean = try {
        val manager = context.getSystemService(LocationManager::class.java)!!
        // From Android 9 the global location switch is read; earlier versions accept either the
        // GPS or the network provider being enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled
        else manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (_: Exception) {
        // A missing service or any failure while querying counts as disabled.
        false
    }

    fun location(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun allowed(context: Context): Boolean = location(context) && providers(context)
}
