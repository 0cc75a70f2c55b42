// Stand-in for the geolocator plugin's service check and Play services' fused location source.
package location

import handlers.MethodResult

class ServiceStatusCheck(@JvmField val result: MethodResult)

class FusedLocationSource(@JvmField val options: Any?) {
    @JvmField var requested: Any? = null

    fun requestUpdates(options: Any?) {
        requested = options
    }
}
