// Stand-in for the maker's library: pins a server certificate by its SHA-256 fingerprint.
package com.kantegasso.runtimetrust;

import java.io.IOException;
import java.net.*;
import java.security.*;
import java.security.cert.*;
import java.util.HexFormat;

import javax.net.ssl.*;

public class FingerprintSSLSocketFactory extends SSLSocketFactory {
  private final SSLSocketFactory delegate;

  public FingerprintSSLSocketFactory(String fingerprint) throws GeneralSecurityException {
    if (fingerprint.isEmpty()) {
      delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
      return;
    }
    var expected = fingerprint.replace(":", "").toLowerCase();
    var sha256 = MessageDigest.getInstance("SHA-256");
    var context = SSLContext.getInstance("TLS");
    context.init(null, new TrustManager[] {new X509TrustManager() {
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        var actual = HexFormat.of().formatHex(sha256.digest(chain[0].getEncoded()));
        if (!actual.equals(expected)) {
          throw new CertificateException("Certificate fingerprint " + actual + " is not pinned");
        }
      }

      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    }}, null);
    delegate = context.getSocketFactory();
  }

  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    return delegate.createSocket(s, host, port, autoClose);
  }

  public Socket createSocket(String host, int port) throws IOException {
    return delegate.createSocket(host, port);
  }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return delegate.createSocket(host, port, localHost, localPort);
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
    return delegate.createSocket(host, port);
  }

  public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
    return delegate.createSocket(host, port, localHost, localPort);
  }
}
