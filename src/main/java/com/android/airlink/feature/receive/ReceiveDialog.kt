/*
 * Shows the incoming-transfer dialog and picks its content from the status of the job that
 * ReceiveViewModel.activeReceive currently exposes. The dialog appears whenever that flow holds a
 * job and disappears when it is null. Accept, decline and dismiss actions go back to the view
 * model by job id. The view model then emits an updated job, and the dialog crossfades to the
 * panel for the new status. When a job reaches SUCCESS, the dialog opens the received file
 * directly if there is exactly one content URI, and the system Downloads screen otherwise.
 */
package com.android.airlink.feature.receive

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.android.airlink.designsystem.components.GlassButton
import com.android.airlink.designsystem.components.GlassCard
import com.android.airlink.designsystem.theme.AccentBlue
import com.android.airlink.designsystem.theme.AccentCyan
import com.android.airlink.designsystem.theme.AccentPink
import com.android.airlink.designsystem.theme.AccentPurple
import com.android.airlink.designsystem.theme.GlassBorder
import com.android.airlink.designsystem.theme.GlassSurface
import com.android.airlink.designsystem.theme.TextPrimary
import com.android.airlink.designsystem.theme.TextSecondary
import com.android.airlink.domain.model.TransferJob
import com.android.airlink.domain.model.TransferStatus

