/*
 * Converts local tool, status and settings models to their network DTOs and back, and turns a
 * stream of multipart blob messages into an InputStream. Most mapper pairs copy fields one to one,
 * and enums go through exhaustive when expressions. Large HTML or description text leaves as an id
 * registered with a TextMapper and comes back by lookup in a RemoteDataSnapshot. For blobs, one IO
 * coroutine decodes base64 parts into a channel, a second writes them into a pipe, and the
 * caller's block reads the pipe's other end.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AirStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJAppModeDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJStatusJsonDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJStatusProjectDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.air.AirStatus
import com.jetbrains.toolbox.gateway.UnattendedHostStatus
import com.jetbrains.toolbox.i18n.dto.toDto
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.tools.model.IntelliJStatusJson
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.settings.Freshness
import com.jetbrains.toolbox.settings.FreshnessPeriod
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.tools.model.WhatsNew

import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream

import kotlin.io.encoding.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

/**
 * The mappers are extension members of an object, so callers need them in scope, through an import
 * of the member or a with(DtoMappers) block.
 */
object DtoMappers {
    fun RemoteChannelId.toLocal() = ChannelId(value)

    fun ChannelId.toRemote() = RemoteChannelId(value)

    /**
     * Arguments are positional, so their order must match the constructor's parameters; reordering
     * same-typed fields in either class, such as joinLink and httpLink, would silently swap
     * values.
     */
    fun UnattendedHostStatusDto.toUnattendedHostStatus() = UnattendedHostStatus(
        appPid, appVersion, runtimeVersion, unattendedMode, backendUnresponsive, modalDialogIsOpened, idePath, joinLink, httpLink, gatewayLink
    )

    fun UnattendedHostStatus.toDto(): UnattendedHostStatusDto = UnattendedHostStatusDto(
        appPid, appVersion, runtimeVersion, unattendedMode, backendUnresponsive, modalDialogIsOpened, idePath, joinLink, httpLink, gatewayLink
    )

    /**
     * Each user becomes a UserInfoDto, and list order is kept.
     */
    fun AirStatus.toDto(): AirStatusDto = AirStatusDto(
        workspaceId,
        link,
        error,
        users.map { AirStatusDto.UserInfoDto(it.name, it.firstSeenUTC, it.lastSeenUTC, it.gone) }
    )

    /**
     * Only each open project's name and path are carried over.
     */
    fun IntelliJStatusJson.toDto(): IntelliJStatusJsonDto = IntelliJStatusJsonDto(
        appMode.toDto(),
        joinLink,
        isUserPresent,
        secondSinceLastUserActivity,
        isBackgroundTaskRunning,
        isModalDialogOpen,
        isUiThreadResponsive,
        pid,
        openProjects.map { IntelliJStatusProjectDto(it.name, it.path) }
    )

    /**
     * A when expression must cover every case, so a new mode stops compilation here until it is
     * mapped.
     */
    private fun IntelliJStatusJson.IntelliJAppMode.toDto() = when (this) {
        IntelliJStatusJson.IntelliJAppMode.Default -> IntelliJAppModeDto.Default
        IntelliJStatusJson.IntelliJAppMode.RemoteDev -> IntelliJAppModeDto.RemoteDev
    }

    /**
     * Both HTML texts are registered with textMapper and replaced by their ids, which
     * toAvailableToolBuild later resolves through a RemoteDataSnapshot.
     */
    fun AvailableToolBuild.toDto(textMapper: TextMapper): AvailableToolBuildDto = AvailableToolBuildDto(
        buildNumber,
        toolId,
        toolName,
        versionName,
        displayName,
        released,
        licenseAgreement?.let {
            AvailableToolBuildDto.LicenseAgreement(
                textMapper.add(it.fullHtml),
                it.required
            )
        },
        whatsNew?.toDto(textMapper)
    )

    fun AvailableToolBuildDto.toAvailableToolBuild(snapshot: RemoteDataSnapshot): AvailableToolBuild = AvailableToolBuild(
        buildNumber,
        toolId,
        toolName,
        versionName,
        displayName,
        released,
        licenseAgreement?.let {
            // If the snapshot has no text for the id, the agreement is still kept, with empty HTML
            // and its required flag unchanged.
            LicenseAgreement(snapshot.get(it.fullHtml) ?: "", it.required)
        },
        whatsNew?.toWhatsNew(snapshot)
    )

