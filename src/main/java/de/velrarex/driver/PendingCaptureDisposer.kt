/*
 * On Compose effect disposal, deletes the file of whichever capture is then pending.
 */
package de.velrarex.driver

import androidx.compose.runtime.DisposableEffectResult

internal class PendingCaptureDisposer(
    private val pending: () -> PendingProofCapture?,
) : DisposableEffectResult {
    override fun dispose() {
        pending()?.file?.delete()
    }
}
