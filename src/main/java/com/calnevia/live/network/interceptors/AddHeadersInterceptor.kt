/*
 * Adds device, OS, locale, app and SDK headers and a fresh random trace ID to every outgoing
 * request, then passes it down the chain. Device and context values are read again on each call.
 */
package com.calnevia.live.network.interceptors

import android.content.Context
import android.os.Build
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.system.DeviceInfo
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

internal class AddHeadersInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Brand falls back to manufacturer when it is empty or "unknown", then to "unknown"; e.g.
        // brand "" with manufacturer "Foo" gives "Foo".
        val deviceBrand = DeviceInfo.brand.takeIf { it.isNotEmpty() && it != "unknown" }
            ?: DeviceInfo.manufacturer.takeIf { it.isNotEmpty() } ?: "unknown"
        val deviceName = DeviceInfo.model.takeIf { it.isNotEmpty() } ?: "unknown"
        // With no application context, the locale and both package-name headers are sent as empty
        // strings instead of being left out.
        val context: Context? = CoreInternal.applicationContext

        val request = chain.request().newBuilder()
            .addHeader("X-Lamb-Device-Platform", "android")
            .addHeader("X-Lamb-Device-OS-Version", Build.VERSION.RELEASE)
            .addHeader("X-Lamb-Device-Family", "$deviceBrand $deviceName")
            .addHeader(
                "X-Lamb-Device-Locale",
                context?.resources?.configuration?.locale?.language ?: ""
            )
            .addHeader("X-Lamb-App-Identifier", context?.packageName ?: "")
            .addHeader("X-Lamb-App-Version", "8.3.2")
            .addHeader("X-Lamb-App-Build", "80302")
            .addHeader("X-Lamb-OZSDK-Version", "8.3.2")
            .addHeader("X-Forensic-SDK-Version", "8.3.2")
            .addHeader("X-Forensic-SDK-Build", "80302")
            .addHeader("X-Forensic-SDK-Bundle-ID", context?.packageName ?: "")
            .addHeader("X-Lamb-TraceID", UUID.randomUUID().toString())
            .build()

        return chain.proceed(request)
    }
}
