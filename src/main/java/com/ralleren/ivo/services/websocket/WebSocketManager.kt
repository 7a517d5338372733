/*
 * Keeps one OkHttp WebSocket open to a single URL and forwards its traffic to a MessageListener.
 * init must run first to build the client, request and callback object; connect then opens the
 * socket, and the callback's onOpen stores it and starts a ping every 10 seconds. Each outgoing
 * text arms a 3-second timer that closes the socket unless a PING_ECHO_RESP arrives first. A
 * failure or a non-101 open leads to reconnect, which waits 5 seconds and calls connect again. The
 * isConnect flag is set only by the callbacks and gates connect, close, byte sends and pings.
 */
package com.ralleren.ivo.services.websocket

import android.util.Log
import com.ralleren.ivo.MyApplication
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

object WebSocketManager {

    private lateinit var client: OkHttpClient
    private lateinit var request: Request
    private lateinit var messageListener: MessageListener
    private lateinit var webSocketListener: WebSocketListener
    /**
     * Runs the periodic ping on its own timer thread; pingMessageTimerTask holds the current task
     * so that a new call can cancel it first.
     */
    private val pingMessageScheduler = Timer()
    private var pingMessageTimerTask: TimerTask? = null
    /**
     * Assigned only in onOpen, not from newWebSocket's return value, so a text send before the
     * first open throws and is caught by sendMessage.
     */
    private lateinit var mWebSocket: WebSocket
    private var isConnect = false
    /**
     * Base interval in milliseconds: the ping starts after MILLIS and repeats every 2 * MILLIS,
     * which is 5000 and then every 10000.
     */
    private const val MILLIS = 5000
    private val TAG = "WebSocketManager"
    /**
     * This is a separate timer for the echo watchdog, so cancelling the watchdog never touches the
     * ping schedule.
     */
    private val reconnectSocketScheduler = Timer()
    private var reconnectSocketTimerTask: TimerTask? = null

