package es.valdelix.radio

/** Resultado del intento de envío de órdenes al módulo de radio. */
sealed interface ResultadoEnvio {
    /** Las órdenes se entregaron. */
    data object Enviado : ResultadoEnvio

    /** No se pudo enviar; [motivo] explica la causa. */
    data class Fallo(val motivo: String) : ResultadoEnvio
}
