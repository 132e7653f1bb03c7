/*
 * Holds one process-wide foreground flag, starting false, whose changes recompose every composable
 * that reads it.
 */
package de.velrarex.driver

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object DriverAppVisibility { var foreground by mutableStateOf(false) }
