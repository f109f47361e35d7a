/*
 * Stand-in for the vendor's adplay server (a stand-in for tests and local runs, not the real
 * server): the API under /mapi on HTTPS 443 and HTTP 80 (any host, the path routes), the CDN files
 * of stubs/server/cdn on every other path, Socket.IO over TLS on 8388, NTP on UDP 123, and an
 * admin interface on http://127.0.0.1:8099/admin/ plus the public methods below. Everything binds
 * to 127.0.0.1. State comes from stubs/server/data.json and is changed on a working copy.
 */
package adplaystub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.netty.channel.EventLoopGroup;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final String TAG = "StubServer";
    private static final String HOST = "127.0.0.1";
    private static final int HTTPS_PORT = 443;
    private static final int HTTP_PORT = 80;
    private static final int SOCKETIO_PORT = 8388;
    private static final int NTP_PORT = 123;
    private static final int ADMIN_PORT = 8099;
    private static final String PASSWORD = "changeit";
    // AesUtils' key and IV: the playlist is encrypted as AesUtils.decrypt reads it
    private static final String AES_KEY = "REPLACE_ME_KEY16";
    private static final String AES_IV = "REPLACE_ME_IV_16";
    // what the QR codes encode, as LoginActivity's own bind URL
    private static final String BIND_URL = "https://www.qrbind.example/bindByQrCode";
    // events the screens emit
    private static final String[] SCREEN_EVENTS = {"THROB", "ADLOG", "ANDROID_LOGS"};

    private final Path baseDir = Paths.get(System.getProperty("adplaystub.dir", "stubs/server")).toAbsolutePath();
    private final Path dataFile;
    private JSONObject data;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    // connected screens by their loginToken or deviceCode query parameter
    private final Map<String, SocketIOClient> clients = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer http;
    private HttpsServer https;
    private HttpServer admin;
    private SocketIOServer socketIO;
    private DatagramSocket ntpSocket;

    private StubServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        this.data = JSON.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    }

    /**
     * Starts every part. dataDir holds the data.json to work on (copied there from stubs/server when
     * missing); null works on a copy in a new temp folder, so the committed file never changes.
     */
    public static StubServer start(Path dataDir) throws Exception {
        Path base = Paths.get(System.getProperty("adplaystub.dir", "stubs/server")).toAbsolutePath();
        Path dir = dataDir != null ? dataDir : Files.createTempDirectory("adplaystub");
        Path file = dir.resolve("data.json");
        if (!Files.exists(file)) {
            Files.createDirectories(dir);
            Files.copy(base.resolve("data.json"), file);
        }
        StubServer server = new StubServer(file);
        server.startHttp();
        server.startSocketIO();
        server.startNtp();
        log("started: https {} http {} socket.io {} ntp {} admin http://{}:{}/admin/ data {}",
                HTTPS_PORT, HTTP_PORT, SOCKETIO_PORT, NTP_PORT, HOST, ADMIN_PORT, file);
        return server;
    }

    /** start(null): works on a temp copy of stubs/server/data.json. */
    public static StubServer start() throws Exception {
        return start(null);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        admin.stop(0);
        // netty-socketio's stop() waits out netty's 2-second quiet period per event loop group;
        // ending both groups first without it lets tests restart the server at once
        for (String name : new String[]{"bossGroup", "workerGroup"}) {
            try {
                Field field = SocketIOServer.class.getDeclaredField(name);
                field.setAccessible(true);
                ((EventLoopGroup) field.get(socketIO)).shutdownGracefully(0, 1, TimeUnit.SECONDS);
            } catch (ReflectiveOperationException e) {
                log("fast stop of {} failed: {}", name, e);
            }
        }
        socketIO.stop();
        ntpSocket.close();
        executor.shutdownNow();
        log("stopped");
    }

    public static void main(String[] args) throws Exception {
        final StubServer server = start(args.length > 0 ? Paths.get(args[0]) : null);
        System.out.println("Admin calls (curl):\n"
                + "  curl 'http://127.0.0.1:8099/admin/bind?deviceCode=ABC123XYZ9&token=demo-token-0001'\n"
                + "  curl 'http://127.0.0.1:8099/admin/emit?to=demo-token-0001&event=SEND&type=8&param=hello'\n"
                + "  curl 'http://127.0.0.1:8099/admin/emit?to=ABC123XYZ9&event=BIND&type=2&param=demo-token-0001'\n"
                + "  curl 'http://127.0.0.1:8099/admin/playlist?token=demo-token-0001' --data-urlencode playlist@list.json\n"
                + "  curl 'http://127.0.0.1:8099/admin/received?kind=ADLOG'\n"
                + "  curl 'http://127.0.0.1:8099/admin/state'");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- the Java admin interface

    /** Binds a screen's device code (or hardware code) to a token, what scanning the QR code does. */
    public synchronized void bind(String deviceCode, String token) {
        account(token);
        data.getJSONObject("bindings").put(deviceCode, token);
        save();
    }

    /**
     * Emits event (SEND, BIND, TOUPING) with {type, param} as a JSON string to the screen connected
     * with loginToken or deviceCode `to`; false when no such screen is connected.
     */
    public boolean emit(String to, String event, String type, String param) {
        SocketIOClient client = clients.get(to);
        if (!onWebSocket(client)) {
            return false;
        }
        JSONObject message = new JSONObject(new LinkedHashMap<String, Object>());
        message.put("type", type);
        message.put("param", param);
        client.sendEvent(event, message.toJSONString());
        log("emit {} to {}: {}", event, to, message);
        return true;
    }

    /** Sets the playlist (the decrypted JSON: main, float, marquee, apps, playConfig, syncPlayInfo) of a token. */
    public synchronized void setPlaylist(String token, String playlistJson) {
        account(token);
        data.getJSONObject("playlists").put(token, JSON.parseObject(playlistJson));
        save();
    }

    /**
     * What the screens sent, oldest first, each {kind, time, data}; kind is a Socket.IO event
     * (THROB, ADLOG, ANDROID_LOGS) or connect, register, resolution, playConfig, unbind, appCrash,
     * masterHost, or cdn (host and path of each CDN GET); null gives all.
     */
    public List<JSONObject> received(String kind) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject entry : received) {
            if (kind == null || kind.equals(entry.getString("kind"))) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * True once the screen's socket has moved from polling to WebSocket: an event sent while it
     * still polls can be lost in the upgrade.
     */
    public boolean isConnected(String loginTokenOrDeviceCode) {
        return onWebSocket(clients.get(loginTokenOrDeviceCode));
    }

    private static boolean onWebSocket(SocketIOClient client) {
        return client != null && client.isChannelOpen() && client.getTransport() == Transport.WEBSOCKET;
    }

    /** The live state (same layout as data.json); read it under a lock on this server. */
    public JSONObject data() {
        return data;
    }

    // ---------------------------------------------------------------- HTTP, HTTPS and admin

    private void startHttp() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(baseDir.resolve("keystore.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        admin = HttpServer.create(new InetSocketAddress(HOST, ADMIN_PORT), 0);
        for (HttpServer server : new HttpServer[]{https, http, admin}) {
            server.createContext("/", server == admin ? this::handleAdmin : this::handle);
            server.setExecutor(executor);
            server.start();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/mapi/")) {
                Map<String, String> params = params(exchange);
                log("{} {} {}", exchange.getRequestMethod(), path, params);
                Object reply;
                synchronized (this) {
                    reply = api(path.substring("/mapi/".length()), params);
                    reply = reply instanceof byte[] ? reply : JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
                }
                send(exchange, 200, contentType(path.endsWith("qrcode") ? ".png" : ".json"), (byte[]) reply);
                return;
            }
            Path cdn = baseDir.resolve("cdn");
            Path file = cdn.resolve(path.substring(1)).normalize();
            record("cdn", exchange.getRequestHeaders().getFirst("Host") + path);
            // a CDN name status-NNN.xyz answers with status NNN
            if (file.getFileName().toString().matches("status-\\d{3}\\..*")) {
                send(exchange, Integer.parseInt(file.getFileName().toString().substring(7, 10)), "text/plain", new byte[0]);
                return;
            }
            if (!file.startsWith(cdn) || !Files.isRegularFile(file)) {
                log("GET {} not found", path);
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, contentType(file.toString()), Files.readAllBytes(file));
        } catch (Exception e) {
            log("{} failed: {}", path, e);
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleAdmin(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        Object reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/admin/bind":
                bind(p.get("deviceCode"), p.get("token"));
                reply = ok(null);
                break;
            case "/admin/emit":
                boolean sent = emit(p.get("to"), p.getOrDefault("event", "SEND"), p.get("type"), p.get("param"));
                reply = sent ? ok(null) : fail("屏幕未连接: " + p.get("to"));
                break;
            case "/admin/playlist":
                setPlaylist(p.get("token"), p.get("playlist"));
                reply = ok(null);
                break;
            case "/admin/received":
                reply = ok(received(p.get("kind")));
                break;
            case "/admin/state":
                synchronized (this) {
                    JSONObject state = (JSONObject) data.clone();
                    state.put("connectedScreens", clients.keySet());
                    reply = ok(state);
                }
                break;
            default:
                reply = fail("unknown admin call; use bind, emit, playlist, received, state");
        }
        send(exchange, 200, contentType(".json"),
                JSON.toJSONString(reply, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- the API under /mapi

    private synchronized Object api(String name, Map<String, String> p) throws Exception {
        String token = token(p.get("authToken"));
        switch (name) {
            case "client/initV2": {
                // registers the screen: its unique device code, kept per deviceId (the mac)
                String deviceId = p.get("deviceId");
                if (deviceId == null || deviceId.isEmpty()) {
                    return fail("缺少设备标识 deviceId");
                }
                JSONObject devices = data.getJSONObject("devices");
                if (!devices.containsKey(deviceId)) {
                    devices.put(deviceId, deviceCode(deviceId));
                    save();
                }
                record("register", p);
                JSONObject reply = new JSONObject(new LinkedHashMap<String, Object>());
                reply.put("deviceUniqueId", devices.getString(deviceId));
                reply.put("hasNewVersion", false);
                return ok(reply);
            }
            case "client/login":
                return accounts().containsKey(p.get("authToken")) ? ok(p.get("authToken")) : fail("登录令牌无效");
            case "client/loginByHwCode": {
                String bound = bindings().getString(p.get("hwCode"));
                return bound != null ? ok(bound) : fail("硬件码未绑定");
            }
            case "client/getScreenProgramsEncrypt":
                return token != null ? ok(encrypt(JSON.toJSONString(playlist(token)))) : fail("登录令牌无效");
            case "client/unbindByToken":
                bindings().values().removeIf(p.get("authToken")::equals);
                save();
                record("unbind", p);
                return ok(null);
            case "client/updateResolution":
                record("resolution", p);
                return ok(null);
            case "client/getScreenInfoFromClient":
                return token != null ? ok(account(token).getJSONObject("screenInfo")) : fail("登录令牌无效");
            case "client/clientUpdateScreenPlayConfig": {
                if (token == null) {
                    return fail("登录令牌无效");
                }
                JSONObject playlists = data.getJSONObject("playlists");
                if (!playlists.containsKey(token)) {
                    playlists.put(token, JSON.parseObject(JSON.toJSONString(playlist(token))));
                }
                JSONObject playlist = playlists.getJSONObject(token);
                if (!playlist.containsKey("playConfig")) {
                    playlist.put("playConfig", new JSONObject());
                }
                playlist.getJSONObject("playConfig").put(p.get("configName"), Integer.valueOf(p.get("value")));
                save();
                record("playConfig", p);
                return ok(null);
            }
            case "client/checkQrCodeBindState": {
                String bound = bindings().getString(p.get("deviceCode"));
                return bound != null ? ok(bound) : fail("设备未绑定");
            }
            case "client/bindByShowCode": {
                String bound = data.getJSONObject("showCodes").getString(p.get("showCode"));
                if (bound == null) {
                    return fail("展示码无效");
                }
                bindings().put(p.get("deviceId"), bound);
                save();
                return ok(bound);
            }
            case "client/qrcode":
                return qrPng(BIND_URL + "?deviceCode=" + p.get("deviceCode"));
            case "channel/qrcode": {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> entry : p.entrySet()) {
                    query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append('=').append(entry.getValue());
                }
                return qrPng(BIND_URL + query);
            }
            case "article/list": {
                List<Object> records = new ArrayList<>();
                for (Object article : data.getJSONArray("articles")) {
                    if (p.get("groupName") == null || p.get("groupName").equals(((JSONObject) article).getString("groupName"))) {
                        records.add(article);
                    }
                }
                int pageNum = Integer.parseInt(p.getOrDefault("pageNum", "1"));
                int pageSize = Integer.parseInt(p.getOrDefault("pageSize", "10"));
                int from = Math.min(records.size(), (pageNum - 1) * pageSize);
                JSONObject page = new JSONObject(new LinkedHashMap<String, Object>());
                page.put("records", new JSONArray(records.subList(from, Math.min(records.size(), from + pageSize))));
                page.put("total", records.size());
                page.put("current", pageNum);
                page.put("size", pageSize);
                return ok(page);
            }
            case "article/read":
                for (Object article : data.getJSONArray("articles")) {
                    if (((JSONObject) article).getString("id").equals(p.get("id"))) {
                        return ok(article);
                    }
                }
                return fail("文章不存在");
            case "ops/appCrash":
                record("appCrash", p);
                return ok(null);
            case "syncplay/getMasterHost": {
                String host = token != null ? data.getJSONObject("syncGroups").getString(syncGroup(token)) : null;
                return host != null && !host.isEmpty() ? ok(host) : fail("主屏尚未上线");
            }
            case "syncplay/updateHost":
                if (token == null || syncGroup(token) == null) {
                    return fail("屏幕不在联屏分组中");
                }
                data.getJSONObject("syncGroups").put(syncGroup(token), p.get("host"));
                save();
                record("masterHost", p);
                return ok(null);
            default:
                return fail("未知接口 " + name);
        }
    }

    private JSONObject accounts() {
        return data.getJSONObject("accounts");
    }

    private JSONObject bindings() {
        return data.getJSONObject("bindings");
    }

    /** The account of a token, created with a default screen info when new. */
    private JSONObject account(String token) {
        if (!accounts().containsKey(token)) {
            JSONObject screenInfo = new JSONObject();
            screenInfo.put("playDirection", 1);
            screenInfo.put("screenTitle", "屏幕 " + token);
            JSONObject account = new JSONObject();
            account.put("name", token);
            account.put("screenInfo", screenInfo);
            accounts().put(token, account);
        }
        return accounts().getJSONObject(token);
    }

    /** A token, or a bound device or hardware code standing for its token (Touping logs in by code); else null. */
    private String token(String tokenOrCode) {
        if (tokenOrCode == null) {
            return null;
        }
        return accounts().containsKey(tokenOrCode) ? tokenOrCode : bindings().getString(tokenOrCode);
    }

    private JSONObject playlist(String token) {
        JSONObject playlists = data.getJSONObject("playlists");
        return playlists.containsKey(token) ? playlists.getJSONObject(token) : playlists.getJSONObject("default");
    }

    private String syncGroup(String token) {
        JSONObject syncPlayInfo = playlist(token).getJSONObject("syncPlayInfo");
        return syncPlayInfo == null ? null : syncPlayInfo.getString("groupId");
    }

    private static JSONObject ok(Object params) {
        JSONObject reply = new JSONObject(new LinkedHashMap<String, Object>());
        reply.put("code", 1);
        reply.put("msg", "success");
        reply.put("params", params);
        return reply;
    }

    private static JSONObject fail(String msg) {
        JSONObject reply = new JSONObject(new LinkedHashMap<String, Object>());
        reply.put("code", 0);
        reply.put("msg", msg);
        return reply;
    }

    private void record(String kind, Object content) {
        JSONObject entry = new JSONObject(new LinkedHashMap<String, Object>());
        entry.put("kind", kind);
        entry.put("time", System.currentTimeMillis());
        entry.put("data", content);
        received.add(entry);
    }

    private synchronized void save() {
        try {
            Files.write(dataFile, JSON.toJSONString(data, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log("save {} failed: {}", dataFile, e);
        }
    }

    /** ABC123XYZ9-like: three letters, three digits, four letters or digits, stable per deviceId. */
    private static String deviceCode(String deviceId) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8));
        String alnum = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            int v = hash[i] & 0xff;
            code.append(i < 3 ? (char) ('A' + v % 26) : i < 6 ? (char) ('0' + v % 10) : alnum.charAt(v % alnum.length()));
        }
        return code.toString();
    }

    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(AES_IV.getBytes(StandardCharsets.US_ASCII)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] qrPng(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Query parameters and form-encoded body fields together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            decodeForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void decodeForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String contentType(String name) {
        String[][] types = {{".png", "image/png"}, {".jpg", "image/jpeg"}, {".mp4", "video/mp4"},
                {".mp3", "audio/mpeg"}, {".html", "text/html;charset=utf-8"}, {".json", "application/json;charset=utf-8"}};
        for (String[] type : types) {
            if (name.endsWith(type[0])) {
                return type[1];
            }
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- Socket.IO

    private void startSocketIO() throws IOException {
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(SOCKETIO_PORT);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(Files.newInputStream(baseDir.resolve("keystore.p12")));
        config.setKeyStorePassword(PASSWORD);
        config.getSocketConfig().setReuseAddress(true);
        // the WebSocket upgrade waits for the open poll to end; should the noop that ends it be
        // missed, the next ping ends it, and the default 25 s would outlast the tests' waits
        config.setPingInterval(2000);
        socketIO = new SocketIOServer(config);
        socketIO.addConnectListener(client -> {
            for (String key : new String[]{"loginToken", "deviceCode"}) {
                String value = client.getHandshakeData().getSingleUrlParam(key);
                if (value != null) {
                    clients.put(value, client);
                    record("connect", key + "=" + value);
                    log("socket.io connect {}={}", key, value);
                }
            }
        });
        socketIO.addDisconnectListener(client -> clients.values().removeIf(client::equals));
        for (final String event : SCREEN_EVENTS) {
            socketIO.addEventListener(event, Object.class, (client, content, ack) -> {
                log("socket.io {}: {}", event, content);
                String text = String.valueOf(content);
                record(event, text.startsWith("{") ? JSON.parseObject(text) : content);
            });
        }
        socketIO.start();
    }

    // ---------------------------------------------------------------- NTP

    private void startNtp() throws IOException {
        ntpSocket = new DatagramSocket(new InetSocketAddress(HOST, NTP_PORT));
        Thread thread = new Thread(() -> {
            while (!ntpSocket.isClosed()) {
                try {
                    // Only 48 bytes are read, so a request that carries NTP extension fields or a
                    // MAC is cut to its 48-byte header in this stub, where an RFC 5905 server
                    // would take the whole packet.
                    DatagramPacket in = new DatagramPacket(new byte[48], 48);
                    ntpSocket.receive(in);
                    // the clock served is this machine's, ahead by adplaystub.ntpOffsetMillis (tests set it)
                    long shift = Long.getLong("adplaystub.ntpOffsetMillis", 0L);
                    TimeStamp receiveTime = new TimeStamp(new java.util.Date(System.currentTimeMillis() + shift));
                    // a busy server holds the request before it answers (adplaystub.ntpHoldMillis; tests set it)
                    Thread.sleep(Long.getLong("adplaystub.ntpHoldMillis", 0L));
                    // The request is read only for its transmit timestamp, and its mode and
                    // version are never checked. Any datagram on the port therefore gets a version
                    // 3, server-mode reply, whereas an RFC 5905 server answers in server mode only
                    // to client-mode requests.
                    NtpV3Impl request = new NtpV3Impl();
                    request.setDatagramPacket(in);
                    NtpV3Impl reply = new NtpV3Impl();
                    // The leap indicator is fixed at no warning in this stub, while an NTP server
                    // sets it ahead of a leap second.
                    reply.setLeapIndicator(NtpV3Packet.LI_NO_WARNING);
                    reply.setVersion(NtpV3Packet.VERSION_3);
                    reply.setMode(NtpV3Packet.MODE_SERVER);
                    reply.setStratum(1);
                    reply.setPrecision(-20);
                    reply.setReferenceId(0x4C4F434C); // "LOCL"
                    // NTP's reference timestamp is the time the server's clock was last set or
                    // corrected. This stub fills it with the shifted receive time, so it always
                    // equals the receive timestamp of the same reply.
                    reply.setReferenceTime(receiveTime);
                    reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                    reply.setReceiveTimeStamp(receiveTime);
                    reply.setTransmitTime(new TimeStamp(new java.util.Date(System.currentTimeMillis() + shift)));
                    // Root delay, root dispersion and poll are never set here, unlike on a
                    // synchronized NTP server, which reports its distance from the reference
                    // source in those fields.
                    DatagramPacket out = reply.getDatagramPacket();
                    out.setSocketAddress(in.getSocketAddress());
                    ntpSocket.send(out);
                } catch (IOException | InterruptedException e) {
                    if (!ntpSocket.isClosed()) {
                        log("ntp failed: {}", e);
                    }
                }
            }
        }, "stub-ntp");
        thread.setDaemon(true);
        thread.start();
    }

    // the stand-in runs outside the app (also in a plain JVM), so it prints instead of LogUtil
    private static void log(String format, Object... args) {
        StringBuilder line = new StringBuilder("[" + TAG + "] ");
        int last = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", last);
            line.append(format, last, at).append(arg);
            last = at + 2;
        }
        System.out.println(line.append(format.substring(last)));
    }
}
