// Stand-in for GCM's send server, which can't be reached here: a JDK HTTP server on 127.0.0.1 at
// the port its command line gives. It prints each send it gets and answers it with one result per
// registration id in the request. Run: java -cp target/classes gcmserver.GcmSendServer 8089
package gcmserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GcmSendServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/gcm/send", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("GCM send: " + body);
            Matcher list = Pattern.compile("\"registration_ids\":\\[(.*?)]").matcher(body);
            Matcher id = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(list.find() ? list.group(1) : "");
            StringBuilder results = new StringBuilder();
            int count = 0;
            for (; id.find(); count++) {
                // Every id succeeds and the Authorization key is never checked, unlike GCM, which
                // reports errors such as InvalidRegistration per id and answers 401 to a bad key.
                results.append(count == 0 ? "" : ",").append("{\"message_id\":\"0:")
                        .append(id.group(1)).append("\"}");
            }
            byte[] answer = ("{\"multicast_id\":" + (body.hashCode() & 0x7fffffff) + ",\"success\":" + count
                    + ",\"failure\":0,\"canonical_ids\":0,\"results\":[" + results + "]}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }
}
