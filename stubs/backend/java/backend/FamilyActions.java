package backend;

import com.calbetor.client.phone.net.Dict;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Backend.Failure;
import backend.Backend.Request;

/**
 * Part of the replacement backend (see Backend): a user's family members, the edits of a user's
 * or a member's information (head uploads included) and the health history lists (drug
 * allergies, past history, family history, other allergies) kept per user or member. Members and
 * lists are seeded from family.json; a member belongs to the signed-in user who added it.
 */
public final class FamilyActions {

    /** The list keys, by the flag the app sends (0 to 3). */
    static final String[] LISTS = {"drugAllergy", "pastHistory", "familyHistory", "otherAllergy"};
    /** What an information edit may change. */
    static final String[] FIELDS = {"realName", "sex", "birthday", "province", "city", "district",
            "community", "communityId", "height", "weight", "parentTag", "contactInfo"};

    private static final Map<String, JSONObject> MEMBERS = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, JSONObject> INFOS = new HashMap<String, JSONObject>();
    private static long nextMemberId;

    private FamilyActions() {
    }

    static void register() {
        JSONObject seed = (JSONObject) Backend.seed("family.json");
        JSONArray members = seed.optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            MEMBERS.put(member.optString("userId"), member);
            nextMemberId = Math.max(nextMemberId, member.optLong("userId") + 1);
        }
        JSONArray infos = seed.optJSONArray("infos");
        for (int i = 0; i < infos.length(); i++) {
            INFOS.put(infos.optJSONObject(i).optString("userId"), infos.optJSONObject(i));
        }
        Backend.action(Dict.TRS_CODE.FIND_USER_FAMILY_LIST, FamilyActions::findUserFamilyList);
        Backend.action(Dict.TRS_CODE.SAVE_FAMILY_MEMBER, FamilyActions::saveFamilyMember);
        Backend.action(Dict.TRS_CODE.UPT_USER_INFO, FamilyActions::uptUserInfo);
        Backend.action(Dict.TRS_CODE.SAVE_USER_SIGNS, FamilyActions::saveUserSigns);
        Backend.action(Dict.TRS_CODE.FIND_USER_INFO_BY_ID, FamilyActions::findUserInfoById);
        Backend.action(Dict.TRS_CODE.SAVE_USER_INFO, FamilyActions::saveUserInfo);
        Backend.action(Dict.TRS_CODE.DELETE_USER_INFO_BY_ID, FamilyActions::deleteUserInfoById);
    }

    /** The stored member with this id, or null. */
    public static synchronized JSONObject member(String id) {
        return MEMBERS.get(id);
    }

    /** The names that the list of the flag (0 to 3) of a user or member holds. */
    public static synchronized JSONArray history(String id, int flag) throws JSONException {
        return info(id).getJSONArray(LISTS[flag]);
    }

    /** Adds a member to the user parentId, as the app's add does; returns the member's id. */
    public static synchronized String addMember(String parentId, String realName) throws JSONException {
        JSONObject member = new JSONObject().put("userId", nextMemberId++).put("parentId", Long.parseLong(parentId))
                .put("realName", realName).put("sex", "1").put("head", "").put("mobile", "")
                .put("parentTag", "儿子").put("createDate", Backend.now());
        MEMBERS.put(member.optString("userId"), member);
        return member.optString("userId");
    }

    /** The signed-in user first, then the members that user added. */
    static Object findUserFamilyList(Request r) throws Exception {
        JSONObject user = AccountActions.sessionUser(r);
        JSONArray list = new JSONArray().put(AccountActions.view(user));
        for (JSONObject member : MEMBERS.values()) {
            if (member.optLong("parentId") == user.optLong("userId")) {
                list.put(AccountActions.view(member));
            }
        }
        return new JSONObject().put("List", list);
    }

    /** Adds a member with its history lists, or with status "1" deletes the member userId. */
    static Object saveFamilyMember(Request r) throws Exception {
        JSONObject user = AccountActions.sessionUser(r);
        if ("1".equals(r.params.optString("status"))) {
            JSONObject member = target(r);
            if (member == user) {
                throw new Failure("1011", "不能删除本人");
            }
            MEMBERS.remove(member.optString("userId"));
            INFOS.remove(member.optString("userId"));
            return null;
        }
        r.need("realName");
        String id = addMember(user.optString("userId"), "");
        JSONObject member = MEMBERS.get(id).put("parentTag", "");
        copy(r.params, member);
        JSONObject info = info(id);
        for (String key : LISTS) {
            append(info.getJSONArray(key), r.params.optJSONArray(key));
        }
        return AccountActions.view(member);
    }

    /** Changes the fields sent, and the head when a "headImg" file comes with the request. */
    static Object uptUserInfo(Request r) throws Exception {
        JSONObject target = target(r);
        copy(r.params, target);
        byte[] head = r.files.get("headImg");
        if (head != null) {
            target.put("head", Backend.store(head, "jpg"));
        }
        return AccountActions.view(target);
    }

    /** Keeps a sign of the user or member: dataType "1" is the weight. */
    static Object saveUserSigns(Request r) throws Exception {
        JSONObject target = target(r);
        if (!"1".equals(r.need("dataType"))) {
            throw new Failure("1000", "不支持的体征类型");
        }
        target.put("weight", r.need("weight"));
        return AccountActions.view(target);
    }

    /** The list of one flag: {"List": [{"userId", key: [names]}]}. */
    static Object findUserInfoById(Request r) throws Exception {
        return new JSONObject().put("List", new JSONArray().put(list(r)));
    }

    /** Adds the names sent to what the list holds. */
    static Object saveUserInfo(Request r) throws Exception {
        String key = LISTS[flag(r)];
        JSONArray names = r.params.optJSONArray(key);
        if (names == null || names.length() == 0) {
            throw new Failure("1000", "缺少参数" + key);
        }
        append(info(target(r).optString("userId")).getJSONArray(key), names);
        return list(r);
    }

    /** Removes the name "content" from the list of the flag. */
    static Object deleteUserInfoById(Request r) throws Exception {
        String content = r.need("content");
        JSONArray names = info(target(r).optString("userId")).getJSONArray(LISTS[flag(r)]);
        for (int i = 0; i < names.length(); i++) {
            if (content.equals(names.optString(i))) {
                names.remove(i);
                return list(r);
            }
        }
        throw new Failure("1010", "该记录不存在");
    }

    /** The user the request names by "userId" (the signed-in user when blank): oneself or a member. */
    private static JSONObject target(Request r) throws Failure {
        JSONObject user = AccountActions.sessionUser(r);
        String id = r.params.optString("userId").trim();
        if (id.isEmpty() || id.equals(user.optString("userId"))) {
            return user;
        }
        JSONObject member = MEMBERS.get(id);
        if (member == null || member.optLong("parentId") != user.optLong("userId")) {
            throw new Failure("1009", "无权操作该家庭成员");
        }
        return member;
    }

    private static int flag(Request r) throws Failure {
        int flag = r.params.optInt("flag", -1);
        if (flag < 0 || flag >= LISTS.length) {
            throw new Failure("1000", "缺少参数flag");
        }
        return flag;
    }

    /** A copy of the target's list of the request's flag: {"userId", key: [names]}. */
    private static JSONObject list(Request r) throws Exception {
        String key = LISTS[flag(r)];
        String id = target(r).optString("userId");
        return new JSONObject().put("userId", id).put(key, new JSONArray(info(id).getJSONArray(key).toString()));
    }

    /** The history lists of a user or member, empty until something is saved. */
    private static JSONObject info(String id) throws JSONException {
        JSONObject info = INFOS.get(id);
        if (info == null) {
            info = new JSONObject().put("userId", id);
            INFOS.put(id, info);
        }
        for (String key : LISTS) {
            if (info.optJSONArray(key) == null) {
                info.put(key, new JSONArray());
            }
        }
        return info;
    }

    /** Adds the names the list doesn't hold yet. */
    private static void append(JSONArray list, JSONArray names) {
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.optString(i).trim();
            boolean held = name.isEmpty();
            for (int j = 0; j < list.length() && !held; j++) {
                held = name.equals(list.optString(j));
            }
            if (!held) {
                list.put(name);
            }
        }
    }

    private static void copy(JSONObject params, JSONObject into) throws JSONException {
        for (String field : FIELDS) {
            if (params.has(field) && !params.isNull(field)) {
                into.put(field, params.optString(field).trim());
            }
        }
    }
}
