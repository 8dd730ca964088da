package app.files

import java.io.File

/**
 * The name of this file without an extension.
 */
val File.nameWithoutExtension: String
    get() = name.substringBeforeLast('.')
