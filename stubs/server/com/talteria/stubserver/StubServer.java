/*
 * Serves the app's REST calls from memory through the JDK HttpServer on 127.0.0.1. Each request
 * body is read in full, then routed under one lock on the server, so handlers share the maps of
 * accounts, sessions, rows and poll blocks without locking of their own. Login, sign-up, the
 * sign-up checks, error reports and the purchase call are answered without a signature. Every
 * other /api/ call needs an OAuth 1.0a signature made with the client key and secret and with a
 * token that login or sign-up handed out. Sync stores the rows the app sent, then answers them
 * together with rows that other sessions changed; a large first sync moves its added entries into
 * poll blocks. Media files and public pages are served outside /api/ and need no signature.
 */
package com.talteria.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.mindrot.jbcrypt.BCrypt;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the app's REST server (the base URL of RetrofitFactory and RestClient, which the
 * talteria.api property points here), which can't be had: accounts, OAuth 1.0a tokens, sync and
 * polling, media uploads served back by URL, entry and journal locks, public links, sharing,
 * devices, account deletion and error reports. Everything is kept in memory. Paths and JSON
 * fields are those of the app's network/api services and RestClient callers; times are seconds,
 * except the renewal date (milliseconds). Failures are a 200 reply holding {"error":{"message"}},
 * and a signed call with a token this server never issued (or a bad signature) gets a 401.
 * Run alone: java -cp test-classes:gson:jbcrypt com.talteria.stubserver.StubServer [port]
 */
public class StubServer implements HttpHandler {

    // Client field [> reply field] [:L number | :B boolean]; a missing value is "", 0 or false.
    private static final String[] JOURNAL = {"name", "created:L", "modified:L", "updated:L",
            "locked>is_locked:B", "password>password_hash", "password_hint", "lock_type_id:L",
            "is_encrypted:B", "auto:B", "remember_password:B"};
    private static final String[] COVER = {"name", "created:L", "updated:L", "start_colour", "end_colour"};
    private static final String[] REMINDER = {"frequency", "general_time", "hour:L", "minute:L", "day:L",
            "weekday:L", "send_mobile:B", "send_email:B", "created:L", "updated:L"};
    private static final String[] ENTRY = {"title", "richtext_body", "locked:B", "password>password_hash",
            "password_hint", "append_index:L", "created:L", "modified:L", "opened:L"};
    private static final String[] PHOTO = {"caption", "position:L", "created:L", "updated:L", "photo_source"};
    private static final String[] TAG = {"name", "created:L", "updated>modified:L"};
    private static final String[] LINK = {"created:L", "updated:L"};
    // Fields only the server sets, as a new row starts with them.
    private static final Map<String, String> DEFAULTS = Map.of(
            "journal", "{is_default:false,is_classroom_master:false,is_classroom_slave:false}",
            "entry", "{is_encrypted:false,shared:false,is_public:false,is_read_only:false,"
                    + "is_submitted:false,is_received:false,public_link_url:''}");
    private static final String UNPAID = "Your purchase could not be verified, so your account was not upgraded.";

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<Long, Row> mRows = new LinkedHashMap<>();
    private final Map<String, List<JsonArray>> mPollBlocks = new HashMap<>();
    private final List<String> mErrorReports = new ArrayList<>();
    private final String mClientKey = token();
    private final String mClientSecret = token();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mRoot;
    private long mNextId = 1;
    private int mPollBlockSize = 50;

    private static class Account {
        long mId;
        String mEmail, mFirstName, mLastName, mPasswordHash;
        boolean mPro;
        long mRenewalDate;
    }

    private static class Session {
        Account mAccount;
        String mToken, mSecret;
    }

    /** One stored object of a user; mData holds its fields as the app reads them back. */
    private static class Row {
        long mId, mUserId;
        String mKind;
        long mParentId;     // journal of a cover, reminder or entry; entry of a photo; tag of a link
        long mLinkId;       // journal or entry that a tag link points to
        JsonObject mData;
        boolean mDeleted;
        long mCreatedAt, mChangedAt;
        String mChangedBy;  // token of the session that made the last change (null: the server)
        String mClientToken;
        long mClientId;     // the app's own row id, under the session that sent it
        byte[] mImage;
    }

    private static class Reply {
        final int mStatus;
        final String mType;
        final byte[] mBytes;

