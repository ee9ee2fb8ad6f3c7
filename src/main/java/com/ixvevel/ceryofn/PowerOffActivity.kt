/*
 * Tries to power off the device by escalating through three approaches, showing progress on a
 * plain full-screen status view. onCreate builds the view, then hands the work to one background
 * thread that tries root shell commands. If none succeeds, it posts back to the main thread to try
 * a system shutdown intent, then a simulated power key press, and otherwise shows a refusal
 * message. Delayed callbacks close the screen, and onDestroy stops the executor, which the loops
 * check so they abandon remaining attempts.
 */
package com.ixvevel.ceryofn

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PowerOffActivity : Activity() {

    /**
     * A single thread keeps the blocking root attempts off the UI thread and runs them one after
     * another.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned only inside buildUi, so onCreate must build the UI before writing any status text.
     */
    private lateinit var statusView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        statusView.text = getString(R.string.status_requesting)
        executor.execute { attemptShutdown() }
    }

    private fun buildUi(): LinearLayout {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setBackgroundColor(Color.parseColor("#040406"))
            setPadding(48, 48, 48, 48)
        }

        val icon = TextView(this).apply {
            text = "⏻"
            setTextColor(Color.parseColor("#D4AF37"))
            textSize = 72f
            gravity = android.view.Gravity.CENTER
        }
        root.addView(icon)

        statusView = TextView(this).apply {
            setTextColor(Color.parseColor("#F5F0E6"))
            textSize = 18f
            gravity = android.view.Gravity.CENTER
        }
        root.addView(statusView)

        return root
    }

    private fun attemptShutdown() {
        if (tryRootShutdown()) {
            setStatus(R.string.status_shutting_down)
            return
        }
        // Stops here if the activity was destroyed during the root attempts, so no UI work is
        // posted for a dead screen.
        if (executor.isShutdown) return

        mainHandler.post {
            if (trySystemShutdownDialog()) {
                setStatus(R.string.status_system_dialog)
                // The delay leaves time for the dialog to appear before this screen closes itself.
                mainHandler.postDelayed({ finishSafely() }, 2500L)
                return@post
            }

            if (tryPowerKeyEvent()) {
                setStatus(R.string.status_power_key)
                mainHandler.postDelayed({ finishSafely() }, 1500L)
                return@post
            }

            statusView.text = getString(R.string.shutdown_not_allowed)
            Toast.makeText(this, R.string.shutdown_not_allowed, Toast.LENGTH_LONG).show()
            mainHandler.postDelayed({ finishSafely() }, 4000L)
        }
    }

    private fun tryRootShutdown(): Boolean {
        // "su" is always kept so the PATH lookup gets tried; explicit paths stay only if they
        // exist. With just /system/bin/su present, two candidates remain, giving up to eight
        // attempts.
        val suCandidates = listOf(
            "su",
            "/system/xbin/su",
            "/system/bin/su",
            "/sbin/su",
            "/su/bin/su",
            "/magisk/.core/bin/su"
        ).filter { it == "su" || File(it).canExecute() || File(it).exists() }
            .distinct()

        val commands = listOf(
            "svc power shutdown",
            "reboot -p",
            "shutdown -h now",
            "cmd power shutdown"
        )

        // Every command is tried with one su binary before moving to the next, and each attempt
        // can block for up to 45 seconds.
        for (su in suCandidates) {
            for (cmd in commands) {
                if (executor.isShutdown) return false
                if (runSu(su, cmd)) return true
            }
        }
        return false
    }

    private fun runSu(suBinary: String, command: String): Boolean {
        var process: Process? = null
        return try {
            process = ProcessBuilder(suBinary, "-c", command)
                .redirectErrorStream(true)
                .start()
            // Success needs the process to exit within 45 seconds with code 0; on timeout it is
            // killed and counts as failure.
            val finished = process.waitFor(45, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                false
            } else {
                process.exitValue() == 0
            }
        } catch (_: Exception) {
            false
        } finally {
            // Runs whatever the outcome; process stays null if start threw.
            process?.destroy()
        }
    }

    /** Attempt to open the Android system shutdown confirm dialog. */
    private fun trySystemShutdownDialog(): Boolean {
        val candidates = listOf(
            "android.intent.action.ACTION_REQUEST_SHUTDOWN",
            "com.android.internal.intent.action.REQUEST_SHUTDOWN"
        )

        for (action in candidates) {
            try {
                val intent = Intent(action).apply {
                    putExtra("android.intent.extra.KEY_CONFIRM", true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Throws when nothing handles the action or the launch is refused, which moves on
                // to the next candidate. Success only means the launch was accepted.
                startActivity(intent)
                return true
            } catch (_: Exception) {
                // try next
            }
        }

        return false
    }

    /** Simulate physical power key. */
    private fun tryPowerKeyEvent(): Boolean {
        return try {
            // If the three-second wait times out, the && skips exitValue and the result is false.
            val process = ProcessBuilder("sh", "-c", "input keyevent ${KeyEvent.KEYCODE_POWER}")
                .redirectErrorStream(true)
                .start()
            (process.waitFor(3, TimeUnit.SECONDS) && process.exitValue() == 0).also { process.destroy() }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Can be called from the background thread because the text change is posted to the main
     * looper.
     */
    private fun setStatus(resId: Int) {
        mainHandler.post { statusView.text = getString(resId) }
    }

    private fun finishSafely() {
        // Avoids a second finish when a delayed callback fires after the screen is already
        // closing.
        if (!isFinishing) {
            finish()
        }
    }

    override fun onDestroy() {
        // shutdownNow interrupts a root attempt blocked in waitFor. runSu then returns false, and
        // the loop's isShutdown check ends the remaining attempts.
        executor.shutdownNow()
        super.onDestroy()
    }
}
