/*
 * Downloads movie files one at a time as a foreground service, taking each request from a start
 * intent that carries url, title and filePath. onStartCommand drops a title already active or
 * waiting, appends the item to the shared queue, and either starts processNext at once or
 * announces the item as queued. processNext polls the next item, raises the foreground
 * notification and runs doDownload on a new thread. doDownload streams the body into the file,
 * broadcasting progress and then done or failed, and calls processNext again, so the chain runs
 * until the queue is empty and the service stops. The queue, isDownloading and downloadingTitle
 * live in the companion, and processNext changes them only under the queue's lock.
 */
package com.example.movieapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedList

class DownloadService : Service() {

    /**
     * One request; duplicates are detected by title alone, so two different URLs with the same
     * title count as the same download.
     */
    data class DownloadItem(val url: String, val title: String, val filePath: String)

    companion object {
        /**
         * Every broadcast is sent with setPackage(packageName), so only this app receives it:
         * PROGRESS carries title, progress and statusText, DONE carries title and filePath, FAILED
         * carries title and error, and QUEUED carries title.
         */
        const val ACTION_PROGRESS = "com.example.movieapp.DOWNLOAD_PROGRESS"
        const val ACTION_DONE     = "com.example.movieapp.DOWNLOAD_DONE"
        const val ACTION_FAILED   = "com.example.movieapp.DOWNLOAD_FAILED"
        const val ACTION_QUEUED   = "com.example.movieapp.DOWNLOAD_QUEUED"
        /**
         * The url, title and filePath keys are read from start intents and also reused as extras
         * in the outgoing broadcasts.
         */
        const val EXTRA_URL       = "url"
        const val EXTRA_TITLE     = "title"
        const val EXTRA_PROGRESS  = "progress"
        const val EXTRA_STATUS    = "statusText"
        const val EXTRA_FILE_PATH = "filePath"
        const val EXTRA_ERROR     = "error"
        private const val CHANNEL_ID = "movieapp_download"
        /**
         * One id is shared by the foreground, progress, done and failed notifications, so each one
         * replaces the one before.
         */
        private const val NOTIF_ID   = 2001

        /**
         * Kept in the companion so other classes can read it beyond one service instance; the
         * queue is used from the main thread and from download threads, and changed only under
         * its own lock.
         */
        var isDownloading = false
            private set
        /**
         * Holds only waiting items; the active item has already been polled off, so queue.size
         * counts the downloads behind the current one.
         */
        val queue = LinkedList<DownloadItem>()
        var downloadingTitle = ""
            private set

        /**
         * Takes the queue lock itself; JVM monitors are reentrant, so calling it inside
         * onStartCommand's synchronized block does not deadlock.
         */
        fun isQueued(title: String) = synchronized(queue) { queue.any { it.title == title } }
    }

