/*
 * Reads the remembered login entry via remembered.load on the IO dispatcher.
 */
package de.velrarex.driver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DriverSessionState.loadRememberedEntry(): RememberedDriverLogin.Entry? = withContext(Dispatchers.IO) { remembered.load() }
