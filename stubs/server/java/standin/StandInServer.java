package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers, which can't be had: guide-server.example, service.example,
 * guides.example and community.example over HTTPS, comments.example over HTTP, and the weibo and
 * weather hosts (WeiboHost, TencentHost, WeatherHost), all on 127.0.0.1. Each request goes to the
 * handler of its Host header. City data comes from stubs/server/data (property standin.data);
 * what the app sends is kept in memory while the JVM runs.
 */
public class StandInServer implements HttpHandler {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final String STARTED = "standin.started";

	private static final Map<String, HttpHandler> HOSTS = new HashMap<String, HttpHandler>();

	/**
	 * Starts HTTPS on standin.https.port (443) with the PKCS12 keystore named by test.tls.keystore,
	 * and HTTP on standin.http.port (80). Once per JVM: a call from another class loader, or after
	 * the ports were taken, does nothing.
	 */
	public static synchronized void start() {
		if (System.getProperty(STARTED) != null) return;
		try {
			File data = new File(System.getProperty("standin.data", "stubs/server/data"));
			CityPackages packages = new CityPackages(data);
			Store store = new Store(data);
			HOSTS.put("guide-server.example", new GuideServerHost(store));
			HOSTS.put("service.example", new ServiceHost(store, packages));
			HOSTS.put("guides.example", new GuidesHost(packages, data));
			HOSTS.put("community.example", new CommunityHost(store));
			HOSTS.put("comments.example", new CommentsHost(store, data));
			String[][] others = { { "weibo.example", "standin.WeiboHost" }, { "tencent.example", "standin.TencentHost" },
					{ "weather.example", "standin.WeatherHost" } };
			for (String[] other : others) {
				try {
					HOSTS.put(other[0], (HttpHandler) Class.forName(other[1]).getDeclaredConstructor().newInstance());
				} catch (Exception e) {
					log(other[0] + " not served: " + e);
				}
			}
			ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "standin");
					thread.setDaemon(true);
					return thread;
				}
			});
			InetAddress loopback = InetAddress.getLoopbackAddress();
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("standin.http.port", 80)), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("standin.https.port", 443)), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext(System.getProperty("test.tls.keystore"))));
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", new StandInServer());
				server.setExecutor(pool);
				server.start();
			}
			log("serving " + HOSTS.keySet() + " on " + http.getAddress() + " and " + https.getAddress());
		} catch (BindException e) {
			log("ports taken, assuming this JVM already serves them: " + e);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
		System.setProperty(STARTED, "true");
	}

	private static SSLContext sslContext(String keystore) throws Exception {
		if (keystore == null) throw new IllegalStateException("no keystore: set test.tls.keystore");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		keys.load(in, PASSWORD);
		in.close();
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	static void log(String message) {
		System.out.println("standin: " + message);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
		try {
			HttpHandler handler = HOSTS.get(host);
			if (handler == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				handler.handle(exchange);
			}
		} catch (Exception e) {
			log(host + exchange.getRequestURI() + ": " + e);
		} finally {
			exchange.close();
		}
	}
}
