/*
 * Holds the allowed string values for dog size, sex and activity level as lists.
 */
package com.dordator.americandogs.core.net

object DogEnums {
    /** Размер собаки. */
    val sizes = listOf("SmallMixed", "MediumMixed", "LargeMixed")

    /** Пол. */
    val sexes = listOf("Male", "Female")

    /** Уровень активности. */
    val activities = listOf("Low", "Medium", "High")
}
