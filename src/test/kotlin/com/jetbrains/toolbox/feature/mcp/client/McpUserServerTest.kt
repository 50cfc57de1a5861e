/*
 * Tests the user's MCP servers in a kernel where the config, host, client and LLM modules run as
 * Koin singles. withMcp builds that kernel and the Koin container, runs each test body within 60
 * seconds, then closes the container and waits for every coroutine under its scope to end. One
 * test adds a stdio server that launches EchoMcpServer in a new JVM and calls its tool through the
 * chat function entity, before and after another host connects to the same server and leaves. Two
 * tests compose the Servers UI off-screen in an ImageComposeScene and drive it by semantics
 * actions: creating a stdio and a remote server from the custom-server dialog, and deleting a
 * server's card while the window's data source lags behind the transactor.
 */
package com.jetbrains.toolbox.feature.mcp.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.app.desktop.compose.WindowDescriptor
import com.jetbrains.app.desktop.compose.input.KeyboardRuntime
import com.jetbrains.app.desktop.compose.input.LocalKeyboardRuntime
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.feature.mcp.config.CustomStdioServerRequest
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument.ValueArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.config.mcpConfigModule
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.host.mcpHostModule
import com.jetbrains.toolbox.feature.mcp.llm.mcpLlmModule
import com.jetbrains.toolbox.feature.mcp.ui.McpServersPage
import com.jetbrains.toolbox.feature.mcp.ui.components.AvailableMcpServersSection
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionInfoEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionResultContent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthService
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.platform.xgate.XGateAuthService
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.RhizomeComposeContextProvider
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import fleet.kernel.change
import fleet.kernel.dbSource
import fleet.kernel.transactor
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.awt.Window
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.Path
import org.jetbrains.crystal.theme.CrystalTheme
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class McpUserServerTest {
  /** Runs [block] in a kernel where the MCP modules run as the program joins them. */
  private fun withMcp(block: suspend CoroutineScope.() -> Unit) {
    // Parent of everything the kernel and the modules start; cancelled and joined at the end.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The entities the modules and the tests read and write; the kernel knows no others.
    val types = listOf(
      UserMcpServer, CustomStdioServerRequest, RemoteServerAuthConfig, RemoteServerAuthRequest, McpServerTemplate,
      McpHost, McpHostServerLink, McpClientConnection, McpClient, LlmToolEntity, LlmFunctionEntity, LlmFunctionInfoEntity,
    )
    val kernel = initializeKernel(scope, false, types, Files.createTempDirectory("kernel"))
    // Passes the real PATH as a string but lists no path entries and finds no executables, so a
    // server's command has to be a full path, as the stdio test's java command is.
    val shell = object : ShellEnvironment {
      override val path: List<Path> = emptyList()
      override val pathString: String = System.getenv("PATH").orEmpty()
      override suspend fun awaitInitialization() {}
      override fun findExecutable(executable: String): Path? = null
      override fun get(name: String): String? = null
    }
    // Closed at the end, as the modules' singles (and their started handlers) stay with the shared module objects otherwise.
    val koin = koinApplication {
      modules(mcpConfigModule, mcpHostModule, mcpClientModule, mcpLlmModule, module {
        // The modules' scope runs in the kernel's context under a child of scope's job, so
        // cancelling scope's job also stops what they start.
        single { CoroutineScope(kernel + SupervisorJob(scope.coroutineContext.job)) }
        // A real CIO client, used for remote servers.
        single { HttpClient(CIO) }
        single<ShellEnvironment> { shell }
        single { fake<OAuthAuthService>() }
        single { fake<XGateAuthService>() }
      })
    }
    try {
      // The body runs in the kernel's context, and the timeout bounds its polling loops.
      runBlocking(kernel) { withTimeout(60.seconds) { block() } }
    }
    finally {
      // The container is closed before scope's job is cancelled and joined, so nothing the modules
      // started is left running when withMcp returns.
      koin.close()
      runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    }
  }

  @Test
  fun `a stdio server the user adds is started for the chat, and its tool is a chat function that reaches it, whatever other hosts connect`() = withMcp {
    // The test JVM's own executable and class path, so the child JVM can load EchoMcpServerKt.
    val java = ProcessHandle.current().info().command().get()
    val arguments = listOf("-cp", System.getProperty("java.class.path"), "com.jetbrains.toolbox.feature.mcp.client.EchoMcpServerKt")
    // Each argument is passed as a plain value argument, with no environment variables.
    change { CustomStdioServerRequest.new("Echo", null, java, arguments.map { UserArgumentRequest.ValueArgumentRequest(it) }, emptyMap()) }
    // Polls until a chat function with the id "echo_echo" exists, that is, until the server has
    // started and its tool was listed.
    while (LlmFunctionEntity.findForId("echo_echo") == null) delay(50)
    // The call is expected to give exactly one update, the response with the text it was sent.
    val result = checkNotNull(LlmFunctionEntity.findForId("echo_echo")!!.call(buildJsonObject { put("text", "hi") })).updates.single()
    assertEquals(LlmFunctionUpdateEvent.Response(listOf(FunctionResultContent.Text("hi"))), result)

    // Another host (a client of the built-in server) connects to the same server and leaves: the chat keeps its own.
    val other = change { McpHost.new(null) }
    // Waits until one of the new host's server links has a connection with a live client.
    while (McpHostServerLink.hostServerLinks(other).none { it.clientConnection?.let(McpClient::getClient) != null }) delay(50)
    change { other.delete() }
    // The chat's function still reaches the server after the other host is deleted.
    val again = checkNotNull(LlmFunctionEntity.findForId("echo_echo")!!.call(buildJsonObject { put("text", "again") })).updates.single()
    assertEquals(LlmFunctionUpdateEvent.Response(listOf(FunctionResultContent.Text("again"))), again)
  }

  /** Composes [content] with the locals it reads from its window: the kernel [rhizome], keyboard, window size, images and theme. */
  private fun scene(rhizome: CoroutineContext, content: @Composable () -> Unit): ImageComposeScene {
    // The size matches the scene's 800 by 1000 pixels, and reading `window` throws, so code that
    // needs an AWT window fails here.
    val window = object : WindowDescriptor {
      override var isVisible = true
      override val position = WindowPosition.PlatformDefault
      override val size = DpSize(800.dp, 1000.dp)
      override val window: Window get() = error("no AWT window here")
      override val isFocused = true
      override fun close() {}
    }
    return ImageComposeScene(800, 1000) {
      CompositionLocalProvider(
        LocalRhizomeContext provides rhizome, LocalKeyboardRuntime provides KeyboardRuntime(), LocalWindowDescriptor provides window,
        LocalImageResolver provides ImageResolver(ThemeData(dark = false)), LocalNavigator provides fake<Navigator>(),
      ) {
        // Content is composed inside the theme, as in a window.
        CrystalTheme { content() }
      }
    }
  }

  /** The texts the scene shows, after drawing it. */
  private fun ImageComposeScene.texts() = render().let { semanticsOwners }.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
    .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }

  /** The action [action] of the innermost node that shows [text] (the fewest texts), after drawing the scene. */
  private fun <T : Function<Boolean>> ImageComposeScene.action(text: String, action: SemanticsPropertyKey<AccessibilityAction<T>>) = render().let {
    // A node qualifies only if it carries the action and one of its texts equals [text] exactly;
    // minBy throws when none does, which fails the test. Example: if a parent with the texts
    // "Delete" and "Cancel" and a child with only "Delete" both take clicks, "Delete" picks the
    // child, because it has 1 text against 2.
    semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.map { it.config }
      .filter { action in it && AnnotatedString(text) in it.getOrElse(SemanticsProperties.Text) { emptyList() } }
      .minBy { it.getOrElse(SemanticsProperties.Text) { emptyList() }.size }[action].action!!
  }

  @Test
  fun `Create in the Servers tab's custom-server dialog adds the stdio or remote server it describes`() = withMcp {
    // The scene's kernel context is the test's own, so the UI reads and commits through the same
    // kernel as the checks.
    val scene = scene(coroutineContext) { AvailableMcpServersSection(emptyList()) }
    // press finds a node by its text and calls its click action; type finds a field by its
    // placeholder and sets its text.
    fun press(text: String) = scene.action(text, SemanticsActions.OnClick)()
    fun type(placeholder: String, text: String) = scene.action(placeholder, SemanticsActions.SetText)(AnnotatedString(text))
    try {
      // The first dialog describes a stdio server: name, command and one argument.
      press("Add custom server"); type("Name", "Mine"); type("Command", "my-mcp"); type("Argument", "--stdio"); press("Create")
      // The second dialog is switched to Remote and given only a URL, so that server has no title.
      press("Add custom server"); press("Remote"); type("URL", "http://127.0.0.1:1/mcp"); press("Create")
      // Waits until both servers are committed to the kernel.
      while (UserMcpServer.all().size < 2) delay(50)
      // Compared as a set because the order of UserMcpServer.all() is not fixed.
      assertEquals(
        setOf(
          "Mine" to UserMcpServerConfig.StdioConfig(null, "my-mcp", listOf(ValueArgument("--stdio")), emptyMap()),
          null to UserMcpServerConfig.RemoteConfig("http://127.0.0.1:1/mcp"),
        ),
        UserMcpServer.all().map { it.title to it.serverConfig }.toSet(),
      )
    }
    finally {
      // Closing the scene in finally disposes its composition even when an action is not found.
      scene.close()
    }
  }

  @Test
  fun `Delete on a server's card in the Servers tab removes the server and its card, also when the tab draws before it sees the deletion`() = withMcp {
    // The server is committed before the page is composed, so its card is there from the first
    // drawing.
    change { UserMcpServer.newCustomStdio("Mine", UserMcpServerConfig.StdioConfig(null, "my-mcp", emptyList(), emptyMap())) }
    // The window's kernel context: reads through it go to a data source that takes each commit later, on the event thread
    val job = Job()
    // The context's scope is tied to `job`, so cancelling it in finally stops the provider.
    val rhizome = RhizomeComposeContextProvider(coroutineContext, CoroutineScope(coroutineContext + job)).rhizomeContext.await()
    // On the event thread and outside the kernel's context, as a window draws, so the data source takes no commit while a
    // step below runs
    CoroutineScope(Dispatchers.Swing).async {
      val scene = scene(rhizome) { McpServersPage() }
      try {
        // The menu button's only text is empty, so the empty string finds it.
        scene.action("", SemanticsActions.OnClick)() // the card's menu
        val delete = scene.action("Delete", SemanticsActions.OnClick)
        // Another commit (a connection's state, say) reaches the data source, and the tab has not drawn it yet
        change { }
        // Identity of the two latest values shows whether the data source has taken the last
        // commit.
        while (rhizome.dbSource.latest !== rhizome.transactor.latest) delay(10)
        // Delete commits at once; the tab draws before the data source takes the deletion, and again after
        delete()
        // This drawing happens before the data source takes the deletion.
        scene.render()
        while (rhizome.dbSource.latest !== rhizome.transactor.latest) delay(10)
        // texts() draws again first, so this reads a frame drawn after the data source took the
        // deletion.
        assertFalse("Mine" in scene.texts())
        // The deletion also reached the kernel, not only the drawn page.
        assertTrue(UserMcpServer.all().isEmpty())
      }
      finally {
        scene.close()
        job.cancel()
      }
    }.await()
  }
}
