/*
 * Receives a CloudDevSdk call's result: a string map or an error reason.
 */
package com.samsung.android.game.cloudgame.dev.sdk

interface CloudDevCallback {
    fun onSuccess(kinds: Map<String, String>)
    fun onError(reason: String)
}
