package com.jetbrains.toolbox.platform.resource.jvm

import com.jetbrains.toolbox.platform.resource.ResourceReader

/** Reads resources from the class path of [classLoader] (the program's own jar by default). */
fun jvmResourceReader(classLoader: ClassLoader = ResourceReader::class.java.classLoader): ResourceReader =
    ResourceReader { path -> classLoader.getResourceAsStream(path.removePrefix("/"))?.use { it.readBytes() } }