    /**
     * The startId of the newest start request, passed to stopSelf so the stop is ignored if a
     * later start has arrived.
     */
    private var lastStartId = 0

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before any startForeground or notify on Android O and later,
        // because every notification uses CHANNEL_ID.
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY is returned on every path, so after a process kill the system does not
        // recreate the service, and the in-memory queue is gone.
        if (intent == null) return START_NOT_STICKY
        // Held while deciding and queueing, so the download thread cannot stop the service between.
        synchronized(queue) {
            // The service stops only on the newest start, never on one that is still being handled.
            lastStartId = startId
            // Without url or filePath the request is dropped; a missing title becomes "Movie".
            val url = intent.getStringExtra(EXTRA_URL) ?: return START_NOT_STICKY
            val title = intent.getStringExtra(EXTRA_TITLE) ?: "Movie"
            val filePath = intent.getStringExtra(EXTRA_FILE_PATH) ?: return START_NOT_STICKY

            // Kalau sama tajuk dengan yang sedang download, abaikan
            if (isDownloading && downloadingTitle == title) return START_NOT_STICKY

            // Kalau sudah ada dalam queue, abaikan
            if (isQueued(title)) return START_NOT_STICKY

            // add appends to the tail and poll takes from the head, so downloads run in request
            // order.
            queue.add(DownloadItem(url, title, filePath))

            // On the first request isDownloading is false, so processNext runs right away while
            // this lock is still held.
            if (!isDownloading) {
                // Tiada download aktif — start terus
                processNext()
            } else {
                // Download lain aktif — broadcast bahawa sudah masuk queue
                val qIntent = Intent(ACTION_QUEUED).apply {
                    setPackage(packageName)
                    putExtra(EXTRA_TITLE, title)
                }
                sendBroadcast(qIntent)
                // For example, with one item active and two waiting, the notification reads
                // "Sedang download (+2 dalam queue)".
                updateNotifWithQueue()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Also called from the download thread after each item. An empty queue clears the state and
     * stops the service, leaving its last notification (done or failed) on show.
     */
    private fun processNext() {
        synchronized(queue) {
            if (queue.isEmpty()) {
                isDownloading = false
                downloadingTitle = ""
                stopForeground(STOP_FOREGROUND_DETACH)
                stopSelf(lastStartId)
                return
            }
            // The emptiness check above runs under the same lock, so poll finds an item here; the
            // elvis is only a fallback.
            val item = queue.poll() ?: return
            isDownloading = true
            downloadingTitle = item.title

            val queueHint = if (queue.isNotEmpty()) " (+${queue.size} dalam queue)" else ""
            // Progress 0 makes buildNotif show an indeterminate bar until doDownload posts real
            // progress.
            startForeground(NOTIF_ID, buildNotif(item.title, "Memulakan download...$queueHint", 0))

            // Network I/O runs off the main thread; each thread ends by calling processNext, so
            // only one item downloads at a time.
            Thread { doDownload(item) }.start()
        }
    }

    private fun updateNotifWithQueue() {
        // Reached only when a download is active, so downloadingTitle is the current item's title.
        if (!isDownloading) return
        val queueHint = if (queue.isNotEmpty()) " (+${queue.size} dalam queue)" else ""
        notifyMgr().notify(NOTIF_ID, buildNotif(downloadingTitle, "Sedang download$queueHint", 0))
    }

    private fun doDownload(item: DownloadItem) {
        val urlStr   = item.url
        val title    = item.title
        val filePath = item.filePath
        val file     = File(filePath)
        var conn: HttpURLConnection? = null
        var output: FileOutputStream? = null

        try {
            // The mkdirs result is not checked; if the folder still does not exist,
            // FileOutputStream throws and the catch path handles it.
            file.parentFile?.mkdirs()

            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 30000
                // A read that stalls this long fails the download instead of blocking the queue.
                readTimeout    = 30000
                setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                connect()
            }

            // contentLength is -1 when the size is unknown or does not fit in an Int; the total >
            // 0 checks below then show "?" MB and 0%.
            val total   = conn.contentLength
            // For an HTTP error status, HttpURLConnection.getInputStream throws, which sends the
            // request to the failure path.
            val input   = conn.inputStream
            // Opening the stream truncates any earlier file at this path.
            output      = FileOutputStream(file)
            val buffer  = ByteArray(8192)
            // A Long keeps the byte count and downloaded * 100 from overflowing on files of 2 GB
            // and more.
            var downloaded = 0L
            var lastUpdate = 0L

            while (true) {
                val count = input.read(buffer)
                if (count == -1) break
                downloaded += count
                output.write(buffer, 0, count)

                // For example, 52,428,800 of 104,857,600 bytes gives 50, shown as "50.0 MB / 100.0
                // MB (50%)".
                val pct       = if (total > 0) (downloaded * 100 / total).toInt() else 0
                val dlMB      = "%.1f".format(downloaded / 1024.0 / 1024.0)
                val totalMB   = if (total > 0) "%.1f".format(total / 1024.0 / 1024.0) else "?"
                val queueInfo = if (queue.isNotEmpty()) " • +${queue.size} lagi" else ""
                val statusTxt = "$dlMB MB / $totalMB MB ($pct%)$queueInfo"

                val pi = Intent(ACTION_PROGRESS).apply {
                    setPackage(packageName)
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_PROGRESS, pct)
                    putExtra(EXTRA_STATUS, statusTxt)
                }
                // A progress broadcast goes out after every read of up to 8192 bytes; only the
                // notification is throttled.
                sendBroadcast(pi)

                // Notifikasi dikemas kini paling kerap sekali sesaat
                val now = System.currentTimeMillis()
                // Because lastUpdate starts at 0, the first chunk always updates the notification.
                if (now - lastUpdate > 1000) {
                    notifyMgr().notify(NOTIF_ID, buildNotif(title, statusTxt, pct))
                    lastUpdate = now
                }
            }

            // The file is closed before DONE is broadcast, so receivers see the finished file.
            output.close()
            input.close()

            val di = Intent(ACTION_DONE).apply {
                setPackage(packageName)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_FILE_PATH, file.absolutePath)
            }
            sendBroadcast(di)
            // When more items wait, the done notice is skipped because processNext's
            // startForeground would replace it at once under the same id.
            if (queue.isEmpty()) notifyMgr().notify(NOTIF_ID, buildNotifDone(title))
            processNext()

        } catch (e: Exception) {
            // Closes the file and the connection, then removes the partial file left at filePath.
            output?.close()
            conn?.disconnect()
            file.delete()

            // For example, an IOException caused by a SocketTimeoutException adds the line
            // "cause[1]: SocketTimeoutException: ...".
            val trace = StringBuilder()
            trace.appendLine("URL: $urlStr")
            trace.appendLine("File: ${file.absolutePath}")
            trace.appendLine("--- Exception ---")
            trace.appendLine("${e.javaClass.simpleName}: ${e.message}")

            var cause = e.cause
            var depth = 1
            while (cause != null) {
                trace.appendLine("cause[$depth]: ${cause.javaClass.simpleName}: ${cause.message}")
                cause = cause.cause
                depth++
            }

            val fullError = trace.toString()
            // Print ke logcat
            Log.e("DownloadService", fullError)

            val fi = Intent(ACTION_FAILED).apply {
                setPackage(packageName)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_ERROR, fullError)
            }
            sendBroadcast(fi)
            // If more items wait, processNext's startForeground replaces this failed notice right
            // away, since both use NOTIF_ID.
            notifyMgr().notify(NOTIF_ID, buildNotifFailed(title))
            processNext()
        }
    }

    private fun createChannel() {
        // Channels exist only from Android O; older versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance and no sound keep frequent progress updates quiet.
            val ch = NotificationChannel(CHANNEL_ID, "Download Filem", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Kemajuan download filem"
                setSound(null, null)
            }
            notifyMgr().createNotificationChannel(ch)
        }
    }

    /**
     * When progress is 0 the bar is indeterminate, so a download with unknown size stays
     * indeterminate throughout; ongoing keeps the notice from being swiped away.
     */
    private fun buildNotif(title: String, text: String, progress: Int): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .setSilent(true)
            .build()

    /**
     * Not ongoing, so once the service detaches from the foreground the user can dismiss this
     * notice.
     */
    private fun buildNotifDone(title: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("Download selesai!")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(false)
            .setSilent(true)
            .build()

    private fun buildNotifFailed(title: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("Download gagal")
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setOngoing(false)
            .setSilent(true)
            .build()

    private fun notifyMgr() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
}
