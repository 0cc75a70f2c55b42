// Stand-in for CameraX's plain value function.
package mapping

fun interface Mapper {
    fun map(value: Any?): Any?
}
