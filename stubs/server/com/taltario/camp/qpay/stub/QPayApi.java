/*
 * Stand-in for the QPay App API (settings qpay_api_url …/QPayAppApi/ and qpay_api_url_guest …/AppApi/),
 * the backend of restapi/mycar: Account, MemberTerm, Payment, Statement, Deposit, FAQ, Notification and
 * Announcement, each at {Area}/1001-0110001818/{Action}. Request and reply bodies are AES/CBC/PKCS5Padding
 * with the settings qpay_aes_key / qpay_aes_iv, Base64 without line breaks (CommonFunction.EncryptAES); a
 * reply is {code, message, data}, code 0 meaning success. The caller is the guest named by AuthToken, or
 * the account named by a claim of the unexpired Bearer JWT (camp:name = the login). State starts from
 * the "qpay" key of stubs/stub-data.json.
 * GET …/QPayAppApi/stub/… (and the public methods below) let a run make codes in the form that
 * CodeScannerActivity and EnterCodeNumberActivity decode, play the merchant, and mark a recharge paid.
 */
package com.taltario.camp.qpay.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QPayApi implements HttpHandler {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    /** Notices are kept in ISO form: the app's Notices.get30Days() filters them with SQLite strftime. */
    private static final DateTimeFormatter NOTICE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Outer layer of a scanned code, the key and IV hard-coded in CodeScannerActivity.onActivityResult. */
    private static final String QR_KEY = "a21e7435026143ffb69c96155b8130e2";

    private final JsonObject q;
    private final JsonObject accounts;
    private final JsonArray users;
    /** The CMP side, which holds the users' pictures. */
    private final CmpApi cmp;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    private final Map<String, JsonObject> codes = new HashMap<>();
    private final Map<String, JsonObject> results = new HashMap<>();
    /** The verification number last sent to each account's phone, by accountID. */
    private final Map<String, String> sms = new HashMap<>();
    private final Random random = new Random();
    private long seq = 100;

    public QPayApi(StubServer server) {
        q = server.data.has("qpay") ? server.data.getAsJsonObject("qpay") : new JsonObject();
        accounts = q.has("accounts") ? q.getAsJsonObject("accounts") : new JsonObject();
        users = server.data.has("users") ? server.data.getAsJsonArray("users") : new JsonArray();
        cmp = server.cmp;
        key = new SecretKeySpec(server.settings.get("qpay_aes_key").getBytes(StandardCharsets.UTF_8), "AES");
        iv = new IvParameterSpec(server.settings.get("qpay_aes_iv").getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, JsonElement> e : accounts.entrySet()) {
            JsonObject a = e.getValue().getAsJsonObject();
            for (String k : new String[] {"points", "notices", "statement", "deposits"}) {
                if (!a.has(k)) a.add(k, new JsonArray());
            }
            for (JsonElement n : a.getAsJsonArray("notices")) {
                JsonObject o = n.getAsJsonObject();
                if (o.has("daysAgo")) o.addProperty("createDate", NOTICE_DATE.format(LocalDateTime.now().minusDays(i(o, "daysAgo"))));
            }
            for (JsonElement t : a.getAsJsonArray("statement")) {
                JsonObject o = t.getAsJsonObject();
                if (o.has("daysAgo")) {
                    LocalDateTime at = LocalDateTime.now().minusDays(i(o, "daysAgo"));
                    o.addProperty("paymentDate", DATE.format(at));
                    o.addProperty("paymentDateString", DateTimeFormatter.ofPattern("yyyy/MM/dd").format(at));
                    o.addProperty("paymentTimeString", DateTimeFormatter.ofPattern("HH:mm").format(at));
                }
                fill(o, "transactionID", "paymentNO", "orderNO", "referenceID", "systemID",
                        "paymentDate", "description", "counterName", "transactionType", "paymentDateString",
                        "paymentTimeString", "allowCancelStatus", "cancelPromptMessage", "sourceCollectionString",
                        "allowInvoiceStatus", "invoiceNumber", "invoiceBuyerID", "invoiceBuyerName", "invoiceDate",
                        "invoiceType", "invoiceStatusString");
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange ex) {
        try {
            String rest = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
            if (rest.startsWith("stub/")) {
                stub(ex, rest.substring(5));
                return;
            }
            if (rest.equalsIgnoreCase("QueryUserData")) {
                // The legacy MyCar user-data call (API_QueryUserData): plain JSON both ways.
                JsonObject acc;
                synchronized (this) {
                    acc = caller(ex, new JsonObject());
                }
                send(ex, acc == null ? 401 : 200, (acc == null ? fail(401, "The sign-in has expired, please sign in again") : ok(userData(acc))).toString());
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String plain = decrypt(body);
            JsonObject req = null;
            try {
                if (plain != null) req = JsonParser.parseString(plain).getAsJsonObject();
            } catch (Exception ignored) {
            }
            if (req == null) {
                send(ex, 400, encrypt(fail(400, "The request could not be read").toString()));
                return;
            }
            String[] parts = rest.split("/");
            String op = (parts[0] + "/" + parts[parts.length - 1]).toLowerCase();
            JsonObject reply;
            int status = 200;
            synchronized (this) {
                JsonObject acc = caller(ex, req);
                if (acc == null) {
                    status = 401;
                    reply = fail(401, "The sign-in has expired, please sign in again");
                } else {
                    reply = dispatch(op, acc, req);
                }
            }
            if (reply == null) {
                status = 404;
                reply = fail(404, "Unknown API " + rest);
            }
            send(ex, status, encrypt(reply.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, encrypt(fail(500, "Server error: " + e).toString()));
            } catch (Exception ignored) {
            }
        }
    }

    private JsonObject dispatch(String op, JsonObject acc, JsonObject req) {
        switch (op) {
            case "account/getuserprofile": return userProfile(acc, req);
            case "account/getpointsummary": return pointSummary(acc, req);
            case "account/getpointsummaryfortransfer": return pointSummaryForTransfer(acc, req);
            case "account/getpayeeaccountlist": return payeeAccountList(acc, req);
            case "account/configpayvalidatedata": return configPayValidateData(acc, req);
            case "account/validatepaypassword": return validatePayPassword(acc, req);
            case "account/validatepayvalidatename": return validatePayValidateName(acc, req);
            case "account/resetpassworderrorcount": acc.addProperty("passwordErrorCount", 0); return ok(null);
            case "account/updateinvoicemail": return updateInvoiceMail(acc, req);
            case "memberterm/content": return ok(q.getAsJsonObject("memberTerm"));
            case "memberterm/agree": acc.addProperty("agreementStatus", "Y"); return ok(null);
            case "payment/request": return paymentRequest(acc, req);
            case "payment/confirm": return paymentConfirm(acc, req);
            case "payment/query": return paymentQuery(req);
            case "payment/querypaymentresult": return queryPaymentResult(req);
            case "statement/balancelog": return balanceLog(acc, req);
            case "statement/getinvoiceruledata": return invoiceRule(req);
            case "statement/saveinvoicedata": return saveInvoice(acc, req);
            case "deposit/getdepositrule": return depositRule(acc);
            case "deposit/getdepositaccountinfo": return depositAccountInfo(acc, req);
            case "deposit/getdepositlog": return depositLog(acc);
            case "faq/faqlist": return faqList();
            case "faq/faqdetail": return faqDetail(req);
            case "notification/getmessagelist": return messageList(acc, req);
            case "announcement/getunreadmessagecount": return unreadCount(acc);
            case "announcement/getafterarticles": return articles(acc, s(req, "CreateDate"), true);
            case "announcement/getpreviousarticles": return articles(acc, s(req, "ReplyDateTime"), false);
            default: return null;
        }
    }

    /**
     * A guest is named by the AuthToken (ActivityNO + "_" + RegisterID, as CodeScannerActivity stores it);
     * anyone else by a claim of the unexpired Bearer JWT that equals an account's login, accountID or e-mail.
     */
    private JsonObject caller(HttpExchange ex, JsonObject req) {
        String auth = s(req, "AuthToken");
        if (auth.isEmpty() && ex.getRequestHeaders().getFirst("AuthToken") != null) {
            auth = ex.getRequestHeaders().getFirst("AuthToken");
        }
        if (!auth.isEmpty() && accounts.has(auth) && accounts.getAsJsonObject(auth).has("guest")) {
            return accounts.getAsJsonObject(auth);
        }
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        if (bearer == null || !bearer.startsWith("Bearer ")) return null;
        String[] jwt = bearer.substring(7).trim().split("\\.");
        if (jwt.length < 2) return null;
        JsonObject claims;
        try {
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
        if (claims.has("exp") && claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000) return null;
        for (Map.Entry<String, JsonElement> c : claims.entrySet()) {
            if (!c.getValue().isJsonPrimitive()) continue;
            String v = c.getValue().getAsString();
            for (Map.Entry<String, JsonElement> a : accounts.entrySet()) {
                JsonObject acc = a.getValue().getAsJsonObject();
                if (acc.has("guest")) continue;
                if (v.equalsIgnoreCase(a.getKey()) || v.equals(s(acc, "accountID")) || v.equalsIgnoreCase(s(acc, "eMail"))) {
                    return acc;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- Account

    private JsonObject userProfile(JsonObject acc, JsonObject req) {
        JsonObject c = company();
        String device = s(req, "mobileDeviceID");
        String known = s(acc, "mobileDeviceID");
        JsonObject p = new JsonObject();
        p.addProperty("companyName", s(c, "companyName"));
        p.addProperty("accountID", s(acc, "accountID"));
        p.addProperty("accountName", s(acc, "accountName"));
        p.addProperty("depname", s(acc, "depname"));
        p.addProperty("invoiceMail", s(acc, "invoiceMail"));
        p.addProperty("phoneNumber", s(acc, "phoneNumber"));
        p.addProperty("buyerID", s(acc, "buyerID"));
        p.addProperty("eMail", s(acc, "eMail"));
        p.addProperty("invoiceMail_Description", s(c, "invoiceMailDescription"));
        p.addProperty("agreeMailStatus", s(acc, "agreeMailStatus"));
        p.addProperty("allowEditInvoice", s(acc, "allowEditInvoice").isEmpty() ? s(c, "allowEditInvoice") : s(acc, "allowEditInvoice"));
        p.addProperty("agreementStatus", acc.has("guest") ? "Y" : s(acc, "agreementStatus"));
        p.addProperty("payPasswordStatus", s(acc, "payPassword").isEmpty() ? "N" : "Y");
        p.addProperty("portraitPictureUrl", cmp.pictureUrl(s(acc, "accountID")));
        p.addProperty("notificationCount", unreadNotices(acc));
        p.addProperty("newsUnReadCount", unreadArticles(acc));
        p.addProperty("passwordErrorCount", i(acc, "passwordErrorCount"));
        p.addProperty("flowRule", s(acc, "flowRule").isEmpty() ? s(c, "flowRule") : s(acc, "flowRule"));
        p.addProperty("apiVersion", "1");
        p.addProperty("mobileDeviceID", device);
        p.addProperty("mobileDeviceDifferent", !known.isEmpty() && !device.isEmpty() && !known.equals(device) ? "Y" : "N");
        p.addProperty("companyPlant", s(c, "companyPlant"));
        p.add("pointSummaryCollection", summary(acc));
        p.addProperty("balance", group(acc, "G"));
        p.addProperty("activityBalance", group(acc, "A"));
        p.addProperty("pointDescription", s(c, "pointDescription"));
        for (String flag : new String[] {"allowTransferPoint", "allowBankTransaction", "allowDisplayQRCode", "allowReceivePoint"}) {
            p.addProperty(flag, acc.has("guest") ? "N" : s(c, flag));
        }
        p.addProperty("companyContactDescription", s(c, "companyContactDescription"));
        if (!device.isEmpty()) acc.addProperty("mobileDeviceID", device);
        return ok(p);
    }

    /** The legacy UserData of an account: every key UserData(JSONObject) reads, from the account and its CMP user. */
    private JsonObject userData(JsonObject acc) {
        JsonObject u = new JsonObject();
        for (JsonElement e : users) {
            if (s(e.getAsJsonObject(), "userId").equals(s(acc, "accountID"))) u = e.getAsJsonObject();
        }
        JsonObject d = new JsonObject();
        for (String k : new String[] {"ExtensionNumber", "DeptCode", "CostDept", "CostDeptChineseName", "JobPositionChineseName",
                "FlowType", "TrafficType", "PersonalData", "LineId", "StopId", "LineKey", "StopKey", "LineName", "StopName",
                "StartDate", "ShiftCode", "ShiftName", "DeviceKey", "DeviceId", "RoundType", "RoundTypeName", "PictureUrl",
                "PictureFile", "PictureContentType", "TrafficStatusCode", "TrafficStatus", "ApplyKey", "LineTrackIn",
                "LineTrackOut", "LineStopKeyIn", "LineStopKeyOut", "APPTitle", "EndDate"}) {
            d.addProperty(k, "");
        }
        d.addProperty("CompanyId", s(u, "companyId"));
        d.addProperty("CompanyName", s(company(), "companyName"));
        d.addProperty("CAMPUserId", s(u, "userId"));
        d.addProperty("DeptPlant", s(company(), "companyPlant"));
        d.addProperty("EmployeeId", s(acc, "accountID"));
        d.addProperty("EmployeeChineseName", s(u, "chineseName"));
        d.addProperty("EmployeeEnglishName", s(u, "englishName"));
        d.addProperty("DeptChineseName", s(acc, "depname"));
        d.addProperty("Jobstatus", s(u, "accountStatus"));
        d.addProperty("PersonalType", s(acc, "personalType"));
        d.addProperty("TrafficTypeName", s(acc, "trafficTypeName"));
        return d;
    }

    private JsonObject pointSummary(JsonObject acc, JsonObject req) {
        String counterID = s(req, "CounterID");
        String counterName = "";
        if (!counterID.isEmpty()) {
            JsonObject m = merchant(counterID);
            JsonObject payee = m == null ? byAccountID(counterID) : null;
            if (m == null && payee == null) return fail(2001, "This code is not a valid QPay code");
            counterName = m != null ? s(m, "counterName") : s(payee, "accountName");
        }
        JsonObject d = new JsonObject();
        d.addProperty("accountID", s(acc, "accountID"));
        d.addProperty("accountName", s(acc, "accountName"));
        d.addProperty("counterName", counterName);
        d.addProperty("balance", group(acc, "G"));
        d.addProperty("activityBalance", group(acc, "A"));
        d.addProperty("pointDescription", s(company(), "pointDescription"));
        d.add("pointSummaryCollection", summary(acc));
        d.add("accountSourceCollection", sources(acc));
        return ok(d);
    }

    private JsonObject pointSummaryForTransfer(JsonObject acc, JsonObject req) {
        String payeeID = s(req, "payeeAccountID").isEmpty() ? s(req, "PayeeAccountID") : s(req, "payeeAccountID");
        JsonObject payee = byAccountID(payeeID);
        if (payee == null) return fail(2011, "The payee account does not exist");
        JsonObject c = company();
        JsonObject d = new JsonObject();
        d.addProperty("balance", group(acc, "G"));
        d.addProperty("activityBalance", group(acc, "A"));
        d.add("accountData", accountData(acc));
        d.add("payeeAccountData", payee(payee));
        d.addProperty("promptDescription", s(c, "transferPrompt"));
        d.addProperty("promptDescription2", s(c, "transferPrompt2"));
        d.add("pointSummaryCollection", summary(acc));
        d.add("accountSourceCollection", sources(acc));
        d.addProperty("transferMaxAmount", i(c, "transferMaxAmount"));
        return ok(d);
    }

    private JsonObject payeeAccountList(JsonObject acc, JsonObject req) {
        String plant = s(req, "CompanyPlant");
        String word = s(req, "Keyword").toLowerCase();
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> e : accounts.entrySet()) {
            JsonObject a = e.getValue().getAsJsonObject();
            if (a == acc || a.has("guest")) continue;
            if (!plant.isEmpty() && !plant.equals(s(company(), "companyPlant"))) continue;
            if (!word.isEmpty() && !(s(a, "accountName") + " " + s(a, "accountID") + " " + s(a, "depname")).toLowerCase().contains(word)) continue;
            list.add(payee(a));
        }
        JsonObject d = new JsonObject();
        d.add("accountData", accountData(acc));
        d.add("payeeAccountList", list);
        return ok(d);
    }

    /** IsConfigPassword "Y" sets the passcode only; "N" (first setting) also binds the ID and phone. */
    private JsonObject configPayValidateData(JsonObject acc, JsonObject req) {
        String pass = s(req, "PayPassword").trim();
        if (!pass.matches("\\d{6}")) return fail(2101, "The payment passcode must be 6 digits");
        acc.addProperty("payPassword", pass);
        acc.addProperty("passwordErrorCount", 0);
        if (!s(req, "IsConfigPassword").equalsIgnoreCase("Y")) {
            if (!s(req, "PasswordValidateName").isEmpty()) acc.addProperty("validateName", s(req, "PasswordValidateName"));
            if (!s(req, "ValidatePhoneNumber").isEmpty()) acc.addProperty("phoneNumber", s(req, "ValidatePhoneNumber"));
        }
        return ok(null);
    }

    /** A wrong passcode answers code 402 with the new error count, as API_Account_ValidatePayPassword reads it. */
    private JsonObject validatePayPassword(JsonObject acc, JsonObject req) {
        if (s(acc, "payPassword").isEmpty()) return fail(2102, "No payment passcode has been set yet");
        int count = i(acc, "passwordErrorCount");
        if (count < 5 && s(acc, "payPassword").equals(s(req, "PayPassword").trim())) {
            acc.addProperty("passwordErrorCount", 0);
            return ok(null);
        }
        if (count < 5) acc.addProperty("passwordErrorCount", ++count);
        JsonObject d = new JsonObject();
        d.addProperty("passwordErrorCount", count);
        JsonObject r = fail(402, count >= 5 ? "The payment passcode is locked after 5 wrong tries" : "Wrong payment passcode");
        r.add("data", d);
        return r;
    }

    /** Checks the bound ID and "sends" a verification number to the bound phone (printed on stdout). */
    private JsonObject validatePayValidateName(JsonObject acc, JsonObject req) {
        String name = s(acc, "validateName");
        if (name.isEmpty() || !name.equalsIgnoreCase(s(req, "PasswordValidateName").trim())) {
            return fail(2103, "The ID does not match the one bound to this account");
        }
        String number = String.format("%06d", random.nextInt(1000000));
        String phone = s(acc, "phoneNumber");
        String masked = phone.length() > 3 ? "*******" + phone.substring(phone.length() - 3) : phone;
        System.out.println("QPay stand-in SMS to " + phone + ": verification number " + number);
        sms.put(s(acc, "accountID"), number);
        JsonObject d = new JsonObject();
        d.addProperty("validateNumber", number);
        d.addProperty("validateExpireDate", DATE.format(LocalDateTime.now().plusSeconds(300)));
        d.addProperty("remainSeconds", "300");
        d.addProperty("promptMessage", "The verification number was sent to " + masked);
        return ok(d);
    }

    private JsonObject updateInvoiceMail(JsonObject acc, JsonObject req) {
        String mail = s(req, "InvoiceMail").trim();
        if (!mail.isEmpty() && !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(2104, "The e-mail address is not valid");
        acc.addProperty("invoiceMail", mail);
        if (!s(req, "ValidatePhoneNumber").isEmpty()) acc.addProperty("phoneNumber", s(req, "ValidatePhoneNumber"));
        if (!s(req, "AgreeMailStatus").isEmpty()) acc.addProperty("agreeMailStatus", s(req, "AgreeMailStatus"));
        return ok(null);
    }

    // ---------------------------------------------------------------- Payment

    /**
     * Makes a code of the caller: QRCodeType "3" is a cancel code for the payment whose PaymentNO is in
     * Number; any other type a code of the caller's own (HasAmount "Y" fixes Amount): a payment code ("6")
     * that a merchant takes (/stub/merchant) or another user collects with Payment/Confirm, or a receipt code
     * ("5") that another user transfers to.
     */
    private JsonObject paymentRequest(JsonObject acc, JsonObject req) {
        String type = s(req, "QRCodeType");
        JsonObject code = new JsonObject();
        code.addProperty("QRCodeType", type);
        code.add("owner", acc.get("accountID"));
        int seconds = 180;
        if (type.equals("3")) {
            JsonObject pay = entry(acc, s(req, "Number"));
            if (pay == null) pay = entryByTransaction(acc, s(req, "Number"));
            if (pay == null || !s(pay, "allowCancelStatus").equalsIgnoreCase("Y")) return fail(2201, "This payment cannot be cancelled");
            code.addProperty("paymentNO", s(pay, "paymentNO"));
            code.addProperty("amount", -i(pay, "amount"));
            seconds = 120;
        } else {
            code.addProperty("amount", s(req, "HasAmount").equalsIgnoreCase("Y") ? toInt(s(req, "Amount")) : 0);
            code.addProperty("description", s(req, "Description"));
            if (type.equals("6")) code.add("counterID", acc.get("accountID"));
        }
        String id = register(code, seconds);
        JsonObject d = new JsonObject();
        d.addProperty("transactionID", id);
        d.addProperty("expireDate", s(code, "expireDate"));
        d.addProperty("remainSeconds", String.valueOf(seconds));
        d.add("pointSummaryCollection", summary(acc));
        return ok(d);
    }

    /**
     * Pays a merchant code ("2") or transfers to PayeeAccountID ("5", from SourceType when given; TransactionID
     * names the receipt code scanned, if any): points come off the caller's balance. A user's payment code ("6",
     * TransactionID) is collected: its owner, who passed the passcode to show it, pays the caller, as the
     * confirm page's collect path has it (no passcode, the owner's device as SourceDeviceID). The entries
     * appear in the statement of both sides; what the code's owner polls with QueryPaymentResult is kept.
     * CheckNO must be the SHA-512 (lowercase hex) of "1001-0110001818" + CounterID (PayeeAccountID for a
     * transfer) + Date + Amount, as API_Payment_Confirm makes it.
     */
    private JsonObject paymentConfirm(JsonObject acc, JsonObject req) {
        String type = s(req, "QRCodeType");
        String check = "1001-0110001818" + (type.equals("5") ? s(req, "PayeeAccountID") : s(req, "CounterID")) + s(req, "Date") + s(req, "Amount");
        if (!sha512(check).equals(s(req, "CheckNO"))) return fail(2006, "The payment could not be verified, please scan again");
        int amount = toInt(s(req, "Amount"));
        String description = s(req, "Description");
        if (type.equals("5")) {
            JsonObject payee = byAccountID(s(req, "PayeeAccountID"));
            if (payee == null || payee == acc) return fail(2011, "The payee account does not exist");
            if (amount <= 0) return fail(2012, "Please enter an amount");
            if (amount > i(company(), "transferMaxAmount")) return fail(2013, "The amount is over the transfer limit of " + i(company(), "transferMaxAmount"));
            JsonObject receipt = codes.get(s(req, "TransactionID"));
            if (receipt != null && !s(receipt, "owner").equals(s(payee, "accountID"))) return fail(2001, "This code is not a valid QPay code");
            if (receipt != null && receipt.has("used")) return fail(2004, "This code has already been used");
            if (receipt != null && expired(receipt)) return fail(2002, "This code has expired");
            JsonArray used = spend(acc, amount, s(req, "SourceType"));
            if (used == null) return fail(2003, "Not enough points for this transfer");
            String tid = next("T");
            JsonObject out = log(acc, tid, s(payee, "accountName"), description.isEmpty() ? "Transfer to " + s(payee, "accountName") : description, -amount, "TransferOut", used, false);
            credit(payee, amount, groupOf(used));
            JsonObject in = log(payee, tid, s(acc, "accountName"), "Transfer from " + s(acc, "accountName"), amount, "TransferIn", used, false);
            notice(payee, "Points received", s(acc, "accountName") + " transferred " + amount + " points to you", amount, s(acc, "accountName"));
            if (receipt != null) {
                receipt.addProperty("used", true);
                results.put("P:" + s(req, "TransactionID"), confirmModel(payee, in));
            }
            return ok(confirmModel(acc, out));
        }
        JsonObject code = codes.get(s(req, "TransactionID"));
        if (code == null || !(type.equals("6") ? "6" : "2").equals(s(code, "QRCodeType"))) return fail(2001, "This code is not a valid QPay code");
        if (code.has("used")) return fail(2004, "This code has already been used");
        if (expired(code)) return fail(2002, "This code has expired");
        if (i(code, "amount") > 0) amount = i(code, "amount");
        if (amount <= 0) return fail(2012, "Please enter an amount");
        JsonObject result;
        if (type.equals("6")) {
            JsonObject payer = byAccountID(s(code, "owner"));
            if (payer == null || payer == acc) return fail(2001, "This code is not a valid QPay code");
            JsonArray used = spend(payer, amount, "");
            if (used == null) return fail(2003, "The payer does not have enough points for this payment");
            String tid = s(req, "TransactionID");
            String what = s(code, "description").isEmpty() ? "Payment to " + s(acc, "accountName") : s(code, "description");
            JsonObject out = log(payer, tid, s(acc, "accountName"), what, -amount, "Collect", used, false);
            credit(acc, amount, "G");
            JsonObject in = log(acc, tid, s(payer, "accountName"), "Collected from " + s(payer, "accountName"), amount, "CollectIn", used, false);
            notice(payer, "Payment made", "You paid " + amount + " points to " + s(acc, "accountName"), -amount, s(acc, "accountName"));
            code.addProperty("used", true);
            results.put("P:" + tid, confirmModel(payer, out));
            return ok(confirmModel(acc, in));
        } else {
            JsonObject m = merchant(s(code, "counterID"));
            JsonArray used = spend(acc, amount, "");
            if (used == null) return fail(2003, "Not enough points for this payment");
            JsonObject out = log(acc, s(code, "transactionID"), s(m, "counterName"), description.isEmpty() ? s(code, "description") : description, -amount, "Payment", used, true);
            out.addProperty("orderNO", s(code, "orderNO"));
            out.addProperty("referenceID", s(code, "referenceID"));
            result = confirmModel(acc, out);
        }
        code.addProperty("used", true);
        results.put("P:" + s(req, "TransactionID"), result);
        notice(acc, "Payment made", "You paid " + amount + " points to " + s(result, "counterName"), -amount, s(result, "counterName"));
        return ok(result);
    }

    private JsonObject paymentQuery(JsonObject req) {
        JsonObject code = codes.get(s(req, "TransactionID"));
        if (code == null) return fail(2001, "This code is not a valid QPay code");
        if (expired(code)) return fail(2002, "This code has expired");
        return ok(scanModel(code));
    }

    /** The result once the code was paid or taken; until then code 2005, which the polling caller retries on. */
    private JsonObject queryPaymentResult(JsonObject req) {
        JsonObject r = results.get((s(req, "QRCodeType").equals("3") ? "3:" : "P:") + s(req, "TransactionID"));
        if (r != null) return ok(r);
        JsonObject code = codes.get(s(req, "TransactionID"));
        if (code == null) return fail(2001, "This code is not a valid QPay code");
        if (expired(code)) return fail(2002, "This code has expired");
        return fail(2005, "The code has not been used yet");
    }

    // ---------------------------------------------------------------- Statement

    private JsonObject balanceLog(JsonObject acc, JsonObject req) {
        LocalDateTime start = parse(s(req, "StartDate"));
        LocalDateTime end = parse(s(req, "EndDate"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : acc.getAsJsonArray("statement")) {
            JsonObject t = e.getAsJsonObject();
            LocalDateTime at = parse(s(t, "paymentDate"));
            if (!s(req, "OrderNO").isEmpty() && !s(req, "OrderNO").equals(s(t, "orderNO"))) continue;
            if (!s(req, "PaymentNO").isEmpty() && !s(req, "PaymentNO").equals(s(t, "paymentNO"))) continue;
            if (start != null && at != null && at.isBefore(start)) continue;
            if (end != null && at != null && at.isAfter(end)) continue;
            list.add(t);
        }
        list.sort((a, b) -> s(b, "paymentDate").compareTo(s(a, "paymentDate")));
        JsonArray d = new JsonArray();
        list.forEach(d::add);
        return ok(d);
    }

    private JsonObject invoiceRule(JsonObject req) {
        String word = s(req, "Keyword").toLowerCase();
        JsonObject r = q.getAsJsonObject("invoiceRule");
        JsonObject d = new JsonObject();
        d.addProperty("ruleDescription", s(r, "ruleDescription"));
        d.addProperty("invoicePromptMessage", s(r, "invoicePromptMessage"));
        JsonArray list = new JsonArray();
        for (JsonElement e : q.getAsJsonArray("donateCodes")) {
            JsonObject c = e.getAsJsonObject();
            if (!word.isEmpty() && !(s(c, "name") + " " + s(c, "donateCode")).toLowerCase().contains(word)) continue;
            JsonObject o = c.deepCopy();
            o.addProperty("buyerID", s(c, "donateCode"));
            list.add(o);
        }
        d.add("donateCodeList", list);
        return ok(d);
    }

    /** B2C keeps a carrier (or none), B2B needs an 8-digit buyer ID, DONATE a love code of the list. */
    private JsonObject saveInvoice(JsonObject acc, JsonObject req) {
        JsonObject t = entry(acc, s(req, "PaymentNO"));
        if (t == null) t = entryByTransaction(acc, s(req, "TransactionID"));
        if (t == null) return fail(2301, "The payment was not found");
        if (!s(t, "allowInvoiceStatus").equals("Y")) return fail(2302, "The invoice of this payment can no longer be changed");
        String type = s(req, "InvoiceType");
        String id = s(req, "InvoiceBuyerID").trim();
        String name = s(req, "InvoiceBuyerName").trim();
        String status;
        if (type.equals("B2B")) {
            if (!id.matches("\\d{8}")) return fail(2303, "The buyer's business ID must be 8 digits");
            status = "Business invoice";
        } else if (type.equals("DONATE")) {
            JsonObject org = null;
            for (JsonElement e : q.getAsJsonArray("donateCodes")) {
                if (s(e.getAsJsonObject(), "donateCode").equals(id)) org = e.getAsJsonObject();
            }
            if (org == null) return fail(2304, "Unknown donation code");
            name = s(org, "name");
            status = "Donated";
        } else if (type.equals("B2C")) {
            status = "Personal invoice";
        } else {
            return fail(2305, "Unknown invoice type");
        }
        t.addProperty("invoiceType", type);
        t.addProperty("invoiceBuyerID", id);
        t.addProperty("invoiceBuyerName", name);
        t.addProperty("invoiceStatusString", status);
        JsonArray d = new JsonArray();
        d.add(t);
        return ok(d);
    }

    // ---------------------------------------------------------------- Deposit

    private JsonObject depositRule(JsonObject acc) {
        JsonObject r = q.getAsJsonObject("depositRule");
        JsonObject d = new JsonObject();
        d.addProperty("companyPlant", s(company(), "companyPlant"));
        d.addProperty("ruleDescription", s(r, "ruleDescription"));
        d.addProperty("availableAmount", available(acc));
        d.addProperty("maxAmount", i(r, "maxAmount"));
        d.addProperty("onceAmount", i(r, "onceAmount"));
        return ok(d);
    }

    /** Opens a recharge order with its own virtual account; /stub/deposit?orderNO= marks it paid. */
    private JsonObject depositAccountInfo(JsonObject acc, JsonObject req) {
        JsonObject r = q.getAsJsonObject("depositRule");
        int amount = toInt(s(req, "Amount").replace(",", ""));
        if (amount <= 0) return fail(2401, "Please enter an amount");
        if (amount > i(r, "onceAmount")) return fail(2402, "One recharge can be at most " + i(r, "onceAmount") + " points");
        if (amount > available(acc)) return fail(2403, "You can recharge at most " + available(acc) + " more points");
        LocalDateTime expire = LocalDateTime.now().plusHours(i(r, "validHours"));
        String orderNO = next("D");
        JsonObject o = new JsonObject();
        o.addProperty("orderNO", orderNO);
        o.addProperty("bankAccountID", "9" + String.format("%015d", Long.parseLong(orderNO.substring(1)) % 1000000000000000L));
        o.addProperty("bankName", s(r, "bankName"));
        o.addProperty("expireDate", DATE.format(expire));
        o.addProperty("expireDateString", "Pay before " + DATE.format(expire));
        o.addProperty("depositStatus", "N");
        o.addProperty("depositStatusString", "Awaiting transfer");
        o.addProperty("promptString", "Transfer the amount to this account before " + DATE.format(expire));
        o.addProperty("systemID", "");
        o.addProperty("paymentNO", "");
        o.addProperty("paymentDate", "");
        o.addProperty("depositRuleDescription", s(r, "ruleDescription"));
        o.addProperty("amount", amount);
        acc.getAsJsonArray("deposits").add(o);
        return ok(o);
    }

    private JsonObject depositLog(JsonObject acc) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : acc.getAsJsonArray("deposits")) {
            JsonObject o = e.getAsJsonObject();
            if (s(o, "depositStatus").equals("N") && LocalDateTime.now().isAfter(parse(s(o, "expireDate")))) {
                o.addProperty("depositStatus", "E");
                o.addProperty("depositStatusString", "Expired");
                o.addProperty("promptString", "The order expired before a transfer arrived");
            }
            list.add(o);
        }
        list.sort((a, b) -> s(b, "expireDate").compareTo(s(a, "expireDate")));
        JsonArray arr = new JsonArray();
        list.forEach(arr::add);
        JsonObject d = new JsonObject();
        d.add("depositCollection", arr);
        return ok(d);
    }

    // ---------------------------------------------------------------- FAQ, notices, articles

    private JsonObject faqList() {
        JsonArray list = new JsonArray();
        for (JsonElement e : q.getAsJsonArray("faq")) list.add(faq(e.getAsJsonObject()));
        JsonObject d = new JsonObject();
        d.add("faqCollection", list);
        return ok(d);
    }

    private JsonObject faqDetail(JsonObject req) {
        for (JsonElement e : q.getAsJsonArray("faq")) {
            if (s(e.getAsJsonObject(), "id").equals(s(req, "id"))) return ok(faq(e.getAsJsonObject()));
        }
        return fail(2501, "The question was not found");
    }

    private JsonObject faq(JsonObject f) {
        JsonObject o = new JsonObject();
        String typeName = "";
        for (JsonElement t : q.getAsJsonArray("faqTypes")) {
            if (s(t.getAsJsonObject(), "questionType").equals(s(f, "questionType"))) typeName = s(t.getAsJsonObject(), "questionTypeName");
        }
        o.addProperty("companyPlant", s(company(), "companyPlant"));
        o.addProperty("questionType", s(f, "questionType"));
        o.addProperty("questionTypeName", typeName);
        for (String lang : new String[] {"TW", "CN", "EN"}) {
            o.addProperty("question" + lang, f.has("question" + lang) ? s(f, "question" + lang) : s(f, "questionEN"));
            o.addProperty("answer" + lang, f.has("answer" + lang) ? s(f, "answer" + lang) : s(f, "answerEN"));
        }
        o.addProperty("id", i(f, "id"));
        o.addProperty("sortNumber", i(f, "id"));
        o.addProperty("isDefault", false);
        o.addProperty("enable", true);
        return o;
    }

    private JsonObject messageList(JsonObject acc, JsonObject req) {
        LocalDateTime from = parse(s(req, "CreateDate"));
        JsonArray d = new JsonArray();
        for (JsonElement e : acc.getAsJsonArray("notices")) {
            JsonObject n = e.getAsJsonObject();
            if (from != null && parse(s(n, "createDate")).isBefore(from)) continue;
            n.addProperty("read", true);
            JsonObject o = new JsonObject();
            o.addProperty("messageTitle", s(n, "messageTitle"));
            o.addProperty("messageContent", s(n, "messageContent"));
            o.addProperty("appParameter", s(n, "appParameter"));
            o.addProperty("createDate", s(n, "createDate"));
            d.add(o);
        }
        return ok(d);
    }

    private JsonObject unreadCount(JsonObject acc) {
        JsonObject d = new JsonObject();
        d.addProperty("article", unreadArticles(acc));
        d.addProperty("notification", unreadNotices(acc));
        return ok(d);
    }

    /** Newer than the date (pull to refresh), or the 20 before it ("" = the newest 20); newest first. */
    private JsonObject articles(JsonObject acc, String date, boolean after) {
        LocalDateTime at = parse(date);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : q.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            LocalDateTime t = parse(s(a, "replyDateTime"));
            if (at != null && (after ? !t.isAfter(at) : !t.isBefore(at))) continue;
            list.add(a);
        }
        list.sort((a, b) -> s(b, "replyDateTime").compareTo(s(a, "replyDateTime")));
        if (!after && list.size() > 20) list = list.subList(0, 20);
        if (!acc.has("readArticles")) acc.add("readArticles", new JsonArray());
        JsonArray d = new JsonArray();
        for (JsonObject a : list) {
            if (!acc.getAsJsonArray("readArticles").contains(a.get("articleId"))) acc.getAsJsonArray("readArticles").add(a.get("articleId"));
            JsonObject o = new JsonObject();
            o.add("imageFiles", a.has("imageFiles") ? a.get("imageFiles") : new JsonArray());
            o.addProperty("articleId", i(a, "articleId"));
            o.addProperty("sharingType", i(a, "sharingType"));
            for (String k : new String[] {"createUserId", "createUserName", "createUserPhoto", "communityId", "communityName", "content", "imageFilesString"}) {
                o.addProperty(k, s(a, k));
            }
            o.addProperty("createDate", a.has("createDate") ? s(a, "createDate") : s(a, "replyDateTime"));
            o.addProperty("replyDateTime", s(a, "replyDateTime"));
            o.addProperty("modifyOrDeletePost", "N");
            d.add(o);
        }
        return ok(d);
    }

    private int unreadArticles(JsonObject acc) {
        int n = 0;
        for (JsonElement e : q.getAsJsonArray("articles")) {
            if (!acc.has("readArticles") || !acc.getAsJsonArray("readArticles").contains(e.getAsJsonObject().get("articleId"))) n++;
        }
        return n;
    }

    private int unreadNotices(JsonObject acc) {
        int n = 0;
        for (JsonElement e : acc.getAsJsonArray("notices")) {
            if (!e.getAsJsonObject().has("read")) n++;
        }
        return n;
    }

    /** A notice of points moved: its appParameter carries the signed amount and the other party (AppParameterModel). */
    private void notice(JsonObject acc, String title, String content, int amount, String party) {
        JsonObject appParameter = new JsonObject();
        appParameter.addProperty("Amount", amount);
        appParameter.addProperty("MessageTitle", party);
        JsonObject n = new JsonObject();
        n.addProperty("messageTitle", title);
        n.addProperty("messageContent", content);
        n.addProperty("appParameter", appParameter.toString());
        n.addProperty("createDate", NOTICE_DATE.format(LocalDateTime.now()));
        acc.getAsJsonArray("notices").add(n);
    }

    // ---------------------------------------------------------------- calls for a run

    /** An account's state by its login (payPassword, validateName, phoneNumber, invoiceMail, …), or null. */
    public synchronized JsonObject account(String login) {
        return accounts.has(login) ? accounts.getAsJsonObject(login).deepCopy() : null;
    }

    /** Sets a field of an account's state (payPassword, validateName, agreementStatus, flowRule, …), as a run starts. */
    public synchronized void set(String login, String key, String value) {
        accounts.getAsJsonObject(login).addProperty(key, value);
    }

    /** The verification number last sent by SMS to the account named by its login, or null. */
    public synchronized String lastValidateNumber(String login) {
        return accounts.has(login) ? sms.get(s(accounts.getAsJsonObject(login), "accountID")) : null;
    }

    /** A code a merchant counter shows (type "2"); amount 0 lets the payer enter the amount. */
    public synchronized JsonObject merchantCode(String counterID, int amount, int seconds) {
        JsonObject m = merchant(counterID);
        if (m == null) return fail(2001, "Unknown counter " + counterID);
        JsonObject code = new JsonObject();
        code.addProperty("QRCodeType", "2");
        code.addProperty("counterID", counterID);
        code.addProperty("amount", amount);
        code.addProperty("description", s(m, "description"));
        code.addProperty("orderNO", next("O"));
        code.addProperty("referenceID", next("R"));
        return codeTexts(code, seconds);
    }

    /**
     * A payment code of the account named by its login (type "6"), as the account shows it once its passcode
     * is accepted: another user who scans it collects the amount from that account (Payment/Confirm type "6").
     */
    public synchronized JsonObject collectCode(String login, int amount, String description, int seconds) {
        JsonObject acc = accounts.has(login) ? accounts.getAsJsonObject(login) : null;
        if (acc == null) return fail(2011, "Unknown account " + login);
        JsonObject code = new JsonObject();
        code.addProperty("QRCodeType", "6");
        code.add("owner", acc.get("accountID"));
        code.add("counterID", acc.get("accountID"));
        code.addProperty("amount", amount);
        code.addProperty("description", description == null ? "" : description);
        return codeTexts(code, seconds);
    }

    /** The transfer code of an account (type "5"): its JSON is the payee (PayeeAccountModel) too. */
    public synchronized JsonObject transferCode(String login) {
        JsonObject acc = accounts.has(login) ? accounts.getAsJsonObject(login) : null;
        if (acc == null) return fail(2011, "Unknown account " + login);
        JsonObject code = new JsonObject();
        code.addProperty("QRCodeType", "5");
        JsonObject json = scanModel(code);
        for (Map.Entry<String, JsonElement> e : payee(acc).entrySet()) json.add(e.getKey(), e.getValue());
        return texts("", json);
    }

    /**
     * Another user (login) scans a receipt code (Payment/Request type "5", named by its transactionID) and
     * transfers amount to its owner, as Payment/Confirm does for the scanning app.
     */
    public synchronized JsonObject payReceipt(String login, String transactionID, int amount) {
        JsonObject acc = accounts.has(login) ? accounts.getAsJsonObject(login) : null;
        JsonObject code = codes.get(transactionID);
        if (acc == null || code == null || !s(code, "QRCodeType").equals("5")) return fail(2001, "This code is not a valid QPay code");
        String date = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now());
        JsonObject req = new JsonObject();
        req.addProperty("QRCodeType", "5");
        req.addProperty("TransactionID", transactionID);
        req.addProperty("PayeeAccountID", s(code, "owner"));
        req.addProperty("Amount", String.valueOf(amount));
        req.addProperty("Date", date);
        req.addProperty("CheckNO", sha512("1001-0110001818" + s(code, "owner") + date + amount));
        return paymentConfirm(acc, req);
    }

    /** The guest code of a seeded guest (key ActivityNO_RegisterID), scanned on the login screen. */
    public synchronized JsonObject guestCode(String guestKey) {
        JsonObject acc = accounts.has(guestKey) ? accounts.getAsJsonObject(guestKey) : null;
        if (acc == null || !acc.has("guest")) return fail(2011, "Unknown guest " + guestKey);
        JsonObject json = new JsonObject();
        json.addProperty("QRCodeType", "guest");
        json.addProperty("ActivityNO", s(acc.getAsJsonObject("guest"), "ActivityNO"));
        json.addProperty("RegisterID", s(acc.getAsJsonObject("guest"), "RegisterID"));
        return texts("", json);
    }

    /**
     * The merchant takes a code the app shows: a cancel code (Payment/Request type "3", or the payment's own
     * transactionID) refunds that payment; a payment code of a user is charged amount at counterID. The
     * result is what Payment/QueryPaymentResult then answers for that code.
     */
    public synchronized JsonObject merchantTake(String codeText, String counterID, int amount) {
        JsonObject code = codes.get(codeText);
        JsonObject acc = null;
        JsonObject pay = null;
        if (code != null && s(code, "QRCodeType").equals("3")) {
            if (expired(code)) return fail(2002, "This code has expired");
            acc = byAccountID(s(code, "owner"));
            pay = entry(acc, s(code, "paymentNO"));
        } else if (code == null || code.has("used") || s(code, "QRCodeType").matches("[25]")) {
            for (Map.Entry<String, JsonElement> a : accounts.entrySet()) {
                JsonObject t = entryByTransaction(a.getValue().getAsJsonObject(), codeText);
                if (t != null && s(t, "transactionType").equals("Payment")) {
                    acc = a.getValue().getAsJsonObject();
                    pay = t;
                }
            }
            if (pay == null) return fail(2001, "This code is not a valid QPay code");
        } else {
            if (expired(code)) return fail(2002, "This code has expired");
            acc = byAccountID(s(code, "owner"));
        }
        if (acc == null) return fail(2001, "This code is not a valid QPay code");
        JsonObject result;
        if (pay != null) {
            if (results.containsKey("3:" + codeText)) return fail(2004, "This code has already been used");
            if (!s(pay, "allowCancelStatus").equalsIgnoreCase("Y")) return fail(2201, "This payment cannot be cancelled");
            JsonArray back = pay.getAsJsonArray("sourceCollection");
            for (JsonElement e : back) {
                JsonObject src = source(acc, s(e.getAsJsonObject(), "sourceType"));
                if (src != null) src.addProperty("balance", i(src, "balance") + i(e.getAsJsonObject(), "payAmount"));
            }
            pay.addProperty("allowCancelStatus", "N");
            pay.addProperty("cancelPromptMessage", "This payment was cancelled");
            pay.addProperty("allowInvoiceStatus", "N");
            JsonObject refund = log(acc, codeText, s(pay, "counterName"), "Cancelled: " + s(pay, "description"), -i(pay, "amount"), "Cancel", back, false);
            refund.addProperty("orderNO", s(pay, "orderNO"));
            result = confirmModel(acc, refund);
            results.put("3:" + codeText, result);
            notice(acc, "Payment cancelled", s(pay, "counterName") + " refunded " + (-i(pay, "amount")) + " points", -i(pay, "amount"), s(pay, "counterName"));
        } else {
            JsonObject m = merchant(counterID);
            if (m == null) return fail(2001, "Unknown counter " + counterID);
            if (i(code, "amount") > 0) amount = i(code, "amount");
            if (amount <= 0) return fail(2012, "Please enter an amount");
            JsonArray used = spend(acc, amount, "");
            if (used == null) return fail(2003, "Not enough points for this payment");
            JsonObject out = log(acc, codeText, s(m, "counterName"), s(m, "description"), -amount, "Payment", used, true);
            result = confirmModel(acc, out);
            code.addProperty("used", true);
            results.put("P:" + codeText, result);
            notice(acc, "Payment made", "You paid " + amount + " points to " + s(m, "counterName"), -amount, s(m, "counterName"));
        }
        return ok(result);
    }

    /**
     * The bank reports the transfer of a recharge order, named by its orderNO or its virtual account:
     * the points arrive and the statement shows it.
     */
    public synchronized JsonObject depositPaid(String orderNO) {
        for (Map.Entry<String, JsonElement> a : accounts.entrySet()) {
            JsonObject acc = a.getValue().getAsJsonObject();
            for (JsonElement e : acc.getAsJsonArray("deposits")) {
                JsonObject o = e.getAsJsonObject();
                if (!s(o, "orderNO").equals(orderNO) && !s(o, "bankAccountID").equals(orderNO)) continue;
                if (!s(o, "depositStatus").equals("N")) return fail(2404, "The order is not awaiting a transfer");
                if (LocalDateTime.now().isAfter(parse(s(o, "expireDate")))) return fail(2405, "The order has expired");
                credit(acc, i(o, "amount"), "G");
                JsonArray src = new JsonArray();
                src.add(collection(source(acc, groupSource(acc, "G")), i(o, "amount")));
                JsonObject t = log(acc, next("T"), s(o, "bankName"), "Cash recharge", i(o, "amount"), "Recharge", src, false);
                t.addProperty("orderNO", orderNO);
                o.addProperty("depositStatus", "Y");
                o.addProperty("depositStatusString", "Recharge successful");
                o.addProperty("promptString", "");
                o.addProperty("systemID", s(t, "systemID"));
                o.addProperty("paymentNO", s(t, "paymentNO"));
                o.addProperty("paymentDate", s(t, "paymentDate"));
                notice(acc, "Recharge received", i(o, "amount") + " points were added to your balance", i(o, "amount"), s(o, "bankName"));
                return ok(o);
            }
        }
        return fail(2406, "Unknown order " + orderNO);
    }

    /** GET stub/code?type=2|6|5|guest&counter=&account=&guest=&amount=&seconds=&description=, stub/merchant?code=&counter=&amount=, stub/receipt?account=&transactionID=&amount=, stub/deposit?orderNO= */
    private void stub(HttpExchange ex, String what) throws Exception {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        int amount = toInt(p.getOrDefault("amount", "0"));
        int seconds = toInt(p.getOrDefault("seconds", "600"));
        JsonObject r;
        if (what.equals("code")) {
            String type = p.getOrDefault("type", "");
            r = type.equals("2") ? merchantCode(p.getOrDefault("counter", ""), amount, seconds)
                    : type.equals("6") ? collectCode(p.getOrDefault("account", ""), amount, p.get("description"), seconds)
                    : type.equals("5") ? transferCode(p.getOrDefault("account", ""))
                    : type.equals("guest") ? guestCode(p.getOrDefault("guest", "")) : fail(404, "Unknown code type " + type);
        } else if (what.equals("merchant")) {
            r = merchantTake(p.getOrDefault("code", ""), p.getOrDefault("counter", ""), amount);
        } else if (what.equals("receipt")) {
            r = payReceipt(p.getOrDefault("account", ""), p.getOrDefault("transactionID", ""), amount);
        } else if (what.equals("deposit")) {
            r = depositPaid(p.getOrDefault("orderNO", ""));
        } else {
            r = fail(404, "Unknown stub call " + what);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] out = r.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---------------------------------------------------------------- codes

    private String register(JsonObject code, int seconds) {
        String id = String.format("5021%012d", ++seq * 7919 % 1000000000000L);
        code.addProperty("transactionID", id);
        code.addProperty("expireDate", DATE.format(LocalDateTime.now().plusSeconds(seconds)));
        code.addProperty("remainSeconds", String.valueOf(seconds));
        codes.put(id, code);
        return id;
    }

    private JsonObject codeTexts(JsonObject code, int seconds) {
        String id = register(code, seconds);
        return texts(id, scanModel(code));
    }

    /** The ScanCodeModel JSON of a code, with the counter's (or collector's) name. */
    private JsonObject scanModel(JsonObject code) {
        JsonObject j = new JsonObject();
        JsonObject m = merchant(s(code, "counterID"));
        JsonObject owner = byAccountID(s(code, "owner"));
        j.addProperty("transactionID", s(code, "transactionID"));
        j.addProperty("referenceID", s(code, "referenceID"));
        j.addProperty("orderNO", s(code, "orderNO"));
        j.addProperty("sourceType", "");
        j.addProperty("amount", i(code, "amount"));
        j.addProperty("description", s(code, "description"));
        j.addProperty("counterID", s(code, "counterID"));
        j.addProperty("counterName", m != null ? s(m, "counterName") : owner != null ? s(owner, "accountName") : "");
        j.addProperty("expireDate", s(code, "expireDate"));
        j.addProperty("remainSeconds", s(code, "remainSeconds"));
        j.addProperty("QRCodeType", s(code, "QRCodeType"));
        j.addProperty("sourceDeviceID", "");
        j.addProperty("mobileDeviceID", owner != null ? s(owner, "mobileDeviceID") : "");
        return j;
    }

    /**
     * scan: what the camera reads, Base64(AES-256-CBC with CodeScannerActivity's key ("QPay://" +
     * EncryptAES(json))); manual: what EnterCodeNumberActivity takes, "Qpay://" + EncryptAES(EncryptAES(json)).
     */
    private JsonObject texts(String transactionID, JsonObject json) {
        JsonObject r = new JsonObject();
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(QR_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(QR_KEY.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
            String inner = "QPay://" + encrypt(json.toString());
            r.addProperty("code", 0);
            r.addProperty("transactionID", transactionID);
            r.addProperty("scan", Base64.getEncoder().encodeToString(c.doFinal(inner.getBytes(StandardCharsets.UTF_8))));
            r.addProperty("manual", "Qpay://" + encrypt(encrypt(json.toString())));
            r.add("json", json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    private boolean expired(JsonObject code) {
        return LocalDateTime.now().isAfter(parse(s(code, "expireDate")));
    }

    // ---------------------------------------------------------------- points and statement

    private JsonArray spend(JsonObject acc, int amount, String sourceType) {
        List<JsonObject> from = new ArrayList<>();
        for (String g : new String[] {"A", "G"}) {
            for (JsonElement e : acc.getAsJsonArray("points")) {
                JsonObject src = e.getAsJsonObject();
                if (sourceType.isEmpty() ? s(src, "accountGroupType").equals(g) : g.equals("G") && s(src, "sourceType").equals(sourceType)) from.add(src);
            }
        }
        int have = 0;
        for (JsonObject src : from) have += i(src, "balance");
        if (have < amount) return null;
        JsonArray used = new JsonArray();
        for (JsonObject src : from) {
            int take = Math.min(amount, i(src, "balance"));
            if (take == 0) continue;
            src.addProperty("balance", i(src, "balance") - take);
            used.add(collection(src, take));
            amount -= take;
        }
        return used;
    }

    private void credit(JsonObject acc, int amount, String groupType) {
        JsonObject src = source(acc, groupSource(acc, groupType));
        if (src == null) {
            src = new JsonObject();
            src.addProperty("sourceType", "QP");
            src.addProperty("accountGroupType", "G");
            src.addProperty("description", "Q Points");
            src.addProperty("balance", 0);
            acc.getAsJsonArray("points").add(src);
        }
        src.addProperty("balance", i(src, "balance") + amount);
    }

    private String groupOf(JsonArray used) {
        return used.size() > 0 ? s(used.get(0).getAsJsonObject(), "accountGroupType") : "G";
    }

    private String groupSource(JsonObject acc, String groupType) {
        for (JsonElement e : acc.getAsJsonArray("points")) {
            if (s(e.getAsJsonObject(), "accountGroupType").equals(groupType)) return s(e.getAsJsonObject(), "sourceType");
        }
        return groupType.equals("G") ? "" : groupSource(acc, "G");
    }

    private JsonObject source(JsonObject acc, String sourceType) {
        for (JsonElement e : acc.getAsJsonArray("points")) {
            if (s(e.getAsJsonObject(), "sourceType").equals(sourceType)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject collection(JsonObject src, int payAmount) {
        JsonObject o = new JsonObject();
        o.addProperty("sourceType", s(src, "sourceType"));
        o.addProperty("description", s(src, "description"));
        o.addProperty("payAmount", payAmount);
        o.addProperty("accountGroupType", s(src, "accountGroupType"));
        return o;
    }

    /** One statement entry (TransactionLogModel); amount < 0 spends, > 0 adds. */
    private JsonObject log(JsonObject acc, String transactionID, String counterName, String description, int amount,
                           String type, JsonArray sources, boolean merchantPayment) {
        LocalDateTime now = LocalDateTime.now();
        JsonObject t = new JsonObject();
        t.addProperty("transactionID", transactionID);
        t.addProperty("paymentNO", next("P"));
        t.addProperty("orderNO", "");
        t.addProperty("referenceID", "");
        t.addProperty("systemID", "QPAY");
        t.addProperty("paymentDate", DATE.format(now));
        t.addProperty("description", description);
        t.addProperty("counterName", counterName);
        t.addProperty("transactionType", type);
        t.addProperty("paymentDateString", DateTimeFormatter.ofPattern("yyyy/MM/dd").format(now));
        t.addProperty("paymentTimeString", DateTimeFormatter.ofPattern("HH:mm").format(now));
        t.addProperty("allowCancelStatus", merchantPayment ? "Y" : "N");
        t.addProperty("cancelPromptMessage", merchantPayment ? "Show the cancel code to the store to get the points back" : "");
        StringBuilder text = new StringBuilder();
        for (JsonElement e : sources) {
            text.append(text.length() == 0 ? "" : ", ").append(s(e.getAsJsonObject(), "description")).append(' ').append(i(e.getAsJsonObject(), "payAmount"));
        }
        t.addProperty("sourceCollectionString", text.toString());
        t.add("sourceCollection", sources.deepCopy());
        t.addProperty("amount", amount);
        t.addProperty("allowInvoiceStatus", merchantPayment ? "Y" : "N");
        t.addProperty("invoiceNumber", "");
        t.addProperty("invoiceBuyerID", "");
        t.addProperty("invoiceBuyerName", "");
        t.addProperty("invoiceDate", merchantPayment ? DATE.format(now) : "");
        t.addProperty("invoiceType", merchantPayment ? "B2C" : "");
        t.addProperty("invoiceStatusString", merchantPayment ? "Personal invoice" : "");
        acc.getAsJsonArray("statement").add(t);
        return t;
    }

    /** PaymentConfirmModel of a statement entry, with the payer's balances after it. */
    private JsonObject confirmModel(JsonObject acc, JsonObject t) {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"transactionID", "paymentNO", "systemID", "paymentDate", "description", "counterName"}) {
            o.addProperty(k, s(t, k));
        }
        o.addProperty("amount", Math.abs(i(t, "amount")));
        o.addProperty("balance", group(acc, "G"));
        o.addProperty("activityBalance", group(acc, "A"));
        o.add("pointSummaryCollection", summary(acc));
        o.add("sourceCollection", t.get("sourceCollection").deepCopy());
        return o;
    }

    private JsonObject entry(JsonObject acc, String paymentNO) {
        for (JsonElement e : acc.getAsJsonArray("statement")) {
            if (!paymentNO.isEmpty() && s(e.getAsJsonObject(), "paymentNO").equals(paymentNO)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject entryByTransaction(JsonObject acc, String transactionID) {
        for (JsonElement e : acc.getAsJsonArray("statement")) {
            if (!transactionID.isEmpty() && s(e.getAsJsonObject(), "transactionID").equals(transactionID)) return e.getAsJsonObject();
        }
        return null;
    }

    private int group(JsonObject acc, String groupType) {
        int sum = 0;
        for (JsonElement e : acc.getAsJsonArray("points")) {
            if (s(e.getAsJsonObject(), "accountGroupType").equals(groupType)) sum += i(e.getAsJsonObject(), "balance");
        }
        return sum;
    }

    /** PointSummaryModel rows: one per group type the account holds. */
    private JsonArray summary(JsonObject acc) {
        JsonArray a = new JsonArray();
        for (String g : new String[] {"G", "A"}) {
            JsonObject o = new JsonObject();
            o.addProperty("accountGroupTypeName", g.equals("G") ? "Q Points" : "Activity points");
            o.addProperty("accountGroupType", g);
            o.addProperty("balance", group(acc, g));
            a.add(o);
        }
        return a;
    }

    /** AccountSourceModel rows: every source; only "G" sources may be transferred. */
    private JsonArray sources(JsonObject acc) {
        JsonArray a = new JsonArray();
        for (JsonElement e : acc.getAsJsonArray("points")) {
            JsonObject src = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("accountID", s(acc, "accountID"));
            o.addProperty("accountGroupType", s(src, "accountGroupType"));
            o.addProperty("sourceType", s(src, "sourceType"));
            o.addProperty("description", s(src, "description"));
            o.addProperty("balance", String.valueOf(i(src, "balance")));
            o.addProperty("startDate", s(src, "startDate"));
            o.addProperty("endDate", s(src, "endDate"));
            o.addProperty("startDateString", s(src, "startDate"));
            o.addProperty("endDateString", s(src, "endDate"));
            o.addProperty("employeeTransfer", s(src, "accountGroupType").equals("G") ? "Y" : "N");
            a.add(o);
        }
        return a;
    }

    private int available(JsonObject acc) {
        return Math.max(0, i(q.getAsJsonObject("depositRule"), "maxAmount") - group(acc, "G"));
    }

    // ---------------------------------------------------------------- lookups and helpers

    private JsonObject company() {
        return q.getAsJsonObject("company");
    }

    private JsonObject merchant(String counterID) {
        for (JsonElement e : q.getAsJsonArray("merchants")) {
            if (s(e.getAsJsonObject(), "counterID").equals(counterID)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject byAccountID(String accountID) {
        for (Map.Entry<String, JsonElement> e : accounts.entrySet()) {
            if (!accountID.isEmpty() && s(e.getValue().getAsJsonObject(), "accountID").equals(accountID)) return e.getValue().getAsJsonObject();
        }
        return null;
    }

    private JsonObject accountData(JsonObject acc) {
        JsonObject o = new JsonObject();
        o.addProperty("accountID", s(acc, "accountID"));
        o.addProperty("accountName", s(acc, "accountName"));
        return o;
    }

    /** PayeeAccountModel (portraitUrl left out: the app's Picasso call takes null, not ""). */
    private JsonObject payee(JsonObject acc) {
        JsonObject o = new JsonObject();
        o.addProperty("accountID", s(acc, "accountID"));
        o.addProperty("name", s(acc, "accountName"));
        o.addProperty("companyPlantName", s(company(), "companyPlantName"));
        o.addProperty("depName", s(acc, "depname"));
        return o;
    }

    private String next(String prefix) {
        return prefix + DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDateTime.now()) + String.format("%06d", ++seq);
    }

    /** Dates in either yyyy/MM/dd or yyyy-MM-dd form, with or without the time; "" gives null. */
    private static LocalDateTime parse(String text) {
        String t = text.trim().replace('-', '/').replace('T', ' ');
        if (t.isEmpty() || t.equals("null")) return null;
        if (t.length() == 10) t += " 00:00:00";
        if (t.length() > 19) t = t.substring(0, 19);
        try {
            return LocalDateTime.parse(t, DATE);
        } catch (Exception e) {
            return null;
        }
    }

    private static void fill(JsonObject o, String... keys) {
        for (String k : keys) {
            if (!o.has(k)) o.addProperty(k, "");
        }
        if (!o.has("sourceCollection")) o.add("sourceCollection", new JsonArray());
    }

    private static String s(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return "";
        String v = o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : o.get(k).toString();
        return v.equals("null") ? "" : v;
    }

    private static int i(JsonObject o, String k) {
        return toInt(s(o, k));
    }

    private static int toInt(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.addProperty("message", "");
        r.add("data", data == null ? new JsonObject() : data.deepCopy());
        return r;
    }

    private static JsonObject fail(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        return r;
    }

    private static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key, iv);
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** null where the text does not decrypt. */
    String decrypt(String text) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key, iv);
            return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws Exception {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
