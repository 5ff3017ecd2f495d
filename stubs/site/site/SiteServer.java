/*
 * Stand-in for the site's API server, which can't be had here: HTTPS on this machine only, on the port
 * that server_url names, with the build's self-signed localhost certificate (the JVM's trust store).
 * It answers from what it is given: the version code for vt1_api.php (none: a server error), the ads
 * for ad2_api.php, the ads' image files, and at "/" a page that shows the rid it was asked with.
 */
package site;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {
    /** Each request as "METHOD /path?query". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    /** host is server_url ("localhost:port"); each ad is {image file, link}, or {ads body}. */
    public SiteServer(String host, String versionCode, String[]... ads) throws Exception {
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, Path> images = new HashMap<>();
        for (String[] ad : ads) {
            if (ad.length < 2) continue;
            Path image = Path.of(ad[0]);
            images.put("/" + image.getFileName(), image);
            list.add(Map.of("imgUrl", "https://" + host + "/" + image.getFileName(), "linkUrl", ad[1]));
        }
        // One ad of a single string is the ads body itself, as given.
        String adsBody = ads.length == 1 && ads[0].length == 1 ? ads[0][0] : new Gson().toJson(list);
        byte[] adsJson = adsBody.getBytes(StandardCharsets.UTF_8);

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        int port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            byte[] answer = null;
            if (path.equals("/vt1_api.php")) {
                if (versionCode == null) status = 500;
                else answer = ("[{\"vt\": " + versionCode + "}]").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/ad2_api.php")) {
                if (body.replace(" ", "").contains("\"ad_api\":\"1\"")) answer = adsJson;
                else status = 400;
            } else if (images.containsKey(path)) {
                answer = Files.readAllBytes(images.get(path));
            } else if (path.equals("/")) {
                answer = ("<html><body>" + query + "</body></html>").getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
            }
            if (answer == null) answer = ("HTTP " + status).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
