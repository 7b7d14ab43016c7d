/*
 * Runs MainActivity under Robolectric against a local backend process that serves a temporary copy
 * of the demo data folder. Each test checks what one way of loading a profile leaves on screen, in
 * WorkspaceStore and in the backend's recorded state. setUp gives every test a fresh folder and
 * process, and tearDown closes that process. Tests change what the backend serves by editing or
 * deleting JSON files in the folder between loads. The worker test builds WorkerParameters from
 * WorkManagerImpl's own configuration, so the scheduled worker class can be created and run
 * directly through doWork.
 */
package ru.minovel.vpn

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.google.android.material.tabs.TabLayout
import com.google.zxing.client.android.Intents
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The profile-loading jobs (typed, QR, deep link, restore, background sync) through MainActivity and the stand-in. */
@RunWith(ProviderInstallingTestRunner::class)
class WorkspaceLoadTest {
    /**
     * As a JUnit rule, the folder is created before each test and deleted after it, which also
     * drops that test's edited copy of the demo data.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    private lateinit var backend: BackendStandInProcess

    @Before
    fun setUp() {
        data = tmp.newFolder("data")
        // Copying first means rename and delete only touch this test's copy and never the files
        // under stubs/backend/demo. The relative path is resolved against the working directory of
        // the test run.
        File("stubs/backend/demo").copyRecursively(data)
        // The process serves from the copy, so a file written or deleted later changes what the
        // next fetch returns.
        backend = BackendStandInProcess(data)
    }

    @After
    fun tearDown() {
        // Runs even when assertions fail, so no backend process outlives its test.
        backend.close()
    }

    /**
     * Writes demo.json under another token with only display_name replaced, e.g. rename("other",
     * "MinoVel Other") creates other.json, which is served as token other. The match is on the
     * exact text, spacing included, so a differently formatted demo.json is copied unchanged. With
     * token "demo" it overwrites demo.json itself, so only the next fetch of demo sees the new
     * name.
     */
    private fun rename(token: String, name: String) {
        val demo = File(data, "demo.json").readText()
        File(data, "$token.json").writeText(demo.replace("\"display_name\": \"MinoVel Demo\"", "\"display_name\": \"$name\""))
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * A progress bar that is no longer visible is taken as the end of a load.
     */
    private fun MainActivity.awaitLoaded() = awaitMain { findViewById<View>(R.id.progressBar)!!.visibility != View.VISIBLE }
    /**
     * The input is set exactly as given, so blank text, tokens and onboarding URLs all reach the
     * activity unchanged.
     */
    private fun MainActivity.load(input: String) {
        findViewById<EditText>(R.id.bootstrapInput)!!.setText(input)
        findViewById<View>(R.id.loadButton)!!.performClick()
        awaitLoaded()
    }

    /** The tab shown, or null when the tabs are hidden (no profile). */
    private fun MainActivity.tab(): Int? =
        findViewById<TabLayout>(R.id.mainTabs)!!.takeIf { it.visibility == View.VISIBLE }?.selectedTabPosition

    /**
     * Robolectric records the permission request as an activity started for result. This takes
     * that request and feeds back a result using the platform's extra names for permission names
     * and grant results. On a grant the shadow app is given the permission first, so a later
     * permission check also passes. On a denial nothing is granted.
     */
    private fun MainActivity.answerCameraPermission(granted: Boolean) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
        awaitMain { true }
    }

    @Test
    fun typedProfileLoads_blankAndFailedLoadsShowStatuses_failureFallsBackToCache() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            // Blank input must stop at the input-required status.
            activity.load("  ")
            assertEquals(activity.getString(R.string.status_input_required), activity.text(R.id.statusText))

            // An unknown token has no profile in the data folder. With nothing cached yet, the
            // failure status is shown and the tabs stay hidden.
            activity.load(backend.bootstrapUrl("unknown"))
            assertEquals(activity.getString(R.string.status_bootstrap_failed), activity.text(R.id.statusText))
            assertEquals(null, activity.tab())

