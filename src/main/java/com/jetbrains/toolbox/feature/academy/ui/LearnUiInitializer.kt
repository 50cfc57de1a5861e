/*
 * Two extension functions on CoroutineScope set up UI entities in the fleet kernel. initLearnUi
 * watches the settings flow and keeps a "Learn" sidebar item present only while the internal
 * academyTab flag is true. It creates the item when the flag turns on and ties the item's lifetime
 * to a block that collectLatest cancels when the flag changes. initLanguageIcons runs once and
 * maps many media types to file-type image keys inside a single change call, with several types
 * often sharing one key. Both functions return as soon as their coroutine is launched, so their
 * work runs later on the receiving scope and stops if that scope is cancelled.
 */
package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.platform.fileType.images.FileTypeImageKeys
import com.jetbrains.toolbox.platform.mime.MediaTypes
import com.jetbrains.toolbox.platform.ui.images.getUiImage
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.rhizome.MediaTypeIconEntity
import com.jetbrains.toolbox.ui.sidebar.SidebarItemEntity
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The caller supplies the scope, so the caller owns the lifetime of the collector and of any
 * sidebar item it holds. The function does not suspend, so when it returns the item may not exist
 * yet, even if the flag is already true.
 */
fun CoroutineScope.initLearnUi(settingsManager: SettingsManager) {
    // Collection runs in a child coroutine so the caller is not suspended by it. It keeps going
    // for as long as the settings flow emits and the scope is active.
    launch {
        // Only the academyTab flag matters. map reduces each settings snapshot to that Boolean,
        // and distinctUntilChanged drops repeats, so changes to unrelated settings do not cancel
        // and recreate the item. Example: snapshots giving true, true (another setting changed),
        // false reach collectLatest only as true then false. The first block keeps running through
        // the second snapshot and is cancelled by the third. On a false value the block simply
        // returns, so no item is held.
        settingsManager.settings
            .map { it.internal.academyTab }
            .distinctUntilChanged()
            .collectLatest { enabled ->
                if (enabled) {
                    // The sidebar item lives until the setting changes and this block is cancelled
                    useEntity(change {
                        // The entity is created inside change so that it is written to the kernel.
                        // getUiImage is called on every creation, so a new entity with the same
                        // literal strings and a freshly resolved image is made each time the flag
                        // turns back on.
                        SidebarItemEntity.new(
                            "Learn",
                            AcademyImageKeys.learn.getUiImage(),
                            "learn"
                        )
                    }) {
                        // This suspends without end, so useEntity never returns normally. The only
                        // way out is cancellation: either collectLatest receiving the next
                        // distinct flag value or the enclosing scope being cancelled. An ordinary
                        // return here would let useEntity finish at once instead of holding the
                        // item.
                        awaitCancellation()
                    }
                }
            }
    }
}

/**
 * Registers the icons in one launched coroutine and returns at once, so the icons are present only
 * after that coroutine has run its change. Unlike initLearnUi, it watches no state, and each call
 * performs the whole set of registrations again.
 */
