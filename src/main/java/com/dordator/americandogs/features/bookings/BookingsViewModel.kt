package com.dordator.americandogs.features.bookings

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.i18n.BookingStrings
import com.dordator.americandogs.core.net.ApiEndpoints
import com.dordator.americandogs.core.net.Booking
import com.dordator.americandogs.core.net.ClaimRequest
import com.dordator.americandogs.core.net.ConfirmPaymentResponse
import com.dordator.americandogs.core.net.PayRequest
import com.dordator.americandogs.core.net.PayResponse
import com.dordator.americandogs.core.net.ReviewCreate
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Owner booking actions: confirm / cancel / claim / pay / review the caller's
 * own bookings.
 *
 * pay() posts the booking's pay endpoint, gets a hosted checkout URL, and
 * exposes it via [checkoutUrl] so the screen can open it in the browser.
 */
class BookingsViewModel : ViewModel() {

    var bookings by mutableStateOf<List<Booking>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /** Last action's error or status message. */
    var notice by mutableStateOf<String?>(null)
    var busyId by mutableStateOf<String?>(null)
    /** Hosted checkout URL to open. */
    var checkoutUrl by mutableStateOf<String?>(null)

    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            try {
                bookings = Graph.api
                    .get<List<Booking>>("/owner/bookings")
            } catch (e: Exception) {
                // Load errors go to error and action errors go to notice, so the screen can show
                // them separately.
                error = e.message ?: "Failed to load"
            } finally { loading = false }
        }
    }

    fun confirm(b: Booking) = act(b) {
        Graph.api.action(ApiEndpoints.ownerBookingConfirm(b.id))
    }

    fun cancel(b: Booking) = act(b) {
        Graph.api.action(ApiEndpoints.ownerBookingCancel(b.id))
    }

    fun claim(b: Booking, reason: String?) = act(b) {
        val api = Graph.api
        val path = ApiEndpoints.ownerBookingClaim(b.id)
        // A blank reason is sent as null, so whitespace-only text is not stored as a reason.
        val request = ClaimRequest(reason?.takeIf { it.isNotBlank() })
        api.http.post("${Constants.API_BASE_URL}$path") {
            contentType(ContentType.Application.Json)
            setBody(request)
            api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
    }

    fun review(b: Booking, rating: Int, content: String?) = act(b) {
        Graph.api.post<ReviewCreate, JsonElement>(
            ApiEndpoints.ownerBookingReview(b.id),
            ReviewCreate(rating, content?.takeIf { it.isNotBlank() }),
        )
    }

    /**
     * Requests a hosted checkout URL for this booking and stores it in
     * [checkoutUrl] so the screen can open it in the browser. When a URL comes
     * back, the booking is remembered in [PendingPayment] for later confirmation.
     */
    fun pay(b: Booking) {
        // A tap while another action is in flight is ignored rather than queued. busyId is set
        // inside the coroutine, though, so two taps before it starts can both pass this check.
        if (busyId != null) return
        viewModelScope.launch {
            busyId = b.id; notice = null
            try {
                val res = Graph.api.post<PayRequest, PayResponse>(
                    ApiEndpoints.ownerBookingPay(b.id),
                    PayRequest(
                        "${Constants.API_BASE_URL}/payment/success",
                        "${Constants.API_BASE_URL}/payment/cancel",
                    ),
                )
                checkoutUrl = res.checkoutUrl
                // A null URL leaves nothing pending to confirm, so no record is saved.
                if (res.checkoutUrl != null) {
                    PendingPayment.save(b.id)
                    // A new checkout starts a fresh pending record, so unrecorded results from an
                    // earlier payment must not count against it.
                    unrecordedConfirms = 0
                }
            } catch (e: Exception) {
                notice = e.message ?: "Couldn't start payment"
            } finally {
                busyId = null
            }
        }
    }

    private var confirmingPayment = false
    private var unrecordedConfirms = 0
    // Starts far enough in the past that the first attempt never throttles.
    private var lastConfirmAttemptAt = -PAYMENT_CONFIRM_MIN_INTERVAL_MS

    val pendingPaymentId: String? get() = PendingPayment.id()

    /**
     * Confirms the payment pending from [pay]. A recorded result clears the
     * pending record; after [PAYMENT_CONFIRM_MAX_ATTEMPTS] unrecorded results the
     * record is dropped; a failed call keeps it for a later retry.
     */
    fun confirmPendingPayment() {
        val pending = PendingPayment.peek() ?: return
        if (pending.expired) {
            // An expired record can no longer be confirmed; drop it.
            dropPendingPayment()
            load()
            return
        }
        val id = pending.id
        // The check for a busy action or a confirm in flight comes after the expiry check, so an
        // expired record is always dropped, even while another request is running.
        if (busyId != null || confirmingPayment) return
        // Foreground can fire repeatedly, so throttle here instead of relying
        // on callers being well-behaved.
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic and keeps counting through sleep, so wall-clock changes
        // can't shorten or stretch the 3,000 ms gap. A call at 10,000 after one at 8,000 returns
        // without doing anything.
        if (now - lastConfirmAttemptAt < PAYMENT_CONFIRM_MIN_INTERVAL_MS) return
        // The timestamp is taken before the request, so a failed call also waits out the interval
        // before it is retried.
        lastConfirmAttemptAt = now
        // This is set synchronously, before launch, so a second call in the same frame sees it and
        // returns.
        confirmingPayment = true
        viewModelScope.launch {
            try {
                val result = runCatching {
                    Graph.api.postNoBody<ConfirmPaymentResponse>(
                        ApiEndpoints.ownerBookingConfirmPayment(id),
                    ).recorded
                }
                // Only an explicit recorded=true clears the record. A false result counts toward
                // the limit, and an exception changes nothing, so the record stays for a later
                // retry.
                if (result.getOrNull() == true) {
                    PendingPayment.clear()
                    unrecordedConfirms = 0
                } else if (result.isSuccess) {
                    // After the fifth unrecorded result in a row, the record is dropped and the
                    // user sees the unconfirmed notice. A recorded result or a new checkout resets
                    // the count.
                    unrecordedConfirms++
                    if (unrecordedConfirms >= PAYMENT_CONFIRM_MAX_ATTEMPTS) dropPendingPayment()
                }
                // The list is reloaded whether or not the payment was recorded, so the booking's
                // status stays current.
                load()
            } finally { confirmingPayment = false }
        }
    }

    private fun dropPendingPayment() {
        PendingPayment.clear()
        unrecordedConfirms = 0
        notice = BookingStrings.t("book.pay.unconfirmed")
    }

    /**
     * Cold-launch hook: runs [confirmPendingPayment] once per process.
     * [PendingPayment.launchChecked] carries that flag across view model
     * recreation.
     */
    fun confirmPendingPaymentAfterLaunch() {
        if (PendingPayment.launchChecked) return
        // The flag is set before the confirm runs, so even if that call is throttled or returns
        // early, the launch check is not repeated for this process.
        PendingPayment.launchChecked = true
        confirmPendingPayment()
    }

    private fun act(b: Booking, block: suspend () -> Unit) {
        if (busyId != null) return // one action at a time
        viewModelScope.launch {
            busyId = b.id; notice = null
            try {
                block()
                // The list is reloaded only after success. On failure the current list stays and
                // the message goes to notice.
                load()
            } catch (e: Exception) {
                // Surface backend errors.
                notice = e.message ?: "Action failed"
            } finally { busyId = null }
        }
    }
}

/** Minimum spacing between payment-confirm attempts, so repeated taps don't fire repeated confirm calls. */
private const val PAYMENT_CONFIRM_MIN_INTERVAL_MS = 3_000L

// Unrecorded confirm results tolerated before the pending record is dropped.
private const val PAYMENT_CONFIRM_MAX_ATTEMPTS = 5
