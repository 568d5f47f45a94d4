// Stands in for the VPN provider's API server and its file host (the api_urls JSON file),
// which cannot be had here. It listens on 127.0.0.1 only and answers
// the SDK's endpoints from data.json beside it and the inventory file that data.json names.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.lorrovia.sdk.android.data.AtomApi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Paths are the values of data.json's "api_urls" (the same keys as the SDK's ApiUrls); the fixed
 * files lie under its "files" path. Every answer is an envelope
 * {"header":{"response_code","message"},"body"}; response_code 1 is success. Every endpoint but the
 * token one and the files needs a live token in the SDK's AtomApi.TOKEN_HEADER.
 * Run: java -cp classes:gson.jar apiserver.ApiServer [port] [data file].
 */
public class ApiServer {

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonObject data;
    private final JsonObject urls;
    private final String files;
    private final JsonObject inventory;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();

    public ApiServer(File dataFile, int port) throws IOException {
        data = JsonParser.parseString(read(dataFile)).getAsJsonObject();
        urls = data.getAsJsonObject("api_urls");
        files = data.get("files").getAsString();
        inventory = JsonParser.parseString(read(new File(dataFile.getAbsoluteFile().getParentFile(), data.get("inventory").getAsString())))
                .getAsJsonObject().getAsJsonObject("body");
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("uuid").getAsString(), user.getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(new File(args.length > 1 ? args[1] : "stubs/apiserver/data.json"),
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println(server.baseUrl());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.startsWith(files)) {
                file(exchange, path.substring(files.length()));
                return;
            }
            String key = endpoint(path);
            JsonObject in = params(exchange);
            if (key == null) {
                send(exchange, 404, "{}");
            } else if (key.equals("authAccessToken")) {
                send(exchange, 200, token(in).toString());
            } else if (!live(exchange.getRequestHeaders().getFirst(AtomApi.TOKEN_HEADER))) {
                send(exchange, 200, envelope(10003, "Invalid or expired access token", null).toString());
            } else {
                String suffix = path.substring(Math.min(path.length(), urls.get(key).getAsString().length() + 1));
                String client = exchange.getRemoteAddress().getAddress().getHostAddress();
                send(exchange, 200, answer(key, suffix, in, client).toString());
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{}");
        }
    }

    private JsonObject answer(String key, String suffix, JsonObject in, String client) {
        String resellerId = data.getAsJsonObject("reseller").get("id").getAsString();
        switch (key) {
            case "inventory_getCountries": return section("countries");
            case "inventory_getCities": return section("cities");
            case "inventory_getChannels": return section("channels");
            case "inventory_getProtocols": return section("protocols");
            case "inventory_getConfiguration": return section("ovpn_configuration");
            case "inventory_getAcknowledgementServer": return section("acknowledgement_servers");
            case "inventory_getResellerMixpanelEvent": return section("mixpanel_event");
            case "inventory_getAllDatacenters":
                return suffix.equals(resellerId) ? section("data_centers") : envelope(10008, "Unknown reseller", null);
            case "inventory_getSmartConnect":
                return resellerId.equals(str(in, "iResellerId")) ? section("smart_connect") : envelope(10008, "Unknown reseller", null);
            case "vam_generate": return generateUser(str(in, "uuid"));
            case "ca_getLastConnectionDetails": return lastConnection(str(in, "sUsername"));
            case "inventoryValidateDedicatedIp": return verifyHost(str(in, "sHost"), str(in, "sProtocolSlug"));
            case "ipmanagement_getIPlocation": return location(client, false);
            case "ipmanagement_ip2location": return location(client, true);
            case "speedtest_getServers": return servers(in);
            default: return envelope(10004, "Not served: " + key, null);
        }
    }

    /** Issues a token for the reseller's secret key, or for a refresh token issued before. */
    private JsonObject token(JsonObject in) {
        JsonObject reseller = data.getAsJsonObject("reseller");
        String grant = str(in, "grantType");
        if (!reseller.get("secret_key").getAsString().equals(str(in, "secretKey"))) {
            return envelope(10001, "Invalid secret key", null);
        }
        if (!"secret".equals(grant) && !("refresh".equals(grant) && refreshTokens.remove(str(in, "refreshToken")))) {
            return envelope(10002, "Invalid grant type or refresh token", null);
        }
        JsonObject body = new JsonObject();
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        int expiry = reseller.get("expiry").getAsInt();
        tokens.put(accessToken, System.currentTimeMillis() + expiry * 1000L);
        refreshTokens.add(refreshToken);
        body.addProperty("accessToken", accessToken);
        body.addProperty("refreshToken", refreshToken);
        body.addProperty("expiry", expiry);
        body.addProperty("resellerId", reseller.get("id").getAsString());
        body.addProperty("resellerUid", reseller.get("uid").getAsString());
        return envelope(1, "OK", body);
    }

