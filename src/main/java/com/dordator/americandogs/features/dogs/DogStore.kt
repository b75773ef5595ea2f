/*
 * Holds the dog that is selected and the one being edited.
 */
package com.dordator.americandogs.features.dogs

import com.dordator.americandogs.core.net.Dog

object DogStore {
    var selected: Dog? = null
    var editing: Dog? = null
}
