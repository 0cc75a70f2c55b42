// Stand-in for the geolocator plugin's service check and Play services' fused location source.
package location

import messaging.ChannelResult

class ServiceStatusCheck(@JvmField val result: ChannelResult)

class FusedLocationSource(@JvmField val options: Any?) {
    @JvmField var requested: Any? = null

    fun requestUpdates(options: Any?) {
        requested = options
    }
}
