/*
 * Whether a history record's file left this device or arrived here.
 */
package com.android.airlink.domain.model

enum class TransferDirection { SENT, RECEIVED }
