/*
 * Pairs a value with an integer tag; it has no behavior of its own.
 */
package results

class TaggedResult(@JvmField val value: Any?, @JvmField val tag: Int)
