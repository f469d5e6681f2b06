package es.valdelix.radio

/**
 * Estado del enlace con el receptor de radio.
 */
enum class EstadoEnlace { DESCONECTADO, CONECTANDO, CONECTADO }
