/*
 * Runs defaultScriptExecutor on small shell scripts written into the test's temp directory. It
 * checks the parsed headers, the failure on bad output, and that a silent script is cut off. run
 * adds a shebang, marks the file executable and waits at most 2 seconds, returning null when that
 * time runs out.
 */
package com.jetbrains.toolbox.network.dynamicHeaders

import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

// A hung call fails its test instead of hanging the run.
@Timeout(10, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DynamicCustomHeaderScriptExecutorTest {
  @TempDir
  lateinit var dir: Path

  private fun run(script: String): Result<DynamicHeadersScriptDto>? = runBlocking {
    val executable = dir.resolve("headers.sh")
    executable.writeText("#!/bin/sh\n$script\n")
    executable.toFile().setExecutable(true)
    withTimeoutOrNull(2_000) { defaultScriptExecutor(null)(executable.toString()) }
  }

  @Test
  fun `headers are read from a script that writes much to stderr`() {
    // seq 100000 writes far more to stderr than a pipe buffer holds, so the JSON on stdout is only
    // read in time if stderr is drained while the script runs.
    val result = run("""seq 100000 >&2; echo '{"headers":[{"name":"X-Team","value":"a"}],"exp":4102444800}'""")
    assertEquals(listOf(DynamicHeaderScriptDto("X-Team", "a")), result!!.getOrThrow().headers)
  }

  @Test
  fun `malformed output followed by much more fails the call`() {
    // The result is non-null, so the call ends with a failure rather than running into the
    // timeout.
    val result = run("echo oops; seq 100000; exit 2")
    assertTrue(result!!.isFailure)
  }

  @Test
  fun `a script that writes nothing is ended by the timeout`() {
    // exec replaces the shell with sleep, which prints nothing for 30 seconds, so the 2-second
    // limit returns null first.
    assertNull(run("exec sleep 30"))
  }
}
