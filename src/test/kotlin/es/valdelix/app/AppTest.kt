package es.valdelix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import es.valdelix.reiniciarSingletons
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val regla = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val reglas: TestRule = RuleChain.outerRule { base, _ -> reiniciarSingletons(); base }.around(regla)

    @Test
    fun arrancaConBarraPestanasYZonas() {
        regla.onNodeWithText("Valdelix").assertIsDisplayed()
        listOf("Mapa", "Collar", "Zonas", "Ajustes").forEach { regla.onNodeWithText(it).assertIsDisplayed() }
        regla.onNodeWithText("Zonas").performClick()
        regla.onNodeWithText("LIVE al escaparse").assertIsDisplayed()
    }
}
