package de.velrarex.driver

/** Arten von Auftragsnachweisen. */
enum class Nachweisart { LADUNGSSICHERUNG, ZUSTELLFOTO, EMPFAENGERUNTERSCHRIFT }
