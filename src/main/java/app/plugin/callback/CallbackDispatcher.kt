/*
 * Adapts many single-method callback interfaces onto one object: target is the object acted on,
 * and dispatchId picks the branch in methods that serve several uses. Each branch casts target to
 * the type it needs, so a target whose type does not match its id fails with a ClassCastException
 * when the callback fires, not at construction. Results leave through the objects passed in, such
 * as message replies, ChannelResult, FutureCompleter or fields set on target. In the switching
 * methods, each else branch handles every id not listed explicitly.
 */
package app.plugin.callback

import app.support.CameraLog
import app.support.ExecutorPool

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.WebStorage

import audio.AudioSourceController
import bridge.CallbackBox
import bridge.InstanceManager
import com.syririx.tegrover.MainActivity
import concurrent.CompleterResolver
import concurrent.FutureCompleter
import consumers.ValueConsumer
import content.UpdateFileProvider
import core.AsyncMapper
import core.ImageCaptureError
import core.ImageHandle
import core.ObservedValue
import core.ScreenFlashListener
import errors.ErrorCode
import flash.ScreenFlashBridge
import functions.ValueHandler
import futures.FutureResult
import handlers.AsyncLoader
import handlers.PositionCallback
import heic.JpegConversionTask
import imaging.ImageNode
import impl.CameraRegistry
import impl.ImageAvailableListener
import impl.ImageSource
import impl.StreamUpdater
import impl.TagStore
import jobs.JobRunnable
import listeners.ListenerRunnable
import location.FusedLocationSource
import location.ServiceStatusCheck
import mapping.Mapper
import matching.ViewMatcher
import messaging.CallHandler
import messaging.ChannelCall
import messaging.ChannelResult
import messaging.MessageHandler
import messaging.ReplyCallback
import pipeline.AsyncTransform
import processing.SettableResult
import processing.SurfaceOutputEntry
import recording.TimestampMapper
import replies.MessageReply
import requests.CaptureError
import requests.CaptureRequest
import results.ResultUtils
import runners.TaskRunnable
import settings.SettingsResponse
import tasks.CompleteListener
import tasks.FailureListener
import tasks.PendingTask
import tasks.SuccessListener
import video.CaptureOutput
import video.StreamObserver
import video.ValueHolder

import dev.fluttercommunity.workmanager.BackgroundWorker

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Multi-purpose callback; [dispatchId] picks the behaviour and [target] is the object it acts on.
 */
