package com.melrovo.signage

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.melrovo.signage.server.SignageServerService
import java.time.Duration
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the Android host for the app on this machine (README start command). Robolectric
 * creates SignageApplication from the manifest, MainActivity goes to resumed, the service the
 * activity asked for is created from its recorded intent, and the main looper keeps running until
 * the process is stopped, or for -Dhost.seconds=N.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class DisplayTvHost {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = ApplicationProvider.getApplicationContext<SignageApplication>()
        val serviceIntent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(SignageServerService::class.java, serviceIntent).create().startCommand(0, 0)
        val port = runBlocking { app.repository.getSettings().serverPort }
        println("DisplayTV em execução. Painel web: http://127.0.0.1:$port/")
        val seconds = System.getProperty("host.seconds")?.toLongOrNull() ?: 0L
        val end = if (seconds > 0) System.nanoTime() + seconds * 1_000_000_000 else Long.MAX_VALUE
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        service.destroy()
        activity.pause().stop().destroy()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(DisplayTvHost::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
