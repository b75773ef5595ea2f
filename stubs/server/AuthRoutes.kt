// Stand-in backend for the tests and the start (AppRun), not the real backend: accounts — signup,
// login, token refresh with rotation, password reset codes, check-email, profile and roles.
package com.dordator.americandogs.standin.server

import io.ktor.http.HttpStatusCode

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

internal fun meJson(u: User) = mapOf(
    "id" to u.id, "name" to u.name, "email" to u.email, "phone" to u.phone, "zip" to u.zip,
    "showInNeighborhood" to u.showInNeighborhood, "neighborhood" to neighborhoodName(u.zip),
    "verificationLevel" to Db.verificationLevel(u), "mannerScore" to Db.mannerScore(u.id),
    "isOwner" to u.isOwner, "isWalker" to u.isWalker,
)

/** Gives the user the walker role and an (empty) application to fill. */
internal fun makeWalker(u: User): WalkerRec {
    u.isWalker = true
    return Db.walkers.getOrPut(u.id) { WalkerRec(u.id) }
}

internal fun Api.authRoutes() {
    post("/auth/signup", Auth.None) {
        val b = body()
        val name = b.s("name")?.trim().orEmpty()
        val email = b.s("email")?.trim()?.lowercase().orEmpty()
        val password = b.s("password").orEmpty()
        if (name.isEmpty()) bad("Enter your name")
        if (!EMAIL.matches(email)) bad("Enter a valid email address")
        if (password.length < 6) bad("Use a password of at least 6 characters")
        if (b.b("ageConfirmed") != true) bad("You must be 18 or older to sign up")
        val zip = b.s("zip")?.trim()?.ifBlank { null }?.let { checkZip(it) }
        if (Db.userByEmail(email) != null) conflict("An account with this email already exists")
        val isOwner = b.b("isOwner") ?: true
        val isWalker = b.b("isWalker") ?: false
        if (!isOwner && !isWalker) bad("Choose owner, walker or both")
        val u = User(Db.newId("u"), name, email, Db.hash(password), zip = zip, isOwner = isOwner, isWalker = false)
        Db.users[u.id] = u
        if (isWalker) makeWalker(u)
        status = HttpStatusCode.Created
        mapOf("id" to u.id)
    }

    post("/auth/login", Auth.None) {
        val b = body()
        val u = Db.userByEmail(b.s("email"))
        if (u == null || !Db.checkPassword(u, b.s("password").orEmpty())) unauthorized("Wrong email or password")
        Db.issueTokens(u)
    }

    post("/auth/refresh", Auth.None) {
        val old = body().s("refreshToken") ?: unauthorized("No refresh token")
        val userId = Db.refresh.remove(old) ?: unauthorized("Your session has expired — sign in again")
        val u = Db.users[userId] ?: unauthorized("Your session has expired — sign in again")
        Db.issueTokens(u)
    }

    post("/auth/check-email", Auth.None) {
        mapOf("registered" to (Db.userByEmail(body().s("email")) != null))
    }

    post("/auth/forgotPassword", Auth.None) {
        val email = body().s("email")?.trim()?.lowercase().orEmpty()
        if (email.isEmpty()) bad("Enter your email address")
        // Same answer whether or not the account exists; only a real account gets a code.
        if (Db.userByEmail(email) != null) Db.resetCodes[email] = Db.code(6, "0123456789")
        mapOf("sent" to true)
    }

    post("/auth/resetPassword", Auth.None) {
        val b = body()
        val email = b.s("email")?.trim()?.lowercase().orEmpty()
        val code = b.s("resetCode")?.trim().orEmpty()
        val pw = b.s("newPassword").orEmpty()
        val u = Db.userByEmail(email)
        if (u == null || code.isEmpty() || Db.resetCodes[email] != code) bad("That reset code is wrong or has expired")
        if (pw.length < 8) bad("Use a password of at least 8 characters")
        u.passwordHash = Db.hash(pw)
        Db.resetCodes.remove(email)
        // A new password ends every session of the account.
        Db.access.entries.removeIf { it.value.userId == u.id }
        Db.refresh.entries.removeIf { it.value == u.id }
        mapOf("reset" to true)
    }

    get("/auth/me") { meJson(user) }

    put("/auth/profile") {
        val b = body()
        val u = user
        b.s("name")?.let { if (it.isBlank()) bad("Enter your name"); u.name = it.trim() }
        b.s("phone")?.let { u.phone = it.trim().ifBlank { null } }
        b.s("zip")?.let { u.zip = it.trim().ifBlank { null }?.let { z -> checkZip(z) } }
        b.b("showInNeighborhood")?.let { u.showInNeighborhood = it }
        meJson(u)
    }

    post("/auth/add-role") {
        when (body().s("role")) {
            "Walker" -> makeWalker(user)
            "Owner" -> user.isOwner = true
            else -> bad("role must be Owner or Walker")
        }
        emptyMap<String, Any?>()
    }
}
