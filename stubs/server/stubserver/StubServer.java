// Replacement for the app's own backend server (which can't be had): answers the client's HTTP
// protocol under http://127.0.0.1:<port>/server/ from an in-memory Store seeded with data.json.
// Operations are handlers registered by path, by generalPage getWhat or by netWrite reqWay.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StubServer {

	public interface Handler {
		Reply handle(Request req) throws Exception;
	}

	public final Store store;
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, Handler> actions = new ConcurrentHashMap<String, Handler>();
	private final Map<String, Handler> pages = new ConcurrentHashMap<String, Handler>();
	private final Map<String, Handler> writes = new ConcurrentHashMap<String, Handler>();
	private volatile Handler pageDefault = req -> Reply.notFound();

	private StubServer(Store store) throws IOException {
		this.store = store;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubserver.port", 8121)), 0);
		http.createContext("/server/", this::serve);
		http.setExecutor(executor);
		action("common/generalPage.action", req -> pages.getOrDefault(req.condition().optString("getWhat"), pageDefault).handle(req));
		action("common/netWrite.action", req -> dispatch(writes, req.reqJson().optString("reqWay"), req));
		ClientOps.register(this);
		PeopleOps.register(this);
		ShareOps.register(this);
		GameOps.register(this);
		AccountOps.register(this);
		OrphanOps.register(this);
		ToolOps.register(this);
		SettingOps.register(this);
		ResultOps.register(this);
		AssistantOps.register(this);
	}

	public static StubServer start() throws Exception {
		String data = System.getProperty("stubserver.data", "stubs/server/stubserver/data.json");
		StubServer server = new StubServer(new Store(new JSONObject(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8))));
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/server/";
	}

	public void action(String path, Handler handler) {
		actions.put(path, handler);
	}

	public void generalPage(String getWhat, Handler handler) {
		pages.put(getWhat, handler);
	}

	/** Answers generalPage requests whose getWhat (or its absence) no handler claims. */
	public void generalPageDefault(Handler handler) {
		pageDefault = handler;
	}

	public void netWrite(String reqWay, Handler handler) {
		writes.put(reqWay, handler);
	}

	private static Reply dispatch(Map<String, Handler> handlers, String key, Request req) throws Exception {
		Handler handler = handlers.get(key);
		return handler == null ? Reply.notFound() : handler.handle(req);
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Request req = new Request(ex);
			Handler handler = actions.get(req.path);
			if (handler != null) {
				reply = handler.handle(req);
			} else {
				Store.StoredFile file = store.file(req.path);
				reply = file == null ? Reply.notFound() : new Reply(200, file.type, file.data);
			}
		} catch (Exception e) {
			reply = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(reply.body);
		os.close();
	}

	public static class Request {
		public final String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public final String host;
		public byte[] fileData;
		public String fileName;
		private JSONObject reqJson;

		Request(HttpExchange ex) throws Exception {
			path = ex.getRequestURI().getPath().substring("/server/".length());
			host = ex.getRequestHeaders().getFirst("Host");
			parseForm(ex.getRequestURI().getRawQuery());
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] bs = new byte[4096];
			int len;
			while ((len = in.read(bs)) != -1) {
				bos.write(bs, 0, len);
			}
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/")) {
				parseMultipart(bos.toByteArray(), type.substring(type.indexOf("boundary=") + 9));
			} else {
				parseForm(bos.toString("UTF-8"));
			}
		}

		public String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		public JSONObject reqJson() throws Exception {
			if (reqJson == null) {
				reqJson = param("reqJson").isEmpty() ? new JSONObject() : new JSONObject(param("reqJson"));
			}
			return reqJson;
		}

		public JSONObject condition() throws Exception {
			JSONObject condition = reqJson().optJSONObject("condition");
			return condition == null ? new JSONObject() : condition;
		}

		private void parseForm(String form) throws Exception {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int i = pair.indexOf('=');
				String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
				params.put(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}

		private void parseMultipart(byte[] body, String boundary) {
			// ISO-8859-1 maps bytes to chars one to one, so indexes in the text are byte offsets.
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String delimiter = "--" + boundary;
			int start = text.indexOf(delimiter);
			while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
				int headEnd = text.indexOf("\r\n\r\n", start);
				int next = text.indexOf("\r\n" + delimiter, headEnd + 4);
				if (headEnd < 0 || next < 0) {
					return;
				}
				String head = text.substring(start, headEnd);
				byte[] data = new byte[next - headEnd - 4];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				String name = headerValue(head, "name");
				String file = headerValue(head, "filename");
				if (file != null) {
					fileName = new String(file.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					fileData = data;
				} else if (name != null) {
					params.put(name, new String(data, StandardCharsets.UTF_8));
				}
				start = next + 2;
			}
		}

		private static String headerValue(String head, String key) {
			int i = head.indexOf("; " + key + "=\"");
			if (i < 0) {
				return null;
			}
			i += key.length() + 4;
			return head.substring(i, head.indexOf('"', i));
		}
	}

	public static class Reply {
		public final int status;
		public final String type;
		public final byte[] body;

		public Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		/** The usual envelope: the reply object travels as JSON text under "resJson". */
		public static Reply resJson(JSONObject res) throws Exception {
			return json(new JSONObject().put("resJson", res.toString()));
		}

		public static Reply json(JSONObject body) {
			return new Reply(200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
		}

		public static Reply notFound() {
			return new Reply(404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}
}
