package com.gitlab.valratia.kotlinversioning

import java.time.LocalDate

//
//  Specialized const for the version code file
const val VERSION_CODE_FILENAME = "kotlinversioning.versioncode"
//
//  The ways of stepping the version code: by one, or by date (YYMMDD, then a counter)
enum class VersionCodeType { CODE_BY_INC, CODE_BY_DATE }
//
//  Calculates the next value for versionCode by the chosen method
fun getNextValue(previousValue: Int, versionCodeType: VersionCodeType): Int {
    return when (versionCodeType) {
        VersionCodeType.CODE_BY_INC -> {
            previousValue + 1
        }
        VersionCodeType.CODE_BY_DATE -> {
            // previousValue is read as YYMMDDCCC: the last three digits are the daily counter, the
            // six above them the date.
            val previousDay = (previousValue / 1000) % 100
            val previousMonth = (previousValue / 100000) % 100
            val previousYear = (previousValue / 10000000) % 100
            val previousCounter = previousValue % 1000

            val dateNow = LocalDate.now()
            val nextDay = dateNow.dayOfMonth
            val nextMonth = dateNow.monthValue
            val nextYear =  dateNow.year % 100
            val base = nextDay * 1000 + nextMonth * 100000 + nextYear * 10000000

            // On the same day the counter goes on from the stored value; on a new day it starts
            // again at 1.
            if (previousDay == nextDay &&
                previousMonth == nextMonth &&
                previousYear == nextYear) {
                base + previousCounter + 1
            }
            else {
                base + 1
            }
        }
    }
}
