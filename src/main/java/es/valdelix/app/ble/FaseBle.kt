/*
 * Phases of the BLE receiver; EstadoReceptor.fase starts at SIN_PERMISO.
 */
package es.valdelix.app.ble

enum class FaseBle { SIN_PERMISO, BLUETOOTH_APAGADO, BUSCANDO, CONECTANDO, CONECTADO }
