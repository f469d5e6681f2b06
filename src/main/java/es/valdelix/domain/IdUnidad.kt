package es.valdelix.domain

/**
 * Identidad numérica de una unidad.
 */
@JvmInline
value class IdUnidad(val valor: Int)
