/*
 * Lists the stages a connection stream may report, including handshake and failure.
 */
package com.android.airlink.domain.repository

enum class ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED, HANDSHAKING, SECURE_CONNECTED, FAILED
}
