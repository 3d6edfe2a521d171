/*
 * Carries three calls across a Binder boundary. Stub, on the service side, checks the interface
 * token in each incoming parcel, reads the argument and calls the method that the transaction code
 * names. Proxy, on the client side, writes the token and the argument, makes a blocking transact
 * and rethrows any exception the service reported. Both sides take the codes and the descriptor
 * from Constants, so each parcel must be read in the order it was written: the token first, then
 * the single argument if there is one.
 */
package aidl

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import app.devservice.aidl.IDevServiceCallback

/**
 * The dev service's interface: the client registers a callback, sends one message and
 * unregisters.
 */
interface IDevService : IInterface {
    fun registerCallback(callback: IDevServiceCallback?)
    fun unregisterCallback()
    fun sendMessage(message: String?)

    /**
     * The service side: turns each incoming transaction into a call of the method it names.
     */
    abstract class Stub : Binder(), IDevService {
        init {
            // Registers this object under the descriptor, so a queryLocalInterface in the same
            // process returns it directly instead of going through a Proxy.
            attachInterface(this, TRANSACTION_DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this
        // Returns true for each code handled here; any other code goes to Binder's own handling.
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            when (code) {
                IBinder.INTERFACE_TRANSACTION -> {
                    // The platform's query for the descriptor carries no token, so it is answered
                    // without enforceInterface.
                    reply!!.writeString(TRANSACTION_DESCRIPTOR)
                    true
                }

                TRANSACTION_registerCallback -> {
                    // Throws if the token does not match, and it consumes the token so that the
                    // argument read next starts at the right place.
                    data.enforceInterface(TRANSACTION_DESCRIPTOR)
                    // The service only transacts on the callback's binder, so a plain wrapper is
                    // enough when the callback lives in another process.
                    val binder = data.readStrongBinder()
                    registerCallback(binder?.let { object : IDevServiceCallback { override fun asBinder() = it } })
                    // Puts a no-exception marker first in the reply, which is what Proxy.call's
                    // readException reads; reply is null for one-way calls.
                    reply?.writeNoException()
                    true
                }

                TRANSACTION_unregisterCallback -> {
                    data.enforceInterface(TRANSACTION_DESCRIPTOR)
                    unregisterCallback()
                    reply?.writeNoException()
                    true
                }

                TRANSACTION_sendMessage -> {
                    data.enforceInterface(TRANSACTION_DESCRIPTOR)
                    sendMessage(data.readString())
                    reply?.writeNoException()
                    true
                }

                else -> super.onTransact(code, data, reply, flags)
            }

        /**
         * The client side when the service runs in another process: marshals each call.
         */
        class Proxy(private val remote: IBinder) : IDevService {
            override fun asBinder(): IBinder = remote

            override fun registerCallback(callback: IDevServiceCallback?) =
                call(TRANSACTION_registerCallback) { it.writeStrongBinder(callback?.asBinder()) }

            override fun unregisterCallback() = call(TRANSACTION_unregisterCallback) {}

            override fun sendMessage(message: String?) =
                call(TRANSACTION_sendMessage) { it.writeString(message) }

            /**
             * Recycles both parcels in finally, so they are released even when transact or
             * readException throws.
             */
            private fun call(code: Int, write: (Parcel) -> Unit) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(TRANSACTION_DESCRIPTOR)
                    write(data)
                    // Flags 0 makes a two-way call that waits until the service's method has
                    // returned.
                    remote.transact(code, data, reply, 0)
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }
    }

    companion object Constants {
        /**
         * The service and its clients must agree on these numbers and on the descriptor; if one
         * side changes alone, calls reach the wrong method or fail the token check.
         */
        const val TRANSACTION_registerCallback: Int = IBinder.FIRST_CALL_TRANSACTION + 0
        const val TRANSACTION_unregisterCallback: Int = IBinder.FIRST_CALL_TRANSACTION + 1
        const val TRANSACTION_sendMessage: Int = IBinder.FIRST_CALL_TRANSACTION + 2

        const val TRANSACTION_DESCRIPTOR: String =
            "com.samsung.android.game.cloudgame.dev.service.aidl.IDevService"
    }
}
