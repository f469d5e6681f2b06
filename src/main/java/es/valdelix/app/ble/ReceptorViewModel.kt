/*
 * Hands the screen the state of the single shared receptor and forwards permission checks, demo
 * readings, mode requests and trail clearing to it.
 */
package es.valdelix.app.ble

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import es.valdelix.app.zonas.RepositorioZonas

import kotlinx.coroutines.flow.StateFlow

class ReceptorViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Every view model gets the same instance from ReceptorBle.de, so they share one connection
     * and one state.
     */
    private val receptor = ReceptorBle.de(app)
    val estado: StateFlow<EstadoReceptor> = receptor.estado

    val zonas: RepositorioZonas = RepositorioZonas.de(app)

    fun tienePermisos(): Boolean = receptor.tienePermisos()

    /**
     * Demo readings take the same path as real telemetry, so they also update the stored trail.
     */
    fun registrarDemo(l: LecturaCollar) = receptor.registrar(l)

    fun simularConectado() = receptor.simularConectado()

    /** Pide al collar un modo de telemetría. */
    fun pedirModo(idCollar: Int, modo: Int): Boolean = receptor.pedirModo(idCollar, modo)

    fun borrarRastro() = receptor.borrarRastro()
}
