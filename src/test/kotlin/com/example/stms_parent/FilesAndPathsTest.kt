/*
 * Checks nameWithoutExtension on a two-dot name and a dotless name, and checks listGlob in a fresh
 * temporary folder, once with a pattern and once with no argument.
 */
package com.example.stms_parent

import app.files.nameWithoutExtension
import app.paths.listGlob
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class FilesAndPathsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun nameWithoutExtensionDropsOnlyTheLastExtension() {
        assertEquals("archive.tar", File("/tmp/archive.tar.gz").nameWithoutExtension)
        // A dotless name stays whole, because substringBeforeLast returns the whole string when it
        // finds no dot.
        assertEquals("README", File("README").nameWithoutExtension)
    }

    @Test
    fun listGlobListsMatchingEntriesOrAllByDefault() {
        listOf("a.kt", "b.kt", "c.txt").forEach { folder.newFile(it) }
        val dir = folder.root.toPath()
        assertEquals(listOf("a.kt", "b.kt"), dir.listGlob("*.kt").map { it.fileName.toString() }.sorted())
        assertEquals(listOf("a.kt", "b.kt", "c.txt"), dir.listGlob().map { it.fileName.toString() }.sorted())
    }
}
