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
 * weather hosts (WeiboHost, TencentHost, WeatherHost) and the app's web pages (SiteHost), all on
 * 127.0.0.1. Each request goes to the handler of its Host header. City data comes from
 * stubs/server/data (property standin.data);
 * what the app sends is kept in memory for the session (see serve).
 */
public class StandInServer implements HttpHandler {
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final String STARTED = "standin.started";

	private static volatile Map<String, HttpHandler> hosts;
	private static File data;
	private static CityPackages packages;
	private static String session;

	/**
	 * Starts HTTPS on standin.https.port (443) with the PKCS12 keystore named by test.tls.keystore,
	 * and HTTP on standin.http.port (80). Once per JVM: a call from another class loader, or after
	 * the ports were taken, does nothing.
	 */
	public static synchronized void start() {
		if (System.getProperty(STARTED) != null) return;
		try {
			data = new File(System.getProperty("standin.data", "stubs/server/data"));
			packages = new CityPackages(data);
			serve();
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
			log("serving " + hosts.keySet() + " on " + http.getAddress() + " and " + https.getAddress());
		} catch (BindException e) {
			log("ports taken, assuming this JVM already serves them: " + e);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
		System.setProperty(STARTED, "true");
	}

	/**
	 * The hosts, with what the app sent forgotten: each session (the system property standin.session,
	 * which a new device sets) starts again from the sample data.
	 */
	private static synchronized Map<String, HttpHandler> serve() throws Exception {
		String now = System.getProperty("standin.session");
		if (hosts == null || !String.valueOf(now).equals(String.valueOf(session))) {
			session = now;
			Store store = new Store(data);
			Map<String, HttpHandler> fresh = new HashMap<String, HttpHandler>();
			fresh.put("guide-server.example", new GuideServerHost(store));
			fresh.put("service.example", new ServiceHost(store, packages));
			fresh.put("guides.example", new GuidesHost(packages, data));
			fresh.put("community.example", new CommunityHost(store));
			fresh.put("comments.example", new CommentsHost(store, data));
			fresh.put("weibo.example", new WeiboHost());
			fresh.put("tencent.example", new TencentHost());
			fresh.put("weather.example", new WeatherHost());
			fresh.put("www.share-home.example", new SiteHost(data));
			hosts = fresh;
		}
		return hosts;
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
			HttpHandler handler = serve().get(host);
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
