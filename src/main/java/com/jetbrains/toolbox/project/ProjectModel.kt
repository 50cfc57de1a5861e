package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import okio.Path
import java.net.URI

/** A project on this machine: a directory, opened through its project file when it has one. */
@Serializable
@SerialName("file-system")
data class FileSystemProject(
    override val id: ProjectId,
    override val name: String,
    override val iconSet: IconSet,
    @Serializable(with = OkioPathSerializer::class)
    val directory: Path,
    @Serializable(with = OkioPathSerializer::class)
    val file: Path? = null,
    override val lastModified: Instant,
    override val deleted: Boolean = false,
) : CheckedOutProject {
    /** What a tool opens. */
    val path: Path get() = file ?: directory

    override fun setDeleted(deleted: Boolean): FileSystemProject = copy(deleted = deleted)
}

/** A repository that is not checked out yet; opening it clones it. */
interface VcsRepository : Project {
    override val id: ProjectId get() = ProjectId(cloneUrl.toString())
    val cloneUrl: URI
}

/** A project on a remote development environment. */
@Serializable
@SerialName("remote")
data class RemoteProject(
    val environmentId: String,
    override val id: ProjectId,
    override val name: String,
    override val iconSet: IconSet,
    val location: String,
    val paths: List<String>,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastOpenedTimeStamp: Instant,
    val source: Source,
    val isDeleted: Boolean = false,
    /** Runs before the project is opened. */
    @Transient val beforeOpen: suspend () -> Unit = {},
) : CheckedOutProject {
    override val lastModified: Instant get() = lastOpenedTimeStamp
    override val deleted: Boolean get() = isDeleted

    override fun setDeleted(deleted: Boolean): RemoteProject = copy(isDeleted = deleted)

    enum class Source { Agent, CachedStub }
}

/** Where a project was seen. */
@Serializable
sealed interface ProjectSource

/** A recent-projects list of a tool the program manages. */
@Serializable
sealed interface ManagedToolProjectSource : ProjectSource {
    val lastInteraction: Instant
    val toolId: ToolId
    val sourceFile: Path?
}

/** A recent-projects list of a tool that is not installed through the program. */
@Serializable
@SerialName("available-tool")
data class AvailableToolProjectSource(
    @Serializable(with = InstantIso8601Serializer::class)
    override val lastInteraction: Instant,
    @Serializable(with = ToolIdSerializer::class)
    override val toolId: ToolId,
    @Serializable(with = OkioPathSerializer::class)
    override val sourceFile: Path?,
    val majorVersion: String? = null,
) : ManagedToolProjectSource

/** A tool outside the program, such as Visual Studio. */
@Serializable
@SerialName("external-tool")
data class ExternalToolProjectSource(
    @Serializable(with = InstantIso8601Serializer::class)
    val lastAccess: Instant,
    val externalTool: Tool,
) : ProjectSource {
    enum class Tool { VISUAL_STUDIO }
}

@Serializable
sealed interface RemoteEnvironmentProjectSource : ProjectSource {
    /** Listed by the program's own cache of the environment. */
    @Serializable
    @SerialName("remote-external")
    data object External : RemoteEnvironmentProjectSource

    /** Reported by the agent on the environment. */
    @Serializable
    @SerialName("remote-detected")
    data object Detected : RemoteEnvironmentProjectSource
}

/** A project starred in a Space organisation. */
@Serializable
@SerialName("space-favorite")
data class SpaceFavoriteProjectSource(val accountId: String, val instanceUrl: String) : ProjectSource

data class DetectedProject(val project: Project, val source: Collection<ProjectSource>)

/** Finds projects of one kind. */
interface ProjectDetector {
    val state: Flow<Collection<DetectedProject>>
}

/** Asks every detector to look again. */
interface ProjectRefreshTrigger {
    val events: SharedFlow<Event>
    fun emit(event: Event)
    fun trigger() = emit(Event.SCAN)

    enum class Event { SCAN }
}

class ProjectRefreshTriggerImpl : ProjectRefreshTrigger {
    private val _events = MutableSharedFlow<ProjectRefreshTrigger.Event>(replay = 1, extraBufferCapacity = 8)
    override val events: SharedFlow<ProjectRefreshTrigger.Event> = _events

    override fun emit(event: ProjectRefreshTrigger.Event) {
        _events.tryEmit(event)
    }
}

/** Adds to the project model what detectors do not know, such as launch methods and existence. */
interface ProjectModelUpdater {
    /** Lower runs first. */
    val priority: Int
    fun updateProjectModel(model: Flow<ProjectManager.Model>): Flow<ProjectManager.Model>
}

/** Opens projects of the kinds it [canLaunch]. */
interface ProjectLauncher {
    fun canLaunch(project: Project): Boolean
    suspend fun launch(project: Project, launchMethod: LaunchMethod)
}

@Serializable
@JvmInline
value class LaunchMethodId(val value: String) {
    override fun toString() = value
}

/** A way to open a project. */
sealed interface LaunchMethod {
    val id: LaunchMethodId
}

data class InstalledToolOpenProject(override val id: LaunchMethodId, val channelId: ChannelId) : LaunchMethod

data class AvailableToolInstallAndOpenProject(
    override val id: LaunchMethodId,
    val toolId: ToolId,
    val toolVersion: String? = null,
) : LaunchMethod

/** An installed tool on the project's remote environment. */
data class RemoteToolLaunchMethod(
    override val id: LaunchMethodId,
    val channelId: ChannelId,
    val toolId: ToolId,
    val presentableName: String,
    val icon: String? = null,
) : LaunchMethod

/** A tool to install on the project's remote environment first. */
data class RemoteAvailableToolLaunchMethod(
    override val id: LaunchMethodId,
    val toolId: ToolId,
    val presentableName: String,
) : LaunchMethod

/** Opening a URI that a provider handles. */
data class UriLaunchMethod(
    override val id: LaunchMethodId,
    val providerId: String,
    val title: String,
    val iconUrl: String? = null,
) : LaunchMethod

/** PROMOTED methods come first, then USED, SIMILAR_METHOD_USED and OTHER; a higher order comes first within a type. */
data class LaunchMethodPriority(val type: Type, val order: Long) : Comparable<LaunchMethodPriority> {
    constructor(type: Type, order: Int) : this(type, order.toLong())

    enum class Type { PROMOTED, USED, SIMILAR_METHOD_USED, OTHER }

    override fun compareTo(other: LaunchMethodPriority): Int =
        compareValuesBy(this, other, { it.type.ordinal }, { -it.order })
}

data class LaunchMethodWithPriority(val launchMethod: LaunchMethod, val priority: LaunchMethodPriority)

class ProjectPathDoesNotExistException(val projectId: ProjectId, val projectPath: Path) :
    Exception("Project path $projectPath does not exist")

class ToolNotInstalledException(val toolName: String) : Exception("$toolName is not installed")

/** A URI as its string form. */
object PartialUriSerializer : kotlinx.serialization.KSerializer<URI> {
    override val descriptor = kotlinx.serialization.descriptors.PrimitiveSerialDescriptor("project.URI", kotlinx.serialization.descriptors.PrimitiveKind.STRING)
    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: URI) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): URI = URI(decoder.decodeString())
}
