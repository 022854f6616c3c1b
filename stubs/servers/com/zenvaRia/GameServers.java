// Stand-in for the game's two servers, for tests, on 127.0.0.1: port 8888 answers /login/getVersion
// with the version it is given, port 8887 answers /game2.zip with the zip bytes it is given; else 404.
package com.zenvaRia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class GameServers {
    private final HttpServer login, files;

    public GameServers(String version, byte[] zip) throws IOException {
        login = serve(8888, "/login/getVersion", version.getBytes("UTF-8"));
        files = serve(8887, "/game2.zip", zip);
    }

    private static HttpServer serve(int port, String path, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(path);
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public void stop() {
        login.stop(0);
        files.stop(0);
    }
}
