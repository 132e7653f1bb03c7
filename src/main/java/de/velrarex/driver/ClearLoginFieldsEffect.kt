/*
 * Blanks the password and two-factor code states when Compose disposes the effect that returns
 * this object, so the typed values are not kept after it leaves.
 */
package de.velrarex.driver

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ClearLoginFieldsEffect(
    private val passwort: MutableState<String>,
    private val zweiFaktorCode: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        passwort.value = ""
        zweiFaktorCode.value = ""
    }
}
