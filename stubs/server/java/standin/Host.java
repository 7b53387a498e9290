package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * One host of the stand-in. A request that fails is still answered with the method's reply object
 * and status "ERROR", the shape the app's parsers read.
 */
abstract class Host implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange);
		try {
			serve(request);
		} catch (Exception e) {
			StandInServer.log(request.path + ": " + e);
			try {
				request.reply("ERROR", "error", String.valueOf(e.getMessage()));
			} catch (Exception ignored) {
			}
		}
	}

	abstract void serve(Request request) throws Exception;
}
