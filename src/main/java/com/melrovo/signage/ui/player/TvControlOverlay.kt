/*
 * Draws a full-screen control panel over the signage player for TV remote use: a header with the
 * active playlist, the current media position, the web panel address and a QR code of that
 * address, and below it a row of action buttons. All shown data comes from the SignageUiState
 * passed in, and each button only forwards to a caller-supplied callback, so the overlay keeps no
 * playback state of its own. TvControlOverlay picks a stacked or side-by-side header from the
 * available width. Each TvActionButton tracks its own focus to restyle itself and to react to
 * remote key releases, and the first button receives focus when the overlay enters composition.
 */
package com.melrovo.signage.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrovo.signage.domain.ScaleMode
import com.melrovo.signage.ui.theme.SignageColors
import com.melrovo.signage.ui.util.QrCodeGenerator

/**
 * The seven callbacks map one-to-one to the seven buttons. Labels such as pause/resume, rotation
 * and scale only change when the caller passes a new state after handling a callback.
 */
@Composable
fun TvControlOverlay(
    state: SignageUiState,
    onTogglePause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onCycleRotation: () -> Unit,
    onCycleScaleMode: () -> Unit,
    onOpenAndroidSettings: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so the same requester survives recomposition and the LaunchedEffect below targets
    // the node it was attached to on the pause/resume button.
    val firstFocusRequester = remember { FocusRequester() }
    // Cache the QR code so it is not regenerated on every recomposition.
    val qrBitmap = remember(state.serverUrl) {
        // 360 is passed to the generator as the requested size. The bitmap is then drawn scaled
        // into the 124dp area left inside the 144dp QR box after its 10dp padding on each side.
        QrCodeGenerator.generate(state.serverUrl, 360)
    }

    // Auto-focus the first action when the overlay opens.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the overlay enters composition. Any exception
        // from the request is swallowed, so a failed focus request leaves the overlay without an
        // initial focus instead of crashing.
        try { firstFocusRequester.requestFocus() } catch (_: Throwable) {}
    }

    // The when covers every ScaleMode constant, so adding a constant stops compilation until a
    // label is added here.
    val scaleModeLabel = when (state.settings.defaultScaleMode) {
        ScaleMode.CONTAIN -> "Ajustar"
        ScaleMode.COVER -> "Preencher"
        ScaleMode.STRETCH -> "Esticar"
    }

    // The padding is applied before the content is measured, so maxWidth is the screen width minus
    // 96dp. For example, a 720dp wide screen gives 624dp, which is below 680dp and selects the
    // stacked layout. A 960dp screen gives 864dp and selects the side-by-side row.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(SignageColors.overlayScrim)
            .padding(horizontal = 48.dp, vertical = 27.dp),
        contentAlignment = Alignment.Center
    ) {
        // Narrow panels stack the header info and the QR code vertically.
        val isCompact = maxWidth < 680.dp

        // The modifier order matters: clip comes before background so the fill follows the rounded
        // corners, and the final padding only insets the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(SignageColors.surfaceElevated)
                .border(1.dp, SignageColors.borderSubtle, RoundedCornerShape(20.dp))
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp)
        ) {
            // ───────────── Header info (playlist + URL + QR) ─────────────
            if (isCompact) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    OverlayHeaderInfo(state = state)
                    OverlayQrBlock(qrBitmap = qrBitmap, serverUrl = state.serverUrl)
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text whatever width is left after the fixed 144dp QR
                    // block and the 24dp spacer, so a long URL wraps instead of pushing the QR
                    // code out of the row.
                    OverlayHeaderInfo(state = state, modifier = Modifier.weight(1f))

                    Spacer(modifier = Modifier.width(24.dp))

                    OverlayQrBlock(qrBitmap = qrBitmap, serverUrl = state.serverUrl)
                }
            }

            // ───────────── Action Row ─────────────
            // FlowRow reflows the buttons to a second line instead of clipping
            // them on narrow panels.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // This is the only button marked primary and the only one wired to the focus
                // requester. Its label and icon flip with isPaused, so the same callback serves as
                // both pause and resume.
                TvActionButton(
                    label = if (state.isPaused) "Retomar" else "Pausar",
                    icon = if (state.isPaused) Icons.Default.PlayArrow else Icons.Default.Pause,
                    onClick = onTogglePause,
                    modifier = Modifier.focusRequester(firstFocusRequester),
                    isPrimary = true
                )

                TvActionButton(
                    label = "Anterior",
                    icon = Icons.Default.SkipPrevious,
                    onClick = onPrevious
                )

                TvActionButton(
                    label = "Próxima",
                    icon = Icons.Default.SkipNext,
                    onClick = onNext
                )

                // Shows the rotation currently stored in settings. It changes only after
                // onCycleRotation leads to a new state being passed in.
                TvActionButton(
                    label = "Rotação ${state.settings.rotationDegrees}°",
                    icon = Icons.Default.ScreenRotation,
                    onClick = onCycleRotation
                )

                TvActionButton(
                    label = "Escala: $scaleModeLabel",
                    icon = Icons.Default.AspectRatio,
                    onClick = onCycleScaleMode
                )

                TvActionButton(
                    label = "Config. TV",
                    icon = Icons.Default.Settings,
                    onClick = onOpenAndroidSettings
                )

                TvActionButton(
                    label = "Fechar",
                    icon = Icons.Default.Close,
                    onClick = onClose
                )
            }
        }
    }
}

