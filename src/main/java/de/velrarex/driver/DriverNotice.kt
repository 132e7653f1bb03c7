package de.velrarex.driver

/**
 * One notice or document deadline that waits for the driver's confirmation; due is an ISO
 * date-time or null.
 */
data class DriverNotice(val id: String, val revision: Int, val title: String, val text: String, val due: String?) {
    val key: String get() = "$id:$revision"
}

/**
 * partial is set by the server when part of the notices could not be read.
 */
data class DriverNoticeInbox(val notices: List<DriverNotice>, val partial: Boolean) {
    companion object {
        fun parse(body: String): DriverNoticeInbox {
            val data = TourDetailParser.data(body)
            val rows = data.getJSONArray("notices")
            require(rows.length() <= 100)
            val notices = (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                val revision = row.get("revision")
                require(revision is Int && revision > 0)
                DriverNotice(
                    DriverMessagesParser.identifier(row.getString("notice_id")), revision,
                    row.getString("title"), row.getString("text"),
                    if (row.isNull("due")) null else row.getString("due"),
                )
            }
            require(notices.map(DriverNotice::id).distinct().size == notices.size)
            return DriverNoticeInbox(notices, data.getBoolean("partial"))
        }
    }
}
