/*
 * Implementers override onResponse; the default body ignores the reply.
 */
package com.nornenix.callbacks

import org.json.JSONObject

/** Answer of MainActivity.callService: the gateway's reply, parsed. */
interface ApiCallback {
    fun onResponse(response: JSONObject) {
    }
}