    /**
     * The description is sent as a text id, and stableVersion is rebuilt from its name and latest
     * build.
     */
    fun AvailableToolDescription.toDto(textMapper: TextMapper): AvailableToolDescriptionDto = AvailableToolDescriptionDto(
        textMapper.add(description),
        homeUrl,
        additionalLinks,
        AvailableToolDescriptionDto.StableVersion(stableVersion.name, stableVersion.latestBuild)
    )

    fun AvailableToolDescriptionDto.toAvailableToolDescription(snapshot: RemoteDataSnapshot): AvailableToolDescription = AvailableToolDescription(
        snapshot.get(description) ?: "",
        homeUrl,
        additionalLinks,
        AvailableToolDescription.StableVersion(stableVersion.name, stableVersion.latestBuild)
    )

    /**
     * A null fullHtml stays null, and nothing is added to textMapper.
     */
    fun WhatsNew.toDto(textMapper: TextMapper): WhatsNewDto = WhatsNewDto(
        fullHtml?.let { textMapper.add(it) },
        link
    )

    /**
     * Unlike the license and the description, there is no fallback to an empty string here:
     * whatever snapshot.get returns is kept.
     */
    fun WhatsNewDto.toWhatsNew(snapshot: RemoteDataSnapshot): WhatsNew = WhatsNew(
        snapshot.get(fullHtml),
        link
    )

    /**
     * The inverse of toFreshnessPeriod; until is copied unchanged.
     */
    fun FreshnessPeriod.toDto(): FreshnessPeriodDto = FreshnessPeriodDto(
        when (freshness) {
            Freshness.Unseen -> FreshnessDto.Unseen
            Freshness.Revealed -> FreshnessDto.Revealed
            Freshness.Explored -> FreshnessDto.Explored
            Freshness.Installed -> FreshnessDto.Installed
        },
        until
    )

    fun FreshnessPeriodDto.toFreshnessPeriod(): FreshnessPeriod = FreshnessPeriod(
        when (freshness) {
            FreshnessDto.Unseen -> Freshness.Unseen
            FreshnessDto.Revealed -> Freshness.Revealed
            FreshnessDto.Explored -> Freshness.Explored
            FreshnessDto.Installed -> Freshness.Installed
        },
        until
    )

    /**
     * Mirrors toChangeOptionsStatus case by case; both must change together when a status is
     * added.
     */
    fun ChangeOptions.Status.toChangeOptionsStatusDto(): ChangeOptionsStatusDto = when(this) {
        ChangeOptions.Status.Ok -> ChangeOptionsStatusDto.Ok
        ChangeOptions.Status.Postponed -> ChangeOptionsStatusDto.Postponed
        ChangeOptions.Status.DirectoryIsNotWritable -> ChangeOptionsStatusDto.DirectoryIsNotWritable
    }

    fun ChangeOptionsStatusDto.toChangeOptionsStatus(): ChangeOptions.Status = when(this) {
        ChangeOptionsStatusDto.Ok -> ChangeOptions.Status.Ok
        ChangeOptionsStatusDto.Postponed -> ChangeOptions.Status.Postponed
        ChangeOptionsStatusDto.DirectoryIsNotWritable -> ChangeOptions.Status.DirectoryIsNotWritable
    }

    /**
     * Only the failure cases carry a reason, converted to its localizable DTO form.
     */
    fun PreInstallCheckResult.toPreInstallCheckResultDto(): PreInstallCheckResultDto {
        return when(this) {
            is PreInstallCheckResult.WillSucceed -> PreInstallCheckResultDto.WillSucceedDto
            is PreInstallCheckResult.MayFail -> PreInstallCheckResultDto.MayFailDto(
                reason.toDto()
            )

            is PreInstallCheckResult.WillFail -> PreInstallCheckResultDto.WillFailDto(
                reason.toDto()
            )
        }
    }

