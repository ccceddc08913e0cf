package com.android.airlink.core.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.android.airlink.domain.model.TransferDirection
import com.android.airlink.domain.model.TransferJob
import com.android.airlink.domain.repository.TransferRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Keeps the process in the foreground while transfers run, showing their combined progress, and
 * stops itself once no transfer is left.
 */
@AndroidEntryPoint(Service::class)
class FileTransferService : Hilt_FileTransferService() {

    @Inject
    lateinit var transferRepository: TransferRepository

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var watcher: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "File transfers", NotificationManager.IMPORTANCE_LOW))
        }
        val first = notification("Preparing transfer", 0, true)
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION_ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, first)
        }
        if (watcher == null) watcher = scope.launch {
            var hadJobs = false
            transferRepository.observeActiveTransfers().collectLatest { jobs ->
                if (jobs.isEmpty()) {
                    // A job may end before this runs; without ever seeing one, wait a moment
                    // before giving up.
                    if (!hadJobs) delay(START_GRACE_MS)
                    stopSelf()
                } else {
                    hadJobs = true
                    manager.notify(NOTIFICATION_ID, summary(jobs))
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun summary(jobs: List<TransferJob>): Notification {
        val verb = if (jobs.first().direction == TransferDirection.SENT) "Sending" else "Receiving"
        val files = jobs.sumOf { it.fileNames.size }
        val total = jobs.sumOf { it.totalSizeBytes }
        val percent = if (total > 0) (jobs.sumOf { it.bytesTransferred } * 100 / total).toInt().coerceAtMost(100) else 0
        return notification("$verb $files file(s)", percent, total <= 0)
    }

    private fun notification(title: String, percent: Int, indeterminate: Boolean) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(if (indeterminate) null else "$percent%")
            .setProgress(100, percent, indeterminate)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "file_transfers"
        private const val NOTIFICATION_ID = 1001
        private const val START_GRACE_MS = 3_000L
    }
}
