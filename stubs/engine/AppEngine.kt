// Stand-in for the Flutter engine: the one messenger that every channel is reached through.
package engine

import messaging.Messenger

class AppEngine {
    @JvmField val executor = DartExecutor()
}

class DartExecutor {
    @JvmField val messenger = Messenger()
}
