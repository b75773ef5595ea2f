/*
 * Holds the state of a dog create-or-edit form for Compose, seeded once from the dog left in
 * DogStore.editing, if any. The constructor copies that dog into the form fields, fixes editId and
 * starts loading the breed list. save builds a DogUpsert from the current fields and sends a PUT
 * to the owner-dog endpoint when editId is set, or a POST to /owner/dogs otherwise. It calls
 * onSaved only after a successful response and shows failures through error. fmtNum turns stored
 * numbers back into form text.
 */
package com.dordator.americandogs.features.dogs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.Breed
import com.dordator.americandogs.core.net.Dog
import com.dordator.americandogs.core.net.DogUpsert

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import kotlinx.coroutines.launch

class DogFormViewModel : ViewModel() {
    /**
     * Fixed at construction; a non-null value makes save update this dog instead of creating a new
     * one.
     */
    val editId: String?

    var name by mutableStateOf("")
    var breedId: String? by mutableStateOf(null)
    var breedName: String? by mutableStateOf(null)
    var breeds: List<Breed> by mutableStateOf(emptyList())
    var size: String? by mutableStateOf(null)
    var sex: String? by mutableStateOf(null)
    var activity by mutableStateOf("Medium")
    var age by mutableStateOf("")
    var weight by mutableStateOf("")
    var spayedNeutered by mutableStateOf(false)
    var packWalkOk by mutableStateOf(true)
    var saving by mutableStateOf(false)
    var error: String? by mutableStateOf(null)

    init {
        // Read and then cleared, so only the first form built after DogStore.editing is set edits
        // that dog, and any later form starts blank.
        val editing = DogStore.editing
        DogStore.editing = null
        editId = editing?.id
        editing?.let {
            name = it.name
            breedId = it.breedId
            breedName = it.breedName
            size = it.mixedBreedSize
            sex = it.sex
            activity = it.activityLevel ?: "Medium"
            // For example, an age of 3.0 shows as "3" rather than "3.0".
            age = it.ageYears?.fmtNum() ?: ""
            weight = it.weightLbs?.fmtNum() ?: ""
            spayedNeutered = it.spayedNeutered ?: false
            packWalkOk = it.packWalkOk ?: true
        }
        loadBreeds()
    }

    private fun loadBreeds() {
        viewModelScope.launch {
            // Any failure leaves the breed list empty.
            breeds = try {
                val api = Graph.api
                api.http.get("${Constants.API_BASE_URL}/breeds") {
                    api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }.body<List<Breed>>()
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    /**
     * Passing null clears both fields, which counts as a mixed breed, so save then sends the
     * chosen size.
     */
    fun selectBreed(b: Breed?) {
        breedId = b?.id
        breedName = b?.name
    }

    fun save(onSaved: () -> Unit) {
        // Ignores a second tap while a save is already in progress, and blank names.
        if (saving || name.isBlank()) return
        viewModelScope.launch {
            saving = true
            error = null
            try {
                // Age or weight text that does not parse as a number, such as "" or "abc", is sent
                // as null.
                val payload = DogUpsert(
                    name = name.trim(),
                    breedId = breedId,
                    // Only meaningful for a mixed breed.
                    mixedBreedSize = if (breedId == null) size else null,
                    ageYears = age.toDoubleOrNull(),
                    weightLbs = weight.toDoubleOrNull(),
                    sex = sex,
                    spayedNeutered = spayedNeutered,
                    activityLevel = activity,
                    packWalkOk = packWalkOk,
                )
                val id = editId
                val api = Graph.api
                // The returned Dog is decoded but not kept; any request or decoding failure skips
                // onSaved and goes to the catch.
                if (id != null) {
                    api.http.put(Constants.API_BASE_URL + ApiEndpoints.ownerDog(id)) {
                        contentType(ContentType.Application.Json)
                        setBody(payload)
                        api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }.body<Dog>()
                } else {
                    api.http.post("${Constants.API_BASE_URL}/owner/dogs") {
                        contentType(ContentType.Application.Json)
                        setBody(payload)
                        api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    }.body<Dog>()
                }
                onSaved()
            } catch (e: Exception) {
                error = e.message ?: "Couldn't save"
            } finally {
                saving = false
            }
        }
    }
}

// Formats whole numbers without a trailing ".0".
internal fun Double.fmtNum(): String {
    // For 2.5, toLong gives 2 and 2.0 != 2.5, so it returns "2.5"; for 4.0 the values match and it
    // returns "4".
    val l = toLong()
    return if (this == l.toDouble()) l.toString() else toString()
}
