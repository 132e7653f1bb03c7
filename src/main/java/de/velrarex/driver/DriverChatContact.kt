package de.velrarex.driver

data class DriverChatContact(val id: String, val label: String)
