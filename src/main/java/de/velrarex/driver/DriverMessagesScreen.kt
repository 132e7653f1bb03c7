package de.velrarex.driver

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// Screen entry point: keeps the expanded state of the messages panel (reset whenever the session
// changes) and passes it, with the session and its callbacks, to the content composable.
@Composable
fun DriverMessagesScreen(
    session: DriverSessionClient,
    expired: () -> Unit,
    back: () -> Unit
) {
    var expanded by remember(session) { mutableStateOf(false) }
    // Keying on expanded as well as session disposes and rebuilds the content, dropping everything
    // it remembers, on every toggle and not only on a new session.
    key(session, expanded) {
        DriverMessagesContent(
            session,
            expired,
            back,
            expanded,
            { expanded = !expanded }
        )
    }
}