            // The onboarding /app/start/ form is typed here, yet the saved entry holds the
            // bootstrap URL, as the assertion on saved checks.
            activity.load("${backend.baseUrl}/app/start/demo")
            assertEquals(activity.getString(R.string.status_greeting, "MinoVel Demo"), activity.text(R.id.statusText))
            assertEquals("MinoVel Demo", activity.text(R.id.profileNameText))
            assertEquals(View.GONE, activity.findViewById<View>(R.id.profileCard)!!.visibility)
            assertEquals(MainScreenTab.VPN.index, activity.tab())
            val saved = WorkspaceStore.list(app).single()
            assertEquals(backend.bootstrapUrl("demo") to true, saved.bootstrapUrl to saved.isActive)
            // Push registration finishes after the load, so the test waits until the backend has
            // recorded exactly one registration before reading it.
            awaitMain { backend.state().getJSONArray("push_registrations").length() == 1 }
            assertEquals("demo", backend.state().getJSONArray("push_registrations").getJSONObject(0).getString("token_or_slug"))

            // With the file gone the backend can no longer serve demo. The activity is expected to
            // fall back to the copy saved by the earlier load, keeping the same name.
            File(data, "demo.json").delete()
            activity.load(backend.bootstrapUrl("demo"))
            assertEquals(activity.getString(R.string.status_network_cache_loaded), activity.text(R.id.statusText))
            assertEquals("MinoVel Demo", activity.text(R.id.profileNameText))
        }
    }

    @Test
    fun qrScanLoadsTheScannedLink_deniedAndCancelledShowStatuses() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val scanButton = activity.findViewById<View>(R.id.scanQrButton)!!
            // The first click asks for the camera permission, and the denial answered below ends
            // the flow with a status.
            scanButton.performClick()
            activity.answerCameraPermission(granted = false)
            assertEquals(activity.getString(R.string.status_qr_permission_denied), activity.text(R.id.statusText))

            // After a denial the next click asks again. The grant then leads to the scanner
            // intent, which is cancelled.
            scanButton.performClick()
            activity.answerCameraPermission(granted = true)
            val cancelled = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intents.Scan.ACTION, cancelled.action)
            shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
            assertEquals(activity.getString(R.string.status_qr_cancelled), activity.text(R.id.statusText))

            // The permission is now held, so this click starts the scanner directly and needs no
            // permission answer.
            scanButton.performClick()
            val scan = shadowOf(activity).nextStartedActivityForResult.intent
            // The scanned text arrives under ZXing's result extra. It is an onboarding URL, and
            // the stored active URL must be its bootstrap form.
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                Intent().putExtra(Intents.Scan.RESULT, "${backend.baseUrl}/app/start/demo"))
            activity.awaitLoaded()
            assertEquals("MinoVel Demo", activity.text(R.id.profileNameText))
            assertEquals(backend.bootstrapUrl("demo"), WorkspaceStore.activeWorkspace(app)!!.bootstrapUrl)
        }
    }

    @Test
    fun deepLinksLoadOnColdStartAndOnNewIntent() {
        // Creates the other profile so the second link has something to load.
        rename("other", "MinoVel Other")
        // The cold-start link is a minovel URL carrying the bootstrap URL, percent-encoded, in its
        // url parameter.
        val coldLink = Uri.parse("minovel://open?url=" + Uri.encode(backend.bootstrapUrl("demo")))
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, coldLink)).setup().use { controller ->
            val activity = controller.get()
            activity.awaitLoaded()
            assertEquals("MinoVel Demo", activity.text(R.id.profileNameText))

            // The second link is a plain https onboarding URL delivered to the running activity
            // through onNewIntent.
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${backend.baseUrl}/app/start/other")))
            activity.awaitLoaded()
            assertEquals("MinoVel Other", activity.text(R.id.profileNameText))
            // The list must be newest first, with only the last loaded workspace active.
            assertEquals(listOf("MinoVel Other" to true, "MinoVel Demo" to false),
                WorkspaceStore.list(app).map { it.clientName to it.isActive })
        }
    }

    @Test
    fun laterStartWithoutLinkShowsTheCacheAtOnceThenRefreshes() {
        // The first activity saves demo and is destroyed when use ends, so the next activity
        // starts with a cache but no link.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { it.get().load(backend.bootstrapUrl("demo")) }
        // Only the served copy changes; the saved cache still holds the old name.
        rename("demo", "MinoVel Renamed")

        // Only create() runs here. The cached profile and its status must be on screen before
        // start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        assertEquals("MinoVel Demo", activity.text(R.id.profileNameText))
        assertEquals(activity.getString(R.string.status_cached_workspace_ready), activity.text(R.id.statusText))
        assertEquals(MainScreenTab.VPN.index, activity.tab())

        // The refresh is expected once the activity starts; the test waits for the new name to
        // appear.
        controller.start().resume().visible()
        awaitMain { activity.text(R.id.profileNameText) == "MinoVel Renamed" }
        assertEquals(activity.getString(R.string.status_workspace_synced), activity.text(R.id.statusText))
        assertEquals("MinoVel Renamed", WorkspaceStore.activeWorkspace(app)!!.clientName)
        // No use block wraps this controller, so it is closed by hand.
        controller.close()
    }

    @Test
    fun scheduledRefreshWorkerRefetchesSavesNotifiesUpdateAndRefreshesPush() {
        // MinoVelApp has scheduled the periodic sync; its request names the worker to run.
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("minovel_workspace_periodic_sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        // WorkManager tags each request with its worker class name. The single tag is therefore
        // the class name that is handed to the factory below.
        assertEquals(setOf(WorkspaceRefreshWorker::class.java.name), scheduled.tags)

        // Loading first gives the worker an active workspace to refetch and a push registration to
        // renew.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { it.get().load(backend.bootstrapUrl("demo")) }
        awaitMain { PushRegistrationManager.readState(app).registered }
        // Baseline timestamp; the worker's re-registration must produce a later one.
        val registeredAt = PushRegistrationManager.readState(app).lastRegisterAtMillis
        rename("demo", "MinoVel Synced")
        // Granted so that the worker's update notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        val workManager = WorkManagerImpl.getInstance(app)
        val config = workManager.configuration
        val taskExecutor = workManager.workTaskExecutor
        // A random id, empty input, no tags, run attempt 1 and generation 0 are enough here. The
        // executors, factory and updaters come from the app's WorkManager, so the worker runs with
        // the same configuration as scheduled work.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            config.executor, config.workerCoroutineContext, taskExecutor, config.workerFactory,
            WorkProgressUpdater(workManager.workDatabase, taskExecutor),
            WorkForegroundUpdater(workManager.workDatabase, workManager.processor, taskExecutor))
        // The configured factory is tried first, with reflective construction from the class name
        // as the fallback. The cast to Worker lets doWork run synchronously on the test thread.
        val worker = config.workerFactory.createWorkerWithDefaultFallback(app, scheduled.tags.single(), params) as Worker
        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        // Two hits: the load above and the worker's refetch.
        assertEquals(2, backend.state().getJSONObject("bootstrap_hits").getInt("demo"))
        assertEquals("MinoVel Synced", WorkspaceStore.activeWorkspace(app)!!.clientName)
        assertTrue(WorkspaceSyncManager.readState(app).lastSuccessAtMillis > 0)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.notification_update_title), shadowOf(notification).contentTitle)
        // Re-registration finishes after doWork returns, so the test waits for a newer timestamp.
        awaitMain { PushRegistrationManager.readState(app).lastRegisterAtMillis > registeredAt }
        assertTrue(PushRegistrationManager.readState(app).registered)
    }
}
