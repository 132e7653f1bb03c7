/*
 * Tracks new tour offers for the signed-in driver and shows them as one Android notification,
 * while a Compose observer exposes the current count and any sound warning. A poll fetches the
 * offers off the main thread and writes them into the one shared OfferDeliveryState. It then
 * posts, refreshes or cancels the notification. An observer loop ages that state out after 30 s
 * without a fresh poll, and recounts it as offers expire. Every change to the shared state holds
 * the object's monitor: the @Synchronized methods and the synchronized(DriverOfferDelivery) blocks
 * use the same lock.
 */
package de.velrarex.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object DriverOfferDelivery {
    /**
     * Serves both as the notification id and as the PendingIntent request code, so each post
     * replaces the previous offer notification.
     */
    private const val ID = 2520
    /**
     * Android keeps a channel's settings once it exists, so the values set in channelWarning only
     * apply when the channel is first created under this id.
     */
    private const val CHANNEL = "driver_offers_v1"
    /**
     * Set as the action on the intent that the notification sends to MainActivity.
     */
    const val OPEN_ACTION = "de.velrarex.driver.OPEN_OFFERS"
    // Delivery state of the current session, shared by the poll and the observer.
    @Volatile private var current: OfferDeliveryState? = null
    /**
     * Compose snapshot state, so composables that read it recompose when it changes.
     */
    var openRequested by mutableStateOf(false)

    @Synchronized
    private fun state(session: DriverSessionClient): OfferDeliveryState {
        // Compared by identity. A different session object replaces the stored state, and any poll
        // still holding the old state then sees current !== state and stops.
        val existing = current?.takeIf { it.session === session }
        if (existing != null) return existing
        val next = OfferDeliveryState(session)
        current = next
        return next
    }

    private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)!!

    @Synchronized
    fun clear(session: DriverSessionClient, context: Context) {
        // Does nothing unless the stored state belongs to this session. After current is set to
        // null, the observer loops and any poll in flight stop writing to the old object.
        val state = current?.takeIf { it.session === session } ?: return
        state.count = null
        state.pending = emptyList()
        state.receivedAt = 0L
        state.withdrawn = false
        state.soundWarning = null
        state.announced.clear()
        current = null
        manager(context).cancel(ID)
    }

    /**
     * Creates the channel on first use, then returns a German warning text or null. Checks run in
     * order: the Android 13 permission, the app-wide switch, then whether the live channel has at
     * least default importance and a sound.
     */
    private fun channelWarning(context: Context): String? {
        val nm = manager(context)
        var channel = nm.getNotificationChannel(CHANNEL)
        if (channel == null) {
            channel = NotificationChannel(
                CHANNEL, "Neue Tourangebote", NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Neue eigene Tourangebote mit Ton, ohne Kundendaten auf dem Sperrbildschirm"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                enableVibration(true)
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            }
            nm.createNotificationChannel(channel)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return "Tourangebot-Ton: Android-Benachrichtigungen sind noch nicht freigegeben."
        if (!nm.areNotificationsEnabled()) {
            return "Tourangebot-Ton: Benachrichtigungen sind in Android gesperrt."
        }
        val live = nm.getNotificationChannel(CHANNEL)
        if (live != null && live.importance >= NotificationManager.IMPORTANCE_DEFAULT && live.sound != null) {
            return null
        }
        return "Tourangebot-Ton: Der Android-Kanal ist stummgeschaltet oder eingeschränkt."
    }

    fun openSoundSettings(context: Context) {
        // Without the Android 13 permission the channel page cannot help, so it opens the app's
        // notification page instead; otherwise it opens this channel's page directly.
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Settings.ACTION_APP_NOTIFICATION_SETTINGS
        } else Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
        val intent = Intent(action).putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (action == Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS) {
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL)
        }
        try { context.startActivity(intent) } catch (_: Exception) {
            current?.soundWarning = "Android-Benachrichtigungseinstellungen konnten nicht geöffnet werden."
        }
    }

    /**
     * Returns true only when notify succeeded. poll relies on this, because it records revisions
     * as announced only after a notification really exists.
     */
    private fun show(
        context: Context,
        count: Int,
        alert: Boolean,
        timeoutMs: Long,
        restoreAfterDismiss: Boolean,
    ): Boolean {
        val nm = manager(context)
        if (!nm.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        // A channel the user has set to none would never be shown, so it counts as a failure.
        if (nm.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) return false
        // A silent refresh only updates a notification that is still visible. A dismissed one
        // stays gone unless restoreAfterDismiss asks to bring back one that was withdrawn by the
        // code.
        if (!alert && !restoreAfterDismiss && !nm.activeNotifications.any { it.id == ID }) return false
        val open = Intent(context, MainActivity::class.java)
            .setAction(OPEN_ACTION)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(
            context, ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The private visibility plus the public version keep offer details off the lock screen.
        // Timeout removes the notification on its own, and setOnlyAlertOnce stops silent refreshes
        // from sounding again.
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.notification_status)
            .setContentTitle(if (count == 1) "1 neues Tourangebot" else "$count neue Tourangebote")
            .setContentText("In der App prüfen und annehmen oder ablehnen.")
            .setContentIntent(pending)
            .setNumber(count)
            .setAutoCancel(true)
            .setOnlyAlertOnce(!alert)
            .setTimeoutAfter(timeoutMs)
            .setGroup("ctrans24_driver_offers")
            .setGroupAlertBehavior(
                if (!alert) Notification.GROUP_ALERT_SUMMARY
                else Notification.GROUP_ALERT_ALL
            )
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(
                Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.notification_status)
                    .setContentTitle("Beispiel-Transport")
                    .setContentText("Neues Tourangebot")
                    .build(),
            )
            .build()
        return try {
            nm.notify(ID, notification)
            true
        } catch (_: SecurityException) { false }
    }

    /**
     * stillCurrent is checked again after every suspension, because the caller may have left the
     * foreground or been replaced meanwhile.
     */
    suspend fun poll(context: Context, session: DriverSessionClient, stillCurrent: () -> Boolean) {
        if (!stillCurrent()) return
        val state = state(session)
        // tryLock makes a concurrent poll for the same state give up instead of waiting, so polls
        // never queue behind a slow fetch.
        if (!state.gate.tryLock()) return
        try {
            state.soundWarning = channelWarning(context)
            val generation = session.deviceGeneration()
            val actor = withContext(Dispatchers.IO) { session.confirmedActor() }
            // Stop if the caller, the state or the device generation changed meanwhile.
            if (!stillCurrent() || current !== state || generation != session.deviceGeneration()) return
            val offers = withContext(Dispatchers.IO) { session.fetchOffers(actor, generation) }
            // Apply the result only if nothing changed during the fetch.
            synchronized(DriverOfferDelivery) {
            if (!stillCurrent() || current !== state || generation != session.deviceGeneration()
                || session.verifiedActor() != actor) return
            // A new actor or device generation makes every offer count as new again and removes
            // the old notification. The first poll, with a null generation, also takes this path.
            if (state.actor != actor || state.generation == null || state.generation != generation) {
                state.announced.clear()
                state.withdrawn = false
                manager(context).cancel(ID)
            }
            state.actor = actor
            state.generation = generation
            // expires is in epoch seconds, so it is compared against fractional seconds.
            val live = offers.filter { it.expires > System.currentTimeMillis() / 1000.0 }
            state.pending = live
            state.receivedAt = SystemClock.elapsedRealtime()
            state.count = live.size
            // The keys combine id and revision: a revised offer "7:2" counts as unannounced even
            // if "7:1" was already shown.
            val currentRevisions = live.map { "${it.offerId}:${it.revision}" }.toSet()
            // With no live offers there is nothing to restore, so withdrawn is reset along with
            // the cancel.
            if (currentRevisions.isEmpty()) {
                state.withdrawn = false
                manager(context).cancel(ID)
                return
            }
            // For example, if announced is {"7:1"} and live is {"7:1","9:1"}, the notification
            // alerts; with only {"7:1"} it updates silently.
            val shouldAlert = currentRevisions.any { it !in state.announced }
            // One notification for all live offers; it times out at the earliest expiry, at most 30 s.
            val nextExpiryMs = (live.minOf { it.expires } * 1000 - System.currentTimeMillis())
                .toLong()
                .coerceIn(1L, 30_000L)
            if (show(context, live.size, shouldAlert, nextExpiryMs, state.withdrawn)) {
                state.withdrawn = false
                // Even a silent refresh records its revisions only after the notification really exists.
                state.announced.addAll(currentRevisions)
                // Keep the set bounded.
                if (state.announced.size > 1_000) {
                    // Only revisions that are still live are kept, so earlier offers that come
                    // back would alert again.
                    state.announced.retainAll(currentRevisions)
                }
            }
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
            throw error
        } catch (error: DriverWelcomeUnauthorized) {
            // An unauthorized session wipes all delivery state; the error then reaches the
            // observer, which reports the expiry.
            if (current === state) clear(session, context)
            throw error
        } catch (_: Exception) {
            // On any other failure the count is hidden and the notification is removed. withdrawn
            // remembers whether one was visible, so the next successful poll may post it again
            // even without an alert.
            synchronized(DriverOfferDelivery) {
                if (current === state) {
                    state.count = null
                    state.pending = emptyList()
                    state.receivedAt = 0L
                    state.withdrawn = state.withdrawn || manager(context).activeNotifications.any { it.id == ID }
                    manager(context).cancel(ID)
                }
            }
        } finally {
            // Reached only after tryLock succeeded, since the early return comes before the try.
            state.gate.unlock()
        }
    }

    /**
     * Observes the shared offer count while signed in and in the foreground: offers are polled
     * every 3 s, and a 1 s check drops the count once the last poll is older than 30 s, or
     * updates it as offers expire.
     */
    @Composable
    fun observe(
        session: DriverSessionClient,
        authenticated: Boolean,
        epoch: Int,
        expired: () -> Unit,
    ): DriverOfferSummary {
        val context = LocalContext.current.applicationContext
        // Keyed on epoch, so a new epoch asks state() again: it gets the same object while current
        // still matches, or a fresh one after clear.
        val state = remember(session, epoch) { state(session) }
        val onExpired by rememberUpdatedState(expired)
        val foreground = DriverAppVisibility.foreground
        // Signing out clears the state and notification at once, without waiting for the loops to
        // notice.
        DisposableEffect(authenticated, epoch) {
            if (!authenticated) clear(session, context)
            onDispose { }
        }
        LaunchedEffect(session, authenticated, epoch, foreground) {
            if (!authenticated || !foreground) return@LaunchedEffect
            while (true) {
                // Same lock as the poll's update of the state.
                synchronized(DriverOfferDelivery) {
                    // Skips only this tick; the loop keeps running until the effect is cancelled
                    // by a key change.
                    if (current !== state) return@synchronized
                    val ageMs = SystemClock.elapsedRealtime() - state.receivedAt
                    // A missing or stale poll hides the count. A negative age is treated as stale
                    // too.
                    if (state.receivedAt == 0L || ageMs < 0 || ageMs >= 30_000) {
                        state.count = null
                        state.withdrawn = state.withdrawn || manager(context).activeNotifications.any { it.id == ID }
                        manager(context).cancel(ID)
                    } else {
                        val nowSeconds = System.currentTimeMillis() / 1_000.0
                        // For example, three pending offers with one past its expiry give a count
                        // of 2. The notification is not reposted here; it is only cancelled once
                        // none are left.
                        state.count = state.pending.count { it.expires > nowSeconds }
                        if (state.count == 0) manager(context).cancel(ID)
                    }
                }
                delay(1_000)
            }
        }
        LaunchedEffect(session, authenticated, epoch, foreground) {
            if (!authenticated || !foreground) return@LaunchedEffect
            while (true) {
                // The lambda is evaluated during the poll, so leaving the foreground or losing the
                // state aborts a fetch that is already running.
                try { poll(context, session) { DriverAppVisibility.foreground && current === state } } catch (error: CancellationException) {
                    throw error
                } catch (_: DriverWelcomeUnauthorized) {
                    // rememberUpdatedState ensures the latest expired callback runs even though
                    // the effect was started earlier. The loop then ends until its keys change.
                    onExpired()
                    return@LaunchedEffect
                }
                delay(3_000)
            }
        }
        // Nothing is reported while signed out.
        return DriverOfferSummary(
            if (authenticated) state.count else null,
            if (authenticated) state.soundWarning else null,
        )
    }
}
