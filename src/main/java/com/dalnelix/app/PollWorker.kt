/*
 * Polls a JSON notifications endpoint in the background, using the PHPSESSID cookie the WebView
 * stored, and posts a notification for each event id missing from the id set saved last time.
 * Shared preferences hold that set and a baselined flag, and both are cleared when there is no
 * session or the server answers 401. The first successful fetch after that only records ids, so
 * events already present never notify. Other statuses and any exception ask WorkManager to retry,
 * and the companion enqueues the periodic and immediate runs under separate unique names.
 */
package com.dalnelix.app

import android.content.Context
import android.webkit.CookieManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

class PollWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Session shared with the WebView (same cookie store).
        val cookies = CookieManager.getInstance().getCookie("https://service.example/")
        // Cookie strings look like "a=1; b=2", so splitting on ';' and trimming gives single
        // entries, and the whole "PHPSESSID=..." pair is sent back verbatim as the Cookie header.
        val session = cookies?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("PHPSESSID=") }
        if (session == null) {
            // Logged out: drop the baseline so a fresh login baselines silently.
            prefs.edit().remove(KEY_SEEN).putBoolean(KEY_BASELINED, false).apply()
            return@withContext Result.success()
        }

        val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Cookie", session)
            setRequestProperty("Accept", "application/json")
        }
        try {
            when (conn.responseCode) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    prefs.edit().remove(KEY_SEEN).putBoolean(KEY_BASELINED, false).apply()
                    Result.success()
                }
                HttpURLConnection.HTTP_OK -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // A body without an "events" array succeeds but leaves the stored set and flag
                    // unchanged, while unparseable JSON throws and is retried.
                    val events = JSONObject(body).optJSONArray("events") ?: return@withContext Result.success()
                    val seen = prefs.getStringSet(KEY_SEEN, emptySet())!!
                    val baselined = prefs.getBoolean(KEY_BASELINED, false)
                    // This set replaces the stored one rather than adding to it, so an id that
                    // leaves the feed is forgotten and would notify again if it came back.
                    val current = LinkedHashSet<String>()

                    for (i in 0 until events.length()) {
                        val ev = events.getJSONObject(i)
                        val id = ev.getString("id")
                        current += id
                        if (baselined && id !in seen) {
                            // Using the id's hashCode gives the same event the same notification
                            // id on every poll.
                            Notifier.show(
                                applicationContext, id.hashCode(),
                                ev.optString("title"), ev.optString("body"),
                                ev.optString("url", "/")
                            )
                        }
                    }
                    // Setting the flag only after a full pass means the next poll compares against
                    // this exact list, e.g. ids {a,b} stored and {a,b,c} fetched notifies only c.
                    prefs.edit().putStringSet(KEY_SEEN, current).putBoolean(KEY_BASELINED, true).apply()
                    Result.success()
                }
                else -> Result.retry()
            }
        } catch (e: Exception) {
            Result.retry()
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        const val PREFS = "dalnelix"
        private const val KEY_SEEN = "seen_events"
        private const val KEY_BASELINED = "baselined"
        private const val ENDPOINT = "https://service.example/api/notifications.php"
        private const val UNIQUE_PERIODIC = "dalnelix-poll"
        private const val UNIQUE_NOW = "dalnelix-poll-now"

        private val online = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()

        /** Schedule the recurring poll (WorkManager's ~15 min minimum). */
        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequest.Builder(PollWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(online).build()
            // KEEP leaves an existing periodic poll untouched, so repeated schedule calls don't
            // reset its timing.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        /** Fire one poll right now. */
        fun pollNow(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(PollWorker::class.java)
                .setConstraints(online).build()
            // REPLACE cancels any unfinished immediate poll and enqueues this one, so quick
            // repeated calls end up as a single fetch.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                UNIQUE_NOW, ExistingWorkPolicy.REPLACE, req)
        }
    }
}
