package es.valdelix.feature.mapa

/** Rectángulo geográfico para acotar una descarga. */
data class Limites(val norte: Double, val sur: Double, val este: Double, val oeste: Double) {
    /**
     * Midpoint: norte 43 and sur 42 give latitude 42.5.
     */
    val centro: Punto get() = Punto((norte + sur) / 2, (este + oeste) / 2)
}
