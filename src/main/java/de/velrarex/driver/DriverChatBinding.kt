/*
 * Pairs an actor with its owning session client and generation.
 */
package de.velrarex.driver

class DriverChatBinding(
    val actor: String,
    internal val owner: DriverSessionClient,
    internal val generation: Long,
)
