package com.jetbrains.toolbox.ai.chat

import com.jetbrains.rhizomedb.asOf
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatState
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.grazie.GrazieClientGateway
import com.jetbrains.toolbox.ai.chat.kernel.ChatResponseStrip
import com.jetbrains.toolbox.ai.chat.kernel.sendDataCollector
import com.jetbrains.toolbox.ai.chat.kernel.sendDataCompletion
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.state.NewChatState
import com.jetbrains.toolbox.rhizome.WallClockEntity
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.sun.net.httpserver.HttpServer
import fleet.kernel.change
import fleet.kernel.dbSource
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

class ChatAnswerTest {
  @Test
  fun `a user message is answered by the gateway and stored as the assistant's message`() {
    var request = ""
    var authorization = ""
    val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
      createContext("/llm/chat") { exchange ->
        request = exchange.requestBody.readBytes().decodeToString()
        authorization = exchange.requestHeaders.getFirst("Authorization")
        val body = "{\"type\":\"text\",\"content\":\"Hello, \"}\n{\"type\":\"text\",\"content\":\"world\"}\n".toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val types = listOf(WallClockEntity, ChatSessionEntity, ChatStorageEntity, ChatLoadMarkerEntity, ChatCommonStateEntity)
      val kernel = initializeKernel(scope, false, types, Files.createTempDirectory("chat"))
      val llm = NewChatState.DEFAULT.llm
      val storage = runBlocking(kernel) {
        change {
          val storage = ChatStorageEntity.new(ChatSessionEntity.new(llm))
          storage.appendUserMessage("Say hello")
          storage
        }
      }
      assertEquals(ChatState.Processing, asOf(kernel.dbSource.latest) { storage.session!!.state })

      val gateway = GrazieClientGateway.create("http://localhost:${server.address.port}", "secret")
      runBlocking(kernel) {
        gateway.chat(llm, asOf(kernel.dbSource.latest) { storage.messages }, emptyList())
          .onCompletion(sendDataCompletion(storage))
          .collect(sendDataCollector(ChatResponseStrip(), storage))
      }

      assertTrue("Say hello" in request)
      assertEquals("Bearer secret", authorization)
      val (messages, state) = asOf(kernel.dbSource.latest) { storage.messages to storage.session!!.state }
      assertEquals(listOf(ChatMessage.User(0, "Say hello"), ChatMessage.AssistantCompleted(1, "Hello, world")), messages)
      assertEquals(ChatState.Idle, state)
    }
    finally {
      server.stop(0)
      runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    }
  }
}
