// Stands in for the app's server (https://api.citytour.example/v1/, services/Api.java), which
// cannot be reached here. Tests start it in-process with StubApiServer.start(0) (0 takes a free
// port) and point the app at it with the JVM settings https.proxyHost=127.0.0.1 and
// https.proxyPort=getPort(): that port takes the CONNECT of each request and tunnels it to the
// server's HTTPS port, whose key and self-signed certificate for api.citytour.example are
// stubs/data/api.p12 (clients trust it through getSslContext()).
// It answers Api.java's JSON-RPC methods from its own store: the data bundle and the image for
// every image path come from stubs/data (bundle.json, placeholder.png), read relative to the
// working directory; users, tokens, devices and orders are kept while it runs.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubApiServer {

    private static final File DATA_DIR = new File("stubs", "data");
    private static final char[] KEY_PASSWORD = "stubpass".toCharArray(); // of api.p12, a key for tests only

    // Order statuses as model/Order names them
    private static final int ORDER_FAILED = 0;
    private static final int ORDER_COMPLETED = 1;
    private static final int ORDER_INITIALIZED = 4;

    // Package statuses as model/Packages and views/PackageView use them
    private static final int NOT_ACTIVATED = 0;
    private static final int ACTIVATED = 1;
    private static final int ACTIVATION_EXPIRED = 2;
    private static final int PACKAGE_EXPIRED = 3;
    private static final int USER_DELETED = 4;

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final SSLContext ssl;
    private final JSONObject bundle;
    private final byte[] image;
    private final Map<Long, JSONObject> places = new HashMap<>();
    private final Map<Long, JSONObject> packages = new HashMap<>();

    private final Map<String, Account> users = new HashMap<>(); // by e-mail in lower case
    private final Map<String, Account> devices = new HashMap<>(); // by device id
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();

    /** A user (email set) or an anonymous device (deviceId set). */
    private static class Account {
        String email;
        String password; // SHA-1 hex as the app sends it; null for Facebook and Google users
        String firstName = "";
        String lastName = "";
        String phoneNo = "";
        String birthDate = "";
        int gender;
        String deviceId;
        String deviceToken;
    }

    /** One package bought by one account. */
    private static class Order {
        long id;
        Account owner;
        long packageId;
        long requestId;
        int status = ORDER_INITIALIZED;
        String date;
        int packageStatus = NOT_ACTIVATED;
        String activationDate = "";
    }

    /** An error answer with one of the codes Api.java names. */
    private static class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static StubApiServer start(int port) throws IOException {
        StubApiServer stub = new StubApiServer(port);
        stub.server.start();
        Thread proxy = new Thread(stub::accept, "StubApiServer proxy");
        proxy.setDaemon(true);
        proxy.start();
        return stub;
    }

    private StubApiServer(int port) throws IOException {
        image = Files.readAllBytes(new File(DATA_DIR, "placeholder.png").toPath());
        try {
            bundle = new JSONObject(new String(
                    Files.readAllBytes(new File(DATA_DIR, "bundle.json").toPath()), StandardCharsets.UTF_8));
            index(bundle.getJSONArray("objects"), places);
            index(bundle.getJSONArray("packages"), packages);
        } catch (JSONException e) {
            throw new IOException("Bad bundle.json", e);
        }
        ssl = sslContext();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
    }

    /** The server's key and certificate from api.p12, which trusts that certificate too. */
    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(new File(DATA_DIR, "api.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEY_PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Bad api.p12", e);
        }
    }

    private static void index(JSONArray array, Map<Long, JSONObject> byId) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            byId.put(array.getJSONObject(i).getLong("id"), array.getJSONObject(i));
        }
    }

    /** The proxy's port. */
    public int getPort() {
        return proxy.getLocalPort();
    }

    /** A TLS context that trusts this server's certificate, for its clients. */
    public SSLContext getSslContext() {
        return ssl;
    }

    private void accept() {
        while (true) {
            try {
                Socket client = proxy.accept();
                Thread tunnel = new Thread(() -> tunnel(client));
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Takes a CONNECT and then carries the bytes both ways to the HTTPS port; serves no plain HTTP. */
    private void tunnel(Socket client) {
        try (Socket app = client; Socket https = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = app.getInputStream();
            OutputStream out = app.getOutputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            // Unlike a CONNECT proxy as HTTP defines it, which connects to the host and port named
            // after CONNECT, this one never reads that target. The socket opened above always goes
            // to this server's own HTTPS port, so this stub answers every HTTPS host the app
            // reaches through the proxy.
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread upstream = new Thread(() -> {
                try {
                    in.transferTo(https.getOutputStream());
                    https.shutdownOutput();
                } catch (IOException closed) {
                    // the other direction has ended the tunnel
                }
            });
            upstream.setDaemon(true);
            upstream.start();
            https.getInputStream().transferTo(out);
        } catch (IOException closed) {
            // the app or the server has closed its side
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only the path counts.
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") && (path.equals("/v1/") || path.equals("/v1"))) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, 200, "application/json; charset=utf-8", answer(body).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.startsWith("/images/")) {
            send(exchange, 200, "image/png", image);
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * {"method", "params"} in, {"result": ...} or {"error": {"code", "message"}} out.
     */
    private String answer(String body) {
        String method = "";
        try {
            try {
                JSONObject request = new JSONObject(body);
                method = request.optString("method");
                JSONObject params = request.optJSONObject("params");
                JSONObject result = call(method, params != null ? params : new JSONObject());
                System.out.println("StubApiServer: " + method);
                return "{\"result\": " + result + "}";
            } catch (JSONException e) {
                throw new Refusal("BAD_PARAMS", e.getMessage());
            }
        } catch (Refusal r) {
            System.out.println("StubApiServer: " + method + " refused: " + r.code);
            return "{\"error\": {\"code\": " + JSONObject.quote(r.code)
                    + ", \"message\": " + JSONObject.quote(r.getMessage()) + "}}";
        }
    }

    private JSONObject call(String method, JSONObject p) throws Refusal, JSONException {
        switch (method) {
            case "get-data-bundle":
                return bundle;
            case "register-user":
                return registerUser(p);
            case "create_user":
                return createUser(p);
            case "login-user":
                return loginUser(p);
            case "update-user":
                return updateUser(p);
            case "login-external-user":
                return loginExternalUser(p);
            case "logout-user":
                return logoutUser(p);
            case "reset-password":
                return resetPassword(p);
            case "create-order":
                return createOrder(p);
            case "update-order-status":
                return updateOrderStatus(p);
            case "get-my-purchase-list":
                return purchaseList(p);
            default:
                throw new Refusal("BAD_PARAMS", "Unknown method: " + method);
        }
    }

    // ---- accounts

    private JSONObject registerUser(JSONObject p) throws Refusal, JSONException {
        String deviceId = required(p, "device_id", "BAD_PARAMS");
        Account device = devices.get(deviceId);
        if (device == null) {
            device = new Account();
            device.deviceId = deviceId;
            device.deviceToken = UUID.randomUUID().toString().replace("-", "");
            devices.put(deviceId, device);
        }
        // One token per device, valid again after a logout
        tokens.put(device.deviceToken, device);
        return accountJson(device, device.deviceToken);
    }

    private JSONObject createUser(JSONObject p) throws Refusal, JSONException {
        String email = email(p);
        if (users.containsKey(key(email))) {
            throw new Refusal("USER_EXISTS", "A user with this e-mail exists");
        }
        String password = p.optString("password", "");
        if (password.isEmpty()) {
            throw new Refusal("BAD_PASSWORD", "No password");
        }
        Account user = new Account();
        setProfile(user, p);
        user.email = email;
        user.password = password;
        users.put(key(email), user);
        return accountJson(user, newToken(user));
    }

    private JSONObject loginUser(JSONObject p) throws Refusal, JSONException {
        String email = email(p);
        String password = p.optString("password", "");
        if (password.isEmpty()) {
            throw new Refusal("BAD_PASSWORD", "No password");
        }
        Account user = users.get(key(email));
        if (user == null || user.password == null || !user.password.equalsIgnoreCase(password)) {
            throw new Refusal("AUTHENTIFICATION_FAILED", "Wrong e-mail or password");
        }
        return accountJson(user, newToken(user));
    }

    /**
     * The profile of the token's user; without a password the old one stays.
     */
    private JSONObject updateUser(JSONObject p) throws Refusal, JSONException {
        Account user = tokenAccount(p);
        if (user.email == null) {
            throw new Refusal("BAD_TOKEN", "Not a user's token");
        }
        String email = email(p);
        Account other = users.get(key(email));
        if (other != null && other != user) {
            throw new Refusal("USER_EXISTS", "A user with this e-mail exists");
        }
        String password = p.optString("password", "");
        setProfile(user, p);
        if (!password.isEmpty()) {
            user.password = password;
        }
        users.remove(key(user.email));
        user.email = email;
        users.put(key(email), user);
        return accountJson(user, p.optString("token"));
    }

    /**
     * Finds or makes the user with the e-mail Facebook (auth_type 1) or Google (2) gave. Their
     * token cannot be checked here, only that there is one.
     */
    private JSONObject loginExternalUser(JSONObject p) throws Refusal, JSONException {
        required(p, "token", "TOKEN_IS_EMPTY");
        String email = email(p);
        int authType = p.optInt("auth_type");
        if (authType != 1 && authType != 2) {
            throw new Refusal("BAD_PARAMS", "Unknown auth_type: " + authType);
        }
        Account user = users.get(key(email));
        if (user == null) {
            user = new Account();
            user.email = email;
            users.put(key(email), user);
        }
        return accountJson(user, newToken(user));
    }

    private JSONObject logoutUser(JSONObject p) throws Refusal, JSONException {
        Account account = tokenAccount(p);
        tokens.remove(p.optString("token"));
        return accountJson(account, "");
    }

    private JSONObject resetPassword(JSONObject p) throws Refusal, JSONException {
        String email = email(p);
        if (!users.containsKey(key(email))) {
            throw new Refusal("BAD_EMAIL", "No user with this e-mail");
        }
        return new JSONObject().put("email", email);
    }

    private void setProfile(Account user, JSONObject p) throws Refusal {
        String firstName = required(p, "first_name", "BAD_FIRST_NAME");
        String lastName = required(p, "last_name", "BAD_LAST_NAME");
        String phoneNo = required(p, "phone_no", "BAD_PHONE_NO");
        String birthDate = required(p, "birth_date", "BAD_AGE");
        int gender = p.optInt("gender", -1);
        // 1 male, 2 female, 0 not given (ProfileActivity.getGender)
        if (gender < 0 || gender > 2) {
            throw new Refusal("BAD_GENDER", "Unknown gender: " + gender);
        }
        user.firstName = firstName;
        user.lastName = lastName;
        user.phoneNo = phoneNo;
        user.birthDate = birthDate;
        user.gender = gender;
    }

    private JSONObject accountJson(Account account, String token) throws JSONException {
        JSONObject json = new JSONObject().put("token", token);
        if (account.email == null) {
            // as a server answers for an account without e-mail; the app reads it as "null"
            return json.put("device_id", account.deviceId).put("email", JSONObject.NULL);
        }
        return json.put("email", account.email)
                .put("first_name", account.firstName)
                .put("last_name", account.lastName)
                .put("phone_no", account.phoneNo)
                .put("birth_date", account.birthDate)
                .put("gender", account.gender);
    }

    private String newToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    private Account tokenAccount(JSONObject p) throws Refusal {
        Account account = tokens.get(required(p, "token", "TOKEN_IS_EMPTY"));
        if (account == null) {
            throw new Refusal("BAD_TOKEN", "Unknown token");
        }
        return account;
    }

    private static String required(JSONObject p, String name, String code) throws Refusal {
        String value = p.optString(name, "");
        if (value.isEmpty()) {
            throw new Refusal(code, "No " + name);
        }
        return value;
    }

    private static String email(JSONObject p) throws Refusal {
        String email = required(p, "email", "BAD_EMAIL");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal("BAD_EMAIL", "Not an e-mail: " + email);
        }
        return email;
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    // ---- orders

    private JSONObject createOrder(JSONObject p) throws Refusal, JSONException {
        Account owner = tokenAccount(p);
        long packageId = p.optLong("package_id");
        if (!packages.containsKey(packageId)) {
            throw new Refusal("BAD_PARAMS", "Unknown package: " + packageId);
        }
        long requestId = p.optLong("request_id");
        if (requestId <= 0 || orderByRequestId(requestId) != null) {
            throw new Refusal("BAD_REQUEST_ID", "Bad or used request id: " + requestId);
        }
        Order order = new Order();
        order.id = orders.size() + 1;
        order.owner = owner;
        order.packageId = packageId;
        order.requestId = requestId;
        order.date = format(new Date());
        orders.add(order);
        return orderJson(order);
    }

    /**
     * Ends the payment of the token's order with this request id: 1 completed, 0 failed.
     */
    private JSONObject updateOrderStatus(JSONObject p) throws Refusal, JSONException {
        Account owner = tokenAccount(p);
        Order order = orderByRequestId(p.optLong("request_id"));
        if (order == null || order.owner != owner || order.status != ORDER_INITIALIZED) {
            throw new Refusal("BAD_REQUEST_ID", "No open order with this request id");
        }
        int status = p.optInt("status", -1);
        if (status != ORDER_COMPLETED && status != ORDER_FAILED) {
            throw new Refusal("BAD_PARAMS", "Unknown status: " + status);
        }
        order.status = status;
        return orderJson(order);
    }

    /**
     * Takes the package statuses and activation dates the app sends in "orders" (activating and
     * deleting happen on the phone), then answers the account's paid and failed orders.
     */
    private JSONObject purchaseList(JSONObject p) throws Refusal, JSONException {
        Account owner = tokenAccount(p);
        JSONArray sent = p.optJSONArray("orders");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject sentOrder = sent.getJSONObject(i);
            Order order = orderById(sentOrder.optLong("id"));
            JSONArray sentPackages = sentOrder.optJSONArray("packages");
            if (order == null || order.owner != owner || sentPackages == null) {
                continue;
            }
            for (int j = 0; j < sentPackages.length(); j++) {
                JSONObject sentPackage = sentPackages.getJSONObject(j);
                int status = sentPackage.optInt("status", -1);
                if (sentPackage.optLong("id") == order.packageId && status >= NOT_ACTIVATED && status <= USER_DELETED) {
                    order.packageStatus = status;
                    order.activationDate = sentPackage.optString("activation_date", "");
                }
            }
        }
        JSONArray list = new JSONArray();
        for (Order order : orders) {
            if (order.owner == owner && order.status != ORDER_INITIALIZED) {
                list.put(orderJson(order));
            }
        }
        return new JSONObject().put("orders", list);
    }

    /**
     * The order as OrderGraph reads it: its package is the bundle's one with "status" and
     * "activation_date", and each coupon carries its place's title and logo.
     */
    private JSONObject orderJson(Order order) throws JSONException {
        JSONObject pack = new JSONObject(packages.get(order.packageId).toString());
        expire(order, pack);
        pack.put("status", order.packageStatus).put("activation_date", order.activationDate);
        JSONArray groups = pack.optJSONArray("object_group");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONArray discounts = groups.getJSONObject(i).optJSONArray("object_discounts");
            for (int j = 0; discounts != null && j < discounts.length(); j++) {
                JSONObject discount = discounts.getJSONObject(j);
                JSONObject place = places.get(discount.optLong("object_id"));
                if (place != null) {
                    discount.put("object_title", place.opt("title"))
                            .put("object_logo_image", place.optString("logo_image_url"));
                }
            }
        }
        return new JSONObject()
                .put("id", order.id)
                .put("date", order.date)
                .put("status", order.status)
                .put("packages", new JSONArray().put(pack));
    }

    /**
     * A package not activated before its end date has expired (3); an activated one expires (2)
     * at its end date or when its duration since activation has passed, as PackageView counts.
     */
    private static void expire(Order order, JSONObject pack) {
        long now = System.currentTimeMillis() / 1000;
        long end = seconds(pack.optString("end_date"));
        if (order.packageStatus == NOT_ACTIVATED && end <= now) {
            order.packageStatus = PACKAGE_EXPIRED;
        } else if (order.packageStatus == ACTIVATED && !order.activationDate.isEmpty()
                && Math.min(end, seconds(order.activationDate) + pack.optLong("duration")) <= now) {
            order.packageStatus = ACTIVATION_EXPIRED;
        }
    }

    private Order orderById(long id) {
        for (Order order : orders) {
            if (order.id == id) {
                return order;
            }
        }
        return null;
    }

    private Order orderByRequestId(long requestId) {
        for (Order order : orders) {
            if (order.requestId == requestId) {
                return order;
            }
        }
        return null;
    }

    // ---- dates: GMT text as the app keeps it (helper/TimeHelper)

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String format(Date date) {
        return dateFormat().format(date);
    }

    /** Seconds since 1970; text not in the date form gives 0. */
    private static long seconds(String date) {
        try {
            return dateFormat().parse(date).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }
}
