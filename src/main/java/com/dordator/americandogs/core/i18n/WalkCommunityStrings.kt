/*
 * Supplies translated copy for the walk tracker and community screens through a single lookup, t.
 * That lookup finds the key in the private table, picks the entry at the ordinal of
 * Localizer.lang, and passes the key to Localizer.t whenever this object has no answer. The table
 * is built once, when the object is first used, and the shown code never changes it afterwards.
 * Localizer.lang is read fresh on every call, so changing the language there affects the next
 * lookup with no reset here. Callers need no setup and no particular call order.
 */
package com.dordator.americandogs.core.i18n

/**
 * Client-localized user-facing copy for the walk tracker and community screens.
 *
 * 8 languages: en, es, ko, de, fr, ja, it, pt.
 */
object WalkCommunityStrings {

    /**
     * Keys must match what callers pass to t exactly, including case; a misspelled key finds
     * nothing here and goes to Localizer.t. Each array is read by position, not by a language tag:
     * an ordinal of 2 selects the third string, and for "walk.discard.confirm" that is "저장 없이
     * 나가기". Array order must therefore follow the declaration order of Localizer.lang's enum. A
     * constant inserted in the middle of that enum shifts every later slot and shows the wrong
     * language with no error. A short array is tolerated: with 8 strings, ordinal 8 makes
     * getOrNull return null. If mapOf receives the same key twice, the later pair wins.
     */
    private val table: Map<String, Array<String>> = mapOf(

        // index: en, es, ko, de, fr, ja, it, pt

        "walk.location.off" to arrayOf(
            "Location access is off",
            "El acceso a la ubicación está desactivado",
            "위치 접근이 꺼져 있어요",
            "Standortzugriff ist aus",
            "L'accès à la localisation est désactivé",
            "位置情報へのアクセスがオフです",
            "L'accesso alla posizione è disattivato",
            "O acesso à localização está desligado",
        ),

        "walk.location.opensettings" to arrayOf(
            "Open Settings",
            "Abrir Ajustes",
            "설정 열기",
            "Einstellungen öffnen",
            "Ouvrir les réglages",
            "設定を開く",
            "Apri Impostazioni",
            "Abrir Ajustes",
        ),

        "walk.discard.title" to arrayOf(
            "Discard this walk?",
            "¿Descartar este paseo?",
            "이 산책을 폐기할까요?",
            "Spaziergang verwerfen?",
            "Abandonner cette promenade ?",
            "この散歩を破棄しますか？",
            "Scartare questa passeggiata?",
            "Descartar este passeio?",
        ),

        "walk.discard.msg" to arrayOf(
            "You'll leave without saving. This walk's time, distance and notes will be lost.",
            "Saldrás sin guardar. Se perderán el tiempo, la distancia y las notas de este paseo.",
            "저장하지 않고 나갑니다. 이 산책의 시간, 거리, 메모가 사라집니다.",
            "Du verlässt ohne zu speichern. Zeit, Distanz und Notizen dieses Spaziergangs gehen verloren.",
            "Vous quitterez sans enregistrer. La durée, la distance et les notes de cette promenade seront perdues.",
            "保存せずに終了します。この散歩の時間・距離・メモは失われます。",
            "Uscirai senza salvare. Durata, distanza e note di questa passeggiata andranno perse.",
            "Você sairá sem salvar. O tempo, a distância e as notas deste passeio serão perdidos.",
        ),

        "walk.discard.confirm" to arrayOf(
            "Leave without saving",
            "Salir sin guardar",
            "저장 없이 나가기",
            "Ohne Speichern verlassen",
            "Quitter sans enregistrer",
            "保存せず終了",
            "Esci senza salvare",
            "Sair sem salvar",
        ),

        "comm.join.title" to arrayOf(
            "Join your neighborhood",
            "Únete a tu vecindario",
            "동네에 참여하세요",
            "Tritt deiner Nachbarschaft bei",
            "Rejoignez votre quartier",
            "ご近所に参加しましょう",
            "Unisciti al tuo quartiere",
            "Junte-se à sua vizinhança",
        ),

        "comm.join.sub" to arrayOf(
            "Set your 5-digit ZIP in your profile to join your local community and see lost-dog alerts nearby.",
            "Configura tu código postal de 5 dígitos en tu perfil para unirte a tu comunidad local y ver alertas de perros perdidos cercanas.",
            "프로필에서 5자리 우편번호를 설정하면 동네 커뮤니티에 참여하고 주변 분실견 알림을 볼 수 있어요.",
            "Lege deine 5-stellige PLZ in deinem Profil fest, um deiner lokalen Community beizutreten und Vermisstmeldungen in der Nähe zu sehen.",
            "Renseignez votre code postal à 5 chiffres dans votre profil pour rejoindre votre communauté locale et voir les alertes de chiens perdus à proximité.",
            "プロフィールで5桁の郵便番号を設定すると、地域コミュニティに参加し、近くの迷子犬アラートを見られます。",
            "Imposta il tuo CAP di 5 cifre nel profilo per unirti alla community locale e vedere gli avvisi di cani smarriti vicini.",
            "Defina seu CEP de 5 dígitos no seu perfil para entrar na comunidade local e ver alertas de cães perdidos por perto.",
        ),

        "comm.join.cta" to arrayOf(
            "Set your ZIP",
            "Configurar código postal",
            "우편번호 설정",
            "PLZ festlegen",
            "Définir le code postal",
            "郵便番号を設定",
            "Imposta il CAP",
            "Definir seu CEP",
        ),

        "comm.offline.title" to arrayOf(
            "Couldn't reach your neighborhood",
            "No pudimos conectar con tu vecindario",
            "동네 정보를 불러오지 못했어요",
            "Nachbarschaft nicht erreichbar",
            "Impossible de joindre votre quartier",
            "ご近所の情報を取得できませんでした",
            "Impossibile raggiungere il tuo quartiere",
            "Não foi possível acessar sua vizinhança",
        ),

        "comm.offline.sub" to arrayOf(
            "This says nothing about your ZIP — the request just didn't get through. Check your connection and try again.",
            "Esto no tiene nada que ver con tu código postal: la solicitud no llegó. Revisa tu conexión e inténtalo de nuevo.",
            "우편번호와는 무관해요. 요청이 전달되지 않았을 뿐이니 연결 상태를 확인하고 다시 시도해 주세요.",
            "Das sagt nichts über deine PLZ aus — die Anfrage kam nur nicht durch. Prüfe deine Verbindung und versuche es erneut.",
            "Cela ne dit rien sur votre code postal : la requête n'est simplement pas passée. Vérifiez votre connexion et réessayez.",
            "郵便番号の問題ではなく、通信が届かなかっただけです。接続を確認して、もう一度お試しください。",
            "Non dipende dal tuo CAP: la richiesta non è andata a buon fine. Controlla la connessione e riprova.",
            "Isso não tem a ver com seu CEP — a solicitação não chegou. Verifique sua conexão e tente novamente.",
        ),
    )

    // Falls back to Localizer when the key or the current language is missing here.
    fun t(key: String): String = table[key]?.getOrNull(Localizer.lang.ordinal)
        ?: Localizer.t(key)
}
