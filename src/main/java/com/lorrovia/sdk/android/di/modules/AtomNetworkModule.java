/*
 * Provides the SDK's HTTP stack, with each binding qualified @Named("atomSdk"). It supplies a
 * cache directory and cache, a silent logging interceptor, and an interceptor that lets single
 * requests override timeouts through headers. An OkHttpClient combines these, and Retrofit pairs
 * that client with Moshi JSON conversion and RxJava call adaptation. On API levels 16 to 21, the
 * client builder switches to a TLS 1.2 socket factory before it is built. Including
 * AtomApplicationModule makes the Context for the cache directory available.
 */
package com.lorrovia.sdk.android.di.modules;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lorrovia.sdk.android.common.ssl.Tls12SocketFactory;

import dagger.Provides;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

@dagger.Module(includes = AtomApplicationModule.class)
public final class AtomNetworkModule {

    /**
     * Header names read by the interceptor below. A request carrying one of them gets that
     * timeout, in milliseconds, in place of the client default.
     */
    private static final String CONNECT_TIMEOUT = "CONNECT_TIMEOUT";
    private static final String WRITE_TIMEOUT = "WRITE_TIMEOUT";
    private static final String READ_TIMEOUT = "READ_TIMEOUT";

    @Provides
    @Named("atomSdk")
    OkHttpClient okHttpClient(@Named("atomSdk") HttpLoggingInterceptor httpLoggingInterceptor,
                              @Named("atomSdk") Cache cache,
                              @Named("atomSdk") Interceptor atomServerOverrideInterceptor) {
        // Sets 30 second timeouts, follows redirects and retries on connection failure. The pool
        // keeps zero idle connections with a 1 ns keep-alive, so connections are not kept for
        // reuse once idle.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS));

        // Add interceptors
        httpClientBuilder.addInterceptor(httpLoggingInterceptor);
        // Application interceptors run in the order added: logging first, then the timeout
        // override, then the actual call.
        httpClientBuilder.addInterceptor(atomServerOverrideInterceptor);
        // Must run before build(), since the TLS settings only take effect on the builder the
        // client is made from.
        httpClientBuilder = enableTls12OnPreLollipop(httpClientBuilder);
        return httpClientBuilder
                .build();
    }

    /**
     * Enable TLS 1.2 for devices with API level 16 to 21
     */
    private OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        int version = Build.VERSION.SDK_INT;
        // Covers API 16 through 21 inclusive; on any other level the builder is returned
        // unchanged. If any step throws, the exception is swallowed and the builder keeps whatever
        // was already applied.
        if (version >= 16 && version < 22) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                // Platform default trust manager, so certificates are still validated
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                // The first trust manager from the default factory is cast to X509TrustManager,
                // which OkHttp needs alongside the custom socket factory.
                X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()),
                        trustManager);

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // Specs are tried in list order: the TLS 1.2-only modern spec first, then the
                // compatible TLS set, then plain text for http URLs.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(Collections.unmodifiableList(specs));
            } catch (Exception exc) {

            }
        }
        return client;
    }

    @Provides
    @Named("atomSdk")
    Retrofit retrofit(@Named("atomSdk") OkHttpClient okHttpClient,
                      @Named("atomSdk") MoshiConverterFactory moshiConverterFactory,
                      @Named("atomSdk") RxJavaCallAdapterFactory rxJavaCallAdapterFactory) {
        // The converter and call adapter come from the providers below, so every service created
        // from this Retrofit shares one client, one converter and one adapter per component.
        return new Retrofit.Builder()
                .baseUrl("https://api.example/")
                .addCallAdapterFactory(rxJavaCallAdapterFactory)
                .addConverterFactory(moshiConverterFactory)
                .client(okHttpClient)
                .build();
    }

    @Provides
    @Named("atomSdk")
    MoshiConverterFactory moshiConverterFactory() {
        return MoshiConverterFactory.create();
    }

    @Provides
    @Named("atomSdk")
    HttpLoggingInterceptor httpLoggingInterceptor(@Named("atomSdk") HttpLoggingInterceptor.Logger logger) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(logger);
        // At level NONE, the interceptor passes requests through without handing anything to the
        // logger.
        httpLoggingInterceptor.level(HttpLoggingInterceptor.Level.NONE);
        return httpLoggingInterceptor;
    }

    @Provides
    @Named("atomSdk")
    HttpLoggingInterceptor.Logger logger() {
        // A method reference to log, so the logger is never null, as the checkNotNull in its
        // factory requires.
        return AtomNetworkModule::log;
    }

    private static void log(String message) {

    }


    @Provides
    @Named("atomSdk")
    Interceptor interceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                int connectTimeout = chain.connectTimeoutMillis();
                int readTimeout = chain.readTimeoutMillis();
                int writeTimeout = chain.writeTimeoutMillis();
                String connectTimeoutStr = request.header(CONNECT_TIMEOUT);
                String readTimeoutStr = request.header(READ_TIMEOUT);
                String writeTimeoutStr = request.header(WRITE_TIMEOUT);
                if (connectTimeoutStr != null && !TextUtils.isEmpty(connectTimeoutStr)) {
                    connectTimeout = Integer.valueOf(connectTimeoutStr);
                }
                if (readTimeoutStr != null && !TextUtils.isEmpty(readTimeoutStr)) {
                    readTimeout = Integer.valueOf(readTimeoutStr);
                }
                if (writeTimeoutStr != null && !TextUtils.isEmpty(writeTimeoutStr)) {
                    writeTimeout = Integer.valueOf(writeTimeoutStr);
                }
                return chain.withConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS).
                        withReadTimeout(readTimeout, TimeUnit.MILLISECONDS).
                        withWriteTimeout(writeTimeout, TimeUnit.MILLISECONDS).
                        proceed(request);
            }
        };
    }

    @Provides
    @Named("atomSdk")
    Cache cache(@Named("atomSdk") File cacheFile) {
        // The size limit is 10 × 1000 × 1000 = 10,000,000 bytes.
        return new Cache(cacheFile, 10 * 1000 * 1000); //10MB Cache
    }


    @Provides
    @Named("atomSdk")
    File cacheFile(Context context) {
        // The result of mkdirs is ignored, so the File is returned whether or not the directory
        // could be created.
        File f = new File(context.getCacheDir(), "Okhttp-cache");
        f.mkdirs();
        return f;
    }

    @Provides
    @Named("atomSdk")
    RxJavaCallAdapterFactory rxJavaCallAdapterFactory() {
        return RxJavaCallAdapterFactory.create();
    }
}
