package com.jetbrains.toolbox.feed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The system a package is built for.
 */
@Serializable(with = RemoteOsSerializer::class)
enum class RemoteOs(val feedName: String) {
  Windows("windows"),
  MacOs("mac"),
  Linux("linux"),
  Unknown("unknown"),
}

/**
 * How a package is unpacked and installed.
 */
@Serializable(with = ApplicationPackageTypeSerializer::class)
enum class ApplicationPackageType(val feedName: String) {
  Zip("zip"),
  TarGz("tar.gz"),
  Dmg("dmg"),
  Nsis("exe"),
  ElectronBuilderNsis("nsiselectronbuilder"),
  ToolboxWpf("toolbox_wpf"),
  InnoSetup("innosetup"),
  AppImage("appimage"),
  Run("run"),
  Copy("copy"),
  Unknown("unknown"),
}

/**
 * How a patch is applied.
 */
@Serializable(with = PatchFormatSerializer::class)
enum class PatchFormat(val feedName: String) {
  IntelliJ("intellij"),
  Unknown("unknown"),
}

/**
 * Which processors a distribution runs on.
 */
enum class ArchFilter { ANY_ARCH, ONLY_X64, ONLY_ARM64 }

/**
 * A path that may hold environment variables, expanded where it is used.
 */
@Serializable
@JvmInline
value class PathWithVariables(val path: String)

/**
 * Reads a feed name; a name this program does not know reads as the Unknown value, so a feed
 * from a newer server still loads.
 */
abstract class FeedEnumSerializer<E : Enum<E>>(name: String, private val values: Array<E>, private val feedName: (E) -> String, private val unknown: E) : KSerializer<E> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: E) = encoder.encodeString(feedName(value))
  override fun deserialize(decoder: Decoder): E {
    val text = decoder.decodeString()
    return values.firstOrNull { feedName(it).equals(text, ignoreCase = true) } ?: unknown
  }
}

object RemoteOsSerializer : FeedEnumSerializer<RemoteOs>("RemoteOs", RemoteOs.entries.toTypedArray(), RemoteOs::feedName, RemoteOs.Unknown)

object ApplicationPackageTypeSerializer : FeedEnumSerializer<ApplicationPackageType>(
  "ApplicationPackageType", ApplicationPackageType.entries.toTypedArray(), ApplicationPackageType::feedName, ApplicationPackageType.Unknown,
)

object PatchFormatSerializer : FeedEnumSerializer<PatchFormat>("PatchFormat", PatchFormat.entries.toTypedArray(), PatchFormat::feedName, PatchFormat.Unknown)
