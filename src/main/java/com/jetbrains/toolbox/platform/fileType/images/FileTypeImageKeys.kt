/*
 * Names the icon for each file kind by an image key under "file-type/". The object only holds the
 * keys. allKeys lists all of them for code that needs every icon, and that list is written out by
 * hand rather than built from the properties.
 */
package com.jetbrains.toolbox.platform.fileType.images

import com.jetbrains.toolbox.platform.image.ImageKey

/** Icons for kinds of files (by language or format), shown next to attachments and project files. */
object FileTypeImageKeys {
    /**
     * Each key path is "file-type/" plus the property name, with a hyphen at each capital letter
     * and everything lower-cased. The properties are declared in alphabetical order.
     */
    val amper: ImageKey = ImageKey("file-type/amper")
    val asm: ImageKey = ImageKey("file-type/asm")
    val asp: ImageKey = ImageKey("file-type/asp")
    val audio: ImageKey = ImageKey("file-type/audio")
    val batch: ImageKey = ImageKey("file-type/batch")
    val bicep: ImageKey = ImageKey("file-type/bicep")
    val c: ImageKey = ImageKey("file-type/c")
    /**
     * For example, cSharp becomes "file-type/c-sharp", with a hyphen where the capital letter was.
     */
    val cSharp: ImageKey = ImageKey("file-type/c-sharp")
    val clojure: ImageKey = ImageKey("file-type/clojure")
    val cmake: ImageKey = ImageKey("file-type/cmake")
    val coffeescript: ImageKey = ImageKey("file-type/coffeescript")
    val config: ImageKey = ImageKey("file-type/config")
    val cpp: ImageKey = ImageKey("file-type/cpp")
    val css: ImageKey = ImageKey("file-type/css")
    val csv: ImageKey = ImageKey("file-type/csv")
    val cuda: ImageKey = ImageKey("file-type/cuda")
    val d: ImageKey = ImageKey("file-type/d")
    val dart: ImageKey = ImageKey("file-type/dart")
    val database: ImageKey = ImageKey("file-type/database")
    val diff: ImageKey = ImageKey("file-type/diff")
    val docker: ImageKey = ImageKey("file-type/docker")
    /**
     * dockerCompose and dockerIgnore follow the same rule: "docker-compose" and "docker-ignore".
     */
    val dockerCompose: ImageKey = ImageKey("file-type/docker-compose")
    val dockerIgnore: ImageKey = ImageKey("file-type/docker-ignore")
    val elixir: ImageKey = ImageKey("file-type/elixir")
    val elm: ImageKey = ImageKey("file-type/elm")
    val erlang: ImageKey = ImageKey("file-type/erlang")
    /**
     * fSharp becomes "f-sharp", following the same rule as cSharp.
     */
    val fSharp: ImageKey = ImageKey("file-type/f-sharp")
    val font: ImageKey = ImageKey("file-type/font")
    val git: ImageKey = ImageKey("file-type/git")
    val gitIgnore: ImageKey = ImageKey("file-type/git-ignore")
    val go: ImageKey = ImageKey("file-type/go")
    val gradle: ImageKey = ImageKey("file-type/gradle")
    val groovy: ImageKey = ImageKey("file-type/groovy")
    val haml: ImageKey = ImageKey("file-type/haml")
    val handlebars: ImageKey = ImageKey("file-type/handlebars")
    val hashicorp: ImageKey = ImageKey("file-type/hashicorp")
    val haskell: ImageKey = ImageKey("file-type/haskell")
    val hlsl: ImageKey = ImageKey("file-type/hlsl")
    val html: ImageKey = ImageKey("file-type/html")
    val illustrator: ImageKey = ImageKey("file-type/illustrator")
    val image: ImageKey = ImageKey("file-type/image")
    val java: ImageKey = ImageKey("file-type/java")
    /**
     * javaScript becomes "java-script", not "javascript", so a renamed asset file has to keep the
     * hyphen.
     */
    val javaScript: ImageKey = ImageKey("file-type/java-script")
    val json: ImageKey = ImageKey("file-type/json")
    val jsp: ImageKey = ImageKey("file-type/jsp")
    val julia: ImageKey = ImageKey("file-type/julia")
    val kotlin: ImageKey = ImageKey("file-type/kotlin")
    val less: ImageKey = ImageKey("file-type/less")
    val license: ImageKey = ImageKey("file-type/license")
    val log: ImageKey = ImageKey("file-type/log")
    val lua: ImageKey = ImageKey("file-type/lua")
    val makefile: ImageKey = ImageKey("file-type/makefile")
    val markdown: ImageKey = ImageKey("file-type/markdown")
    val maven: ImageKey = ImageKey("file-type/maven")
    val mdx: ImageKey = ImageKey("file-type/mdx")
    /**
     * oCaml becomes "o-caml" because of its capital C.
     */
    val oCaml: ImageKey = ImageKey("file-type/o-caml")
    val objectiveC: ImageKey = ImageKey("file-type/objective-c")
    /**
     * objectiveCpp becomes "objective-cpp", one hyphen after "objective".
     */
    val objectiveCpp: ImageKey = ImageKey("file-type/objective-cpp")
    val pdf: ImageKey = ImageKey("file-type/pdf")
    val perl: ImageKey = ImageKey("file-type/perl")
    val photoshop: ImageKey = ImageKey("file-type/photoshop")
    val php: ImageKey = ImageKey("file-type/php")
    val powershell: ImageKey = ImageKey("file-type/powershell")
    val pug: ImageKey = ImageKey("file-type/pug")
    val python: ImageKey = ImageKey("file-type/python")
    val r: ImageKey = ImageKey("file-type/r")
    val razor: ImageKey = ImageKey("file-type/razor")
    val react: ImageKey = ImageKey("file-type/react")
    /**
     * reasonMl becomes "reason-ml"; a property spelled reasonML would not fit this pattern.
     */
    val reasonMl: ImageKey = ImageKey("file-type/reason-ml")
    val regexp: ImageKey = ImageKey("file-type/regexp")
    val rst: ImageKey = ImageKey("file-type/rst")
    val ruby: ImageKey = ImageKey("file-type/ruby")
    val rust: ImageKey = ImageKey("file-type/rust")
    val sass: ImageKey = ImageKey("file-type/sass")
    val sbt: ImageKey = ImageKey("file-type/sbt")
    val scala: ImageKey = ImageKey("file-type/scala")
    /**
     * shaderLab becomes "shader-lab".
     */
    val shaderLab: ImageKey = ImageKey("file-type/shader-lab")
    val shell: ImageKey = ImageKey("file-type/shell")
    val svelte: ImageKey = ImageKey("file-type/svelte")
    val swift: ImageKey = ImageKey("file-type/swift")
    val terraform: ImageKey = ImageKey("file-type/terraform")
    val tex: ImageKey = ImageKey("file-type/tex")
    val text: ImageKey = ImageKey("file-type/text")
    val toml: ImageKey = ImageKey("file-type/toml")
    val twig: ImageKey = ImageKey("file-type/twig")
    /**
     * typeScript becomes "type-script", matching javaScript.
     */
    val typeScript: ImageKey = ImageKey("file-type/type-script")
    val video: ImageKey = ImageKey("file-type/video")
    val vim: ImageKey = ImageKey("file-type/vim")
    val vue: ImageKey = ImageKey("file-type/vue")
    val wasm: ImageKey = ImageKey("file-type/wasm")
    val xml: ImageKey = ImageKey("file-type/xml")
    val yml: ImageKey = ImageKey("file-type/yml")
    val zig: ImageKey = ImageKey("file-type/zig")
    /**
     * zip is the last declared key and also ends the allKeys list, so both follow the same
     * alphabetical order.
     */
    val zip: ImageKey = ImageKey("file-type/zip")
}