        Reply(int status, String type, byte[] bytes) {
            mStatus = status;
            mType = type;
            mBytes = bytes;
        }
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.mServer.createContext("/", server);
        server.mExecutor = Executors.newCachedThreadPool();
        server.mServer.setExecutor(server.mExecutor);
        server.mServer.start();
        server.mRoot = "http://127.0.0.1:" + server.mServer.getAddress().getPort() + "/";
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server at " + server.baseUrl() + " (talteria.api)");
    }

    public String baseUrl() {
        return mRoot + "api/";
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    // ---- For tests: accounts and data made on the server side, and what it holds ----

    /** Makes an account as sign-up does (with its default journal) and returns its user id. */
    public synchronized long createAccount(String fullName, String email, String password) {
        Account account = new Account();
        account.mId = mNextId++;
        account.mEmail = email.trim();
        String[] names = fullName.trim().split("\\s+", 2);
        account.mFirstName = names[0];
        account.mLastName = names.length > 1 ? names[1] : "";
        account.mPasswordHash = BCrypt.hashpw(password, BCrypt.gensalt(6));
        mAccounts.put(account.mEmail.toLowerCase(Locale.ROOT), account);
        mRows.get(addJournal(email, "My Journal")).mData.addProperty("is_default", true);
        return account.mId;
    }

    public synchronized long addJournal(String email, String name) {
        long now = now();
        return store(null, account(email).mId, "journal", 0, obj("name", name, "created", now, "modified", now,
                "updated", now, "lock_type_id", 1), JOURNAL, null).mId;
    }

    public synchronized long addEntry(long journalId, String title, String body) {
        long now = now();
        return store(null, mRows.get(journalId).mUserId, "entry", journalId, obj("title", title,
                "richtext_body", body, "created", now, "modified", now, "opened", now), ENTRY, null).mId;
    }

    public synchronized void setPro(String email, long renewalDateMillis) {
        account(email).mPro = true;
        account(email).mRenewalDate = renewalDateMillis;
    }

    /** A first sync with more entries than this answers the rest in poll blocks of this size. */
    public synchronized void setPollBlockSize(int size) {
        mPollBlockSize = size;
    }

    /** Forgets the user's tokens, so the next signed call gets a 401. */
    public synchronized void revokeTokens(String email) {
        mSessions.values().removeIf(s -> s.mAccount == account(email));
    }

    /** Live rows of a kind (journal, cover, reminder, entry, photo, tag, journal_tag, entry_tag, device, share). */
    public synchronized List<JsonObject> list(String email, String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (Row r : rows(account(email).mId, kind, -1)) {
            if (!r.mDeleted) {
                list.add(json(r, null, null));
            }
        }
        return list;
    }

    public synchronized List<String> errorReports() {
        return new ArrayList<>(mErrorReports);
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (Exception e) {
            reply = respond(500, error(String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.mType);
        ex.sendResponseHeaders(reply.mStatus, reply.mBytes.length == 0 ? -1 : reply.mBytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.mBytes);
        }
    }

    private Reply route(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        List<Long> ids = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(path);
        while (m.find()) {
            ids.add(Long.parseLong(m.group()));
        }
        String route = ex.getRequestMethod() + " " + path.replaceAll("\\d+", "#");
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JsonObject in = type.contains("json") && body.length > 0
                ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            in.addProperty(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }

        if (route.startsWith("GET /media/")) {
            Row media = ids.isEmpty() ? null : mRows.get(ids.get(0));
            return media == null || media.mDeleted || media.mImage == null
                    ? respond(404, error("Not found.")) : new Reply(200, "image/jpeg", media.mImage);
        }
        if (route.startsWith("GET /public/")) {
            return publicPage(path.substring("/public/".length()));
        }
        if (!path.startsWith("/api/")) {
            return respond(404, error("Not found."));
        }
        String call = route.replaceFirst(" /api/", " ");
        switch (call) {
            case "POST user/login":
                return respond(200, login(in));
            case "POST user/free_signup":
                return respond(200, signUp(in));
            case "POST user/report_android_client_error":
                mErrorReports.add(str(in, "details"));
                return respond(200, obj("success", true));
            case "GET user/verify_existing":
                return respond(200, findUser(str(in, "email"), str(in, "password")) == null
                        ? error("The email or password you entered is incorrect.") : obj("success", true));
            case "GET user/verify_new":
                String problem = signUpProblem(str(in, "first_name"), str(in, "email"), str(in, "password"));
                return respond(200, problem != null ? error(problem)
                        : !str(in, "password").equals(str(in, "retype_password"))
                        ? error("The passwords you entered do not match.") : obj("success", true));
            case "POST user/gopro_and_login":
                return respond(200, error(UNPAID));
        }

        Session s = authenticate(ex);
        if (s == null) {
            return respond(401, error("Your session is no longer valid. Please log in again."));
        }
        long userId = s.mAccount.mId;
        switch (call) {
            case "POST user/upgrade_existing_account":
                return respond(200, error(UNPAID));
            case "POST user/sync":
                return respond(200, sync(s, in));
            case "POST user/poll":
                return respond(200, poll(s, in));
            case "GET user/reminders":
                JsonArray journals = new JsonArray();
                for (Row j : rows(userId, "journal", -1)) {
                    if (!j.mDeleted) {
                        journals.add(obj("journal", obj("id", j.mId, "reminders", live(userId, "reminder", j.mId))));
                    }
                }
                return respond(200, journals);
            case "GET tags":
                JsonArray tags = new JsonArray();
                for (Row t : rows(userId, "tag", -1)) {
                    if (!t.mDeleted) {
                        JsonObject tag = json(t, "update", null);
                        tag.add("journals", live(userId, "journal_tag", t.mId));
                        tag.add("entries", live(userId, "entry_tag", t.mId));
                        tags.add(obj("tag", tag));
                    }
                }
                return respond(200, tags);
            case "POST user/request_account_deletion":
                // No mail can be sent, so the deletion is done at once, as the mailed link would.
                mRows.values().removeIf(r -> r.mUserId == userId);
                mSessions.values().removeIf(other -> other.mAccount == s.mAccount);
                mAccounts.values().remove(s.mAccount);
                return respond(200, obj("success", true));
            case "PUT user/register_device":
                Row device = null;
                for (Row d : rows(userId, "device", -1)) {
                    if (str(d.mData, "uuid").equals(str(in, "uuid"))) {
                        device = d;
                    }
                }
                store(s, userId, "device", 0, in, new String[] {"uuid", "registration_id", "client"}, device);
                return respond(200, obj("success", true));
            case "PUT journals/#":
                return respond(200, lockJournal(s, find(userId, "journal", ids.get(0)), in.getAsJsonObject("journal")));
            case "PUT journals/#/entries/#":
                return respond(200, updateEntry(s, entry(userId, ids), in.getAsJsonObject("entry")));
            case "POST journals/#/entries/#/public_link":
            case "DELETE journals/#/entries/#/public_link":
                Row linked = entry(userId, ids);
                if (linked == null) {
                    return respond(200, error("That entry could not be found."));
                }
                boolean open = call.startsWith("POST");
                if (open != linked.mData.get("is_public").getAsBoolean()) {
                    linked.mData.addProperty("is_public", open);
                    linked.mData.addProperty("public_link_url", open ? mRoot + "public/" + token() : "");
                    touch(linked, s);
                }
                return respond(200, obj("entry", json(linked, null, null)));
            case "POST journals/#/entries/#/share":
                Row shared = entry(userId, ids);
                if (shared == null || str(in, "share_recipients").trim().isEmpty()) {
                    return respond(200, error(shared == null ? "That entry could not be found."
                            : "Please enter at least one email address."));
                }
                store(s, userId, "share", shared.mId, in, new String[] {"share_recipients", "share_message"}, null);
                shared.mData.addProperty("shared", true);
                touch(shared, s);
                return respond(200, obj("entry", json(shared, null, null)));
            case "PUT journals/#/journal_cover/#":
            case "PUT journals/#/entries/#/photos/#":
                boolean cover = call.contains("journal_cover");
                Row target = find(userId, cover ? "cover" : "photo", ids.get(ids.size() - 1));
                byte[] image = imagePart(body, type);
                if (target == null || target.mParentId != ids.get(ids.size() - 2) || image == null) {
                    return respond(200, error(target == null ? "That photo could not be found."
                            : "No image was sent."));
                }
                target.mImage = image;
                touch(target, s);
                return respond(200, obj(cover ? "journal_cover" : "photo", json(target, null, null)));
        }
        return respond(404, error("Not found."));
    }

    // ---- Accounts ----

    private JsonObject login(JsonObject in) {
        // LoginLockingActivity (an older screen) sends no CAPTCHA token; a sent one must not be blank.
        if (in.has("turnstile") && str(in, "turnstile").trim().isEmpty()) {
            return error("Please complete the CAPTCHA.");
        }
        Account account = findUser(str(in, "email"), str(in, "password"));
        return account == null ? error("The email or password you entered is incorrect.") : session(account);
    }

    private JsonObject signUp(JsonObject in) {
        if (str(in, "turnstile").trim().isEmpty()) {
            return error("Please complete the CAPTCHA.");
        }
        String problem = signUpProblem(str(in, "full_name"), str(in, "email"), str(in, "password"));
        if (problem != null) {
            return error(problem);
        }
        createAccount(str(in, "full_name"), str(in, "email"), str(in, "password"));
        return session(account(str(in, "email")));
    }

    private String signUpProblem(String name, String email, String password) {
        if (name.trim().isEmpty() || email.trim().isEmpty() || password.isEmpty()) {
            return "Please enter your full name, email address and password.";
        }
        if (!email.contains("@")) {
            return "Please enter a valid email address.";
        }
        return mAccounts.containsKey(email.trim().toLowerCase(Locale.ROOT))
                ? "An account with this email address already exists." : null;
    }

    private Account findUser(String email, String password) {
        Account account = mAccounts.get(email.trim().toLowerCase(Locale.ROOT));
        return account != null && BCrypt.checkpw(password, account.mPasswordHash) ? account : null;
    }

    private Account account(String email) {
        return mAccounts.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** A new token for the account, in the reply that login and sign-up give. */
    private JsonObject session(Account account) {
        Session s = new Session();
        s.mAccount = account;
        s.mToken = token();
        s.mSecret = token();
        mSessions.put(s.mToken, s);
        return obj("user_id", account.mId, "first_name", account.mFirstName, "last_name", account.mLastName,
                "is_pro", account.mPro, "renewal_date", account.mRenewalDate, "oauth_token", s.mToken,
                "oauth_token_secret", s.mSecret, "client_key", mClientKey, "client_secret", mClientSecret);
    }

    /** The session of a request signed with OAuth 1.0a HMAC-SHA1 (RFC 5849), or null. */
    private Session authenticate(HttpExchange ex) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> oauth = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) {
            oauth.put(m.group(1), decode(m.group(2)));
        }
        String signature = oauth.remove("oauth_signature");
        oauth.remove("realm");
        Session s = mSessions.get(oauth.get("oauth_token"));
        // oauth_nonce, oauth_timestamp, oauth_signature_method and oauth_version are only signed
        // here, never checked, and every signature is verified as HMAC-SHA1. RFC 5849 has a server
        // refuse a nonce, timestamp and token combination it has already seen, so a request sent
        // again is accepted by this stub.
        if (s == null || signature == null || !mClientKey.equals(oauth.get("oauth_consumer_key"))) {
            return null;
        }
        List<String[]> params = new ArrayList<>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            params.add(new String[] {encode(e.getKey()), encode(e.getValue())});
        }
        // Only the header and query parameters enter the base string here. RFC 5849 also counts
        // the parameters of a single-part form-encoded request body, so a client that signs such a
        // body gets a 401 from this stub.
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.add(new String[] {encode(decode(kv[0])), encode(kv.length > 1 ? decode(kv[1]) : "")});
        }
        params.sort(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]));
        StringBuilder normalized = new StringBuilder();
        for (String[] p : params) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
        }
        // The base string URI is always built with http and the lowercased Host header, dropping
        // only a trailing :80. RFC 5849 uses the request's own scheme and drops :443 for https, so
        // only plain-HTTP signatures check out here.
        String host = ex.getRequestHeaders().getFirst("Host").toLowerCase(Locale.ROOT).replaceFirst(":80$", "");
        String base = ex.getRequestMethod().toUpperCase(Locale.ROOT) + "&"
                + encode("http://" + host + ex.getRequestURI().getRawPath()) + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(mClientSecret) + "&" + encode(s.mSecret))
                .getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8)) ? s : null;
    }

    // ---- Sync ----

    /**
     * Stores what the app sent, then answers every row it sent ("saved", with its client_id; a
     * trashed entry as "delete") and every row another session changed since the time it sent
     * (all live rows on a first sync), journals holding their cover, reminders and entries.
     */
    private JsonObject sync(Session s, JsonObject in) {
        long since = num(in, "sync_last_time_i");
        long userId = s.mAccount.mId;
        Map<Row, Long> sent = new HashMap<>();
        for (JsonElement je : array(in, "journals")) {
            JsonObject j = je.getAsJsonObject();
            Row journal = sent(sent, j, store(s, userId, "journal", 0, j, JOURNAL, known(s, "journal", j)));
            if (j.has("journal_cover")) {
                JsonObject c = j.getAsJsonObject("journal_cover");
                // One cover per journal; its image stays while the app keeps the same custom cover.
                List<Row> covers = rows(userId, "cover", journal.mId);
                Row existing = known(s, "cover", c);
                existing = existing != null || covers.isEmpty() ? existing : covers.get(0);
                boolean sameImage = existing != null && !str(c, "normal_url").isEmpty()
                        && str(existing.mData, "name").equals(str(c, "name"));
                Row cover = sent(sent, c, store(s, userId, "cover", journal.mId, c, COVER, existing));
                cover.mImage = sameImage ? cover.mImage : null;
            }
            for (JsonElement r : array(j, "reminders")) {
                sent(sent, r.getAsJsonObject(), store(s, userId, "reminder", journal.mId, r.getAsJsonObject(),
                        REMINDER, known(s, "reminder", r.getAsJsonObject())));
            }
            for (JsonElement ee : array(j, "entries")) {
                JsonObject e = ee.getAsJsonObject();
                Row entry = sent(sent, e, store(s, userId, "entry", journal.mId, e, ENTRY, known(s, "entry", e)));
                if (!entry.mData.get("locked").getAsBoolean()) {
                    entry.mData.addProperty("is_encrypted", false);
                }
                for (JsonElement p : array(e, "photos")) {
                    sent(sent, p.getAsJsonObject(), store(s, userId, "photo", entry.mId, p.getAsJsonObject(),
                            PHOTO, known(s, "photo", p.getAsJsonObject())));
                }
            }
        }
        for (JsonElement te : array(in, "tags")) {
            JsonObject t = te.getAsJsonObject();
            Row tag = sent(sent, t, store(s, userId, "tag", 0, t, TAG, known(s, "tag", t)));
            storeLinks(s, sent, tag, array(t, "journals"), "journal");
            storeLinks(s, sent, tag, array(t, "entries"), "entry");
        }

        JsonArray journals = new JsonArray();
        for (Row j : rows(userId, "journal", -1)) {
            JsonObject journal = reply(j, since, s, sent);
            if (journal == null && j.mDeleted) {
                continue;
            }
            JsonArray reminders = replies(userId, "reminder", j.mId, since, s, sent);
            JsonArray entries = new JsonArray();
            for (Row e : rows(userId, "entry", j.mId)) {
                JsonObject entry = reply(e, since, s, sent);
                JsonArray photos = e.mDeleted ? null : replies(userId, "photo", e.mId, since, s, sent);
                if (entry == null && photos != null && photos.size() > 0) {
                    entry = json(e, "update", null);
                }
                if (entry != null && photos != null) {
                    entry.add("photos", photos);
                }
                if (entry != null) {
                    entries.add(entry);
                }
            }
            JsonArray covers = replies(userId, "cover", j.mId, since, s, sent);
            if (journal == null && covers.size() + reminders.size() + entries.size() == 0) {
                continue;
            }
            journal = journal != null ? journal : obj("sync_action", "nochange", "id", j.mId);
            if (covers.size() > 0) {
                journal.add("journal_cover", covers.get(0));
            }
            journal.add("reminders", reminders);
            journal.add("entries", entries);
            journals.add(journal);
        }
        JsonArray tags = new JsonArray();
        for (Row t : rows(userId, "tag", -1)) {
            JsonArray journalTags = replies(userId, "journal_tag", t.mId, since, s, sent);
            JsonArray entryTags = replies(userId, "entry_tag", t.mId, since, s, sent);
            JsonObject tag = reply(t, since, s, sent);
            if (tag == null && journalTags.size() + entryTags.size() > 0 && !t.mDeleted) {
                tag = json(t, "update", null);
            }
            if (tag != null) {
                tag.add("journals", journalTags);
                tag.add("entries", entryTags);
                tags.add(tag);
            }
        }

        JsonObject reply = obj("sync_request_complete", true, "journals", journals, "tags", tags);
        List<JsonArray> blocks = since == 0 ? splitIntoBlocks(journals) : new ArrayList<>();
        if (!blocks.isEmpty()) {
            mPollBlocks.put(userId + " " + str(in, "sync_request_id"), blocks);
            reply.addProperty("sync_request_complete", false);
            reply.addProperty("sync_total_blocks", blocks.size());
        }
        return reply;
    }

    /** Journal and entry tag links: the app sends them as add or trash, with or without an id. */
    private void storeLinks(Session s, Map<Row, Long> sent, Row tag, JsonArray links, String kind) {
        for (JsonElement le : links) {
            JsonObject link = le.getAsJsonObject();
            Row to = known(s, kind, obj("id", num(link, kind + "_id"),
                    "client_id", num(link, "client_" + kind + "_id")));
            if (to == null) {
                continue;
            }
            Row existing = known(s, kind + "_tag", link);
            for (Row r : rows(tag.mUserId, kind + "_tag", tag.mId)) {
                if (existing == null && r.mLinkId == to.mId) {
                    existing = r;
                }
            }
            sent(sent, link, store(s, tag.mUserId, kind + "_tag", tag.mId, link, LINK, existing)).mLinkId = to.mId;
        }
    }

    /** A first sync's new entries beyond the block size go to poll blocks, in journals marked nochange. */
    private List<JsonArray> splitIntoBlocks(JsonArray journals) {
        List<JsonArray> blocks = new ArrayList<>();
        int total = 0;
        for (JsonElement j : journals) {
            for (JsonElement e : j.getAsJsonObject().getAsJsonArray("entries")) {
                total += str(e.getAsJsonObject(), "sync_action").equals("add") ? 1 : 0;
            }
        }
        if (total <= mPollBlockSize) {
            return blocks;
        }
        int inBlock = mPollBlockSize;
        for (JsonElement je : journals) {
            JsonObject journal = je.getAsJsonObject();
            JsonArray kept = new JsonArray();
            JsonArray moved = null;
            for (JsonElement e : journal.getAsJsonArray("entries")) {
                if (!str(e.getAsJsonObject(), "sync_action").equals("add")) {
                    kept.add(e);
                    continue;
                }
                if (inBlock == mPollBlockSize) {
                    blocks.add(new JsonArray());
                    inBlock = 0;
                    moved = null;
                }
                if (moved == null) {
                    moved = new JsonArray();
                    blocks.get(blocks.size() - 1).add(obj("sync_action", "nochange", "id", num(journal, "id"),
                            "entries", moved));
                }
                moved.add(e);
                inBlock++;
            }
            journal.add("entries", kept);
        }
        return blocks;
    }

    private JsonObject poll(Session s, JsonObject in) {
        String key = s.mAccount.mId + " " + str(in, "sync_request_id");
        long block = num(in, "block");
        List<JsonArray> blocks = mPollBlocks.get(key);
        if (block == -1) {
            mPollBlocks.remove(key);
            return obj("success", true);
        }
        if (blocks == null || block < 1 || block > blocks.size()) {
            return error("There is no such sync block.");
        }
        return obj("journals", blocks.get((int) block - 1));
    }

    private JsonArray replies(long userId, String kind, long parent, long since, Session s, Map<Row, Long> sent) {
        JsonArray replies = new JsonArray();
        for (Row r : rows(userId, kind, parent)) {
            JsonObject reply = reply(r, since, s, sent);
            if (reply != null) {
                replies.add(reply);
            }
        }
        return replies;
    }

    /** How the row is answered to this sync, or null when it is left out. */
    private JsonObject reply(Row r, long since, Session s, Map<Row, Long> sent) {
        boolean isEntry = r.mKind.equals("entry");
        if (sent.containsKey(r)) {
            // The app removes its row on "delete" by id; a trash it sent is answered so.
            return isEntry && r.mDeleted ? obj("sync_action", "delete", "id", r.mId) : json(r, "saved", sent.get(r));
        }
        if (since == 0 ? r.mDeleted : r.mChangedAt < since || s.mToken.equals(r.mChangedBy)) {
            return null;
        }
        if (r.mDeleted) {
            return isEntry ? obj("sync_action", "delete", "id", r.mId) : json(r, "trash", null);
        }
        return json(r, r.mCreatedAt >= since ? "add" : "update", null);
    }

    private Row sent(Map<Row, Long> sent, JsonObject in, Row row) {
        sent.put(row, num(in, "client_id"));
        return row;
    }

    /**
     * Writes the fields into the row (a new one when row is null) as the session's change. An id
     * of 0, or one this user doesn't have, makes a new row; trash marks it deleted.
     */
    private Row store(Session s, long userId, String kind, long parent, JsonObject in, String[] fields, Row row) {
        Row r = row != null ? row : find(userId, kind, num(in, "id"));
        if (r == null) {
            r = new Row();
            r.mId = mNextId++;
            r.mUserId = userId;
            r.mKind = kind;
            r.mCreatedAt = now();
            r.mData = DEFAULTS.containsKey(kind) ? JsonParser.parseString(DEFAULTS.get(kind)).getAsJsonObject()
                    : new JsonObject();
            r.mClientToken = s != null ? s.mToken : null;
            r.mClientId = num(in, "client_id");
            mRows.put(r.mId, r);
        }
        r.mParentId = parent;
        r.mDeleted = str(in, "sync_action").equals("trash");
        for (String field : fields) {
            String name = field.replaceFirst(":.$", "");
            String from = name.replaceFirst(">.*", "");
            String to = name.replaceFirst(".*>", "");
            if (field.endsWith(":L")) {
                r.mData.addProperty(to, num(in, from));
            } else if (field.endsWith(":B")) {
                r.mData.addProperty(to, bool(in.get(from)));
            } else {
                r.mData.addProperty(to, str(in, from));
            }
        }
        touch(r, s);
        return r;
    }

    /** The row as the app reads it; client_id only when given (rows the app sent). */
    private JsonObject json(Row r, String action, Long clientId) {
        JsonObject o = r.mData.deepCopy();
        o.addProperty("id", r.mId);
        if (action != null) {
            o.addProperty("sync_action", action);
        }
        if (clientId != null && clientId > 0) {
            o.addProperty("client_id", clientId);
        }
        switch (r.mKind) {
            case "journal":
                o.addProperty("total_entries",
                        rows(r.mUserId, "entry", r.mId).stream().filter(e -> !e.mDeleted).count());
                break;
            case "entry":
                o.addProperty("journal_id", r.mParentId);
                break;
            case "cover":
                o.addProperty("normal_url", r.mImage != null ? mRoot + "media/cover_" + r.mId + ".jpg" : "");
                break;
            case "photo":
                o.addProperty("entry_id", r.mParentId);
                o.addProperty("tray_url", mRoot + "media/photo_" + r.mId + ".jpg");
                o.addProperty("large_url", mRoot + "media/photo_" + r.mId + ".jpg");
                break;
            case "journal_tag":
                o.addProperty("journal_id", r.mLinkId);
                break;
            case "entry_tag":
                o.addProperty("entry_id", r.mLinkId);
                break;
        }
        return o;
    }

    private JsonArray live(long userId, String kind, long parent) {
        JsonArray live = new JsonArray();
        for (Row r : rows(userId, kind, parent)) {
            if (!r.mDeleted) {
                live.add(json(r, "update", null));
            }
        }
        return live;
    }

    private List<Row> rows(long userId, String kind, long parent) {
        List<Row> rows = new ArrayList<>();
        for (Row r : mRows.values()) {
            if (r.mUserId == userId && r.mKind.equals(kind) && (parent < 0 || r.mParentId == parent)) {
                rows.add(r);
            }
        }
        return rows;
    }

    private Row find(long userId, String kind, long id) {
        Row r = mRows.get(id);
        return r != null && r.mUserId == userId && r.mKind.equals(kind) ? r : null;
    }

    /** The row with the id sent, else the one this session sent before under the same client_id. */
    private Row known(Session s, String kind, JsonObject in) {
        Row row = find(s.mAccount.mId, kind, num(in, "id"));
        long clientId = num(in, "client_id");
        for (Row r : rows(s.mAccount.mId, kind, -1)) {
            if (row == null && clientId > 0 && s.mToken.equals(r.mClientToken) && r.mClientId == clientId) {
                row = r;
            }
        }
        return row;
    }

    private void touch(Row r, Session s) {
        r.mChangedAt = now();
        r.mChangedBy = s != null ? s.mToken : null;
    }

    // ---- Locks, links and media ----

    private Row entry(long userId, List<Long> ids) {
        Row entry = find(userId, "entry", ids.get(1));
        return entry != null && !entry.mDeleted && entry.mParentId == ids.get(0) ? entry : null;
    }

    /** Locks (the body encrypted with the password when asked) or unlocks an entry. */
    private JsonObject updateEntry(Session s, Row entry, JsonObject in) throws Exception {
        if (entry == null || in == null) {
            return error("That entry could not be found.");
        }
        String password = str(in, "plain_password");
        JsonObject data = entry.mData;
        if (str(in, "unlock").equals("true")) {
            String hash = str(data, "password_hash");
            if (!hash.startsWith("$2") || !BCrypt.checkpw(password, hash)) {
                return error("The password you entered is incorrect.");
            }
            if (data.get("is_encrypted").getAsBoolean()) {
                data.addProperty("richtext_body", crypt(Cipher.DECRYPT_MODE, password, str(data, "richtext_body")));
            }
            data.addProperty("locked", false);
            data.addProperty("is_encrypted", false);
            data.addProperty("password_hash", "");
            data.addProperty("password_hint", "");
        } else if (str(in, "lock").equals("true")) {
            String problem = passwordProblem(password, str(in, "retype_password"));
            if (problem != null) {
                return error(problem);
            }
            boolean encrypt = str(in, "lock_type").equals("encrypt");
            data.addProperty("title", str(in, "title"));
            data.addProperty("richtext_body", encrypt ? crypt(Cipher.ENCRYPT_MODE, password, str(in, "body"))
                    : str(in, "body"));
            for (String time : new String[] {"created", "modified", "opened"}) {
                data.addProperty(time, num(in, time));
            }
            data.addProperty("locked", true);
            data.addProperty("is_encrypted", encrypt);
            data.addProperty("password_hash", BCrypt.hashpw(password, BCrypt.gensalt(6)));
            data.addProperty("password_hint", str(in, "password_hint"));
        } else {
            return error("Nothing to update.");
        }
        touch(entry, s);
        return obj("entry", json(entry, null, null));
    }

    private JsonObject lockJournal(Session s, Row journal, JsonObject in) {
        if (journal == null || journal.mDeleted || in == null || !str(in, "lock").equals("true")) {
            return error(journal == null || journal.mDeleted ? "That journal could not be found."
                    : "Nothing to update.");
        }
        String problem = passwordProblem(str(in, "plain_password"), str(in, "retype_password"));
        if (problem != null) {
            return error(problem);
        }
        journal.mData.addProperty("is_locked", true);
        journal.mData.addProperty("is_encrypted", str(in, "lock_type").equals("encrypt"));
        journal.mData.addProperty("password_hash", BCrypt.hashpw(str(in, "plain_password"), BCrypt.gensalt(6)));
        journal.mData.addProperty("password_hint", str(in, "password_hint"));
        journal.mData.addProperty("updated", now());
        touch(journal, s);
        return obj("journal", json(journal, null, null));
    }

    private static String passwordProblem(String password, String retyped) {
        return password.isEmpty() ? "Please enter a password."
                : !password.equals(retyped) ? "The passwords you entered do not match." : null;
    }

    /** AES-GCM with a key made from the password; the text is salt, nonce and ciphertext in Base64. */
    private String crypt(int mode, String password, String text) throws Exception {
        byte[] in = mode == Cipher.ENCRYPT_MODE ? text.getBytes(StandardCharsets.UTF_8)
                : Base64.getDecoder().decode(text);
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        if (mode == Cipher.ENCRYPT_MODE) {
            mRandom.nextBytes(salt);
            mRandom.nextBytes(nonce);
        } else {
            ByteBuffer.wrap(in).get(salt).get(nonce);
            in = Arrays.copyOfRange(in, 28, in.length);
        }
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] out = cipher.doFinal(in);
        if (mode == Cipher.DECRYPT_MODE) {
            return new String(out, StandardCharsets.UTF_8);
        }
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(28 + out.length).put(salt).put(nonce).put(out).array());
    }

    private Reply publicPage(String token) {
        for (Row r : mRows.values()) {
            if (r.mKind.equals("entry") && !r.mDeleted && !r.mData.get("locked").getAsBoolean()
                    && str(r.mData, "public_link_url").equals(mRoot + "public/" + token)) {
                String html = "<html><body><h1>" + str(r.mData, "title").replace("<", "&lt;") + "</h1>"
                        + str(r.mData, "richtext_body") + "</body></html>";
                return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        return respond(404, error("Not found."));
    }

    /** The bytes of the multipart part named "image". */
    private static byte[] imagePart(byte[] body, String type) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!m.find()) {
            return null;
        }
        byte[] boundary = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, Arrays.copyOfRange(boundary, 2, boundary.length), 0);
        while (start >= 0) {
            int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = content < 0 ? -1 : indexOf(body, boundary, content + 4);
            if (end < 0) {
                return null;
            }
            if (new String(body, start, content - start, StandardCharsets.ISO_8859_1).contains("name=\"image\"")) {
                return Arrays.copyOfRange(body, content + 4, end);
            }
            start = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    // ---- JSON and encoding helpers ----

    private Reply respond(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8",
                mGson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(String message) {
        return obj("error", obj("message", message));
    }

    /** An object from name, value pairs. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) pairs[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) pairs[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) pairs[i], (Boolean) v);
            } else {
                o.addProperty((String) pairs[i], String.valueOf(v));
            }
        }
        return o;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long num(JsonObject o, String key) {
        try {
            return o.get(key).getAsLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The app sends booleans as 0/1; true, "true" and "1" count too. */
    private static boolean bool(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) {
            return false;
        }
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean()
                : e.getAsString().equals("true") || e.getAsString().matches("[1-9]\\d*");
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
