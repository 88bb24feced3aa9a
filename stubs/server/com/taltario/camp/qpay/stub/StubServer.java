package com.taltario.camp.qpay.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for every backend the app calls (the CMP platform API, its error log, the token
 * service, the tracker's client log and the QPay API), on 127.0.0.1. Its port, paths, keys and AES
 * setting come from the app's src/main/res/values/settings.xml, its starting state from
 * stubs/stub-data.json; all state then lives in memory.
 */
public class StubServer {
    public final Map<String, String> settings;
    public final JsonObject data;
    public final File root;
    /** The CMP side, for tests: codes sent by SMS or e-mail, one-time codes, uploaded logs. */
    public final CmpApi cmp;
    /** The QPay side, for tests: codes to scan, the merchant taking a code, a recharge order paid. */
    public final QPayApi qpay;
    private final HttpServer server;

    public StubServer(File projectRoot) throws Exception {
        root = projectRoot;
        settings = readSettings(new File(projectRoot, "src/main/res/values/settings.xml"));
        data = JsonParser.parseString(new String(Files.readAllBytes(
                new File(projectRoot, "stubs/stub-data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                URI.create(settings.get("cmplibrary_api_url_1_core")).getPort()), 0);
        cmp = new CmpApi(this);
        for (String url : new String[] {"cmplibrary_api_url_1_core", "cmplibrary_api_url_4",
                "cmplibrary_api_url_get_token", "apptracker_api_url_clientlog"}) {
            server.createContext(URI.create(settings.get(url)).getPath(), cmp);
        }
        server.createContext("/stub/cmp/", cmp);
        qpay = new QPayApi(this);
        server.createContext(URI.create(settings.get("qpay_api_url")).getPath(), qpay);
        server.createContext(URI.create(settings.get("qpay_api_url_guest")).getPath(), qpay);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static StubServer start(File projectRoot) throws Exception {
        StubServer stub = new StubServer(projectRoot);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> readSettings(File file) throws Exception {
        Map<String, String> values = new HashMap<>();
        Matcher m = Pattern.compile("<string name=\"(\\w+)\"[^>]*>([^<]*)</string>")
                .matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        while (m.find()) {
            values.put(m.group(1), m.group(2));
        }
        return values;
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(new File(args.length > 0 ? args[0] : "."));
        System.out.println("Stand-in servers listening at " + stub.settings.get("cmplibrary_api_url_1_core"));
    }
}
