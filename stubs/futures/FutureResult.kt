// Stand-in for a CameraX listenable future.
package futures

class FutureResult(@JvmField val value: Any?)
