/*
 * Groups a stage's rules with the operator that combines them and its positive and negative
 * callback actions.
 */
package com.calnevia.live.podium.entity

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

internal data class Stage(
    @JsonAdapter(UnionOperatorAdapter::class)
    @SerializedName("union_operation")
    val operation: UnionOperator,
    val actions: StageActions,
    val rules: List<Rule>
)
