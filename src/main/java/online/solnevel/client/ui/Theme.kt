/*
 * Defines the app's Material 3 look: a shared palette, light and dark color schemes, corner shapes
 * and a type scale, plus HTTheme, which wraps screen content in them. HTTheme reads the saved
 * ThemeMode through ThemePrefs, resolves SYSTEM against the device's dark-mode setting, and picks
 * DarkColors or LightColors. It also publishes the current mode and a setter through
 * LocalThemeMode and LocalSetThemeMode, so any descendant can switch modes. The setter persists
 * the choice and updates the remembered state, which recomposes the tree with the new scheme.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Palette ─────────────────────────────────────────────────────────────────
val Green = Color(0xFF22C29B)
val GreenDark = Color(0xFF16916F)
val GreenLight = Color(0xFFD3F5EA)
val Coral = Color(0xFFFF9270)
val CoralDark = Color(0xFFE67953)
val CoralLight = Color(0xFFFFE3D8)
val Gold = Color(0xFFF4B740)
val GoldLight = Color(0xFFFFF0D1)
val AccentRed = Color(0xFFD94F4F)
val AccentRedLight = Color(0xFFFFEAEA)
/**
 * Holds the same literal as GreenDark but is a separate value, so editing one leaves the other
 * unchanged.
 */
val Indigo = Color(0xFF16916F)
val BgSoft = Color(0xFFF3FBF8)

/**
 * Success repeats Green's literal, while Danger refers to AccentRed directly and follows any
 * change to it.
 */
val Success = Color(0xFF22C29B)
val Danger = AccentRed
val Muted = Color(0xFF8FA9A2)

// Dark surfaces
private val DarkBg = Color(0xFF0E2420)
private val DarkSurface = Color(0xFF17352F)
private val DarkSurfaceVariant = Color(0xFF1E4038)
private val DarkOutline = Color(0xFF8FB0A8)
private val DarkOnSurface = Color(0xFFF3FAF8)

// Light surfaces
private val LightOnSurface = Color(0xFF10241F)
private val LightOutline = Color(0xFF5E7A73)
private val LightSurfaceVariant = Color(0xFFE6F3EF)

/**
 * Roles not passed here, such as onTertiaryContainer and onErrorContainer, keep lightColorScheme's
 * defaults.
 */
private val LightColors = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    primaryContainer = GreenLight,
    onPrimaryContainer = GreenDark,
    secondary = Coral,
    onSecondary = Color.White,
    secondaryContainer = CoralLight,
    onSecondaryContainer = CoralDark,
    tertiary = Gold,
    onTertiary = Color.White,
    tertiaryContainer = GoldLight,
    background = BgSoft,
    onBackground = LightOnSurface,
    surface = Color.White,
    onSurface = LightOnSurface,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightOutline,
    error = Danger,
    onError = Color.White,
    errorContainer = AccentRedLight,
    outline = LightOutline,
    outlineVariant = Color(0xFFCBE0D9),
)

/**
 * Uses the same primary, secondary and tertiary as LightColors, with darker containers and
 * on-colors; onError and errorContainer are not passed and keep darkColorScheme's defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Green,
    onPrimary = Color(0xFF04352A),
    primaryContainer = Color(0xFF1B4A3E),
    onPrimaryContainer = GreenLight,
    secondary = Coral,
    onSecondary = Color(0xFF3B1B0E),
    secondaryContainer = Color(0xFF4A2A1B),
    onSecondaryContainer = CoralLight,
    tertiary = Gold,
    onTertiary = Color(0xFF3B2A0E),
    tertiaryContainer = Color(0xFF4A3A1B),
    background = DarkBg,
    onBackground = DarkOnSurface,
    surface = DarkSurface,
    onSurface = DarkOnSurface,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkOutline,
    error = Color(0xFFEF8A8A),
    outline = DarkOutline,
    outlineVariant = Color(0xFF2A5248),
)

// Rounded corners, growing with each size tier.
private val CabinetShapes = Shapes(
    extraSmall = RoundedCornerShape(14.dp),
    small = RoundedCornerShape(18.dp),
    medium = RoundedCornerShape(24.dp),
    large = RoundedCornerShape(30.dp),
    extraLarge = RoundedCornerShape(40.dp),
)

/** Fully-round corners for pill-shaped controls. */
internal val Pill = RoundedCornerShape(50)


/** Shared shape for text fields that are styled inline. */
internal val FieldShape = RoundedCornerShape(16.dp)

// Type scale; roles not set here keep Material's defaults.
private val CabinetTypography = Typography(
    displaySmall = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 40.sp),
    headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp),
    titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 21.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 15.sp),
)

/**
 * Current theme mode and a setter for it, both provided by [HTTheme] to
 * the whole Compose tree.
 */
val LocalThemeMode = compositionLocalOf { ThemeMode.SYSTEM }
/**
 * The default setter does nothing, so calls made from outside HTTheme are dropped;
 * compositionLocalOf makes readers recompose when the provided value changes.
 */
val LocalSetThemeMode = compositionLocalOf<(ThemeMode) -> Unit> { {} }

@Composable
fun HTTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Stores the application context, not the Activity, in uiContext on every composition of
    // HTTheme.
    uiContext = context.applicationContext
    // Preferences are read once when HTTheme enters composition; later changes arrive only through
    // setMode, not by rereading storage.
    var mode by remember { mutableStateOf(ThemePrefs.load(context)) }
    // Only SYSTEM depends on the device; for example, with mode SYSTEM and the OS in dark mode,
    // darkTheme is true and DarkColors is used.
    val darkTheme = when (mode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    // Remembered per context so the same lambda is provided across recompositions; it saves first,
    // then assigns mode, which triggers recomposition with the new scheme.
    val setMode = remember(context) {
        { newMode: ThemeMode -> ThemePrefs.save(context, newMode); mode = newMode }
    }
    CompositionLocalProvider(
        LocalThemeMode provides mode,
        LocalSetThemeMode provides setMode,
    ) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = CabinetTypography,
            shapes = CabinetShapes,
        ) {
            // A full-size Surface paints the scheme's background behind content and sets the
            // matching default content color for it.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
                content = content,
            )
        }
    }
}
