// Does Gradle's part for example/build.gradle with Gradle's ProjectBuilder: run in example/ with task names as arguments.
package com.gitlab.valratia.kotlinversioning.example

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    // An uncaught exception prints its trace and exits with status 1.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace(); exitProcess(1) }
    val project = ProjectBuilder.builder().withProjectDir(File(".").absoluteFile)
        .withGradleUserHomeDir(File("../target/gradle-home").absoluteFile).build()
    // Set before build.gradle is applied, so configuration code sees the requested tasks.
    project.gradle.startParameter.setTaskNames(args.toList())
    project.apply(mapOf("from" to "build.gradle"))
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    for (name in args) {
        // Unknown names are skipped; only each task's own actions run, not its dependencies.
        val task = project.tasks.findByName(name) ?: continue
        task.actions.forEach { it.execute(task) }
    }
    exitProcess(0)
}
