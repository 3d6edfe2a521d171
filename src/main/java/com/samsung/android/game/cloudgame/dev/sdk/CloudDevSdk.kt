/*
 * Lets an app request or send string-keyed data through a bound dev service, but only on a device
 * where a particular cloud game service package is installed as a system app. Both request and
 * send check that environment and refuse a new call while messageCallback is set. Each then builds
 * a DevServiceClient whose response handler turns a JSON reply into a map and clears
 * messageCallback afterwards. Only request checks manifest permissions for the requested kinds
 * before binding. Initialising the object replaces all Logger trees with a single SdkLogTree.
 */
package com.samsung.android.game.cloudgame.dev.sdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import app.devservice.DevServiceClient
import log.Logger
import log.SdkLogTree
import org.json.JSONObject

object CloudDevSdk {

    private const val TAG = "CloudDevSdk"

    /**
     * Non-null while a call is outstanding; request and send both treat it as the busy flag.
     */
    private var messageCallback: CloudDevCallback? = null

    init {
        // replace all planted log trees with the SDK's own tree
        val trees = Logger.trees
        // treeArray is reset under the same lock as the list so the two stay in step.
        synchronized(trees) {
            trees.clear()
            Logger.treeArray = Logger.emptyTrees
        }
        val tree = SdkLogTree()
        if (tree === Logger.rootTree) {
            throw IllegalArgumentException("Cannot plant L into itself.")
        }
        synchronized(trees) {
            trees.add(tree)
            Logger.treeArray = trees.toTypedArray()
        }
        Logger.info("Hello CloudDevSdk - 0.0.1.2")
    }

    fun request(context: Context, kinds: List<String>, callback: CloudDevCallback) {
        Logger.info("Request kinds: $kinds")
        if (!isCloudEnvironment(context)) {
            handleError(callback, "This is not CloudEnvironment")
            return
        }
        // A second call fails at once through its own callback and leaves the outstanding one
        // untouched.
        if (messageCallback != null) {
            handleError(callback, "Previous request is not finished")
            return
        }

        messageCallback = callback

        Logger.info("Check permissions")
        try {
            // A failed check releases the busy flag before reporting, using the exception message
            // or a fallback text when that message is null.
            tryCheckPermissions(context, kinds)
        } catch (e: Exception) {
            messageCallback = null
            handleError(callback, e.message ?: "Unknown error: $e")
            return
        }

        Logger.info("Check permissions passed")

        val start = System.currentTimeMillis()
        // Runs at the end of the response handler to release the busy flag for the next call.
        val doFinally = {
            messageCallback = null
            Logger.info("Request finished")
        }

        Logger.info("Request started")
        DevServiceClient(context).apply {
            // The client is configured and bound only when it is not already disconnected.
            if (!disconnected) {
                this.kinds = kinds
                extras = null
                responseHandler = { message: String ->
                    Logger.info("Request response received (${System.currentTimeMillis() - start} ms)")
                    if (message != "!Error") {
                        callback.onSuccess(JSONObject(message).toKindsMap())
                    } else {
                        handleError(callback, message)
                    }

                    doFinally()
                }
                // A failed bind reuses the response handler with the failure marker, so the caller
                // gets onError and the busy flag is cleared on the same path.
                if (!connect()) {
                    Logger.err("[DevService] Binding failed")
                    responseHandler?.invoke("!Error")
                }
            }
        }
    }

    fun send(context: Context, data: Map<String, String>, callback: CloudDevCallback) {
        Logger.info("Send data: $data")
        if (!isCloudEnvironment(context)) {
            handleError(callback, "This is not CloudEnvironment")
            return
        }
        if (messageCallback != null) {
            handleError(callback, "Previous request is not finished")
            return
        }

        messageCallback = callback

        val start = System.currentTimeMillis()
        val doFinally = {
            messageCallback = null
            Logger.info("Send finished")
        }

        Logger.info("Send started")
        DevServiceClient(context).apply {
            if (!disconnected) {
                // The map's keys become the kinds and the whole map goes as extras; for example,
                // {"a" to "1"} gives kinds ["a"].
                kinds = data.keys.toList()
                extras = data
                responseHandler = { message: String ->
                    Logger.info("Send response received (${System.currentTimeMillis() - start} ms)")
                    if (message != "!Error") {
                        callback.onSuccess(JSONObject(message).toKindsMap())
                    } else {
                        handleError(callback, message)
                    }

                    doFinally()
                }
                if (!connect()) {
                    Logger.err("[DevService] Binding failed")
                    responseHandler?.invoke("!Error")
                }
            }
        }
    }

    /**
     * Logs the message and then passes the same text to onError.
     */
    internal fun handleError(callback: CloudDevCallback, message: String) {
        Logger.err(message)
        callback.onError(message)
    }

    internal fun JSONObject.toKindsMap(): Map<String, String> {
        // Each key maps to its getString value; for example, {"gaid":"abc"} becomes mapOf("gaid"
        // to "abc").
        return keys().asSequence().associateWith(::getString)
    }

    private fun hasPermission(context: Context, permission: String) : Boolean {
        val packageName = context.packageName
        val pm = context.packageManager
        val packageInfo: PackageInfo? =
            try {
                // API 33 and later take the PackageInfoFlags overload; older releases take the int
                // flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
                } else {
                    @Suppress("DEPRECATION") (pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS))
                }
            } catch (e: Exception) {
                Logger.err("PackageManager error: $e")
                null
            }

        if (packageInfo != null) {
            // Checks the permissions declared in the manifest, not whether they are granted, by
            // exact string match; a null list gives false.
            packageInfo.requestedPermissions?.let { permissions ->
                permissions.forEach { p ->
                    if (p == permission) {
                        return true
                    }
                }
            }
        }
        return false
    }

    private const val PERMISSION_GAID = "com.google.android.gms.permission.AD_ID"

    private fun tryCheckPermissions(context: Context, kinds: List<String>) {
        // Only "gaid" has a rule; any other kind passes. An app targeting SDK 32 passes even
        // without AD_ID, while one targeting 33 or above must declare it.
        kinds.forEach { kind ->
            when (kind) {
                "gaid" -> {
                    if (context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && !hasPermission(context, PERMISSION_GAID)) {
                        throw IllegalStateException("There is no AD_ID permission")
                    }
                }
            }
        }
    }

    fun isCloudEnvironment(context: Context): Boolean {
        Logger.info("Check CloudEnvironment")
        val ret =
            try {
                val pm = context.packageManager
                val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // A missing package makes the lookup throw, and the catch below turns that
                    // into false.
                    pm.getApplicationInfo("com.samsung.android.game.cloudgame.service", PackageManager.ApplicationInfoFlags.of(0L))
                } else {
                    pm.getApplicationInfo("com.samsung.android.game.cloudgame.service", 0)
                }

                (appInfo.flags and(
                        ApplicationInfo.FLAG_UPDATED_SYSTEM_APP or ApplicationInfo.FLAG_SYSTEM)) != 0
            } catch (e: Exception) {
                Logger.err("PackageManager error: $e")
                false
            }

        Logger.info("isCloudEnvironment? $ret")
        return  ret
    }
}
