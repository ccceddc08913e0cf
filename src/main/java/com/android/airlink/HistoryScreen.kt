/*
 * Filters the history records held by HistoryViewModel and passes the results, the summary numbers
 * and the screen's state holders to HistoryScreenContent. The filter and the clear-dialog flag
 * live here in remembered state; the top bar only raises that flag, and the same state object goes
 * to the content.
 */
package com.android.airlink

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.android.airlink.designsystem.components.GlassBackBar
import com.android.airlink.designsystem.theme.TextPrimary
import com.android.airlink.domain.model.TransferDirection
import com.android.airlink.feature.history.HistoryFilter
import com.android.airlink.feature.history.HistoryScreenContent
import com.android.airlink.feature.history.HistoryViewModel
import com.android.airlink.feature.history.groupByDay

@Composable
fun historyScreen(navController: NavController) {
    val viewModel = hiltViewModel<HistoryViewModel>()
    val records = viewModel.historyRecords.collectAsState()
    // Both are plain remember, so they reset to ALL and false whenever this screen leaves
    // composition.
    val filter = remember { mutableStateOf(HistoryFilter.ALL) }
    val showClearDialog = remember { mutableStateOf(false) }
    val all = records.value
    // Only the list and its day groups follow the filter, while the counts and total bytes are
    // computed from all records. For example, with 3 sent and 2 received records and SENT chosen,
    // the list has 3 items and the header still shows 3 and 2.
    val filtered = when (filter.value) {
        HistoryFilter.ALL -> all
        HistoryFilter.SENT -> all.filter { it.direction == TransferDirection.SENT }
        HistoryFilter.RECEIVED -> all.filter { it.direction == TransferDirection.RECEIVED }
    }
    // The content object is rebuilt on every recomposition and then invoked with the scaffold's
    // inner padding.
    val content = HistoryScreenContent(
        records = records,
        sentCount = all.count { it.direction == TransferDirection.SENT },
        receivedCount = all.count { it.direction == TransferDirection.RECEIVED },
        totalBytes = all.sumOf { it.fileSize },
        filteredRecords = filtered,
        filter = filter,
        grouped = groupByDay(filtered),
        context = LocalContext.current,
        viewModel = viewModel,
        showClearDialog = showClearDialog,
    )
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            GlassBackBar("History", onBack = { navController.popBackStack() }) {
                IconButton(onClick = { showClearDialog.value = true }) {
                    Icon(Icons.Default.DeleteSweep, contentDescription = "Clear history", tint = TextPrimary)
                }
            }
        },
    ) { innerPadding -> content(innerPadding) }
}
