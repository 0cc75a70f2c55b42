// Stand-in for CameraX's async transform.
package pipeline

fun interface AsyncTransform {
    fun transform(input: Any?): Any?
}
