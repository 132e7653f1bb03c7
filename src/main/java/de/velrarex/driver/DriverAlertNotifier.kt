/*
 * Manages one app notification with the fixed id 2401 on a high-importance channel that is created
 * once, with sound and vibration, if it does not exist yet. available() checks the app-wide
 * switch, the runtime permission and whether the channel is blocked, and show() posts only when
 * that check passes. With alert off, show() only refreshes a notification that is already visible
 * and never posts a new one. Every posted notification has a generic public version for the lock
 * screen and opens MainActivity when tapped.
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

internal class DriverAlertNotifier(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    init {
        // Android keeps a channel's sound and importance once it is created, so it is only built
        // when missing and user changes are not overwritten.
        if (manager.getNotificationChannel("driver_notices_v1") == null) {
            val channel = NotificationChannel(
                "driver_notices_v1",
                "Mitteilungen und Fristen",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Betriebshinweise mit Ton; Inhalte bleiben auf dem Sperrbildschirm verborgen"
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
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * A missing channel counts as default importance and therefore as available, and only a
     * channel set to IMPORTANCE_NONE by the user blocks posting.
     */
    fun available(): Boolean {
        if (!manager.areNotificationsEnabled()) return false
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) return false
        return (manager.getNotificationChannel("driver_notices_v1")?.importance ?: NotificationManager.IMPORTANCE_DEFAULT) !=
            NotificationManager.IMPORTANCE_NONE
    }

    fun clear() {
        manager.cancel(2401)
    }

    /**
     * Because alert is false, this only turns a visible notification into the "unconfirmed" state
     * and never posts a new one.
     */
    fun uncertainExisting() {
        show(count = 0, partial = true, alert = false)
    }

    /**
     * Returns true only when notify succeeded; for example, show(3) gives "Hinweise verfügbar"
     * with number 3, while show(3, partial = true) keeps that title but shows the partial text and
     * number 0.
     */
    fun show(count: Int, partial: Boolean = false, alert: Boolean = true): Boolean {
        if (!available()) return false
        // Ohne Alarm nur eine bereits sichtbare Meldung aktualisieren
        if (
            !alert &&
            manager.activeNotifications.none { it.id == 2401 }
        ) return false
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 2401 with FLAG_UPDATE_CURRENT keeps one PendingIntent that is replaced on
        // each post, not a new one each time.
        val pending = PendingIntent.getActivity(
            context,
            2401,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Shown instead of the full notification on a secure lock screen because of
        // VISIBILITY_PRIVATE, so no content details leak there.
        val public = Notification.Builder(context, "driver_notices_v1")
            .setSmallIcon(R.drawable.notification_status)
            .setContentTitle("Fahrdienst")
            .setContentText("Neuer Hinweis")
            .build()
        val notification = Notification.Builder(context, "driver_notices_v1")
            .setSmallIcon(R.drawable.notification_status)
            .setContentTitle(
                if (partial && count == 0) "Fahrdienst: Hinweisstand unbestätigt"
                else "Fahrdienst: Hinweise verfügbar",
            )
            .setContentText(
                if (partial) "Ein Teil der Hinweise ist derzeit nicht bestätigt. Bitte App öffnen."
                else "Bitte Mitteilungen und Fristen in der App prüfen.",
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(!alert)
            .setNumber(if (partial) 0 else count)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .build()
        return try {
            manager.notify(2401, notification)
            true
        } catch (_: SecurityException) {
            clear()
            false
        }
    }
}
