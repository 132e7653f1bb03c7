/*
 * Per-session alert flags plus the announced strings passed to notice delivery.
 */
package de.velrarex.driver

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class DriverAlertState(val session: DriverSessionClient) {
    val enabled: MutableState<Boolean> = mutableStateOf(false)
    val announced = mutableSetOf<String>()
    var choiceMade = false
}
