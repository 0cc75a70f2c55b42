// Stand-in for the WebView plugin's error reporting to a pigeon callback.
package results

import app.plugin.callback.ApiError

object ResultUtils {
    fun reportError(error: ApiError, apiName: String, callback: (Result<Unit>) -> Unit) = callback(Result.failure(error))

    fun reportChannelError(code: String, message: String, details: String, apiName: String, callback: (Result<Unit>) -> Unit) =
        reportError(ApiError(code, message, details), apiName, callback)
}
