// Stand-in for Microsoft's identity platform and Graph: app tokens and users' photos.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

public class GraphStandIn {
  private static final Pattern PHOTO = Pattern.compile(".*/users/([^/]+)/photo/\\$value");

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
  }

  public static HttpServer start(int port, String clientSecret, Path photos) throws IOException {
    var tokens = ConcurrentHashMap.newKeySet();
    var server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      var path = exchange.getRequestURI().getPath();
      var photo = PHOTO.matcher(path);
      var token = UUID.randomUUID().toString();
      byte[] body = new byte[0];
      int status = 404;
      if (path.endsWith("/oauth2/v2.0/token")) {
        var form = new String(exchange.getRequestBody().readAllBytes());
        // Only the client secret is checked, as URLEncoder encodes it; the identity platform also
        // checks client_id and grant_type.
        status = Arrays.asList(form.split("&")).contains("client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8))
            && tokens.add(token) ? 200 : 401;
        // No expires_in is sent and tokens never expire.
        body = status == 200 ? ("{\"access_token\":\"" + token + "\"}").getBytes() : body;
      } else if (photo.matches()) {
        var file = photos.resolve(photo.group(1));
        status = !tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))
            ? 401 : Files.isRegularFile(file) ? 200 : 404;
        body = status == 200 ? Files.readAllBytes(file) : body;
      }
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }
}
