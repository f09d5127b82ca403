// Stand-in for Gradle's Kotlin DSL jar, which no registry here serves: only the member the plug-in calls.
// Inline, as Gradle's own is, so the compiled plug-in does not depend on it.
package org.gradle.kotlin.dsl

import org.gradle.api.tasks.TaskContainer

/**
 * Gradle's version gives the block a TaskContainerScope; this stub passes the TaskContainer
 * itself.
 */
inline operator fun TaskContainer.invoke(configuration: TaskContainer.() -> Unit): TaskContainer =
    apply(configuration)
