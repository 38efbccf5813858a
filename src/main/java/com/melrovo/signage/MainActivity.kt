/*
 * Runs the full-screen signage player: keeps the screen on, hides the system bars, starts the
 * server service and draws the player screen from the view model's state. Remote-control keys
 * become view model actions in dispatchKeyEvent, and whether the overlay is visible decides if the
 * D-pad and OK keys are handled here or passed on to the focused UI. A coroutine tied to the
 * activity lifecycle reads the application's command bus and opens system settings screens for two
 * commands. The screen capture manager is attached on each resume and detached on destroy.
 */
package com.melrovo.signage

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.melrovo.signage.server.PlaybackCommand
import com.melrovo.signage.server.SignageServerService
import com.melrovo.signage.ui.player.SignagePlayerScreen
import com.melrovo.signage.ui.player.SignageViewModel
import com.melrovo.signage.ui.theme.DisplayTvTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * This factory lambda runs only when the view model is first created, and it casts the
     * application to SignageApplication to get the repository and command bus the view model is
     * built from.
     */
    private val viewModel by viewModels<SignageViewModel> {
        val application = application as SignageApplication
        SignageViewModel.Factory(
            repository = application.repository,
            commandBus = application.commandBus,
        )
    }

    /**
     * Stores the time of the last Back press that did not exit. Because it starts at 0, the first
     * press always shows the hint instead of finishing.
     */
    private var lastBackPressedMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applyImmersiveFullscreen()

        SignageServerService.start(this)
        // The collector is launched in lifecycleScope, so it stops when the activity is destroyed
        // and starts again on recreation.
        observeSystemCommands()

        setContent {
            DisplayTvTheme {
                // Collection pauses while the activity is below STARTED, so state changes that
                // arrive in the background are picked up on return.
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                SignagePlayerScreen(
                    state = state,
                    onVideoEnded = viewModel::onVideoEnded,
                    onMediaPlaybackError = viewModel::onMediaPlaybackError,
                    onToggleOverlay = viewModel::toggleOverlay,
                    onTogglePause = viewModel::togglePause,
                    onPrevious = viewModel::previousItem,
                    onNext = viewModel::nextItem,
                    onCycleRotation = viewModel::cycleRotation,
                    onCycleScale = viewModel::cycleScaleMode,
                    onOpenSystemSettings = ::openAndroidSettings,
                    onCloseOverlay = viewModel::hideOverlay,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        (application as SignageApplication)
            .screenCaptureManager
            .attach(this)
        // The system bars are hidden again here, because another activity, such as a settings
        // screen opened from this one, may leave them showing.
        applyImmersiveFullscreen()
    }

    override fun onDestroy() {
        (application as SignageApplication)
            .screenCaptureManager
            .detach(this)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus comes back after a swipe-revealed bar or a dialog closes, so the bars are hidden
        // again at that point.
        if (hasFocus) {
            applyImmersiveFullscreen()
        }
    }

    /**
     * dispatchKeyEvent ловит физические коды кнопок до раздачи фокусированным View.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down is acted on, so one press triggers each action once, and key-up passes
        // through unchanged.
        if (event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }

        // The overlay flag is read straight from the state flow at the moment of the key press,
        // not from the composed state.
        val isOverlayVisible = viewModel.uiState.value.isOverlayVisible

        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Holding Back repeats key-down; only the first one counts as a press.
                if (event.repeatCount > 0) return true
                if (isOverlayVisible) {
                    viewModel.hideOverlay()
                    return true
                }

                val now = System.currentTimeMillis()
                // For example, a press at 10000 ms stores the time and shows the hint. A press at
                // 11500 ms is 1500 ms later, under 2000, so the activity finishes. A press at
                // 12500 ms would instead store the new time and show the hint again.
                if (now - lastBackPressedMs < 2_000) {
                    finish()
                } else {
                    lastBackPressedMs = now
                    viewModel.showBackExitHint()
                }
                return true
            }

            // When the overlay is visible, the left, right and OK keys fall through to super, so
            // the focused overlay controls get them for navigation.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (!isOverlayVisible) {
                    viewModel.previousItem()
                    return true
                }
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (!isOverlayVisible) {
                    viewModel.nextItem()
                    return true
                }
            }

            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // Один центральный OK открывает настройки. Пауза слайда
                // остаётся доступной через явный media key play/pause/space.
                if (!isOverlayVisible) {
                    viewModel.showOverlay()
                    return true
                }
            }

            // Play/pause, menu and the media next and previous keys act whether or not the overlay
            // is visible.
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                viewModel.togglePause()
                return true
            }

            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_INFO -> {
                viewModel.toggleOverlay()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                viewModel.nextItem()
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                viewModel.previousItem()
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }

    private fun observeSystemCommands() {
        val app = application as SignageApplication
        lifecycleScope.launch {
            app.commandBus.commands.collect { command ->
                when (command) {
                    PlaybackCommand.OpenHomeSettings -> openHomeLauncherSettings()
                    PlaybackCommand.OpenOverlayPermission -> openOverlayPermissionSettings()
                    else -> Unit
                }
            }
        }
    }

    private fun openHomeLauncherSettings() {
        // If no activity can handle the home-settings intent, startActivity throws and the general
        // settings screen is tried instead. A second failure is also swallowed.
        runCatching {
            startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        }.onFailure {
            runCatching { startActivity(Intent(Settings.ACTION_SETTINGS)) }
        }
    }

    private fun openOverlayPermissionSettings() {
        // The package: URI points the permission screen at this app. If it cannot open, the app's
        // details page is opened instead.
        runCatching {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
            )
        }.onFailure {
            runCatching {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                )
            }
        }
    }

    private fun openAndroidSettings() {
        // Any failure to open settings is ignored, and the player stays on screen.
        runCatching {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun applyImmersiveFullscreen() {
        // Turning off decor fitting lets the content draw behind the bars. With the swipe
        // behaviour, a swipe shows the bars only for a short time before they hide again.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
