/*
 * Drives the send screen from TransferViewModel state. On entry it arms sending toward a chosen
 * device or toward any contact, then shows the bump prompts until a job exists and the job's
 * status after that. The peer orb and the local orb report their centres through layout callbacks,
 * and those centres feed the bridge and particle effects. The status decides the lower half:
 * finished states offer Done, every other state with a job offers Cancel, and only TRANSFERRING
 * shows progress.
 */
package com.android.airlink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.android.airlink.designsystem.components.EnergyBridge
import com.android.airlink.designsystem.components.GlassBackBar
import com.android.airlink.designsystem.components.GlassButton
import com.android.airlink.designsystem.components.ParticleSystem
import com.android.airlink.designsystem.components.ProximityOrb
import com.android.airlink.designsystem.theme.AccentPink
import com.android.airlink.designsystem.theme.TextPrimary
import com.android.airlink.designsystem.theme.TextSecondary
import com.android.airlink.domain.model.Device
import com.android.airlink.domain.model.TransferJob
import com.android.airlink.domain.model.TransferStatus
import com.android.airlink.feature.transfer.TransferViewModel

/**
 * Arms bump-to-send on entry (towards [pendingDevice], or whoever is closest), then follows the
 * resulting transfer job until it finishes.
 */
@Composable
fun transferScreen(navController: NavController, pendingDevice: Device?, pendingUris: List<String>) {
    val viewModel = hiltViewModel<TransferViewModel>()
    val job by viewModel.currentJob.collectAsState()
    val awaitingBump by viewModel.awaitingBump.collectAsState()
    val awaitingContact by viewModel.awaitingContact.collectAsState()
    val rssi by viewModel.targetRssi.collectAsState()
    val targetName by viewModel.targetDeviceName.collectAsState()
    val bumpMissed by viewModel.bumpMissed.collectAsState()
    val bumpTriggered by viewModel.bumpTriggered.collectAsState()
    val haptic = LocalHapticFeedback.current

    // Keyed on Unit, so arming happens once per entry into composition and not on each
    // recomposition; with no pending device it falls back to armContactToSend.
    LaunchedEffect(Unit) {
        if (pendingDevice != null) viewModel.armBumpToSend(pendingDevice, pendingUris)
        else viewModel.armContactToSend(pendingUris)
    }
    // Restarts whenever bumpTriggered changes; when it is true, the effect vibrates once and calls
    // consumeBumpTrigger to hand the trigger back to the view model.
    LaunchedEffect(bumpTriggered) {
        if (bumpTriggered) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            viewModel.consumeBumpTrigger()
        }
    }

    // Copied to a local val so the null check below smart-casts it, because a delegated property
    // can't be smart-cast.
    val current = job
    val status = current?.status
    // A null job gives a null status, so finished and flowing are both false while waiting.
    val finished = status == TransferStatus.SUCCESS || status == TransferStatus.FAILED ||
        status == TransferStatus.REJECTED || status == TransferStatus.CANCELLED
    val flowing = status == TransferStatus.TRANSFERRING

    Scaffold(
        containerColor = Color.Transparent,
        topBar = { GlassBackBar("Send", onBack = { navController.popBackStack() }) },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Peer orb on top, ours at the bottom; the bridge and particles run between their
            // centres once both are laid out.
            var localCenter by remember { mutableStateOf(Offset.Zero) }
            var peerCenter by remember { mutableStateOf(Offset.Zero) }
            // Maps signal strength to pulse rate: a null reading counts as -90 and gives 1.0, -60
            // gives 4.0, -95 gives 0.5, and anything weaker is held at the 0.5 floor.
            val pulseSpeed = (((rssi ?: -90) + 100) / 10f).coerceAtLeast(0.5f)
            // weight(1f) gives the orb area all the height that the texts and buttons below leave
            // free.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                EnergyBridge(localCenter, peerCenter, isTransferring = flowing)
                ParticleSystem(
                    isErupting = status == TransferStatus.SUCCESS,
                    isFlowing = flowing,
                    startPoint = localCenter,
                    endPoint = peerCenter,
                )
                // The peer orb pulses while searching and during a transfer; the local orb pulses
                // only during a transfer, at a fixed speed.
                ProximityOrb(
                    isLocal = false,
                    isPulsing = current == null || flowing,
                    pulseSpeed = pulseSpeed,
                    modifier = Modifier.align(Alignment.TopCenter).onGloballyPositioned { peerCenter = it.boundsInParent().center },
                )
                ProximityOrb(
                    isLocal = true,
                    isPulsing = flowing,
                    pulseSpeed = 2f,
                    modifier = Modifier.align(Alignment.BottomCenter).onGloballyPositioned { localCenter = it.boundsInParent().center },
                )
            }

            // With no job yet, the screen shows the target name or a searching text, the live
            // signal, a warning after a missed bump, and a manual Send now while either bump or
            // contact mode is armed.
            if (current == null) {
                Text(
                    targetName ?: "Looking for a nearby device…",
                    color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                )
                Text(rssi?.let { "Signal $it dBm" } ?: "No signal yet", color = TextSecondary, fontSize = 14.sp)
                if (bumpMissed) {
                    Text("No one close enough — move closer and bump again", color = AccentPink, fontSize = 14.sp, textAlign = TextAlign.Center)
                }
                if (awaitingBump || awaitingContact) {
                    Text("Bump phones to send", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    GlassButton("Send now", onClick = viewModel::sendNow, modifier = Modifier.fillMaxWidth().height(54.dp))
                }
            } else {
                // Progress is shown as a whole percent, so 0.427 becomes 42%, and speed is divided
                // by 1024 × 1024 and shown in MB/s to one decimal.
                Text(statusText(current), color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                if (flowing) {
                    LinearProgressIndicator(progress = { current.progress }, modifier = Modifier.fillMaxWidth())
                    Text(
                        "${(current.progress * 100).toInt()}% · ${"%.1f".format(current.speedBytesPerSecond / (1024 * 1024))} MB/s",
                        color = TextSecondary, fontSize = 14.sp,
                    )
                }
                // Done pops back to the discovery entry and keeps it on the stack; any unfinished
                // job gets Cancel for its id instead.
                if (finished) {
                    GlassButton(
                        "Done",
                        onClick = { navController.popBackStack("discovery", false) },
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                    )
                } else {
                    TextButton(onClick = { viewModel.cancelTransfer(current.id) }) { Text("Cancel", color = TextSecondary) }
                }
            }
        }
    }
}

/**
 * Builds the headline for each status. The file count is pluralised, so 1 gives "Sent 1 file" and
 * 3 gives "Sent 3 files". Any status not listed gets the connecting text, and a FAILED job without
 * an error message reads "unknown error".
 */
private fun statusText(job: TransferJob): String {
    val name = job.device.name
    val count = job.fileNames.size
    return when (job.status) {
        TransferStatus.WAITING_FOR_ACCEPT -> "Waiting for $name to accept"
        TransferStatus.TRANSFERRING -> "Sending…"
        TransferStatus.SUCCESS -> "Sent $count file${if (count == 1) "" else "s"}"
        TransferStatus.REJECTED -> "Declined by $name"
        TransferStatus.CANCELLED -> "Cancelled"
        TransferStatus.FAILED -> "Failed: ${job.error ?: "unknown error"}"
        else -> "Connecting to $name…"
    }
}
