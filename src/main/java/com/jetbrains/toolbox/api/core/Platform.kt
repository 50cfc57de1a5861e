package com.jetbrains.toolbox.api.core

/** The operating system of a machine that the program deploys to. */
enum class OS { Windows, Linux, MacOS }

/** The processor architecture of a machine that the program deploys to. */
enum class Arch { X64, ARM64 }
