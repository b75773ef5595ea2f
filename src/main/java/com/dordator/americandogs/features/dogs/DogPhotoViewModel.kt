/*
 * Picks a dog photo and uploads it to the dog being edited or to a dog that was just created. A
 * pick stores the bytes and, for a new dog, starts a single background fetch of the owner's
 * current dog ids. A later attach finds the target id and uploads. For a new dog it waits for that
 * fetch and diffs a fresh dog list against it. If that fails, it uses a unique same-name dog with
 * no photo. The found id is kept so a retry uploads to the same dog.
 */
package com.dordator.americandogs.features.dogs

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.i18n.DogPhotoStrings
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.Dog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DogPhotoViewModel : ViewModel() {
    var previewUri by mutableStateOf<Uri?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var uploading by mutableStateOf(false)
        private set
    var dogCreated by mutableStateOf(false)
        private set

    private var targetId: String? = null

    // Photo bytes recorded before upload
    private var bytes: ByteArray? = null
    private var contentType: String = "image/jpeg"

    // Existing dog ids snapshotted before a new dog is created for the photo.
    private var knownIds: Set<String>? = null
    private var snapshot: Job? = null

    /**
     * Must come before attach. A new pick replaces the bytes but keeps any earlier snapshot and
     * found id.
     */
    fun picked(uri: Uri, data: ByteArray, type: String, isNewDog: Boolean) {
        bytes = data
        previewUri = uri
        contentType = type
        error = null
        if (isNewDog) snapshotExistingDogs()
    }

    private fun snapshotExistingDogs() {
        // The snapshot runs once per ViewModel, so later picks reuse the first set of ids.
        if (snapshot != null) return
        snapshot = viewModelScope.launch {
            knownIds = try {
                Graph.api.get<List<Dog>>("/owner/dogs").map { it.id }.toSet()
            } catch (_: Exception) {
                // If the fetch fails, knownIds stays null and newDogId can only match by name.
                null
            }
        }
    }

    fun attach(editId: String?, name: String, onDone: () -> Unit) {
        // With nothing picked, onDone runs and nothing is uploaded.
        val data = bytes ?: run { onDone(); return }
        if (editId == null) dogCreated = true
        uploading = true
        error = null
        viewModelScope.launch {
            try {
                // The edit id comes first, then an id found by an earlier attempt, and only then a
                // fresh lookup.
                val id = editId ?: targetId ?: newDogId(name)
                if (id == null) {
                    error = DogPhotoStrings.t("dog.photo.failed")
                    return@launch
                }
                targetId = id
                val url = ApiEndpoints.ownerDogPhoto(id)
                Graph.api.uploadPhoto(url, data, contentType, "dog.jpg")
                onDone()
            } catch (_: Exception) {
                error = DogPhotoStrings.t("dog.photo.failed")
            } finally {
                uploading = false
            }
        }
    }

    private suspend fun newDogId(name: String): String? {
        // Waiting makes sure the snapshot is finished before the diff: known {a,b} and after
        // {a,b,c} gives c.
        snapshot?.join()
        val after = try {
            Graph.api.get<List<Dog>>("/owner/dogs")
        } catch (_: Exception) {
            return null
        }
        // A dog not present before creation is the one just created
        knownIds?.let { known -> after.firstOrNull { it.id !in known }?.let { return it.id } }
        // Otherwise accept only a same-name dog with no photo yet,
        // and only when that match is unambiguous
        return after.filter {
            // Two photo-less dogs named "Rex" give null, so the failure message is shown.
            it.name.equals(name.trim(), ignoreCase = true) && it.photoUrl == null
        }.singleOrNull()?.id
    }
}
