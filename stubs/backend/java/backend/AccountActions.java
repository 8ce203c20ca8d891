package backend;

import com.calbetor.client.phone.net.Dict;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Backend.Failure;
import backend.Backend.Request;

/**
 * Part of the replacement backend (see Backend): accounts, SMS codes and sessions. Users are
 * seeded from users.json; a session is the userId the app sends with each request, open from
 * sign-in to logout. A user registered with an invitation code keeps the inviter's userId in
 * "inviter"; getMyExtension counts and lists the users one has invited.
 */
public final class AccountActions {

    private static final Map<String, JSONObject> USERS = new LinkedHashMap<String, JSONObject>();
    private static final Set<String> SESSIONS = new HashSet<String>();
    /** Codes sent by SMS, by action ("1" register, "2" reset password) and mobile. */
    private static final Map<String, String> CODES = new HashMap<String, String>();
    private static final Random RANDOM = new Random();
    /** The feedback users sent: userId, content, email, createDate. */
    public static final JSONArray FEEDBACK = new JSONArray();
    private static long nextUserId;

    private AccountActions() {
    }

    static void register() {
        JSONArray seed = (JSONArray) Backend.seed("users.json");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject user = seed.optJSONObject(i);
            long id = user.optLong("userId");
            USERS.put(String.valueOf(id), user);
            nextUserId = Math.max(nextUserId, id + 1);
        }
        Backend.action(Dict.TRS_CODE.GET_VERIFICATION_CODE, AccountActions::getVerificationCode);
        Backend.action(Dict.TRS_CODE.USER_REGISTER, AccountActions::userRegister);
        Backend.action(Dict.TRS_CODE.USER_LOGON, AccountActions::userLogon);
        Backend.action(Dict.TRS_CODE.LOGOUT, AccountActions::logout);
        Backend.action(Dict.TRS_CODE.QUERY_SESSION_STATUS, AccountActions::querySessionStatus);
        Backend.action(Dict.TRS_CODE.GET_BACK_PASSWORD, AccountActions::getBackPassword);
        Backend.action(Dict.TRS_CODE.SAVE_FEEDBACK, AccountActions::saveFeedback);
        Backend.action(Dict.TRS_CODE.GET_MY_EXTENSION, AccountActions::getMyExtension);
    }

    /** The user whose session the request carries, or Failure 1005. */
    public static JSONObject sessionUser(Request request) throws Failure {
        if (!SESSIONS.contains(request.userId)) {
            throw new Failure("1005", "会话已失效，请重新登录");
        }
        return USERS.get(request.userId);
    }

    /** The user with this id, or null. */
    public static JSONObject user(String userId) {
        return USERS.get(userId);
    }

    /** The last code sent by SMS for this action and mobile, as the phone would receive it. */
    public static String sentCode(String action, String mobile) {
        return CODES.get(action + ":" + mobile);
    }

    static Object getVerificationCode(Request r) throws Failure {
        String mobile = r.need("mobile");
        String action = r.need("action");
        if (!mobile.matches("1\\d{10}")) {
            throw new Failure("1004", "手机号格式不正确");
        }
        boolean known = byMobile(mobile) != null;
        if ("1".equals(action) && known) {
            throw new Failure("1002", "该手机号已被注册");
        }
        if ("2".equals(action) && !known) {
            throw new Failure("1003", "该手机号未注册");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        CODES.put(action + ":" + mobile, code);
        System.out.println("[backend] SMS to " + mobile + ": verification code " + code);
        return null;
    }

    static Object userRegister(Request r) throws Exception {
        String mobile = r.need("mobile");
        String password = r.need("password");
        String inviter = r.params.optString(Dict.CONSTANTS.YQM).trim();
        if (byMobile(mobile) != null) {
            throw new Failure("1002", "该手机号已被注册");
        }
        checkPassword(password);
        if (!inviter.isEmpty() && !USERS.containsKey(inviter)) {
            throw new Failure("1008", "邀请码无效");
        }
        useCode("1", mobile, r.need("vCode"));
        String id = String.valueOf(nextUserId++);
        JSONObject user = new JSONObject().put("userId", Long.parseLong(id)).put("mobile", mobile)
                .put("password", password).put("inviter", inviter).put("macAddress", r.params.optString("macAddress"))
                .put("createDate", Backend.now());
        USERS.put(id, user);
        SESSIONS.add(id);
        return view(user);
    }

    static Object userLogon(Request r) throws Exception {
        JSONObject user = byMobile(r.need("mobile"));
        if (user == null) {
            throw new Failure("1001", "该手机号未注册");
        }
        if (!user.optString("password").equals(r.need("password"))) {
            throw new Failure("1001", "密码错误");
        }
        SESSIONS.add(user.optString("userId"));
        return view(user);
    }

    static Object logout(Request r) {
        SESSIONS.remove(r.userId);
        return null;
    }

    static Object querySessionStatus(Request r) throws Exception {
        sessionUser(r);
        return new JSONObject().put("status", "1");
    }

    static Object getBackPassword(Request r) throws Exception {
        String mobile = r.need("mobile");
        String password = r.need("password");
        JSONObject user = byMobile(mobile);
        if (user == null) {
            throw new Failure("1003", "该手机号未注册");
        }
        checkPassword(password);
        useCode("2", mobile, r.need("vCode"));
        user.put("password", password);
        return null;
    }

    /** The app sends one parameter "content": the JSON text {"content", "email"}. */
    static Object saveFeedback(Request r) throws Exception {
        JSONObject feedback = new JSONObject(r.need("content"));
        String content = feedback.optString("content").trim();
        if (content.isEmpty()) {
            throw new Failure("1000", "反馈内容不能为空");
        }
        FEEDBACK.put(new JSONObject().put("userId", r.userId).put("content", content)
                .put("email", feedback.optString("email").trim()).put("createDate", Backend.now()));
        return null;
    }

    /** Type 1: how many users registered with my code (countReg); type 2: who they are (List). */
    static Object getMyExtension(Request r) throws Exception {
        String me = sessionUser(r).optString("userId");
        JSONArray invited = new JSONArray();
        for (JSONObject user : USERS.values()) {
            if (me.equals(user.optString("inviter"))) {
                invited.put(new JSONObject().put("userId", user.getLong("userId"))
                        .put("realName", user.optString("realName")).put("mobile", user.optString("mobile"))
                        .put("head", user.optString("head")).put("createDate", user.optString("createDate")));
            }
        }
        String type = r.need("type");
        if ("1".equals(type)) {
            return new JSONObject().put("countReg", invited.length());
        }
        if ("2".equals(type)) {
            return new JSONObject().put("List", invited);
        }
        throw new Failure("1000", "参数type无效");
    }

    private static JSONObject byMobile(String mobile) {
        for (JSONObject user : USERS.values()) {
            if (mobile.equals(user.optString("mobile"))) {
                return user;
            }
        }
        return null;
    }

    private static void checkPassword(String password) throws Failure {
        if (password.length() < 6 || password.length() > 24) {
            throw new Failure("1006", "密码长度应为6-24位");
        }
    }

    /** A code is good once, for the action and mobile it was sent for. */
    private static void useCode(String action, String mobile, String code) throws Failure {
        if (!code.equals(CODES.get(action + ":" + mobile))) {
            throw new Failure("1007", "验证码错误");
        }
        CODES.remove(action + ":" + mobile);
    }

    /** The user as the app sees it: no password, with the age ("35岁") worked out from birthday. */
    public static JSONObject view(JSONObject user) throws JSONException {
        JSONObject view = new JSONObject();
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("password")) {
                view.put(key, user.get(key));
            }
        }
        String birthday = user.optString("birthday");
        String age = "";
        if (birthday.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            Calendar now = Calendar.getInstance();
            int years = now.get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4));
            int monthDay = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
            if (monthDay < Integer.parseInt(birthday.substring(5, 7) + birthday.substring(8, 10))) {
                years--;
            }
            age = years + "岁";
        }
        return view.put("age", age);
    }
}
