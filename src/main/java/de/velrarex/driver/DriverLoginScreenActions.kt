package de.velrarex.driver

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

// Ends the session only if it is still the one the check was started for.
internal fun sessionExpired(sessionState: DriverSessionState, epoch: Int, message: String) {
    // A session that is already logged out or expired keeps its existing message.
    if (sessionState.epoch == epoch && sessionState.authenticated) {
        sessionState.expire()
        sessionState.message = message
    }
}

internal fun abmelden(
    sessionState: DriverSessionState,
    startDaten: MutableState<StartDaten?>,
    startError: MutableState<String?>
) {
    startDaten.value = null
    startError.value = null
    sessionState.logout()
}

internal fun rememberLoginAccepted(sessionState: DriverSessionState, rememberLogin: MutableState<Boolean>) {
    rememberLogin.value = true
    sessionState.changeRememberLogin(true)
}

internal fun openUpdateDownload(context: Context, policy: DriverVersionPolicy, feedbackMessage: MutableState<String?>) {
    try {
        context.startActivity(Intent("android.intent.action.VIEW", Uri.parse(policy.updateUrl)))
    } catch (e: Exception) {
        // If no app can open the update URL, startActivity throws, so the user gets a message
        // instead of a crash.
        feedbackMessage.value = "Downloadbereich konnte nicht geöffnet werden."
    }
}

internal fun submitLogin(
    mfaRequired: Boolean,
    sessionState: DriverSessionState,
    identifier: String,
    password: MutableState<String>,
    mfaCode: MutableState<String>
) {
    // The password is passed on as chars and cleared from the field right away.
    val passwordChars = password.value.toCharArray()
    password.value = ""
    val verificationCode = if (mfaRequired) mfaCode.value.trim() else null
    // The code field is emptied even when no code is required, so no one-time code is left in it.
    mfaCode.value = ""
    sessionState.login(identifier.trim(), passwordChars, verificationCode)
}
