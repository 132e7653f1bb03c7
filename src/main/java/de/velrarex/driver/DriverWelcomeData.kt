/*
 * Holds the start-overview values. A null counter means the server sent none.
 */
package de.velrarex.driver

data class DriverWelcomeData(
    val firstName: String?,
    val loadedTours: Int?,
    val unreadMessages: Int?,
    val unreadEmails: Int?,
    val newOrders: Int?,
    val partial: Boolean
)