fun CoroutineScope.initLanguageIcons() {
    launch {
        // All registrations share this one change call instead of opening a separate change for
        // each entry, so the whole table is written by a single block.
        change {
            // The mapping is many-to-one. Each registration gives a media type one image key,
            // while a single key such as kotlin, image or font serves many media types. CLOJURE
            // here and CLJ further down both use the clojure key.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.CLOJURE, FileTypeImageKeys.clojure)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.DOCKER, FileTypeImageKeys.docker)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.ERLANG, FileTypeImageKeys.erlang)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.JSON_LINES, FileTypeImageKeys.json)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.JSON_WITH_COMMENTS, FileTypeImageKeys.json)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.LICENSE_MD, FileTypeImageKeys.license)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.MAKE, FileTypeImageKeys.makefile)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.POWERSHELL, FileTypeImageKeys.powershell)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.REGEXP, FileTypeImageKeys.regexp)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.TEXT, FileTypeImageKeys.text)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.XML, FileTypeImageKeys.xml)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.ZIG, FileTypeImageKeys.zig)
            // The three Amper media types all resolve to the same amper key.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.AMPER_LANG, FileTypeImageKeys.amper)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.AMPER_MODULE, FileTypeImageKeys.amper)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.AMPER_TEMPLATE, FileTypeImageKeys.amper)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.C, FileTypeImageKeys.c)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.CPP, FileTypeImageKeys.cpp)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.CSHARP, FileTypeImageKeys.cSharp)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.CSS, FileTypeImageKeys.css)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.CU, FileTypeImageKeys.cuda)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.D, FileTypeImageKeys.d)
            // FLOW reuses the javaScript key rather than having a key of its own.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.FLOW, FileTypeImageKeys.javaScript)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.FSHARP, FileTypeImageKeys.fSharp)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.GO, FileTypeImageKeys.go)
            // GOMOD gets the generic text key, the same one as TEXT and PLAIN.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.GOMOD, FileTypeImageKeys.text)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.GROOVY, FileTypeImageKeys.groovy)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.HTML, FileTypeImageKeys.html)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.JAVA, FileTypeImageKeys.java)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.JAVASCRIPT, FileTypeImageKeys.javaScript)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.JSON, FileTypeImageKeys.json)
            // Entries are not limited to MediaTypes.Text. JSON5 comes from the Application group,
            // yet it shares the json key with JSON, JSON_LINES and JSON_WITH_COMMENTS.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Application.JSON5, FileTypeImageKeys.json)
            // JSX and TSX, further down, both use the react key, while plain JAVASCRIPT and
            // TYPESCRIPT keep their own keys.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.JSX, FileTypeImageKeys.react)
            // Four Kotlin media types, KTS among them, map to the single kotlin key, whereas
            // GRADLE_KTS further down goes to gradle.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.KOTLIN, FileTypeImageKeys.kotlin)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.KOTLIN_BUILTINS, FileTypeImageKeys.kotlin)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.KOTLIN_MODULE, FileTypeImageKeys.kotlin)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.KTS, FileTypeImageKeys.kotlin)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.LESS, FileTypeImageKeys.less)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.PHP, FileTypeImageKeys.php)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.PLAIN, FileTypeImageKeys.text)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.PYTHON, FileTypeImageKeys.python)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.PYTHON_STUB, FileTypeImageKeys.python)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.SASS, FileTypeImageKeys.sass)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.SCSS, FileTypeImageKeys.sass)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.SHELL, FileTypeImageKeys.shell)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.SVELTE, FileTypeImageKeys.svelte)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.TYPESCRIPT, FileTypeImageKeys.typeScript)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.TSX, FileTypeImageKeys.react)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.VUE, FileTypeImageKeys.vue)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.MARKDOWN, FileTypeImageKeys.markdown)
            // XAML is another Application type, drawn with the xml key shared with Text.XML.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Application.XAML, FileTypeImageKeys.xml)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.YAML, FileTypeImageKeys.yml)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.GITIGNORE, FileTypeImageKeys.gitIgnore)
            // GITATTRIBUTES reuses the gitIgnore key.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.GITATTRIBUTES, FileTypeImageKeys.gitIgnore)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.MAKEFILE, FileTypeImageKeys.makefile)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.EDITORCONFIG, FileTypeImageKeys.config)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.LICENSE, FileTypeImageKeys.license)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.DOCKER_COMPOSE, FileTypeImageKeys.dockerCompose)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.DOCKER_COMPOSE_OVERRIDE, FileTypeImageKeys.dockerCompose)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.DOCKERIGNORE, FileTypeImageKeys.dockerIgnore)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.GRADLE_GROOVY, FileTypeImageKeys.gradle)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.GRADLE_KTS, FileTypeImageKeys.gradle)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.ASM, FileTypeImageKeys.asm)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.CSV, FileTypeImageKeys.csv)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.DART, FileTypeImageKeys.dart)
            // EX, EXS and ELIXIR all share the elixir key.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.EX, FileTypeImageKeys.elixir)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.EXS, FileTypeImageKeys.elixir)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.ELIXIR, FileTypeImageKeys.elixir)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.ELM, FileTypeImageKeys.elm)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.HAML, FileTypeImageKeys.haml)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.HASKELL, FileTypeImageKeys.haskell)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.JL, FileTypeImageKeys.julia)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.LUA, FileTypeImageKeys.lua)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.POM, FileTypeImageKeys.maven)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.PL, FileTypeImageKeys.perl)
            // This run of Application types covers design, script, document and archive formats.
            // JAR is drawn with the zip key, just like ZIP.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Application.PSD, FileTypeImageKeys.photoshop)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Application.AI, FileTypeImageKeys.illustrator)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Application.BAT, FileTypeImageKeys.batch)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Application.PDF, FileTypeImageKeys.pdf)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Application.ZIP, FileTypeImageKeys.zip)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Application.JAR, FileTypeImageKeys.zip)
            // PS1 joins POWERSHELL on the powershell key.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.PS1, FileTypeImageKeys.powershell)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.R, FileTypeImageKeys.r)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.SBT, FileTypeImageKeys.sbt)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.SCALA, FileTypeImageKeys.scala)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.SWIFT, FileTypeImageKeys.swift)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.WASM, FileTypeImageKeys.wasm)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.CLJ, FileTypeImageKeys.clojure)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.RUBY, FileTypeImageKeys.ruby)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.OCAML, FileTypeImageKeys.oCaml)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.RE, FileTypeImageKeys.reasonMl)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.RUST, FileTypeImageKeys.rust)
            // SVG is drawn with the generic image key, as are the fifteen Image types registered
            // near the end.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.SVG, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.PROPERTIES, FileTypeImageKeys.config)
            // BIBTEX, LATEX and TEX all resolve to the tex key.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.BIBTEX, FileTypeImageKeys.tex)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.CMAKE, FileTypeImageKeys.cmake)
            // CMAKE, X_CMAKE and CMAKE_CACHE share the cmake key.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.X_CMAKE, FileTypeImageKeys.cmake)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.CMAKE_CACHE, FileTypeImageKeys.cmake)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.JULIA, FileTypeImageKeys.julia)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.LATEX, FileTypeImageKeys.tex)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.PERL, FileTypeImageKeys.perl)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.PERL6, FileTypeImageKeys.perl)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.PUG, FileTypeImageKeys.pug)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.TEX, FileTypeImageKeys.tex)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.COFFEESCRIPT, FileTypeImageKeys.coffeescript)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.TERRAFORM, FileTypeImageKeys.terraform)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.TERRAFORM_VARS, FileTypeImageKeys.terraform)
            // HCL uses the hashicorp key, while TERRAFORM and TERRAFORM_VARS above it use
            // terraform.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.HCL, FileTypeImageKeys.hashicorp)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.DOCKERFILE, FileTypeImageKeys.docker)
            // SQL uses the database key rather than one named after the language.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.SQL, FileTypeImageKeys.database)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.ASP, FileTypeImageKeys.asp)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.BICEP, FileTypeImageKeys.bicep)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.BICEP_PARAMETERS, FileTypeImageKeys.bicep)
            // COMMIT and REBASE both use the git key, which is separate from the gitIgnore key
            // used for GITIGNORE and GITATTRIBUTES.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.COMMIT, FileTypeImageKeys.git)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.REBASE, FileTypeImageKeys.git)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.CUDA, FileTypeImageKeys.cuda)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.DIFF, FileTypeImageKeys.diff)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.HANDLEBARS, FileTypeImageKeys.handlebars)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.HLSL, FileTypeImageKeys.hlsl)
            // ERL and HRL join ERLANG on the erlang key, giving three entries for that icon.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.ERL, FileTypeImageKeys.erlang)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.HRL, FileTypeImageKeys.erlang)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.JSP, FileTypeImageKeys.jsp)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.LOG, FileTypeImageKeys.log)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.MDX, FileTypeImageKeys.mdx)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.OBJC, FileTypeImageKeys.objectiveC)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.OBJCPP, FileTypeImageKeys.objectiveCpp)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.RAZOR, FileTypeImageKeys.razor)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.RST, FileTypeImageKeys.rst)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.SHADERLAB, FileTypeImageKeys.shaderLab)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.TOML, FileTypeImageKeys.toml)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.TWIG, FileTypeImageKeys.twig)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Text.VIM, FileTypeImageKeys.vim)
            // Six Font media types, from OTF to UFO, share the font key.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Font.OTF, FileTypeImageKeys.font)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Font.TTF, FileTypeImageKeys.font)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Font.EOT, FileTypeImageKeys.font)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Font.WOFF, FileTypeImageKeys.font)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Font.WOFF2, FileTypeImageKeys.font)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Font.UFO, FileTypeImageKeys.font)
            // From here through GIF, fifteen Image media types map to the image key, making
            // sixteen with SVG.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.JPG, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.JPEG, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.WEBP, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.APNG, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.AVIF, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.JFIF, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.PJPEG, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.PJP, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.PNG, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.BMP, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.ICO, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.CUR, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.TIF, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.TIFF, FileTypeImageKeys.image)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Image.GIF, FileTypeImageKeys.image)
            // Nine Video media types, from WEBM to M4V, share the video key.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Video.WEBM, FileTypeImageKeys.video)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Video.AVI, FileTypeImageKeys.video)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Video.MOV, FileTypeImageKeys.video)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Video.QT, FileTypeImageKeys.video)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Video.MPG, FileTypeImageKeys.video)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Video.MPEG, FileTypeImageKeys.video)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Video.M4P, FileTypeImageKeys.video)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Video.MP4, FileTypeImageKeys.video)
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Video.M4V, FileTypeImageKeys.video)
            // One Audio type, BASIC, is registered with the audio key, and it is the last write in
            // the change block.
            MediaTypeIconEntity.registerMediaTypeIcon(MediaTypes.Audio.BASIC, FileTypeImageKeys.audio)

        }
    }
}
