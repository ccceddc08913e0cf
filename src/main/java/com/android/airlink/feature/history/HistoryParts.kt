/*
 * Building blocks of the transfer history screen. groupByDay turns a flat record list into
 * sections labelled by day, and formatBytes renders sizes in binary units. The composables draw
 * the stats row, the filter chips, the section headers and one card per record. Tapping a card
 * hands the record's storage path to a system viewer through openRecord. The bin button sends the
 * record id back to HistoryViewModel, so nothing in this file keeps state.
 */
package com.android.airlink.feature.history

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.airlink.designsystem.components.GlassCard
import com.android.airlink.designsystem.theme.AccentCyan
import com.android.airlink.designsystem.theme.AccentPurple
import com.android.airlink.designsystem.theme.GlassSurface
import com.android.airlink.designsystem.theme.TextPrimary
import com.android.airlink.designsystem.theme.TextSecondary
import com.android.airlink.domain.model.TransferDirection
import com.android.airlink.domain.model.TransferRecord
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Groups records under one label per calendar day, newest day and newest record first. */
internal fun groupByDay(records: List<TransferRecord>, now: Long = System.currentTimeMillis()): List<Pair<String, List<TransferRecord>>> {
    // One Calendar in the default time zone, reused by dayOf for every record, so day boundaries
    // fall at the device's local midnight.
    val calendar = Calendar.getInstance()
    // Truncates a timestamp to local midnight of its day, so every record from the same calendar
    // day maps to the same key.
    fun dayOf(time: Long): Long {
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }
    val today = dayOf(now)
    // Steps back one calendar day from today's midnight rather than subtracting 24 hours, so a 23-
    // or 25-hour daylight-saving day still lands on the previous midnight.
    calendar.timeInMillis = today
    calendar.add(Calendar.DAY_OF_YEAR, -1)
    val yesterday = calendar.timeInMillis
    val dateFormat = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
    // Sorting before groupBy matters: groupBy keeps keys in first-seen order, so days come out
    // newest first and each day's list stays in descending order. An empty input gives an empty
    // list.
    return records.sortedByDescending { it.timestamp }.groupBy { dayOf(it.timestamp) }.map { (day, dayRecords) ->
        val label = when (day) {
            // With now at 15:00 on the 10th, a record from 09:00 on the 10th is labelled Today,
            // one from 23:00 on the 9th is labelled Yesterday, and one from the 8th gets the
            // formatted date.
            today -> "Today"
            yesterday -> "Yesterday"
            else -> dateFormat.format(Date(day))
        }
        label to dayRecords
    }
}

/**
 * Binary units with one decimal: 1023 gives "1023 B" and 1536 gives "1.5 KB". Negative sizes fall
 * into the bytes branch. format uses the default locale, so the decimal separator can be a comma.
 */
internal fun formatBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
}

@Composable
internal fun HistoryStatsRow(sentCount: Int, receivedCount: Int, totalBytes: Long) {
    // Three equal-weight cards, each taking a third of the width left after the two 12 dp gaps.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each pair is value to label; the total goes through formatBytes, so 5,242,880 bytes
        // shows as 5.0 MB.
        listOf("$sentCount" to "Sent", "$receivedCount" to "Received", formatBytes(totalBytes) to "Total").forEach { (value, label) ->
            GlassCard(Modifier.weight(1f), shape = RoundedCornerShape(16.dp)) {
                Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(value, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(label, color = TextSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * The fill switches to the accent colour when selected. RoundedCornerShape(50) means 50 percent
 * corners, which gives a full pill.
 */
@Composable
internal fun HistoryFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    GlassCard(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = if (selected) AccentPurple else GlassSurface,
    ) {
        Text(label, color = TextPrimary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
    }
}

@Composable
internal fun HistoryGroupHeader(label: String) {
    Text(label, color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** One record; tapping it opens the stored file, the bin deletes the record. */
@Composable
internal fun HistoryItemContent(record: TransferRecord, index: Int, context: Context, viewModel: HistoryViewModel) {
    // The direction picks the icon, the tint, the description and the "to" or "from" wording
    // below.
    val sent = record.direction == TransferDirection.SENT
    GlassCard(
        modifier = Modifier.fillMaxWidth().clickable { openRecord(context, record) },
        shape = RoundedCornerShape(16.dp),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (sent) Icons.Default.Upload else Icons.Default.Download,
                contentDescription = if (sent) "Sent" else "Received",
                tint = if (sent) AccentPurple else AccentCyan,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(record.fileName, color = TextPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle shows size, peer name and only the time of day; the day itself
                // comes from the group header above the card.
                Text(
                    "${formatBytes(record.fileSize)} · ${if (sent) "to" else "from"} ${record.deviceName} · " +
                        DateUtils.formatDateTime(context, record.timestamp, DateUtils.FORMAT_SHOW_TIME),
                    color = TextSecondary,
                    fontSize = 12.sp,
                )
            }
            // Deletes by record id through the view model, with no confirmation step in this code.
            IconButton(onClick = { viewModel.deleteRecord(record.id) }) {
                // The position, counted from 1, gives each bin button a distinct description for
                // accessibility services.
                Icon(Icons.Default.Delete, contentDescription = "Delete ${index + 1}", tint = TextSecondary)
            }
        }
    }
}

/**
 * Opens storagePath as a URI with a read grant; any exception, for example when no app handles the
 * file, is swallowed and the tap does nothing.
 */
private fun openRecord(context: Context, record: TransferRecord) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(record.storagePath))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    } catch (_: Exception) {
        // No viewer for this file.
    }
}
