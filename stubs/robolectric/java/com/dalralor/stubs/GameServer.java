/*
 * Stand-in for the game's servers (version, resource, statistics, order and crash hosts, which
 * are not part of this project): one HTTP server on 127.0.0.1 that serves the files of a folder
 * and records every request. Point the JVM's http.proxyHost/http.proxyPort at it (useAsProxy)
 * and the app's *.game.example URLs reach it unchanged. A request for a file gets the file, one
 * for a folder (an endpoint) an empty 200, anything else 404.
 */
package com.dalralor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GameServer implements HttpHandler {
    private final File mRoot;
    private final HttpServer mServer;
    private final List<String> mRequests = new ArrayList<String>();
    private final List<String> mBodies = new ArrayList<String>();

    public GameServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    /** Sends the JVM's plain http traffic through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    public void stop() {
        mServer.stop(0);
    }

    /** "METHOD uri" of each request so far, in order. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    /** The body of each request so far, in order. */
    public List<String> bodies() {
        synchronized (mRequests) {
            return new ArrayList<String>(mBodies);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        synchronized (mRequests) {
            mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            mBodies.add(body.toString("UTF-8"));
        }
        File file = new File(mRoot, exchange.getRequestURI().getPath());
        if (file.isFile()) {
            exchange.sendResponseHeaders(200, file.length());
            OutputStream out = exchange.getResponseBody();
            Files.copy(file.toPath(), out);
            out.close();
        } else {
            exchange.sendResponseHeaders(file.isDirectory() ? 200 : 404, -1);
        }
        exchange.close();
    }
}
