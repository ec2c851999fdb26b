/*
 * Holds the colours and the three small building blocks the screens share: a titled card, a tinted
 * notice and a value pill. Each is a stateless composable that only lays out what it is given, so
 * changing a colour or a padding here changes every screen that uses it.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Named colours used across the screens; Ink and Muted are the text colours of CardBlock and
 * MetricPill.
 */
val Blue = Color(0xFF0F63FF)
val Green = Color(0xFF16A34A)
val Red = Color(0xFFDC2626)
val Ink = Color(0xFF0F172A)
val Muted = Color(0xFF64748B)
val Page = Color(0xFFF8FAFC)

/** White card with a bold title above its content. */
@Composable
fun CardBlock(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The outer padding is a margin around the card, so cards stacked in a list keep 6dp above and
    // below and 16dp at the sides.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        shadowElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, color = Ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

/** A one-line message on a tinted band of the given colour. */
@Composable
fun Notice(text: String, color: Color) {
    // Modifier order matters here: the first padding is an outer margin, the background is drawn
    // inside it at one tenth of the text colour's opacity, and the last padding spaces the text
    // within the band.
    Text(
        text = text,
        color = color,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .background(color.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .padding(12.dp),
    )
}

/** A small value with its label, as on the device screen. */
@Composable
fun MetricPill(value: String, label: String, color: Color) {
    // Same margin, background, inner-padding order as Notice, with one fixed light background
    // under every pill whatever its value colour.
    Column(
        modifier = Modifier
            .padding(4.dp)
            .background(Color(0xFFEFF6FF), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(value, color = color, fontWeight = FontWeight.Bold)
        Text(label, color = Muted, fontSize = 12.sp)
    }
}
