/*
 * stubserver: a small working replacement of the app's REST server (api/v1) for local runs and tests,
 * written from the app's ApiEndpointInterface and reply classes. This file holds the HTTP plumbing and
 * routing (JDK HttpServer + Gson), a stand-in payment gateway and the serving of uploaded files and pages;
 * Store holds state and rules, Multipart parses uploads.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory REST server on a free port of 127.0.0.1. Routes: every method of ApiEndpointInterface under
 * /api/v1/; GET /gateway/{session} (page with two links), /gateway/{session}/done and /failed (302 to
 * welrevio://paymentResult/done or /failed); GET /files/{id} (uploads); GET /pages/{key} (terms, blog
 * posts); GET /static/... (a 1x1 PNG for every icon).
 */
public final class ApiServer {
    public static final String PAYMENT_RESULT_URI = "welrevio://paymentResult/";
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNk+A8AAQUBAScY42YAAAAASUVORK5CYII=");
    /** Second path segments that are route words, not ids. */
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList(
            "request", "evaluate", "login", "register", "reset", "unlock", "email", "update", "verification",
            "receipt", "store", "add", "all", "create"));

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Store store;
    private final String root;

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        root = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new Store(root);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a new server with empty state on a free port. */
    public static ApiServer start() {
        try {
            return new ApiServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Retrofit base URL, ending in api/v1/. */
    public String baseUrl() { return root + "/api/v1/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Lines the server logged (one-time codes that would have gone out by SMS or e-mail). */
    public List<String> log() {
        synchronized (store) { return new ArrayList<>(store.log); }
    }

    /** The last one-time code sent to a mobile number (SMS or recovery e-mail) or to an e-mail address (e-mail change). */
    public String lastCode(String mobileOrEmail) {
        synchronized (store) { return store.lastCode(mobileOrEmail); }
    }

    /** Admin actions a real back office would do; tests use them to reach the later states. */
    public void approveIdentity(String mobile) {
        synchronized (store) { store.approveIdentity(mobile); }
    }

    public void approveDraft(long draftId) {
        synchronized (store) { store.approveDraft(draftId); }
    }

    public void clerkReply(int ticketId, String content) {
        synchronized (store) { store.clerkReply(ticketId, content); }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String[] seg = path.replaceAll("^/+|/+$", "").split("/");
            if (path.startsWith("/api/v1/")) {
                Map<String, Multipart> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body, q);
                Object reply;
                int status = 200;
                synchronized (store) {
                    try {
                        reply = route(ex.getRequestMethod(), Arrays.copyOfRange(seg, 2, seg.length), q, parts,
                                ex.getRequestHeaders().getFirst("Authorization"));
                    } catch (Store.ApiError e) {
                        status = e.status;
                        reply = Store.m("error", 1, "messages", e.fields != null ? e.fields : e.getMessage(), "long_message_display", "1", "error_id", e.id);
                    }
                }
                send(ex, status, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (seg[0].equals("gateway") && seg.length == 3 && seg[2].matches("done|failed")) {
                String state;
                synchronized (store) { state = store.finishGateway(seg[1], seg[2].equals("done")); }
                if (state == null) { html(ex, 404, "تراکنش یافت نشد"); return; }
                ex.getResponseHeaders().set("Location", PAYMENT_RESULT_URI + (state.equals("DONE") ? "done" : "failed"));
                send(ex, 302, "text/plain", new byte[0]);
            } else if (seg[0].equals("gateway") && seg.length == 2) {
                Store.Gateway g;
                synchronized (store) { g = store.gateways.get(seg[1]); }
                if (g == null) html(ex, 404, "تراکنش یافت نشد");
                else html(ex, 200, "<h3>درگاه پرداخت آزمایشی</h3><p>" + g.description + "</p><p>مبلغ: " + Store.money(g.amount)
                        + "</p><p><a id=\"done\" href=\"" + seg[1] + "/done\">پرداخت</a></p><p><a id=\"failed\" href=\"" + seg[1] + "/failed\">انصراف</a></p>");
            } else if (seg[0].equals("files") && seg.length == 2) {
                Multipart f;
                synchronized (store) { f = store.files.get(seg[1]); }
                if (f == null) { html(ex, 404, "فایل یافت نشد"); return; }
                String type = f.contentType == null || f.contentType.contains("*") ? URLConnection.guessContentTypeFromName(f.filename) : f.contentType;
                send(ex, 200, type == null ? "application/octet-stream" : type, f.data);
            } else if (seg[0].equals("pages") && seg.length == 2 && store.data.getAsJsonObject("pages").has(seg[1])) {
                html(ex, 200, store.data.getAsJsonObject("pages").get(seg[1]).getAsString());
            } else if (seg[0].equals("static")) {
                send(ex, 200, "image/png", PNG);
            } else {
                html(ex, 404, "یافت نشد");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", gson.toJson(Store.m("error", 1, "messages", "خطای داخلی سرور: " + e,
                    "long_message_display", "1", "error_id", "server_error")).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String method, String[] s, Map<String, String> q, Map<String, Multipart> f, String authorization) {
        String id = null;
        if (s.length > 1 && !WORDS.contains(s[1])) {
            id = s[1];
            s[1] = "{id}";
        }
        String key = method + " " + String.join("/", s);
        switch (key) {
            case "POST auth/request/token": return store.requestToken(q);
            case "POST auth/evaluate/token": return store.evaluateToken(q);
            case "POST auth/register": return store.register(q);
            case "POST auth/login": return store.login(q);
            case "POST auth/reset": return store.resetPass(q);
            default:
        }
        Store.User u = store.auth(authorization);
        switch (key) {
            case "POST auth/unlock": return store.unlock(u, authorization, q);
            case "GET init": return store.init(u, q);
            case "GET profile": return Store.ok("", "user", u);
            case "POST profile/update": return store.updateProfile(u, q);
            case "POST profile/email/request/token": return store.requestEmailToken(u, q);
            case "POST profile/email/update": return store.updateEmail(u, q);
            case "POST profile/verification/save": return store.saveIdentity(u, q, f);
            case "GET departments": return Store.ok("", "departments", store.data.get("departments"));
            case "GET blog": return store.blogs(q);
            case "GET order/receipt": return store.orderReceipt(u, q);
            case "POST order/store": return store.createOrder(u, q, f);
            case "GET orders": return store.orders(u, q);
            case "GET order/{id}": return store.orderDetails(u, id);
            case "GET order/{id}/receipt": return store.checkDiscount(u, id, q);
            case "POST order/{id}/checkout/credit": return store.checkoutCredit(u, id, q);
            case "POST order/{id}/checkout/online": return store.checkoutOnline(u, id, q);
            case "POST order/{id}/checkout/draft": return store.checkoutDraft(u, id, q);
            case "GET financial": return store.transactions(u, q);
            case "POST financial/add/funds": return store.addFunds(u, q);
            case "GET banks-accounts": return store.cards(u);
            case "POST banks-accounts/add": return store.addCard(u, q);
            case "POST banks-accounts/{id}/remove": return store.removeCard(u, id);
            case "GET notifications/all": return store.notifications(u);
            case "POST notifications/{id}/update": return store.updateNotification(u, id, q);
            case "POST notifications/{id}/delete": return store.deleteNotification(u, id);
            case "GET tickets": return store.tickets(u);
            case "GET tickets/{id}": return store.ticketDetails(u, id);
            case "POST tickets/create": return store.createTicket(u, q, f);
            case "POST tickets/{id}/reply": return store.replyTicket(u, id, q);
            case "POST tickets/{id}/seen": return store.ticketSeen(u, id);
            case "POST tickets/{id}/close": return store.closeTicket(u, id);
            default: throw Store.err(404, "route_not_found", "مسیر درخواستی وجود ندارد");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void html(HttpExchange ex, int status, String content) throws IOException {
        send(ex, status, "text/html; charset=utf-8", ("<!DOCTYPE html><html dir=\"rtl\" lang=\"fa\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + content + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
