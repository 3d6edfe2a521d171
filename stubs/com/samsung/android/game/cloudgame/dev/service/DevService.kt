// Stand-in for Samsung's cloud game dev service, another app on the device. It keeps the values
// it is sent and answers requests for them, talking to the registered callback only by Binder
// transactions, as a remote service does.
package com.samsung.android.game.cloudgame.dev.service

import aidl.IDevService
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Parcel
import app.devservice.aidl.IDevServiceCallback
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DevService : Service() {
    private val kept = HashMap<String, String>()
    private var callback: IBinder? = null

    private val binder = object : IDevService.Stub() {
        override fun registerCallback(callback: IDevServiceCallback?) {
            this@DevService.callback = callback?.asBinder()
            callBack(IDevServiceCallback.TRANSACTION_onConnected, null)
        }

        override fun unregisterCallback() {
            callBack(IDevServiceCallback.TRANSACTION_onDisconnected, null)
            callback = null
        }

        // {"kinds":[...], ...extras}: the extras are kept, and the answer holds the kept value of
        // each asked kind that has one.
        override fun sendMessage(message: String?) {
            val answer = JSONObject()
            try {
                val request = JSONObject(message ?: "")
                for (key in request.keys()) {
                    if (key != "kinds") kept[key] = request.getString(key)
                }
                val kinds = request.optJSONArray("kinds") ?: JSONArray()
                for (i in 0 until kinds.length()) {
                    val kind = kinds.getString(i)
                    kept[kind]?.let { answer.put(kind, it) }
                }
            } catch (e: JSONException) {
                callBack(IDevServiceCallback.TRANSACTION_onError, "Invalid message: ${e.message}")
                return
            }
            callBack(IDevServiceCallback.TRANSACTION_onResponse, answer.toString())
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    private fun callBack(code: Int, message: String?) {
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken(IDevServiceCallback.TRANSACTION_DESCRIPTOR)
            if (message != null) data.writeString(message)
            callback?.transact(code, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }
}
