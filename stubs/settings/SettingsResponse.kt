// Stand-in for Play services' location settings response.
package settings

class SettingsResponse(@JvmField val payload: SettingsPayload)

class SettingsPayload(@JvmField val states: LocationStates?)

class LocationStates(@JvmField val gpsUsable: Boolean, @JvmField val networkUsable: Boolean)
