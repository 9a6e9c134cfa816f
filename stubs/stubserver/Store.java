/*
 * Part of stubserver, a small working replacement of the app's REST server for local runs and tests.
 * Holds all state in memory (users, sessions, one-time codes, orders, wallet ledger, cards, tickets,
 * notifications, drafts, gateway sessions) and applies the rules of each endpoint.
 * Reference data (banks, services, forms, prices, ...) comes from stubs/server-data.json.
 * JSON keys are the field names of the app's Gson classes (no @SerializedName there).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

/** State and business rules of the stub server; every public entry point is called under the server's lock. */
final class Store {
    static final long CODE_TTL = 2 * 60_000L, VERIFIED_CODE_TTL = 10 * 60_000L;

    /** Error answered as a non-2xx reply with the app's error body. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String id;
        Map<String, String> fields; // field errors, sent as the object form of "messages"

        ApiError(int status, String id, String message) {
            super(message);
            this.status = status;
            this.id = id;
        }
    }

    // ---- entities: non-transient field names are the JSON keys the app reads ----
    static final class Verifications { boolean postal_code, national_code, mobile = true, phone, email; }

    static final class User {
        int id, credit;
        String mobile, name, email, notification_topic;
        Verifications verifications = new Verifications();
        String bank_name = "", bank_account_owner = "", bank_account = "", bank_card = "", bank_shaba = "";
        transient String password, identity = "NONE"; // NONE, PENDING, APPROVED
        transient Map<String, String> identityForm;
        transient List<Txn> ledger = new ArrayList<>();
        transient List<Order> orders = new ArrayList<>();
        transient List<Card> cards = new ArrayList<>();
        transient List<Notif> notifications = new ArrayList<>();
        transient List<Ticket> tickets = new ArrayList<>();
    }

    static final class Txn { int amount, balance; String summery, icon, created_at; Integer order; }

    static final class Card {
        int id;
        String bank_key, bank_name, card_number, card_number_present, bank_account, status, status_present;
    }

    static final class Order {
        int id, total;
        boolean paid;
        String title, icon, status, status_present, total_present, created_at, description, admin_description;
        Map<String, Map<String, String>> details = new LinkedHashMap<>(), attachments = new LinkedHashMap<>();
        transient String service;
        transient long subtotal;
        transient List<Map<String, Object>> rows;
    }

    static final class Notif {
        int id;
        String title, message, image = "", topic, status = "SENT", status_fa = "خوانده نشده";
        Map<String, String> payload = new LinkedHashMap<>();
    }

    static final class Reply {
        int id;
        String content, attachment, creator, replied_at, replied_ago;
        boolean clerk_replied;
        transient long at;
        transient boolean seen;
    }

    static final class Ticket {
        int id, total_replies, unread_replies;
        String department, subject, content, attachment, creator, created_at, created_ago, status, status_present;
        List<Reply> replies = new ArrayList<>();
        transient long at;
    }

    static final class Draft {
        long id;
        String payment_method = "DRAFT", payment_method_present = "فیش بانکی", price, bank_name, bank_name_present,
                bank_receipt, payment_date, status = "PENDING", status_present = "در انتظار بررسی", created_at;
        transient User user;
        transient Order order;
    }

    static final class Gateway {
        String id, state = "PENDING", description;
        User user;
        Order order;
        long amount, due;
    }

    private static final class Code {
        String code;
        long expires;
    }

    final JsonObject data;
    final String root;
    final List<String> log = new ArrayList<>();
    final Map<String, Multipart> files = new HashMap<>();
    final Map<String, Gateway> gateways = new HashMap<>();
    private final Random rnd = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>(); // by mobile
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>(); // by mobile, or "email:<user id>:<email>"
    private final List<Draft> drafts = new ArrayList<>();
    private final Map<String, Integer> seq = new HashMap<>();

    Store(String root) throws IOException {
        this.root = root;
        String path = System.getProperty("stubserver.data", "stubs/server-data.json");
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).replace("{server}", root);
        data = new JsonParser().parse(text).getAsJsonObject();
    }

    // ---- helpers ----
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, Object> ok(String messages, Object... kv) {
        Map<String, Object> r = m("error", 0, "messages", messages);
        r.putAll(m(kv));
        return r;
    }

    static ApiError err(int status, String id, String message) { return new ApiError(status, id, message); }

    private static void check(Collection<String> errors) {
        if (!errors.isEmpty()) throw err(422, "validation_error", String.join("\n", errors));
    }

    /** Field errors in the object form of "messages": field -> text, with long_message_display inside. */
    private static void checkFields(Map<String, String> errors) {
        if (errors.isEmpty()) return;
        ApiError e = err(422, "validation_error", String.join("\n", errors.values()));
        errors.put("long_message_display", "1");
        e.fields = errors;
        throw e;
    }

    private static String s(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v.trim();
    }

    private static int num(Map<String, String> q, String key, int def) {
        try { return Integer.parseInt(s(q, key)); } catch (NumberFormatException e) { return def; }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean flag(JsonObject o, String key) { return o.has(key) && o.get(key).getAsBoolean(); }

    static String money(long v) { return String.format(Locale.US, "%,d تومان", v); }

    private int next(String kind, int first) {
        int v = seq.getOrDefault(kind, first);
        seq.put(kind, v + 1);
        return v;
    }

    private String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", rnd.nextInt(256)));
        return b.toString();
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(rnd.nextInt(10));
        return b.toString();
    }

    private static long now() { return System.currentTimeMillis(); }

