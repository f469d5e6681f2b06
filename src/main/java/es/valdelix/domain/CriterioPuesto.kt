package es.valdelix.domain

/**
 * Reglas para juzgar si una unidad está en su sitio.
 *
 * @param toleranciaMetros distancia máxima al puesto para darla por en su sitio.
 * @param sinSenalTrasMs tiempo sin posición tras el cual el puesto pasa a
 *   [EstadoPuesto.SIN_SENAL].
 */
data class CriterioPuesto(
    val toleranciaMetros: Double = 40.0,
    val sinSenalTrasMs: Long = 10 * 60 * 1_000L,
)
