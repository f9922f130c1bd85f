/*
 * Holds a Gson-parsed use counter and derives its kind from its name.
 */
package com.calnevia.live.network.model

import com.google.gson.annotations.SerializedName

data class MeterAttribute(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String?,
    @SerializedName("allowedUses") val allowedUses: Int,
    @SerializedName("totalUses") val totalUses: Int,
    @SerializedName("floating") val floating: Boolean?
) {
    enum class Type {
        DEVICES,
        TRANSACTIONS
    }

    /**
     * This is worked out on each read by upper-casing name and matching it to the enum names, so
     * "devices" gives DEVICES. A null or unknown name gives null.
     */
    val type: Type?
        get() {
            return Type.values().firstOrNull { it.name == name?.uppercase() }

        }
}
