// Stand-in for the geolocator plugin's error codes.
package errors

enum class ErrorCode(private val description: String) {
    locationServicesDisabled("Location services are disabled."),
    errorWhileAcquiringPosition("An error occurred while acquiring the device's position."),
    ;

    fun toDescription() = description
}
