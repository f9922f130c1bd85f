package com.zendebex.mdr.enums

/**
 * Represents the type of document being scanned.
 * @property value Integer value corresponding to the document type.
 */
public enum class DocumentType(public val value: Int) {

    /** Passport document. */
    PASSPORT(0),

    /** Identity card document. */
    ID_CARD(1),

    /** Visa document. */
    VISA(2)
}