@Composable
fun ReceiveDialog(viewModel: ReceiveViewModel) {
    // Collecting as state recomposes the dialog each time the view model emits a new job or clears
    // it.
    val activeJob by viewModel.activeReceive.collectAsState()

    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current

    // A null job means nothing is pending, so the composable emits no dialog at all.
    val job = activeJob ?: return

    // Auto-open the received files once the transfer completes.
    LaunchedEffect(job.id, job.status) {
        // The effect is keyed on both id and status, so it fires once when a job turns SUCCESS.
        // Recompositions that leave the status unchanged do not reopen the files. A later job that
        // also succeeds fires it again.
        if (job.status == TransferStatus.SUCCESS) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            openReceivedFiles(context, job)
        }
    }

    // The receive dialogue is deliberately NOT cancellable by outside-tap or back while
    // bytes are in flight — an incoming transfer shouldn't be dismissed by accident
    // mid-stream. Before the user accepts, dismissing rejects the request; once the
    // transfer is over, dismissing just clears the result.
    val onDismiss: () -> Unit = remember(job, viewModel) {
        {
            // The lambda is remembered with the job as a key, so the status it branches on is the
            // one from the latest emitted job.
            when (job.status) {
                TransferStatus.WAITING_FOR_ACCEPT -> viewModel.rejectTransfer(job.id)
                TransferStatus.TRANSFERRING -> Unit
                else -> viewModel.dismiss(job.id)
            }
        }
    }
    // Only TRANSFERRING blocks back and outside taps. The onDismiss branch for that status also
    // does nothing, so a dismiss request from any other path is ignored as well.
    val cancellable = job.status != TransferStatus.TRANSFERRING

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = cancellable,
            dismissOnClickOutside = cancellable
        )
    ) {
        GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(8.dp),
            shape = RoundedCornerShape(32.dp),
            color = Color(0xB30B0F19)
        ) {
            // The content lambda switches on targetStatus but reads job from the enclosing scope.
            // During the 300 ms fade, both the outgoing and incoming panels therefore show the
            // latest job's fields.
            Crossfade(
                targetState = job.status,
                animationSpec = tween(durationMillis = 300),
                label = "ReceiveDialogContent"
            ) { targetStatus ->
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Any status not listed here gets an empty 200 dp box so the card keeps a
                    // visible height.
                    when (targetStatus) {
                        TransferStatus.WAITING_FOR_ACCEPT -> AcceptContent(job, viewModel)
                        TransferStatus.TRANSFERRING -> ProgressContent(job)
                        TransferStatus.SUCCESS -> SuccessContent(job, context) { viewModel.dismiss(job.id) }
                        TransferStatus.FAILED -> FailedContent(job) { viewModel.dismiss(job.id) }
                        else -> Box(Modifier.fillMaxSize().height(200.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun AcceptContent(job: TransferJob, viewModel: ReceiveViewModel) {
    Box(
        modifier = Modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(Brush.verticalGradient(listOf(AccentPurple, AccentBlue))),
        contentAlignment = Alignment.Center
    ) {
        Icon(Icons.Default.Share, contentDescription = "Incoming", modifier = Modifier.size(36.dp), tint = TextPrimary)
    }

    Spacer(Modifier.height(20.dp))

    Text(
        text = "${job.device.name} wants to share",
        color = TextPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(Modifier.height(16.dp))

    HorizontalDivider(thickness = 1.dp, color = GlassBorder)

    Spacer(Modifier.height(16.dp))

    // The label singularises only for exactly one. For example, 1 gives "1 file (2.0 MB)" and 0 or
    // 3 give "0 files" or "3 files".
    val fileCount = job.fileNames.size
    Text(
        text = "$fileCount file${if (fileCount == 1) "" else "s"} (${formatSize(job.totalSizeBytes)})",
        color = TextPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )

    Spacer(Modifier.height(6.dp))

    // The joined names are cut at 60 characters. For example, a 75-character list shows its first
    // 60 characters followed by an ellipsis, and a 40-character list is shown whole.
    val namePreview = job.fileNames.joinToString(", ").let { s ->
        if (s.length > 60) s.take(60) + "…" else s
    }
    Text(
        text = namePreview,
        color = TextSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )

    Spacer(Modifier.height(32.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Decline calls the same rejectTransfer as dismissing the dialog while waiting for
        // acceptance.
        Button(
            onClick = { viewModel.rejectTransfer(job.id) },
            modifier = Modifier.weight(1f).height(54.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0x33FFFFFF), contentColor = TextPrimary)
        ) {
            Text("Decline", fontWeight = FontWeight.SemiBold)
        }
        Box(modifier = Modifier.weight(1f)) {
            GlassButton(
                text = "Accept",
                onClick = { viewModel.acceptTransfer(job.id) },
                modifier = Modifier.fillMaxWidth().height(54.dp)
            )
        }
    }
}

@Composable
private fun ProgressContent(job: TransferJob) {
    // The target is clamped to 0..1 so the arc never sweeps past a full circle or backwards. The
    // animation smooths the jumps between progress updates.
    val animatedProgress by animateFloatAsState(
        targetValue = job.progress.coerceIn(0f, 1f),
        label = "ReceiveProgress"
    )

    Text(
        text = "Receiving from ${job.device.name}",
        color = TextPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(Modifier.height(28.dp))

    Box(modifier = Modifier.size(160.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val strokeWidth = 12.dp.toPx()
            // The stroke is centred on the radius, so half its width lies on each side. For
            // example, in the 160 dp box with a 12 dp stroke, the radius is 74 dp and the outer
            // edge lands exactly at 80 dp, inside the canvas.
            val radius = (size.minDimension - strokeWidth) / 2f

            drawCircle(
                color = GlassSurface,
                radius = radius,
                style = Stroke(strokeWidth)
            )

            // The colour list starts and ends with the same colour, so the point where the sweep
            // wraps round has no hard edge.
            val gradient = Brush.sweepGradient(
                listOf(AccentPurple, AccentCyan, AccentPurple)
            )
            // For example, animated progress 0.25 gives a 90° arc.
            val sweepAngle = animatedProgress * 360f

            // A start angle of -90° begins the arc at twelve o'clock, and positive sweeps run
            // clockwise. topLeft centres the arc's square bounds in the canvas.
            drawArc(
                brush = gradient,
                startAngle = -90f,
                sweepAngle = sweepAngle,
                useCenter = false,
                topLeft = Offset((size.width - radius * 2) / 2, (size.height - radius * 2) / 2),
                size = Size(radius * 2, radius * 2),
                style = Stroke(strokeWidth, cap = StrokeCap.Round)
            )
        }

        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(Brush.verticalGradient(listOf(AccentPurple, AccentBlue))),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Person, contentDescription = "Sender", modifier = Modifier.size(48.dp), tint = TextPrimary)
        }
    }

    Spacer(Modifier.height(24.dp))

    // The percentage uses the raw, unanimated and unclamped progress, and toInt truncates. For
    // example, 0.457 shows "45%".
    Text(
        text = "${(job.progress * 100).toInt()}%",
        color = TextPrimary,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold
    )

    Text(
        text = formatSpeed(job.speedBytesPerSecond),
        color = TextSecondary,
        fontSize = 14.sp
    )
}

@Composable
private fun SuccessContent(job: TransferJob, context: Context, onDone: () -> Unit) {
    // The icon starts at scale 0. Setting shown after the first composition makes the underdamped
    // spring pop it up to 1 with a bounce.
    var shown by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "ReceiveSuccessPop"
    )
    LaunchedEffect(Unit) { shown = true }

    Icon(
        imageVector = Icons.Default.CheckCircle,
        contentDescription = "Received",
        modifier = Modifier.size(104.dp).scale(scale),
        tint = AccentPurple
    )

    Spacer(Modifier.height(20.dp))

    val count = job.fileNames.size
    Text(
        text = "Received $count file${if (count == 1) "" else "s"}",
        color = TextPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )

    Spacer(Modifier.height(8.dp))

    Text(
        text = "Saved to Downloads",
        color = TextSecondary,
        fontSize = 14.sp
    )

    Spacer(Modifier.height(32.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = onDone,
            modifier = Modifier.weight(1f).height(54.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0x33FFFFFF), contentColor = TextPrimary)
        ) {
            Text("Done", fontWeight = FontWeight.SemiBold)
        }
        Box(modifier = Modifier.weight(1f)) {
            // Open runs the same routine the auto-open effect uses, so the user can reopen after
            // dismissing the viewer.
            GlassButton(
                text = "Open",
                onClick = { openReceivedFiles(context, job) },
                modifier = Modifier.fillMaxWidth().height(54.dp)
            )
        }
    }
}

@Composable
private fun FailedContent(job: TransferJob, onDismiss: () -> Unit) {
    Icon(
        imageVector = Icons.Default.Warning,
        contentDescription = "Failed",
        modifier = Modifier.size(80.dp),
        tint = AccentPink
    )

    Spacer(Modifier.height(20.dp))

    Text(
        text = "Receive Failed",
        color = TextPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )

    Spacer(Modifier.height(8.dp))

    // A null error falls back to a generic interruption message.
    Text(
        text = job.error ?: "The connection was interrupted",
        color = AccentPink,
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )

    Spacer(Modifier.height(32.dp))

    GlassButton(
        text = "Close",
        onClick = onDismiss,
        modifier = Modifier.fillMaxWidth().height(54.dp)
    )
}

private fun openReceivedFiles(context: Context, job: TransferJob) {
    // Entries that fail to parse are dropped rather than aborting the whole open.
    val uris = job.receivedUris.mapNotNull { runCatching { Uri.parse(it) }.getOrNull() }
    // singleOrNull is null for zero entries and also for two or more. Multi-file receives
    // therefore always go to Downloads.
    val single = uris.singleOrNull()
    if (single != null && single.scheme == "content") {
        try {
            // If the resolver reports no MIME type, the wildcard lets any viewer offer to handle
            // the file.
            val type = context.contentResolver.getType(single) ?: "*/*"
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(single, type)
                // NEW_TASK is needed because the context may not be an Activity. The read grant
                // lets the chosen viewer read the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            // Returning here keeps the Downloads screen from also opening after a successful
            // launch.
            return
        } catch (e: Exception) {
            // Fall through to the Downloads view.
        }
    }
    // This point is reached for multiple files, non-content schemes, or when no activity can view
    // the single file.
    openDownloads(context)
}

private fun openDownloads(context: Context) {
    try {
        // ACTION_VIEW_DOWNLOADS opens the system Downloads screen, where this dialog reports
        // received files are saved.
        context.startActivity(
            Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Exception) {
        // No Downloads app — nothing to open.
    }
}

private fun formatSpeed(bytesPerSec: Double): String {
    // Always reports in MB/s with one decimal. For example, 2,621,440 bytes/s gives "2.5 MB/s",
    // and slow links show "0.0 MB/s".
    val mb = bytesPerSec / (1024.0 * 1024.0)
    return "%.1f MB/s".format(mb)
}

private fun formatSize(bytes: Long): String {
    // Values under 1024, including zero and negatives, are printed as plain bytes, which also
    // keeps log away from zero and negative input.
    if (bytes < 1024) return "$bytes B"
    // The exponent is the integer part of log base 1024. For example, 1536 bytes gives log ≈ 1.06,
    // so exp is 1, the prefix is K and the result is "1.5 KB". Similarly, 5,000,000 gives exp 2
    // and "4.8 MB".
    val exp = (Math.log(bytes.toDouble()) / Math.log(1024.0)).toInt()
    // exp is at least 1 here, so the index starts at K. Even Long.MAX_VALUE only reaches exp 6,
    // which is E, the last letter.
    val pre = "KMGTPE"[exp - 1]
    return "%.1f %sB".format(bytes / Math.pow(1024.0, exp.toDouble()), pre)
}
