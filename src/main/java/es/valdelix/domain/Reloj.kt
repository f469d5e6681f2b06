package es.valdelix.domain

import kotlin.time.Clock

/**
 * El instante actual, en milisegundos desde epoch.
 */
fun relojDelSistemaMs(): Long = Clock.System.now().toEpochMilliseconds()
