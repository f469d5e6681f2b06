// Stand-in for org.maplibre.android.geometry (MapLibre Native 11.8.0): LatLng, LatLngBounds and
// VisibleRegion, plain values with the SDK's signatures and arithmetic.
package org.maplibre.android.geometry

/** Un punto geográfico en grados. */
class LatLng(var latitude: Double, var longitude: Double) {
    override fun equals(other: Any?) =
        other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode() = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString() = "LatLng [latitude=$latitude, longitude=$longitude]"
}

/** Rectángulo geográfico. */
class LatLngBounds(
    @JvmField val latitudeNorth: Double,
    @JvmField val longitudeEast: Double,
    @JvmField val latitudeSouth: Double,
    @JvmField val longitudeWest: Double,
) {
    val center: LatLng
        get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    override fun toString() =
        "N:$latitudeNorth; E:$longitudeEast; S:$latitudeSouth; W:$longitudeWest"

    /** Reúne puntos; como en el SDK, hacen falta al menos dos. */
    class Builder {
        private val puntos = mutableListOf<LatLng>()

        fun include(latLng: LatLng): Builder = apply { puntos += latLng }

        fun build(): LatLngBounds {
            require(puntos.size >= 2) { "Cannot create a LatLngBounds from ${puntos.size} items" }
            return LatLngBounds(
                puntos.maxOf { it.latitude }, puntos.maxOf { it.longitude },
                puntos.minOf { it.latitude }, puntos.minOf { it.longitude },
            )
        }
    }

    companion object {
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}

/** Lo que se ve en pantalla: sus cuatro esquinas y el rectángulo que las contiene. */
class VisibleRegion(
    @JvmField val farLeft: LatLng,
    @JvmField val farRight: LatLng,
    @JvmField val nearLeft: LatLng,
    @JvmField val nearRight: LatLng,
    @JvmField val latLngBounds: LatLngBounds,
)
