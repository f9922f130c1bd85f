/*
 * Builds Retrofit clients that use Gson conversion on top of OkHttp. Every client starts from the
 * same base builder, which adds the header and logging interceptors and 90-second timeouts. On
 * Android 7.0 (API 24) and below, that builder also installs a trust store holding the bundled
 * root certificate plus the system roots. The authenticated API also gets a TokenInterceptor, and
 * the licence API uses a fixed host with shorter timeouts.
 */
package com.calnevia.live.network.api

import android.os.Build

import com.calnevia.live.R
import com.calnevia.live.core.CoreInternal
import com.calnevia.live.network.PureLiveConnection
import com.calnevia.live.network.interceptors.AddHeadersInterceptor
import com.calnevia.live.network.interceptors.LoggingInterceptor
import com.calnevia.live.network.interceptors.TokenInterceptor
import com.calnevia.live.network.model.Token

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object ApiFactory {

    /**
     * Each call builds two separate OkHttp clients: the authenticated one returned here, and an
     * unauthenticated API instance handed to TokenInterceptor together with the token.
     */
    internal fun create(connection: PureLiveConnection, token: Token): PureLiveAPI {
        val api = createNonAuthApi(connection.baseUrl)
        return Retrofit.Builder()
            .baseUrl(connection.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                getOkHttpClientBuilder()
                    .addInterceptor(TokenInterceptor(api, token))
                    .build()
            )
            .build()
            .create(PureLiveAPI::class.java)
    }

    internal fun createNonAuthApi(baseUrl: String) =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(getOkHttpClientBuilder().build())
            .build()
            .create(PureLiveAPI::class.java)

    /**
     * These timeout calls replace the 90-second values set by getOkHttpClientBuilder, so this
     * client gives up after 10 seconds on each connect, read or write.
     */
    internal fun createLicenseApi() =
        Retrofit.Builder()
            .baseUrl("https://api.cryptlex.com/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                getOkHttpClientBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build()
            )
            .build()
            .create(PureLiveLicenseAPI::class.java)

    /**
     * Returns a new builder on every call, so callers can add interceptors or change timeouts
     * without affecting other clients.
     */
    private fun getOkHttpClientBuilder(): OkHttpClient.Builder {
        val builder =
            OkHttpClient.Builder()
                .addInterceptor(AddHeadersInterceptor())
                .addInterceptor(LoggingInterceptor())
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)

        // On API 24 and below, trust ISRG Root X1 in addition to the system certificates
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            // The factory's trust store holds both the bundled root and the system roots, so a
            // server chained to either one is accepted.
            val trustManagerFactory = getTrustManagerFactory()

            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustManagerFactory.trustManagers, null)

            val sslSocketFactory = sslContext.socketFactory
            // The first trust manager from the default algorithm is cast to X509TrustManager, and
            // the cast throws ClassCastException if it is any other type.
            val trustManager = trustManagerFactory.trustManagers[0] as X509TrustManager
            builder.sslSocketFactory(sslSocketFactory, trustManager)
        }
        return builder
    }
    /**
     * Returns a TrustManagerFactory with ISRGRootX1 manually inserted into the KeyStore
     */
    private fun getTrustManagerFactory(): TrustManagerFactory {
        val resources = CoreInternal.context.resources

        val inputStream = resources.openRawResource(R.raw.isrgrootx1)
        // The whole resource is read as text and turned back into UTF-8 bytes before parsing, so
        // the file must hold a text-encoded (PEM) X.509 certificate.
        val cert = inputStream.reader().readText()
        // Insert ISRGRoot cert into keyStore
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val isrgRootCertificate =
            certificateFactory.generateCertificate(ByteArrayInputStream(cert.toByteArray(StandardCharsets.UTF_8)))
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with a null stream sets up an empty key store, and this must happen before any
        // entry can be set.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("isrg_root", isrgRootCertificate)

        // Insert default system TrustManager's certs into keyStore
        val systemTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Passing a null KeyStore makes the factory fall back to the platform's default trust
        // anchors.
        systemTrustManagerFactory.init(null as KeyStore?)
        val trustManagers = systemTrustManagerFactory.trustManagers
        val x509 = trustManagers[0] as X509TrustManager
        val acceptedIssuers = x509.acceptedIssuers
        for (i in acceptedIssuers.indices) {
            val certificate = acceptedIssuers[i]
            // System certificates are stored under their index as a string, such as "0" or "1", so
            // no alias can clash with "isrg_root".
            keyStore.setCertificateEntry(i.toString(), certificate)
        }

        // Create TrustManager which includes ISRGRoot and certs from system TrustManager
        val trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Because the factory is set up from the combined key store, every certificate added above
        // becomes a trust anchor.
        trustManagerFactory.init(keyStore)
        return trustManagerFactory
    }
}
