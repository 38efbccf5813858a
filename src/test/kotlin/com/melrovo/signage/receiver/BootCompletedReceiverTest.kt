/*
 * Runs BootCompletedReceiver under Robolectric against the real SignageApplication. Checks that
 * the manifest routes both boot actions to it, and that a boot starts SignageServerService and
 * MainActivity unless the stored autoStartOnBoot setting is false. Each test sends a broadcast
 * through deliver, then reads the queues of started services and activities that the shadow
 * application keeps.
 */
package com.melrovo.signage.receiver

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.melrovo.signage.MainActivity
import com.melrovo.signage.SignageApplication
import com.melrovo.signage.domain.UpdateSettingsRequest
import com.melrovo.signage.server.SignageServerService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

@RunWith(RobolectricTestRunner::class)
class BootCompletedReceiverTest {

    private val app = ApplicationProvider.getApplicationContext<SignageApplication>()
    /**
     * This action has no constant in Intent, so it is written out here.
     */
    private val quickBoot = "android.intent.action.QUICKBOOT_POWERON"

    /**
     * Sends the broadcast, runs the main looper, and when the receiver went async waits (bounded)
     * until its IO work has called finish() on the pending result. Returns whether it went async.
     */
    private fun deliver(intent: Intent): Boolean {
        app.sendBroadcast(intent)
        // Idling the main looper is what runs onReceive for the broadcast just sent.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails the test unless exactly one BootCompletedReceiver is registered.
        val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
            .filterIsInstance<BootCompletedReceiver>().single()
        val shadow = shadowOf(receiver)
        // The pending result's future completes only when finish() is called, so waiting on it
        // lets the background work land before the test reads the started queues. After ten
        // seconds the wait throws and the test fails.
        if (shadow.wentAsync()) {
            Shadow.extract<ShadowBroadcastPendingResult>(shadow.originalPendingResult).future.get(10, TimeUnit.SECONDS)
        }
        return shadow.wentAsync()
    }

    private fun assertAppStarted() {
        // The nextStarted calls remove the entry they return, so each assertAppStarted consumes
        // one boot's starts.
        assertEquals(SignageServerService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        val activity = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, activity?.component?.className)
        // Starting an activity from outside an activity requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue(activity!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    private fun assertNothingStarted() {
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun manifestRegistersReceiverForBothBootActions() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, quickBoot)) {
            // setPackage limits the query to this app, and exactly one receiver, the boot
            // receiver, must answer each action.
            val found = app.packageManager.queryBroadcastReceivers(Intent(action).setPackage(app.packageName), 0)
            assertEquals(action, listOf(BootCompletedReceiver::class.java.name), found.map { it.activityInfo.name })
        }
    }

    @Test
    fun bootActionsStartServerAndActivityOtherActionsDoNot() {
        // Addressed to the receiver directly, since its intent filter would not let it through.
        assertFalse(deliver(Intent("com.melrovo.signage.test.OTHER").setClass(app, BootCompletedReceiver::class.java)))
        assertNothingStarted()

        // Each boot action on its own must queue both the server and the activity.
        deliver(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertAppStarted()
        deliver(Intent(quickBoot))
        assertAppStarted()
    }

    @Test
    fun bootStartsNothingWhenAutoStartIsOff() {
        // The setting is written through the repository before the broadcast, so the receiver
        // finds auto-start off.
        runBlocking { app.repository.updateSettings(UpdateSettingsRequest(autoStartOnBoot = false)) }
        // Going async shows the broadcast reached the receiver and its settings check finished.
        assertTrue(deliver(Intent(Intent.ACTION_BOOT_COMPLETED)))
        assertNothingStarted()
    }
}
