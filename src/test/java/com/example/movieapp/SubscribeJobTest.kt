/*
 * Tests SubscribeActivity for an unpaid account. Picking a package opens a bill URL on the server,
 * and Check again stays on the screen until that bill is paid, then opens MainActivity. Logout
 * returns to LoginActivity.
 */
package com.example.movieapp

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 4 and the logout of job 12 on the subscribe screen. */
class SubscribeJobTest : AppTestSupport() {

    @Test fun packagePicksOpenUnpaidBillAndCheckAgainEntersOnlyOncePaid() {
        account(paid = false)
        val sub = launch(SubscribeActivity::class.java)
        val list = sub.findViewById<RecyclerView>(R.id.rvPackages)
        waitFor("packages") { list.adapter?.itemCount == 2 }
        // The second package is the yearly one, priced in ringgit with two decimals.
        val row = list.rows()[1]
        assertEquals("Pakej Tahunan", row.findViewById<android.widget.TextView>(R.id.tvPackageName).text.toString())
        assertEquals("RM 150.00", row.findViewById<android.widget.TextView>(R.id.tvPackagePrice).text.toString())

        row.performClick()
        var bill: Intent? = null
        // bill is assigned inside the lambda, so the wait ends once the ACTION_VIEW intent for the
        // bill appears.
        waitFor("bill") { bill = started(sub); bill != null }
        assertEquals(Intent.ACTION_VIEW, bill!!.action)
        val url = bill!!.dataString!!
        assertTrue(url.startsWith(server.base + "/bill/"))

        sub.click(R.id.btnCheckAgain)
        // While unpaid, Check again shows a toast and starts no screen.
        waitFor("unpaid") { toast() == "Langganan belum aktif. Sila pilih pakej dan buat pembayaran." }
        assertNull(started(sub))
        assertFalse(AuthManager.hasSubscription())

        // markPaid takes the code after the last slash of the bill URL. With no active
        // subscription, the package's days count from today, which gives the 365-day end date
        // checked below.
        server.markPaid(url.substringAfterLast("/"))
        sub.click(R.id.btnCheckAgain)
        waitFor("paid") { AuthManager.hasSubscription() }
        assertEquals(MainActivity::class.java.name, opened(sub))
        assertEquals(java.time.LocalDate.now().plusDays(365).toString(), AuthManager.getSubEndDate())
    }

    @Test fun logoutFromSubscribeScreen() {
        account(paid = false)
        val sub = launch(SubscribeActivity::class.java)
        sub.click(R.id.btnLogout)
        assertFalse(AuthManager.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, opened(sub))
    }
}
