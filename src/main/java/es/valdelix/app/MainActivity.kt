package es.valdelix.app

import android.content.pm.ApplicationInfo
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import es.valdelix.app.ui.TemaValdelix

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dibuja de borde a borde; cada pantalla maneja sus insets.
        enableEdgeToEdge()
        // Modo demo (solo builds depurables): abre en una vista fija, con el zoom pedido por extras.
        // Los builds no depurables ignoran ambos extras.
        val debugBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // A null intent compares as not true, so demo stays false.
        val demo = debugBuild && intent?.getBooleanExtra("demo", false) == true
        // This runs only when demo is true, which needs a non-null intent. A missing zoom extra
        // falls back to 16.
        val zoomDemo = if (demo) intent.getFloatExtra("zoom", 16f).toDouble() else 16.0
        setContent {
            TemaValdelix {
                AppValdelix(centroDemo = demo, zoomDemo = zoomDemo)
            }
        }
    }
}
