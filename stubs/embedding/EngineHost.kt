// Stand-in for the Flutter embedding's activity: it makes one engine and hands it to the app.
package embedding

import android.app.Activity
import android.os.Bundle
import engine.AppEngine

open class EngineHostActivity : Activity() {
    @JvmField var delegate: EngineHostDelegate? = null

    /** Kept so the Dart side can be played against its messenger. */
    @JvmField var engine: AppEngine? = null

    /** No engine is handed in from outside here. */
    @JvmField val engineProvided = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate = EngineHostDelegate(this)
        engine = AppEngine().also { configureEngine(it) }
    }

    override fun onDestroy() {
        engine?.let { cleanUpEngine(it) }
        super.onDestroy()
    }

    open fun configureEngine(flutterEngine: AppEngine) {}

    open fun cleanUpEngine(flutterEngine: AppEngine) {}
}

class EngineHostDelegate(@JvmField val host: EngineHostActivity)
