package es.valdelix.feature.mapa

/** Zona circular del mapa con su radio en metros. */
data class ZonaMapa(val nombre: String, val centro: Punto, val radioM: Int, val prohibida: Boolean, val enAlarma: Boolean)
