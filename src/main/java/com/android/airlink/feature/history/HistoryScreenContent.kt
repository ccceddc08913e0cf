/*
 * Draws the body of the transfer history screen from values handed in through the constructor.
 * With no records at all it shows an empty state; otherwise it shows a stats row, three filter
 * chips and a scrolling list of grouped records. The class keeps no state of its own: `filter` and
 * `showClearDialog` are `MutableState` holders owned by the caller, so writing them here
 * recomposes whoever reads them. `filteredRecords` and `grouped` are plain lists, so a filter
 * change only shows up once a new instance is built with lists for that filter. The clear-history
 * dialog is drawn over either state whenever `showClearDialog` is true.
 */
package com.android.airlink.feature.history

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.airlink.designsystem.components.AirLinkRadar
import com.android.airlink.designsystem.theme.GlassSurface
import com.android.airlink.designsystem.theme.TextPrimary
import com.android.airlink.designsystem.theme.TextSecondary
import com.android.airlink.domain.model.TransferRecord

/**
 * Only `records` is read through `State` inside `invoke`, so changes to it recompose this content
 * directly; the counts, byte total and lists are fixed values taken when the instance is built.
 */
internal class HistoryScreenContent(
    private val records: State<List<TransferRecord>>,
    private val sentCount: Int,
    private val receivedCount: Int,
    private val totalBytes: Long,
    private val filteredRecords: List<TransferRecord>,
    private val filter: MutableState<HistoryFilter>,
    private val grouped: List<Pair<String, List<TransferRecord>>>,
    private val context: Context,
    private val viewModel: HistoryViewModel,
    private val showClearDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues = innerPadding)
                    .padding(horizontal = 24.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // This tests the full record list, not `filteredRecords`. The full empty state
                // appears only when nothing has ever been recorded, while a filter with no matches
                // falls through to the message further down.
                if (records.value.isEmpty()) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The two-pulse radar animation runs a 3000 ms cycle around the icon. The
                        // icon has a null content description, so accessibility services skip it
                        // and the two texts below carry the meaning.
                        AirLinkRadar(
                            modifier = Modifier.size(100.dp),
                            pulseCount = 2,
                            animationDurationMs = 3000
                        ) {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = null,
                                tint = TextSecondary
                            )
                        }
                        Spacer(modifier = Modifier.height(24.dp))
                        Text(
                            text = "No transfers yet",
                            color = TextPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "Completed transfers will appear here",
                            color = TextSecondary,
                            fontSize = 14.sp
                        )
                    }
                } else {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Spacer(modifier = Modifier.height(12.dp))
                        HistoryStatsRow(
                            sentCount = sentCount,
                            receivedCount = receivedCount,
                            totalBytes = totalBytes
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // Each chip writes one enum value into the shared `filter` state.
                        // `selected` compares against the current value, so at most one of the
                        // three chips shows as selected at a time.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            HistoryFilterChip(
                                label = "All",
                                selected = filter.value == HistoryFilter.ALL,
                                onClick = { filter.value = HistoryFilter.ALL }
                            )
                            HistoryFilterChip(
                                label = "Sent",
                                selected = filter.value == HistoryFilter.SENT,
                                onClick = { filter.value = HistoryFilter.SENT }
                            )
                            HistoryFilterChip(
                                label = "Received",
                                selected = filter.value == HistoryFilter.RECEIVED,
                                onClick = { filter.value = HistoryFilter.RECEIVED }
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        if (filteredRecords.isEmpty()) {
                            // `weight(1f)` gives this box all the height left in the Column below
                            // the chips, so the message is centred in that space rather than at
                            // the top.
                            Box(
                                modifier = Modifier.fillMaxWidth().weight(1f),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "No transfers in this category",
                                    color = TextSecondary,
                                    fontSize = 14.sp
                                )
                            }
                        } else {
                            // Header and record items share one key space in this LazyColumn, so
                            // keys must be unique across the whole list. Group labels must differ
                            // from each other, and no record id may equal a `header_` key.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(vertical = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Running index across all groups, counted as the list is built,
                                // so a row keeps its position however often it is composed
                                var itemIndex = 0
                                grouped.forEach { group ->
                                    item(key = "header_${group.first}") {
                                        HistoryGroupHeader(label = group.first)
                                    }
                                    // The start offset is copied into a `val` because the
                                    // `itemsIndexed` lambda runs later, during composition. By
                                    // then the captured `var` would already hold the total for
                                    // every group, and every row would get the same index. For
                                    // example, with groups of 3 and 2 records, the first group
                                    // starts at 0 and gets indices 0 to 2, `itemIndex` becomes 3,
                                    // and the second group gets 3 and 4.
                                    val groupStart = itemIndex
                                    itemIndex += group.second.size
                                    itemsIndexed(
                                        group.second,
                                        key = { _, record -> record.id }
                                    ) { i, record ->
                                        HistoryItemContent(
                                            record = record,
                                            index = groupStart + i,
                                            context,
                                            viewModel
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // The dialog sits after the if/else inside the Box, so it can appear over the
                // empty state as well as over the list.
                if (showClearDialog.value) {
                    // Tapping outside the dialog and pressing Cancel only hide it; neither touches
                    // the records.
                    AlertDialog(
                        onDismissRequest = { showClearDialog.value = false },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    viewModel.clearHistory()
                                    showClearDialog.value = false
                                }
                            ) {
                                Text(text = "Clear")
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { showClearDialog.value = false }) {
                                Text(text = "Cancel")
                            }
                        },
                        title = { Text(text = "Clear history") },
                        text = { Text(text = "All transfer records will be removed.") },
                        containerColor = GlassSurface
                    )
                }
            }

    }
}
