/*
 * Drives the catalogue screens against the HTTP server the support class exposes as server: the
 * main grid and hero, title search, movie and series detail, the update prompt and push-token
 * upload. Each test opens MainActivity through main(), which asks for a paid account and waits
 * until the grid reports three movies, so later steps can index rows 0 to 2. An intent an activity
 * starts is read back with started(). Where the next screen matters, that screen is launched from
 * the same intent.
 */
package com.example.movieapp

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Jobs 6, 7, 8, 13 and 14: browse, search, movie and series detail, update check, push token. */
class CatalogueJobsTest : AppTestSupport() {

    /**
     * A paid account comes first because the grid is only accepted at exactly three items. A
     * catalogue of another size stops the test at this wait rather than at a later assertion.
     */
    private fun main(): MainActivity {
        account(paid = true)
        val main = launch(MainActivity::class.java)
        waitFor("movies") { main.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 3 }
        return main
    }

    /**
     * Reads the title of each row in list order, so a filter's result can be compared as a plain
     * list of strings.
     */
    private fun titles(list: RecyclerView) = list.rows().map { it.findViewById<TextView>(R.id.tvMovieTitle).text.toString() }

    @Test fun mainShowsFirstMovieAsHeroAndAllInGrid() {
        val main = main()
        // The first movie of the catalogue fills the hero, and its info line joins genre and year
        // with a bullet.
        assertEquals("Senja di Kuala", main.text(R.id.tvHeroTitle))
        assertEquals("Drama • 2021", main.text(R.id.tvHeroInfo))
        assertEquals("▶  Tonton", main.text(R.id.btnHeroPlay))
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Senja di Kuala", "Pulau Rahsia", "Rumah Nenek"), titles(grid))
        // The second row's click must start the detail screen with that movie's id, 2, as an int
        // extra.
        grid.rows()[1].performClick()
        val detail = started(main)!!
        assertEquals(MovieDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(2, detail.getIntExtra("movie_id", 0))
    }

    @Test fun searchFiltersByTitleAndClearRestoresAll() {
        val main = main()
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        main.click(R.id.btnSearch)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.searchLayout).visibility)
        // The query is in capitals yet still matches, so the filter ignores case.
        main.type(R.id.etSearch, "NENEK")
        assertEquals(listOf("Rumah Nenek"), titles(grid))
        // Clearing hides the search bar and brings back all three titles.
        main.click(R.id.btnSearchClear)
        assertEquals(View.GONE, main.findViewById<View>(R.id.searchLayout).visibility)
        assertEquals(3, titles(grid).size)
    }

    @Test fun movieDetailPlaysTheDownloadedFileBeforeTheStream() {
        val main = main()
        main.click(R.id.btnHeroPlay)
        val detail = launch(MovieDetailActivity::class.java, started(main))
        assertEquals("Senja di Kuala", detail.text(R.id.tvDetailTitle))
        assertEquals("Drama • 2021", detail.text(R.id.tvDetailInfo))
        detail.click(R.id.btnDetailPlay)
        // With no local file, play passes the server's media URL; the server sizes this file at
        // 120 seconds from its name.
        assertEquals("${server.base}/media/senja-120.wav", started(detail)!!.getStringExtra("stream_url"))

        // Writes a file where the detail screen looks for it: external files dir, then movies,
        // then the title with spaces as underscores plus .mp4. The second play must then pass its
        // absolute path instead of the URL.
        val file = File(File(detail.getExternalFilesDir(null), "movies"), "Senja_di_Kuala.mp4")
        file.parentFile!!.mkdirs(); file.writeText("x")
        detail.click(R.id.btnDetailPlay)
        assertEquals(file.absolutePath, started(detail)!!.getStringExtra("stream_url"))
    }

    @Test fun seriesDetailGroupsEpisodesBySeasonAndPlaysOne() {
        val main = main()
        // Row 2 is a series, so the single play button is hidden and episodes load into their own
        // list.
        main.findViewById<RecyclerView>(R.id.recyclerView).rows()[2].performClick()
        val detail = launch(MovieDetailActivity::class.java, started(main))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btnDetailPlay).visibility)
        val eps = detail.findViewById<RecyclerView>(R.id.rvEpisodes)
        // Five items are two season headers plus three episodes, all sharing one adapter.
        waitFor("episodes") { eps.adapter?.itemCount == 5 }
        val rows = eps.rows()
        // Null-safe because each row holds only one of the header view or the episode badge.
        fun TextView?.s() = this?.text?.toString()
        assertEquals(listOf("Musim 1", "EP1", "EP2", "Musim 2", "EP1"), rows.map {
            it.findViewById<TextView>(R.id.tvSeasonHeader).s() ?: it.findViewById<TextView>(R.id.tvEpBadge).s() })
        // The second episode has no description and shows a dash.
        assertEquals("—", rows[2].findViewById<TextView>(R.id.tvEpDesc).text.toString())
        // Row 4 is the only episode of season 2. Its player title is the series name plus S2EP1.
        rows[4].performClick()
        val play = started(detail)!!
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals("Rumah Nenek S2EP1", play.getStringExtra("title"))
        assertEquals("${server.base}/media/nenek-s2e1-120.wav", play.getStringExtra("stream_url"))
    }

    @Test fun updateDialogOnlyForNewerVersionAndOpensDownload() {
        val main = main()
        // The check that runs on start reads the default update document, and no dialog may follow
        // it.
        waitFor("same version checked") { server.requests.any { it.first.endsWith("check_update.php") } }
        assertNull(ShadowDialog.getLatestDialog())

        // A version_code of 2 must count as newer. The server swaps {BASE} for its own address
        // when it serves the override.
        server.overrides["check_update.php"] = """{"version_code": 2, "version_name": "1.1", "download_url": "{BASE}/media/movieapp-1.1.apk"}"""
        try {
            // Calling check() directly runs a second check against the override, without waiting
            // for the app to check again.
            UpdateChecker(main).check()
            waitFor("dialog") { ShadowDialog.getLatestDialog() != null }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            var open: Intent? = null
            // open is assigned inside the lambda, so the wait ends as soon as the positive
            // button's ACTION_VIEW intent appears.
            waitFor("download link") { open = started(main); open != null }
            assertEquals(Intent.ACTION_VIEW, open!!.action)
            assertEquals("${server.base}/media/movieapp-1.1.apk", open!!.dataString)
        } finally {
            // Cleared in finally so the override cannot reach anything that reads this server
            // later, even after a failed assertion.
            server.overrides.clear()
        }
    }

    @Test fun pushTokenIsSentWithTheSession() {
        val main = main()
        // Offline, Firebase never hands out a token: the activity's own handler gets one here.
        MainActivity::class.java.getDeclaredMethod("registerFcmToken", String::class.java)
            .apply { isAccessible = true }.invoke(main, "fcm-123")
        // The server splits the form body of save_fcm_token.php into decoded fields. The token
        // must arrive there alongside the current session's auth_token.
        waitFor("token") { server.fcmTokens.any { it["fcm_token"] == "fcm-123" } }
        assertEquals(AuthManager.getToken(), server.fcmTokens.last()["auth_token"])
    }
}
