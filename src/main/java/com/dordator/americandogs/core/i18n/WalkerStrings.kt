/*
 * Supplies translated copy for the walker's payout setup and background check screens, using the
 * same lookup shape as the other i18n string objects. t finds a key in the private table, reads
 * the string at the position given by Localizer.lang's ordinal, and sends the key to Localizer.t
 * when either step yields nothing. The table is created once, when the object is first touched,
 * and nothing shown writes to it later. Results follow Localizer.lang at call time, so no refresh
 * step is needed after a language switch.
 */
package com.dordator.americandogs.core.i18n

/**
 * Client-localized user-facing copy for the walker's payout setup and
 * background check.
 *
 * 8 languages: en, es, ko, de, fr, ja, it, pt.
 */
object WalkerStrings {

    /**
     * The lookup goes through the key first and the language second. For example, with an ordinal
     * of 4, "pay.connect" returns "Connecter le compte Stripe", the fifth string. Each array must
     * keep its strings in the enum's declaration order, because nothing here checks which language
     * a slot holds. A reordered array returns another language's text without failing. getOrNull
     * keeps a short array or an extra enum constant from throwing: an index at or past the array's
     * size gives null, and the Elvis operator then calls Localizer.t with the same key. A key
     * listed twice in mapOf keeps only its last pair.
     */
    private val table: Map<String, Array<String>> = mapOf(

        // index: en, es, ko, de, fr, ja, it, pt

        "common.close" to arrayOf(
            "Close",
            "Cerrar",
            "닫기",
            "Schließen",
            "Fermer",
            "閉じる",
            "Chiudi",
            "Fechar",
        ),

        "pay.connect" to arrayOf(
            "Connect Stripe Account",
            "Conectar cuenta de Stripe",
            "Stripe 계정 연결",
            "Stripe-Konto verbinden",
            "Connecter le compte Stripe",
            "Stripe アカウントを連携",
            "Collega account Stripe",
            "Conectar conta Stripe",
        ),

        "pay.finish" to arrayOf(
            "Finish payout setup",
            "Terminar la configuración de pagos",
            "정산 설정 마치기",
            "Auszahlungen fertig einrichten",
            "Terminer la configuration des paiements",
            "支払い設定を完了する",
            "Completa la configurazione dei pagamenti",
            "Concluir configuração de pagamentos",
        ),

        "pay.incomplete" to arrayOf(
            "Setup not finished",
            "Configuración sin terminar",
            "설정이 아직 끝나지 않았어요",
            "Einrichtung nicht abgeschlossen",
            "Configuration inachevée",
            "設定が未完了です",
            "Configurazione non completata",
            "Configuração não concluída",
        ),

        "pay.incomplete.body" to arrayOf(
            "Stripe still needs a few details before you can be paid. Owners can't book a paid walk with you until this is done.",
            "Stripe todavía necesita algunos datos antes de que puedas cobrar. Los dueños no podrán reservar un paseo de pago contigo hasta que lo completes.",
            "정산을 받으려면 Stripe에 몇 가지 정보를 더 입력해야 해요. 완료하기 전까지는 보호자가 유료 산책을 예약할 수 없어요.",
            "Stripe braucht noch ein paar Angaben, bevor du bezahlt werden kannst. Bis dahin können Besitzer keinen bezahlten Spaziergang bei dir buchen.",
            "Stripe a encore besoin de quelques informations avant que tu puisses être payé. En attendant, les propriétaires ne peuvent pas réserver de promenade payante avec toi.",
            "支払いを受け取るには、Stripe にあといくつか情報が必要です。完了するまで、飼い主は有料の散歩を予約できません。",
            "Stripe ha ancora bisogno di alcuni dati prima che tu possa essere pagato. Fino ad allora i proprietari non possono prenotare una passeggiata a pagamento con te.",
            "O Stripe ainda precisa de alguns dados antes que você possa receber. Até lá, os donos não conseguem reservar um passeio pago com você.",
        ),

        "pay.charges.enabled" to arrayOf(
            "Charges enabled - you can receive payouts",
            "Cargos habilitados: puedes recibir pagos",
            "결제 활성화됨 - 정산을 받을 수 있어요",
            "Abbuchungen aktiviert – du kannst Auszahlungen erhalten",
            "Prélèvements activés - tu peux recevoir des paiements",
            "請求が有効 - 支払いを受け取れます",
            "Addebiti abilitati - puoi ricevere pagamenti",
            "Cobranças ativadas - você pode receber pagamentos",
        ),

        "pay.browser.hint" to arrayOf(
            "Stripe opens in your browser. When you're done there, come back to the app — we'll check your setup automatically.",
            "Stripe se abre en tu navegador. Cuando termines, vuelve a la app: comprobaremos tu configuración automáticamente.",
            "Stripe는 브라우저에서 열려요. 입력을 마치면 앱으로 돌아오세요. 설정 상태는 자동으로 확인해 드려요.",
            "Stripe öffnet sich in deinem Browser. Wenn du dort fertig bist, kehre zur App zurück – wir prüfen deine Einrichtung automatisch.",
            "Stripe s'ouvre dans ton navigateur. Quand tu as terminé, reviens dans l'app : nous vérifierons ta configuration automatiquement.",
            "Stripe はブラウザで開きます。入力が終わったらアプリに戻ってください。設定は自動で確認します。",
            "Stripe si apre nel tuo browser. Quando hai finito, torna nell'app: controlleremo la configurazione automaticamente.",
            "O Stripe abre no seu navegador. Quando terminar, volte para o app — vamos verificar sua configuração automaticamente.",
        ),

        "pay.status.fail" to arrayOf(
            "We couldn't check your payout status",
            "No pudimos comprobar el estado de tus pagos",
            "정산 상태를 확인하지 못했어요",
            "Wir konnten deinen Auszahlungsstatus nicht prüfen",
            "Impossible de vérifier l'état de tes paiements",
            "支払いの状態を確認できませんでした",
            "Non siamo riusciti a controllare lo stato dei pagamenti",
            "Não conseguimos verificar o status dos seus pagamentos",
        ),

        "bgc.request" to arrayOf(
            "Request Background Check",
            "Solicitar verificación de antecedentes",
            "신원 조회 요청",
            "Hintergrundprüfung anfordern",
            "Demander une vérification des antécédents",
            "身元調査をリクエスト",
            "Richiedi controllo dei precedenti",
            "Solicitar verificação de antecedentes",
        ),
    )

    // Falls back to Localizer when the key or the current language is missing here.
    fun t(key: String): String = table[key]?.getOrNull(Localizer.lang.ordinal)
        ?: Localizer.t(key)
}
