@file:Suppress("ktlint:standard:filename")

package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Cached composable lambda for the offer announcement.
 */
internal object ComposableSingletonsDriverOfferAnnouncementKt {
    // OutlinedButton label "Angebotsbenachrichtigung mit Ton freigeben"
    internal val allowSoundLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        609466444,
        false,
        @Composable { _: RowScope ->
            Text("Angebotsbenachrichtigung mit Ton freigeben")
        },
    ) as @Composable RowScope.() -> Unit
}
