/*
 * Forces TLS 1.2 on older Android. For API 16 to 21, enableTls12OnPreLollipop builds a TLSv1.2
 * SSLContext with the platform's default trust store, installs this wrapper as the OkHttp client's
 * socket factory and sets the client's connection specs. Other API levels get the builder back
 * unchanged. Every createSocket overload delegates to the wrapped factory and passes the new
 * socket through patch.
 */
package com.lorrovia.core.helper;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

/**
 * Wraps a socket factory so that every socket it makes has TLSv1.2 enabled (API 16 to 21 have it
 * but leave it off).
 */
public class Tls12SocketFactory extends SSLSocketFactory {

    /**
     * The one protocol patch enables; a socket patched this way offers no older TLS version.
     */
    private static final String[] TLS_V12_ONLY = {"TLSv1.2"};

    private final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory base) {
        this.delegate = base;
    }

    /**
     * Enable TLS 1.2 for devices with API level 16 to 21
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        int version = Build.VERSION.SDK_INT;
        // 22 is excluded, so 16 to 21 inclusive are patched; e.g. API 19 is patched and API 22 is
        // returned untouched.
        if (version >= 16 && version < 22) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null key managers, trust managers and random source make the provider use its
                // defaults.
                sc.init(null, null, null);
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore loads the system's default trusted certificates.
                trustManagerFactory.init((KeyStore) null);
                // OkHttp's sslSocketFactory takes the factory together with an X509TrustManager,
                // so the first platform manager is cast and passed along.
                X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()), trustManager);

                // MODERN_TLS narrowed to TLS 1.2 only, keeping its cipher suites.
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();
                // Listed in order of preference: the TLS 1.2 spec first, then COMPATIBLE_TLS, with
                // CLEARTEXT so plain http URLs still work.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                client.connectionSpecs(Collections.unmodifiableList(specs));
            } catch (Exception exc) {
            }
        }
        // The same builder is returned in every case, so the call can be chained.
        return client;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suite lists come straight from the wrapped factory; only the enabled protocol
        // changes.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes s.
        return patch(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return patch(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return patch(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * A non-SSL socket comes back untouched; only an SSLSocket has protocols to set.
     */
    private Socket patch(Socket s) {
        if (s instanceof SSLSocket) {
            ((SSLSocket) s).setEnabledProtocols(TLS_V12_ONLY);
        }
        return s;
    }
}
