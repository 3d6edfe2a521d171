/*
 * Declares the callback interface the dev service calls back on, with a Stub that decodes each
 * incoming binder transaction by code and acts on the DevServiceClient owning it. Every call first
 * checks the interface token. onConnected builds a JSON message from the client's kinds and extras
 * and sends it through client.service; onResponse passes the reply to responseHandler, then
 * disconnects; onError logs and disconnects; onDisconnected only notifies the log trees. The casts
 * assume the Stub is a DevServiceClient.CallbackImpl.
 */
package app.devservice.aidl

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import app.devservice.DevServiceClient
import log.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * 监听IDevService的服务端
 */
interface IDevServiceCallback : IInterface {

    abstract class Stub : Binder(), IDevServiceCallback {
        init {
            // Registering under the descriptor is what lets queryLocalInterface on this binder
            // return the object itself in-process.
            attachInterface(this, TRANSACTION_DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            when (code) {
                IBinder.INTERFACE_TRANSACTION -> {
                    // Answers the system's descriptor query; reply is expected to be non-null for
                    // this code.
                    reply!!.writeString(TRANSACTION_DESCRIPTOR)
                    true
                }

                TRANSACTION_onConnected -> {
                    // enforceInterface throws SecurityException when the parcel's token differs
                    // from the descriptor.
                    data.enforceInterface(TRANSACTION_DESCRIPTOR)
                    val impl = this as DevServiceClient.CallbackImpl
                    Logger.log("[DevService] Connected")
                    val client = impl.client
                    val payload = JSONObject()
                    // Example: kinds ["a","b"] with extras {"x":"1"} gives
                    // {"kinds":["a","b"],"x":"1"}; an extra keyed "kinds" replaces the list.
                    payload.put("kinds", JSONArray(client.kinds))
                    val extras = client.extras
                    if (extras != null) {
                        for ((key, value) in extras) {
                            payload.put(key, value)
                        }
                    }
                    val message = payload.toString()
                    Logger.log("[DevService] Send message: $message")
                    // If service has not been assigned yet, the safe call skips sending.
                    client.service?.sendMessage(message)
                    true
                }

                TRANSACTION_onDisconnected -> {
                    data.enforceInterface(TRANSACTION_DESCRIPTOR)
                    for (tree in Logger.trees) {
                        tree.logCallbackDisconnected()
                    }
                    true
                }

                TRANSACTION_onResponse -> {
                    data.enforceInterface(TRANSACTION_DESCRIPTOR)
                    val message = data.readString()
                    val impl = this as DevServiceClient.CallbackImpl

                    Logger.log("[DevService] onResponse: $message")
                    // The message is logged before this check, so a null reply still appears in
                    // the log before IllegalArgumentException is thrown.
                    requireNotNull(message) { "Invalid Message" }
                    impl.client.responseHandler?.invoke(message)
                    // A delivered response always ends the binding, after the handler has run.
                    impl.client.disconnect()
                    true
                }

                TRANSACTION_onError -> {
                    data.enforceInterface(TRANSACTION_DESCRIPTOR)
                    val message = data.readString()
                    val impl = this as DevServiceClient.CallbackImpl
                    Logger.error("[DevService] onError: $message")
                    // Errors end the binding too, but responseHandler is not called.
                    impl.client.disconnect()
                    true
                }

                else -> super.onTransact(code, data, reply, flags)
            }
    }

    companion object Constants {
        /**
         * Codes count up from FIRST_CALL_TRANSACTION; the calling side must use the same numbers
         * for each method.
         */
        const val TRANSACTION_onConnected: Int = IBinder.FIRST_CALL_TRANSACTION + 0
        const val TRANSACTION_onDisconnected: Int = IBinder.FIRST_CALL_TRANSACTION + 1
        const val TRANSACTION_onResponse: Int = IBinder.FIRST_CALL_TRANSACTION + 2
        const val TRANSACTION_onError: Int = IBinder.FIRST_CALL_TRANSACTION + 3

        const val TRANSACTION_DESCRIPTOR: String =
            "com.samsung.android.game.cloudgame.dev.service.aidl.IDevServiceCallback"
    }
}