    /**
     * Must run before connect because it sets the lateinit fields. A failure here is only logged,
     * which leaves the remaining fields unset, so later calls throw inside their own try blocks.
     */
    fun init(url: String, _messageListener: MessageListener) {
        try {

            client = OkHttpClient.Builder()
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()
            request = (Request.Builder()).url(url).build()

            messageListener = _messageListener
            webSocketListener = createWebSocketListener()
        } catch (e: Exception) {
            val logString = """[Exception in WebSocketManager:init] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile(TAG, logString)
        }
    }

    // Ping/Echo request for checking connection
    fun pingMessage() {
        try {
            // Cancelling and purging the old task first keeps repeated calls, such as one per
            // onOpen after each reconnect, to a single ping schedule.
            if (pingMessageTimerTask != null) {
                pingMessageTimerTask!!.cancel()
                pingMessageScheduler!!.purge()
            }
            pingMessageTimerTask = object : TimerTask() {
                override fun run() {
                    // isConnect is read again at every tick, so a dropped connection skips pings
                    // without cancelling the task.
                    if (isConnect) {
                        sendMessage("PING_ECHO_REQ")
                    } else {
                        Log.i(TAG, "pingMessage: No connection available")
                    }
                }
            }
            pingMessageScheduler!!.scheduleAtFixedRate(pingMessageTimerTask, MILLIS.toLong(), 2 * MILLIS.toLong())
        } catch (e: Exception) {
            val logString = """[Exception in WebSocketManager:pingMessage]  [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile(TAG, logString)
            Log.i(TAG, logString)
        }
    }

    // Start socket connection
    fun connect() {
        try {
            // Prevents a second socket while one is open; mWebSocket is set later, in onOpen.
            if (isConnect()) {
                Log.i(TAG, "socket connected")
                return
            }
            Log.i(TAG, "connect socket")
            // The returned socket is ignored; the listener's callbacks report the outcome.
            client!!.newWebSocket(request, webSocketListener)
        } catch (e: Exception) {
            val logString = """[Exception in WebSocketManager:connect] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile(TAG, logString)
        }
    }

    // Reconnect after connection error
    fun reconnect() {
        try {
            // Blocks the calling thread for 5 seconds, so a failure at t=0 retries at about t=5s;
            // when called from onOpen or onFailure, this is an OkHttp callback thread.
            Thread.sleep(5000)
            Log.i(TAG, "Trying to connect socket")
            MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Trying to connect socket")
            connect()
        } catch (e: InterruptedException) {
            val logString = """[Exception in WebSocketManager:reconnect] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile(TAG, logString)
            Log.i(TAG, logString)
        }
    }

    // Check socket connection
    private fun isConnect(): Boolean {
        return isConnect
    }

    // Send message to server; closes the socket if no echo response cancels the timer in time
    fun sendMessage(text: String) {
        try {
            Log.i(TAG, "Send Message: $text")
            // If this throws, the catch runs before the watchdog below is armed.
            mWebSocket.send(text)

            // Every text send, pings included, restarts the 3000 ms countdown. For example, a ping
            // sent at 5000 ms must be answered by 8000 ms or close() runs.
            if (reconnectSocketTimerTask != null) {
                reconnectSocketTimerTask!!.cancel()
                reconnectSocketScheduler!!.purge()
            }
            reconnectSocketTimerTask = object : TimerTask() {
                override fun run() {
                    close()
                }
            }
            reconnectSocketScheduler!!.schedule(reconnectSocketTimerTask, 3000L)

        } catch (e: Exception) {
            val logString = """[Exception in WebSocketManager:sendMessage]  [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile(TAG, logString)
            Log.i(TAG, logString)
        }
    }

    // Send bytes to server
    fun sendMessage(byteString: ByteString): Boolean {
        // Returns false without sending while disconnected; otherwise it returns whether OkHttp
        // queued the bytes.
        return if (!isConnect()) {
            false
        } else mWebSocket!!.send(byteString)
    }

    // Closing socket connection
    fun close() {
        try {
            // Does nothing while disconnected; isConnect itself is cleared later by onClosing,
            // onClosed or onFailure, not here.
            if (isConnect()) {
                MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Close socket connection")
                Log.i(TAG, "Close socket connection")
                mWebSocket!!.cancel()
                // 1001 is the WebSocket "going away" status code.
                mWebSocket!!.close(1001, "The client actively closes the connection\n")
            }

        } catch (e: Exception) {
            val logString = """[Exception in WebSocketManager:close] [${e.localizedMessage}]""".trimIndent()
            MyApplication.getInstance().utils.writeLogFile(TAG, logString)
            Log.i(TAG, logString)
        }
    }

    // Creates the socket listener
    private fun createWebSocketListener(): WebSocketListener {
        return object : WebSocketListener() {
            // Connection Success
            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                Log.d(TAG, "open:$response")
                mWebSocket = webSocket
                // Only the 101 Switching Protocols status counts as connected; any other code
                // leaves isConnect false and triggers a retry.
                isConnect = response.code() == 101
                if (!isConnect) {//连接失败
                    reconnect()
                } else {
                    MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Socket connection successful.")
                    Log.i(TAG, "Socket connection successful.")
                    messageListener!!.onConnectSuccess()
                    // Restarted on each successful open so that the ping schedule follows the
                    // newest socket.
                    pingMessage()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    super.onMessage(webSocket, text)
                    Log.i(TAG, "Message Received: $text")
                    // Echo replies only cancel the pending watchdog and are not forwarded to the
                    // listener.
                    if (text == "PING_ECHO_RESP") {
                        if (reconnectSocketTimerTask != null) {
                            reconnectSocketTimerTask!!.cancel()
                            reconnectSocketScheduler!!.purge()
                        }
                    } else {
                        // Empty text skips JSON parsing and is still forwarded. Non-JSON text
                        // makes JSONObject throw, so the catch logs it and the listener never sees
                        // it.
                        if (text.isNotEmpty()){
                            val jsonObject = JSONObject(text)
                            if (jsonObject.has("msgTag")) {
                                // The ack goes through mWebSocket.send directly, not sendMessage,
                                // so it does not rearm the watchdog; for example, msgTag "7" sends
                                // Msg_Ack=7.
                                mWebSocket.send("Msg_Ack=" + jsonObject.getString("msgTag"))
                            }
                        }

                        messageListener!!.onMessage(text)
                    }

                } catch (e: Exception) {
                    val logString = """[Exception in WebSocketManager:onMessage:text] [${e.localizedMessage}]""".trimIndent()
                    MyApplication.getInstance().utils.writeLogFile(TAG, logString)
                    Log.i(TAG, logString)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                try {
                    super.onMessage(webSocket, bytes)
                    // Binary frames reach the listener as a Base64 string, since MessageListener
                    // accepts only text.
                    messageListener!!.onMessage(bytes!!.base64())
                    Log.i(TAG, "Message Received: in bytes: " + bytes.base64())

                } catch (e: Exception) {
                    val logString = """[Exception in WebSocketManager:onMessage:bytess] [${e.localizedMessage}]""".trimIndent()
                    MyApplication.getInstance().utils.writeLogFile(TAG, logString)
                    Log.i(TAG, logString)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                try {
                    super.onClosing(webSocket, code, reason)
                    Log.i(TAG, "onClosing")
                    // onClosing and onClosed both clear the flag and notify the listener, so one
                    // orderly close can call onClose twice.
                    isConnect = false
                    messageListener!!.onClose()

                } catch (e: Exception) {
                    val logString = """[Exception in WebSocketManager:onClosing] [${e.localizedMessage}]""".trimIndent()
                    MyApplication.getInstance().utils.writeLogFile(TAG, logString)
                    Log.i(TAG, logString)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                try {
                    super.onClosed(webSocket, code, reason)
                    Log.i(TAG, " onClosed")
                    isConnect = false
                    messageListener!!.onClose()

                } catch (e: Exception) {
                    val logString = """[Exception in WebSocketManager:onClosed] [${e.localizedMessage}]""".trimIndent()
                    MyApplication.getInstance().utils.writeLogFile(TAG, logString)
                    Log.i(TAG, logString)
                }
            }

            //Connection failure
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                try {
                    super.onFailure(webSocket, t, response)
                    if (response != null) {
                        Log.i(TAG, "onFailure: Connect failed：" + response.message())
                        MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Connect failed：" + response.message())
                    }
                    Log.i(TAG, "onFailure: Connect failed throwable：" + t.message)
                    MyApplication.getInstance().utils.writeLogFile("SocketStatus", "Connect failed throwable：" + t.message)

                    // The flag is cleared before the listener is notified, so the listener sees a
                    // disconnected state; reconnect then sleeps 5 seconds on this thread before
                    // calling connect.
                    isConnect = false
                    messageListener!!.onConnectFailed()

                    reconnect()

                } catch (e: Exception) {
                    val logString = """[Exception in WebSocketManager:onFailure] [${e.localizedMessage}]""".trimIndent()
                    MyApplication.getInstance().utils.writeLogFile(TAG, logString)
                    Log.i(TAG, logString)
                }
            }
        }
    }
}