    private boolean live(String token) {
        Long until = token == null ? null : tokens.get(token);
        return until != null && until > System.currentTimeMillis();
    }

    private JsonObject section(String name) {
        JsonObject body = new JsonObject();
        if (inventory.has(name)) {
            body.add(name, inventory.get(name));
        }
        return envelope(1, "OK", body);
    }

    /** Keeps one generated username and password per UUID. */
    private JsonObject generateUser(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return envelope(10005, "uuid is required", null);
        }
        JsonObject user = users.computeIfAbsent(uuid, u -> {
            JsonObject created = new JsonObject();
            created.addProperty("uuid", u);
            created.addProperty("vpn_username", "vpn" + UUID.randomUUID().toString().substring(0, 8));
            created.addProperty("vpn_password", UUID.randomUUID().toString().substring(0, 12));
            return created;
        });
        JsonObject body = new JsonObject();
        body.add("vpn_username", user.get("vpn_username"));
        body.add("vpn_password", user.get("vpn_password"));
        return envelope(1, "OK", body);
    }

    private JsonObject lastConnection(String username) {
        for (JsonObject user : users.values()) {
            if (user.get("vpn_username").getAsString().equals(username) && user.has("last_connection")) {
                return envelope(1, "OK", user.getAsJsonObject("last_connection"));
            }
        }
        return envelope(10006, "No connection found for user", null);
    }

    /** A known dedicated host gets the inventory's configurations (of its protocol, if one is given). */
    private JsonObject verifyHost(String host, String protocol) {
        if (host == null || !data.getAsJsonArray("dedicated_hosts").contains(new JsonPrimitive(host))) {
            return envelope(70301, "Host not found", null);
        }
        JsonArray configurations = new JsonArray();
        for (JsonElement version : array(inventory, "ovpn_configuration")) {
            for (JsonElement entry : version.getAsJsonObject().getAsJsonArray("protocols")) {
                if (protocol == null || protocol.equalsIgnoreCase(str(entry.getAsJsonObject(), "protocol"))) {
                    JsonObject configuration = new JsonObject();
                    configuration.add("configuration_version", version.getAsJsonObject().get("configuration_version"));
                    configuration.add("configuration", entry.getAsJsonObject().get("configuration"));
                    configurations.add(configuration);
                }
            }
        }
        JsonObject body = new JsonObject();
        body.add("configurations", configurations);
        return envelope(1, "OK", body);
    }

    /** The client's address with the country and city data.json places it in. */
    private JsonObject location(String client, boolean flat) {
        JsonObject place = data.getAsJsonObject("ip_location");
        JsonObject country = find("countries", "country", str(place, "country"));
        JsonObject city = find("cities", "id", str(place, "city"));
        if (country == null || city == null) {
            return envelope(10007, "Location unknown", null);
        }
        JsonObject body = new JsonObject();
        if (flat) {
            body.addProperty("ip", client);
            body.addProperty("city", str(city, "name"));
            body.addProperty("country", str(country, "name"));
            body.addProperty("iso2", str(country, "iso_code"));
            body.addProperty("latitude", str(country, "latitude"));
            body.addProperty("longitude", str(country, "longitude"));
        } else {
            JsonObject ip = new JsonObject();
            ip.addProperty("client_ip", client);
            body.add("ip", ip);
            body.add("country", country);
            body.add("city", city);
        }
        return envelope(1, "OK", body);
    }

    /**
     * Servers of the requested city, country or channel (a PSK stands for a request in data.json)
     * for each requested protocol, else its recommended one; the first protocol's servers are
     * "DC", the fallbacks' "FO". Codes: 1030 PSK, 1005 country, 1006 city, 1008 channel,
     * 1009 protocol unknown.
     */
    private JsonObject servers(JsonObject in) {
        String psk = str(in, "sPsk");
        if (psk != null) {
            JsonObject request = data.getAsJsonObject("psk").getAsJsonObject(psk);
            if (request == null) {
                return envelope(1030, "Invalid PSK", null);
            }
            request.entrySet().forEach(e -> in.add(e.getKey(), e.getValue()));
        }
        JsonObject source;
        if (str(in, "iCityId") != null) {
            source = find("cities", "id", str(in, "iCityId"));
            if (source == null) return envelope(1006, "City not found", null);
        } else if (str(in, "sCountrySlug") != null) {
            source = find("countries", "country", str(in, "sCountrySlug"));
            if (source == null) return envelope(1005, "Country not found", null);
        } else {
            source = find("channels", "id", str(in, "iChannelId"));
            if (source == null) return envelope(1008, "Channel not found", null);
        }
        JsonArray slugs = new JsonArray();
        for (int i = 1; i <= 3; i++) {
            String slug = str(in, "sProtocolSlug" + i);
            if (slug != null && !slug.isEmpty() && !slug.equals("null")) slugs.add(slug);
        }
        if (slugs.size() == 0 && str(source, "recommended_protocol") != null) {
            slugs.add(str(source, "recommended_protocol"));
        }
        JsonObject filter = in.has("sServerFilter") ? in.getAsJsonObject("sServerFilter") : null;
        JsonArray acknowledgement = array(inventory, "acknowledgement_servers");
        JsonArray servers = new JsonArray();
        for (int i = 0; i < slugs.size(); i++) {
            String slug = slugs.get(i).getAsString();
            JsonObject protocol = find("protocols", "protocol", slug);
            if (protocol == null) {
                return envelope(1009, "Protocol not found", null);
            }
            for (JsonElement mapping : array(source, "protocols")) {
                if (!slug.equalsIgnoreCase(str(mapping.getAsJsonObject(), "protocol"))) continue;
                for (JsonElement dnsEntry : array(mapping.getAsJsonObject(), "dns")) {
                    JsonObject dns = dnsEntry.getAsJsonObject();
                    boolean matches = filter != null && str(dns, "name").equals(str(filter, "nasidentifier"));
                    if (filter != null && matches != "include".equals(str(filter, "type"))) continue;
                    int port = dns.has("port_number") ? dns.get("port_number").getAsInt() : 0;
                    JsonObject server = new JsonObject();
                    server.addProperty("host", str(dns, "name"));
                    server.addProperty("protocol", slug);
                    server.addProperty("port_number", "" + (port > 0 ? port : protocol.get("port_number").getAsInt()));
                    server.addProperty("is_multiport", "1".equals(str(in, "iMultiPort")) && "1".equals(str(protocol, "is_multiport")) ? 1 : 0);
                    server.addProperty("speed_test_method", i == 0 ? "DC" : "FO");
                    server.addProperty("server_type", data.get("server_type").getAsString());
                    server.addProperty("configuration_version", str(dns, "configuration_version"));
                    server.addProperty("configuration", configuration(str(dns, "configuration_version"), slug));
                    server.addProperty("acknowledgement_server", dns.has("acknowledgement_server") || acknowledgement.size() == 0
                            ? str(dns, "acknowledgement_server") : str(acknowledgement.get(0).getAsJsonObject(), "dns"));
                    server.addProperty("nas_identifier", str(dns, "name"));
                    server.addProperty("filter_success", filter != null);
                    servers.add(server);
                }
            }
        }
        JsonObject body = new JsonObject();
        body.add("servers", servers);
        return envelope(1, "OK", body);
    }

    private String configuration(String version, String protocol) {
        for (JsonElement entry : array(inventory, "ovpn_configuration")) {
            if (entry.getAsJsonObject().get("configuration_version").getAsString().equalsIgnoreCase(version)) {
                JsonObject match = null;
                for (JsonElement p : array(entry.getAsJsonObject(), "protocols")) {
                    if (protocol.equals(str(p.getAsJsonObject(), "protocol"))) match = p.getAsJsonObject();
                }
                if (match != null) return str(match, "configuration");
            }
        }
        return null;
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        if (name.equals("api_urls.json")) {
            send(exchange, 200, envelope(1, "OK", JsonParser.parseString(urls.toString().replace("{base}", baseUrl()))).toString());
        } else {
            send(exchange, 404, "{}");
        }
    }

    private String endpoint(String path) {
        for (Map.Entry<String, JsonElement> entry : urls.entrySet()) {
            String value = entry.getValue().getAsString();
            if (!value.isEmpty() && !value.contains("{base}") && (path.equals(value) || path.startsWith(value + "/"))) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Query, form and JSON body fields of the request in one object. */
    private static JsonObject params(HttpExchange exchange) throws IOException {
        JsonObject in = new JsonObject();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        form(in, exchange.getRequestURI().getRawQuery());
        if (type != null && type.startsWith("application/json")) {
            JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e -> in.add(e.getKey(), e.getValue()));
        } else {
            form(in, body);
        }
        return in;
    }

    private static void form(JsonObject in, String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            in.addProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private JsonObject find(String section, String key, String value) {
        for (JsonElement entry : array(inventory, section)) {
            if (value != null && value.equals(str(entry.getAsJsonObject(), key))) return entry.getAsJsonObject();
        }
        return null;
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static JsonObject envelope(int code, String message, JsonElement body) {
        JsonObject header = new JsonObject();
        header.addProperty("response_code", code);
        header.addProperty("message", message);
        JsonObject envelope = new JsonObject();
        envelope.add("header", header);
        envelope.add("body", body);
        return envelope;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
