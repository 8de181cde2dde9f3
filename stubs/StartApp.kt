/*
 * The start: does the host's part (Robolectric stands in for the Android device) and nothing more.
 * Starts the stand-in server, points the app's base URL at it, launches the launcher activity,
 * follows the screen it opens, and prints the text that the screen shows.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.example.movieapp.MainActivity
import com.example.movieapp.RetrofitClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        StubServer().use { server ->
            RetrofitClient.baseUrl = server.apiUrl
            // Android starts the manifest's content providers before any activity; Robolectric does not.
            Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider::class.java,
                "com.example.movieapp.firebaseinitprovider")
            var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(activity).nextStartedActivity?.let { next ->
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(cls, next).setup().get()
            }
            println("== ${activity.javaClass.simpleName} ==")
            show(activity.window.decorView)
        }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when {
            view is EditText -> println("[ ${view.text.ifEmpty { view.hint }} ]")
            view is TextView && view.text.isNotEmpty() -> println(view.text)
            view is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
