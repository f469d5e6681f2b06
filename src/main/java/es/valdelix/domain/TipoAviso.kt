package es.valdelix.domain

/**
 * Tipo de un aviso enviado a todos.
 */
enum class TipoAviso { FIN_DE_MONTERIA, ALTO, PRUEBA }
