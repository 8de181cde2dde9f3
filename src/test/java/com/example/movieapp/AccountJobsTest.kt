/*
 * Drives the account screens through Robolectric against the test server: registering, logging in,
 * the launch redirect, the session check on resume, and logout. Each test starts logged out with a
 * fresh email from AppTestSupport. Server answers come back asynchronously, so the tests wait on
 * them with waitFor, and opened reports which activity a screen started.
 */
package com.example.movieapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.time.LocalDate

/** Jobs 1, 2, 3, 5 and 12: register, log in, the launch gate, the session check on resume, logout. */
class AccountJobsTest : AppTestSupport() {

    @Test fun launchGateSendsLoggedOutToLoginAndUnpaidToSubscribe() {
        // With no session, MainActivity sends the user to login. Once an unpaid account exists, it
        // sends them to subscribe instead.
        assertEquals(LoginActivity::class.java.name, opened(launch(MainActivity::class.java)))
        account(paid = false)
        assertEquals(SubscribeActivity::class.java.name, opened(launch(MainActivity::class.java)))
    }

    @Test fun registerRefusesDifferentPasswordsThenCreatesAccount() {
        val login = launch(LoginActivity::class.java)
        login.click(R.id.btnGoRegister)
        val reg = launch(RegisterActivity::class.java, started(login))
        reg.type(R.id.etName, "Siti")
        reg.type(R.id.etEmail, email)
        reg.type(R.id.etPassword, "abc123")
        reg.type(R.id.etConfirmPassword, "abc124")
        reg.click(R.id.btnRegister)
        // The mismatch is caught on the device, so the server never receives this account.
        assertEquals("Kata laluan tidak sepadan", toast())
        assertFalse(server.accounts.containsKey(email))

        reg.type(R.id.etConfirmPassword, "abc123")
        reg.click(R.id.btnRegister)
        var next: String? = null
        // Registration answers asynchronously, so the test polls until the screen has started its
        // next activity.
        waitFor("main") { next = opened(reg); next != null }
        assertEquals(MainActivity::class.java.name, next)
        assertTrue(server.accounts.containsKey(email))
        assertEquals("Siti", AuthManager.getUserName())
        assertFalse(AuthManager.hasSubscription())
    }

    @Test fun loginRefusesEmptyFieldAndWrongPasswordThenLogsIn() {
        account(paid = true)
        AuthManager.logout()
        val login = launch(LoginActivity::class.java)
        login.type(R.id.etEmail, email)
        login.click(R.id.btnLogin)
        // An empty password is refused before any request, so the toast is already showing.
        assertEquals("Sila isi emel dan kata laluan", toast())

        login.type(R.id.etPassword, "salah")
        login.click(R.id.btnLogin)
        // This text is the server's refusal message, shown by the shared callback.
        waitFor("refusal") { toast() == "Emel atau kata laluan salah" }
        assertFalse(AuthManager.isLoggedIn())

        login.type(R.id.etPassword, "rahsia1")
        login.click(R.id.btnLogin)
        waitFor("login") { AuthManager.isLoggedIn() }
        assertEquals(MainActivity::class.java.name, opened(login))
        assertTrue(AuthManager.hasSubscription())
        // The stored end date is the server's date in its text form.
        assertEquals(server.accounts[email]!!.subEnd.toString(), AuthManager.getSubEndDate())
    }

    @Test fun resumeLogsOutWhenAnotherDeviceLogsIn() {
        account(paid = true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = server.accounts[email]!!.subEnd!!
        // Expected date: a two-digit day, the Malay short month name and the year, so day 5 gives
        // "05" followed by that month's short name.
        val shown = "%02d %s %d".format(end.dayOfMonth,
            java.text.DateFormatSymbols(java.util.Locale("ms")).shortMonths[end.monthValue - 1], end.year)
        waitFor("user info") { main.get().text(R.id.tvUserInfo) == "Ali  |  Aktif sehingga $shown  |  v1.0" }

        // A login under another device identifier takes over the session on the server.
        RetrofitClient.getAuthApi().login(LoginRequest(email, "rahsia1", "peranti-lain")).execute()
        // Pausing and resuming makes MainActivity check its session again.
        main.pause().resume()
        waitFor("logout") { !AuthManager.isLoggedIn() }
        assertEquals("Anda telah log keluar dari peranti lain", toast())
        assertEquals(LoginActivity::class.java.name, opened(main.get()))
    }

    @Test fun resumeSendsLapsedSubscriptionToSubscribe() {
        account(paid = true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The subscription ends yesterday on the server. The resume check should then turn the
        // subscription off while keeping the user logged in.
        server.accounts[email]!!.subEnd = LocalDate.now().minusDays(1)
        main.pause().resume()
        waitFor("lapse") { !AuthManager.hasSubscription() }
        assertEquals(SubscribeActivity::class.java.name, opened(main.get()))
        assertTrue(AuthManager.isLoggedIn())
    }

    @Test fun logoutFromMainForgetsSessionButKeepsDevice() {
        account(paid = true)
        val device = AuthManager.getDeviceId(app)
        val main = launch(MainActivity::class.java)
        main.click(R.id.btnLogout)
        assertFalse(AuthManager.isLoggedIn())
        assertNull(AuthManager.getToken())
        // The device identifier survives logout, so the next login comes from the same device.
        assertEquals(device, AuthManager.getDeviceId(app))
        assertEquals(LoginActivity::class.java.name, opened(main))
    }
}
