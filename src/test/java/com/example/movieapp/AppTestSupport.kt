package com.example.movieapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import java.time.Duration
import java.util.UUID

/** Every test runs the app against the one stand-in server, logged out, with a fresh email at hand. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestSupport {

    companion object { val server by lazy { StubServer() } }

    val app get() = RuntimeEnvironment.getApplication()
    val email = "u${UUID.randomUUID().toString().take(8)}@contoh.my"

    @Before fun pointAtStub() {
        // The host's part: Android starts the manifest's content providers, Robolectric does not.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider::class.java,
            "com.example.movieapp.firebaseinitprovider")
        RetrofitClient.baseUrl = server.apiUrl
        UpdateChecker.testMode = true
        AuthManager.init(app)
        AuthManager.logout()
    }

    /** Runs the main looper, [step] of looper time a round, until [done] holds; the server and worker threads answer meanwhile. */
    fun waitFor(what: String = "", step: Duration = Duration.ZERO, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting $what")
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    /** The class name of the screen that [a] opened next, if any. */
    fun opened(a: Activity) = started(a)?.component?.className

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)

    /** Lays the list out and returns its item views. */
    fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /** An account made through the app's own register call; [paid] pays a bill through the stand-in's billing. */
    fun account(paid: Boolean): AuthResponse {
        val api = RetrofitClient.getAuthApi()
        var auth = api.register(RegisterRequest("Ali", email, "rahsia1", AuthManager.getDeviceId(app))).execute().body()!!
        if (paid) {
            val bill = api.createBill(CreateBillRequest(auth.token!!, AuthManager.getDeviceId(app), 1)).execute().body()!!
            server.markPaid(bill.bill_code!!)
            auth = api.login(LoginRequest(email, "rahsia1", AuthManager.getDeviceId(app))).execute().body()!!
        }
        AuthManager.saveAuth(auth.token!!, auth.user_name!!, auth.has_subscription)
        AuthManager.updateSubscription(auth.has_subscription, auth.sub_end_date)
        return auth
    }
}
