/*
 * Robolectric tests for polling, work scheduling, the screen and notification taps, run against
 * ServiceStub. Before each test a fresh test WorkManager is set up and the cookie PHPSESSID=s is
 * set, a session the stub answers once poll has filled it. poll runs PollWorker directly, and
 * pollAround checks whether one normal or faulty poll keeps the baseline that a later poll
 * compares against.
 */
package com.dalnelix.app

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.webkit.*
import androidx.work.*
import androidx.work.ListenableWorker.Result
import androidx.work.testing.*
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    private val cookies = CookieManager.getInstance()

    @Before fun logIn() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        cookies.setCookie(MainActivity.HOME, "PHPSESSID=s")
        ServiceStub.failWith = null
    }

    private fun poll(count: Int?): Result {
        // poll(n) gives session "s" events with ids "1".."n", titles Tn and bodies Bn, except that
        // event 3 has no body; a null count makes the stub answer with no "events" key.
        ServiceStub.sessions["s"] = count?.let { (1..it).map { mapOf("id" to "$it", "title" to "T$it", "body" to "B$it").filterValues { it != "B3" } } }
        return runBlocking { TestListenableWorkerBuilder<PollWorker>(context).build().doWork() }
    }

    /**
     * The first poll(1) sets a baseline and poll(2) runs after the login is restored. If the
     * baseline survived the middle poll, event 2 is new and one notification is expected; if it
     * was dropped, poll(2) only sets a new baseline and none is expected.
     */
    private fun pollAround(result: Result, posted: Int, feed: Int? = 1, fault: () -> Unit = {}) {
        notifications.cancelAll()
        poll(1)
        fault()
        assertEquals(result, poll(feed))
        logIn()
        poll(2)
        assertEquals(posted, notifications.activeNotifications.size)
    }

    @Test fun pollPostsEachNewEventAfterABaseline() {
        pollAround(Result.success(), 1)
        val extras = notifications.activeNotifications.single().notification.extras
        assertEquals("T2", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("B2", extras.getString(Notification.EXTRA_TEXT))
        // With feed 3, the middle poll posts events 2 and 3, event 3 without a body, and the final
        // poll(2) adds nothing, so two notifications remain.
        pollAround(Result.success(), 2, 3)
    }

    @Test fun logoutAndExpiryDropTheBaselineFailuresKeepIt() {
        // No cookie and the unknown session "old" (a 401 from the stub) should drop the baseline.
        // A 500 should ask for a retry and keep it, and a 200 without "events" should keep it too.
        pollAround(Result.success(), 0) { cookies.removeAllCookies(null) }
        pollAround(Result.success(), 0) { cookies.setCookie(MainActivity.HOME, "PHPSESSID=old") }
        pollAround(Result.retry(), 1) { ServiceStub.failWith = 500 }
        pollAround(Result.success(), 1, null)
    }

    /**
     * Enqueuing twice checks that the unique name still holds exactly one entry, which single()
     * enforces. The helper then waits up to 500 times 10 ms while that work is running.
     */
    private fun runUnique(name: String, enqueue: () -> Unit): WorkInfo {
        enqueue()
        enqueue()
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single() }
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work().id)
        repeat(500) { if (work().state == WorkInfo.State.RUNNING) Thread.sleep(10) }
        return work()
    }

    @Test fun scheduleKeepsOnePeriodicPoll() {
        val next = runUnique("dalnelix-poll") { PollWorker.schedule(context) }.nextScheduleTimeMillis
        assertTrue(next > System.currentTimeMillis() + 14 * 60_000)
    }

    @Test fun pollNowReplacesTheOneShotPoll() {
        assertEquals(WorkInfo.State.SUCCEEDED, runUnique("dalnelix-poll-now") { PollWorker.pollNow(context) }.state)
    }

    @Test fun screenLoadsTheServicePollsAndRetries() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.findViewById<WebView>(R.id.webView)!!
        assertEquals(MainActivity.HOME, shadowOf(view).lastLoadedUrl)
        view.webViewClient.onPageFinished(view, MainActivity.HOME)
        // WorkManager tags each request with its worker class name, so the two entries are the
        // periodic poll and the one-shot poll from onPageFinished.
        assertEquals(2, WorkManager.getInstance(context).getWorkInfosByTag(PollWorker::class.java.name).get().size)
        view.webViewClient.onReceivedError(view, -2, "offline", MainActivity.HOME)
        val errorLayout = activity.findViewById<View>(R.id.errorLayout)!!
        assertEquals(View.VISIBLE, errorLayout.visibility)
        activity.findViewById<View>(R.id.retryButton)!!.performClick()
        assertEquals(View.GONE, errorLayout.visibility)
        assertEquals(1, shadowOf(view).reloadInvocations)
    }

    @Test fun notificationTapOpensItsUrl() {
        Notifier.show(context, 7, "Title", "Body", "/news/7")
        val tap = shadowOf(notifications.activeNotifications.single().notification.contentIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("https://service.example/news/7", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
