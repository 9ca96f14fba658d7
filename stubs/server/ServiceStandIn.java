// Stand-in for the Garlador SDK's service, which can't be had here; it is not the real service.
// A JDK HttpServer on 127.0.0.1 that speaks the SDK's wire protocol: it gives each install id its
// own user id, replies the server time and the rates it was started with, and keeps the clicks,
// media uploads, debug reports and tracker events it receives for callers in the same JVM.
// Alone: java stubs/server/ServiceStandIn.java 8080 (prints a line per request).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceStandIn {
  private static final Pattern INSTALL_ID = Pattern.compile("\"installId\"\\s*:\\s*\"([^\"]*)\"");

  private final int port;
  private final int instrumentationRate;
  private final int hfRate;
  private final int lfRate;
  private HttpServer server;
  private boolean printRequests;

  private final List<String> sessions = new ArrayList<>();
  private final List<String> clicks = new ArrayList<>();
  private final List<String> debugReports = new ArrayList<>();
  private final List<String> events = new ArrayList<>();
  private final Map<String, byte[]> media = new LinkedHashMap<>();
  private final Map<String, String> userIds = new HashMap<>();

  public ServiceStandIn(int port, int instrumentationRate, int hfRate, int lfRate) {
    this.port = port;
    this.instrumentationRate = instrumentationRate;
    this.hfRate = hfRate;
    this.lfRate = lfRate;
  }

  /** Starts serving; returns the bound port (port 0 picks a free one). */
  public int start() {
    try {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    server.createContext("/", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public synchronized List<String> sessions() { return new ArrayList<>(sessions); }

  public synchronized List<String> clicks() { return new ArrayList<>(clicks); }

  public synchronized List<String> debugReports() { return new ArrayList<>(debugReports); }

  public synchronized List<String> events() { return new ArrayList<>(events); }

  public synchronized Map<String, byte[]> media() { return new LinkedHashMap<>(media); }

  public synchronized String userIdFor(String installId) { return userIds.get(installId); }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    String text = new String(body, StandardCharsets.UTF_8);
    String path = exchange.getRequestURI().getPath();
    int status = 200;
    String reply = "{}";
    synchronized (this) {
      if (!exchange.getRequestMethod().equals("POST")) {
        status = 405;
      } else if (path.equals("/session")) {
        Matcher m = INSTALL_ID.matcher(text);
        if (m.find()) {
          sessions.add(text);
          String userId = userIds.computeIfAbsent(m.group(1), id -> "user-" + (userIds.size() + 1));
          reply = String.format("{\"userId\":\"%s\",\"serverTime\":%d,\"instrumentationRate\":%d,"
              + "\"hfInstrumentationRate\":%d,\"lfInstrumentationRate\":%d,\"screenshotMonitor\":true}",
              userId, System.currentTimeMillis(), instrumentationRate, hfRate, lfRate);
        } else {
          status = 400;
        }
      } else if (path.equals("/clicks")) {
        clicks.add(text);
      } else if (path.equals("/debug")) {
        debugReports.add(text);
      } else if (path.equals("/events")) {
        events.add(text);
      } else if (path.equals("/media") && query(exchange, "referralCode") != null) {
        media.put(query(exchange, "referralCode"), body);
      } else {
        status = 404;
      }
    }
    if (printRequests) {
      System.out.println(exchange.getRequestMethod() + " " + path + " " + body.length + " bytes");
    }
    byte[] out = (status == 200 ? reply : "{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(out);
    }
  }

  /** A query parameter of the request, null when absent. */
  private static String query(HttpExchange exchange, String name) {
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).equals(name)) {
        return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  public static void main(String[] args) {
    ServiceStandIn standIn = new ServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080, 1, 1, 1);
    standIn.printRequests = true;
    standIn.start();
    System.out.println("Service stand-in listening on " + standIn.url());
  }
}
