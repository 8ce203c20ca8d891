package backend;

import com.calbetor.client.phone.net.Dict;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Backend.Failure;
import backend.Backend.Request;

/**
 * Part of the replacement backend (see Backend): the wallet, seeded from wallet.json. It keeps
 * each user's account (balance "account", points "replaceAccount"), the payments (consultation
 * bills with their state, recharges, withdrawals), the vouchers (new-user, valid, used, expired
 * by their end date), the recharge presets and points rules ("markets"), the withdrawal
 * applications with their payees, and the orders it signs for Alipay (paraSign) and WeChat Pay
 * (paraSignWX) from the request's values. A user without an account gets an empty one and the
 * new-user voucher. An order that balance, points and voucher cover is settled at once; any other
 * when the payment service tells this server it was paid (alipayNotify, which only tests give).
 */
public final class WalletActions {

    static final int PAGE_SIZE = 5;
    static final String UNPAID = "1";
    static final String PAID = "2";
    private static final String SIGN_KEY = "wallet-sign-key";
    private static final String ALIPAY = "支付宝";
    private static final String WEIXIN = "微信";
    private static final String[] PAY_KEYS = {"payId", "seqId", "payType", "payStatus", "createDate", "trsDate",
            "fee", "payFee", "payReplaceFee", "payOnlineFee", "billAmount", "ubillId", "payChannelCN", "balance",
            "trsMessage"};
    private static final Map<String, String> TYPE_CN = new HashMap<String, String>();

    static {
        TYPE_CN.put("payment", "诊金支付");
        TYPE_CN.put("recharge", "充值");
        TYPE_CN.put("replace_recharge", "代充值");
        TYPE_CN.put("withdraw", "提现");
    }

    private static JSONObject seed;
    private static final Map<String, JSONObject> ACCOUNTS = new HashMap<String, JSONObject>();
    private static final List<JSONObject> PAYS = new ArrayList<JSONObject>();
    private static final List<JSONObject> VOUCHERS = new ArrayList<JSONObject>();
    private static final Map<String, JSONObject> ORDERS = new LinkedHashMap<String, JSONObject>();
    private static final List<JSONObject> WITHDRAWALS = new ArrayList<JSONObject>();
    private static long nextPayId;
    private static long nextVoucherId;
    private static long nextOrder;

    private WalletActions() {
    }

    static void register() {
        reset();
        Backend.action(Dict.TRS_CODE.QUERY_USER_ACCOUNT_BY_USER_ID, WalletActions::queryUserAccountByUserId);
        Backend.action(Dict.TRS_CODE.GET_MARKET_BY_RECHARGE, WalletActions::getMarketByRecharge);
        Backend.action(Dict.TRS_CODE.GET_MARKET_CASH_DISCOUNT, WalletActions::queryMarketCashDiscount);
        Backend.action(Dict.TRS_CODE.GET_USER_BILL_INFO, WalletActions::getUserBillInfo);
        Backend.action(Dict.TRS_CODE.QUERY_USER_PAYS, WalletActions::queryUserPays);
        Backend.action(Dict.TRS_CODE.QUERY_USER_PAYS_BY_ID, WalletActions::queryUserPaysById);
        Backend.action(Dict.TRS_CODE.SUB_ORDER_VERIFICATION, WalletActions::subOrderVerification);
        Backend.action("paraSign.action", WalletActions::paraSign);
        Backend.action("paraSignWX.action", WalletActions::paraSignWX);
        Backend.action(Dict.TRS_CODE.SUBMIT_USER_CASH_APPLY, WalletActions::submitUserCashApply);
        Backend.action(Dict.TRS_CODE.FIND_USER_INFO_BY_MOBILE, WalletActions::findUserInfoByMobile);
    }

