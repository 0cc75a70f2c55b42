package collections

import tuple.KeyValuePair

object MapFactory {
    /** An ordered map of [pairs]. */
    @JvmStatic
    fun mapOf(vararg pairs: KeyValuePair): Map<Any?, Any?> = pairs.associateTo(LinkedHashMap()) { it.key to it.value }
}
