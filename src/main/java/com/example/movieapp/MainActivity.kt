/*
 * Serves as the home screen, gated on the login and subscription state kept in AuthManager.
 * onCreate redirects a user without either before any layout is inflated, then wires the hero
 * banner, the two-column movie grid, search and the navigation buttons. The movie list is fetched
 * once, asynchronously: its first entry fills the hero, and the whole list is stored in allMovies,
 * which filterMovies narrows by title when it rebuilds the grid adapter. Each onResume rechecks
 * the session on a background thread and may log out or redirect. Every movie tap goes through
 * openMovieDetail, which copies the movie's fields into intent extras.
 */
package com.example.movieapp

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.messaging.FirebaseMessaging

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    private lateinit var etSearch: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchLayout: LinearLayout
    /**
     * Holds the full list from the last successful fetch and stays empty until then, so
     * filterMovies does nothing before the response arrives. It is only replaced as a whole, so
     * search always filters the complete set.
     */
    private var allMovies: List<Movie> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // AuthManager.init runs before any other AuthManager call. The two checks below return
        // right after redirecting, so setContentView and the lateinit views are never set up for a
        // user who is being sent away.
        AuthManager.init(this)
        if (!AuthManager.isLoggedIn()) {
            goToLogin(); return
        }
        if (!AuthManager.hasSubscription()) {
            goToSubscribe(); return
        }

        setContentView(R.layout.activity_main)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The notification permission is asked for only on Android 13 and later, where it is a
        // runtime permission, and only when UpdateChecker.testMode is false; the result is not
        // handled here.
        if (!UpdateChecker.testMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 100)
            }
        }
        UpdateChecker(this).check()
        // The token arrives asynchronously, and registerFcmToken does nothing when no auth token
        // is stored.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            registerFcmToken(token)
        }
        recyclerView  = findViewById(R.id.recyclerView)
        searchLayout  = findViewById(R.id.searchLayout)
        etSearch      = findViewById(R.id.etSearch)

        val imgHero      = findViewById<ImageView>(R.id.imgHero)
        val tvHeroTitle  = findViewById<TextView>(R.id.tvHeroTitle)
        val tvHeroInfo   = findViewById<TextView>(R.id.tvHeroInfo)
        val tvHeroDesc   = findViewById<TextView>(R.id.tvHeroDesc)
        val btnHeroPlay  = findViewById<Button>(R.id.btnHeroPlay)
        val btnDownloaded = findViewById<Button>(R.id.btnDownloaded)
        val btnLogout    = findViewById<Button>(R.id.btnLogout)
        val tvUserInfo    = findViewById<TextView>(R.id.tvUserInfo)
        val btnSearch     = findViewById<Button>(R.id.btnSearch)
        val btnSearchClear = findViewById<Button>(R.id.btnSearchClear)

        // Paparkan user info
        val name    = AuthManager.getUserName()
        // formatDate gives "-" when no end date is stored.
        val endDate = formatDate(AuthManager.getSubEndDate())
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        // The info line is set only when a user name exists; otherwise the layout's own text
        // stays.
        if (name.isNotEmpty()) tvUserInfo.text = "$name  |  Aktif sehingga $endDate  |  v$versionName"
        recyclerView.layoutManager = GridLayoutManager(this, 2)

        btnDownloaded.setOnClickListener {
            startActivity(Intent(this, DownloadedMoviesActivity::class.java))
        }

        val btnIptv = findViewById<Button>(R.id.btnIptv)
        btnIptv.setOnClickListener {
            startActivity(Intent(this, IptvActivity::class.java))
        }

        btnLogout.setOnClickListener {
            AuthManager.logout()
            goToLogin()
        }

        // Butang search — tunjuk/sorok field
        btnSearch.setOnClickListener {
            // Acts as a toggle: while the field is visible, a tap clears and hides it, which also
            // restores the full grid; otherwise a tap shows the field, focuses it and asks for the
            // soft keyboard.
            if (searchLayout.visibility == android.view.View.VISIBLE) {
                closeSearch()
            } else {
                searchLayout.visibility = android.view.View.VISIBLE
                etSearch.requestFocus()
                val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                imm.showSoftInput(etSearch, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            }
        }

        btnSearchClear.setOnClickListener { closeSearch() }

        etSearch.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit refilters, including the clear done by closeSearch, so the grid follows
            // the query as it is typed; null text counts as empty and shows all movies.
            override fun afterTextChanged(s: android.text.Editable?) {
                filterMovies(s?.toString() ?: "")
            }
        })

        // The search action only hides the keyboard and consumes the event, since filtering
        // already happened on each text change; other actions return false so default handling
        // applies.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
                true
            } else false
        }

        // Posting defers the request until the view is attached, giving keyboard or D-pad
        // navigation a starting focus on the play button.
        btnHeroPlay.post { btnHeroPlay.requestFocus() }

        // Each focus listener swaps the tint between a focused and an unfocused color so the
        // focused control stands out without touch; the play button also flips its text color to
        // stay readable on either background.
        btnHeroPlay.setOnFocusChangeListener { _, hasFocus ->
            btnHeroPlay.backgroundTintList = android.content.res.ColorStateList.valueOf(
                if (hasFocus) Color.parseColor("#E50914") else Color.WHITE
            )
            btnHeroPlay.setTextColor(if (hasFocus) Color.WHITE else Color.BLACK)
        }

        btnDownloaded.setOnFocusChangeListener { _, hasFocus ->
            btnDownloaded.backgroundTintList = android.content.res.ColorStateList.valueOf(
                if (hasFocus) Color.parseColor("#E50914") else Color.parseColor("#2A2A2A")
            )
        }

        btnIptv.setOnFocusChangeListener { _, hasFocus ->
            btnIptv.backgroundTintList = android.content.res.ColorStateList.valueOf(
                if (hasFocus) Color.parseColor("#FF3333") else Color.parseColor("#E50914")
            )
        }

        btnLogout.setOnFocusChangeListener { _, hasFocus ->
            btnLogout.backgroundTintList = android.content.res.ColorStateList.valueOf(
                if (hasFocus) Color.parseColor("#666666") else Color.parseColor("#444444")
            )
        }

        // enqueue runs the request off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, which is why the views below are touched directly.
        RetrofitClient.getInstance().getMovies().enqueue(object : Callback<List<Movie>> {
            override fun onResponse(call: Call<List<Movie>>, response: Response<List<Movie>>) {
                val movies = response.body()
                // A null body, as from an error status, and an empty list are handled the same
                // way: a toast, no grid, and allMovies left empty.
                if (movies.isNullOrEmpty()) {
                    Toast.makeText(this@MainActivity, "Gagal muatkan filem", Toast.LENGTH_LONG).show()
                    return
                }

                val feat = movies.first()
                tvHeroTitle.text = feat.title
                // Null parts are dropped before joining: genre "Drama" with a null year gives
                // "Drama", both null give an empty line, and both present give the genre, " • ",
                // then the year.
                tvHeroInfo.text = listOfNotNull(feat.genre, feat.year?.toString()).joinToString(" • ")
                tvHeroDesc.text = feat.description ?: ""

                if (!feat.poster_url.isNullOrEmpty()) {
                    Glide.with(this@MainActivity)
                        .load(feat.poster_url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .into(imgHero)
                }

                // Only a type of exactly "series" gets the episode label; any other value,
                // including null, gets the plain one.
                btnHeroPlay.text = if (feat.type == "series") "▶  Tonton Episod" else "▶  Tonton"

                btnHeroPlay.setOnClickListener { openMovieDetail(feat) }

                // allMovies is assigned only on this success path, after the hero is filled.
                allMovies = movies
                recyclerView.adapter = MovieAdapter(movies) { movie ->
                    openMovieDetail(movie)
                }
            }

            override fun onFailure(call: Call<List<Movie>>, t: Throwable) {
                // The message carries the exception class, its message and the cause's message; it
                // is logged with the stack trace and also shown as a toast.
                val cause = t.cause?.message ?: "tiada cause"
                val msg = "Error: ${t.javaClass.simpleName}\n${t.message}\nCause: $cause"
                android.util.Log.e("MovieApp", msg, t)
                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Runs on every return to this screen. A missing token goes to login without any network call.
     * Otherwise checkSession executes synchronously on a plain thread, and all UI work is handed
     * back through runOnUiThread.
     */
    override fun onResume() {
        super.onResume()
        val authToken = AuthManager.getToken() ?: ""
        val deviceId  = AuthManager.getDeviceId(this)
        if (authToken.isEmpty()) { goToLogin(); return }
        Thread {
            try {
                val response = RetrofitClient.getAuthApi()
                    .checkSession(SessionCheckRequest(authToken, deviceId))
                    .execute()
                val body = response.body()
                runOnUiThread {
                    // A missing body counts as an invalid session, so any response without a
                    // parsed body logs this device out.
                    if (body == null || !body.valid) {
                        // Sesi tidak sah — log keluar peranti ini
                        Toast.makeText(this, "Anda telah log keluar dari peranti lain", Toast.LENGTH_LONG).show()
                        AuthManager.logout()
                        goToLogin()
                    } else {
                        // Refresh subscription info dari server
                        AuthManager.updateSubscription(body.has_subscription, body.sub_end_date)
                        // The info line is rebuilt from the refreshed values; tvUserInfo is looked
                        // up again because onCreate keeps it only as a local.
                        val name    = AuthManager.getUserName()
                        val endDate = formatDate(AuthManager.getSubEndDate())
                        val ver     = packageManager.getPackageInfo(packageName, 0).versionName
                        if (name.isNotEmpty())
                            findViewById<TextView>(R.id.tvUserInfo)?.text =
                                "$name  |  Aktif sehingga $endDate  |  v$ver"
                        // A lost subscription redirects only after the stored subscription state
                        // has been updated.
                        if (!body.has_subscription) goToSubscribe()
                    }
                }
            } catch (_: Exception) { }
        }.start()
    }

    /**
     * Shows the message in a scrollable monospace text view inside an alert dialog whose single OK
     * button only dismisses it.
     */
    private fun showDebugDialog(title: String, message: String) {
        val tv = TextView(this).apply {
            text = message
            textSize = 12f
            setTextColor(android.graphics.Color.BLACK)
            setPadding(32, 32, 32, 32)
            typeface = android.graphics.Typeface.MONOSPACE
        }
        val scroll = android.widget.ScrollView(this).apply { addView(tv) }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(scroll)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Parses yyyy-MM-dd in the default locale and re-formats it as a two-digit day, a short month
     * name in Malay and a four-digit year. On any parse failure the input is returned unchanged,
     * so an unexpected format is shown as it is.
     */
    private fun formatDate(dateStr: String?): String {
        if (dateStr.isNullOrEmpty()) return "-"
        return try {
            val sdf  = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val sdf2 = java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale("ms"))
            sdf2.format(sdf.parse(dateStr)!!)
        } catch (e: Exception) { dateStr }
    }

    /**
     * Returns at once when there is no auth token. Otherwise both tokens go form-encoded in a POST
     * to save_fcm_token.php under RetrofitClient.baseUrl, sent from a background thread with
     * 15-second connect and read timeouts.
     */
    private fun registerFcmToken(fcmToken: String) {
        val authToken = AuthManager.getToken() ?: return
        Thread {
            var conn: java.net.HttpURLConnection? = null
            try {
                val url = java.net.URL(RetrofitClient.baseUrl + "save_fcm_token.php")
                conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                // URL-encoding keeps characters such as & or = inside a token from splitting the
                // form fields.
                val body = "fcm_token=${java.net.URLEncoder.encode(fcmToken, "UTF-8")}&auth_token=${java.net.URLEncoder.encode(authToken, "UTF-8")}"
                // Reading inputStream makes the POST complete and waits for the response. A
                // failure is only logged, and the connection is let go either way.
                conn.outputStream.use { it.write(body.toByteArray()) }
                conn.inputStream.close()
            } catch (e: Exception) {
                Log.e("FCM", "Token register failed: ${e.message}")
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the task, so back cannot return here; finish also ends this
     * activity.
     */
    private fun goToLogin() {
        startActivity(Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    /**
     * Uses the same flags and finish as goToLogin, so the subscribe screen starts a fresh task.
     */
    private fun goToSubscribe() {
        startActivity(Intent(this, SubscribeActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    /**
     * Matching is a case-insensitive substring test: "man" matches "Batman" and "Mango". A blank
     * query, such as only spaces, restores the full list, and every call builds a new adapter.
     */
    private fun filterMovies(query: String) {
        if (allMovies.isEmpty()) return
        val filtered = if (query.isBlank()) allMovies
            else allMovies.filter { it.title.contains(query, ignoreCase = true) }
        recyclerView.adapter = MovieAdapter(filtered) { movie -> openMovieDetail(movie) }
    }

    private fun closeSearch() {
        // Clearing the text fires the watcher, which refilters with an empty query; the final
        // filterMovies call also shows the full list.
        etSearch.setText("")
        searchLayout.visibility = android.view.View.GONE
        val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
        filterMovies("")
    }

    /**
     * Extras are keyed by field name. A null year is sent as 0 and a null subtitle_url as an empty
     * string, while the other nullable fields are passed as they are.
     */
    private fun openMovieDetail(movie: Movie) {
        startActivity(Intent(this, MovieDetailActivity::class.java).apply {
            putExtra("title", movie.title)
            putExtra("stream_url", movie.stream_url)
            putExtra("poster_url", movie.poster_url)
            putExtra("genre", movie.genre)
            putExtra("year", movie.year ?: 0)
            putExtra("description", movie.description)
            putExtra("movie_id", movie.id)
            putExtra("movie_type", movie.type)
            putExtra("subtitle_url", movie.subtitle_url ?: "")
        })
    }
}
