@file:Suppress(
    "RemoveRedundantQualifierName",
    "TopLevelPropertyNaming",
    "MemberVisibilityCanBePrivate"
)

package es.valdelix.feature.jornada

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds the button content as one shared lambda; because it is a var, reassigning it changes the
 * content for every caller.
 */
internal object ComposableSingletonsResumenJornadaKt {
  // Contenido del botón que avisa a todos del fin de la montería
  internal var lambda: @Composable RowScope.() -> Unit = {
    Text(text = "Avisar a todos: fin de monter\u00eda", modifier =
        Modifier.padding(vertical = 8.dp), fontWeight = FontWeight.Bold)
  }
}
