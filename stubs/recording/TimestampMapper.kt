// Stand-in for CameraX's recording timestamp mapper.
package recording

fun interface TimestampMapper {
    fun map(timestamp: Long?): Any?
}
