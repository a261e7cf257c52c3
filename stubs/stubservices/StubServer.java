/*
 * Stand-in host for the outside web services the app calls (the suggestion service and the weather
 * service), which can't be had here: one HTTPS server on 127.0.0.1:443 that serves each stand-in under
 * its request path. The app's URLs stay as written: the JVM settings in pom.xml (surefire's argLine)
 * map the services' host names to this machine (jdk.net.hosts.file) and trust this server's certificate
 * (javax.net.ssl.trustStore); scripts/resources.sh makes both files under target/.
 */
package stubservices;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer
{
	/** The server is kept in the system properties, so test sandboxes of one JVM share it. */
	private static final String SERVER = "stubservices.server";
	private static final int PORT = 443;


	private StubServer()
	{
	}


	/** Starts the server once per JVM and serves handler under path, replacing an earlier one. */
	public static void serve(String path, HttpHandler handler) throws IOException
	{
		Properties properties = System.getProperties();
		synchronized (properties) {
			HttpsServer server = (HttpsServer) properties.get(SERVER);
			if (server == null) {
				server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
				server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				server.start();
				properties.put(SERVER, server);
			}
			try {
				server.removeContext(path);
			} catch (IllegalArgumentException notServedYet) {
				// Nothing was served under this path.
			}
			server.createContext(path, handler);
		}
	}


	private static SSLContext sslContext() throws IOException
	{
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
