/*
 * Holds the walker's payout and background-check state as Compose-observable fields and fills them
 * from authenticated backend calls. Each action launches one coroutine guarded by its own busy
 * flag, sends the bearer token only when one exists, and on failure keeps the exception message or
 * a fixed fallback text. After connect() yields an onboarding URL, it sets a private marker so the
 * next refreshOnResume() reloads payout status when the walker returns from Stripe.
 */
package com.dordator.americandogs.features.walker

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.BackgroundCheckResponse
import com.dordator.americandogs.core.net.ConnectPayoutsRequest
import com.dordator.americandogs.core.net.ConnectPayoutsResponse
import com.dordator.americandogs.core.net.PayoutsStatus
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.launch

/**
 * Walker "Payouts & verification" state: payout status and Stripe onboarding,
 * plus requesting a background check.
 */
class WalkerVerificationViewModel : ViewModel() {

    /**
     * Stays null until the first successful load, and a later failed load leaves the previous
     * value in place.
     */
    var payouts by mutableStateOf<PayoutsStatus?>(null)
    var connecting by mutableStateOf(false)
    var payoutsError by mutableStateOf<String?>(null)

    /** Stripe onboarding URL once `connect()` succeeds; the screen opens it. */
    var onboardingUrl by mutableStateOf<String?>(null)
    var connectError by mutableStateOf<String?>(null)

    var checkrStatus by mutableStateOf<String?>(null)
    var requestingCheck by mutableStateOf(false)
    var checkError by mutableStateOf<String?>(null)

    /**
     * A plain field rather than Compose state, so it only blocks overlapping payout loads and
     * never redraws the screen.
     */
    private var checkingPayouts = false
    /**
     * Set only when connect() gets a usable URL and cleared by refreshOnResume(), so returning
     * from onboarding forces one reload.
     */
    private var sentToStripe = false

    /** Reloads payouts if they were never loaded, the last load failed, or the
     *  walker was sent to Stripe onboarding since the last load. */
    fun refreshOnResume() {
        // For example, a loaded status with no error and no onboarding trip skips the request,
        // while a null status, a stored error or a finished connect() each lead to a reload.
        if (payouts != null && payoutsError == null && !sentToStripe) return
        sentToStripe = false
        refreshPayouts()
    }

    fun refreshPayouts() {
        if (checkingPayouts) return
        viewModelScope.launch {
            // viewModelScope starts on the immediate main dispatcher, so this flag is set before a
            // second tap can reach the guard above.
            checkingPayouts = true
            try {
                val api = Graph.api
                payouts = api.http.get("${Constants.API_BASE_URL}/walker/payouts/status") {
                    api.bearer?.let { t -> header(HttpHeaders.Authorization, "Bearer $t") }
                }.body<PayoutsStatus>()
                // The error is cleared only after the body parses, so the screen never shows fresh
                // data next to a stale error.
                payoutsError = null
            } catch (e: Exception) {
                payoutsError = e.message ?: "Couldn't check payout status"
            } finally {
                checkingPayouts = false
            }
        }
    }

    /** Start (or resume) Stripe onboarding. The returned URL is exposed so the
     *  screen can open it — the ViewModel has no Context to launch it. */
    fun connect() {
        if (connecting) return
        viewModelScope.launch {
            connecting = true
            // The old error is cleared before the request, but an onboardingUrl from an earlier
            // call is kept.
            connectError = null
            try {
                val api = Graph.api
                val request = ConnectPayoutsRequest()
                val resp: ConnectPayoutsResponse = api.http.post(
                    "${Constants.API_BASE_URL}/walker/payouts/connect"
                ) {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                    api.bearer?.let { t -> header(HttpHeaders.Authorization, "Bearer $t") }
                }.body()
                // A null or blank URL counts as failure, so the walker is never marked as sent to
                // Stripe without a link to open.
                if (!resp.onboardingUrl.isNullOrBlank()) {
                    onboardingUrl = resp.onboardingUrl
                    sentToStripe = true
                } else {
                    connectError = "Couldn't start payout setup"
                }
            } catch (e: Exception) {
                connectError = e.message ?: "Couldn't start payout setup"
            } finally {
                connecting = false
            }
        }
    }

    fun requestBackgroundCheck() {
        if (requestingCheck) return
        viewModelScope.launch {
            requestingCheck = true
            checkError = null
            try {
                val api = Graph.api
                val resp: BackgroundCheckResponse =
                    api.http.post("${Constants.API_BASE_URL}/walker/background-check") {
                        api.bearer?.let { t -> header(HttpHeaders.Authorization, "Bearer $t") }
                    }.body()
                // A null or blank status is shown as "Pending". On failure the earlier status
                // stays and only checkError changes.
                checkrStatus = resp.status?.takeIf { it.isNotBlank() } ?: "Pending"
            } catch (e: Exception) {
                checkError = e.message ?: "Couldn't request a background check"
            } finally {
                requestingCheck = false
            }
        }
    }
}
