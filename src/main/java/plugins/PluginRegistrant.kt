/*
 * Registers the WebView plugin's handlers on the engine's messenger.
 */
package plugins

import app.plugin.callback.WebViewPlugin
import engine.AppEngine

object PluginRegistrant {
    @JvmStatic
    fun registerWith(engine: AppEngine) = WebViewPlugin.register(engine.executor.messenger)
}
