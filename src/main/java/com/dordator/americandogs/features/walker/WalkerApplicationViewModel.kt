/*
 * Holds the state of a multi-step walker application form as Compose state and syncs it with the
 * server's walker application resource. load() fetches the application, and applyFrom() copies it
 * into flat editable fields, turning numbers and lists into text. body() does the reverse, parsing
 * those fields into one update that saveNow() PUTs. next(), back(), save() and submit() all save
 * through saveNow(). A save is skipped while the application is under review, and the later steps
 * run only after a successful save.
 */
package com.dordator.americandogs.features.walker

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.i18n.Localizer
import com.dordator.americandogs.core.net.WalkerApplication
import com.dordator.americandogs.core.net.WalkerApplicationUpdate
import com.dordator.americandogs.core.net.WalkerHomeType
import kotlinx.coroutines.launch

/**
 * Drives the guided walker-application flow. State is a single editable form;
 * each step's fields persist via one PUT of the whole form.
 */
class WalkerApplicationViewModel : ViewModel() {
    /**
     * The last server copy; underReview, isApproved and isRejected read from it, and all three are
     * false before the first load.
     */
    var application by mutableStateOf<WalkerApplication?>(null); private set
    var loading by mutableStateOf(false); private set
    var saving by mutableStateOf(false); private set
    /**
     * Has no private setter, so the UI can also set or clear it. load, saveNow and uploadPhoto
     * reset it to null before their calls, but withdraw and submit's own request do not.
     */
    var error by mutableStateOf<String?>(null)

    /**
     * Index of the current step, kept within 0..STEP_COUNT - 1 by load, next and back.
     */
    var step by mutableStateOf(0); private set

    // About you
    var headline by mutableStateOf(""); var bio by mutableStateOf("")
    var yearsExperience by mutableStateOf(""); var experienceNotes by mutableStateOf("")
    // Where & when
    var addressLine1 by mutableStateOf(""); var addressLine2 by mutableStateOf("")
    var city by mutableStateOf(""); var state by mutableStateOf("")
    /**
     * The default of 8000 is one of RADIUS_CHOICES.
     */
    var postalCode by mutableStateOf(""); var serviceRadiusMeters by mutableStateOf(8_000)
    var serviceAreasText by mutableStateOf("")
    // What you offer
    var rateSolo by mutableStateOf(""); var ratePack by mutableStateOf("")
    var maxPackSize by mutableStateOf("3"); var availableDays by mutableStateOf<List<String>>(emptyList())
    var minDogWeightLbs by mutableStateOf(""); var maxDogWeightLbs by mutableStateOf("")
    var acceptsPuppies by mutableStateOf(true); var acceptsSeniors by mutableStateOf(true)
    var acceptsMedicalNeeds by mutableStateOf(false); var comfortableWithUnneutered by mutableStateOf(false)
    var canGiveOralMeds by mutableStateOf(false); var canGiveInjectedMeds by mutableStateOf(false)
    var hasFirstAid by mutableStateOf(false); var hasVehicle by mutableStateOf(false)
    // Home & household
    var homeType by mutableStateOf(WalkerHomeType.UNSPECIFIED); var hasFencedYard by mutableStateOf<Boolean?>(null)
    var hasOtherPets by mutableStateOf<Boolean?>(null); var otherPetsNotes by mutableStateOf("")
    var hasChildren by mutableStateOf<Boolean?>(null); var isSmokeFree by mutableStateOf<Boolean?>(null)
    // Policies
    var policyAgreed by mutableStateOf(false)

    var locationMessage by mutableStateOf<String?>(null); private set
    /**
     * True only when the server's locationResult is exactly "Address"; a "Zip" or "Approximate"
     * result still shows a message but leaves this false.
     */
    var locationOk by mutableStateOf(false); private set
    /**
     * Field names the server reported as missing on submit; cleared when a submit starts and after
     * a successful photo upload.
     */
    var missingFields by mutableStateOf<List<String>>(emptyList()); private set
    var submitted by mutableStateOf(false); private set
    /**
     * Set by a successful withdraw and never reset in this class.
     */
    var withdrawnFlash by mutableStateOf(false); private set

    val underReview: Boolean get() = application?.underReview ?: false
    val isApproved: Boolean get() = application?.isApproved ?: false
    val isRejected: Boolean get() = application?.isRejected ?: false