    /** Solar Hijri (Jalali) date and time, as the app's Persian UI shows dates, e.g. 1403/02/12 14:30. */
    static String date(long ms) {
        ZonedDateTime t = java.time.Instant.ofEpochMilli(ms).atZone(ZoneId.of("Asia/Tehran"));
        int gy = t.getYear(), gm = t.getMonthValue(), gd = t.getDayOfMonth();
        int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + gdm[gm - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365; }
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d", jy, jm, jd, t.getHour(), t.getMinute());
    }

    static String ago(long ms) {
        long min = (now() - ms) / 60_000;
        if (min < 1) return "لحظاتی پیش";
        if (min < 60) return min + " دقیقه پیش";
        if (min < 1440) return min / 60 + " ساعت پیش";
        return min / 1440 + " روز پیش";
    }

    private String storeFile(Multipart p) {
        String id = hex(8);
        files.put(id, p);
        return root + "/files/" + id;
    }

    void note(String line) {
        String l = "[stubserver] " + line;
        System.out.println(l);
        log.add(l);
    }

    /** The last one-time code logged for a mobile number or an e-mail address. */
    String lastCode(String key) {
        for (int i = log.size() - 1; i >= 0; i--) {
            String l = log.get(i);
            if (l.contains(" code for ") && l.contains(key)) return l.substring(l.lastIndexOf(": ") + 2);
        }
        return null;
    }

    // ---- sessions and one-time codes ----
    User auth(String header) {
        String t = header == null ? "" : header.trim();
        if (t.regionMatches(true, 0, "Bearer ", 0, 7)) t = t.substring(7).trim();
        User u = sessions.get(t);
        if (u == null) throw err(401, "user_invalid_session_error", "نشست شما معتبر نیست؛ لطفا دوباره وارد شوید");
        return u;
    }

    private Map<String, Object> session(User u, String message) {
        String token = hex(20);
        sessions.put(token, u);
        return ok(message, "token", token, "user", u);
    }

    private static String mobile(Map<String, String> q) {
        String mobile = s(q, "mobile");
        if (!mobile.matches("09\\d{9}")) throw err(422, "mobile_invalid", "شماره موبایل معتبر نیست");
        return mobile;
    }

    private String newCode(String key) {
        Code c = new Code();
        c.code = String.format("%04d", rnd.nextInt(10000));
        c.expires = now() + CODE_TTL;
        codes.put(key, c);
        return c.code;
    }

    private Code checkCode(String key, String code) {
        Code c = codes.get(key);
        if (c == null || !c.code.equals(code.trim())) throw err(422, "token_invalid", "کد تایید وارد شده صحیح نیست");
        if (c.expires < now()) throw err(422, "token_expired", "کد تایید منقضی شده است؛ کد جدید درخواست کنید");
        return c;
    }

