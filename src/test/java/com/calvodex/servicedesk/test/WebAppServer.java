/*
 * Runs the web application in an embedded Tomcat and gives tests an HTTP client for it, plus
 * direct access to its data. run resets the server home with freshHome, serves src/main/webapp at
 * the root context on a port the system picks, and stores the bound port that url and every
 * Browser use. start runs it at once for try-with-resources use; perClass leaves the start and
 * stop to JUnit's beforeAll and afterAll callbacks. The static update and sql helpers go through
 * the program's own data layer and connection, so they act on the same database the running
 * application uses.
 */
package com.calvodex.servicedesk.test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts this war's web application (src/main/webapp with its web.xml and struts-config.xml) in an
 * embedded Tomcat 9 on a free port, with a fresh server home: conf/ copied from the project, no
 * data folder (so the database is made anew). Tests talk HTTP to it through {@link Browser}. One
 * server for a test class: {@code @RegisterExtension static final WebAppServer server =
 * WebAppServer.perClass();} starts before the class's own {@code @BeforeAll} and stops after its
 * {@code @AfterAll}.
 */
public class WebAppServer implements AutoCloseable, BeforeAllCallback, AfterAllCallback {
	public static final Path BASEDIR = Paths.get(System.getProperty("basedir", ".")).toAbsolutePath(); // No I18N
	/**
	 * sdp.home must be set as a system property; without it, Paths.get throws NullPointerException
	 * when the class loads.
	 */
	public static final Path HOME = Paths.get(System.getProperty("sdp.home")).toAbsolutePath(); // No I18N

	private Tomcat tomcat;
	/**
	 * Zero until run completes, and url builds every address from it.
	 */
	private int port;

	private WebAppServer() {
	}

	private void run() throws Exception {
		freshHome();
		tomcat = new Tomcat();
		tomcat.setBaseDir(HOME.resolve("tomcat").toString());
		// Port 0 asks the system for a free port; the actual port is read after the start.
		tomcat.setPort(0);
		// getConnector creates the default connector, which the server needs in order to listen.
		tomcat.getConnector();
		Context ctx = tomcat.addWebapp("", BASEDIR.resolve("src/main/webapp").toString());
		StandardJarScanner scanner = new StandardJarScanner();
		// Turning off classpath scanning keeps Tomcat from scanning every test dependency jar.
		scanner.setScanClassPath(false);
		ctx.setJarScanner(scanner);
		tomcat.start();
		// A failed deployment shows in the context's state, so the state is checked here. The
		// server is stopped and destroyed before the error is thrown.
		if (!ctx.getState().isAvailable()) {
			tomcat.stop();
			tomcat.destroy();
			throw new IllegalStateException("web application did not start");
		}
		// Read after the start, since the port is bound only then.
		port = tomcat.getConnector().getLocalPort();
	}

	/** Starts the web application on a fresh server home. */
	public static WebAppServer start() throws Exception {
		WebAppServer server = new WebAppServer();
		server.run();
		return server;
	}

	/** A server started before a test class's tests and stopped after them (register it as an extension). */
	public static WebAppServer perClass() {
		// Nothing starts here; beforeAll calls run once JUnit applies the extension.
		return new WebAppServer();
	}

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		run();
	}

	@Override
	public void afterAll(ExtensionContext context) throws Exception {
		close();
	}

	/** Deletes the server home's data and copies the project's conf/ into it. */
	public static void freshHome() throws IOException {
		// The tomcat folder is cleared as well, so work files from an earlier run do not carry
		// over.
		for (String dir : new String[]{"data", "conf", "tomcat"}) {
			delete(HOME.resolve(dir));
		}
		// bin is only created, never cleared.
		Files.createDirectories(HOME.resolve("bin"));
		Path conf = BASEDIR.resolve("conf");
		if (Files.isDirectory(conf)) {
			try (Stream<Path> files = Files.walk(conf)) {
				// Files.walk yields a directory before its contents, so each target folder exists
				// before its files are copied into it.
				for (Path p : (Iterable<Path>) files::iterator) {
					// Resolving the relative path as a string works even when the source and the
					// home are on different file systems.
					Path target = HOME.resolve("conf").resolve(conf.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(target);
					} else {
						Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}

	private static void delete(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse order deletes children before their parents; a delete that fails returns
				// false and is ignored.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	public String url(String path) {
		// Valid only after run has set the port.
		return "http://localhost:" + port + path; // No I18N
	}

	public Browser browser() {
		return new Browser();
	}

	@Override
	public void close() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/** A browser of its own: keeps its cookies, does not follow redirects. */
	public class Browser {
		/**
		 * Each Browser has its own cookie store, so separate browsers hold separate sessions.
		 * Redirects are returned as they are, so tests can check the 302 and its Location.
		 */
		private final HttpClient client = HttpClient.newBuilder()
				.cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
				.followRedirects(HttpClient.Redirect.NEVER).build();

		public HttpResponse<String> get(String path, String... headers) {
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path))).GET();
			return send(b, headers);
		}

		public HttpResponse<String> post(String path, Map<String, String> form, String... headers) {
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path)))
					.header("Content-Type", "application/x-www-form-urlencoded") // No I18N
					.POST(HttpRequest.BodyPublishers.ofString(encode(form)));
			return send(b, headers);
		}

		/** Signs in through /j_security_check: 302 to the landing page, or to /Login.jsp?error=true on a wrong password. */
		public HttpResponse<String> signIn(String login, String password) {
			return post("/j_security_check", Map.of("j_username", login, "j_password", password)); // No I18N
		}

		public HttpResponse<String> send(HttpRequest.Builder b, String... headers) {
			// Headers come as name, value pairs; a trailing name without a value is dropped.
			for (int i = 0; i + 1 < headers.length; i += 2) {
				b.header(headers[i], headers[i + 1]);
			}
			try {
				return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
			} catch (IOException e) {
				// Checked exceptions are wrapped so callers and lambdas need no throws clause. On
				// interruption the thread's flag is restored first.
				throw new UncheckedIOException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
		}
	}

	public static String encode(Map<String, String> form) {
		// Keys and values are URL-encoded in UTF-8 and joined as a=1&b=2; an empty map gives an
		// empty string.
		return form.entrySet().stream()
				.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
						+ URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
	}

	/** The Location header of a response, or "" without one. */
	public static String location(HttpResponse<String> response) {
		return response.headers().firstValue("Location").orElse(""); // No I18N
	}

	/** Sets the columns of the table's row whose key column holds the key, through the program's data layer. */
	public static void update(String table, String keyColumn, Object key, Object... columnsAndValues) throws Exception {
		UpdateQuery uq = new UpdateQueryImpl(table);
		// The arguments alternate a column name and its new value, for example "STATUS", 2.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			uq.setUpdateColumn((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		uq.setCriteria(new Criteria(Column.getColumn(table, keyColumn), key, 0));
		ResourcesUtil.getInstance().update(uq);
	}

	/** Runs one SQL statement with the values as parameters on the program's database: the rows it changed, or a query's first value. */
	public static int sql(String statement, Object... values) throws SQLException {
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(statement)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			// execute returns true only when there is a result set; otherwise the update count is
			// the result.
			if (!ps.execute()) {
				return ps.getUpdateCount();
			}
			try (ResultSet rs = ps.getResultSet()) {
				// Reads the first column of the first row as an int, as for a count(*) query.
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
