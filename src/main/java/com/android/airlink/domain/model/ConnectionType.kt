/*
 * The transport a peer was found over; peers from a QR code get UNKNOWN.
 */
package com.android.airlink.domain.model

enum class ConnectionType { BLE, UNKNOWN }
