/*
 * Handles incoming channel messages against a shared instance cache, with dispatchId choosing the
 * action: 0 disposes one instance by its identifier, and any other value empties the cache. Both
 * paths build a reply list and send it once through the given reply: a single null on success, or
 * a three-element error list on failure.
 */
package app.plugin.callback

import android.util.Log

import bridge.InstanceManager
import messaging.MessageHandler
import replies.MessageReply

/**
 * Removes a single instance (dispatch 0) or clears every instance from [cache].
 */
class CacheClearingHandler(@JvmField val cache: InstanceManager, @JvmField val dispatchId: Int) : MessageHandler {
    /**
     * For dispatch 0 the message must be a list whose first element is a Long. These casts run
     * outside the try, so a malformed message throws out of onMessage instead of producing an
     * error reply.
     */
    override fun onMessage(message: Any?, reply: MessageReply) {
        when (dispatchId) {
            0 -> {
                val args = message as List<Any?>
                val identifier = args[0] as Long
                val list: List<Any?> =
                    try {
                        // prepare runs before the lookup and the removal, so anything it throws
                        // skips both steps and ends in the error reply.
                        cache.prepare()
                        val instance = cache.getInstance(identifier)
                        // Only a ManagedWebView is destroyed here; any other instance type is
                        // dropped from strongInstances without cleanup.
                        if (instance is ManagedWebView) {
                            instance.destroy()
                        }
                        // Only the strong reference is removed; identifiers, weakInstances and
                        // referencesById keep whatever entries they hold for this id.
                        cache.strongInstances.remove(identifier)
                        listOf(null)
                    } catch (error: Throwable) {
                        // An ApiError keeps its own code, message and details; any other Throwable
                        // becomes its simple class name, its toString, and a
                        // cause-plus-stack-trace string.
                        when (error) {
                            is ApiError -> listOf(error.code, error.errorMessage, error.details)
                            else ->
                                listOf(
                                    error.javaClass.simpleName,
                                    error.toString(),
                                    "Cause: ${error.cause}, Stacktrace: ${Log.getStackTraceString(error)}",
                                )
                        }
                    }

                reply.reply(list)
            }
            else -> {
                val list: List<Any?> =
                    try {
                        // The four collections are cleared in this order; if one clear throws, the
                        // later ones are left untouched and the error list is sent.
                        cache.identifiers.clear()
                        cache.weakInstances.clear()
                        cache.strongInstances.clear()
                        cache.referencesById.clear()
                        listOf(null)
                    } catch (error: Throwable) {
                        when (error) {
                            is ApiError -> listOf(error.code, error.errorMessage, error.details)
                            else ->
                                listOf(
                                    error.javaClass.simpleName,
                                    error.toString(),
                                    "Cause: ${error.cause}, Stacktrace: ${Log.getStackTraceString(error)}",
                                )
                        }
                    }
                reply.reply(list)
            }
        }
    }
}
