package es.valdelix.domain

/**
 * Rol de una unidad de la montería en el mapa.
 */
enum class TipoUnidad { RECEPTOR, PUESTO, BATIDOR, PERRO }
