/*
 * Lists the supported localizations with their Locale. A code can be resolved from a name string
 * or from a Locale, and anything unrecognised falls back to EN.
 */
package com.calnevia.live.core.model

import java.util.Locale

enum class PureLiveLocalizationCode(val locale: Locale) {
    EN(Locale.ENGLISH),
    RU(Locale.forLanguageTag("ru")),
    KK(Locale.forLanguageTag("kk")),
    HY(Locale.forLanguageTag("hy")),
    KY(Locale.forLanguageTag("ky")),
    TR(Locale.forLanguageTag("tr")),
    ES(Locale.forLanguageTag("es")),
    PT(Locale("pt", "BR"));

    companion object {
        fun from(locale: String): PureLiveLocalizationCode {
            // Compares case-insensitively against constant names, so "ru" gives RU but "pt-BR"
            // gives EN.
            return values().firstOrNull { it.name.equals(locale, true) } ?: EN
        }
        /**
         * Compares only the language, so a pt-PT locale still maps to PT, which carries the Brazil
         * locale.
         */
        fun from(locale: Locale): PureLiveLocalizationCode = when(locale.language.lowercase(Locale.getDefault())) {
            "ru" -> RU
            "kk" -> KK
            "hy" -> HY
            "ky" -> KY
            "tr" -> TR
            "es" -> ES
            "pt" -> PT
            else -> EN
        }
    }
}
