/*
 * Draws the player's idle screen. In BLACK mode it is a plain black canvas. Otherwise it shows a
 * live clock, a status badge, instructions and a QR card that point to the server URL.
 * StandbyScreen holds all shared state: a per-second clock value, pt-BR formatters and a QR bitmap
 * cached per URL. It turns the current time into strings and passes them to ClockAndStatusColumn
 * and QrAccessCard, which only render what they receive. The measured area picks a side-by-side
 * row or a stacked column, and both layouts reuse the same two children with different alignment.
 */
package com.melrovo.signage.ui.player

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrovo.signage.domain.StandbyMode
import com.melrovo.signage.ui.theme.SignageColors
import com.melrovo.signage.ui.util.QrCodeGenerator
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Tela exibida enquanto não há playlist ativa para o horário atual.
 */
@Composable
fun StandbyScreen(
    mode: StandbyMode,
    serverUrl: String,
    rotationDegrees: Int,
    modifier: Modifier = Modifier,
) {
    // BLACK returns before any remember or LaunchedEffect is reached, so in that mode no clock
    // loop runs and no QR bitmap is generated.
    if (mode == StandbyMode.BLACK) {
        Box(modifier = modifier.fillMaxSize().background(SignageColors.canvasBlack))
        return
    }

    // Relógio em tempo real, atualizado a cada segundo.
    var now by remember { mutableStateOf(LocalDateTime.now()) }
    // Keyed on Unit, the loop starts once when this branch enters composition. It is cancelled at
    // delay when the composable leaves, so the endless while does not outlive the screen. Each
    // write to now recomposes every reader of it.
    LaunchedEffect(Unit) {
        while (true) {
            now = LocalDateTime.now()
            // The tick is not aligned to second boundaries, so the shown seconds can lag the wall
            // clock by up to about one second. Every pass reads LocalDateTime.now() afresh, so the
            // lag never accumulates.
            delay(1_000)
        }
    }

    // Remembered without keys, the locale and the three formatters are built once for the lifetime
    // of this composition, not on every tick.
    val ptBr = remember { Locale("pt", "BR") }
    val timeFormatter = remember { DateTimeFormatter.ofPattern("HH:mm", ptBr) }
    val secondsFormatter = remember { DateTimeFormatter.ofPattern(":ss", ptBr) }
    // Java's pt-BR names for weekdays and months are lowercase, which is why the date text has its
    // first character uppercased further down.
    val dateFormatter = remember { DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", ptBr) }
    // Keyed on serverUrl, so the QR code is regenerated only when the URL changes, not on every
    // clock tick. The bitmap may be null, and QrAccessCard handles that case.
    val qrBitmap = remember(serverUrl) { QrCodeGenerator.generate(serverUrl, 440) }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(SignageColors.surfaceBase)
            .padding(horizontal = 48.dp, vertical = 27.dp),
    ) {
        // The constraints are measured inside the 48dp/27dp padding, and a square area counts as
        // landscape. For example, 1920x1080 selects the row and 1080x1920 selects the stacked
        // column.
        val isLandscapeLayout = maxWidth >= maxHeight

        // Textos dependentes do instante atual (relógio/data atualizados por estado).
        val timeText = now.format(timeFormatter)
        // These strings are computed inside the constraints lambda from now, so they are rebuilt
        // on each one-second state change.
        val secondsText = now.format(secondsFormatter)
        // Example: "segunda-feira, 3 de março" becomes "Segunda-feira, 3 de março". Only the first
        // character changes; the month name stays lowercase.
        val dateText = now.format(dateFormatter).replaceFirstChar { it.uppercase() }

        if (isLandscapeLayout) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this column all the width left after the 40dp spacer and the
                // card, which keeps the card pinned to the right edge.
                ClockAndStatusColumn(
                    timeText = timeText,
                    secondsText = secondsText,
                    dateText = dateText,
                    serverUrl = serverUrl,
                    rotationDegrees = rotationDegrees,
                    alignCenter = false,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(40.dp))
                QrAccessCard(qrBitmap = qrBitmap, serverUrl = serverUrl)
            }
        } else {
            // SpaceEvenly splits the spare vertical space above, between and below the two
            // children, so the pair stays centred on tall screens.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ClockAndStatusColumn(
                    timeText = timeText,
                    secondsText = secondsText,
                    dateText = dateText,
                    serverUrl = serverUrl,
                    rotationDegrees = rotationDegrees,
                    alignCenter = true,
                    modifier = Modifier,
                )
                QrAccessCard(qrBitmap = qrBitmap, serverUrl = serverUrl)
            }
        }
    }
}

