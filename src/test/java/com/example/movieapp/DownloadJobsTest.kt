/*
 * Tests downloading through the detail screen and DownloadService, whose started services
 * Robolectric does not run by itself. The screen's start request is taken from
 * shadowOf(app).nextStartedService and driven through a ServiceController by hand. Once the
 * service stops itself, the test destroys it and reads the single notification left. File sizes
 * are checked against the server's WAV length of 44 header bytes plus 16000 bytes per second.
 * file() fixes the path that the detail screen and the downloads list are both expected to use.
 */
package com.example.movieapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

/** Jobs 9 and 10: download movies through DownloadService (one at a time), delete one, list and play downloads offline. */
class DownloadJobsTest : AppTestSupport() {

    /**
     * Gives the detail screen its title and stream URL directly, so no catalogue load is needed.
     * The title decides the file name that file() points at.
     */
    private fun detail(url: String) = launch(MovieDetailActivity::class.java,
        Intent(app, MovieDetailActivity::class.java).putExtra("title", "Senja di Kuala").putExtra("stream_url", url))

    /**
     * Spaces in the title become underscores, and the extension is .mp4 whatever the media type.
     */
    private fun file() = File(File(app.getExternalFilesDir(null), "movies"), "Senja_di_Kuala.mp4")

    /** Does the system's part: runs the service that the screen asked for. */
    private fun runStartedService(): ServiceController<DownloadService> {
        // Each call takes one intent off the queue of started services and runs it with start id
        // 1.
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
    }

    /** Does the system's part once the service stops itself: destroys it, then reads the notification left on show. */
    private fun notificationAfterStop(service: ServiceController<DownloadService>): String? {
        waitFor("stop") { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        // singleOrNull yields null for zero notifications or for more than one, so the check fails
        // rather than picking one.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull()
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }

    @Test fun downloadWritesFileThenDeleteRemovesIt() {
        val detail = detail("${server.base}/media/senja-3.wav")
        detail.click(R.id.btnDownload)
        // The label changes on the click itself, before the service has run.
        assertEquals("Downloading...", detail.text(R.id.btnDownload))
        val service = runStartedService()
        waitFor("done") { toast() == "Senja di Kuala berjaya didownload!" }
        assertEquals("Download selesai!", notificationAfterStop(service))
        // The name senja-3.wav means 3 seconds: 44 + 3 × 16000 = 48044 bytes.
        assertEquals(44L + 3 * 16000, file().length())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.progressDownload).visibility)
        assertEquals("🗑  Padam Download", detail.text(R.id.btnDownload))
        assertFalse(DownloadService.isDownloading)

        // A second click on the same button deletes the file and restores the download label.
        detail.click(R.id.btnDownload)
        assertFalse(file().exists())
        assertEquals("⬇  Download", detail.text(R.id.btnDownload))
    }

    @Test fun unreachableDownloadFailsAndLeavesNoFile() {
        // /media/tiada has no -N.wav suffix, so the server answers 404.
        val detail = detail("${server.base}/media/tiada")
        detail.click(R.id.btnDownload)
        val service = runStartedService()
        waitFor("failed") { toast() == "Download gagal" }
        assertEquals("Download gagal", notificationAfterStop(service))
        assertFalse(file().exists())
        // The button is enabled again after the failure, so the download can be retried.
        assertTrue(detail.findViewById<View>(R.id.btnDownload).isEnabled)
    }

    @Test fun secondDownloadWaitsInQueueThenRuns() {
        val second = detail("${server.base}/media/pulau-2.wav")
        second.click(R.id.btnDownload)
        // This download is started straight on the service with its own filePath, outside any
        // screen. At 300 seconds it is 44 + 300 × 16000 = 4800044 bytes, long enough to still be
        // running when the screen's request arrives.
        val first = Intent(app, DownloadService::class.java).putExtra("url", "${server.base}/media/rahsia-300.wav")
            .putExtra("title", "Pulau Rahsia").putExtra("filePath", File(file().parentFile, "Pulau_Rahsia.mp4").absolutePath)
        val service = Robolectric.buildService(DownloadService::class.java, first).create().startCommand(0, 1)
        // The screen's request, start id 2, reaches the same service instance while the first
        // download runs, so it must wait in the queue.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(DownloadService.isQueued("Senja di Kuala"))
        // Sending the running download again, start id 3, must not add a second queue entry.
        service.withIntent(first).startCommand(0, 3)
        assertEquals(1, DownloadService.queue.size)
        // Both downloads have finished once the flag is down and the queued file exists.
        waitFor("both") { !DownloadService.isDownloading && file().exists() }
        assertEquals(44L + 2 * 16000, file().length())
        assertEquals(44L + 300 * 16000, File(file().parentFile, "Pulau_Rahsia.mp4").length())
    }

    @Test fun downloadedListPlaysAFileOffline() {
        // With no files, the list screen shows its empty message.
        assertEquals(View.VISIBLE, launch(DownloadedMoviesActivity::class.java).findViewById<View>(R.id.tvEmpty).visibility)
        file().parentFile!!.mkdirs()
        // 3 × 1024 × 1024 bytes must read as 3.0 MB, so size is shown in 1024-based megabytes with
        // one decimal.
        file().writeBytes(ByteArray(3 * 1024 * 1024))
        val list = launch(DownloadedMoviesActivity::class.java)
        val row = list.findViewById<RecyclerView>(R.id.recyclerDownloaded).rows().single()
        assertEquals("Senja di Kuala", row.findViewById<TextView>(R.id.tvDownloadedTitle).text.toString())
        assertEquals("3.0 MB", row.findViewById<TextView>(R.id.tvDownloadedSize).text.toString())
        row.performClick()
        val play = started(list)!!
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals(file().absolutePath, play.getStringExtra("stream_url"))
    }
}
