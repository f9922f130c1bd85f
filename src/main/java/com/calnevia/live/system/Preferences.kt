package com.calnevia.live.system

import android.content.Context
import android.content.SharedPreferences
import com.calnevia.live.core.CoreInternal

/**
 * The SDK's own preferences file.
 */
internal fun createPreferences(): SharedPreferences =
    CoreInternal.context.getSharedPreferences("com.calnevia.live.preferences", Context.MODE_PRIVATE)
