/*
 * Provides fixed German captions for the driver messages screen as small composables that each
 * emit one Text. Most have a RowScope receiver, so they can only be called inside row content such
 * as a button's content lambda. The titles and body texts have no receiver and can go in any
 * composable slot.
 */
package de.velrarex.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The caption promises a status check or a safe retry. The button that hosts it decides what
 * actually runs.
 */
@Composable internal fun RowScope.DriverMessagesCheckStatusLabel() { Text("Serverstatus prüfen / sicher wiederholen") }
@Composable internal fun RowScope.DriverMessagesRelatedConversationLabel() { Text("Zugehöriges Gespräch öffnen") }
@Composable internal fun RowScope.DriverMessagesRemoveSavedTextLabel() { Text("Gesicherten Text lokal entfernen") }
@Composable internal fun RowScope.DriverMessagesPreviousContactsLabel() { Text("Vorherige Kontakte") }
@Composable internal fun RowScope.DriverMessagesNextContactsLabel() { Text("Weitere Kontakte") }
@Composable internal fun RowScope.DriverMessagesPageUpLabel() { Text("Zurückblättern") }
@Composable internal fun RowScope.DriverMessagesPageDownLabel() { Text("Weitere Gespräche") }
@Composable internal fun RowScope.DriverMessagesOlderPageLabel() { Text("Ältere Nachrichten") }
@Composable internal fun RowScope.DriverMessagesNewerPageLabel() { Text("Neuere Nachrichten") }
@Composable internal fun RowScope.DriverMessagesJumpToNewestLabel() { Text("Zum aktuellen Verlauf") }
@Composable internal fun RowScope.DriverMessagesLoadMoreLabel() { Text("Weitere Nachrichten laden") }
/**
 * The caption limits marking to the last displayed message, so the caller's action should match
 * that range.
 */
@Composable internal fun RowScope.DriverMessagesMarkAllReadLabel() { Text("Bis zur letzten angezeigten Nachricht als gelesen markieren") }
/**
 * Unlike the row labels, this title has no RowScope receiver.
 */
@Composable internal fun DriverMessagesComposeTitle() { Text("Nachricht an die Disposition") }
@Composable internal fun RowScope.DriverMessagesSendLabel() { Text("Nachricht senden") }
@Composable internal fun RowScope.DriverMessagesRecheckNetworkLabel() { Text("Verbindung erneut prüfen") }
@Composable internal fun RowScope.DriverMessagesDiscardLabel() { Text("Verwerfen") }
@Composable internal fun RowScope.DriverMessagesKeepWritingLabel() { Text("Weiter schreiben") }
/**
 * Title and body for the draft-discard confirmation. The Verwerfen and Weiter schreiben labels are
 * their matching answers.
 */
@Composable internal fun DriverMessagesDiscardTitle() { Text("Nachrichtenentwurf verwerfen?") }
@Composable internal fun DriverMessagesDiscardText() { Text("Der noch nicht gesendete Text wird lokal entfernt.") }
@Composable internal fun RowScope.DriverMessagesRemoveLocallyLabel() { Text("Nur lokal entfernen") }
@Composable internal fun RowScope.DriverMessagesKeepLabel() { Text("Behalten") }
@Composable internal fun DriverMessagesForgetTitle() { Text("Gesicherten Text lokal entfernen?") }
/**
 * Says that local removal cancels no server send and ends the safe retry. Keep this text aligned
 * with what the remove action does.
 */
@Composable internal fun DriverMessagesForgetText() { Text("Das bricht keinen Serverversand ab. Eine bereits unterwegs befindliche oder gespeicherte Nachricht kann weiterhin ankommen. Du verlierst hier die Möglichkeit, diesen Vorgang sicher zu wiederholen.") }
