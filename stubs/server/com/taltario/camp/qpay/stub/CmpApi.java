/*
 * Stand-in for the CMP platform's servers that the library com.syriza.cmp and the tracker (app.*)
 * call: the CMP platform API (cmplibrary_api_url_1_core: CampApp/…, CAMPApp/…, User/…), URL4's
 * error log (cmplibrary_api_url_4: CMPAPI_Extension/ErrorLog/ErrorLog), the OAuth token service
 * (cmplibrary_api_url_get_token) and the tracker's client log (apptracker_api_url_clientlog:
 * ClientLog/…LogMulti), with user pictures (CampImage/User/…) and a file store (Files/…).
 * Companies, users, items, the agreement, app versions and stored files are the keys "companies",
 * "users", "items", "agreement", "appVersions" and "files" of stubs/stub-data.json; all
 * changes stay in memory. Codes it "sends" by SMS or e-mail go to an outbox that a test reads with
 * lastCode(...) or GET /stub/cmp/outbox; otpCode(...) or GET /stub/cmp/otp?user= gives a user's
 * current one-time code (TOTP of the user's secret).
 */
package com.taltario.camp.qpay.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CmpApi implements HttpHandler {
    /** HS256 key of the tokens this stand-in issues; the app strips the signature and never checks it. */
    private static final byte[] SIGNING_KEY = "qpay-local-stand-in-token-signing-key".getBytes(StandardCharsets.UTF_8);
    private static final int TOKEN_SECONDS = 8 * 3600;
    private static final long CODE_MILLIS = 10 * 60 * 1000;
    private static final int OTP_TRIES = 5;
    private static final String LOCKED = "Account locked. account_locked";
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final List<String> NO_AUTH = Arrays.asList("campapp/getcompanyinformation", "campapp/getitems",
            "user/forgetpw", "user/verifysmscode", "user/verifyresetpassword", "user/agreement", "user/register");
    private static final List<String> NO_H3 = Arrays.asList("campapp/appversion", "campapp/updatemyphoto");

    private static class Pending {
        String userId, code;
        long expires = now() + CODE_MILLIS;
    }

    private final StubServer server;
    private final Map<String, String> s;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final String url1, path1, path4, pathToken, pathTracker;
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, JsonObject> companies = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, String> photoTypes = new HashMap<>();
    /** Stored files by name: {content type, Base64 content}. */
    private final Map<String, String[]> files = new HashMap<>();
    private final JsonArray outbox = new JsonArray();
    /** Servers that are down, for tests: "cmp" (the platform API) and "clientlog" (the tracker's client log) answer 503. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();
    /** What the app uploaded: "ErrorLog" (URL4) and the tracker's "OpenAppLogMulti", "HistoryLogMulti", "ErrorLogMulti". */
    public final Map<String, JsonArray> logs = new LinkedHashMap<>();

    public CmpApi(StubServer server) throws Exception {
        this.server = server;
        s = server.settings;
        url1 = s.get("cmplibrary_api_url_1_core");
        path1 = URI.create(url1).getPath();
        path4 = URI.create(s.get("cmplibrary_api_url_4")).getPath();
        pathToken = URI.create(s.get("cmplibrary_api_url_get_token")).getPath();
        pathTracker = URI.create(s.get("apptracker_api_url_clientlog")).getPath();
        clients.put(s.get("kci"), s.get("kcs"));
        clients.put(s.get("kci_my"), s.get("kcs_my"));
        Matcher m = Pattern.compile("<client_id>([^<]*)</client_id><client_secret>([^<]*)</client_secret>").matcher(new String(
                Files.readAllBytes(new File(server.root, "src/main/res/xml/user_token_config.xml").toPath()), StandardCharsets.UTF_8));
        while (m.find())
            clients.put(m.group(1), m.group(2));
        for (JsonElement c : server.data.getAsJsonArray("companies"))
            companies.put(str(c.getAsJsonObject(), "code").toUpperCase(), c.getAsJsonObject());
        for (JsonElement u : server.data.getAsJsonArray("users"))
            users.put(str(u.getAsJsonObject(), "userId"), u.getAsJsonObject());
        for (String name : new String[] {"ErrorLog", "OpenAppLogMulti", "HistoryLogMulti", "ErrorLogMulti"})
            logs.put(name, new JsonArray());
        for (JsonElement f : server.data.getAsJsonArray("files"))
            files.put(str(f.getAsJsonObject(), "name"), new String[] {str(f.getAsJsonObject(), "type"), str(f.getAsJsonObject(), "base64")});
    }

    // ---- what a test reads -------------------------------------------------------------------

    /** The last code sent by SMS or e-mail to a user (user id, login id, mobile or e-mail address), or null. */
    public synchronized String lastCode(String who) {
        JsonArray sent = outbox(who);
        for (int i = sent.size() - 1; i >= 0; i--) {
            JsonElement code = sent.get(i).getAsJsonObject().get("code");
            if (code != null && !code.isJsonNull())
                return code.getAsString();
        }
        return null;
    }

    /** Messages sent to a user (user id, login id, mobile or e-mail address), or all of them for null. */
    public synchronized JsonArray outbox(String who) {
        JsonArray found = new JsonArray();
        for (JsonElement e : outbox) {
            JsonObject m = e.getAsJsonObject();
            if (who == null || who.equalsIgnoreCase(str(m, "userId")) || who.equalsIgnoreCase(str(m, "loginId")) || who.equalsIgnoreCase(str(m, "to")))
                found.add(m);
        }
        return found;
    }

    /** The one-time code an authenticator app shows now for a user (user id or login id), or null. */
    public synchronized String otpCode(String who) {
        JsonObject u = users.containsKey(who) ? users.get(who) : byLogin(who);
        return u == null ? null : totp(str(u, "mfaSecret"), now() / 30000);
    }

    /** The user id of a token this stand-in issued ("Bearer …" or the bare token), or null if it is not valid now. */
    public synchronized String userOfToken(String authorization) {
        if (authorization != null && !authorization.startsWith("Bearer "))
            authorization = "Bearer " + authorization;
        JsonObject c = claims(authorization, false);
        return c == null ? null : str(c, "nameid");
    }

    /** The devices registered for biometric login of a user (user id or login id), or null. */
    public synchronized JsonArray devices(String who) {
        JsonObject u = users.containsKey(who) ? users.get(who) : byLogin(who);
        return u == null ? null : u.getAsJsonArray("devices").deepCopy();
    }

    // ---- dispatch ----------------------------------------------------------------------------

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(ex.getRequestURI(), ex.getRequestHeaders(), body);
            }
        } catch (Exception e) {
            r = json(500, envelope("500", String.valueOf(e), ""));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0)
            ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Reply route(URI uri, Headers h, byte[] body) throws Exception {
        String path = uri.getPath();
        Map<String, String> q = form(uri.getRawQuery());
        if (path.startsWith("/stub/cmp/"))
            return stub(path.substring("/stub/cmp/".length()), q);
        if (path.startsWith(pathToken))
            return token(h, form(new String(body, StandardCharsets.UTF_8)));
        if (path.startsWith(pathTracker)) {
            if (down.contains("clientlog"))
                return unavailable();
            if (!s.get("apptracker_api_url_key_clientlog").equals(h.getFirst("x-api-key")))
                return forbidden();
            return upload(path.substring(pathTracker.length()).replaceFirst("(?i)^ClientLog/", ""), JsonParser.parseString(utf8(body)));
        }
        if (path.startsWith(path4)) {
            if (!s.get("cmplibrary_api_url_4_key").equals(h.getFirst("x-api-key")))
                return forbidden();
            if (!path.substring(path4.length()).equalsIgnoreCase("CMPAPI_Extension/ErrorLog/ErrorLog"))
                return notFound();
            return upload("ErrorLog", JsonParser.parseString(utf8(body)));
        }
        String api = path.substring(path1.length()).toLowerCase();
        if (down.contains("cmp"))
            return unavailable();
        if (api.startsWith("companylogo/"))
            return logo(api.substring("companylogo/".length()).replace(".png", ""));
        if (api.startsWith("files/"))
            return files(path.substring(path1.length() + "files/".length()), h, body);
        if (api.startsWith("campimage/user/"))
            return picture(path.substring(path1.length() + "campimage/user/".length()).replace(".png", ""));
        if (!s.get("cmplibrary_api_url_1_core_key").equals(h.getFirst("x-api-key")))
            return forbidden();
        if (!NO_AUTH.contains(api) && claims(h.getFirst("Authorization"), false) == null)
            return new Reply(401, "application/json; charset=utf-8", bytes("{\"message\":\"Authorization has been denied for this request.\"}"));
        if (!NO_H3.contains(api) && !(s.get("khc").equals(h.getFirst("ContainerName"))
                && s.get("kha").equals(h.getFirst("AuthenticationCode")) && s.get("khr").equals(h.getFirst("Roles"))))
            return fail("403", "No authority.");
        if (api.equals("campapp/updatemyphoto"))
            return updateMyPhoto(h.getFirst("Content-Type"), body);
        JsonObject in = body.length > 0 ? JsonParser.parseString(utf8(body)).getAsJsonObject() : new JsonObject();
        switch (api) {
            case "campapp/appversion": return appVersion(q.get("ID"));
            case "campapp/getcompanyinformation": return companyInformation(q.get("CompanyId"), q.get("checkCode"));
            case "campapp/getsolutionbycompanyproduct": return solution(str(in, "ProductId"), str(in, "CompanyId"));
            case "campapp/initapp": return initApp(in);
            case "campapp/checkuserdevice": return checkUserDevice(in);
            case "campapp/registerservice": return registerService(in);
            case "campapp/getitems": return json(200, items(str(in, "ItemName")));
            case "campapp/campuserinfo": return userInfo(str(in, "UserId"), true);
            case "campapp/getuseraccountinfo": return userInfo(str(in, "UserId"), false);
            case "campapp/updatepassword": return updatePassword(in);
            case "campapp/updatemobile": return updateMobile(in);
            case "campapp/sendcampverifycode": return sendCampVerifyCode(str(in, "UserId"));
            case "campapp/resetusermfaconfig": return resetUserMfaConfig(str(in, "UserId"), str(in, "Code"));
            case "campapp/registeruserdevice": return registerUserDevice(in);
            case "campapp/deleteuserdevice": return deleteUserDevice(in);
            case "user/forgetpw": return forgetPw(in);
            case "user/verifysmscode": return verifySmsCode(str(in, "VerifyCode"), str(in, "Code"));
            case "user/verifyresetpassword": return verifyResetPassword(in);
            case "user/agreement": return agreement(q.get("Language"));
            case "user/acceptagreement": return acceptAgreement(str(in, "UserId"), str(in, "AgreementId"));
            case "user/extendexpired": return extendExpired(str(in, "UserId"));
            case "user/register": return register(in);
            default: return notFound();
        }
    }

    // ---- CMP platform API: CampApp / CAMPApp ---------------------------------------------------

    private Reply appVersion(String appName) {
        JsonObject app = server.data.getAsJsonObject("appVersions").getAsJsonObject(appName == null ? "" : appName);
        return app == null ? notFound() : json(200, app);
    }

    private Reply companyInformation(String companyId, String checkCode) {
        JsonObject c = companyId == null ? null : companies.get(companyId.toUpperCase());
        if (c == null)
            return fail("104", "Unknown company code.");
        // The check code is time8[0:4] + SHA-512(companyId + time8) + time8[4:8] (UserTokenHelper.getCheckCode).
        // Only the hash is checked: under Robolectric the app's clock is the paused test clock.
        if (checkCode == null || checkCode.length() != 136
                || !checkCode.substring(4, 132).equals(sha512(companyId + checkCode.substring(0, 4) + checkCode.substring(132))))
            return fail("403", "Invalid check code.");
        JsonObject d = new JsonObject();
        d.addProperty("LoginShortDescription", str(c, "shortDescription"));
        d.addProperty("LoginLongDescription", str(c, "longDescription"));
        d.addProperty("CompanyLogoPath", url1 + "CompanyLogo/" + str(c, "code") + ".png");
        d.addProperty("CompanyName", str(c, "name"));
        return ok(d);
    }

    private Reply solution(String productId, String companyId) {
        JsonObject c = companies.get(companyId.toUpperCase());
        JsonElement id = c == null ? null : c.getAsJsonObject("solutions").get(productId);
        return id == null ? fail("304", result("The company has no solution for this product."))
                : ok(result(id.getAsString()));
    }

    private Reply initApp(JsonObject in) {
        JsonObject u = users.get(str(in, "userId"));
        if (u == null)
            return fail("104", "Unknown user.");
        JsonObject app = server.data.getAsJsonObject("appVersions").getAsJsonObject(str(in, "appName"));
        boolean expired = passwordExpired(u);
        boolean extend = expired && companies.get(str(u, "companyId")).get("allowExtendPassword").getAsBoolean();
        JsonObject d = new JsonObject();
        d.addProperty("AccountStatus", str(u, "accountStatus"));
        d.addProperty("PasswordModifyDate", str(u, "passwordModifyDate"));
        d.addProperty("ModifyDate", str(u, "modifyDate"));
        d.addProperty("AppVersion", app != null ? str(app, "AppVersion") : str(in, "appVersion"));
        d.addProperty("ForcedUpdate", app != null ? str(app, "ForcedUpdate") : "N");
        d.addProperty("HasDevice", yn(u.getAsJsonArray("deviceTokens").contains(in.get("token"))));
        d.addProperty("NeedResetPassword", yn(u.get("needResetPassword").getAsBoolean()));
        d.addProperty("NeedResetPasswordMsg", u.get("needResetPassword").getAsBoolean()
                ? "Your password was reset by the administrator. Please set a new password." : expired ? "Your password has expired." : "");
        d.addProperty("NeedModifyMobile", yn(str(u, "mobile").isEmpty()));
        d.addProperty("PasswordIsExpired", yn(expired));
        d.addProperty("NeedAcceptAgreement", yn(!str(u, "acceptedAgreement").equals(str(server.data.getAsJsonObject("agreement"), "Id"))));
        d.addProperty("AllowExtendPassword", yn(extend));
        d.addProperty("AllowExtendPasswordMsg", extend ? "You may keep the current password for another "
                + companies.get(str(u, "companyId")).get("passwordValidDays").getAsInt() + " days." : "");
        return ok(d);
    }

    private Reply checkUserDevice(JsonObject in) {
        JsonObject u = users.get(str(in, "UserId"));
        return u == null ? fail("104", "Unknown user.") : ok(result(device(u, str(in, "DeviceUId")) != null));
    }

    /** RegisterService answers with a bare boolean (API_RegisterDevice parses the body with stringToBool). */
    private Reply registerService(JsonObject in) {
        JsonObject u = users.get(str(in, "UserId"));
        if (u == null || str(in, "NewDeviceToken").isEmpty())
            return new Reply(200, "text/plain; charset=utf-8", bytes("false"));
        JsonArray tokens = u.getAsJsonArray("deviceTokens");
        tokens.remove(in.get("OldDeviceToken"));
        if (!tokens.contains(in.get("NewDeviceToken")))
            tokens.add(in.get("NewDeviceToken"));
        return new Reply(200, "text/plain; charset=utf-8", bytes("true"));
    }

    /** GetItems answers with a bare array of {ItemValue, ItemText, OrderBy}. */
    private JsonArray items(String name) {
        JsonArray items = server.data.getAsJsonObject("items").getAsJsonArray(name);
        return items == null ? new JsonArray() : items;
    }

    private Reply userInfo(String userId, boolean withModifyDate) {
        JsonObject u = users.get(userId);
        if (u == null)
            return fail("104", "Unknown user.");
        JsonObject d = new JsonObject();
        d.addProperty("AccountStatus", str(u, "accountStatus"));
        d.addProperty("PasswordModifyDate", str(u, "passwordModifyDate"));
        if (withModifyDate)
            d.addProperty("ModifyDate", str(u, "modifyDate"));
        return ok(d);
    }

    /** UpdatePassword answers flat {Success, Exception}, without the envelope. */
    private Reply updatePassword(JsonObject in) {
        JsonObject u = users.get(str(in, "UserId"));
        String error = u == null ? "Unknown user."
                : !str(u, "password").equals(str(in, "OldPassword")) ? "The current password is incorrect."
                : str(in, "OldPassword").equals(str(in, "NewPassword")) ? "The new password must differ from the current one."
                : passwordRuleError(str(in, "NewPassword"));
        if (error == null)
            setPassword(u, str(in, "NewPassword"));
        JsonObject r = new JsonObject();
        r.addProperty("Success", error == null);
        r.addProperty("Exception", error == null ? "" : error);
        return json(200, r);
    }

    private Reply updateMobile(JsonObject in) {
        JsonObject u = users.get(str(in, "UserId"));
        if (u == null)
            return fail("104", "Unknown user.");
        if (!str(u, "password").equals(str(in, "Password")))
            return fail("104", "The password is incorrect.");
        if (!str(in, "Mobile").matches("[0-9]{6,15}"))
            return fail("104", "The mobile number is not valid.");
        u.addProperty("mobileCountryCode", str(in, "MobileCountryCode"));
        u.addProperty("mobile", str(in, "Mobile"));
        u.addProperty("modifyDate", today());
        return ok(result(true));
    }

    private Reply sendCampVerifyCode(String userId) {
        JsonObject u = users.get(userId);
        if (u == null)
            return fail("104", "Unknown user.");
        return ok(notice(u, send(u, "mfa:" + userId, "resetting two-step verification")));
    }

    private Reply resetUserMfaConfig(String userId, String code) {
        String error = checkCode("mfa:" + userId, code);
        if (error != null)
            return fail("104", error);
        pending.remove("mfa:" + userId);
        JsonObject u = users.get(userId);
        u.addProperty("mfaSecret", newSecret());
        u.addProperty("mfaRegistered", false);
        return ok(result(true));
    }

    private Reply registerUserDevice(JsonObject in) {
        JsonObject u = users.get(str(in, "UserId"));
        if (u == null)
            return fail("104", "Unknown user.");
        String key = "device:" + str(u, "userId");
        if (in.get("RegisterType").getAsInt() == 1)
            return ok(notice(u, send(u, key, "registering this device for biometric login")));
        String error = checkCode(key, str(in, "Code"));
        if (error != null)
            return fail("104", error);
        pending.remove(key);
        JsonArray devices = u.getAsJsonArray("devices");
        devices.remove(device(u, str(in, "DeviceUId")));
        JsonObject d = new JsonObject();
        d.addProperty("DeviceUId", UUID.randomUUID().toString());
        d.addProperty("AppName", str(in, "AppName"));
        d.addProperty("AppPlatform", str(in, "AppPlatform"));
        d.addProperty("DeviceModel", str(in, "DeviceModel"));
        devices.add(d);
        JsonObject r = new JsonObject();
        r.addProperty("DeviceUId", str(d, "DeviceUId"));
        return ok(r);
    }

    private Reply deleteUserDevice(JsonObject in) {
        JsonObject u = users.get(str(in, "UserId"));
        JsonObject d = u == null ? null : device(u, str(in, "DeviceUId"));
        if (d == null)
            return fail("104", "This device is not registered.");
        u.getAsJsonArray("devices").remove(d);
        return ok(result(true));
    }

    /** Multipart: a "UserId" text part and a "file" part (RESTAPI.uploadFile). */
    private Reply updateMyPhoto(String contentType, byte[] body) {
        Map<String, String[]> parts = multipart(contentType, body);
        if (parts == null)
            return fail("104", "A multipart body is required.");
        String userId = parts.containsKey("UserId") ? utf8(parts.get("UserId")[1].getBytes(StandardCharsets.ISO_8859_1)) : null;
        byte[] file = parts.containsKey("file") ? parts.get("file")[1].getBytes(StandardCharsets.ISO_8859_1) : null;
        String type = parts.containsKey("file") && parts.get("file")[0].startsWith("image/") ? parts.get("file")[0] : "image/png";
        JsonObject u = users.get(userId);
        if (u == null || file == null || file.length == 0)
            return fail("104", u == null ? "Unknown user." : "No picture was sent.");
        photos.put(userId, file);
        photoTypes.put(userId, type);
        JsonObject d = new JsonObject();
        d.addProperty("ModifyDate", today());
        d.addProperty("PhotoPath", pictureUrl(userId));
        u.addProperty("photoModifyDate", str(d, "ModifyDate"));
        return ok(d);
    }

    /**
     * The parts of a multipart body by name: {content type ("" for none), content as ISO-8859-1
     * text, file name}; null when the body is not multipart.
     */
    private static Map<String, String[]> multipart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find())
            return null;
        Map<String, String[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !n.find() || n.start() > split)
                continue;
            String head = part.substring(0, split), content = part.substring(split + 4);
            if (content.endsWith("\r\n"))
                content = content.substring(0, content.length() - 2);
            Matcher t = Pattern.compile("(?i)Content-Type: *([^\r\n;]+)").matcher(head);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            parts.put(n.group(1), new String[] {t.find() ? t.group(1) : "", content, f.find() ? f.group(1) : null});
        }
        return parts;
    }

    /** The address of a user's picture (uploaded or seeded), "" for a user who has none. */
    public synchronized String pictureUrl(String userId) {
        JsonObject u = users.get(userId);
        return photos.containsKey(userId) || u != null && u.has("photoColor") ? url1 + "CampImage/User/" + userId + ".png" : "";
    }

    /** The picture a user uploaded, else one in the user's "photoColor"; 404 for a user with neither. */
    private Reply picture(String userId) throws IOException {
        byte[] photo = photos.get(userId);
        JsonObject u = users.get(userId);
        if (photo == null && u != null && u.has("photoColor"))
            return new Reply(200, "image/png", png(256, Integer.decode(str(u, "photoColor").replace("#", "0x"))));
        return photo == null ? notFound() : new Reply(200, photoTypes.get(userId), photo);
    }

    /**
     * The file store: GET Files/NAME serves a stored file; POST Files/Upload (multipart, a "file"
     * part whose name may be an RFC 2047 "=?utf-8?B?…?=" word, UploadFileTask2) stores one under its
     * name and answers {FileName, Url, Size}. Seeded from the "files" key of stubs/stub-data.json.
     */
    private Reply files(String name, Headers h, byte[] body) {
        if (!name.equalsIgnoreCase("Upload")) {
            String[] f = files.get(URLDecoder.decode(name, StandardCharsets.UTF_8));
            return f == null ? notFound() : new Reply(200, f[0], Base64.getDecoder().decode(f[1]));
        }
        if (!s.get("cmplibrary_api_url_1_core_key").equals(h.getFirst("x-api-key")))
            return forbidden();
        Map<String, String[]> parts = multipart(h.getFirst("Content-Type"), body);
        String[] file = parts == null ? null : parts.get("file");
        if (file == null || file[2] == null || file[1].isEmpty())
            return fail("104", "No file was sent.");
        // Only one whole "B" encoded word in UTF-8 is decoded here. RFC 2047 also defines "Q"
        // encoding, other charsets and names made of several encoded words or mixed with plain
        // text, and any such name is stored exactly as sent.
        Matcher word = Pattern.compile("=\\?utf-8\\?B\\?(.*)\\?=", Pattern.CASE_INSENSITIVE).matcher(file[2]);
        String fileName = word.matches() ? utf8(Base64.getDecoder().decode(word.group(1))) : file[2];
        byte[] content = file[1].getBytes(StandardCharsets.ISO_8859_1);
        files.put(fileName, new String[] {file[0].isEmpty() ? "application/octet-stream" : file[0], Base64.getEncoder().encodeToString(content)});
        JsonObject d = new JsonObject();
        d.addProperty("FileName", fileName);
        d.addProperty("Url", url1 + "Files/" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
        d.addProperty("Size", content.length);
        return ok(d);
    }

    private Reply logo(String code) throws IOException {
        JsonObject c = companies.get(code.toUpperCase());
        return c == null ? notFound() : new Reply(200, "image/png", png(96, Integer.decode(str(c, "logoColor").replace("#", "0x"))));
    }

    // ---- CMP platform API: User ----------------------------------------------------------------

    private Reply forgetPw(JsonObject in) {
        JsonObject d = new JsonObject();
        if ("Y".equals(str(in, "IsForgetLoginId"))) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject u : users.values())
                if (str(u, "email").equalsIgnoreCase(str(in, "Email")) && (!in.has("Name")
                        || str(u, "chineseName").equalsIgnoreCase(str(in, "Name")) || str(u, "englishName").equalsIgnoreCase(str(in, "Name"))))
                    found.add(u);
            if (found.isEmpty())
                return fail("104", "No account uses this e-mail address.");
            if (found.size() > 1)
                return fail("1", "Several accounts use this e-mail address. Please also enter your name.");
            mail(found.get(0), "Email", str(found.get(0), "email"), null, "Your login ID is " + str(found.get(0), "loginId") + ".");
            d.addProperty("NoticeType", "Email");
            d.addProperty("VerifyCode", "");
            d.addProperty("Mobile", "");
            return ok(d);
        }
        JsonObject u = byLogin(str(in, "LoginId"));
        if (u == null)
            return fail("104", "Unknown login ID.");
        String verifyCode = UUID.randomUUID().toString().replace("-", "");
        String type = send(u, verifyCode, "resetting your password");
        d.addProperty("NoticeType", type);
        d.addProperty("VerifyCode", type.equals("SMS") ? verifyCode : "");
        d.addProperty("Mobile", type.equals("SMS") ? str(u, "mobile") : "");
        return ok(d);
    }

    private Reply verifySmsCode(String verifyCode, String code) {
        String error = checkCode(verifyCode, code);
        return error != null ? fail("104", error) : ok(result(true));
    }

    private Reply verifyResetPassword(JsonObject in) {
        String error = checkCode(str(in, "VerifyCode"), str(in, "Code"));
        if (error == null)
            error = passwordRuleError(str(in, "Password"));
        if (error != null)
            return fail("104", error);
        setPassword(users.get(pending.remove(str(in, "VerifyCode")).userId), str(in, "Password"));
        return ok(result(true));
    }

    private Reply agreement(String language) {
        JsonObject a = server.data.getAsJsonObject("agreement");
        JsonObject texts = a.getAsJsonObject("texts");
        String lang = language != null && texts.has(language) ? language : "en-US";
        JsonObject d = new JsonObject();
        d.addProperty("Id", str(a, "Id"));
        d.addProperty("AgreementTitle", str(texts.getAsJsonObject(lang), "title"));
        d.addProperty("AgreementContent", str(texts.getAsJsonObject(lang), "content"));
        d.addProperty("Type", str(a, "Type"));
        d.addProperty("Version", str(a, "Version"));
        d.addProperty("Language", lang);
        return ok(d);
    }

    private Reply acceptAgreement(String userId, String agreementId) {
        JsonObject u = users.get(userId);
        if (u == null || !agreementId.equals(str(server.data.getAsJsonObject("agreement"), "Id")))
            return fail("104", u == null ? "Unknown user." : "This is not the current agreement.");
        u.addProperty("acceptedAgreement", agreementId);
        return ok(result(true));
    }

    private Reply extendExpired(String userId) {
        JsonObject u = users.get(userId);
        if (u == null)
            return fail("104", "Unknown user.");
        if (!companies.get(str(u, "companyId")).get("allowExtendPassword").getAsBoolean())
            return fail("104", "Your company does not allow keeping an expired password.");
        u.addProperty("passwordModifyDate", today());
        JsonObject d = new JsonObject();
        d.addProperty("Success", true);
        d.addProperty("ResultData", str(u, "passwordModifyDate"));
        return ok(d);
    }

    private Reply register(JsonObject in) {
        JsonObject c = null;
        for (JsonObject company : companies.values())
            if (str(company, "name").equalsIgnoreCase(str(in, "CompanyName")) || str(company, "code").equalsIgnoreCase(str(in, "CompanyName")))
                c = company;
        if (!str(in, "Email").matches("[^@\\s]+@[^@\\s]+"))
            return fail("104", "The e-mail address is not valid.");
        for (JsonObject u : users.values())
            if (str(u, "email").equalsIgnoreCase(str(in, "Email")) || str(u, "loginId").equalsIgnoreCase(str(in, "Email")))
                return fail("107", "This e-mail address is already registered.");
        if (!str(in, "AgreementId").equals(str(server.data.getAsJsonObject("agreement"), "Id")))
            return fail("104", "Please accept the current agreement.");
        if (c == null)
            return fail("104", "Unknown company.");
        String error = passwordRuleError(str(in, "Password"));
        if (error != null)
            return fail("104", error);
        JsonObject u = new JsonObject();
        u.addProperty("userId", "U" + (3001 + users.size()));
        u.addProperty("loginId", str(in, "Email"));
        u.addProperty("password", str(in, "Password"));
        u.addProperty("companyId", str(c, "code"));
        u.addProperty("chineseName", str(in, "Name"));
        u.addProperty("englishName", str(in, "EnglishName"));
        u.addProperty("email", str(in, "Email"));
        u.addProperty("mobileCountryCode", "");
        u.addProperty("mobile", str(in, "Phone1").replaceAll("[^0-9]", ""));
        u.addProperty("accountStatus", "Y");
        u.addProperty("mfa", "N");
        u.addProperty("mfaSecret", newSecret());
        u.addProperty("mfaRegistered", false);
        u.addProperty("needResetPassword", false);
        u.addProperty("acceptedAgreement", str(in, "AgreementId"));
        u.addProperty("passwordModifyDate", today());
        u.addProperty("modifyDate", today());
        u.add("devices", new JsonArray());
        u.add("deviceTokens", new JsonArray());
        users.put(str(u, "userId"), u);
        server.data.getAsJsonArray("users").add(u);
        JsonObject d = new JsonObject();
        d.addProperty("UserId", str(u, "userId"));
        return ok(d);
    }

    // ---- URL4 error log and the tracker's client log ---------------------------------------------

    private Reply upload(String name, JsonElement body) {
        JsonArray log = logs.get(name);
        if (log == null)
            return notFound();
        if (body.isJsonArray())
            log.addAll(body.getAsJsonArray());
        else
            log.add(body);
        JsonObject d = new JsonObject();
        d.addProperty("Count", body.isJsonArray() ? body.getAsJsonArray().size() : 1);
        return ok(d);
    }

    // ---- token service -----------------------------------------------------------------------

    private Reply token(Headers h, Map<String, String> f) {
        if (!s.get("api_key_get_token").equals(h.getFirst("x-api-key")))
            return forbidden();
        String clientId = f.get("client_id"), secret = f.get("client_secret");
        String basic = h.getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            // The decoded id and secret are compared as sent, without the form-decoding that RFC
            // 6749 applies to client credentials carried in Basic authentication. They therefore
            // match only when they hold no characters that form-encoding would change.
            String[] pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            clientId = pair[0];
            secret = pair.length > 1 ? pair[1] : "";
        }
        if (clientId == null || !clients.containsKey(clientId) || !clients.get(clientId).equals(secret))
            return oauthError(401, "invalid_client", "Client authentication failed.");
        String grant = f.get("grant_type") == null ? "" : f.get("grant_type");
        boolean faceRec = grant.equals("urn:ietf:params:oauth:face-rec");
        JsonObject u;
        String otpSetup = "N";
        if (grant.equals("password")) {
            u = byLogin(f.get("username"));
            if (u == null || !str(u, "password").equals(f.get("password")))
                return oauthError(400, "invalid_grant", "The user name or password is incorrect.");
            otpSetup = "Y".equals(str(u, "mfa")) || "P".equals(str(u, "mfa")) ? str(u, "mfa") : "N";
        } else {
            // Every other grant presents an earlier token of this service as "Authorization: Bearer".
            JsonObject c = claims(h.getFirst("Authorization"), faceRec);
            if (c == null)
                return oauthError(400, "invalid_grant", "The token is not valid or has expired.");
            u = users.get(str(c, "nameid"));
            switch (grant) {
                case "urn:ietf:params:oauth:grant-type:jwt-bearer":
                    if ("Y".equals(str(c, "urn:camp:oauth:otp-setup")))
                        return oauthError(400, "invalid_grant", "The one-time code is required.");
                    break;
                case "urn:ietf:params:oauth:mfakey":
                    if (u.get("mfaRegistered").getAsBoolean())
                        return oauthError(400, "invalid_grant", "Two-step verification is already set up.");
                    JsonObject key = new JsonObject();
                    key.addProperty("secretKey", str(u, "mfaSecret"));
                    return json(200, key);
                case "urn:ietf:params:oauth:OTP":
                    if (u.has("locked"))
                        return oauthError(400, "invalid_grant", LOCKED);
                    if (!otpMatches(u, f.get("OTP"))) {
                        int tries = u.has("otpFailures") ? u.get("otpFailures").getAsInt() + 1 : 1;
                        u.addProperty("otpFailures", tries);
                        if (tries >= OTP_TRIES)
                            u.addProperty("locked", true);
                        return oauthError(400, "invalid_grant", tries >= OTP_TRIES ? LOCKED : "The one-time code is incorrect.");
                    }
                    u.addProperty("otpFailures", 0);
                    u.addProperty("mfaRegistered", true);
                    break;
                case "urn:ietf:params:oauth:face-rec":
                    if (!str(u, "userId").equals(f.get("username")) || device(u, f.get("device_id")) == null)
                        return oauthError(400, "invalid_grant", "This device is not registered for biometric login.");
                    break;
                default:
                    return oauthError(400, "unsupported_grant_type", "The grant type is not supported.");
            }
        }
        if (u.has("locked"))
            return oauthError(400, "invalid_grant", LOCKED);
        if (!"Y".equals(str(u, "accountStatus")))
            return oauthError(400, "invalid_grant", "The account is disabled.");
        JsonObject r = new JsonObject();
        r.addProperty("access_token", jwt(u, clientId, otpSetup));
        r.addProperty("token_type", "bearer");
        r.addProperty("expires_in", TOKEN_SECONDS);
        return json(200, r);
    }

    /** A JWT with the claims the token tasks read; "urn:camp:oauth:otp-setup" Y/P marks a login still waiting for its one-time code. */
    private String jwt(JsonObject u, String clientId, String otpSetup) {
        long now = now() / 1000;
        JsonObject c = new JsonObject();
        c.addProperty("iss", s.get("cmplibrary_api_url_get_token"));
        c.addProperty("aud", clientId);
        c.addProperty("nameid", str(u, "userId"));
        c.addProperty("camp:name", str(u, "loginId"));
        c.addProperty("urn:camp:company:id", str(u, "companyId"));
        c.addProperty("given_name", str(u, "englishName"));
        c.addProperty("family_name", str(u, "chineseName"));
        c.addProperty("email", str(u, "email"));
        c.addProperty("urn:camp:oauth:otp-setup", otpSetup);
        c.addProperty("urn:camp:oauth:mfarec", yn(u.get("mfaRegistered").getAsBoolean()));
        c.addProperty("iat", now);
        c.addProperty("nbf", now);
        c.addProperty("exp", now + TOKEN_SECONDS);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString(bytes("{\"alg\":\"HS256\",\"typ\":\"JWT\"}")) + "." + b64.encodeToString(bytes(gson.toJson(c)));
        return unsigned + "." + sign(unsigned);
    }

    /** The claims of "Bearer <token>" if this stand-in signed it for a known user and (unless allowExpired) it has not expired. */
    private JsonObject claims(String authorization, boolean allowExpired) {
        if (authorization == null || !authorization.startsWith("Bearer "))
            return null;
        String[] p = authorization.substring(7).trim().split("\\.");
        if (p.length != 3 || !p[2].equals(sign(p[0] + "." + p[1])))
            return null;
        JsonObject c = JsonParser.parseString(utf8(Base64.getUrlDecoder().decode(p[1]))).getAsJsonObject();
        if (!allowExpired && c.get("exp").getAsLong() < now() / 1000)
            return null;
        return users.containsKey(str(c, "nameid")) ? c : null;
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(bytes(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply oauthError(int status, String error, String description) {
        JsonObject r = new JsonObject();
        r.addProperty("error", error);
        r.addProperty("error_description", description);
        return json(status, r);
    }

    // ---- one-time codes ----------------------------------------------------------------------

    /** RFC 6238 TOTP (HMAC-SHA1, 30 s, 6 digits) of a base32 secret, accepting one step either side. */
    private boolean otpMatches(JsonObject u, String code) {
        long step = now() / 30000;
        for (long i = step - 1; i <= step + 1; i++)
            if (totp(str(u, "mfaSecret"), i).equals(code))
                return true;
        return false;
    }

    private static String totp(String secret, long step) {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char ch : secret.toUpperCase().replace("=", "").toCharArray()) {
            buffer = (buffer << 5) | BASE32.indexOf(ch);
            bits += 5;
            if (bits >= 8) {
                key.write(buffer >> (bits - 8));
                bits -= 8;
                buffer &= (1 << bits) - 1;
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int o = hash[hash.length - 1] & 0xf;
            int value = ((hash[o] & 0x7f) << 24) | ((hash[o + 1] & 0xff) << 16) | ((hash[o + 2] & 0xff) << 8) | (hash[o + 3] & 0xff);
            return String.format("%06d", value % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newSecret() {
        byte[] raw = new byte[20];
        random.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : raw) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
            buffer &= (1 << bits) - 1;
        }
        return out.toString();
    }

    // ---- SMS and e-mail codes ----------------------------------------------------------------

    /** Sends a new six-digit code by SMS to the user's mobile, or by e-mail when there is none; returns "SMS" or "Email". */
    private String send(JsonObject u, String key, String purpose) {
        Pending p = new Pending();
        p.userId = str(u, "userId");
        p.code = String.format("%06d", random.nextInt(1000000));
        pending.put(key, p);
        boolean sms = !str(u, "mobile").isEmpty();
        mail(u, sms ? "SMS" : "Email", sms ? str(u, "mobile") : str(u, "email"), p.code, "Your verification code for " + purpose + " is " + p.code + ".");
        return sms ? "SMS" : "Email";
    }

    private void mail(JsonObject u, String channel, String to, String code, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("channel", channel);
        m.addProperty("to", to);
        m.addProperty("userId", str(u, "userId"));
        m.addProperty("loginId", str(u, "loginId"));
        m.addProperty("code", code);
        m.addProperty("text", text);
        m.addProperty("time", today());
        outbox.add(m);
    }

    private JsonObject notice(JsonObject u, String type) {
        JsonObject d = new JsonObject();
        d.addProperty("Success", true);
        d.addProperty("NoticeType", type);
        d.addProperty("Email", str(u, "email"));
        d.addProperty("Mobile", str(u, "mobile"));
        d.addProperty("Message", "");
        return d;
    }

    /** Null when the code sent under key matches, else the reason. */
    private String checkCode(String key, String code) {
        Pending p = pending.get(key);
        if (p == null || p.expires < now())
            return "The verification code has expired. Please request a new one.";
        return p.code.equals(code) ? null : "The verification code is incorrect.";
    }

    private Reply stub(String what, Map<String, String> q) {
        switch (what) {
            case "outbox":
                return json(200, outbox(q.get("to")));
            case "otp":
                JsonObject r = new JsonObject();
                r.addProperty("user", q.get("user"));
                r.addProperty("code", q.get("user") == null ? null : otpCode(q.get("user")));
                return json(200, r);
            case "logs":
                return json(200, gson.toJsonTree(logs));
            default:
                return notFound();
        }
    }

    // ---- users -------------------------------------------------------------------------------

    private JsonObject byLogin(String loginId) {
        for (JsonObject u : users.values())
            if (str(u, "loginId").equalsIgnoreCase(loginId))
                return u;
        return null;
    }

    private static JsonObject device(JsonObject u, String deviceUId) {
        for (JsonElement d : u.getAsJsonArray("devices"))
            if (str(d.getAsJsonObject(), "DeviceUId").equals(deviceUId))
                return d.getAsJsonObject();
        return null;
    }

    private boolean passwordExpired(JsonObject u) {
        int days = companies.get(str(u, "companyId")).get("passwordValidDays").getAsInt();
        return LocalDateTime.parse(str(u, "passwordModifyDate"), DATE).plusDays(days).isBefore(LocalDateTime.now());
    }

    /** Null when the password follows the PasswordRule item, else its text. */
    private String passwordRuleError(String password) {
        JsonObject rule = items("PasswordRule").get(0).getAsJsonObject();
        return password.matches(str(rule, "ItemValue")) ? null : str(rule, "ItemText");
    }

    private void setPassword(JsonObject u, String password) {
        u.addProperty("password", password);
        u.addProperty("passwordModifyDate", today());
        u.addProperty("needResetPassword", false);
    }

    // ---- small helpers -----------------------------------------------------------------------

    /** Wall-clock time. Instant.now(), not System.currentTimeMillis(): under Robolectric the latter reads the paused test clock. */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private static String today() {
        return LocalDateTime.now().format(DATE);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String yn(boolean b) {
        return b ? "Y" : "N";
    }

    private static JsonObject result(Object value) {
        JsonObject r = new JsonObject();
        if (value instanceof Boolean)
            r.addProperty("result", (Boolean) value);
        else
            r.addProperty("result", String.valueOf(value));
        return r;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String utf8(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    private static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(bytes(text)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty())
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return values;
    }

    /** The CmpJson envelope {code, message, data}; data is "" when there is none. */
    private static JsonObject envelope(String code, String message, Object data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        if (data instanceof JsonElement)
            r.add("data", (JsonElement) data);
        else
            r.addProperty("data", String.valueOf(data));
        return r;
    }

    private Reply ok(JsonElement data) {
        return json(200, envelope("0", "", data));
    }

    private Reply fail(String code, String message) {
        return json(200, envelope(code, message, ""));
    }

    /** A failure whose text the caller reads from data.result (GetSolutionByCompanyProduct, code 304). */
    private Reply fail(String code, JsonObject data) {
        return json(200, envelope(code, str(data, "result"), data));
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", bytes(gson.toJson(body)));
    }

    private Reply forbidden() {
        return new Reply(403, "application/json; charset=utf-8", bytes("{\"message\":\"Forbidden\"}"));
    }

    private Reply unavailable() {
        return new Reply(503, "text/html; charset=utf-8", bytes("<html><body>Service Unavailable</body></html>"));
    }

    private Reply notFound() {
        return new Reply(404, "application/json; charset=utf-8", bytes("{\"message\":\"Not found\"}"));
    }

    /** A size x size PNG in one colour (the company logo). */
    private static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++)
                    z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
