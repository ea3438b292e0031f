/*
 * Base for the HTTP request types: subclasses build the concrete request object, and execute sends
 * it with a newly built Apache client, plain or TLS, retrying transport failures up to three
 * times. Timeouts live on the instance and are read each time a client is built. For secure
 * requests the TLS context checks server certificates against the platform's default trust store,
 * logging each check, and applies strict hostname verification. Helpers build an encoded query
 * string and parse JSON responses with Gson.
 */
package com.dordavia.sling.communication;

import android.util.Log;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.util.StoreLinks;
import com.dordavia.sling.util.StringUtils;
import com.framework.core.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class WebServiceRequest implements
        Serializable {
    /**
     * Both values are in milliseconds and default to 60000. setResponseTimeout changes only
     * socketTimeout, the read timeout.
     */
    protected int connectTimeout = 60000, socketTimeout = 60000;
    protected HashMap<String, Object> params;
    /**
     * Headers the subclasses send. addDefaultHeaders writes into this map and overwrites any
     * entries with the same name.
     */
    protected HashMap<String, String> headers = new HashMap<String, String>();
    private String username;
    private String password;
    private boolean secure = false, authenticate = false;

    protected final void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Adds the app version code and the store base value. The uid header is added only when the
     * session user name is not blank, so an absent or empty name sends no uid.
     */
    protected void addDefaultHeaders() {
        headers.put("app_ver_code", String.valueOf(UtterApp.getVersionCode()));
        headers.put("sling_app_id", String.valueOf(StoreLinks.getBaseValue()));
        String uid = UserSession.getInstance().getUserName();
        if (StringUtils.isNotBlank(uid))
            headers.put("uid", uid);
    }

    /**
     * The request object is built once and reused by every attempt, while each attempt creates a
     * new client. An IOException or IllegalStateException moves on to the next try, and any
     * response returns at once whatever its status. A null client returns null without further
     * tries, and three failed attempts also return null, which callers must handle.
     */
    protected HttpResponse execute(int requestId) {
        HttpUriRequest requstObj = createRequest(requestId);

		for (int xTry = 1; xTry <= 3; xTry++) {
			AppLogger.log(Log.DEBUG, "WebServiceHttpRequest",
					"Requesting server " + xTry + " times");
			HttpResponse responseObj = null;
			try {
                DefaultHttpClient client;
                if (secure) {
                    client = createSecureHttpClient();

                    if (authenticate)
                        client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                                new UsernamePasswordCredentials(username, password));
                } else {
                    client = createHttpClient();
                }

                // createSecureHttpClient turns any setup exception into null; createHttpClient
                // always returns a client.
                if (client == null){
                    AppLogger.log(Log.ERROR, "WebServiceHttpRequest",
                            "Failed to set either of HTTP / HTTPS client");
                    return null;
                }

				responseObj = client.execute(requstObj);
				return responseObj;
			} catch (IOException e) {
                    AppLogger.log(Log.ERROR, "WebServiceHttpRequest", "Webservice IOException "
                            + e.getMessage());
				continue;
			} catch (IllegalStateException e) {
				AppLogger.log(Log.ERROR, "WebServiceHttpRequest",
						"Webservice IllegalStateException " + e.getMessage());
				continue;
			}

		}

		AppLogger.log(Log.ERROR, "WebServiceHttpRequest",
				"Failed to communicate to remote server after " + 3 + " tries");
		return null;
	}

    /**
     * Plain client using the library's default schemes and the instance's two timeouts, with no
     * custom TLS setup.
     */
    private DefaultHttpClient createHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
        return new DefaultHttpClient(httpParams);
    }

    protected abstract HttpUriRequest createRequest(int requestId);

    /**
     * Builds "?k1=v1&k2=v2" from params, URL-encoding each value and appending keys as they are.
     * Order follows HashMap iteration, not insertion. For example, {q: "a b"} gives "?q=a+b", a
     * null value becomes "null", and a null or empty map gives an empty string.
     */
    protected String buildQueryString(HashMap<String, Object> params) {
        if (params != null) {
            StringBuilder builder = new StringBuilder();
            if (params != null && !params.isEmpty()) {
                String prefix = "?";
                for (String key : params.keySet()) {
                    builder.append(prefix);
                    builder.append(key);
                    builder.append("=");
                    builder.append(encodeValue(params.get(key)));
                    prefix = "&";
                }
            }
            return builder.toString();
        } else
            return "";
    }

    private static String encodeValue(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The JDK must support UTF-8, so this path is not expected; the exception is rethrown
            // unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses resp leniently, which accepts relaxed JSON syntax. The text is turned into bytes and
     * read back with the platform default charset, and a null resp throws.
     */
    public static <T> T fromJson(Class<T> clazz, String resp) {
        return new com.google.gson.GsonBuilder().setLenient().create().fromJson(new InputStreamReader(new ByteArrayInputStream(resp.getBytes())), clazz);
    }

    /**
     * Builds an HTTPS-only client: a TLS context with the logging trust manager, HTTP/1.1 without
     * Expect: 100-continue, and the strict hostname verifier. If any setup step throws, this
     * returns null, and execute logs that and gives up without retrying.
     */
    private DefaultHttpClient createSecureHttpClient() {
        try {
            TrustManager easyTrustManager = new LoggingTrustManager();

            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, new TrustManager[]{easyTrustManager}, null);


            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setUseExpectContinue(httpParams, false);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

            HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);

            SSLSocketFactory sf = new TlsSocketFactory(sslcontext);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            SchemeRegistry registry = new SchemeRegistry();
            // Only https on port 443 is registered, so this client handles only https URLs, which
            // matches how the secure flag is set from the URL.
            registry.register(new Scheme("https", sf, 443));

            ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(httpParams, registry);
            connManager.closeExpiredConnections();
            connManager.closeIdleConnections(3000, TimeUnit.MILLISECONDS);

            return new DefaultHttpClient(connManager, httpParams);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * SSLSocketFactory subclass whose createSocket overrides take sockets from the supplied
     * context, so they use the logging trust manager.
     */
    private class TlsSocketFactory extends SSLSocketFactory {

        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(SSLContext sslContext) throws KeyManagementException,
                KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            // The parent is built with a null KeyStore. The socket creation overrides below go
            // through the supplied context instead of the parent's own setup.
            super((KeyStore) null);
            this.sslContext = sslContext;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            // Layered form: wraps an already connected socket in TLS for the given host and port.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    // Logs each check and delegates certificate validation to the platform's default trust store.
    private class LoggingTrustManager implements X509TrustManager {

        private final X509TrustManager defaultTrustManager;

        /**
         * Initialising the factory with a null KeyStore selects the platform default certificates.
         * The first manager is taken and cast to X509TrustManager, and any failure propagates, so
         * createSecureHttpClient returns null.
         */
        LoggingTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            AppLogger.log(Log.INFO, "WebServiceHttpRequest",
                    "checkClientTrusted " + s);
            defaultTrustManager.checkClientTrusted(x509Certificates, s);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            AppLogger.log(Log.INFO, "WebServiceHttpRequest",
                    "checkServerTrusted " + s);
            defaultTrustManager.checkServerTrusted(x509Certificates, s);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }

    }

	/**
	 * Sets only the read timeout, in milliseconds, for example 240000 for a four-minute wait. It
	 * must be called before execute, which reads the value when building each client.
	 */
	public void setResponseTimeout(int requestTimeout){
		socketTimeout = requestTimeout;
		AppLogger.log(Log.INFO, "WebServiceHttpRequest",
				"Response Timeout Set : "
						+ requestTimeout);
	}
}
