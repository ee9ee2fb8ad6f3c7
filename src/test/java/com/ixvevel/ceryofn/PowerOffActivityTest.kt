/*
 * Tests the launcher's power-off screen against a stub device directory, where empty marker files
 * decide whether su answers, grants or waits and whether input is allowed, and per-command logs
 * record every invocation. Each test wipes that directory, launches through the package's launch
 * intent and polls the status view until background attempts settle it. It then checks which
 * commands ran and in what order, what intent or toast resulted, and at which delay on the paused
 * main looper the activity finishes, if at all.
 */
package com.ixvevel.ceryofn

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PowerOffActivityTest {

    // The state of the device in stubs/: a file per grant, a log per command.
    private val device = File(System.getenv("STUB_DEVICE"))
    /**
     * The main looper is driven by hand: idle runs queued tasks and idleFor also advances the fake
     * clock.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())

    @Before
    fun resetDevice() {
        // Wiping first keeps grants and logs from an earlier test out of the next one.
        device.deleteRecursively()
        device.mkdirs()
    }

    /**
     * Only the file's existence matters, so an empty file is enough and repeating the call changes
     * nothing.
     */
    private fun set(name: String) = File(device, name).createNewFile()

    /**
     * A command that never ran leaves no file and reads as an empty list instead of throwing.
     */
    private fun log(name: String) = File(device, name).takeIf { it.exists() }?.readLines().orEmpty()

    /** Starts the app as the launcher does. */
    @Suppress("UNCHECKED_CAST")
    private fun launch() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.let {
        // Resolving the class from the launch intent also checks that the manifest's launcher
        // entry is this screen; setup runs create, start and resume.
        Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup()
    }

    /**
     * The content root holds one layout whose child 0 is the symbol and child 1 is the status
     * line.
     */
    private fun view(activity: Activity, index: Int) =
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(index) as TextView

    /** Runs the main thread until the attempts on the executor leave [resId] as the status. */
    private fun awaitStatus(activity: Activity, resId: Int) {
        // A wall-clock deadline and real sleeps are needed because the attempts run off the main
        // thread, while idle delivers the status updates they post.
        val deadline = System.currentTimeMillis() + 30_000
        while (view(activity, 1).text != app.getString(resId)) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            mainLooper.idle()
        }
    }

    private fun assertFinishesAfter(activity: Activity, millis: Long) {
        // Idling to one millisecond short and then one more proves the finish is scheduled at
        // exactly millis, e.g. 2499 ms not finishing and 2500 ms finishing.
        mainLooper.idleFor(Duration.ofMillis(millis - 1))
        assertFalse(activity.isFinishing)
        mainLooper.idleFor(Duration.ofMillis(1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launcherOpensThePowerOffScreen() {
        set("su.asking") // su waits for the user, so the first status still shows
        val screen = launch()
        val activity = screen.get()

        assertTrue(activity is PowerOffActivity)
        assertEquals(app.getString(R.string.app_name), app.applicationInfo.loadLabel(app.packageManager))
        assertEquals("⏻", view(activity, 0).text)
        assertEquals(Color.parseColor("#D4AF37"), view(activity, 0).currentTextColor)
        assertEquals(app.getString(R.string.status_requesting), view(activity, 1).text)

        // Once the screen is left, su is asked nothing more and nothing else opens.
        screen.destroy()
        // Releasing the waiting su and sleeping gives any later attempt time to run, so a single
        // logged call proves none followed.
        File(device, "su.asking").delete()
        Thread.sleep(1000)
        mainLooper.idle()
        assertEquals(1, log("su.log").size)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun rootPowersOffWithTheFirstCommandAndTheScreenStays() {
        set("su.grants")
        val activity = launch().get()

        awaitStatus(activity, R.string.status_shutting_down)
        assertEquals(listOf("-c svc power shutdown"), log("su.log"))
        // Ten further seconds with no finish show that success schedules no close.
        mainLooper.idleFor(Duration.ofSeconds(10))
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutRootTheSystemShutdownDialogOpens() {
        val activity = launch().get()

        awaitStatus(activity, R.string.status_system_dialog)
        val started = shadowOf(app).nextStartedActivity
        assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", started.action)
        assertTrue(started.getBooleanExtra("android.intent.extra.KEY_CONFIRM", false))
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The four su commands are tried in this order, and the opened dialog keeps the power key
        // from being sent.
        val commands = listOf("svc power shutdown", "reboot -p", "shutdown -h now", "cmd power shutdown")
        assertEquals(commands.map { "-c $it" }, log("su.log"))
        assertEquals(listOf<String>(), log("input.log"))
        assertFinishesAfter(activity, 2500)
    }

    @Test
    fun withoutRootOrDialogThePowerKeyIsSent() {
        // Starting an activity that nothing resolves now fails, so the shutdown dialog is
        // unavailable.
        shadowOf(app).checkActivities(true)
        set("input.grants")
        val activity = launch().get()

        awaitStatus(activity, R.string.status_power_key)
        assertEquals(listOf("keyevent 26"), log("input.log"))
        assertFinishesAfter(activity, 1500)
    }

    @Test
    fun whenNothingIsAllowedItSaysSo() {
        shadowOf(app).checkActivities(true)
        val activity = launch().get()

        awaitStatus(activity, R.string.shutdown_not_allowed)
        assertEquals(app.getString(R.string.shutdown_not_allowed), ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        // The power key is still tried without a grant before the screen admits defeat.
        assertEquals(listOf("keyevent 26"), log("input.log"))
        assertFinishesAfter(activity, 4000)
    }
}
