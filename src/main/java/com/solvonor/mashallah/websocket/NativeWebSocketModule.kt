/*
 * Bridges one OkHttp WebSocket to JS. connect drops any earlier socket and opens a new one, whose
 * listener turns each callback into a device event through sendEvent. send and close act on
 * whichever socket webSocket holds, and that field is the only state shared between calls.
 * Listener callbacks run on OkHttp's own threads, so events are emitted from there rather than
 * from the JS thread.
 */
package com.solvonor.mashallah.websocket

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One WebSocket connection for JS. What happens on it reaches JS as the event "NativeWebSocket"
 * with {event: "open" | "message" | "closed" | "error", data}.
 */
class NativeWebSocketModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * One client serves every connect, so sockets share its connection pool and threads.
   */
  private val client = OkHttpClient()
  private var webSocket: WebSocket? = null

  override fun getName() = "NativeWebSocket"

  /** Opens the connection, closing an earlier one. */
  @ReactMethod
  fun connect(url: String) {
    // Closing first keeps at most one socket in webSocket.
    close()
    webSocket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) = sendEvent("open", null)
      override fun onMessage(webSocket: WebSocket, text: String) = sendEvent("message", text)
      // The server's close is answered, so that onClosed follows.
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, reason)
      }
      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = sendEvent("closed", reason)
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
          sendEvent("error", t.message)
    })
  }

  @ReactMethod
  fun send(message: String) {
    // Does nothing when no socket is held; the Boolean that send returns is dropped.
    webSocket?.send(message)
  }

  @ReactMethod
  fun close() {
    // 1000 is the normal-closure code; the "closed" event comes later, once the server answers the
    // close.
    webSocket?.close(1000, null)
    webSocket = null
  }

  private fun sendEvent(event: String, data: String?) {
    val params = Arguments.createMap()
    params.putString("event", event)
    params.putString("data", data)
    reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("NativeWebSocket", params)
  }
}
