/*
 * Starts the embedded web server inside a foreground service. onCreate posts the ongoing
 * notification first, builds the server from the application's shared objects, then launches two
 * coroutines on one IO scope: one starts the server on the port read from settings, the other
 * restarts it on each RestartServer command. The scope and the server reference are the state that
 * onCreate and onDestroy share, and onDestroy cancels the coroutines before stopping the server.
 */
package com.melrovo.signage.server

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.melrovo.signage.R
import com.melrovo.signage.SignageApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the embedded web server running on the stored port, with the
 * application's shared repository, command bus, token store and screen capture.
 */
class SignageServerService : Service() {

    /**
     * Both ids are fixed, so every creation reuses the same channel and posts under the same
     * notification id.
     */
    companion object {
        private const val CHANNEL_ID = "signage_server"
        private const val NOTIFICATION_ID = 1001

        /**
         * Started through startForegroundService, so the service has to call startForeground soon
         * after creation, which onCreate does before anything else.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, SignageServerService::class.java))
        }
    }

    /**
     * The SupervisorJob means a failure in one launched coroutine does not cancel the other; IO is
     * used because the first start suspends on a settings read.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var server: EmbeddedWebServer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Runs first so the foreground requirement is met even if building the server takes time.
        startForeground(NOTIFICATION_ID, buildNotification())
        val app = application as SignageApplication
        val webServer = EmbeddedWebServer(
            context = app,
            repository = app.repository,
            commandBus = app.commandBus,
            tokenStore = app.sessionTokenStore,
            screenCaptureManager = app.screenCaptureManager,
        )
        server = webServer
        scope.launch {
            // getSettings is a suspend call, so the first start waits inside the coroutine instead
            // of blocking onCreate.
            webServer.start(app.repository.getSettings().serverPort)
        }
        // A port change from the settings route arrives here; the server moves to the new port.
        scope.launch {
            // filterIsInstance lets only RestartServer commands through, and this collector keeps
            // running until the scope is cancelled.
            app.commandBus.commands.filterIsInstance<PlaybackCommand.RestartServer>().collect { command ->
                webServer.start(command.newPort)
            }
        }
    }

    // The server is started once in onCreate; further start requests keep it as it is.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Cancelling first stops the restart collector, so it cannot start the server again after
        // stop.
        scope.cancel()
        server?.stop()
        server = null
        super.onDestroy()
    }

    private fun buildNotification() = run {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.server_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = getString(R.string.server_channel_desc) }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        // setOngoing keeps the notification from being swiped away while the server runs.
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.server_notification_title))
            .setContentText(getString(R.string.app_name))
            .setOngoing(true)
            .build()
    }
}
