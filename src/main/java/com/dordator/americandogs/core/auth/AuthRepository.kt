/*
 * Wraps the backend's auth endpoints over a shared Ktor client and keeps the ApiClient's in-memory
 * bearer token in step with the tokens saved in SessionStore. Login and refresh each fetch a
 * TokenResponse, push its access token into the client, then persist both tokens. Logout clears
 * both places. Signup chains into login, and addRole chains into refresh so that later calls carry
 * reissued tokens. restore copies the stored access token into the client after the session has
 * been loaded elsewhere.
 */
package com.dordator.americandogs.core.auth

import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.net.AddRoleBody
import com.dordator.americandogs.core.net.ApiClient
import com.dordator.americandogs.core.net.CheckEmailBody
import com.dordator.americandogs.core.net.CheckEmailResult
import com.dordator.americandogs.core.net.ForgotPasswordBody
import com.dordator.americandogs.core.net.LoginRequest
import com.dordator.americandogs.core.net.MeResponse
import com.dordator.americandogs.core.net.ProfileUpdate
import com.dordator.americandogs.core.net.RefreshBody
import com.dordator.americandogs.core.net.ResetPasswordBody
import com.dordator.americandogs.core.net.SignupRequest
import com.dordator.americandogs.core.net.TokenResponse

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import kotlinx.serialization.json.JsonElement

class AuthRepository(
    private val api: ApiClient,
    private val session: SessionStore,
) {
    suspend fun restore() {
        api.updateBearer(session.accessToken())
    }

    /**
     * Only checks that an access token is stored; it neither checks expiry nor contacts the
     * server.
     */
    suspend fun isLoggedIn(): Boolean = session.accessToken() != null

    suspend fun login(email: String, password: String) {
        val tokens = api.http.post("${Constants.API_BASE_URL}/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(email, password))
        }.body<TokenResponse>()
        // The client is updated before the tokens are saved, so if saving throws, requests use the
        // new token while the stored copy stays stale.
        api.updateBearer(tokens.accessToken)
        session.save(tokens.accessToken, tokens.refreshToken)
    }

    suspend fun signup(
        name: String,
        email: String,
        password: String,
        isOwner: Boolean,
        isWalker: Boolean,
        zip: String?,
        ageConfirmed: Boolean,
    ) {
        // The signup response is never read. The session comes from the login call below, so a
        // failing login leaves the account created but no tokens saved.
        api.http.post("${Constants.API_BASE_URL}/auth/signup") {
            contentType(ContentType.Application.Json)
            setBody(
                SignupRequest(
                    name = name,
                    email = email,
                    password = password,
                    isOwner = isOwner,
                    isWalker = isWalker,
                    zip = zip,
                    ageConfirmed = ageConfirmed,
                ),
            )
        }
        // Log in with the same credentials right after signing up.
        login(email, password)
    }

    suspend fun forgotPassword(email: String) {
        api.http.post("${Constants.API_BASE_URL}/auth/forgotPassword") {
            contentType(ContentType.Application.Json)
            // The email is trimmed so that stray spaces from input fields do not alter the address
            // sent.
            setBody(ForgotPasswordBody(email.trim()))
        }
    }

    suspend fun resetPassword(email: String, code: String, newPassword: String) {
        api.http.post("${Constants.API_BASE_URL}/auth/resetPassword") {
            contentType(ContentType.Application.Json)
            // The email and code are trimmed, but the new password is sent exactly as typed, since
            // spaces may belong to it.
            setBody(ResetPasswordBody(email.trim(), code.trim(), newPassword))
        }
    }

    /** POST /auth/check-email - returns whether the account is registered;
     *  request failures propagate as exceptions. */
    suspend fun checkEmail(email: String): Boolean {
        val resp = api.http.post("${Constants.API_BASE_URL}/auth/check-email") {
            contentType(ContentType.Application.Json)
            setBody(CheckEmailBody(email.trim()))
        }.body<CheckEmailResult>()
        return resp.registered
    }

    suspend fun me(): MeResponse =
        api.http.get("${Constants.API_BASE_URL}/auth/me") {
            // The Authorization header is added only when the client holds a bearer token;
            // otherwise the request goes out without one.
            api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.body()

    suspend fun updateProfile(body: ProfileUpdate?): MeResponse =
        api.http.put("${Constants.API_BASE_URL}/auth/profile") {
            contentType(ContentType.Application.Json)
            setBody(body)
            api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.body()

    /** Returns false when there is no refresh token. */
    suspend fun refresh(): Boolean {
        // With no stored refresh token this returns false without any request. A failing request
        // throws instead of returning false.
        val token = session.refreshToken() ?: return false
        val tokens = api.http.post("${Constants.API_BASE_URL}/auth/refresh") {
            contentType(ContentType.Application.Json)
            setBody(RefreshBody(token))
        }.body<TokenResponse>()
        api.updateBearer(tokens.accessToken)
        session.save(tokens.accessToken, tokens.refreshToken)
        return true
    }

    /** POSTs the role, then refreshes the session tokens. */
    suspend fun addRole(role: String) {
        api.http.post("${Constants.API_BASE_URL}/auth/add-role") {
            contentType(ContentType.Application.Json)
            setBody(AddRoleBody(role))
            api.bearer?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.body<JsonElement>()
        // The Boolean result of refresh is dropped, so without a refresh token the role is still
        // posted but the tokens stay unchanged.
        refresh()
    }

    suspend fun logout() {
        // Logout is purely local: no server call is made, and the client stops sending the token
        // before storage is cleared.
        api.updateBearer(null)
        session.clear()
    }
}
