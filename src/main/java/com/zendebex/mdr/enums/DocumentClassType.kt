/*
 * Assigns each detected document class a fixed integer code from 0 to 16, with separate front and
 * back entries for each identity card.
 */
package com.zendebex.mdr.enums

public enum class DocumentClassType (public val value:Int){
    PASSPORT                       (0),
    VISA                           (1),
    EID_OLD_FRONT                  (2),
    EID_OLD_BACK                   (3),
    EID_NEW_FRONT                  (4),
    EID_NEW_BACK                   (5),
    BHR_FRONT                      (6),
    BHR_BACK                       (7),
    KSA_FRONT                      (8),
    KSA_BACK                       (9),
    KWT_FRONT                      (10),
    KWT_BACK                       (11),
    OMN_FRONT                       (12),
    OMN_BACK                        (13),
    QAT_FRONT                       (14),
    QAT_BACK                        (15),
    /**
     * DocumentDetector returns UNKNOWN for a classifier label it does not match and for confidence
     * below 0.85.
     */
    UNKNOWN                        (16)
}
