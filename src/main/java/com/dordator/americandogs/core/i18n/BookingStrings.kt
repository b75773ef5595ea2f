/*
 * Holds translated text for booking cancellation, problem reports (disputes), payment-confirmation
 * warnings and the price panel and Book button of the booking-creation screen. It resolves a key
 * in two steps: first against its own table, using the ordinal of Localizer.lang as the column,
 * and otherwise by handing the same key to Localizer.t. Nothing here is mutable, so lookups depend
 * only on the key and whatever language Localizer reports at call time. The pack and free-pack
 * button labels keep a literal %d, so callers must format the returned string with the dog count
 * themselves.
 */
package com.dordator.americandogs.core.i18n

/** Localized strings for the booking lifecycle and createbook screens. */
object BookingStrings {

    /**
     * Every value is an eight-entry array ordered English, Spanish, Korean, German, French,
     * Japanese, Italian, Portuguese. That position must match the ordinal of the language enum,
     * because t indexes the array by ordinal without any mapping. Adding a language means
     * appending a string to every array in the same slot. A shorter array is still safe, since its
     * missing positions fall back to Localizer.t. Keys are plain strings, so a typo in a caller
     * just misses the table rather than failing at compile time. If mapOf were given the same key
     * twice, the later pair would silently win. "book.report" and "book.claim.title" are separate
     * keys that happen to share their text.
     */
    private val table = mapOf(
        "book.cancel.title" to arrayOf("Cancel booking?", "¿Cancelar reserva?", "예약을 취소할까요?", "Buchung stornieren?", "Annuler la réservation ?", "予約をキャンセルしますか？", "Annullare la prenotazione?", "Cancelar reserva?"),
        "book.cancel.keep" to arrayOf("Keep booking", "Mantener reserva", "예약 유지", "Buchung behalten", "Garder la réservation", "予約を保持", "Mantieni prenotazione", "Manter reserva"),
        "book.cancel.msg" to arrayOf(
            "This cancels the booking. Any payment hold is released — you won't be charged.",
            "Esto cancela la reserva. Cualquier retención de pago se libera — no se te cobrará.",
            "예약이 취소돼요. 보류된 결제는 해제되고 청구되지 않아요.",
            "Damit wird die Buchung storniert. Eine eventuelle Zahlungsreservierung wird freigegeben — es wird nichts abgebucht.",
            "Cela annule la réservation. Tout blocage de paiement est libéré — tu ne seras pas débité.",
            "予約をキャンセルします。保留中の支払いは解除され、請求されません。",
            "Questo annulla la prenotazione. Eventuali blocchi di pagamento vengono rilasciati — non ti verrà addebitato nulla.",
            "Isto cancela a reserva. Qualquer retenção de pagamento é liberada — você não será cobrado.",
        ),
        // ── Report a walk problem (dispute) ──
        "book.report"        to arrayOf("Report a problem", "Reportar un problema", "문제 신고", "Problem melden", "Signaler un problème", "問題を報告", "Segnala un problema", "Relatar um problema"),
        "book.claim.title"   to arrayOf("Report a problem", "Reportar un problema", "문제 신고", "Problem melden", "Signaler un problème", "問題を報告", "Segnala un problema", "Relatar um problema"),
        "book.claim.ph"      to arrayOf("What went wrong?", "¿Qué salió mal?", "무엇이 잘못됐나요?", "Was ist schiefgelaufen?", "Qu'est-ce qui n'a pas marché ?", "何が問題でしたか？", "Cosa è andato storto?", "O que deu errado?"),
        "book.claim.submit"  to arrayOf("Submit report", "Enviar reporte", "신고 제출", "Meldung senden", "Envoyer le signalement", "報告を送信", "Invia segnalazione", "Enviar relato"),
        "book.claim.msg"     to arrayOf(
            "We'll put this walk on hold and our team will look into it. No payment is released while under review.",
            "Pondremos este paseo en espera y nuestro equipo lo revisará. No se libera ningún pago mientras está en revisión.",
            "이 산책을 보류하고 저희 팀이 확인할게요. 검토 중에는 결제가 진행되지 않아요.",
            "Wir setzen diesen Spaziergang aus und unser Team prüft ihn. Während der Prüfung wird keine Zahlung freigegeben.",
            "Nous mettrons cette promenade en attente et notre équipe l'examinera. Aucun paiement n'est libéré pendant l'examen.",
            "この散歩を保留にし、チームが確認します。確認中は支払いは行われません。",
            "Metteremo questa passeggiata in sospeso e il nostro team la esaminerà. Nessun pagamento viene rilasciato durante la revisione.",
            "Vamos pausar este passeio e nossa equipe vai analisar. Nenhum pagamento é liberado durante a análise.",
        ),
        "book.underreview"   to arrayOf("Under review — we're looking into your report", "En revisión — estamos revisando tu reporte", "검토 중 — 신고 내용을 확인하고 있어요", "In Prüfung — wir prüfen deine Meldung", "En cours d'examen — nous étudions ton signalement", "確認中 — ご報告を調査しています", "In revisione — stiamo esaminando la tua segnalazione", "Em análise — estamos verificando seu relato"),
        "book.pay.unconfirmed" to arrayOf("We couldn't confirm your payment. Check this booking — if it still shows Pay now, pay again.", "No pudimos confirmar tu pago. Revisa esta reserva — si aún aparece Pagar ahora, vuelve a pagar.", "결제를 확인하지 못했어요. 이 예약을 확인해 주세요 — 아직 '결제하기'가 보이면 다시 결제해 주세요.", "Wir konnten deine Zahlung nicht bestätigen. Prüfe diese Buchung — steht dort noch „Jetzt zahlen“, zahle bitte erneut.", "Nous n'avons pas pu confirmer ton paiement. Vérifie cette réservation — si « Payer » s'affiche encore, paie à nouveau.", "お支払いを確認できませんでした。この予約をご確認ください — まだ「支払う」と表示されていれば、もう一度お支払いください。", "Non siamo riusciti a confermare il pagamento. Controlla questa prenotazione — se compare ancora Paga ora, paga di nuovo.", "Não conseguimos confirmar seu pagamento. Verifique esta reserva — se ainda aparecer Pagar, pague novamente."),
        // ── Schedule booking — price panel (createbook.*) ──
        "createbook.price"        to arrayOf("Price",                  "Precio",               "가격",                 "Preis",            "Prix",                     "価格",         "Prezzo",         "Preço"),
        "createbook.est"          to arrayOf("Estimated",              "Estimado",            "예상",                  "Geschätzt",         "Estimé",                   "概算",       "Stimato",      "Estimado"),
        "createbook.est.firstdog" to arrayOf("Estimated (first dog)", "Estimado (primer perro)", "예상 (첫 강아지)",             "Geschätzt (erster Hund)", "Estimé (premier chien)", "概算（最初の犬）", "Stimato (primo cane)", "Estimado (primeiro cão)"),
        "createbook.price.footer" to arrayOf(
            "Additional dogs are discounted; the final total is calculated when the walker confirms.",
            "Los perros adicionales tienen descuento; el total final se calcula cuando el paseador confirma.",
            "추가 강아지는 할인돼요; 최종 합계는 산책 도우미가 확인할 때 계산돼요.",
            "Weitere Hunde werden rabattiert; der Endbetrag wird berechnet, wenn der Gassi-Geher bestätigt.",
            "Les chiens supplémentaires sont réduits ; le total final est calculé à la confirmation du promeneur.",
            "追加の犬は割引されます。最終合計はウォーカーが確認時に計算されます。",
            "I cani aggiuntivi sono scontati; il totale finale viene calcolato alla conferma del dog sitter.",
            "Cães adicionais têm desconto; o total final é calculado quando o passeador confirma.",
        ),
        "createbook.neighbor.applied" to arrayOf("🏡 Neighbor price applied", "🏡 Precio de vecino aplicado", "🏡 이웃 할인 적용됨", "🏡 Nachbarschaftspreis angewendet", "🏡 Tarif voisin appliqué", "🏡 ご近所価格を適用", "🏡 Prezzo vicini applicato", "🏡 Preço de vizinho aplicado"),
        "createbook.neighbor.why" to arrayOf("You share a neighborhood with this walker.", "Vives en el mismo vecindario que este paseador.", "이 산책 도우미와 같은 동네예요.", "Du wohnst im selben Viertel wie dieser Gassi-Geher.", "Tu habites le même quartier que ce promeneur.", "このウォーカーと同じ地域にお住まいです。", "Condividi il quartiere con questo dog sitter.", "Você mora no mesmo bairro que este passeador."),
        // ── Schedule booking — the Book button (%d is the number of dogs in a pack) ──
        "createbook.cta.solo"      to arrayOf("Book walk", "Reservar paseo", "산책 예약", "Spaziergang buchen", "Réserver la balade", "散歩を予約", "Prenota passeggiata", "Reservar passeio"),
        "createbook.cta.pack"      to arrayOf("Book pack walk · %d dogs", "Reservar paseo grupal · %d perros", "팩 산책 예약 · %d마리", "Gruppenspaziergang buchen · %d Hunde", "Réserver la balade groupée · %d chiens", "パック散歩を予約・%d匹", "Prenota passeggiata di gruppo · %d cani", "Reservar passeio em grupo · %d cães"),
        "createbook.cta.free.solo" to arrayOf("Ask a free favor", "Pedir un favor gratis", "무료 호의 요청", "Um einen Gefallen bitten", "Demander une faveur gratuite", "無料でお願いする", "Chiedi un favore gratuito", "Pedir um favor grátis"),
        "createbook.cta.free.pack" to arrayOf("Ask a free favor · %d dogs", "Pedir un favor gratis · %d perros", "무료 호의 요청 · %d마리", "Um einen Gefallen bitten · %d Hunde", "Demander une faveur gratuite · %d chiens", "無料でお願いする・%d匹", "Chiedi un favore gratuito · %d cani", "Pedir um favor grátis · %d cães"),
        // ── Schedule booking — walk-type availability guidance ──
        "createbook.nopack" to arrayOf(
            "This walker doesn't offer pack walks yet — book one dog at a time.",
            "Este paseador aún no ofrece paseos grupales — reserva un perro a la vez.",
            "이 산책 도우미는 아직 팩 산책을 제공하지 않아요 — 한 번에 한 마리씩 예약해 주세요.",
            "Dieser Gassi-Geher bietet noch keine Gruppenspaziergänge an — buche einen Hund nach dem anderen.",
            "Ce promeneur ne propose pas encore de balades groupées — réserve un chien à la fois.",
            "このウォーカーはまだパック散歩を提供していません — 1匹ずつ予約してください。",
            "Questo dog sitter non offre ancora passeggiate di gruppo — prenota un cane alla volta.",
            "Este passeador ainda não oferece passeios em grupo — reserve um cão de cada vez.",
        ),
        "createbook.packonly" to arrayOf(
            "This walker only offers pack walks — pick at least two dogs.",
            "Este paseador solo ofrece paseos grupales — elige al menos dos perros.",
            "이 산책 도우미는 팩 산책만 제공해요 — 강아지를 두 마리 이상 선택해 주세요.",
            "Dieser Gassi-Geher bietet nur Gruppenspaziergänge an — wähle mindestens zwei Hunde.",
            "Ce promeneur ne propose que des balades groupées — choisis au moins deux chiens.",
            "このウォーカーはパック散歩のみ提供しています — 犬を2匹以上選んでください。",
            "Questo dog sitter offre solo passeggiate di gruppo — scegli almeno due cani.",
            "Este passeador só oferece passeios em grupo — escolha pelo menos dois cães.",
        ),
        "createbook.notbookable" to arrayOf(
            "This walker hasn't set a rate for any type of walk yet, so there's nothing to book. Try another walker.",
            "Este paseador aún no ha fijado una tarifa para ningún tipo de paseo, así que no hay nada que reservar. Prueba con otro paseador.",
            "이 산책 도우미는 아직 어떤 산책 유형에도 요금을 정하지 않아서 예약할 수 있는 게 없어요. 다른 산책 도우미를 찾아보세요.",
            "Dieser Gassi-Geher hat noch für keine Art von Spaziergang einen Preis festgelegt, es gibt also nichts zu buchen. Probiere einen anderen Gassi-Geher.",
            "Ce promeneur n'a encore fixé de tarif pour aucun type de promenade, il n'y a donc rien à réserver. Essaie un autre promeneur.",
            "このウォーカーはまだどの散歩の種類にも料金を設定していないため、予約できるものがありません。別のウォーカーを探してみてください。",
            "Questo dog sitter non ha ancora impostato una tariffa per nessun tipo di passeggiata, quindi non c'è nulla da prenotare. Prova con un altro dog sitter.",
            "Este passeador ainda não definiu um valor para nenhum tipo de passeio, então não há nada para reservar. Tente outro passeador.",
        ),
    )

    /**
     * Resolves a key in two steps. First, table[key] gives null for an unknown key. Second,
     * getOrNull gives null for an ordinal past the array's end. Either null makes the elvis
     * operator delegate to Localizer.t(key). For example, with ordinal 2, "book.cancel.keep"
     * returns "예약 유지". With ordinal 8, it skips the table entirely. The result is returned
     * unformatted, so "createbook.cta.pack" at ordinal 0 comes back as "Book pack walk · %d dogs"
     * until the caller applies String.format with the dog count.
     */
    fun t(key: String): String =
        table[key]?.getOrNull(Localizer.lang.ordinal) ?: Localizer.t(key)
}
