/*
 * Tests start-up: the install happens once and only in the target package, log=off silences
 * logging, the template is written when no conf file exists, conf values parse, and a conf file in
 * the internal files dir is found.
 */
package io.github.ralnevan.fuckcainiao

import io.github.ralnevan.fuckcainiao.core.Cfg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class StartupTest : ModuleTest() {
    @Test
    fun installsOnceAfterOnCreateInTheTargetPackageOnly() {
        start()
        // The install log is expected to report 11/11 and carry no ✘ mark.
        assertTrue(logs().any { it.startsWith("install done: 11/11") && "✘" !in it })
        StartExample.callOnCreate(app)
        assertEquals(1, logs().count { it.startsWith("install done") })

        // A package other than com.cainiao.wireless installs nothing, so the count stays 1.
        start(packageName = "com.example.other")
        assertEquals(1, logs().count { it.startsWith("install done") })
    }

    @Test
    fun logOffSilencesDebugAndInfo() {
        start("log=off\n")
        assertTrue(logs().isEmpty())
    }

    @Test
    fun missingFileGetsTheTemplateWrittenAndUsed() {
        start()
        val file = File(app.getExternalFilesDir(null), Cfg.FILE_NAME)
        assertTrue(file.readText().contains("navTabs=home,mine"))
        assertEquals("off", Cfg.str("feeds", "x"))
        assertFalse(Cfg.bool("webProbe", true))
    }

    @Test
    fun valuesAreParsedWithDefaultsForBlankOrBadOnes() {
        start("a= ON \nb=no\nc=1\nd=false\ne=yes\nf=maybe\ng= 08 \nh=1.5\ni=\n")
        // ON (trimmed, any case), 1 and yes read true; no and false read false; an unknown word
        // such as maybe gives the default, true.
        assertEquals(listOf(true, false, true, false, true, true), "abcdef".map { Cfg.bool(it.toString(), true) })
        // " 08 " is trimmed and read as 8, 1.5 is not an Int so the default 0 comes back, and a
        // blank or absent value gives the default string.
        assertEquals(8, Cfg.int("g", 0))
        assertEquals(0, Cfg.int("h", 0))
        assertEquals("def", Cfg.str("i", "def"))
        assertEquals("def", Cfg.str("missing", "def"))
    }

    @Test
    fun internalFileIsFoundWhenItIsTheOnlyOne() {
        start("feeds=keep\n", dir = app.filesDir)
        assertEquals("keep", Cfg.str("feeds", "off"))
    }
}
