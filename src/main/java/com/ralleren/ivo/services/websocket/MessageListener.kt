/*
 * Callbacks that WebSocketManager uses to pass received text and connection-state changes to its
 * owner.
 */
package com.ralleren.ivo.services.websocket

interface MessageListener {
    fun onMessage(text: String)
    fun onClose()
    fun onConnectSuccess()
    fun onConnectFailed()
}
