/*
 * Exercises the kotlinversioning plug-in on a directory named project, built with ProjectBuilder:
 * task names set, plug-in applied by id, after-evaluate listeners fired by hand. The stored
 * version-code file is deleted before every test, so each starts from no stored code.
 */
package com.gitlab.valratia.kotlinversioning

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.LocalDate
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KotlinVersioningPluginTest {

    private val projectDir = File("project").absoluteFile
    private val codeFile = File(projectDir, VERSION_CODE_FILENAME)

    @BeforeEach
    fun removeCodeFile() {
        projectDir.mkdirs()
        codeFile.delete()
    }

    private fun build(vararg taskNames: String): Project {
        val project = ProjectBuilder.builder().withProjectDir(projectDir).withGradleUserHomeDir(File("gradle-home").absoluteFile).build()
        project.gradle.startParameter.setTaskNames(taskNames.toList())
        project.pluginManager.apply("com.gitlab.valratia.kotlinversioning")
        (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        return project
    }

    private fun versionCodeOf(project: Project) = project.extensions.getByType(ConfigValue::class.java).versionCode

    /**
     * Output goes to a buffer only while block runs; the finally restores the console even if
     * block throws.
     */
    private fun printed(block: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out))
        try {
            block()
        } finally {
            System.setOut(console)
        }
        return out.toString()
    }

    /**
     * Year digits times 10,000,000, month times 100,000, day times 1,000: month 12 gives 1,200,000
     * and day 31 gives 31,000, so fields never overlap.
     */
    private fun dateBase(date: LocalDate) = (date.year % 100) * 10000000 + date.monthValue * 100000 + date.dayOfMonth * 1000

    @Test
    fun `applied by id, it adds the extension and a help task that prints the version name and code`() {
        val project = build("assembleDebug")
        val extConfig = project.extensions.getByName("kotlinversioning") as ConfigValue
        extConfig.versionMajor = 2
        extConfig.versionMinor = 3
        val task = project.tasks.getByName("kotlinversioning")
        assertEquals("help", task.group)
        val line = printed { task.actions.forEach { it.execute(task) } }
        // Code 1 because the file was deleted before the test and assembleDebug stepped it once.
        assertTrue(line.contains("KotlinVersioning >>> Version name 2.3, version code 1"), line)
    }

    @Test
    fun `a build of a task in dependsOnTasks steps the code stored in the project, other tasks leave it, a bad file fails it`() {
        assertEquals(1, versionCodeOf(build("assembleDebug")))
        // A trailing newline after the stored 1 must still read as 1, and the rewrite below stores
        // plain 2.
        codeFile.appendText("\n")
        // A path-qualified, capitalised task name still counts as a build that steps the code.
        assertEquals(2, versionCodeOf(build(":app:AssembleRelease")))
        assertEquals("2", codeFile.readText())
        // A build without such a task leaves versionCode at -1 and the file as it was.
        assertEquals(-1, versionCodeOf(build("clean")))
        assertEquals("2", codeFile.readText())
        codeFile.writeText("no number")
        // An unreadable file fails the build and is not overwritten.
        assertThrows<Exception> { build("assembleDebug") }
        assertEquals("no number", codeFile.readText())
    }

    @Test
    fun `full version name leaves out unset build and patch, other unset parts become 0`() {
        fun name(major: Int, minor: Int, build: Int, patch: Int) = ConfigValue(projectDir).apply {
            versionMajor = major
            versionMinor = minor
            versionBuild = build
            versionPatch = patch
        }.getFullVersionName()
        assertEquals("2.3.5.4", name(2, 3, 5, 4))
        // -1 marks a part unset; build and patch then drop off the end.
        assertEquals("2.3", name(2, 3, -1, -1))
        assertEquals("2.3.0.4", name(2, 3, -1, 4))
        assertEquals("0.0.5", name(-1, -1, 5, -1))
    }

    @Test
    fun `full version code is the next one from the file, left unwritten, and a bad file counts from 0`() {
        codeFile.writeText("41\n")
        assertEquals(42, ConfigValue(projectDir).getFullVersionCode())
        assertEquals("41\n", codeFile.readText())
        codeFile.writeText("no number")
        // Unreadable content counts as 0, giving 1, and prints an error line instead of throwing.
        val line = printed { assertEquals(1, ConfigValue(projectDir).getFullVersionCode()) }
        assertTrue(line.contains("KotlinVersioning >>> Error reading $VERSION_CODE_FILENAME"), line)
    }

    @Test
    fun `by date, a code from today steps its counter and any other starts today's at 1`() {
        val today = LocalDate.now()
        assertEquals(dateBase(today) + 8, getNextValue(dateBase(today) + 7, VersionCodeType.CODE_BY_DATE))
        // No stored code, or one from an earlier day, month or year, restarts at today's base plus
        // 1.
        for (previous in listOf(0, dateBase(today.minusDays(1)) + 7, dateBase(today.minusMonths(1)) + 7, dateBase(today.minusYears(1)) + 7))
            assertEquals(dateBase(today) + 1, getNextValue(previous, VersionCodeType.CODE_BY_DATE))
    }
}
