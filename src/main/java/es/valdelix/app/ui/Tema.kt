package es.valdelix.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Monte = Color(0xFF2B5234)
private val Naranja = Color(0xFFE0590D)
private val Papel = Color(0xFFF3EFE4)
private val Tinta = Color(0xFF1B1F1C)

/**
 * Only a light scheme is defined; TemaValdelix applies it regardless of the system's dark mode
 * setting.
 */
private val Colores = lightColorScheme(
    primary = Monte,
    onPrimary = Papel,
    secondary = Naranja,
    onSecondary = Color.White,
    background = Papel,
    onBackground = Tinta,
    surface = Color(0xFFFAF8F1),
    onSurface = Tinta
)

@Composable
fun TemaValdelix(contenido: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colores, content = contenido)
}
