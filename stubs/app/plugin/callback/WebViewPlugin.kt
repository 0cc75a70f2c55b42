// Stand-in for the WebView Flutter plugin: registers the host-API handlers that this app holds.
package app.plugin.callback

import android.content.Context
import android.webkit.WebView
import bridge.InstanceManager
import messaging.Messenger

object WebViewPlugin {
    const val PREFIX = "dev.flutter.pigeon.webview_flutter_android."

    @JvmStatic
    fun register(messenger: Messenger) {
        val registrar = Registrar(InstanceManager())
        messenger.setMessageHandler(PREFIX + "WebStorage.pigeon_defaultConstructor", CallbackDispatcher(WebStorageApi(registrar), 0))
        messenger.setMessageHandler(PREFIX + "InstanceCreator.pigeon_defaultConstructor", CallbackDispatcher(InstanceCreatorApi(registrar), 1))
        messenger.setMessageHandler(PREFIX + "InstanceManager.removeStrongReference", CacheClearingHandler(registrar.instanceManager, 0))
        messenger.setMessageHandler(PREFIX + "InstanceManager.clear", CacheClearingHandler(registrar.instanceManager, 1))
    }
}

class Registrar(@JvmField val instanceManager: InstanceManager)

class WebStorageApi(@JvmField val registrar: Registrar)

class InstanceCreatorApi(@JvmField val registrar: Registrar)

class CreatedInstance(@JvmField val api: InstanceCreatorApi)

class ManagedWebView(context: Context) : WebView(context)

class ApiError(@JvmField val code: String, @JvmField val errorMessage: String?, @JvmField val details: Any?) :
    Throwable(errorMessage)

class CallbackHolder(@JvmField val callback: (Result<Unit>) -> Unit)
