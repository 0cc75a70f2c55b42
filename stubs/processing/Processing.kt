// Stand-in for CameraX's settable future and surface output.
package processing

import concurrent.FutureCompleter

class SettableResult {
    @JvmField var completer: FutureCompleter? = null
}

class SurfaceOutputEntry {
    @JvmField var closeCompleter: FutureCompleter? = null
}
