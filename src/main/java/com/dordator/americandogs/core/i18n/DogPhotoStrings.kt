/*
 * Supplies the dog-photo field label and its upload-failure message, taken from this table when
 * present and otherwise from Localizer.t.
 */
package com.dordator.americandogs.core.i18n

/** Localized strings for the dog-photo field. */
object DogPhotoStrings {
    /**
     * Each array holds eight translations, indexed by the language ordinal.
     */
    private val table = mapOf(
        "dog.photo" to arrayOf("Photo", "Foto", "사진", "Foto", "Photo", "写真", "Foto", "Foto"),
        "dog.photo.failed" to arrayOf(
            "Your dog is saved — only the photo didn't upload. Try again?",
            "Tu perro está guardado — solo la foto no se subió. ¿Reintentar?",
            "강아지는 저장됐어요 — 사진만 업로드되지 않았어요. 다시 시도할까요?",
            "Dein Hund ist gespeichert — nur das Foto wurde nicht hochgeladen. Erneut versuchen?",
            "Ton chien est enregistré — seule la photo n'a pas été envoyée. Réessayer ?",
            "犬は保存されました — 写真だけアップロードできませんでした。再試行しますか？",
            "Il tuo cane è salvato — solo la foto non è stata caricata. Riprovare?",
            "Seu cão foi salvo — só a foto não foi enviada. Tentar de novo?",
        ),
    )

    /**
     * An unknown key or an out-of-range ordinal returns Localizer.t(key) instead.
     */
    fun t(key: String): String =
        table[key]?.getOrNull(Localizer.lang.ordinal) ?: Localizer.t(key)
}