    /** Puts the wallet back as wallet.json seeds it (the tests share one server). */
    public static void reset() {
        synchronized (Backend.class) {
            try {
                if (seed == null) {
                    seed = (JSONObject) Backend.seed("wallet.json");
                }
                JSONObject copy = new JSONObject(seed.toString());
                ACCOUNTS.clear();
                PAYS.clear();
                VOUCHERS.clear();
                ORDERS.clear();
                WITHDRAWALS.clear();
                nextPayId = 0;
                nextVoucherId = 0;
                JSONArray accounts = copy.getJSONArray("accounts");
                for (int i = 0; i < accounts.length(); i++) {
                    ACCOUNTS.put(accounts.getJSONObject(i).optString("userId"), accounts.getJSONObject(i));
                }
                JSONArray pays = copy.getJSONArray("pays");
                for (int i = 0; i < pays.length(); i++) {
                    PAYS.add(pays.getJSONObject(i));
                    nextPayId = Math.max(nextPayId, pays.getJSONObject(i).optLong("payId") + 1);
                }
                JSONArray vouchers = copy.getJSONArray("vouchers");
                for (int i = 0; i < vouchers.length(); i++) {
                    VOUCHERS.add(vouchers.getJSONObject(i));
                    nextVoucherId = Math.max(nextVoucherId, vouchers.getJSONObject(i).optLong("ubillId") + 1);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The user's account, opened with the new-user voucher on first use; null for no such user. */
    public static JSONObject account(String userId) throws JSONException {
        synchronized (Backend.class) {
            JSONObject account = ACCOUNTS.get(userId);
            if (account == null && AccountActions.user(userId) != null) {
                account = new JSONObject().put("userId", Long.parseLong(userId)).put("account", "0.00")
                        .put("replaceAccount", "0");
                ACCOUNTS.put(userId, account);
                JSONObject voucher = new JSONObject(seed.getJSONObject("newUserVoucher").toString());
                Calendar end = Calendar.getInstance();
                end.add(Calendar.DATE, voucher.optInt("days"));
                voucher.remove("days");
                VOUCHERS.add(voucher.put("ubillId", nextVoucherId++).put("userId", Long.parseLong(userId))
                        .put("newUser", true).put("status", UNPAID).put("createDate", Backend.now())
                        .put("endDate", new SimpleDateFormat(Backend.TIME_FORMAT, Locale.CHINA).format(end.getTime())));
            }
            return account;
        }
    }

    /** How many unpaid bills the user has. */
    public static int unpaidBills(String userId) {
        synchronized (Backend.class) {
            int count = 0;
            for (JSONObject pay : PAYS) {
                count += pay.optString("userId").equals(userId) && UNPAID.equals(pay.optString("payStatus")) ? 1 : 0;
            }
            return count;
        }
    }

    /** A bill's state: "1" unpaid, "2" paid, "" when there is no such bill. */
    public static String payStatus(String payId) {
        synchronized (Backend.class) {
            for (JSONObject pay : PAYS) {
                if (pay.optString("payId").equals(payId)) {
                    return pay.optString("payStatus");
                }
            }
            return "";
        }
    }

    /** Whether the user holds a usable new-user voucher. */
    public static boolean holdsNewUserVoucher(String userId) throws JSONException {
        synchronized (Backend.class) {
            account(userId);
            for (JSONObject voucher : VOUCHERS) {
                if (voucher.optString("userId").equals(userId) && voucher.optBoolean("newUser") && usable(voucher)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Alipay's notice that it was paid for the newest order signed for it. Only tests give it, as
     * only they can make the Alipay stand-in pay.
     */
    public static void alipayNotify() throws JSONException {
        synchronized (Backend.class) {
            JSONObject newest = null;
            for (JSONObject order : ORDERS.values()) {
                if (ALIPAY.equals(order.optString("channel")) && "open".equals(order.optString("state"))) {
                    newest = order;
                }
            }
            if (newest != null) {
                settle(newest);
            }
        }
    }

    static Object queryUserAccountByUserId(Request r) throws Exception {
        JSONObject account = account(userId(r));
        return new JSONObject().put("account", account.optString("account"))
                .put("replaceAccount", account.optString("replaceAccount"));
    }

    /** The recharge presets. */
    static Object getMarketByRecharge(Request r) throws Exception {
        userId(r);
        JSONArray list = new JSONArray();
        for (JSONObject market : markets("recharge", null)) {
            list.put(new JSONObject().put("marketId", market.optInt("marketId"))
                    .put("marketName", market.optString("marketName"))
                    .put("conditionAmount", market.optString("conditionAmount")));
        }
        return listed(list);
    }

    /** The points rules of the type that an amount reaches, the largest discount first. */
    static Object queryMarketCashDiscount(Request r) throws Exception {
        userId(r);
        List<JSONObject> rules = markets(r.need("marketType"), amount(r.need("conditionAmount")));
        rules.sort((a, b) -> decimal(b.optString("discountAmount")).compareTo(decimal(a.optString("discountAmount"))));
        JSONArray list = new JSONArray();
        for (JSONObject rule : rules) {
            list.put(new JSONObject().put("marketId", rule.optString("marketId"))
                    .put("marketName", rule.optString("marketName"))
                    .put("conditionAmount", rule.optString("conditionAmount"))
                    .put("discountAmount", rule.optString("discountAmount")));
        }
        return listed(list);
    }

    /**
     * The user's usable vouchers (those an amount reaches, when conditionAmount is given), or with
     * invalid "0" the used and expired ones.
     */
    static Object getUserBillInfo(Request r) throws Exception {
        String userId = userId(r);
        account(userId);
        boolean invalid = "0".equals(r.params.optString("invalid"));
        String condition = r.params.optString("conditionAmount").trim();
        BigDecimal amount = condition.isEmpty() ? null : amount(condition);
        JSONArray list = new JSONArray();
        for (JSONObject v : VOUCHERS) {
            if (v.optString("userId").equals(userId) && usable(v) != invalid
                    && (amount == null || decimal(v.optString("conditionAmount")).compareTo(amount) <= 0)) {
                list.put(new JSONObject().put("ubillId", v.optLong("ubillId")).put("billName", v.optString("billName"))
                        .put("statusCN", !PAID.equals(v.optString("status")) ? usable(v) ? "未消费" : "已过期" : "已消费")
                        .put("conditionAmount", v.optString("conditionAmount"))
                        .put("discountAmount", v.optString("discountAmount")).put("endDate", v.optString("endDate"))
                        .put("billMode", v.optString("billMode")).put("createDate", v.optString("createDate")));
            }
        }
        return listed(list);
    }

    /**
     * The user's payments, newest first, filtered by payStatus and payType, with changeDetail "0"
     * only those that moved money through the account, one page when pageNo is given. price is the
     * first one's fee, or with none the price of a quick consultation; doctor is "1" when asked
     * for and no doctor is free.
     */
    static Object queryUserPays(Request r) throws Exception {
        String userId = userId(r);
        String status = r.params.optString("payStatus");
        String type = r.params.optString("payType");
        boolean moves = "0".equals(r.params.optString("changeDetail"));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject pay : PAYS) {
            if (pay.optString("userId").equals(userId) && (status.isEmpty() || status.equals(pay.optString("payStatus")))
                    && (type.isEmpty() || type.equals(pay.optString("payType")))
                    && (!moves || !"payment".equals(pay.optString("payType")) || decimal(pay.optString("payFee")).signum() > 0)) {
                rows.add(pay);
            }
        }
        rows.sort((a, b) -> (b.optString("createDate") + b.optLong("payId")).compareTo(a.optString("createDate") + a.optLong("payId")));
        int pageNo = r.params.optInt("pageNo", 0);
        if (pageNo > 0) {
            rows = rows.subList(Math.min((pageNo - 1) * PAGE_SIZE, rows.size()), Math.min(pageNo * PAGE_SIZE, rows.size()));
        }
        JSONArray list = new JSONArray();
        for (JSONObject pay : rows) {
            list.put(view(pay));
        }
        boolean noDoctor = "1".equals(r.params.optString("doctor"));
        JSONArray doctors = PortalActions.doctors();
        for (int i = 0; noDoctor && i < doctors.length(); i++) {
            noDoctor = !"6".equals(doctors.getJSONObject(i).optString("onlineStatus"));
        }
        return listed(list).put("price", rows.isEmpty() ? seed.optString("quickPrice") : rows.get(0).optString("fee"))
                .put("doctor", noDoctor ? "1" : "0");
    }

    static Object queryUserPaysById(Request r) throws Exception {
        return view(pay(userId(r), r.need("payId")));
    }

    /**
     * Checks how an unpaid bill is to be paid (voucher, points by a rule, balance, the rest online)
     * and opens its order; settles it at once when nothing is left to pay online. The reply holds the
     * bill's share (its link, the vouchers' fee and count), if it has one.
     */
    static Object subOrderVerification(Request r) throws Exception {
        String userId = userId(r);
        JSONObject bill = pay(userId, r.need("payId"));
        if (!"payment".equals(bill.optString("payType")) || !UNPAID.equals(bill.optString("payStatus"))) {
            throw new Failure("2002", "该账单无需支付");
        }
        JSONObject account = account(userId);
        BigDecimal fee = decimal(bill.optString("fee"));
        BigDecimal discount = BigDecimal.ZERO;
        String ubillId = r.params.optString("ubillId").trim();
        JSONObject voucher = voucher(userId, ubillId);
        if (!ubillId.isEmpty()) {
            if (voucher == null || !usable(voucher) || decimal(voucher.optString("conditionAmount")).compareTo(fee) > 0) {
                throw new Failure("2003", "优惠券不可用");
            }
            discount = decimal(voucher.optString("discountAmount")).min(fee);
        }
        BigDecimal points = optionalAmount(r, "payReplaceFee");
        if (points.signum() > 0) {
            JSONObject rule = null;
            for (JSONObject market : markets("payRAccount", fee)) {
                rule = market.optString("marketId").equals(r.params.optString("marketId")) ? market : rule;
            }
            if (rule == null || points.compareTo(decimal(rule.optString("discountAmount"))) > 0
                    || points.compareTo(decimal(account.optString("replaceAccount"))) > 0) {
                throw new Failure("2004", "积分不可用");
            }
        }
        BigDecimal balance = optionalAmount(r, "payFee");
        if (balance.compareTo(decimal(account.optString("account"))) > 0) {
            throw new Failure("2005", "余额不足");
        }
        BigDecimal online = fee.subtract(discount).subtract(points).subtract(balance);
        if (online.signum() < 0 || online.compareTo(optionalAmount(r, "payOnlineFee")) != 0) {
            throw new Failure("2006", "支付金额有误");
        }
        JSONObject order = order(userId, "bill", online).put("payId", bill.optString("payId")).put("ubillId", ubillId)
                .put("billAmount", voucher == null ? "0" : voucher.optString("discountAmount"))
                .put("payReplaceFee", points.toPlainString()).put("payFee", money(balance));
        if (online.signum() == 0) {
            settle(order);
        }
        return new JSONObject(bill, new String[] {"URL", "billFee", "billCount"})
                .put("out_trade_no", order.optString("out_trade_no"));
    }

    /** Signs an Alipay order: a bill's open order (flag 1), or a recharge of one's own (0) or another account (2). */
    static Object paraSign(Request r) throws Exception {
        String subject = r.params.optString("subject");
        JSONObject order = signed(r, r.params.optString("total_fee"), "充值".equals(subject) ? "recharge" : "fee", ALIPAY);
        String info = "partner=\"2088000000000000\"&out_trade_no=\"" + order.optString("out_trade_no")
                + "\"&subject=\"" + subject + "\"&body=\"" + r.params.optString("body") + "\"&total_fee=\""
                + order.optString("total_fee") + "\"&service=\"" + r.params.optString("service")
                + "\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
        return new JSONObject().put("paraSign", info + "&sign=\"" + md5(info + SIGN_KEY) + "\"&sign_type=\"MD5\"");
    }

    /** Signs a WeChat Pay request for an order as paraSign does (totalFee instead of total_fee). */
    static Object paraSignWX(Request r) throws Exception {
        JSONObject order = signed(r, r.params.optString("totalFee"), "recharge", WEIXIN);
        Map<String, String> request = new TreeMap<String, String>();
        request.put("appid", "wx0000000000000000");
        request.put("partnerid", "1900000000");
        // The prepay id is made here from the order's trade number and never comes from WeChat
        // Pay, which issues a real prepay id only through its unified order request; the appid and
        // partnerid above are also fixed values, so a real WeChat client would reject this payment
        // request.
        request.put("prepayid", "wx" + order.optString("out_trade_no"));
        request.put("noncestr", md5(order.toString() + System.nanoTime()).substring(0, 16));
        request.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        request.put("package", "Sign=WXPay");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : request.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        return new JSONObject(request).put("sign", md5(text + "key=" + SIGN_KEY).toUpperCase(Locale.ROOT));
    }

    /** A withdrawal application: the amount leaves the balance at once and waits to be paid out. */
    static Object submitUserCashApply(Request r) throws Exception {
        String userId = userId(r);
        String bank = r.need("accountBank");
        String card = r.need("accountNo");
        String name = r.need("accountName");
        BigDecimal amount = amount(r.need("amount"));
        if (!card.matches("\\d{12,19}")) {
            throw new Failure("4001", "银行卡号有误");
        }
        JSONObject account = account(userId);
        BigDecimal balance = decimal(account.optString("account"));
        if (amount.signum() <= 0 || amount.compareTo(balance) > 0) {
            throw new Failure("4002", "提现金额超出可提现余额");
        }
        account.put("account", money(balance.subtract(amount)));
        WITHDRAWALS.add(new JSONObject().put("userId", userId).put("accountBank", bank).put("accountNo", card)
                .put("accountName", name).put("amount", money(amount)).put("createDate", Backend.now()));
        record(userId, "withdraw", amount, account).put("payFee", money(amount)).put("payStatusCN", "处理中")
                .put("trsMessage", bank + " " + card);
        return null;
    }

    static Object findUserInfoByMobile(Request r) throws Exception {
        userId(r);
        JSONObject user = user("mobile", r.need("mobile"));
        if (user == null) {
            throw new Failure("1003", "该用户不存在");
        }
        return new JSONObject().put("realName", user.optString("realName")).put("mobile", user.optString("mobile"))
                .put("identityCard", user.optString("identityCard")).put("userId", user.optLong("userId"));
    }

    private static String userId(Request r) throws Failure {
        return AccountActions.sessionUser(r).optString("userId");
    }

    /** The order a payment service is to be paid for: the bill's (flag 1) or a new recharge. */
    private static JSONObject signed(Request r, String totalFee, String kind, String channel) throws Exception {
        String userId = userId(r);
        BigDecimal fee = amount(totalFee);
        JSONObject order;
        if ("1".equals(r.params.optString("flag"))) {
            order = ORDERS.get(r.params.optString("out_trade_no"));
            if (order == null || !order.optString("userId").equals(userId) || !"open".equals(order.optString("state"))) {
                throw new Failure("3001", "订单不存在或已支付");
            }
            if (fee.compareTo(decimal(order.optString("total_fee"))) != 0) {
                throw new Failure("3002", "支付金额有误");
            }
        } else {
            if (fee.signum() <= 0) {
                throw new Failure("3003", "充值金额有误");
            }
            String account = r.params.optString("trsMessage").trim();
            JSONObject target = user("mobile", account);
            target = target == null ? user("identityCard", account) : target;
            if ("2".equals(r.params.optString("flag")) && target == null) {
                throw new Failure("3004", "充值帐号不存在");
            }
            order = order(userId, kind, fee).put("target", "2".equals(r.params.optString("flag"))
                    ? target.optString("userId") : userId).put("trsMessage", account);
        }
        return order.put("channel", channel);
    }

    private static JSONObject order(String userId, String kind, BigDecimal total) throws JSONException {
        String tradeNo = Backend.now().replaceAll("\\D", "") + String.format(Locale.ROOT, "%04d", ++nextOrder);
        JSONObject order = new JSONObject().put("out_trade_no", tradeNo).put("userId", userId).put("kind", kind)
                .put("total_fee", money(total)).put("state", "open").put("createDate", Backend.now());
        ORDERS.put(tradeNo, order);
        return order;
    }

    /** Books a paid order: the bill is paid, or the recharge reaches the account it was for. */
    private static void settle(JSONObject order) throws JSONException {
        order.put("state", "paid");
        String userId = order.optString("userId");
        JSONObject account = account(userId);
        BigDecimal total = decimal(order.optString("total_fee"));
        String channel = total.signum() > 0 ? order.optString("channel") : "";
        if ("bill".equals(order.optString("kind"))) {
            BigDecimal balance = decimal(account.optString("account")).subtract(decimal(order.optString("payFee")));
            account.put("account", money(balance)).put("replaceAccount", decimal(account.optString("replaceAccount"))
                    .subtract(decimal(order.optString("payReplaceFee"))).stripTrailingZeros().toPlainString());
            JSONObject voucher = voucher(userId, order.optString("ubillId"));
            if (voucher != null) {
                voucher.put("status", PAID);
            }
            JSONObject bill = find(userId, order.optString("payId"));
            for (String key : new String[] {"ubillId", "billAmount", "payFee", "payReplaceFee"}) {
                bill.put(key, order.optString(key));
            }
            bill.put("payStatus", PAID).put("payOnlineFee", money(total)).put("payChannelCN", channel)
                    .put("balance", money(balance)).put("trsDate", Backend.now());
        } else if ("recharge".equals(order.optString("kind"))) {
            String target = order.optString("target");
            JSONObject to = account(target);
            to.put("account", money(decimal(to.optString("account")).add(total)));
            BigDecimal give = BigDecimal.ZERO;
            for (JSONObject preset : markets("recharge", total)) {
                give = give.max(decimal(preset.optString("giveAmount")));
            }
            to.put("replaceAccount", decimal(to.optString("replaceAccount")).add(give).stripTrailingZeros().toPlainString());
            record(target, "recharge", total, to).put("payOnlineFee", money(total)).put("payChannelCN", channel)
                    .put("trsMessage", target.equals(userId) ? "" : AccountActions.user(userId).optString("mobile"));
            if (!target.equals(userId)) {
                record(userId, "replace_recharge", total, account).put("payOnlineFee", money(total))
                        .put("payChannelCN", channel).put("trsMessage", order.optString("trsMessage"));
            }
        } else {
            record(userId, "payment", total, account).put("payOnlineFee", money(total)).put("payChannelCN", channel);
        }
    }

    /** A new paid row of the user's payments, with the account's balance after it. */
    private static JSONObject record(String userId, String type, BigDecimal fee, JSONObject account) throws JSONException {
        JSONObject pay = new JSONObject().put("payId", nextPayId++).put("userId", Long.parseLong(userId))
                .put("payType", type).put("payStatus", PAID).put("fee", money(fee))
                .put("balance", account.optString("account")).put("createDate", Backend.now())
                .put("trsDate", Backend.now());
        PAYS.add(pay);
        return pay;
    }

    /** A payment as the app reads it: every key present, with its Chinese type and state. */
    private static JSONObject view(JSONObject pay) throws JSONException {
        JSONObject view = new JSONObject();
        for (String key : PAY_KEYS) {
            view.put(key, pay.optString(key));
        }
        String type = TYPE_CN.get(pay.optString("payType"));
        return view.put("payTypeCN", type == null ? "" : type).put("payStatusCN", pay.has("payStatusCN")
                ? pay.optString("payStatusCN") : UNPAID.equals(pay.optString("payStatus")) ? "未付款" : "已付款");
    }

    private static JSONObject find(String userId, String payId) {
        for (JSONObject pay : PAYS) {
            if (pay.optString("payId").equals(payId) && pay.optString("userId").equals(userId)) {
                return pay;
            }
        }
        return null;
    }

    private static JSONObject pay(String userId, String payId) throws Failure {
        JSONObject pay = find(userId, payId);
        if (pay == null) {
            throw new Failure("2001", "账单不存在");
        }
        return pay;
    }

    private static JSONObject voucher(String userId, String ubillId) {
        for (JSONObject voucher : VOUCHERS) {
            if (voucher.optString("ubillId").equals(ubillId) && voucher.optString("userId").equals(userId)) {
                return voucher;
            }
        }
        return null;
    }

    /** Unused and not past its end date. */
    private static boolean usable(JSONObject voucher) {
        return UNPAID.equals(voucher.optString("status")) && voucher.optString("endDate").compareTo(Backend.now()) >= 0;
    }

    /** The markets of a type, those an amount reaches when it is given. */
    private static List<JSONObject> markets(String type, BigDecimal amount) {
        List<JSONObject> markets = new ArrayList<JSONObject>();
        JSONArray all = seed.optJSONArray("markets");
        for (int i = 0; i < all.length(); i++) {
            JSONObject market = all.optJSONObject(i);
            if (market.optString("marketType").equals(type)
                    && (amount == null || decimal(market.optString("conditionAmount")).compareTo(amount) <= 0)) {
                markets.add(market);
            }
        }
        return markets;
    }

    /** The user whose field has this value; users have the consecutive ids AccountActions gives. */
    private static JSONObject user(String field, String value) {
        JSONObject user;
        for (long id = 10001; (user = AccountActions.user(String.valueOf(id))) != null; id++) {
            if (!value.isEmpty() && value.equals(user.optString(field))) {
                return user;
            }
        }
        return null;
    }

    /** A body with the list, which is left out when empty (the app reads a missing List as none). */
    private static JSONObject listed(JSONArray list) throws JSONException {
        JSONObject body = new JSONObject();
        if (list.length() > 0) {
            body.put("List", list);
        }
        return body;
    }

    private static BigDecimal decimal(String text) {
        return text.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.trim());
    }

    /** An amount the app sent: a number, at most two decimals, not negative. */
    private static BigDecimal amount(String text) throws Failure {
        try {
            BigDecimal amount = new BigDecimal(text.trim());
            if (amount.scale() > 2 || amount.signum() < 0) {
                throw new NumberFormatException(text);
            }
            return amount;
        } catch (NumberFormatException e) {
            throw new Failure("1000", "金额有误");
        }
    }

    private static BigDecimal optionalAmount(Request r, String key) throws Failure {
        String text = r.params.optString(key).trim();
        return text.isEmpty() ? BigDecimal.ZERO : amount(text);
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
