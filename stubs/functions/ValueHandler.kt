// Stand-in for CameraX's value function.
package functions

fun interface ValueHandler {
    fun handle(value: Any?): Any?
}
