/*
 * Renders the full-screen signage player. A rotated viewport holds a black, tappable canvas that
 * shows either a standby screen or the current media item, with an optional control overlay and a
 * back-exit hint stacked on top. The screen reads everything from a SignageUiState and reports
 * user and playback events through callbacks, keeping only remembered lambdas and an interaction
 * source of its own. Each item is wrapped in a RenderSlot whose item id and nonce form the
 * AnimatedContent key, so a transition runs between items and again when the nonce changes. Images
 * load through Coil, and videos go to a separate player view.
 */
package com.melrovo.signage.ui.player

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import com.melrovo.signage.domain.MediaType
import com.melrovo.signage.domain.RotationDegrees
import com.melrovo.signage.domain.ScaleMode
import com.melrovo.signage.domain.TransitionType
import com.melrovo.signage.ui.theme.SignageColors
import java.io.File

/**
 * Layers are drawn in order inside one Box: media or standby first, then the overlay, then the
 * exit hint, so later layers cover earlier ones. The rotated viewport wraps all of them, so the
 * overlay and hint rotate together with the media.
 */
@Composable
fun SignagePlayerScreen(
    state: SignageUiState,
    onVideoEnded: () -> Unit,
    onMediaPlaybackError: () -> Unit,
    onToggleOverlay: () -> Unit,
    onTogglePause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onCycleRotation: () -> Unit,
    onCycleScale: () -> Unit,
    onOpenSystemSettings: () -> Unit,
    onCloseOverlay: () -> Unit
) {
    RotatedViewport(rotationDegrees = state.settings.rotationDegrees) {
        // Remembered so the clickable keeps the same interaction source across recompositions.
        // With a null indication, taps show no ripple.
        val source = remember { MutableInteractionSource() }
        // Tapping the canvas only opens the overlay. While the overlay is visible the clickable is
        // disabled, so background taps cannot toggle it again, and closing goes through
        // onCloseOverlay instead.
        val backgroundModifier = Modifier
            .fillMaxSize()
            .background(SignageColors.canvasBlack)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = !state.isOverlayVisible,
                onClick = onToggleOverlay
            )

        Box(modifier = backgroundModifier) {
            // A slot is built only when both the current item and its media file are non-null. If
            // either is null, the standby screen is shown instead.
            val currentSlot = if (state.currentItem != null && state.mediaFile != null) {
                RenderSlot(
                    itemId = state.currentItem.id,
                    mediaFile = state.mediaFile,
                    mediaType = state.currentItem.media.mediaType,
                    scaleMode = state.activeScaleMode,
                    nonce = state.playbackNonce
                )
            } else null

            if (currentSlot == null) {
                StandbyScreen(
                    mode = state.settings.standbyMode,
                    state.serverUrl,
                    rotationDegrees = state.settings.rotationDegrees
                )
            } else {
                // Clamps the configured duration into 0..2000 ms. For example, 5000 becomes 2000
                // and -100 becomes 0, and 0 then selects the no-animation branch below.
                val transitionMs = state.settings.transitionDurationMs.coerceIn(0, 2_000)
                // Keyed on the whole state, so the spec lambda is rebuilt whenever the state
                // changes. AnimatedContent evaluates it each time the target slot's key changes.
                val transitionSpec: AnimatedContentTransitionScope<RenderSlot>.() -> ContentTransform = remember(state, transitionMs) {
                    {
                        // A fade runs only for FADE with a positive duration. Any other transition
                        // type, or a zero duration, swaps content instantly.
                        if (state.settings.transitionType == TransitionType.FADE && transitionMs > 0) {
                            fadeIn(animationSpec = tween(transitionMs)) togetherWith fadeOut(animationSpec = tween(transitionMs))
                        } else {
                            EnterTransition.None togetherWith ExitTransition.None
                        }
                    }
                }
                
                // Defines slot identity for AnimatedContent. Slots with the same item id and nonce
                // count as the same content even if the scale mode differs, so such a change
                // updates in place without animating. A new nonce for the same item, for example
                // "42_3" to "42_4", is treated as new content and transitions again.
                val contentKey: (RenderSlot) -> String = remember {
                    { slot -> "${slot.itemId}_${slot.nonce}" }
                }

                AnimatedContent(
                    targetState = currentSlot,
                    transitionSpec = transitionSpec,
                    label = "SignageMediaTransition",
                    contentKey = contentKey
                ) { slot ->
                    when (slot.mediaType) {
                        MediaType.IMAGE -> ImageSlideView(
                            mediaFile = slot.mediaFile,
                            scaleMode = slot.scaleMode,
                            onError = onMediaPlaybackError
                        )
                        // playbackKey uses the same id_nonce format as the content key, so the
                        // video view gets a new key exactly when the slot is treated as new.
                        // Pause, mute, volume and loop flags come from the live state rather than
                        // from the slot.
                        MediaType.VIDEO -> VideoPlayerView(
                            mediaFile = slot.mediaFile,
                            playbackKey = "${slot.itemId}_${slot.nonce}",
                            scaleMode = slot.scaleMode,
                            isPaused = state.isPaused,
                            videoMuted = state.settings.videoMuted,
                            videoVolume = state.settings.videoVolume,
                            isSingleVideoSeamlessLoop = state.isSingleVideoSeamlessLoop,
                            onVideoEnded = onVideoEnded,
                            onMediaError = onMediaPlaybackError
                        )
                    }
                }
            }

            if (state.isOverlayVisible) {
                TvControlOverlay(
                    state = state,
                    onTogglePause = onTogglePause,
                    onPrevious = onPrevious,
                    onNext = onNext,
                    onCycleRotation = onCycleRotation,
                    onCycleScaleMode = onCycleScale,
                    onOpenAndroidSettings = onOpenSystemSettings,
                    onClose = onCloseOverlay
                )
            }

            // The 999.dp corner radius exceeds half the hint's height, so both ends of the pill
            // are fully rounded.
            if (state.isBackExitHintVisible) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 36.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(SignageColors.surfaceCard)
                        .padding(horizontal = 24.dp, vertical = 12.dp)
                ) {
                    Text(
                        text = "Pressione Voltar novamente para sair do DisplayTV",
                        color = SignageColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

@Composable
private fun ImageSlideView(
    mediaFile: File,
    scaleMode: ScaleMode,
    onError: () -> Unit
) {
    val context = LocalContext.current
    // CONTAIN fits the whole image inside the bounds, COVER crops to fill them, and STRETCH fills
    // both axes regardless of aspect ratio.
    val contentScale = when (scaleMode) {
        ScaleMode.CONTAIN -> ContentScale.Fit
        ScaleMode.COVER -> ContentScale.Crop
        ScaleMode.STRETCH -> ContentScale.FillBounds
    }
    val filePath = mediaFile.absolutePath
    // Part of the request key, so a file replaced at the same path with a new modification time
    // builds a new request and reloads. Without it, the remembered request would be reused.
    val lastModified = mediaFile.lastModified()
    val request = remember(filePath, lastModified) {
        ImageRequest.Builder(context)
            .data(mediaFile)
            .allowHardware(true)
            .build()
    }
    // Remembered per onError so AsyncImage receives a stable lambda. The error state itself is
    // discarded, and only onError is called.
    val errorHandler: (AsyncImagePainter.State.Error) -> Unit = remember(onError) {
        { onError() }
    }
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .background(SignageColors.canvasBlack),
        onError = errorHandler,
        contentScale = contentScale
    )
}

/**
 * Rotates its content about the center by the normalized angle, inside a full-size black box.
 */
@Composable
fun RotatedViewport(
    rotationDegrees: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Only normalized values of 90 and 270 trigger the size swap below. The normalized value is
    // also the angle applied to the layer.
    val normalizedRotation = RotationDegrees.normalize(rotationDegrees)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(SignageColors.canvasBlack),
        contentAlignment = Alignment.Center
    ) {
        // For example, on a 1920x1080 screen at 90 degrees, the content box is 1080 wide by 1920
        // tall and centered, so once rotated it covers the screen.
        val quarterTurn = normalizedRotation == 90 || normalizedRotation == 270
        // Remembered per angle so graphicsLayer gets the same block while the rotation is
        // unchanged. rotationZ turns the layer about its center by default.
        val layerBlock: GraphicsLayerScope.() -> Unit = remember(normalizedRotation) {
            { rotationZ = normalizedRotation.toFloat() }
        }
        // A quarter turn swaps width and height so the rotated content still fills the screen
        val contentModifier = if (quarterTurn) {
            Modifier
                .requiredSize(maxHeight, maxWidth)
                .graphicsLayer(block = layerBlock)
        } else {
            // At 0 or 180 degrees the dimensions already match the screen, so only the rotation is
            // applied.
            Modifier
                .fillMaxSize()
                .graphicsLayer(block = layerBlock)
        }
        Box(modifier = contentModifier) {
            content()
        }
    }
}
