// Stand-in for CameraX's observable consumer.
package consumers

import core.ObservedValue

fun interface ValueConsumer {
    fun accept(value: ObservedValue)
}
