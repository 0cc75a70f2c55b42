/*
 * Holds one nullable key and value, the pairs MapFactory.mapOf takes.
 */
package tuple

class KeyValuePair(@JvmField val key: Any?, @JvmField val value: Any?)
