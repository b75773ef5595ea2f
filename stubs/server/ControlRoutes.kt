// Stand-in backend for the tests and the start (AppRun), not the real backend: control calls under
// /control/ (no auth) standing for what an operator or an outside service does, and the plain pages
// a browser would open for checkout and payout onboarding.
package com.dordator.americandogs.standin.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.time.Instant

private fun Ctx.userByEmail(email: String?): User = Db.userByEmail(email) ?: notFound("No account for $email")

internal fun Api.controlRoutes() {
    get("/control/ping", Auth.None) { mapOf("standIn" to "american-dogs") }

    // An operator approves a walker application: the answers become the public profile.
    post("/control/approve-walker", Auth.None) {
        val u = userByEmail(body().s("email"))
        val w = Db.walkers.getOrPut(u.id) { WalkerRec(u.id) }
        approve(w)
        profileJson(w)
    }

    // The billing provider reports a booking's checkout as paid.
    post("/control/bookings/{id}/paid", Auth.None) {
        val b = Db.bookings[path("id")] ?: notFound("Booking not found")
        b.paid = true
        bookingJson(b)
    }

    // The billing provider reports a walker's payout onboarding as finished.
    post("/control/payouts-connected", Auth.None) {
        val u = userByEmail(body().s("email"))
        val w = Db.walkers[u.id] ?: notFound("${u.email} has no walker record")
        w.payoutsConnected = true
        w.chargesEnabled = true
        mapOf("connected" to true, "chargesEnabled" to true)
    }

    // The background-check provider reports a result (e.g. "Clear", "Consider").
    post("/control/background-check", Auth.None) {
        val b = body()
        val u = userByEmail(b.s("email"))
        val w = Db.walkers[u.id] ?: notFound("${u.email} has no walker record")
        w.checkrStatus = b.s("status") ?: bad("status is required")
        mapOf("status" to w.checkrStatus)
    }

    // A walker sets what neighbours pay: "None", "Free" or "Percent" off (with its percent).
    post("/control/neighbor-pricing", Auth.None) {
        val b = body()
        val u = userByEmail(b.s("email"))
        val w = Db.walkers[u.id] ?: notFound("${u.email} has no walker record")
        w.neighborPricingMode = b.s("mode")?.takeIf { it in setOf("None", "Free", "Percent") } ?: bad("mode must be None, Free or Percent")
        w.neighborDiscountPercent = if (w.neighborPricingMode == "Percent") b.i("percent")?.takeIf { it in 1..100 } ?: bad("percent must be 1 to 100") else null
        mapOf("mode" to w.neighborPricingMode, "percent" to w.neighborDiscountPercent)
    }

    // Genuine product codes, as the maker registers them before sale.
    post("/control/products", Auth.None) {
        val b = body()
        val code = b.s("code")?.trim()?.uppercase()?.ifBlank { null } ?: bad("code is required")
        val p = Db.products.getOrPut(code) {
            Product(Db.newId("prod"), code, b.s("name") ?: "American Dogs gear", b.s("itemCode") ?: code, b.s("serial") ?: "SN-$code")
        }
        mapOf("id" to p.id, "code" to p.code, "name" to p.name, "itemCode" to p.itemCode, "serial" to p.serial)
    }

    // The reset code the backend would have e-mailed.
    get("/control/reset-code", Auth.None) {
        val email = query("email")?.lowercase()
        mapOf("code" to (Db.resetCodes[email] ?: notFound("No reset code for $email")))
    }

    // Every access token of the account expires now (its refresh tokens still work).
    post("/control/expire-access", Auth.None) {
        val u = userByEmail(body().s("email"))
        Db.access.replaceAll { _, s -> if (s.userId == u.id) Session(s.userId, Instant.EPOCH) else s }
        emptyMap<String, Any?>()
    }

    // Every refresh token of the account stops working.
    post("/control/revoke-refresh", Auth.None) {
        val u = userByEmail(body().s("email"))
        Db.refresh.entries.removeIf { it.value == u.id }
        emptyMap<String, Any?>()
    }
}

/** Pages only a browser opens: nothing on them completes anything (control calls do). */
internal fun Route.browserPages() {
    val page = "<html><body><h1>American Dogs stand-in</h1><p>%s</p></body></html>"
    get("/payment/checkout/{id}") {
        call.respondText(page.format("Checkout for booking ${call.parameters["id"]}. Billing is a stand-in: the booking stays unpaid."), ContentType.Text.Html)
    }
    get("/payouts/onboarding/{userId}") {
        call.respondText(page.format("Payout onboarding is a stand-in: payouts stay unconnected."), ContentType.Text.Html)
    }
    get("/payment/{result}") { call.respondText(page.format("Payment ${call.parameters["result"]}."), ContentType.Text.Html) }
    get("/stripe/return") { call.respondText(page.format("Back from payout setup."), ContentType.Text.Html) }
}