    var uploadingPhoto by mutableStateOf(false); private set

    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            try {
                // The server's step is clamped to 0..STEP_COUNT - 1, so an out-of-range value
                // cannot index past the last step.
                val a = Graph.api.get<WalkerApplication>("/walker/application"); applyFrom(a); step = a.applicationStep.coerceIn(0, STEP_COUNT - 1)
            } catch (e: Exception) {
                error = e.message ?: "Couldn't load your application"
            } finally {
                loading = false
            }
        }
    }

    private fun applyFrom(a: WalkerApplication) {
        application = a
        headline = a.headline.orEmpty(); bio = a.bio.orEmpty()
        yearsExperience = a.yearsExperience?.toString().orEmpty(); experienceNotes = a.experienceNotes.orEmpty()
        addressLine1 = a.addressLine1.orEmpty(); addressLine2 = a.addressLine2.orEmpty()
        city = a.city.orEmpty(); state = a.state.orEmpty(); postalCode = a.postalCode.orEmpty()
        serviceRadiusMeters = a.serviceRadiusMeters
        serviceAreasText = a.serviceAreas.joinToString(", ")
        rateSolo = a.hourlyRateSolo?.toString().orEmpty(); ratePack = a.hourlyRatePack?.toString().orEmpty()
        maxPackSize = a.maxPackSize.toString(); availableDays = a.availableDays
        minDogWeightLbs = a.minDogWeightLbs?.toString().orEmpty()
        maxDogWeightLbs = a.maxDogWeightLbs?.toString().orEmpty()
        acceptsPuppies = a.acceptsPuppies; acceptsSeniors = a.acceptsSeniors
        acceptsMedicalNeeds = a.acceptsMedicalNeeds; comfortableWithUnneutered = a.comfortableWithUnneutered
        canGiveOralMeds = a.canGiveOralMeds; canGiveInjectedMeds = a.canGiveInjectedMeds
        hasFirstAid = a.hasFirstAid; hasVehicle = a.hasVehicle
        homeType = WalkerHomeType.from(a.homeType)
        hasFencedYard = a.hasFencedYard; hasOtherPets = a.hasOtherPets
        otherPetsNotes = a.otherPetsNotes.orEmpty(); hasChildren = a.hasChildren
        isSmokeFree = a.isSmokeFree; policyAgreed = a.policyAgreed
        // When locationResult is null, the message is null; any value outside the three known
        // results shows the failure text.
        locationMessage = a.locationResult?.let { locationText(it) }
        locationOk = a.locationResult == "Address"
    }

    private fun locationText(r: String) = when (r) {
        "Address" -> Localizer.t("wapp.geo.address")
        "Zip" -> Localizer.t("wapp.geo.zip")
        "Approximate" -> Localizer.t("wapp.geo.approx")
        else -> Localizer.t("wapp.geo.fail")
    }

    /**
     * Trims text and sends a blank as null, and turns the comma-separated areas text back into a
     * list, so "A, , B" becomes ["A", "B"]. otherPetsNotes is sent only when hasOtherPets is true.
     * The current step goes out as applicationStep.
     */
    private fun body() = WalkerApplicationUpdate(
        headline = headline.trim().ifBlank { null }, bio = bio.trim().ifBlank { null },
        yearsExperience = yearsExperience.toIntOrNull(), experienceNotes = experienceNotes.trim().ifBlank { null },
        addressLine1 = addressLine1.trim().ifBlank { null }, addressLine2 = addressLine2.trim().ifBlank { null },
        city = city.trim().ifBlank { null }, state = state.trim().ifBlank { null }, postalCode = postalCode.trim().ifBlank { null },
        serviceRadiusMeters = serviceRadiusMeters,
        serviceAreas = serviceAreasText.split(",").map { it.trim() }.filter { it.isNotBlank() },
        hourlyRateSolo = rateSolo.toDoubleOrNull(), hourlyRatePack = ratePack.toDoubleOrNull(),
        maxPackSize = maxPackSize.toIntOrNull(), availableDays = availableDays,
        minDogWeightLbs = minDogWeightLbs.toIntOrNull(), maxDogWeightLbs = maxDogWeightLbs.toIntOrNull(),
        acceptsPuppies = acceptsPuppies, acceptsSeniors = acceptsSeniors, acceptsMedicalNeeds = acceptsMedicalNeeds,
        comfortableWithUnneutered = comfortableWithUnneutered,
        canGiveOralMeds = canGiveOralMeds, canGiveInjectedMeds = canGiveInjectedMeds, hasFirstAid = hasFirstAid,
        hasVehicle = hasVehicle, homeType = homeType.apiValue, hasFencedYard = hasFencedYard,
        hasOtherPets = hasOtherPets, otherPetsNotes = if (hasOtherPets == true) otherPetsNotes.trim().ifBlank { null } else null,
        hasChildren = hasChildren, isSmokeFree = isSmokeFree,
        applicationStep = step, policyAgreed = policyAgreed,
    )

    /**
     * Returns true only after the server accepted the PUT and the fields were refreshed from its
     * reply. It returns false without touching state while under review, and returns false with
     * error set when the request fails.
     */
    private suspend fun saveNow(): Boolean {
        if (underReview) return false
        saving = true; error = null
        return try {
            val a = Graph.api.put<WalkerApplicationUpdate, WalkerApplication>("/walker/application", body())
            // keep the local step the user is on
            val keep = step
            applyFrom(a); step = keep
            true
        } catch (e: Exception) {
            error = e.message ?: "Save failed"
            false
        } finally {
            saving = false
        }
    }

    fun save(onDone: (() -> Unit)? = null) {
        // onDone runs only when the save succeeded.
        viewModelScope.launch { if (saveNow()) onDone?.invoke() }
    }

    fun next() {
        // The step is raised before saving, so the server stores the step being moved to. On the
        // last step nothing advances, but the form is still saved.
        viewModelScope.launch { if (step < STEP_COUNT - 1) step += 1; saveNow() }
    }

    fun back() {
        // Saves before stepping back, so from step 3 the server records 3 while the screen shows
        // 2. A failed save still moves back.
        viewModelScope.launch { if (step == 0) return@launch; saveNow(); step -= 1 }
    }

    fun submit() {
        viewModelScope.launch {
            // Stops when the save fails or the application is under review, so the submit never
            // sends unsaved edits.
            if (!saveNow()) return@launch
            saving = true; missingFields = emptyList()
            try {
                applyFrom(Graph.api.postNoBody<WalkerApplication>("/walker/application/submit")); submitted = true
            } catch (e: Exception) {
                // An "incomplete" rejection fills missingFields instead of error; any other
                // failure sets error.
                val missing = parseMissing(e.message)
                if (missing.isNotEmpty()) missingFields = missing else error = e.message ?: "Submit failed"
            } finally {
                saving = false
            }
        }
    }

    /** Cancels a pending application. */
    fun withdraw() {
        viewModelScope.launch {
            saving = true
            try {
                // Replaces the form with the server's reply, so fields reflect the withdrawn
                // application.
                val a = Graph.api.postNoBody<WalkerApplication>("/walker/application/withdraw")
                applyFrom(a)
                withdrawnFlash = true
            } catch (e: Exception) {
                error = e.message ?: "Couldn't cancel the request"
            } finally {
                saving = false
            }
        }
    }

    fun uploadPhoto(bytes: ByteArray, contentType: String) {
        viewModelScope.launch {
            uploadingPhoto = true; error = null
            try {
                Graph.api.uploadPhoto("/walker/profile/photo", bytes, contentType, "walker.jpg")
                // The application is fetched again after the photo upload for its new photo; the
                // form fields are not applied from it, so edits not yet saved stay as typed.
                val a = Graph.api.get<WalkerApplication>("/walker/application")
                application = a
                // Hides any missing-fields list from an earlier submit until the next submit.
                missingFields = emptyList()
            } catch (e: Exception) {
                error = e.message ?: "Photo upload failed"
            } finally {
                uploadingPhoto = false
            }
        }
    }

    /**
     * Adds the day if absent and removes it if present; toggling "Monday" twice restores the list,
     * though a re-added day moves to the end.
     */
    fun toggleDay(day: String) { availableDays = if (day in availableDays) availableDays - day else availableDays + day }

    /**
     * Needs both the word "incomplete" and a "missing" array in the message, otherwise it returns
     * an empty list. For a message containing incomplete and "missing": ["bio", "city"], the lazy
     * match stops at the first ']' and yields [bio, city] with quotes and spaces trimmed.
     */
    private fun parseMissing(msg: String?): List<String> {
        if (msg == null) return emptyList()
        if (!msg.contains("incomplete")) return emptyList()
        val match = Regex("\"missing\"\\s*:\\s*\\[(.*?)]").find(msg) ?: return emptyList()
        return match.groupValues[1].split(",").map { it.trim().trim('"') }.filter { it.isNotBlank() }
    }

    companion object {
        /**
         * Steps run from 0 to 5.
         */
        const val STEP_COUNT = 6
        val ALL_DAYS = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
        val RADIUS_CHOICES = listOf(1_600, 4_800, 8_000, 16_000, 40_000)   // ~1, 3, 5, 10, 25 mi
        /**
         * Converts meters to miles with four significant digits, so 8000 shows as "4.971 mi" and
         * 1600 as "0.9942 mi".
         */
        fun milesLabel(m: Int) = "%.4g mi".format(m / 1609.34)
    }
}