/**
 * Lists all 94 keys in their declaration order and builds a new list on each call. A key added to
 * the object is returned here only after it is also added to this list.
 */
fun FileTypeImageKeys.allKeys(): List<ImageKey> = listOf(
    amper,
    asm,
    asp,
    audio,
    batch,
    bicep,
    c,
    cSharp,
    clojure,
    cmake,
    coffeescript,
    config,
    cpp,
    css,
    csv,
    cuda,
    d,
    dart,
    database,
    diff,
    docker,
    dockerCompose,
    dockerIgnore,
    elixir,
    elm,
    erlang,
    fSharp,
    font,
    git,
    gitIgnore,
    go,
    gradle,
    groovy,
    haml,
    handlebars,
    hashicorp,
    haskell,
    hlsl,
    html,
    illustrator,
    image,
    java,
    javaScript,
    json,
    jsp,
    julia,
    kotlin,
    less,
    license,
    log,
    lua,
    makefile,
    markdown,
    maven,
    mdx,
    oCaml,
    objectiveC,
    objectiveCpp,
    pdf,
    perl,
    photoshop,
    php,
    powershell,
    pug,
    python,
    r,
    razor,
    react,
    reasonMl,
    regexp,
    rst,
    ruby,
    rust,
    sass,
    sbt,
    scala,
    shaderLab,
    shell,
    svelte,
    swift,
    terraform,
    tex,
    text,
    toml,
    twig,
    typeScript,
    video,
    vim,
    vue,
    wasm,
    xml,
    yml,
    zig,
    zip
)
