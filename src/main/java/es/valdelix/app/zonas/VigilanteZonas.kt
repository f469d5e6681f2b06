package es.valdelix.app.zonas

/**
 * Vigilante de alarmas geográficas. Recibe posiciones y decide, zona a zona, si hay que
 * dar una alarma o avisar de una vuelta.
 *
 * Reglas:
 *  · zona SEGURA: alarma al SALIR de ella; volver a entrar da una vuelta;
 *  · zona PROHIBIDA: alarma al ENTRAR; salir de ella da una vuelta.
 *
 * Una zona recién vista NO avisa nada: solo apunta "dentro" o "fuera" según el radio exacto.
 * Los sucesos salen únicamente de los cambios posteriores.
 *
 * "Dentro" y "fuera" no parten del mismo radio: una vez conocido el estado, para salir hay
 * que pasar del radio más el margen y para entrar hay que quedar por debajo del radio menos
 * el margen. Así el ruido del GPS junto al límite no dispara avisos a cada lectura.
 */
class VigilanteZonas {

    private val dentro = mutableMapOf<String, Boolean>()

    /** Si la última evaluación dejó la posición dentro de la zona; null si aún no se ha evaluado. */
    fun estaDentro(zonaId: String): Boolean? = dentro[zonaId]

    /**
     * Returns events in zone-list order. Dropping a zone forgets its state, so if it comes back it
     * counts as newly seen and stays silent.
     */
    fun evaluar(zonas: List<Zona>, lat: Double, lon: Double): List<SucesoZona> {
        // Olvida el estado de las zonas que ya no están en la lista.
        dentro.keys.retainAll(zonas.map { it.id }.toSet())

        val sucesos = mutableListOf<SucesoZona>()
        for (zona in zonas) {
            val distancia = zona.distanciaAlCentroM(lat, lon)
            val antes = dentro[zona.id]
            val ahora = when {
                antes == null -> distancia <= zona.radioM
                // With radius 100, a zone already inside stays inside up to 115 m, and one outside
                // re-enters only below 85 m.
                antes -> distancia <= zona.radioM + MARGEN_M
                else -> distancia < zona.radioM - MARGEN_M
            }
            dentro[zona.id] = ahora

            // A first sighting or an unchanged state yields no event.
            if (antes == null || antes == ahora) continue
            // Any type other than SEGURA follows the entry rule.
            val huboAlarma = when (zona.tipo) {
                TipoZona.SEGURA -> !ahora   // suelta la zona → alarma;  vuelve → vuelta
                else -> ahora               // entra en la zona → alarma; sale → vuelta
            }
            sucesos += if (huboAlarma) SucesoZona.Alarma(zona) else SucesoZona.Vuelta(zona)
        }
        return sucesos
    }

    companion object {
        /** Margen de histéresis, en metros, alrededor del radio de cada zona. */
        const val MARGEN_M = 15f
    }
}
