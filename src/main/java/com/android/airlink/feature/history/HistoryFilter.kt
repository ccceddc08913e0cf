/*
 * Enumerates the history views: every transfer, only sent, or only received.
 */
package com.android.airlink.feature.history

enum class HistoryFilter { ALL, SENT, RECEIVED }
