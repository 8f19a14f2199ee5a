package online.solnevel.client.ui

import androidx.compose.ui.graphics.Color

// Lowercase names the screens use for Theme.kt's tokens (a file of their own: on the JVM
// `green` and `Green` would both be getGreen()).
internal val green = Green
internal val greenDark = GreenDark
internal val coral = Coral
internal val coralDark = CoralDark
internal val gold = Gold
internal val indigo = Indigo
internal val accentRed = AccentRed
internal val danger = Danger
internal val success = Success
internal val pill = Pill
internal val fieldShape = FieldShape

/** Thin divider and faint-text tones, and the soft coral fill behind an empty avatar. */
internal val Line = Color(0xFFDCE8E4)
internal val Faint = Muted
internal val CoralSoft = CoralLight
