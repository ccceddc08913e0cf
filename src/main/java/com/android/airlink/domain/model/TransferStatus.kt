/*
 * Enumerates transfer states stored as status by TransferJob and TransferRecord.
 */
package com.android.airlink.domain.model

enum class TransferStatus {
    PENDING,
    PREPARING,
    WAITING_FOR_ACCEPT,
    ACCEPTED,
    REJECTED,
    TRANSFERRING,
    SUCCESS,
    FAILED,
    CANCELLED,
    PAUSED
}
