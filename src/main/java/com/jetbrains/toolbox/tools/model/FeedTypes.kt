/*
 * Maps each feed-package class onto the tool model class of the same name by passing its fields by
 * position to the model constructor, so the argument order in each call must match that
 * constructor's parameters. Nested feed values are converted along the way, either inline
 * (additional links, the what's-new link) or through another converter (config directories). The
 * two top-level values supply a fallback quality and major version for feed items that lack them.
 */
package com.jetbrains.toolbox.tools.model

// The feed's forms turned into the tool model's (the reverse of each toFeedType).

fun com.jetbrains.toolbox.feed.SupersededApplication.toToolsType() = SupersededApplication(toolId, validFrom, message)

fun com.jetbrains.toolbox.feed.Vendor.toToolsType() = Vendor(id, name)

fun com.jetbrains.toolbox.feed.Activation.toToolsType() = Activation(hosts, dominates)

fun com.jetbrains.toolbox.feed.SupportedLanguage.toToolsType() = SupportedLanguage(id, name, gitHubName)

/**
 * Each additional link becomes a ProductOverviewAdditionalLink in the same order; an empty list
 * gives an empty list.
 */
fun com.jetbrains.toolbox.feed.ProductOverview.toToolsType() =
  ProductOverview(htmlDescription, additionalLinks.map { ProductOverviewAdditionalLink(it.type, it.name, it.link) })

fun com.jetbrains.toolbox.feed.ApplicationQuality.toToolsType() = ApplicationQuality(description, name, order, avoidBetterQualities)

fun com.jetbrains.toolbox.feed.ApplicationMajorVersion.toToolsType() = ApplicationMajorVersion(name, order)

/**
 * A missing link stays null rather than becoming an empty WhatsNewLink.
 */
fun com.jetbrains.toolbox.feed.WhatsNew.toToolsType() = WhatsNew(fullHtml, link?.let { WhatsNewLink(it.url, it.text) })

fun com.jetbrains.toolbox.feed.RemoteFeedItemLicensing.toToolsType() =
  RemoteFeedItemLicensing(required, salesCode, isPartOf, editions, buyUrl, releaseDate)

fun com.jetbrains.toolbox.feed.RevisionInfo.toToolsType() = RevisionInfo(branchName, commitHash)

fun com.jetbrains.toolbox.feed.RemoteChecksum.toToolsType() = RemoteChecksum(alg, value)

fun com.jetbrains.toolbox.feed.AdditionalInstallAction.toToolsType() = AdditionalInstallAction(steps)

fun com.jetbrains.toolbox.feed.ReSharperData.toToolsType() = ReSharperData(firstInstallArgs, subsequentInstallArgs, uninstallArgs, wizardArgs)

fun com.jetbrains.toolbox.feed.IntelliJProductCode.toToolsType() = IntelliJProductCode(code)

fun com.jetbrains.toolbox.feed.FileAssociationsSupport.toToolsType() = FileAssociationsSupport(extensionsWithoutDot, nonStandardArgsForFileOpening)

/**
 * Only the config directories need converting; the other three fields are passed through as they
 * are.
 */
fun com.jetbrains.toolbox.feed.IntelliJBuildProperties.toToolsType() =
  IntelliJBuildProperties(userVmOptionsPath, incompatibleVmOptions, defaultConfigDirectories.toIDEDirectories(), localizationPlugins)

/** The quality a feed item without one is given. */
val defaultApplicationQuality: ApplicationQuality = com.jetbrains.toolbox.feed.DefaultApplicationQuality.toToolsType()

/** The major version a feed item without one is given: the largest. */
val maxApplicationMajorVersion: ApplicationMajorVersion = ApplicationMajorVersion("", Int.MAX_VALUE)
