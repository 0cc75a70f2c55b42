// Stand-ins for a CameraX async loader and geolocator's position callback.
package handlers

import android.location.Location
import errors.ErrorCode

class AsyncLoader(@JvmField val fetch: () -> Any?)

interface PositionCallback {
    fun onPosition(location: Location?)

    fun onError(code: ErrorCode)
}
