/*
 * Builds the list of Visual Studio solutions that were opened recently, for Windows only, by
 * reading each version's most-recently-used list from the registry. Versions up to 14 are read
 * from the current user's hive. Newer instances are read from a per-instance private registry
 * file, which is loaded and then closed around the read. Every entry that names an existing
 * absolute .sln or .slnx file becomes a detected project dated by its newest file time. A refresh
 * trigger reruns the whole scan and publishes the result as state.
 */
package com.jetbrains.toolbox.project.vs

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.datetime.toISOString
import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ExternalToolProjectSource
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

public class VisualStudioProjectDetector(
  private val visualStudioDetector: VisualStudioDetector,
  private val os: Os,
  private val win32Registry: Win32Registry,
  private val fileSystem: FileSystem,
  private val wellKnownPaths: WellKnownPaths,
  private val clock: Clock,
  projectRefreshTrigger: ProjectRefreshTrigger,
  coroutineScope: CoroutineScope,
) : ProjectDetector {
  /**
   * Each trigger event reruns the full scan and replaces the value; SharingStarted.Eagerly starts
   * collecting at once, and the value stays an empty set until the first event.
   */
  override val state: StateFlow<Collection<DetectedProject>> =
      projectRefreshTrigger.events.map { findProjects() }.stateIn(coroutineScope, SharingStarted.Eagerly, emptySet())

  private val vs14 = BuildNumber("14.0")

  /**
   * Backslashes separate registry key segments, so this reads as SOFTWARE\Microsoft\VisualStudio.
   */
  private val vsBaseRegPath: String = "SOFTWARE" + "\\" + "Microsoft" + '\\' + "VisualStudio"
  private fun findProjects(): Collection<DetectedProject> {
    val projectsFound = mutableListOf<DetectedProject>()
    // On other systems there is no registry to read, so the result is empty.
    if (os != Os.Windows) return projectsFound
    // This cache is shared by every version's pass, so a solution that appears in several lists
    // has its file times read only once.
    val solutionsLastModified = mutableMapOf<Path, Instant?>()
    val visualStudios = visualStudioDetector.detectVisualStudioInstances()

    // Versions up to vs14 keep their MRU list in HKCU
    for (vsVersion in win32Registry.listKeys(Win32Registry.Hive.HKCU, vsBaseRegPath).map { BuildNumber(it.substringBefore('_')) }.filter { it <= vs14 }.toSet()) {
      projectsFound.addAll(listSolutionsForVersion(Win32Registry.Hive.HKCU, vsVersion, solutionsLastModified, visualStudios))
    }

    // Version 14 itself is covered by the HKCU loop above, so only strictly newer instances are
    // read here.
    for (vs in visualStudios.filter { it.buildNumber > vs14 }) {
      // Builds a name such as "17.0_" plus the instance id, for a 17.x build; this names both the
      // private registry folder and the key read inside it.
      val vsVersionMajor = BuildNumber(vs.buildNumber.majorVersion().toString() + ".0_" + vs.instanceId)

      val privateRegistry = wellKnownPaths.localAppData.resolve("Microsoft").resolve("VisualStudio").resolve(vsVersionMajor.toString()).resolve("privateregistry.bin")
      val key = win32Registry.loadAppKey(privateRegistry)
      // An instance whose private registry can't be loaded is skipped.
      if (key == null) continue

      try {
        projectsFound.addAll(listSolutionsForVersion(key, vsVersionMajor, solutionsLastModified, setOf(vs)))
      } finally {
        // The loaded key is closed even if reading its list throws.
        win32Registry.closeKey(key)
      }
    }

    return projectsFound
  }

  private fun listSolutionsForVersion(
    hive: Win32Registry.Hive,
    vsVersion: BuildNumber,
    solutionsLastModified: MutableMap<Path, Instant?>,
    visualStudios: Collection<VisualStudioInstance>,
  ): List<DetectedProject> {
    val projectsFound = mutableListOf<DetectedProject>()
    // Version 14 reads from HKCU but uses the newer key layout and separator.
    val isVs14OrNewer = vs14 <= vsVersion

    val key = vsBaseRegPath + "\\" + vsVersion + "\\" + if (isVs14OrNewer) "MRUItems\\{a9c4a31f-f9cb-47a9-abc0-49ce82d0b3ac}\\Items" else "ProjectMRUList"
    write@ for (valueName in win32Registry.listValues(hive, key)) {
      var fileName = win32Registry.readValue(hive, key, valueName) ?: continue
      // Text after the separator is dropped, so "C:\a\b.sln|x" becomes "C:\a\b.sln"; a separator
      // at index 0 or no separator leaves the value whole.
      val barIndex = fileName.indexOf(if (isVs14OrNewer) "|" else "||")
      if (barIndex > 0) {
        fileName = fileName.take(barIndex)
      }

      // The extension check ignores case.
      if (!fileName.endsWith(".sln", true) && !fileName.endsWith(".slnx", true)) {
        Logger.info("file name in registry value $valueName key $key doesn't end with '.sln' or '.slnx', skipping")
        continue@write
      }

      val slnFile = ExpandablePath(fileName).expanded
      if (fileName != slnFile.toString()) {
        Logger.info("expanded file name $fileName to $slnFile")
      }
      if (!slnFile.isAbsolute) {
        Logger.info("file path $slnFile in registry value $valueName key $key isn't absolute, skipping")
        continue@write
      }

      if (!fileSystem.exists(slnFile)) {
        Logger.info("file $slnFile in registry value $valueName key $key doesn't exist, skipping")
        continue@write
      }

      // A path with no parent can't give a project directory, so it is skipped.
      val solutionDirectory = slnFile.parent ?: continue@write
      // Map.computeIfAbsent stores no entry when the function returns null, so an undated solution
      // is looked up again on its next occurrence.
      val lastAccess = solutionsLastModified.computeIfAbsent(slnFile) { solutionLastModified(it, solutionDirectory) }
      Logger.debug("adding recent project file $slnFile last access guessed time ${lastAccess?.toISOString()}")
      // The project id is the directory path, so two solutions in one folder get the same id. A
      // missing time becomes DISTANT_PAST for the project but the current clock time for each
      // source. There is one source per instance passed in: all detected instances for HKCU, or
      // the single instance whose private registry is being read.
      projectsFound.add(DetectedProject(
        FileSystemProject(
          ProjectId(solutionDirectory.toString()),
          slnFile.nameWithoutExtension,
          IconSet.EMPTY,
          solutionDirectory,
          slnFile,
          lastAccess ?: Instant.DISTANT_PAST),
        visualStudios.map { ExternalToolProjectSource(lastAccess ?: clock.now(), ExternalToolProjectSource.Tool.VISUAL_STUDIO) }.toSet()
      ))
    }

    return projectsFound
  }

  /**
   * Returns null only when neither the solution nor any of the extra files has readable metadata.
   */
  private fun solutionLastModified(slnFile: Path, solutionDirectory: Path): Instant? {
    var lastAccessGuess = fileSystem.metadataOrNull(slnFile)?.lastModifiedAtMillis
    // Take the newest modification time of the solution file and its satellite files
    for (extraExt in listOf(".sdf", ".suo", ".v12.suo")) {
      val extraFile = solutionDirectory.resolve(slnFile.nameWithoutExtension + extraExt)
      val expectedAccessTime = fileSystem.metadataOrNull(extraFile)?.lastModifiedAtMillis
      if (expectedAccessTime != null) {
        if (lastAccessGuess == null || expectedAccessTime > lastAccessGuess) {
          lastAccessGuess = expectedAccessTime
        }
      }
    }

    return lastAccessGuess?.let { Instant.fromEpochMilliseconds(it) }
  }
}
