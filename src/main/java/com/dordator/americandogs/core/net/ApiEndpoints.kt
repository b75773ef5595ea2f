/*
 * Builds the relative paths for the backend's per-item actions as plain strings. Each function
 * drops its argument into a fixed template. Ids issued by the server go in as they are. The
 * user-typed pendant code and the service type go through enc first: it URL-encodes in UTF-8, then
 * turns the form-style "+" for a space into "%20" so the value reads correctly inside a path or a
 * query.
 */
package com.dordator.americandogs.core.net

import java.net.URLEncoder

/** Paths of the backend's per-item endpoints; callers put them after the base URL. */
object ApiEndpoints {
    // Codes are typed by the user, so they are encoded; ids come from the server.
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Owner dog paths share the "/owner/dogs/{id}" root, and the photo path adds one segment to
     * it.
     */
    fun ownerDog(id: String) = "/owner/dogs/$id"
    fun ownerDogPhoto(id: String) = "/owner/dogs/$id/photo"
    fun walker(id: String) = "/walkers/$id"

    /**
     * Owner-side booking actions. Each one is the booking's own path plus the action name, so the
     * id must be a Booking.id.
     */
    fun ownerBookingConfirm(id: String) = "/owner/bookings/$id/confirm"
    fun ownerBookingCancel(id: String) = "/owner/bookings/$id/cancel"
    fun ownerBookingClaim(id: String) = "/owner/bookings/$id/claim"
    fun ownerBookingReview(id: String) = "/owner/bookings/$id/review"
    fun ownerBookingPay(id: String) = "/owner/bookings/$id/pay"
    fun ownerBookingConfirmPayment(id: String) = "/owner/bookings/$id/confirm-payment"

    /**
     * Walker-side booking actions use the "/walker/bookings" root instead of "/owner/bookings".
     * The same booking id is used under either root.
     */
    fun walkerBookingAccept(id: String) = "/walker/bookings/$id/accept"
    fun walkerBookingDecline(id: String) = "/walker/bookings/$id/decline"
    fun walkerBookingStart(id: String) = "/walker/bookings/$id/start"
    fun walkerBookingComplete(id: String) = "/walker/bookings/$id/complete"

    /**
     * The service type id is encoded as a query value, so "dog walking" becomes "dog%20walking"
     * rather than "dog+walking".
     */
    fun careProviders(serviceTypeId: String) = "/care/providers?serviceTypeId=${enc(serviceTypeId)}"

    fun nearby() = "/nearby"
    fun nearbyWave(userId: String) = "/nearby/$userId/wave"
    /** Where the walk tracking service reports the walker's position and visibility. */
    fun nearbyPresence() = "/nearby/presence"

    /**
     * Delete is the bare notification path; read is that path plus "/read". The two differ only in
     * the path and in whatever request the caller sends.
     */
    fun notificationRead(id: String) = "/notifications/$id/read"
    fun notificationDelete(id: String) = "/notifications/$id"

    fun friendAccept(requestId: String) = "/friends/requests/$requestId/accept"
    fun friendDecline(requestId: String) = "/friends/requests/$requestId/decline"
    fun friendBlock(userId: String) = "/friends/$userId/block"
    fun friendsBlocked() = "/friends/blocked"

    fun communityLostDogFound(alertId: String) = "/community/lost-dogs/$alertId/found"
    fun communityLostDogReport(alertId: String) = "/community/lost-dogs/$alertId/report"

    fun puppiaShowcase() = "/showcase"
    fun puppiaShowcasePhoto(id: String) = "/showcase/$id/photo"
    fun puppiaShowcaseLike(id: String) = "/showcase/$id/like"
    fun puppiaShowcaseSave(id: String) = "/showcase/$id/save"
    fun puppiaIssuePendant(dogId: String) = "/me/pendants/$dogId"
    fun puppiaReportLost(dogId: String) = "/me/pendants/$dogId/lost"
    /**
     * The code is encoded before it goes into the path. A space becomes "%20", and a "/" becomes
     * "%2F", so the whole code stays one path segment.
     */
    fun puppiaFound(code: String) = "/pendants/found/${enc(code)}"
    fun puppiaFoundReport(code: String) = "/pendants/found/${enc(code)}/report"
}
