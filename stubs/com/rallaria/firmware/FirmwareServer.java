// Stand-in for the vendor's firmware update server: a small HTTPS server on 127.0.0.1:8080 that
// answers GET /fw/check.php?product_name=..&model_name=..&version_code=..&uid=..&lg=.. from the
// firmware list /firmware.json on the class path (stubs/firmware.json). For the newest entry of
// that product and model it answers {"has_new_version":1, "version_name", "download_url",
// "release_note"} when version_code is below the entry's version_code, else
// {"has_new_version":0}. A request without product_name, model_name or a numeric version_code
// gets 400. The app's hosts (firmware.vendor-f.example, firmware.example) reach it through the
// hosts file stubs/hosts given to the JVM with -Djdk.net.hosts.file. Its TLS key for both hosts is the JVM's
// key store (-Djavax.net.ssl.keyStore, made by build/firmware-keystore.sh), which is also the trust store.
// start() is called by the tests and the start; calling it again does nothing.
package com.rallaria.firmware;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class FirmwareServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8080;

    private static HttpsServer sServer;

    public static synchronized void start()
    {
        if (sServer != null)
        {
            return;
        }
        try
        {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.createContext("/fw/check.php", new CheckHandler());
            server.start();
            sServer = server;
            Log.d("LinkBell", "FirmwareServer listening on " + HOST + ":" + PORT);
        }
        catch (IOException | NoSuchAlgorithmException e)
        {
            // another instance of this class (another class loader of the same JVM) may serve the port
            Log.d("LinkBell", "FirmwareServer not started: " + e);
        }
    }

    private static class CheckHandler implements HttpHandler
    {
        @Override
        public void handle(HttpExchange exchange) throws IOException
        {
            int status;
            JsonObject reply = new JsonObject();
            if (!"GET".equals(exchange.getRequestMethod()))
            {
                status = 405;
                reply.addProperty("error", "GET only");
            }
            else
            {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                String productName = query.get("product_name");
                String modelName = query.get("model_name");
                Integer versionCode = parseInt(query.get("version_code"));
                if (productName == null || modelName == null || versionCode == null)
                {
                    status = 400;
                    reply.addProperty("error", "product_name, model_name and version_code are required");
                }
                else
                {
                    status = 200;
                    JsonObject latest = findLatest(productName, modelName);
                    if (latest != null && versionCode < latest.get("version_code").getAsInt())
                    {
                        reply.addProperty("has_new_version", 1);
                        reply.addProperty("version_name", latest.get("version_name").getAsString());
                        reply.addProperty("download_url", latest.get("download_url").getAsString());
                        reply.addProperty("release_note", latest.get("release_note").getAsString());
                    }
                    else
                    {
                        reply.addProperty("has_new_version", 0);
                    }
                }
                Log.d("LinkBell", "FirmwareServer " + exchange.getRequestURI() + " -> " + status + " " + reply);
            }

            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    // the entry with the highest version_code for this product and model, or null
    private static JsonObject findLatest(String productName, String modelName) throws IOException
    {
        JsonObject latest = null;
        for (JsonElement element : loadFirmwareList())
        {
            JsonObject entry = element.getAsJsonObject();
            if (productName.equals(entry.get("product_name").getAsString())
                    && modelName.equals(entry.get("model_name").getAsString()))
            {
                if (latest == null || entry.get("version_code").getAsInt() > latest.get("version_code").getAsInt())
                {
                    latest = entry;
                }
            }
        }
        return latest;
    }

    private static JsonArray loadFirmwareList() throws IOException
    {
        InputStream in = FirmwareServer.class.getResourceAsStream("/firmware.json");
        if (in == null)
        {
            throw new IOException("firmware.json is not on the class path");
        }
        try
        {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        }
        finally
        {
            in.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery)
    {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
        {
            return query;
        }
        for (String pair : rawQuery.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq <= 0)
            {
                continue;
            }
            query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            return s;
        }
    }

    private static Integer parseInt(String s)
    {
        if (s == null)
        {
            return null;
        }
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
