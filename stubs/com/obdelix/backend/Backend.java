// Stand-in for the backend on loopback (README): keeps and prints each location that it takes.
package com.obdelix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    private static final Pattern LOCATION_PATH = Pattern.compile("/v1/drivers/([^/]+)/location");

    public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher path = LOCATION_PATH.matcher(exchange.getRequestURI().getPath());
        int status = 404;
        if (exchange.getRequestMethod().equals("POST") && path.matches()) {
            try {
                JSONObject location = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .put("driverId", path.group(1));
                System.out.println("backend received " + location);
                received.add(location);
                status = 201;
            } catch (JSONException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
