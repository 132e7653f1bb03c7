package de.velrarex.driver

/** Geräteantwort, die nicht bestätigt wurde. */
class DriverDeviceReplyUnconfirmed : IllegalStateException(
    "Geräteantwort nicht bestätigt. Den ursprünglichen Vorgang abgleichen; nicht erneut anlegen.",
)
