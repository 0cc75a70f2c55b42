// Stand-in for the WorkManager plugin's worker, which keeps the completer of its work.
package dev.fluttercommunity.workmanager

import concurrent.FutureCompleter

class BackgroundWorker {
    @JvmField var completer: FutureCompleter? = null
}
