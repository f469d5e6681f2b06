package es.valdelix.app

import androidx.annotation.DrawableRes

/**
 * Las 4 pestañas de la app, cada una con su título e ícono.
 */
internal enum class Pestana(val titulo: String, @DrawableRes val icono: Int) {
    /**
     * Declaration order fixes ordinal and entries order.
     */
    MAPA("Mapa", R.drawable.ic_mapa),
    COLLAR("Collar", R.drawable.ic_collar),
    ZONAS("Zonas", R.drawable.ic_zonas),
    AJUSTES("Ajustes", R.drawable.ic_ajustes),
}
