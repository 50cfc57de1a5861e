/*
 * Keeps one entity per registered media type, holding its sub-type, its presentation string and an
 * optional icon key, so that icons can be looked up by a plain string. Entities are created by
 * registerMediaTypeIcon inside a ChangeScope. findIcon then queries the indexed presentation
 * attribute first and the sub-type attribute second. A few language names are first rewritten to a
 * known media type's sub-type. When several entities share a value, the first one returned by the
 * query wins.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.common.code.Languages
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.mime.internal.MediaType
import com.jetbrains.toolbox.platform.mime.MediaTypes

/**
 * Rhizome entity which holds information about icons which can be used to represent files
 * based on their [MediaType].
 */
class MediaTypeIconEntity(override val eid: EID) : Entity {
  private val mediaType: MediaType by MediaTypeAttr

  val iconKey: ImageKey? by IconKeyAttr

  companion object : EntityType<MediaTypeIconEntity>(
    MediaTypeIconEntity::class,
    factory = { MediaTypeIconEntity(it) }
  ) {
    // These attributes are indexed so that findIcon can fetch entities by exact value; the
    // sub-type and presentation are stored separately even though both derive from the media type.
    private val MediaTypeAttr = requiredTransient<MediaType>("mediaType", Indexing.INDEXED)
    private val MediaSubTypeAttr = requiredTransient<String>("mediaSubType", Indexing.INDEXED)
    private val MediaPresentationAttr = requiredTransient<String>("mediaPresentation", Indexing.INDEXED)
    // Optional, so a media type can be registered with a null icon.
    private val IconKeyAttr = optionalTransient<ImageKey>("iconKey")

    fun findIcon(key: String): ImageKey? {
      // For example, the markdown language name becomes the sub-type of MediaTypes.Text.MARKDOWN,
      // and any key not in the map passes through unchanged.
      val correctedKey = languageToMediaType[key]?.subType ?: key
      // The fallback also runs when a presentation match exists but its icon is null.
      return MediaPresentationAttr.entities(correctedKey).firstOrNull()?.iconKey
          // In case we didn't find the full presentation, try to find the sub-type as fallback.
      ?: MediaSubTypeAttr.entities(correctedKey).firstOrNull()?.iconKey
    }

    context(_: ChangeScope)
    // Each call creates a new entity, so registering the same media type twice leaves two matches
    // for findIcon.
    fun registerMediaTypeIcon(mediaType: MediaType, icon: ImageKey?) {
      new {
        it[MediaTypeAttr] = mediaType
        it[MediaSubTypeAttr] = mediaType.subType
        it[MediaPresentationAttr] = mediaType.presentation()
        it[IconKeyAttr] = icon
      }
    }

    /**
     * Used to remap special language names to their corresponding media type.
     */
    private val languageToMediaType: Map<String, MediaType> = hashMapOf(
      Languages.batch.name to MediaTypes.Application.BAT,
      Languages.dockerfile.name to MediaTypes.Text.DOCKER,
      Languages.markdown.name to MediaTypes.Text.MARKDOWN,
      Languages.objectiveC.name to MediaTypes.Text.OBJC,
      Languages.ruby.name to MediaTypes.Text.RUBY,
    )
  }
}