class CallbackDispatcher(@JvmField val target: Any?, @JvmField val dispatchId: Int) :
    MessageHandler,
    ReplyCallback,
    ViewMatcher,
    ImageAvailableListener,
    CompleterResolver,
    ScreenFlashListener,
    CompleteListener,
    SuccessListener,
    FailureListener,
    CallHandler,
    ValueConsumer,
    Mapper,
    AsyncMapper {
    /**
     * The output argument is ignored; only updater is kept as target, with dispatch 24, which is
     * the attachCompleter branch that reads a StreamUpdater.
     */
    constructor(output: CaptureOutput, updater: StreamUpdater) : this(
    updater,
    24,
    )

    /**
     * A failed task and a null outcome both report the locationServicesDisabled error. Otherwise
     * the result is true if either provider is usable. For example, gpsUsable false and
     * networkUsable true give success(true), and null states give success(false).
     */
    override fun onComplete(task: PendingTask) {
        val check = target as ServiceStatusCheck
        if (!task.succeeded()) {
            val error = ErrorCode.locationServicesDisabled
            check.result.error(error.toString(), error.toDescription(), null)
            return
        }
        val response = task.outcome() as SettingsResponse?
        if (response != null) {
            val states = response.payload.states
            val gpsUsable = states != null && states.gpsUsable
            val networkUsable = states != null && states.networkUsable
            check.result.success(gpsUsable || networkUsable)
            return
        }
        val error = ErrorCode.locationServicesDisabled
        check.result.error(error.toString(), error.toDescription(), null)
    }

    override fun apply(input: Any?): FutureResult = (target as AsyncTransform).transform(input) as FutureResult

    /**
     * Dispatch 12 uses value only for a type check, then starts updates with the source's stored
     * options. Dispatch 13 forwards a possibly null Location. Every other id hands value to a
     * ValueHandler.
     */
    override fun onSuccess(value: Any?) {
        when (dispatchId) {
            12 -> {
                val source = target as FusedLocationSource
                value as SettingsResponse?
                source.requestUpdates(source.options)
            }

            13 -> (target as PositionCallback).onPosition(value as Location?)

            else -> {
                (target as ValueHandler).handle(value)
            }
        }
    }

    override fun accept(value: ObservedValue) {
        (target as ValueHolder).latest = value
    }

    /**
     * Hands the latest image to the node. If no image is available, or acquisition throws
     * IllegalStateException, the pending request fails with error code 2. When no request is
     * pending, both cases end without any callback.
     */
    override fun onImageAvailable(source: ImageSource) {
        val node = target as ImageNode
        try {
            val image: ImageHandle? = source.acquireLatestImage()
            // current feeds only the debug log; currentRequest is read again below, so the failure
            // path uses whatever request is set at that moment.
            val current = node.currentRequest as CaptureRequest?
            CameraLog.debug(
                "CaptureNode",
                "OnImageAvailableListener: mCurrentRequest ID = ${current?.requestId}, image.isNull = ${image == null}",
            )
            if (image != null) {
                node.onImageAcquired(image)
                return
            }
            val pending = node.currentRequest as CaptureRequest?
            if (pending != null) {
                val error = ImageCaptureError(2, "Failed to acquire latest image", null)
                node.onCaptureFailure(CaptureError(pending.requestId, error))
                return
            }
        } catch (e: IllegalStateException) {
            // Only IllegalStateException is caught; any other exception from acquisition or the
            // node callbacks propagates to the caller.
            val pending = node.currentRequest as CaptureRequest?
            if (pending != null) {
                val error = ImageCaptureError(2, "Failed to acquire latest image", e)
                node.onCaptureFailure(CaptureError(pending.requestId, error))
            }
        }
    }

    /**
     * Returns true at the first class in the target array that the view is an instance of,
     * subclasses included; an empty array yields false.
     */
    override fun matches(view: View): Boolean {
        (target as Array<Class<*>>).forEach {
            if (it.isInstance(view)) return true
        }

        return false
    }

    /**
     * completePending runs while holding the bridge's lock; a null pendingListener only logs a
     * warning and does not stop completion.
     */
    override fun onCompleted() =
        (this.target as ScreenFlashBridge).run {
            synchronized(lock) {
                if (pendingListener == null) CameraLog.warn("ScreenFlashWrapper", "apply: pendingListener is null!")
                completePending()
            }
        }

    /**
     * Dispatch 0 registers the platform WebStorage singleton under the given identifier, and any
     * other id registers a new CreatedInstance built from the api. The argument casts sit outside
     * the try, as in the other handlers, so only the registration's own failures are turned into
     * the three-element error reply.
     */
    override fun onMessage(message: Any?, reply: MessageReply) {
        when (dispatchId) {
            0 -> {
                val api = target as WebStorageApi
                val args = message as List<Any?>
                val identifier = args[0] as Long

                val list: List<Any?> =
                    try {
                        (api.registrar.instanceManager as InstanceManager).addInstance(identifier, WebStorage.getInstance())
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

            else -> {
                val api = target as InstanceCreatorApi
                val args = message as List<Any?>
                val identifier = args[0] as Long

                val list: List<Any?> =
                    try {
                        (api.registrar.instanceManager as InstanceManager).addInstance(identifier, CreatedInstance(api))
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

    /**
     * A list of more than one element is read as code, message and details and reported as an
     * error; a list of zero or one element reports nothing. Any non-list reply, null included,
     * becomes a channel-error. Ids 1 and 4 take the callback from a CallbackHolder, while 2 and
     * the else branch take it from a CallbackBox. Each branch differs only in the type name used
     * in its report.
     */
    override fun onReply(value: Any?) {
        when (dispatchId) {
            1 -> {
                val callback = (target as CallbackHolder).callback
                when (value) {
                    is List<*> -> {
                        if (value.size > 1) {
                            ResultUtils.reportError(
                                ApiError(value[0] as String, value[1] as String, value[2] as String?),
                                "WebView",
                                callback,
                            )
                        }
                    }
                    else ->
                        ResultUtils.reportChannelError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance'.",
                            "",
                            "WebView",
                            callback,
                        )
                }
            }
            2 -> {
                val callback = (target as CallbackBox).callback
                when (value) {
                    is List<*> -> {
                        if (value.size > 1) {
                            ResultUtils.reportError(
                                ApiError(value[0] as String, value[1] as String, value[2] as String?),
                                "WebViewClient",
                                callback,
                            )
                        }
                    }
                    else ->
                        ResultUtils.reportChannelError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance'.",
                            "",
                            "WebViewClient",
                            callback,
                        )
                }
            }
            4 -> {
                val callback = (target as CallbackHolder).callback
                when (value) {
                    is List<*> -> {
                        if (value.size > 1) {
                            ResultUtils.reportError(
                                ApiError(value[0] as String, value[1] as String, value[2] as String?),
                                "WebViewPoint",
                                callback,
                            )
                        }
                    }
                    else ->
                        ResultUtils.reportChannelError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                            "",
                            "WebViewPoint",
                            callback,
                        )
                }
            }
            else -> {
                val callback = (target as CallbackBox).callback
                when (value) {
                    is List<*> -> {
                        if (value.size > 1) {
                            ResultUtils.reportError(
                                ApiError(value[0] as String, value[1] as String, value[2] as String?),
                                "X509Certificate",
                                callback,
                            )
                        }
                    }
                    else ->
                        ResultUtils.reportChannelError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                            "",
                            "X509Certificate",
                            callback,
                        )
                }
            }
        }
    }

    /**
     * Stores or schedules the completer and returns a string tag describing the future. Only the
     * else branch, which hands the completer to a BackgroundWorker, returns null.
     */
    override fun attachCompleter(completer: FutureCompleter): Any? {
        return when (dispatchId) {
            8 -> {
                val registry = target as CameraRegistry
                // The completer is assigned under the registry's lock, so code that synchronizes
                // on the same lock sees a consistent value.
                synchronized(registry.lock) {
                    registry.deinitCompleter = completer
                    "CameraRepository-deinit"
                }
            }

            9 -> {
                val loader = target as AsyncLoader
                // The fetch runs on the io pool, and the tag carries the uptime at scheduling time
                // alongside the loader's string form.
                ExecutorPool.io().execute(TaskRunnable(25, loader, completer))
                "$loader [fetch@${SystemClock.uptimeMillis()}]"
            }

            15 -> {
                val settable = target as SettableResult
                settable.completer = completer
                "SettableFuture hashCode: ${settable.hashCode()}"
            }

            16 -> {
                (target as SurfaceOutputEntry).closeCompleter = completer
                "SurfaceOutputImpl close future complete"
            }

            24 -> {
                val updater = target as StreamUpdater
                val hash = completer.hashCode()
                (updater.state.tagBundle as TagStore).tags.put("androidx.camera.video.VideoCapture.streamUpdate", hash)
                // The same AtomicBoolean is given to both the observer and the cancellation
                // runnable, so the two share this flag.
                val removed = AtomicBoolean(false)
                val observer = StreamObserver(removed, completer, updater)
                // The cancellation listener is registered before addObserver, so it is already in
                // place when the observer starts receiving state.
                completer.addCancellationListener(
                    ListenerRunnable(removed, updater, observer, 16),
                    ExecutorPool.direct(),
                )
                updater.state.addObserver(observer)
                // The tag is the key followed by the hash in hex; a hash of 255 gives the key
                // followed by [0xff].
                String.format("%s[0x%x]", "androidx.camera.video.VideoCapture.streamUpdate", completer.hashCode())
            }

            25 -> {
                val audio = target as AudioSourceController
                // The release job is queued on the audio controller's own executor rather than run
                // on the calling thread.
                audio.executor.execute(JobRunnable(23, audio, completer))
                "AudioSource-release"
            }

            else -> {
                (target as BackgroundWorker).completer = completer
                null
            }
        }
    }

    override fun onMethodCall(
        call: ChannelCall,
        result: ChannelResult,
    ) {
        when (dispatchId) {
            18 -> {
                // Dispatch 18 serves app-update methods on the activity, and any exception thrown
                // inside them is turned into an app_update error at the catch below.
                val activity = target as MainActivity
                try {
                    when (call.method) {
                        "install" -> {
                            // A missing path argument becomes an empty string instead of null
                            // before it is resolved.
                            val srcPath = (call.argument("path") as String?).orEmpty()
                            // canonicalFile resolves ".." segments and links before the parent
                            // check. For example, updates/../x.apk resolves into cacheDir and is
                            // rejected, and a file in updates/sub/ is rejected too, because only
                            // direct children of the updates dir pass.
                            val updatesDir = File(activity.cacheDir, "updates").canonicalFile
                            val src = File(srcPath).canonicalFile
                            // Only install files inside the app's private updates dir,
                            // never an arbitrary caller-provided file.
                            if (src.parentFile != updatesDir || !src.isFile || !src.name.endsWith(".apk")) {
                                result.error("app_update", "not an update file", null)
                                return
                            }
                            // The content URI is built with an authority of the package name plus
                            // ".updates", so the file is shared through a provider instead of a
                            // raw file path.
                            val apk =
                                UpdateFileProvider.uriForFile(activity, "${activity.packageName}.updates", src)
                            // NEW_TASK lets the installer start as its own task, and the read
                            // grant allows the receiving app to open the content URI.
                            val view =
                                Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(apk, "application/vnd.android.package-archive")
                                    .addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
                                    )
                            activity.startActivity(view)
                            result.success(null)
                        }
                        "canInstall" ->
                            result.success(
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // On Android 8.0 and newer the real install permission is
                                    // reported; older versions always report true.
                                    activity.packageManager.canRequestPackageInstalls()
                                } else {
                                    true
                                },
                            )
                        "openInstallSettings" -> {
                            val settings =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${activity.packageName}"),
                                    )
                                } else {
                                    // Before Android 8.0 there is no per-app unknown-sources
                                    // screen, so the general security settings open instead.
                                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                                }
                            activity.startActivity(settings)
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    result.error("app_update", "${e.javaClass.simpleName}: ${e.message}", null)
                }
            }
            else -> {
                // Every other id serves only toJpeg; any other method name gets notImplemented,
                // and devices below Android 9 get an unsupported error.
                val handler = target as Handler
                if (call.method != "toJpeg") {
                    result.notImplemented()
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    result.error("unsupported", "HEIC needs Android 9 or newer", null)
                } else {
                    // Conversion runs on a new thread, with the handler and result passed to the
                    // task. maxSide defaults to 4096 and is floored at 1, so 0 becomes 1 and
                    // 2048.7 becomes 2048.
                    Thread(
                        JpegConversionTask(
                            call.argument("path") as String?,
                            call.argument("bytes") as ByteArray?,
                            maxOf(((call.argument("maxSide") as Number?) ?: 4096).toInt(), 1),
                            handler,
                            result,
                        ),
                    ).start()
                }
            }
        }
    }

    /**
     * The caught exception is not forwarded; the callback always receives the
     * errorWhileAcquiringPosition code after the log line.
     */
    override fun onFailure(error: Exception) {
        (target as PositionCallback).let {
            Log.e("Geolocator", "Error trying to get last the last known GPS location")
            it.onError(
                ErrorCode.errorWhileAcquiringPosition,
            )
        }
    }

    /**
     * Dispatch 22 passes value to a ValueHandler and casts its result to Void?; every other id
     * converts a nullable Long timestamp through the TimestampMapper.
     */
    override fun map(value: Any?): Any? =
        when (dispatchId) {
            22 -> (target as ValueHandler).handle(value) as Void?
            else -> (target as TimestampMapper).map(value as Long?)
        }
}
