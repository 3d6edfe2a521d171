/*
 * Binds to an external dev service over Android binder, keeps the service interface once bound and
 * hands it a callback object that reads this client's state. connect() only asks the system to
 * bind; the system later calls DevServiceConnection.onServiceConnected, which resolves
 * IDevService, stores it in service and posts callback registration to the main looper. kinds,
 * extras and responseHandler should be set before connecting, because the callback sends the first
 * two and delivers replies to the third. disconnect() unregisters the callback and unbinds.
 */
package app.devservice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import aidl.IDevService
import app.devservice.aidl.IDevServiceCallback
import log.Logger

class DevServiceClient(val context: Context) {
    private fun createCallback() = CallbackImpl(this)
    private fun createConnection() = DevServiceConnection()

    val connection: DevServiceConnection = createConnection()
    val callback: IDevServiceCallback = createCallback()

    /**
     * Set true by disconnect and onServiceDisconnected, and reset by connect.
     */
    var disconnected: Boolean = false
    var kinds: List<String>? = null
    var extras: Map<String, String>? = null
    var responseHandler: ((String) -> Unit)? = null

    var service: IDevService? = null

    /**
     * The result is bindService's: true means the bind request was accepted, not that service is
     * already available.
     */
    fun connect(): Boolean {
        this.disconnected = false
        val intent =
            Intent("com.samsung.android.game.cloudgame.dev.service.ACTION_START")
                .setPackage("com.samsung.android.game.cloudgame.dev.service")
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * disconnected becomes true even when this returns false; unbindService throws
     * IllegalArgumentException if the connection is not bound.
     */
    fun disconnect(): Boolean {
        this.disconnected = true
        try {
            service?.unregisterCallback()

            context.unbindService(connection)
            return true
        } catch (exception: Exception) {
            return false
        }
    }

    // The work for each incoming transaction is done in IDevServiceCallback.Stub.onTransact.
    class CallbackImpl(val client: DevServiceClient) : IDevServiceCallback.Stub()

    inner class DevServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            requireNotNull(name) { "Invalid ComponentName" }
            requireNotNull(binder) { "Invalid IBinder" }

            val client = this@DevServiceClient
            // Use the local object when in-process, otherwise wrap the binder in a proxy
            val localInterface =
                binder.queryLocalInterface("com.samsung.android.game.cloudgame.dev.service.aidl.IDevService")
            val service: IDevService =
                if (localInterface is IDevService) {
                    localInterface
                } else {
                    IDevService.Stub.Proxy(binder)
                }
            // Registration is deferred to the main looper instead of running inline; onConnected
            // in the callback reads client.service, which is assigned just below.
            Handler(Looper.getMainLooper())
                .post {
                    Logger.log("[DevService] Register callback")
                    service.registerCallback(client.callback)
                }
            client.service = service
        }

        /**
         * The service object stays in service after a drop; only the flag and the log trees record
         * it.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            disconnected = true
            for (tree in Logger.trees) {
                tree.logServiceDisconnected()
            }
        }
    }
}
