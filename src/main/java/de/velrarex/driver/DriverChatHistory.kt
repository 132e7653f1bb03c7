package de.velrarex.driver

/**
 * One slice of a conversation: oldest/newest are the cursors of its first and last item, latest the
 * newest sequence of the whole conversation (null when it is empty), older/newer tell whether more
 * lies beyond the slice.
 */
data class DriverChatHistory(
    val items: List<DriverMessage>,
    val oldest: Long?,
    val newest: Long?,
    val latest: Long?,
    val older: Boolean,
    val newer: Boolean,
)
