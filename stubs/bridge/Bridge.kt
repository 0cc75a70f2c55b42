// Stand-in for the WebView plugin's instance manager and its completion callback.
package bridge

import java.lang.ref.WeakReference
import java.util.WeakHashMap

class InstanceManager {
    @JvmField val identifiers = WeakHashMap<Any, Long>()
    @JvmField val weakInstances = HashMap<Long, WeakReference<Any>>()
    @JvmField val strongInstances = HashMap<Long, Any>()
    @JvmField val referencesById = HashMap<WeakReference<Any>, Long>()

    fun addInstance(identifier: Long, instance: Any) {
        require(identifier !in weakInstances) { "Identifier has already been added: $identifier" }
        // No reference queue here: collected instances leave only through prepare, while the
        // plugin's manager polls a queue and tells Dart.
        val reference = WeakReference(instance)
        identifiers[instance] = identifier
        weakInstances[identifier] = reference
        strongInstances[identifier] = instance
        referencesById[reference] = identifier
    }

    fun getInstance(identifier: Long): Any? = weakInstances[identifier]?.get()

    /** Drops the entries whose instance has been collected. */
    fun prepare() {
        weakInstances.values.removeIf { it.get() == null }
        referencesById.keys.removeIf { it.get() == null }
    }
}

class CallbackBox(@JvmField val callback: (Result<Unit>) -> Unit)
