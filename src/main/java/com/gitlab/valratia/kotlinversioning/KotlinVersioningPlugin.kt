/*
 * Gives a Gradle project an extension holding version settings and a task that prints the version,
 * and steps a stored version code when a requested task matches a configured trigger name. The
 * ConfigValue instance is shared: afterEvaluate may set its versionCode, and the task reads it
 * later, so after a match it prints the code just saved instead of computing a next one.
 */
package com.gitlab.valratia.kotlinversioning

import java.io.File

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.kotlin.dsl.invoke

class KotlinVersioningPlugin : Plugin<Project> {

    /**
     * Internal constants used to identify the plugin inside the Gradle and store user configuration
     */

    companion object {

        const val PLUGIN_TASK_NAME = "kotlinversioning"
        const val PLUGIN_GROUP = "help"
        const val PLUGIN_DESCRIPTION = "Autoversioning Gradle plugin for Kotlin Android projects"

        const val EXTENSION_NAME = "kotlinversioning"
    }

    override fun apply(project: Project) {

        // The project directory is passed so that ConfigValue reads the same code file that
        // project.file resolves to here.
        val extConfig = project.extensions.create(EXTENSION_NAME, ConfigValue::class.java, project.projectDir)

        project.tasks {
            register(PLUGIN_TASK_NAME, KotlinVersioningTaskConfiguration)
        }

        project.afterEvaluate {
            for (dependentTask in extConfig.dependsOnTasks) {
                project.gradle.startParameter.taskNames.forEach {
                    // This is a case-insensitive substring match, so requesting
                    // ":app:assembleDebug" matches the default "assembledebug".
                    if (it.contains(dependentTask, ignoreCase = true)) {
                        extConfig.versionCode = loadFromFile(project.file(VERSION_CODE_FILENAME).path)
                        extConfig.versionCode = getNextValue(extConfig.versionCode, extConfig.versionCodeType)

                        saveToFile(project.file(VERSION_CODE_FILENAME).path, extConfig.versionCode)
                    }
                }
            }
        }

    }

    /**
     * Yields 0 when the file is missing, creating it with "0", or when it exists but can't be
     * read; unparsable text is printed and rethrown out of afterEvaluate.
     */
    fun loadFromFile(codeFileName: String): Int {
        var versionCode: Int = 0
        try {
            val codeFile = File(codeFileName)
            if (codeFile.canRead())
                versionCode = codeFile.readText().trim().toInt()
            else if (!codeFile.exists())
                codeFile.writeText(versionCode.toString())
        } catch (e: Exception) {
            println("KotlinVersioning >>> Error reading $codeFileName -- $e")
            throw e
        }
        return versionCode
    }

    /**
     * Writes only when the file is writable; errors are printed, not thrown.
     */
    fun saveToFile(codeFileName: String, versionCode: Int) {
        try {
            val codeFile = File(codeFileName)
            if (codeFile.canWrite())
                codeFile.writeText(versionCode.toString())
        } catch (e: Exception) {
            println("KotlinVersioning >>> Error writing $codeFileName -- $e")
        }
    }
}

/**
 * Sets up the kotlinversioning task: its group, its description, and a line with the version name and code
 */
object KotlinVersioningTaskConfiguration : Action<Task> {

    override fun execute(task: Task) {
        task.group = KotlinVersioningPlugin.PLUGIN_GROUP
        task.description = KotlinVersioningPlugin.PLUGIN_DESCRIPTION
        // Runs at execution time, after afterEvaluate has set any stepped code.
        task.doLast {
            val extConfig = task.project.extensions.getByType(ConfigValue::class.java)
            println("KotlinVersioning >>> Version name ${extConfig.getFullVersionName()}, version code ${extConfig.getFullVersionCode()}")
        }
    }
}
