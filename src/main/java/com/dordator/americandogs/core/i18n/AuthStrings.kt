/*
 * Gives auth screens a translated generic server-failure message, looked up by key and the current
 * language's ordinal, with Localizer.t(key) used when a key or translation is absent.
 */
package com.dordator.americandogs.core.i18n

/** Localized generic server-error message for auth screens. */
object AuthStrings {

    /**
     * One key maps to eight translations, where index i is what a language with ordinal i
     * receives.
     */
    private val table = mapOf(
        "auth.fail.server" to arrayOf(
            "Something went wrong on our end. Please try again in a moment.",
            "Algo salió mal de nuestro lado. Inténtalo de nuevo en un momento.",
            "서버에 문제가 발생했어요. 잠시 후 다시 시도해 주세요.",
            "Bei uns ist etwas schiefgelaufen. Bitte versuche es gleich noch einmal.",
            "Un problème est survenu de notre côté. Réessayez dans un instant.",
            "サーバー側で問題が発生しました。しばらくしてからもう一度お試しください。",
            "Si è verificato un problema dal nostro lato. Riprova tra poco.",
            "Algo deu errado do nosso lado. Tente novamente em instantes.",
        ),
    )

    /**
     * If Localizer.lang.ordinal is 5, "auth.fail.server" yields the Japanese text. A key not in
     * the table, or an ordinal of 8 or more, falls through to Localizer.t(key).
     */
    fun t(key: String): String = table[key]?.getOrNull(Localizer.lang.ordinal) ?: Localizer.t(key)
}
