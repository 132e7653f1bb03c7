/*
 * Bundles state for offer delivery around one session client: a coroutine Mutex,
 * Compose-observable count and warning, and plain bookkeeping fields.
 */
package de.velrarex.driver

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.sync.Mutex

internal class OfferDeliveryState(
    val session: DriverSessionClient,
) {
    val gate: Mutex = Mutex()
    /**
     * Backed by mutableStateOf, so Compose readers recompose when count or soundWarning change;
     * both stay null until set.
     */
    var count by mutableStateOf<Int?>(null)
    var soundWarning by mutableStateOf<String?>(null)
    var actor: String? = null
    var generation: Long? = null
    var receivedAt: Long = 0
    var pending: List<DriverOffer> = emptyList()
    var withdrawn: Boolean = false
    val announced: LinkedHashSet<String> = LinkedHashSet()
}
