package app.paths

import java.nio.file.Files
import java.nio.file.Path

/**
 * Returns a [List] containing all entries inside this directory whose file name matches the given [glob].
 *
 * @see java.nio.file.FileSystem.getPathMatcher for info about globbing.
 */
fun Path.listGlob(glob: String = "*"): List<Path> =
    Files.newDirectoryStream(this, glob).use { it.toList() }
