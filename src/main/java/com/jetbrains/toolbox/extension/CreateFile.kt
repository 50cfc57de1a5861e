package com.jetbrains.toolbox.extension

/** The browsers whose native messaging manifest the program writes as a file. */
enum class CreateFile {
    Chrome,
    Firefox,
}
