// Stand-in for the kernel's cross-process sync (fleet.kernel.rebase). The program runs one process
// here, so shared changes, the workspace clock, the leader/follower middlewares and the rebase loop
// all act on the local kernel only: a plain stand-in that lets the program's code run.
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.TransactorMiddleware
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Runs [f] as part of the change; locally a shared change is an ordinary one. */
context(cs: ChangeScope)
fun <T> shared(f: ChangeScope.() -> T): T = cs.f()

/** Sets up the clock that orders shared changes; nothing to set up for one local kernel. */
context(cs: ChangeScope)
fun initWorkspaceClock() {}

class LeaderTransactorMiddleware : TransactorMiddleware

class FollowerTransactorMiddleware : TransactorMiddleware

/** Uniqueness is always enforced by the local database. */
object UniquenessEnforcingMiddleware : TransactorMiddleware

/** The other side of the sync; implemented by the program's glue. */
interface RemoteKernel

/** The set of change instructions both sides understand. */
class InstructionSet internal constructor(val name: String)

val defaultInstructionSet: InstructionSet = InstructionSet("default")

/** Would keep the local kernel in step with [remoteKernel]; here it runs [body] on the local kernel. */
suspend fun withRebaseLoop(
  remoteKernel: RemoteKernel,
  instructionSet: InstructionSet,
  follower: Boolean,
  body: suspend CoroutineScope.() -> Unit,
) = coroutineScope { body() }
