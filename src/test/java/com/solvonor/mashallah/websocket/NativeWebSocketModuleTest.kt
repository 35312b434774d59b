/*
 * Robolectric tests for NativeWebSocketModule against a loopback MockWebServer, whose listener
 * sends hello on open, queues what it receives and answers a close with bye. socketEvents starts
 * recording before connect and returns a function. That function waits until a given count of
 * NativeWebSocket events has arrived, then gives every recorded payload.
 */
package com.solvonor.mashallah.websocket

import com.solvonor.mashallah.TestHost
import com.solvonor.mashallah.TestHost.idleUntil
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeWebSocketModuleTest {
  private val server = MockWebServer()

  @After fun tearDown() = server.shutdown()

  private fun socketEvents() = TestHost.events().let { all ->
    { count: Int -> idleUntil { all.count { it.first == "NativeWebSocket" } >= count }; all.map { it.second } }
  }

  @Test
  fun opensExchangesMessagesAndCloses() {
    val received = LinkedBlockingQueue<String>()
    server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("hello") }
      override fun onMessage(webSocket: WebSocket, text: String) { received.add(text) }
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, "bye") }
    }))
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    TestHost.launch()
    val events = socketEvents()
    val module = TestHost.module<NativeWebSocketModule>("NativeWebSocket")
    // Turns MockWebServer's http URL into the ws form for connect.
    module.connect(server.url("/").toString().replace("http", "ws"))
    assertEquals(listOf(mapOf("event" to "open", "data" to null), mapOf("event" to "message", "data" to "hello")), events(2))
    module.send("hi")
    assertEquals("hi", received.poll(5, TimeUnit.SECONDS))
    module.close()
    // The server echoes the close, so the module's onClosed emits the third event.
    assertEquals("closed", events(3)[2]["event"])
  }

  @Test
  fun unreachableServerGivesError() {
    TestHost.launch()
    val events = socketEvents()
    // Port 1 on loopback is expected to refuse the connection, giving one error event.
    TestHost.module<NativeWebSocketModule>("NativeWebSocket").connect("ws://127.0.0.1:1/")
    assertEquals("error", events(1)[0]["event"])
  }
}
