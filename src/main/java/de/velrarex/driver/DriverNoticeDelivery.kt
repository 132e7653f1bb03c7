package de.velrarex.driver

internal object DriverNoticeDelivery {
    /**
     * Posts one notification for the open notices. It alerts only for a notice revision not yet
     * announced; revisions count as announced only after the notification was posted.
     */
    fun apply(inbox: DriverNoticeInbox, announced: MutableSet<String>, notifier: DriverAlertNotifier) {
        val keys = inbox.notices.map(DriverNotice::key)
        if (keys.isEmpty() && !inbox.partial) {
            notifier.clear()
            return
        }
        if (notifier.show(keys.size, inbox.partial, alert = keys.any { it !in announced })) announced.addAll(keys)
    }

    fun status(inbox: DriverNoticeInbox): String = when {
        inbox.partial -> "Ein Teil der Hinweise ist derzeit nicht bestätigt. Bitte App öffnen."
        inbox.notices.isEmpty() -> "Betriebshinweise aktiviert. Keine offenen Hinweise."
        inbox.notices.size == 1 -> "1 offener Hinweis. Bitte in der App bestätigen."
        else -> "${inbox.notices.size} offene Hinweise. Bitte in der App bestätigen."
    }
}