@Composable
private fun ClockAndStatusColumn(
    timeText: String,
    secondsText: String,
    dateText: String,
    serverUrl: String,
    rotationDegrees: Int,
    alignCenter: Boolean,
    modifier: Modifier = Modifier,
) {
    // alignCenter drives both the children's horizontal alignment and the textAlign of the
    // wrapping texts below, so wrapped lines centre in portrait and stay left-aligned in
    // landscape.
    val alignment = if (alignCenter) Alignment.CenterHorizontally else Alignment.Start
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = alignment,
    ) {
        // Selo de status do player.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(SignageColors.surfaceCard)
                .border(1.dp, SignageColors.borderSubtle, RoundedCornerShape(999.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(SignageColors.statusSuccess)
            )
            Spacer(Modifier.width(10.dp))
            // The badge text is fixed apart from the rotation value, which is printed as received.
            // For example, 90 gives "ROTAÇÃO 90°", and the dot colour is constant.
            Text(
                text = "DISPLAYTV ONLINE  •  ROTAÇÃO $rotationDegrees°",
                color = SignageColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp,
            )
        }

        Spacer(Modifier.height(20.dp))

        // Relógio monumental
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The "tnum" feature asks for equal-width digits, so the time does not shift sideways
            // as digits change. The negative letter spacing tightens the large numerals.
            Text(
                text = timeText,
                color = SignageColors.textPrimary,
                fontSize = 84.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-2).sp,
                style = TextStyle(
                    fontFeatureSettings = "tnum"
                )
            )
            // The row aligns children by their bottom edges, and the 12dp bottom padding lifts the
            // smaller seconds text above the bottom of the big hour digits. It shares "tnum" for
            // the same steady width.
            Text(
                text = secondsText,
                modifier = Modifier.padding(start = 4.dp, bottom = 12.dp),
                color = SignageColors.signalAmber,
                fontSize = 36.sp,
                fontWeight = FontWeight.SemiBold,
                style = TextStyle(
                    fontFeatureSettings = "tnum"
                )
            )
        }

        Spacer(Modifier.height(6.dp))

        Text(
            text = dateText,
            color = SignageColors.textSecondary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Medium,
            textAlign = if (alignCenter) TextAlign.Center else TextAlign.Start,
        )

        Spacer(Modifier.height(24.dp))

        // Mensagem de standby
        Text(
            text = "Nenhuma playlist ativa para o horário atual.",
            color = SignageColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            textAlign = if (alignCenter) TextAlign.Center else TextAlign.Start,
        )
        Spacer(Modifier.height(6.dp))
        // The URL is embedded in the sentence as given, and this text wraps, which is why its line
        // height is set explicitly.
        Text(
            text = "Acesse o painel web em $serverUrl para enviar imagens, vídeos e agendar campanhas.",
            color = SignageColors.textMuted,
            fontSize = 16.sp,
            lineHeight = 23.sp,
            textAlign = if (alignCenter) TextAlign.Center else TextAlign.Start,
        )

        Spacer(Modifier.height(14.dp))
        Text(
            text = "Controle remoto: pressione OK ou MENU para abrir o painel rápido.",
            color = SignageColors.liveCyan,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            textAlign = if (alignCenter) TextAlign.Center else TextAlign.Start,
        )
    }
}

/**
 * QrAccessCard is a fixed-layout card that renders a precomputed bitmap and the URL. It holds no
 * state, so it only recomposes when its inputs change.
 */
@Composable
private fun QrAccessCard(qrBitmap: Bitmap?, serverUrl: String) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(SignageColors.surfaceCard)
            .border(1.dp, SignageColors.borderSubtle, RoundedCornerShape(20.dp))
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "PAINEL DE CONTROLE WEB",
            color = SignageColors.signalAmber,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
        )
        Spacer(Modifier.height(14.dp))

        // Área do QR Code
        Box(
            modifier = Modifier
                .size(210.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // With a null bitmap nothing is drawn, but the white 210dp box keeps its size, so the
            // card layout does not collapse.
            qrBitmap?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "QR Code de acesso ao painel web $serverUrl",
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // URL em destaque
        Text(
            text = serverUrl,
            color = SignageColors.liveCyan,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )

        Spacer(Modifier.height(4.dp))
        // This hint is a constant string and does not reflect the device's actual network
        // connection.
        Text(
            text = "Mesma rede Wi-Fi / Cabo",
            color = SignageColors.textMuted,
            fontSize = 13.sp,
        )
    }
}
