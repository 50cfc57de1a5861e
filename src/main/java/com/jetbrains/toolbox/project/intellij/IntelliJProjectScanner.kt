/*
 * Finds IDE recent-projects XML files and turns their entries into detected projects.
 * getRecentProjectsFiles builds the candidate file paths in two ways. Installed tools use each
 * channel's resolved configuration directory. Available tools use the default config directory of
 * each version's latest build. Both put the tool's recent-projects filenames, or
 * recentProjects.xml, under "options". detectProjectsFromFile parses one such file into project
 * paths with optional metadata, then detectProject expands and canonicalizes each path and reads
 * its name, icons and last-modified time, tagging the result with every given source.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.AvailableToolProjectSource
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.fileExtension
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryVersionsOrNull

import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.io.NoSuchFileException
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Instant

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * Recent Projects scanner which is specific to IntelliJ IDEA and its forks.
 */
class IntelliJProjectScanner(
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  private val imageManager: ImageManager,
  private val fileSystem: FileSystem,
  private val os: Os,
  private val availableToolsFacade: AvailableToolsFacade,
) {
  /**
   * Built once and reused by loadXML for every file it parses.
   */
  private val docFactory = DocumentBuilderFactory.newInstance().apply {
    // Don't resolve external entities or DTDs
    setFeature("http://xml.org/sax/features/external-general-entities", false)
    setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    isXIncludeAware = false
    isExpandEntityReferences = false
  }
  /**
   * Group 1 is "wsl$" or "wsl." plus anything up to the next slash, group 2 the rest;
   * "//wsl$/Ubuntu/home/u/p" gives "wsl$" and "Ubuntu/home/u/p".
   */
  private val WSL_PATH_REGEX = Regex("^//(wsl\\$|wsl\\.[^/]*)/(.*)$")

  /**
   * Bounds each canonicalize call in detectProject; a project whose path takes longer is dropped.
   */
  private val CANONICALIZATION_TIMEOUT = 1.seconds

  internal suspend fun getRecentProjectsFiles(
    model: Map<ChannelId, ChannelState>,
    availableTools: Map<ToolId, AvailableTool>,
  ): Collection<RecentProjectsFile> {
    // Both halves are sets, so the result is their union.
    return getRecentProjectsFilesForInstalledTools(model) + getRecentProjectFilesForAvailableTools(availableTools)
  }

  private suspend fun getRecentProjectsFilesForInstalledTools(
    model: Map<ChannelId, ChannelState>,
  ): Set<RecentProjectsFile> {
    // Only channels whose tool is an InstalledTool contribute ids to the batch query below.
    val knownIntelliJTools = model.values
      .mapNotNull { it.tool as? InstalledTool }
      .map { it.toolId }

    // With no installed tools there is nothing to query, so the lookup is skipped entirely.
    if (knownIntelliJTools.isEmpty()) {
      return emptySet()
    }

    // One query covers all installed tools; if it returns null, no installed-tool files are
    // produced.
    val toolsInfoById = availableToolsFacade.tools.queryToolsInfoOrNull(
      ToolPredicate.ByToolId(knownIntelliJTools.toSet())
    )?.associateBy { it.toolId } ?: return emptySet()

    // A channel is skipped when its tool isn't installed, has no tool instance, has no
    // configuration directory, or its tool info lacks intelliJProperties. For config dir /c/IDEA
    // the default gives /c/IDEA/options/recentProjects.xml.
    return model.entries.mapNotNull { (channelId, tool) ->
      val installedTool = tool.tool as? InstalledTool ?: return@mapNotNull null
      val instance = tool.toToolInstanceOrNull() ?: return@mapNotNull null
      val configurationPath = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(instance)
                              ?: return@mapNotNull null

      toolsInfoById[installedTool.toolId]?.intelliJProperties?.let { properties ->
        properties.recentProjectsFilenames.ifEmpty {
          setOf("recentProjects.xml") // Most common default for IDEs.
        }.map { filename ->
          RecentProjectsFile(
            path = configurationPath.resolve("options").resolve(filename).normalized(),
            tool = RecentProjectsTool.Installed(
              toolId = installedTool.toolId,
              channelId = channelId
            )
          )
        }
      }
    }.flatten().toSet()
  }

  /**
   * Issues one versions query per tool that has intelliJProperties; a null result skips that tool.
   */
  private suspend fun getRecentProjectFilesForAvailableTools(
    availableTools: Map<ToolId, AvailableTool>,
  ): Set<RecentProjectsFile> {
    val recentProjectFiles = mutableSetOf<RecentProjectsFile>()

    for (availableTool in availableTools.values) {
      val properties = availableTool.intelliJProperties ?: continue
      val recentFilenames = properties.recentProjectsFilenames.ifEmpty {
        setOf("recentProjects.xml")
      }

      // A version contributes only when its latest build's expanded default config directory is
      // present and not blank; the major version name tells the sources apart.
      availableToolsFacade.versions.queryVersionsOrNull(availableTool.toolId)?.let { versionsWithBuilds ->
        versionsWithBuilds.forEach { version ->
          version.latestBuild.intelliJProperties?.defaultConfigDirectories?.config?.expanded
            .takeIf { path -> path.toString().isNotBlank() }?.let { configDirectory ->
              recentFilenames.forEach { recentFilename ->
                recentProjectFiles += RecentProjectsFile(
                  path = configDirectory.resolve("options").resolve(recentFilename).normalized(),
                  tool = RecentProjectsTool.Available(
                    toolId = availableTool.toolId,
                    majorVersion = version.version.majorVersion.name
                  )
                )
              }
            }
        }
      }
    }

    return recentProjectFiles
  }

  /**
   * A missing, unparsable or entry-less file returns before anything is logged.
   */
  internal suspend fun detectProjectsFromFile(recentProjects: Path, sources: Collection<RecentProjectsTool>): Collection<DetectedProject> {
    val projectList = getProjectList(recentProjects)

    if (projectList.isEmpty()) {
      return emptySet()
    }

    Logger.info("Detecting IntelliJ projects from '$recentProjects'")

    val projects = mutableListOf<DetectedProject>()

    // Each project is isolated: missing-file errors are silent, cancellation is rethrown so the
    // coroutine still stops, and other failures are logged and skip only that project.
    projectList.forEach { (projectPath, metaInfo) ->
      try {
        detectProject(projectPath, recentProjects, metaInfo, sources)?.let { projects.add(it) }
      }
      catch (fileNotFound: NoSuchFileException) {
        // ignore
      }
      catch (ce: CancellationException) {
        throw ce
      }
      catch (e: Exception) {
        Logger.warn(e, "Failed to process project $projectPath")
      }
    }

    return projects.toSet()
  }

  /**
   * Returns null when canonicalization fails or times out, when no last-modified time can be
   * found, or on any non-cancellation error.
   */
  private suspend fun detectProject(project: String, path: Path, metaInfo: NodeList?, sources: Collection<RecentProjectsTool>): DetectedProject? {
    return try {
      var projectFile = getFullPath(project, path)


      try {
        // The call runs on the IO dispatcher and is awaited inside withTimeout, so a slow
        // filesystem lookup is abandoned after one second.
        withTimeout(CANONICALIZATION_TIMEOUT) {
          val unresolvedFile = projectFile
          projectFile = CoroutineScope(Dispatchers.IO).async { fileSystem.canonicalize(unresolvedFile) }.await()
        }
      }
      catch (fnf: FileNotFoundException) {
        // Project was removed, but we could have a stub in Toolbox so we would process it later.
        Logger.debug("Failed to canonicalize '$projectFile' because it doesn't exist, generating project stub")
      }
      catch (ioe: IOException) {
        // FileNotFoundException is caught first because it is an IOException; a missing project
        // keeps its uncanonicalized path instead of being dropped.
        Logger.warn("Failed to canonicalize '$projectFile': $ioe")
        return null
      }
      catch (timeout: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so catching it here keeps the
        // outer catch from rethrowing it and drops only this project.
        Logger.warn("Failed to canonicalize '$projectFile' in $CANONICALIZATION_TIMEOUT")
        return null
      }

      // Removes "." and ".." segments left after expansion when canonicalization was skipped.
      projectFile = projectFile.normalized()

      val dotIdea = getDotIdeaFile(projectFile)

      // Check if the project actually exists
      val projectStats = fileSystem.metadataOrNull(projectFile)
      // Only logs; a directory or a missing path still goes on to detection.
      if (projectStats?.isRegularFile != true) { // Might be a directory or might be not created yet
        // Logged when there is no .idea and the directory is missing, unreadable (listOrNull null)
        // or empty.
        if (!fileSystem.exists(dotIdea) && fileSystem.listOrNull(projectFile)?.isEmpty() != false) {
          Logger.info("$project is empty $projectFile ${dotIdea.normalized()}")
        }
      }

      // Get modification time
      val lastModifiedTime = getProjectLastModifiedTime(dotIdea, metaInfo, projectFile)
      // Null means no parsable open timestamp, no workspace.xml and no regular project file.
      if (lastModifiedTime == null) {
        Logger.info("Cannot detect last modified time for $project")
        return null
      }

      val projectName = getProjectName(projectFile, dotIdea)

      // Read icons
      val lightIcon = readIconWithPriority("icon", dotIdea)
      val darkIcon = readIconWithPriority("icon_dark", dotIdea)

      val iconSet = IconSet(
        light = lightIcon,
        dark = darkIcon
      )

      val detectedProject = FileSystemProject(
        ProjectId(projectFile.toString()),
        projectName,
        iconSet,
        projectFile,
        null,
        lastModifiedTime
      )

      // One source per tool that listed this file, all sharing the same timestamp and source file
      // path.
      val insights = sources.map {
        when (it) {
          is RecentProjectsTool.Installed -> InstalledToolProjectSource(
            toolId = it.toolId,
            channelId = it.channelId,
            lastInteraction = lastModifiedTime,
            sourceFile = path
          )

          is RecentProjectsTool.Available -> AvailableToolProjectSource(
            toolId = it.toolId,
            majorVersion = it.majorVersion,
            lastInteraction = lastModifiedTime,
            sourceFile = path
          )
        }
      }.toSet()

      DetectedProject(
        project = detectedProject,
        source = insights,
      )
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      Logger.debug(e, "Couldn't process $project")
      null
    }
  }

  /**
   * $APPLICATION_CONFIG_DIR$ becomes the grandparent of the recents file: for
   * /c/IDEA/options/recentProjects.xml that is the canonical /c/IDEA.
   */
  private fun getFullPath(project: String, path: Path): Path {
    val expanded = project
      .replace("\$USER_HOME\$", StandardPaths.home.toString())
      .replace("\$APPLICATION_CONFIG_DIR\$", fileSystem.canonicalize(path.parent!!.parent!!).toString())

    // WSL paths are stored Unix-style; on Windows they are converted to UNC format.
    return (if (os == Os.Windows) tryConvertWslPath(expanded) else expanded).toPath()
  }

  /**
   * Rewrites "//wsl$/Ubuntu/home/u/p" to "\\wsl$\Ubuntu/home/u/p"; anything not matching the regex
   * is returned unchanged.
   */
  internal fun tryConvertWslPath(path: String): String {
    WSL_PATH_REGEX.matchEntire(path)?.let { matchResult : MatchResult ->
      val wslDomain = matchResult.groupValues.getOrNull(1)
      val wslPath = matchResult.groupValues.getOrNull(2)

      if (wslDomain != null && wslPath != null) {
        return "\\\\" + wslDomain + "\\" + wslPath
      }

      Logger.warn("Couldn't parse WSL path '$path', domain='$wslDomain', path='$wslPath'")
    }

    // Return original path
    return path
  }

  /**
   * Priority order: the metadata's projectOpenTimestamp, then workspace.xml's modification time,
   * then the project file's own time, which is used only if it is a regular file.
   */
  private fun getProjectLastModifiedTime(dotIdea: Path, metaInfo: NodeList?, projectFile: Path): Instant? {
    metaInfo?.let {
      getProjectLastModifiedTimeFromMetaInfo(it)?.let { return it }
    }

    return when {
      fileSystem.exists(dotIdea / "workspace.xml") -> {
        fileSystem.metadataOrNull(dotIdea / "workspace.xml")?.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }
      }

      else -> {
        val projectFileStats = fileSystem.metadataOrNull(projectFile)
        if (projectFileStats?.isRegularFile != true) {
          return null
        }

        projectFileStats.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }
      }
    }
  }

  /**
   * A directory maps to dir/.idea; a file or missing path maps to its parent, so /a/p.ipr gives
   * /a/.idea.
   */
  private fun getDotIdeaFile(projectFile: Path): Path {
    val projectFileStats = fileSystem.metadataOrNull(projectFile)
    val ideaFilePath = when {
      projectFileStats?.isDirectory == true -> projectFile
      else -> projectFile.parent!!
    }
    return ideaFilePath / ".idea"
  }

  /**
   * Uses the trimmed contents of .idea/.name when present, else the directory name. Otherwise it
   * strips the last extension, so "app.ipr" becomes "app"; a missing path is stripped too, so
   * "my.project" becomes "my".
   */
  private fun getProjectName(projectFile: Path, dotIdea: Path): String {
    val projectNameFile = dotIdea / ".name"

    return when {
      fileSystem.exists(projectNameFile) -> fileSystem.source(projectNameFile).buffer().use { it.readUtf8().trim() }
      else -> fileSystem.metadataOrNull(projectFile)?.let {
        if (it.isDirectory) projectFile.name else projectFile.name.substringBeforeLast(".")
      } ?: projectFile.name.substringBeforeLast(".")
    }
  }

  /**
   * Tries the name with each ImageType's extension in declaration order; the first file the image
   * manager converts wins.
   */
  private suspend fun readIconWithPriority(name: String, dotIdea: Path): ImageId? {
    for (imageType in ImageType.entries) {
      val iconFile = dotIdea / imageType.fileExtension.appendTo(name)
      val imageId = imageManager.convert(iconFile)
      if (imageId != null) return imageId
    }

    return null
  }

  /**
   * Keys are raw project paths from the XML; the LinkedHashMap keeps them in file order.
   */
  private fun getProjectList(file: Path): Map<String, NodeList?> {
    val document = loadXML(file) ?: return emptyMap()
    val projectsList = LinkedHashMap<String, NodeList?>()

    val optionNodes = document.getElementsByTagName("option")
    filterItems(optionNodes).forEach { option ->
      when (option.getAttribute("name")) {
        "additionalInfo" -> {
          val keys = mutableListOf<Element>()
          val infoMaps = option.getElementsByTagName("map")
          filterItems(infoMaps).forEach { infoMap ->
            keys.addAll(filterItems(infoMap.getElementsByTagName("entry")))
          }

          // Each entry's key attribute is the project path, and its value holds a
          // RecentProjectMetaInfo whose option children become the metadata; hidden entries are
          // left out.
          keys.forEach { key ->
            val rpmi =
              ((key.getElementsByTagName("value").item(0) as Element).getElementsByTagName("RecentProjectMetaInfo").item(0) as Element).takeUnless {
                /* don't include hidden projects */
                it.getAttribute("hidden") == "true"
              }

            rpmi?.getElementsByTagName("option")?.let {
              // A plain put, so metadata replaces any null placed earlier by recentPaths.
              projectsList[key.getAttribute("key")] = it
            }
          }

        }
        "recentPaths" -> {
          try {
            val options = option.getElementsByTagName("list").item(0) as Element
            filterItems(options.childNodes).forEach {
              // putIfAbsent keeps metadata from additionalInfo whichever section comes first;
              // paths only found here get null metadata.
              projectsList.putIfAbsent(it.getAttribute("value"), null)
            }
          }
          catch (e: Exception) {
            // A malformed list loses only the recentPaths section; additionalInfo results are
            // kept.
            Logger.info(e)
          }
        }
      }
    }
    return projectsList
  }

  /**
   * A missing file yields null silently, while a read or parse error is logged and yields null;
   * either way getProjectList returns an empty map.
   */
  private fun loadXML(file: Path): Document? {
    return try {
      when {
        fileSystem.exists(file) -> fileSystem.source(file).buffer().use {
          docFactory?.newDocumentBuilder()?.parse(it.inputStream())
        }
        else -> null
      }
    }
    catch (e: Exception) {
      Logger.warn(e, "Failed to read $file")
      null
    }
  }

  /**
   * Keeps only element nodes, dropping text and whitespace nodes between tags; a zero-length list
   * gives an empty result.
   */
  private fun filterItems(nodeList: NodeList): List<Element> = (0..<nodeList.length)
    .map { nodeList.item(it) }
    .filterIsInstance<Element>()

  /**
   * The value is read as epoch milliseconds; an unparsable value is logged and null is returned so
   * the caller falls back to file times.
   */
  private fun getProjectLastModifiedTimeFromMetaInfo(metaInfo: NodeList): Instant? {
    val projectOpenTimestamp = filterItems(metaInfo).find { it.getAttribute("name") == "projectOpenTimestamp" }
    if (projectOpenTimestamp != null) {
      val lastModifiedMs = projectOpenTimestamp.getAttribute("value").toLongOrNull()

      when {
        lastModifiedMs != null -> {
          return Instant.fromEpochMilliseconds(lastModifiedMs)
        }

        else -> {
          Logger.error("Failed to parse project open timestamp ${projectOpenTimestamp.getAttribute("value")}")
        }
      }
    }

    return null
  }
}