    fun PreInstallCheckResultDto.toPreInstallCheckResult(): PreInstallCheckResult {
        return when(this) {
            is PreInstallCheckResultDto.WillSucceedDto -> PreInstallCheckResult.WillSucceed
            is PreInstallCheckResultDto.MayFailDto -> PreInstallCheckResult.MayFail(
                reason.toLocalizableString()
            )

            is PreInstallCheckResultDto.WillFailDto -> PreInstallCheckResult.WillFail(
                reason.toLocalizableString()
            )
        }
    }

    interface ImageMapper {
        fun add(imageId: ImageId): DataIdDto
    }

    /**
     * add registers a text and returns the id that goes into the DTO in its place.
     */
    interface TextMapper {
        fun add(text: String): DataIdDto.TextIdDto
    }

    /**
     * The pipe holds at most this many unread bytes, and a write past that point blocks until the
     * reader catches up.
     */
    private const val BUFFER_SIZE = 4096

    /**
     * Suspends until block has returned and both helper jobs have finished. block receives the
     * MIME type, the total size from BeginDto and a stream of the decoded bytes.
     */
    suspend fun Flow<MultipartBlobDto>.withMimeAndInputStream(block: (String, Long, InputStream) -> Unit) {
        coroutineScope {
            val pos = PipedOutputStream()
            // Data written to pos becomes readable from pis, because these streams are connected
            val pis = PipedInputStream(pos, BUFFER_SIZE)

            // The finally clause closes the read end even when first() or block throws.
            try {
                // Throws NoSuchElementException if the flow ends without a BeginDto. The flow is
                // collected again by the consumer job, where a BeginDto is ignored.
                val initialMessage = filterIsInstance<MultipartBlobDto.BeginDto>().first()
                val mimeType = initialMessage.contentType
                val totalSize = initialMessage.totalSize

                // A rendezvous channel: each send waits for the writer job to take the buffer, so
                // the flow is read no faster than the pipe drains.
                val channel = Channel<ByteArray>()

                // An ErrorDto closes the channel with a RuntimeException. The writer's loop then
                // rethrows it, and coroutineScope raises it after block returns.
                val consumerJob = launch(Dispatchers.IO) {
                    try {
                        takeWhile {
                            it !is MultipartBlobDto.EndDto
                        }.flowOn(Dispatchers.IO).collect { value ->
                            when (value) {
                                is MultipartBlobDto.BeginDto -> {}
                                is MultipartBlobDto.PartDto -> channel.send(Base64.decode(value.base64Content))
                                is MultipartBlobDto.ErrorDto -> channel.close(RuntimeException("multipart blob read failed due to: ${value.reason}"))
                                is MultipartBlobDto.EndDto -> channel.close()
                            }
                        }
                        // Reached when EndDto arrives or the flow completes; closing the channel
                        // ends the writer's loop so the reader sees end of stream.
                        channel.close()
                    } catch (t: Throwable) {
                        // A failure here, such as invalid base64 from Base64.decode, is passed to
                        // the writer by closing the channel with it.
                        channel.close(t)
                    }
                }

                // pos.write blocks while the pipe is full, so this runs on the IO dispatcher
                // rather than on the caller's thread.
                val channelJob = launch(Dispatchers.IO) {
                    try {
                        for (buffer in channel) {
                            pos.write(buffer)
                        }
                        pos.flush()
                    } catch (e: IOException) {
                        // A broken or closed pipe just ends the transfer
                        Logger.info { "Multipart blob transfer ended with ${e::class.java.simpleName}: ${e.message}" }
                    } finally {
                        // Closing the write end lets the reader get -1 once it has drained the
                        // buffered bytes.
                        pos.close()
                    }
                }

                // block runs on the calling coroutine and blocks it while reading; the data comes
                // from the two IO jobs.
                block(mimeType, totalSize, pis)
                // Closing the read end makes a writer waiting for buffer space fail with IOException.
                pis.close()

                // The consumer is cancelled first so no further buffers are sent, then the writer
                // is cancelled. cancelAndJoin waits for each to finish, which covers a block that
                // stopped reading early.
                consumerJob.cancelAndJoin()
                channelJob.cancelAndJoin()
            } finally {
                // A second close of the read end is harmless and covers paths where an exception
                // skipped the first.
                pis.close()
            }
        }
    }
}
