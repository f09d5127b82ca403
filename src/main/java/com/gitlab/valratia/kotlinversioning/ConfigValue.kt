package com.gitlab.valratia.kotlinversioning

import java.io.File

/**
 * Holder for the all the configuration values requested by user from the Gradle script
 *
 * For Groovy:
 *
 *     kotlinversioning {
 *
 *         versionMajor = 2
 *         versionMinor = 3
 *         versionPatch = 4
 *
 *         versionCodeType = CODE_BY_INC
 *         versionCode = 1234
 *
 *         dependsOnTasks = ['assembleDebug', 'assembleRelease']
 *     }
 *
 * For Kotlin:
 *
 *    kotlinversioning {
 *
 *        versionMajor = 2
 *        versionMinor = 3
 *        versionPatch = 4
 *
 *        versionCodeType = VersionCodeType.CODE_BY_INC
 *        versionCode = 1234
 *
 *        dependsOnTasks = listOf("assembleDebug", "assembleRelease")
 *    }
 */
open class ConfigValue(private val projectDir: File) {

    /**
     * Configurable values from the user side
     */

    var versionMajor: Int = -1
    /**
     * -1 means "not set" for every number here; getFullVersionName and getFullVersionCode test for
     * it.
     */
    var versionMinor: Int = -1
    var versionBuild: Int = -1
    var versionPatch: Int = -1
    var versionCode: Int = -1
    var versionCodeType: VersionCodeType = VersionCodeType.CODE_BY_INC

    /**
     * Matched case-insensitively as a substring of the requested task names, so lowercase entries
     * still match "assembleDebug" or ":app:assembleRelease".
     */
    var dependsOnTasks: List<String> = arrayListOf("assembledebug", "assemblerelease")

    /**
     * Various methods to help implementing things
     */

    fun getFullVersionCode(): Int {

        //
        //  Returns versionCode when set (by the user or this build's step), else the next one
        if (this.versionCode != -1)
            // Set in afterEvaluate when a matching task was requested, so the printed code is the
            // one written to the file.
            return this.versionCode
        var versionCode = 0
        // This path only previews the next code and never writes it back; a missing, unreadable or
        // non-numeric file steps from 0 instead.
        try {
            val versionCodeFile = File(projectDir, VERSION_CODE_FILENAME)
            if (versionCodeFile.canRead()) {
                val previousValue = versionCodeFile.readText().trim().toInt()
                versionCode = getNextValue(previousValue, versionCodeType)
            } else {
                versionCode = getNextValue(0, versionCodeType)
            }
        } catch (e: Exception) {
            println("KotlinVersioning >>> Error reading $VERSION_CODE_FILENAME -- $e")
            versionCode = getNextValue(0, versionCodeType)
        } finally {
            return versionCode
        }
    }

    fun getFullVersionName(): String {

        //
        //  Returns full version name as major.minor.build.patch;
        //  build and patch are left out when not set (-1),
        //  other components that are not set become zero

        var result: String = ""
        // Once patch is present, a missing build must become ".0" so patch stays in the fourth
        // place.
        var makezero: Boolean = false

        if (versionPatch != -1) {
            result = ".$versionPatch"
            makezero = true
        }

        if (versionBuild != -1)
            result = ".$versionBuild$result"
        else
            if (makezero)
                result = ".0$result"

        if (versionMinor != -1)
            result = ".$versionMinor$result"
        else
            result = ".0$result"

        result = if (versionMajor != -1)
            "$versionMajor$result"
        else
            "0$result"

        return result
    }

}
