package com.melrovo.signage.ui.player

import android.net.Uri
import android.view.LayoutInflater
import androidx.annotation.OptIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.melrovo.signage.R
import com.melrovo.signage.domain.ScaleMode
import java.io.File

/**
 * Plays one local video in the Media3 PlayerView held by R.layout.view_texture_player. A new
 * playbackKey builds a new player, so the same file starts again from the beginning; the player
 * is released when this leaves composition.
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoPlayerView(
    mediaFile: File,
    playbackKey: String,
    scaleMode: ScaleMode,
    isPaused: Boolean,
    videoMuted: Boolean,
    videoVolume: Float,
    isSingleVideoSeamlessLoop: Boolean,
    onVideoEnded: () -> Unit,
    onMediaError: () -> Unit
) {
    val context = LocalContext.current
    // The listener is added once per player, so it reads the latest callbacks through these.
    val currentOnVideoEnded by rememberUpdatedState(onVideoEnded)
    val currentOnMediaError by rememberUpdatedState(onMediaError)
    val player = remember(mediaFile, playbackKey) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(mediaFile)))
            prepare()
        }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) currentOnVideoEnded()
            }

            override fun onPlayerError(error: PlaybackException) {
                currentOnMediaError()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    AndroidView(
        factory = { ctx -> LayoutInflater.from(ctx).inflate(R.layout.view_texture_player, null) },
        modifier = Modifier.fillMaxSize(),
        update = { root ->
            val playerView = root.findViewById<PlayerView>(R.id.texture_player_view)
            playerView.player = player
            playerView.resizeMode = when (scaleMode) {
                ScaleMode.CONTAIN -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                ScaleMode.COVER -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                ScaleMode.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            // A seamless loop repeats inside the player, so STATE_ENDED is never reached.
            player.repeatMode = if (isSingleVideoSeamlessLoop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            player.volume = if (videoMuted) 0f else videoVolume
            player.playWhenReady = !isPaused
        }
    )
}
