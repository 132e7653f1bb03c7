/*
 * Builds the driver app's dark Material theme, shared colors and shapes, a few semantic modifiers,
 * and metric cards for start-screen counts. DriverTheme wraps the given content in a full-size
 * Surface, so that content starts on the theme background with onBackground text. DriverMetricRows
 * reads one StartDaten value and hands each count, with the shared serverBestaetigt flag, to
 * DriverMetric. DriverMetric then decides per card whether to show the number or a dash with a
 * hint line. The card layout switches between one column and two rows of two, depending on screen
 * width and font scale.
 */
package de.velrarex.driver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Raw palette used both inside the color scheme in DriverTheme and directly by DriverMetric, so
 * changing a value here changes both places.
 */
object DriverDesign {
    val orange = Color(0xFFFF922E)
    val background = Color(0xFF111B26)
    val surface = Color(0xFF202A35)
    val muted = Color(0xFFC9C1B5)
    val backdrop = Color(0xFF0A1119)
}

@Composable
fun DriverTheme(content: @Composable () -> Unit) {
    // Primary and secondary both map to orange with the same on-color, and background and surface
    // share one on-color.
    val colors = darkColorScheme(
        primary = DriverDesign.orange,
        onPrimary = Color(0xFF201809),
        secondary = DriverDesign.orange,
        onSecondary = Color(0xFF201809),
        background = DriverDesign.background,
        onBackground = Color(0xFFFAF7F2),
        surface = DriverDesign.surface,
        onSurface = Color(0xFFFAF7F2),
        surfaceVariant = Color(0xFF373532),
        onSurfaceVariant = DriverDesign.muted,
        error = Color(0xFFFFB4AB),
        outline = Color(0xFF928A7D),
    )

    // The inner Surface reads MaterialTheme.colorScheme inside the content lambda, which runs
    // within this MaterialTheme, so it gets the scheme built above rather than the default one.
    MaterialTheme(
        colorScheme = colors,
        shapes = Shapes(
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(22.dp),
            large = RoundedCornerShape(30.dp),
        ),
        content = {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
                contentColor = MaterialTheme.colorScheme.onBackground,
                content = content,
            )
        },
    )
}

fun Modifier.driverBackdrop(): Modifier = background(DriverDesign.backdrop)

/**
 * Marks the element as a heading for accessibility services, so users can jump between headings.
 */
fun Modifier.driverHeading(): Modifier = semantics { heading() }

/**
 * Accessibility services announce changes to this element's content without interrupting speech
 * already in progress.
 */
fun Modifier.driverStatus(): Modifier = semantics { liveRegion = LiveRegionMode.Polite }

@Composable
fun DriverMetric(
    label: String,
    value: Int?,
    confirmed: Boolean,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        color = DriverDesign.surface,
        shape = RoundedCornerShape(26.dp),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = if (confirmed && value != null && value >= 0) value.toString() else "—",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                color = DriverDesign.muted,
            )
            // Exact negation of the condition above, so the hint line appears exactly when the
            // dash does.
            if (!confirmed || value == null || value < 0) {
                Text(
                    "Noch nicht verfügbar",
                    style = MaterialTheme.typography.bodySmall,
                    color = DriverDesign.muted,
                )
            }
        }
    }
}

@Composable
fun DriverMetricRows(daten: StartDaten) {
    val configuration = LocalConfiguration.current
    // Stack the metrics on narrow screens or with large font scaling
    val stacked = configuration.screenWidthDp < 400 || LocalDensity.current.fontScale > 1.3f

    // At 411dp width and font scale 1.0 this gives two rows of two weighted cards, while 360dp, or
    // 411dp at scale 1.5, stacks all four cards. Stacked cards are emitted with no Column of their
    // own, so the caller's layout arranges them.
    if (stacked) {
        DriverMetric("Geladene Touren", daten.touren, daten.serverBestaetigt, Modifier.fillMaxWidth())
        DriverMetric("Neue Aufträge", daten.auftraege, daten.serverBestaetigt, Modifier.fillMaxWidth())
        DriverMetric("Ungelesene Nachrichten", daten.nachrichten, daten.serverBestaetigt, Modifier.fillMaxWidth())
        DriverMetric("Offene E-Mails", daten.emails, daten.serverBestaetigt, Modifier.fillMaxWidth())
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on both cards splits the row width left after the 12dp gap evenly between
            // them.
            DriverMetric("Geladene Touren", daten.touren, daten.serverBestaetigt, Modifier.weight(1f))
            DriverMetric("Neue Aufträge", daten.auftraege, daten.serverBestaetigt, Modifier.weight(1f))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            DriverMetric("Ungelesene Nachrichten", daten.nachrichten, daten.serverBestaetigt, Modifier.weight(1f))
            DriverMetric("Offene E-Mails", daten.emails, daten.serverBestaetigt, Modifier.weight(1f))
        }
    }
}