@Composable
private fun OverlayHeaderInfo(
    state: SignageUiState,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes on the column, which is how the row layout passes in its weight.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "DISPLAYTV  •  CONTROLE RÁPIDO",
            color = SignageColors.signalAmber,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp
        )

        // Falls back to the standby text when no playlist is active.
        Text(
            text = state.activePlaylist?.name ?: "Em espera (Standby)",
            color = SignageColors.textPrimary,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )

        // currentIndex is zero-based, so index 0 out of 5 items reads "Mídia 1/5". When
        // currentItem is null, the fixed message is shown and the index is not used.
        Text(
            text = state.currentItem?.let {
                "Mídia ${state.currentIndex + 1}/${state.totalItems}: ${it.media.originalName}"
            } ?: "Nenhuma mídia em exibição no momento",
            color = SignageColors.textSecondary,
            fontSize = 16.sp
        )

        Spacer(Modifier.height(6.dp))

        Text(
            text = "Painel Web: ${state.serverUrl}",
            color = SignageColors.liveCyan,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace
        )

        // The PIN part of the line comes from settings.pinEnabled. The rest of the line is fixed
        // text.
        Text(
            text = "Segurança: ${if (state.settings.pinEnabled) "PIN ativo" else "Acesso livre na rede local"}  •  Botão Voltar fecha este menu",
            color = SignageColors.textMuted,
            fontSize = 14.sp
        )
    }
}

@Composable
private fun OverlayQrBlock(
    qrBitmap: Bitmap?,
    serverUrl: String
) {
    // The box keeps its 144dp size and white background even without a bitmap, so the header
    // layout does not shift.
    Box(
        modifier = Modifier
            .size(144.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .padding(10.dp),
        contentAlignment = Alignment.Center
    ) {
        // With a null bitmap, only the empty white box is drawn.
        if (qrBitmap != null) {
            Image(
                bitmap = qrBitmap.asImageBitmap(),
                contentDescription = "QR Code para $serverUrl",
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

@Composable
private fun TvActionButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isPrimary: Boolean = false
) {
    // The same source is given to both focusable and clickable, so focus gained through either one
    // drives isFocused below.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Focus takes precedence over isPrimary, so a focused primary button shows the amber focus
    // colour, not its interactive colour.
    val bgColor = when {
        isFocused -> SignageColors.signalAmber
        isPrimary -> SignageColors.surfaceInteractive
        else -> SignageColors.surfaceCard
    }
    val contentColor = if (isFocused) SignageColors.onPrimary else SignageColors.textPrimary
    val borderColor = if (isFocused) Color.White else SignageColors.borderSubtle
    val borderWidth = if (isFocused) 3.dp else 1.dp

    // The caller's modifier comes first, so a focusRequester passed in attaches to this button's
    // focusable node. The scale is a draw-time transform, so the 4% enlargement on focus does not
    // change the measured 56dp height or move neighbouring buttons in the FlowRow.
    Row(
        modifier = modifier
            .scale(if (isFocused) 1.04f else 1.0f)
            .height(56.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bgColor)
            .border(borderWidth, borderColor, RoundedCornerShape(12.dp))
            .focusable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            // Fire onClick on KeyUp of the D-pad center and Enter keys.
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp && (
                        event.key == Key.DirectionCenter ||
                            event.key == Key.Enter ||
                            event.key == Key.NumPadEnter
                    )
                ) {
                    // Reacting only to KeyUp fires the action once per press even if a held key
                    // repeats KeyDown. Returning true consumes the event, while other keys return
                    // false so D-pad navigation still moves focus.
                    onClick()
                    true
                } else {
                    false
                }
            }
            .semantics {
                // The label becomes the accessibility description, which is why the icon below
                // passes a null description and is not read twice.
                contentDescription = label
                role = Role.Button
            }
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = contentColor
        )
        // Fixed gap between the icon and the label. The row is centred, so wider labels grow the
        // button symmetrically within its 20dp side padding.
        Spacer(Modifier.width(10.dp))
        Text(
            text = label,
            color = contentColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