    private void userFields(Map<String, String> errors, String name, String email, String password, User self) {
        if (name != null && name.isEmpty()) errors.put("name", "نام و نام خانوادگی را وارد کنید");
        if (email != null) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", "ایمیل معتبر نیست");
            else for (User o : users.values())
                if (o != self && email.equalsIgnoreCase(o.email)) errors.put("email", "این ایمیل قبلا ثبت شده است");
        }
        if (password != null && password.length() < 6) errors.put("password", "رمز عبور باید حداقل ۶ کاراکتر باشد");
    }

    // ---- auth ----
    Map<String, Object> requestToken(Map<String, String> q) {
        String mobile = mobile(q), media = q.getOrDefault("media", "sms");
        if ("email".equals(media)) {
            User u = users.get(mobile);
            if (u == null || u.email == null || u.email.isEmpty())
                throw err(404, "user_not_found", "حسابی با ایمیل ثبت‌شده برای این شماره وجود ندارد");
            note("email code for " + mobile + " (" + u.email + "): " + newCode(mobile));
            return ok("کد تایید به ایمیل " + u.email + " ارسال شد");
        }
        if (!"sms".equals(media)) throw err(422, "media_invalid", "روش ارسال کد معتبر نیست");
        note("sms code for " + mobile + ": " + newCode(mobile));
        return ok("کد تایید به شماره " + mobile + " پیامک شد");
    }

    Map<String, Object> evaluateToken(Map<String, String> q) {
        String mobile = mobile(q);
        checkCode(mobile, s(q, "token")).expires = now() + VERIFIED_CODE_TTL; // stays valid for register/reset
        return ok("کد تایید شد", "account_exists", users.containsKey(mobile));
    }

    Map<String, Object> register(Map<String, String> q) {
        String mobile = mobile(q);
        checkCode(mobile, s(q, "token"));
        if (users.containsKey(mobile)) throw err(422, "mobile_taken", "این شماره موبایل قبلا ثبت‌نام کرده است");
        Map<String, String> errors = new LinkedHashMap<>();
        userFields(errors, s(q, "name"), s(q, "email"), q.getOrDefault("password", ""), null);
        checkFields(errors);
        codes.remove(mobile);
        User u = new User();
        u.id = next("user", 1);
        u.mobile = mobile;
        u.name = s(q, "name");
        u.email = s(q, "email");
        u.password = q.get("password");
        u.notification_topic = "user_" + u.id;
        users.put(mobile, u);
        notify(u, "NOTIFICATION", null, "به ولریو خوش آمدید", "حساب کاربری شما ساخته شد. برای ثبت سفارش ابتدا مدارک هویتی خود را ارسال کنید.", "global");
        return session(u, "ثبت‌نام با موفقیت انجام شد");
    }

    /** The token query (OTP or device id, unclear in the app) is not checked; mobile + password decide. */
    Map<String, Object> login(Map<String, String> q) {
        User u = users.get(s(q, "mobile"));
        if (u == null || !u.password.equals(q.get("password")))
            throw err(422, "login_failed", "شماره موبایل یا رمز عبور اشتباه است");
        return session(u, "خوش آمدید");
    }

    Map<String, Object> unlock(User u, String authorization, Map<String, String> q) {
        if (!u.mobile.equals(s(q, "mobile")) || !u.password.equals(q.get("password")))
            throw err(422, "login_failed", "شماره موبایل یا رمز عبور اشتباه است");
        return ok("خوش آمدید", "token", authorization.replaceFirst("(?i)^Bearer\\s+", "").trim(), "user", u);
    }

    Map<String, Object> resetPass(Map<String, String> q) {
        String mobile = mobile(q);
        checkCode(mobile, s(q, "token"));
        User u = users.get(mobile);
        if (u == null) throw err(404, "user_not_found", "کاربری با این شماره یافت نشد");
        Map<String, String> errors = new LinkedHashMap<>();
        userFields(errors, null, null, q.getOrDefault("password", ""), u);
        check(errors.values());
        codes.remove(mobile);
        u.password = q.get("password");
        return session(u, "رمز عبور شما تغییر کرد");
    }

    // ---- init, profile ----
    Map<String, Object> overview(User u) {
        int orders = 0, sumOrders = 0, tickets = 0, deposit = 0, unseen = 0;
        for (Order o : u.orders) {
            if (!o.status.equals("DONE") && !o.status.equals("CANCELED")) orders++;
            if (o.paid) sumOrders += o.total;
        }
        for (Ticket t : u.tickets) if (!t.status.equals("COMPLETED")) tickets++;
        for (Txn t : u.ledger) if (t.amount > 0) deposit += t.amount;
        for (Notif n : u.notifications) if (!n.status.equals("OPENED")) unseen++;
        return m("verification_status", u.identity.equals("APPROVED"), "in_progress_orders", orders,
                "in_progress_tickets", tickets, "sum_deposit", deposit, "sum_orders", sumOrders,
                "waiting_for_verification", u.identity.equals("PENDING"), "unseen_notification", unseen);
    }

    private List<Card> activeCards(User u) {
        List<Card> r = new ArrayList<>();
        for (Card c : u.cards) if (c.status.equals("ACCEPTED")) r.add(c);
        return r;
    }

    private List<Txn> latest(User u, int limit) {
        List<Txn> r = new ArrayList<>(u.ledger);
        Collections.reverse(r);
        return new ArrayList<>(r.subList(0, Math.min(limit, r.size())));
    }

    Map<String, Object> init(User u, Map<String, String> q) {
        String segment = q.get("segment");
        if (segment == null)
            return ok("", "banks", data.get("banks"), "activated_cards", activeCards(u), "schema", data.get("schema"),
                    "forms", data.get("forms"), "payment_methods", data.get("payment_methods"), "account_overview", overview(u),
                    "prices", data.get("prices"), "financial", latest(u, 10));
        switch (segment) {
            case "financial": return ok("", "financial", latest(u, num(q, "limit", 10)));
            case "account_overview": return ok("", "account_overview", overview(u));
            case "activated_cards": return ok("", "activated_cards", activeCards(u));
            default: throw err(422, "segment_invalid", "بخش درخواستی معتبر نیست");
        }
    }

    Map<String, Object> updateProfile(User u, Map<String, String> q) {
        List<String> errors = new ArrayList<>();
        String bank = s(q, "bank_name"), card = s(q, "bank_card").replaceAll("[\\s-]", ""), shaba = s(q, "bank_shaba").replace(" ", "");
        if (!bank.isEmpty() && !data.getAsJsonObject("banks").has(bank)) errors.add("بانک انتخاب شده معتبر نیست");
        if (!card.isEmpty() && !card.matches("\\d{16}")) errors.add("شماره کارت باید ۱۶ رقم باشد");
        if (!shaba.isEmpty() && !shaba.matches("(?i)(IR)?\\d{24}")) errors.add("شماره شبا باید ۲۴ رقم باشد");
        check(errors);
        u.bank_name = bank;
        u.bank_account_owner = s(q, "bank_account_owner");
        u.bank_account = s(q, "bank_account");
        u.bank_card = card;
        u.bank_shaba = shaba.toUpperCase();
        return ok("اطلاعات حساب بانکی ذخیره شد", "user", u);
    }

    Map<String, Object> requestEmailToken(User u, Map<String, String> q) {
        String email = s(q, "email");
        Map<String, String> errors = new LinkedHashMap<>();
        userFields(errors, null, email, null, u);
        if (errors.isEmpty() && email.equalsIgnoreCase(u.email) && u.verifications.email) errors.put("email", "این ایمیل قبلا تایید شده است");
        check(errors.values());
        note("email code for " + email + ": " + newCode("email:" + u.id + ":" + email));
        return ok("کد تایید به ایمیل " + email + " ارسال شد");
    }

    Map<String, Object> updateEmail(User u, Map<String, String> q) {
        String email = s(q, "email"), key = "email:" + u.id + ":" + email;
        checkCode(key, s(q, "token"));
        codes.remove(key);
        u.email = email;
        u.verifications.email = true;
        return ok("ایمیل شما تایید و ذخیره شد");
    }

    Map<String, Object> saveIdentity(User u, Map<String, String> q, Map<String, Multipart> f) {
        if (u.identity.equals("PENDING")) throw err(422, "identity_pending", "مدارک قبلی شما در حال بررسی است");
        if (u.identity.equals("APPROVED")) throw err(422, "identity_approved", "هویت شما قبلا تایید شده است");
        List<String> errors = new ArrayList<>();
        if (s(q, "name").isEmpty()) errors.add("نام و نام خانوادگی را وارد کنید");
        if (!s(q, "national_code").matches("\\d{10}")) errors.add("کد ملی باید ۱۰ رقم باشد");
        if (!s(q, "phone").matches("0\\d{9,10}")) errors.add("شماره تلفن ثابت معتبر نیست");
        if (!f.containsKey("id_card_front")) errors.add("تصویر روی کارت ملی را بارگذاری کنید");
        if (!f.containsKey("face_image")) errors.add("تصویر چهره را بارگذاری کنید");
        check(errors);
        u.identityForm = new LinkedHashMap<>();
        for (String k : new String[]{"name", "national_code", "phone"}) u.identityForm.put(k, s(q, k));
        u.identityForm.put("id_card_front", storeFile(f.get("id_card_front")));
        u.identityForm.put("face_image", storeFile(f.get("face_image")));
        u.identity = "PENDING";
        return ok("مدارک شما ثبت شد و پس از بررسی تایید می‌شود");
    }

    /** Admin action: approve the pending identity submission of a user. */
    void approveIdentity(String mobile) {
        User u = users.get(mobile);
        if (u == null || u.identityForm == null) throw new IllegalStateException("no identity submission for " + mobile);
        u.identity = "APPROVED";
        u.name = u.identityForm.get("name");
        u.verifications.national_code = true;
        u.verifications.phone = true;
        notify(u, "NOTIFICATION", null, "احراز هویت", "مدارک شما تایید شد.", u.notification_topic);
    }

    // ---- paging ----
    <T> Map<String, Object> paged(String path, List<T> all, Map<String, String> q, String key, Function<List<T>, Object> shape) {
        int size = Math.max(1, num(q, "page_size", 10)), page = Math.max(1, num(q, "page_number", 1));
        int total = all.size(), last = Math.max(1, (total + size - 1) / size);
        int from = Math.min((page - 1) * size, total), to = Math.min(page * size, total);
        String url = root + "/api/v1/" + path + "?page_size=" + size + "&page_number=";
        Map<String, Object> r = ok("", key, shape.apply(new ArrayList<>(all.subList(from, to))));
        r.putAll(m("current_page", page, "first_page_url", url + 1, "last_page", last, "last_page_url", url + last,
                "per_page", String.valueOf(size), "next_page_url", page < last ? url + (page + 1) : null,
                "prev_page_url", page > 1 ? url + (page - 1) : null, "from", to > from ? from + 1 : null,
                "to", to > from ? to : null, "total", total));
        return r;
    }

    Map<String, Object> blogs(Map<String, String> q) {
        List<JsonElement> posts = new ArrayList<>();
        data.getAsJsonArray("blog").forEach(posts::add);
        return paged("blog", posts, q, "posts", l -> l);
    }

    Map<String, Object> transactions(User u, Map<String, String> q) {
        Map<String, Object> r = paged("financial", latest(u, Integer.MAX_VALUE), q, "transactions", l -> {
            Map<String, List<Txn>> groups = new LinkedHashMap<>();
            for (Txn t : l) groups.computeIfAbsent(t.created_at.substring(0, 10), k -> new ArrayList<>()).add(t);
            return groups;
        });
        r.put("user_credit", u.credit);
        return r;
    }

    // ---- wallet ledger, notifications ----
    private void ledger(User u, long amount, String summery, Integer order) {
        u.credit += (int) amount;
        Txn t = new Txn();
        t.amount = (int) amount;
        t.balance = u.credit;
        t.summery = summery;
        t.order = order;
        t.icon = amount >= 0 ? "up" : "down";
        t.created_at = date(now());
        u.ledger.add(t);
    }

    private void notify(User u, String entity, Integer entityId, String title, String message, String topic) {
        Notif n = new Notif();
        n.id = next("notification", 1);
        n.title = title;
        n.message = message;
        n.topic = topic;
        n.payload.put("entity", entity);
        n.payload.put("entity_id", entityId == null ? null : String.valueOf(entityId));
        n.payload.put("notification_id", String.valueOf(n.id));
        u.notifications.add(n);
    }

    private Notif notification(User u, String id) {
        for (Notif n : u.notifications) if (String.valueOf(n.id).equals(id)) return n;
        throw err(404, "notification_not_found", "اعلان یافت نشد");
    }

    Map<String, Object> notifications(User u) {
        List<Notif> l = new ArrayList<>(u.notifications);
        Collections.reverse(l);
        return ok("", "notifications", l);
    }

    Map<String, Object> updateNotification(User u, String id, Map<String, String> q) {
        Notif n = notification(u, id);
        if (!s(q, "status").equals("OPENED")) throw err(422, "status_invalid", "وضعیت اعلان معتبر نیست");
        n.status = "OPENED";
        n.status_fa = "خوانده شده";
        return ok("اعلان خوانده شد");
    }

    Map<String, Object> deleteNotification(User u, String id) {
        u.notifications.remove(notification(u, id));
        return ok("اعلان حذف شد");
    }

    // ---- bank cards ----
    private Card card(User u, String id, boolean required) {
        if (id == null || id.isEmpty() || id.equals("null")) {
            if (required) throw err(422, "card_required", "کارت بانکی را انتخاب کنید");
            return null;
        }
        for (Card c : u.cards) if (String.valueOf(c.id).equals(id) && c.status.equals("ACCEPTED")) return c;
        throw err(422, "card_invalid", "کارت انتخاب شده متعلق به شما نیست یا تایید نشده است");
    }

    Map<String, Object> cards(User u) { return ok("", "cards", u.cards); }

    Map<String, Object> addCard(User u, Map<String, String> q) {
        String n = s(q, "card_number").replaceAll("[\\s-]", "");
        if (!n.matches("\\d{16}")) throw err(422, "card_number_invalid", "شماره کارت باید ۱۶ رقم باشد");
        for (Card c : u.cards) if (c.card_number.replace("-", "").equals(n)) throw err(422, "card_duplicate", "این کارت قبلا ثبت شده است");
        String bank = null;
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("bin_prefixes").entrySet())
            if (n.startsWith(e.getKey())) bank = e.getValue().getAsString();
        if (bank == null) throw err(422, "card_bank_unknown", "بانک صادرکننده این کارت پشتیبانی نمی‌شود");
        Card c = new Card();
        c.id = next("card", 1);
        c.bank_key = bank;
        c.bank_name = "بانک " + str(data.getAsJsonObject("banks").getAsJsonObject(bank), "name");
        c.card_number = n.substring(0, 4) + "-" + n.substring(4, 8) + "-" + n.substring(8, 12) + "-" + n.substring(12);
        c.card_number_present = n.substring(0, 4) + "-" + n.substring(4, 6) + "**-****-" + n.substring(12);
        // Choice of this stub: no clerk reviews cards here, so a valid card is ACCEPTED at once
        // (the app only offers ACCEPTED cards, via init.activated_cards, for payments).
        c.status = "ACCEPTED";
        c.status_present = "تایید شده";
        u.cards.add(c);
        return m("error", 0, "messages", Collections.singletonList("کارت بانکی با موفقیت ثبت شد"));
    }

    Map<String, Object> removeCard(User u, String id) {
        for (Card c : u.cards)
            if (String.valueOf(c.id).equals(id)) {
                u.cards.remove(c);
                return ok("کارت بانکی حذف شد");
            }
        throw err(404, "card_not_found", "کارت بانکی یافت نشد");
    }

    // ---- orders: pricing from the form fields ----
    private static Map<String, Object> row(String name, String label, long value, String present) {
        return m("name", name, "label", label, "value", value, "value_present", present);
    }

    private static void detail(Map<String, Map<String, String>> to, String key, String label, String present) {
        Map<String, String> d = new LinkedHashMap<>();
        d.put("label", label);
        d.put("present", present);
        to.put(key, d);
    }

    private JsonObject service(String name) {
        for (Map.Entry<String, JsonElement> g : data.getAsJsonObject("schema").entrySet())
            for (JsonElement sv : g.getValue().getAsJsonObject().getAsJsonArray("services"))
                if (name.equals(str(sv.getAsJsonObject(), "name"))) return sv.getAsJsonObject();
        return null;
    }

    /** Validates the submitted fields against the service's form and prices them; files == null for a preview. */
    private Order price(Map<String, String> q, Map<String, Multipart> files) {
        String type = s(q, "order_type");
        JsonObject form = data.getAsJsonObject("forms").getAsJsonObject(type), sv = service(type);
        if (form == null || sv == null) throw err(422, "order_type_invalid", "نوع سفارش معتبر نیست");
        JsonObject fee = data.getAsJsonObject("fees").getAsJsonObject(type);
        List<String> errors = new ArrayList<>();
        List<Object[]> items = new ArrayList<>();
        for (Map.Entry<String, JsonElement> g : form.entrySet())
            for (JsonElement it : g.getValue().getAsJsonArray()) items.add(new Object[]{g.getKey(), it.getAsJsonObject()});
        items.sort((a, b) -> ((JsonObject) a[1]).get("position").getAsInt() - ((JsonObject) b[1]).get("position").getAsInt());
        Order o = new Order();
        o.rows = new ArrayList<>();
        o.description = "";
        long price = 0;
        Map<String, String[]> uploads = new LinkedHashMap<>();
        for (Object[] e : items) {
            String kind = (String) e[0];
            JsonObject it = (JsonObject) e[1];
            String name = str(it, "name"), label = str(it, "label"), v = s(q, name == null ? "" : name);
            boolean required = flag(it, "required");
            switch (kind) {
                case "TEXT": case "EMAIL": case "URL": case "TEXTAREA": {
                    if (label == null) label = "توضیحات";
                    String mask = str(it, "mask");
                    if (v.isEmpty()) { if (required) errors.add(label + " را وارد کنید"); continue; }
                    if (kind.equals("EMAIL") && !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add(label + " معتبر نیست");
                    if (kind.equals("URL") && !v.matches("(?i)https?://\\S+")) errors.add(label + " باید با http:// یا https:// شروع شود");
                    if (mask != null && !v.matches(mask.replaceAll("[^#]", "\\\\Q$0\\\\E").replace("#", "\\d"))) errors.add(label + " باید به شکل " + mask + " باشد");
                    if (kind.equals("TEXTAREA")) o.description = v;
                    detail(o.details, name, label, v);
                    break;
                }
                case "SELECT": {
                    JsonObject options = it.getAsJsonObject("options");
                    if (v.isEmpty() && required) errors.add(label + " را انتخاب کنید");
                    else if (!v.isEmpty() && !options.has(v)) errors.add(label + " معتبر نیست");
                    else if (!v.isEmpty()) detail(o.details, name, label, options.get(v).getAsString());
                    break;
                }
                case "CHECKBOX":
                    if (required && !v.equals("true")) errors.add(str(it, "value") + " باید پذیرفته شود");
                    detail(o.details, name, label, v.equals("true") ? "بله" : "خیر");
                    break;
                case "HAS_ACCOUNT": {
                    String user = q.get(str(it, "name_username")), pass = q.get(str(it, "name_password"));
                    if (user == null && pass == null) break;
                    if (user == null || user.trim().isEmpty() || pass == null || pass.isEmpty())
                        errors.add(str(it, "label_username") + " و " + str(it, "label_password") + " را وارد کنید");
                    else {
                        detail(o.details, str(it, "name_username"), str(it, "label_username"), user.trim());
                        detail(o.details, str(it, "name_password"), str(it, "label_password"), "******");
                    }
                    break;
                }
                case "PROTECTION_CODE": {
                    JsonObject pc = it.getAsJsonObject("protection_code");
                    String code = q.get(str(pc, "name"));
                    if (code == null) break;
                    if (!code.trim().matches("\\d{4,8}")) errors.add(str(pc, "label") + " باید ۴ تا ۸ رقم باشد");
                    else detail(o.details, str(pc, "name"), str(pc, "label"), code.trim());
                    break;
                }
                case "FILE":
                    if (files == null) break;
                    if (files.containsKey(name)) uploads.put(name, new String[]{label});
                    else if (required) errors.add(label + " را بارگذاری کنید");
                    break;
                case "AMOUNT_AND_CURRENCY": {
                    JsonObject am = it.getAsJsonObject("amount"), cu = it.getAsJsonObject("currency");
                    String a = s(q, str(am, "name")).replace(",", ""), c = s(q, str(cu, "name"));
                    BigDecimal amount;
                    try { amount = new BigDecimal(a); } catch (NumberFormatException x) { amount = BigDecimal.ZERO; }
                    if (amount.signum() <= 0) { errors.add(str(am, "label") + " را به صورت عدد وارد کنید"); break; }
                    if (!cu.getAsJsonObject("options").has(c) || !data.getAsJsonObject("prices").has(c)) { errors.add(str(cu, "label") + " معتبر نیست"); break; }
                    String rateKind = fee == null ? "cash" : str(fee, "rate");
                    long rate = data.getAsJsonObject("prices").getAsJsonObject(c).getAsJsonObject(rateKind).get("sell").getAsLong();
                    String cName = cu.getAsJsonObject("options").get(c).getAsString(), present = amount.stripTrailingZeros().toPlainString() + " " + cName;
                    if (fee != null && (amount.doubleValue() < fee.get("min").getAsDouble() || amount.doubleValue() > fee.get("max").getAsDouble()))
                        errors.add(str(am, "label") + " باید بین " + fee.get("min").getAsString() + " و " + fee.get("max").getAsString() + " " + cName + " باشد");
                    price += amount.multiply(BigDecimal.valueOf(rate)).setScale(0, RoundingMode.CEILING).longValue();
                    o.rows.add(row("amount", str(am, "label"), amount.longValue(), present));
                    o.rows.add(row("rate", "نرخ هر واحد " + cName, rate, money(rate)));
                    o.rows.add(row("price", "معادل تومانی", price, money(price)));
                    detail(o.details, str(am, "name"), str(am, "label"), present);
                    break;
                }
                default:
            }
        }
        check(errors);
        long fixed = fee == null ? 0 : fee.get("fixed").getAsLong(), percent = fee == null ? 0 : price * fee.get("percent").getAsLong() / 100;
        o.rows.add(row("fee", "کارمزد خدمات", fixed + percent, money(fixed + percent)));
        o.subtotal = price + fixed + percent;
        for (Map.Entry<String, String[]> up : uploads.entrySet())
            detail(o.attachments, up.getKey(), up.getValue()[0], storeFile(files.get(up.getKey())));
        o.service = type;
        o.title = str(sv, "title");
        o.icon = str(sv, "icon");
        return o;
    }

    private long discount(String code, long subtotal) {
        if (code == null || code.trim().isEmpty()) return 0;
        JsonObject dc = data.getAsJsonObject("discount_codes").getAsJsonObject(code.trim().toUpperCase());
        if (dc == null) throw err(422, "discount_invalid", "کد تخفیف معتبر نیست");
        if (dc.has("min_total") && subtotal < dc.get("min_total").getAsLong())
            throw err(422, "discount_min_total", "این کد برای سفارش‌های بالای " + money(dc.get("min_total").getAsLong()) + " است");
        long d = dc.has("amount") ? dc.get("amount").getAsLong() : subtotal * dc.get("percent").getAsLong() / 100;
        if (dc.has("max")) d = Math.min(d, dc.get("max").getAsLong());
        return Math.min(d, subtotal);
    }

    private List<Map<String, Object>> receipt(Order o, String code) {
        List<Map<String, Object>> r = new ArrayList<>(o.rows);
        long d = discount(code, o.subtotal), total = o.paid ? o.total : o.subtotal - d;
        if (d > 0) r.add(row("discount", "تخفیف (" + code.trim().toUpperCase() + ")", d, money(d)));
        r.add(row("total", "مبلغ قابل پرداخت", total, money(total)));
        return r;
    }

    Map<String, Object> orderReceipt(User u, Map<String, String> q) {
        return ok("", "user_credit", u.credit, "receipt", receipt(price(q, null), null));
    }

    Map<String, Object> createOrder(User u, Map<String, String> q, Map<String, Multipart> files) {
        Order o = price(q, files);
        o.id = next("order", 1001);
        o.total = (int) o.subtotal;
        o.total_present = money(o.total);
        o.created_at = date(now());
        setStatus(o, "PENDING");
        u.orders.add(o);
        notify(u, "ORDER", o.id, "سفارش ثبت شد", "سفارش " + o.id + " (" + o.title + ") ثبت شد و در انتظار پرداخت است.", u.notification_topic);
        return ok("سفارش شما ثبت شد", "order", o);
    }

    private static void setStatus(Order o, String status) {
        o.status = status;
        o.status_present = m("PENDING", "در انتظار پرداخت", "PROCESSING", "در حال انجام", "SUSPENDED", "معلق",
                "CANCELED", "لغو شده", "DONE", "انجام شده").get(status).toString();
    }

    private Order order(User u, String id) {
        for (Order o : u.orders) if (String.valueOf(o.id).equals(id)) return o;
        throw err(404, "order_not_found", "سفارش یافت نشد");
    }

    Map<String, Object> orders(User u, Map<String, String> q) {
        List<Order> l = new ArrayList<>(u.orders);
        Collections.reverse(l);
        return paged("orders", l, q, "orders", x -> x);
    }

    Map<String, Object> orderDetails(User u, String id) {
        Order o = order(u, id);
        return ok("", "order", o, "user_credit", u.credit, "receipt", receipt(o, null));
    }

    private Order payable(User u, String id) {
        Order o = order(u, id);
        if (o.paid) throw err(422, "order_paid", "این سفارش قبلا پرداخت شده است");
        if (o.status.equals("CANCELED")) throw err(422, "order_canceled", "این سفارش لغو شده است");
        return o;
    }

    Map<String, Object> checkDiscount(User u, String id, Map<String, String> q) {
        Order o = payable(u, id);
        String code = s(q, "discount_code");
        return ok(code.isEmpty() ? "" : "کد تخفیف اعمال شد", "order", o, "user_credit", u.credit, "receipt", receipt(o, code));
    }

    private void payOrder(User u, Order o, long due) {
        ledger(u, -due, "پرداخت سفارش " + o.id + " (" + o.title + ")", o.id);
        o.paid = true;
        o.total = (int) due;
        o.total_present = money(due);
        setStatus(o, "PROCESSING");
        for (JsonElement e : data.getAsJsonArray("instant_voucher_services"))
            if (e.getAsString().equals(o.service)) {
                detail(o.details, "voucher_num", "شماره ووچر", digits(10));
                detail(o.details, "voucher_code", "کد فعال‌سازی ووچر", digits(16));
                o.admin_description = "ووچر شما صادر شد.";
                setStatus(o, "DONE");
            }
        notify(u, "ORDER", o.id, "سفارش پرداخت شد", "سفارش " + o.id + " پرداخت شد؛ وضعیت: " + o.status_present, u.notification_topic);
    }

    private String gateway(User u, Order o, long amount, long due, String description) {
        Gateway g = new Gateway();
        g.id = hex(12);
        g.user = u;
        g.order = o;
        g.amount = amount;
        g.due = due;
        g.description = description;
        gateways.put(g.id, g);
        return root + "/gateway/" + g.id;
    }

    /** Commits (success) or drops a pending gateway payment; returns its final state, null if unknown. */
    String finishGateway(String id, boolean success) {
        Gateway g = gateways.get(id);
        if (g == null || !g.state.equals("PENDING")) return g == null ? null : g.state;
        g.state = success ? "DONE" : "FAILED";
        if (!success) return g.state;
        User u = g.user;
        if (g.order == null) {
            ledger(u, g.amount, "افزایش اعتبار از درگاه آنلاین", null);
            notify(u, "NOTIFICATION", null, "افزایش اعتبار", money(g.amount) + " به کیف پول شما افزوده شد.", u.notification_topic);
        } else {
            ledger(u, g.amount, "پرداخت آنلاین برای سفارش " + g.order.id, g.order.id);
            if (!g.order.paid && u.credit >= g.due) payOrder(u, g.order, g.due);
        }
        return g.state;
    }

    Map<String, Object> checkoutCredit(User u, String id, Map<String, String> q) {
        Order o = payable(u, id);
        long due = o.subtotal - discount(s(q, "discount_code"), o.subtotal);
        if (u.credit >= due) {
            payOrder(u, o, due);
            return ok("سفارش از اعتبار کیف پول پرداخت شد", "gateway", null, "price", due, "payment_link", null);
        }
        long rest = due - u.credit;
        String link = gateway(u, o, rest, due, "پرداخت باقیمانده سفارش " + o.id);
        return ok("اعتبار کافی نیست؛ " + money(rest) + " باقیمانده را در درگاه بپردازید", "gateway", "stub", "price", rest, "payment_link", link);
    }

    Map<String, Object> checkoutOnline(User u, String id, Map<String, String> q) {
        Order o = payable(u, id);
        card(u, s(q, "credit_card"), false);
        long due = o.subtotal - discount(s(q, "discount_code"), o.subtotal);
        String link = gateway(u, o, due, due, "پرداخت سفارش " + o.id);
        return ok("در حال انتقال به درگاه پرداخت", "price", due, "gateway", "stub", "gateway_link", link);
    }

    private Draft draft(User u, Order o, long price, Map<String, String> q) {
        Card c = card(u, s(q, "credit_card"), true);
        List<String> errors = new ArrayList<>();
        if (s(q, "bank_receipt").isEmpty()) errors.add("شماره فیش را وارد کنید");
        if (!s(q, "payment_date").isEmpty() && !s(q, "payment_date").matches("\\d{4}/\\d{2}/\\d{2}")) errors.add("تاریخ پرداخت باید به شکل ####/##/## باشد");
        check(errors);
        Draft d = new Draft();
        d.id = next("draft", 1);
        d.user = u;
        d.order = o;
        d.price = String.valueOf(price);
        d.bank_name = c.bank_key;
        d.bank_name_present = c.bank_name;
        d.bank_receipt = s(q, "bank_receipt");
        d.payment_date = s(q, "payment_date");
        d.created_at = date(now());
        drafts.add(d);
        return d;
    }

    Map<String, Object> checkoutDraft(User u, String id, Map<String, String> q) {
        Order o = payable(u, id);
        for (Draft d : drafts)
            if (d.order == o && d.status.equals("PENDING")) throw err(422, "draft_pending", "فیش قبلی این سفارش در حال بررسی است");
        long due = o.subtotal - discount(s(q, "discount_code"), o.subtotal);
        Draft d = draft(u, o, due, q);
        return ok("فیش بانکی ثبت شد؛ سفارش پس از تایید فیش پرداخت می‌شود", "user_credit", u.credit, "order", o, "request", d);
    }

    Map<String, Object> addFunds(User u, Map<String, String> q) {
        String method = s(q, "payment_method"), p = s(q, "price").replace(",", "");
        if (!method.equals("ONLINE") && !method.equals("DRAFT")) throw err(422, "payment_method_invalid", "روش پرداخت معتبر نیست");
        long min = data.get("min_charge").getAsLong();
        if (!p.matches("\\d{1,10}") || Long.parseLong(p) < min) throw err(422, "price_invalid", "مبلغ باید حداقل " + money(min) + " باشد");
        long price = Long.parseLong(p);
        if (method.equals("DRAFT"))
            return ok("درخواست افزایش اعتبار ثبت شد و پس از بررسی فیش اعمال می‌شود", "user_credit", u.credit, "request", draft(u, null, price, q));
        card(u, s(q, "credit_card"), false);
        String link = gateway(u, null, price, 0, "افزایش اعتبار کیف پول");
        return ok("در حال انتقال به درگاه پرداخت", "user_credit", u.credit, "price", String.valueOf(price), "gateway", "stub", "gateway_link", link);
    }

    /** Admin action: accept a pending bank draft (credit added; the order, if any, paid from it). */
    void approveDraft(long id) {
        for (Draft d : drafts)
            if (d.id == id && d.status.equals("PENDING")) {
                d.status = "ACCEPTED";
                d.status_present = "تایید شده";
                long price = Long.parseLong(d.price);
                ledger(d.user, price, "واریز با فیش بانکی " + d.bank_receipt, d.order == null ? null : d.order.id);
                if (d.order != null && !d.order.paid) payOrder(d.user, d.order, price);
                else notify(d.user, "NOTIFICATION", null, "افزایش اعتبار", money(price) + " به کیف پول شما افزوده شد.", d.user.notification_topic);
            }
    }

    // ---- tickets ----
    private Ticket ticket(User u, String id) {
        for (Ticket t : u.tickets)
            if (String.valueOf(t.id).equals(id)) {
                t.created_ago = ago(t.at);
                t.total_replies = t.replies.size();
                t.unread_replies = 0;
                for (Reply r : t.replies) {
                    r.replied_ago = ago(r.at);
                    if (r.clerk_replied && !r.seen) t.unread_replies++;
                }
                return t;
            }
        throw err(404, "ticket_not_found", "تیکت یافت نشد");
    }

    private static void setStatus(Ticket t, String status) {
        t.status = status;
        t.status_present = status.equals("COMPLETED") ? "بسته شده" : status.equals("ANSWERED") ? "پاسخ داده شده" : "در انتظار پاسخ";
    }

    Map<String, Object> tickets(User u) {
        List<Ticket> l = new ArrayList<>();
        for (Ticket t : u.tickets) l.add(0, ticket(u, String.valueOf(t.id)));
        return ok("", "tickets", l);
    }

    Map<String, Object> ticketDetails(User u, String id) { return ok("", "ticket", ticket(u, id)); }

    Map<String, Object> createTicket(User u, Map<String, String> q, Map<String, Multipart> f) {
        String department = null;
        for (JsonElement d : data.getAsJsonArray("departments"))
            if (String.valueOf(d.getAsJsonObject().get("id").getAsInt()).equals(s(q, "department"))) department = str(d.getAsJsonObject(), "name");
        List<String> errors = new ArrayList<>();
        if (department == null) errors.add("دپارتمان را انتخاب کنید");
        if (s(q, "subject").isEmpty()) errors.add("موضوع تیکت را وارد کنید");
        check(errors);
        Ticket t = new Ticket();
        t.id = next("ticket", 1);
        t.at = now();
        t.department = department;
        t.subject = s(q, "subject");
        t.content = s(q, "content");
        Multipart part = f.containsKey("user_attachment") ? f.get("user_attachment") : f.isEmpty() ? null : f.values().iterator().next();
        t.attachment = part == null ? null : storeFile(part);
        t.creator = u.name;
        t.created_at = date(t.at);
        setStatus(t, "PENDING");
        u.tickets.add(t);
        return ok("تیکت شما ثبت شد");
    }

    private Reply reply(Ticket t, String content, boolean clerk, String creator) {
        Reply r = new Reply();
        r.id = next("reply", 1);
        r.at = now();
        r.content = content;
        r.clerk_replied = clerk;
        r.creator = creator;
        r.replied_at = date(r.at);
        r.replied_ago = ago(r.at);
        t.replies.add(r);
        setStatus(t, clerk ? "ANSWERED" : "PENDING");
        return r;
    }

    Map<String, Object> replyTicket(User u, String id, Map<String, String> q) {
        Ticket t = ticket(u, id);
        if (t.status.equals("COMPLETED")) throw err(422, "ticket_closed", "این تیکت بسته شده است");
        if (s(q, "content").isEmpty()) throw err(422, "validation_error", "متن پاسخ را وارد کنید");
        reply(t, s(q, "content"), false, u.name);
        return ok("پاسخ شما ثبت شد");
    }

    Map<String, Object> ticketSeen(User u, String id) {
        for (Reply r : ticket(u, id).replies) r.seen = true;
        return ok("");
    }

    Map<String, Object> closeTicket(User u, String id) {
        Ticket t = ticket(u, id);
        if (t.status.equals("COMPLETED")) throw err(422, "ticket_closed", "این تیکت قبلا بسته شده است");
        setStatus(t, "COMPLETED");
        return ok("تیکت بسته شد");
    }

    /** Admin action: a clerk answers a ticket (unread count and a TICKET notification for the owner). */
    void clerkReply(int ticketId, String content) {
        for (User u : users.values())
            for (Ticket t : u.tickets)
                if (t.id == ticketId) {
                    reply(t, content, true, "پشتیبانی");
                    notify(u, "TICKET", t.id, "پاسخ تیکت", "به تیکت «" + t.subject + "» پاسخ داده شد.", u.notification_topic);
                }
    }
}
