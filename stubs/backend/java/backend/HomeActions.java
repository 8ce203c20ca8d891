package backend;

import com.calbetor.client.phone.net.Dict;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Backend.Failure;
import backend.Backend.Request;

/**
 * Part of the replacement backend (see Backend): the home and message screens. Each user's letters
 * (letters.json: bill notices pointing at a bill, system messages, doctors' messages), the count
 * of unpaid bills for the old home screen, the new-user voucher popup, and the search of doctors
 * and hospitals by the words typed.
 */
public final class HomeActions {

    static final int PAGE_SIZE = 10;

    private static JSONObject involved;
    private static JSONArray letters;
    private static JSONArray hospitals;

    private HomeActions() {
    }

    static void register() {
        JSONObject seed = (JSONObject) Backend.seed("letters.json");
        involved = seed.optJSONObject("involved");
        letters = seed.optJSONArray("letters");
        Backend.action(Dict.TRS_CODE.QUERY_USER_LETTERS, HomeActions::queryUserLetters);
        Backend.action(Dict.TRS_CODE.GET_LETTERS, HomeActions::getLetters);
        Backend.action(Dict.TRS_CODE.INVOLVED, HomeActions::involved);
        Backend.action(Dict.TRS_CODE.QUERY_DOCTOR_AND_MED_INTION, HomeActions::queryDoctorAndMedIntion);
    }

    /** The signed-in user's letters, newest first, of one msgType when given, a page at a time. */
    static Object queryUserLetters(Request r) throws Exception {
        String userId = AccountActions.sessionUser(r).optString("userId");
        String msgType = r.params.isNull("msgType") ? "" : r.params.optString("msgType");
        int pageNo = Math.max(1, r.params.optInt("pageNo", 1));
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (int i = 0; i < letters.length(); i++) {
            JSONObject letter = letters.getJSONObject(i);
            if (letter.optString("userId").equals(userId)
                    && (msgType.isEmpty() || msgType.equals(letter.optString("msgType")))) {
                mine.add(withSender(letter));
            }
        }
        Collections.sort(mine, (a, b) -> b.optString("createDate").compareTo(a.optString("createDate")));
        int from = Math.min((pageNo - 1) * PAGE_SIZE, mine.size());
        return new JSONObject().put("List", new JSONArray(mine.subList(from, Math.min(from + PAGE_SIZE, mine.size()))))
                .put("pageNo", pageNo).put("pageSize", PAGE_SIZE).put("totalCount", mine.size());
    }

    /** A copy of the letter with its sender's name and head, for a doctor's message. */
    private static JSONObject withSender(JSONObject letter) throws JSONException {
        JSONObject copy = new JSONObject(letter.toString());
        JSONArray doctors = PortalActions.doctors();
        for (int i = 0; i < doctors.length(); i++) {
            JSONObject doctor = doctors.getJSONObject(i);
            if (doctor.optString("userId").equals(letter.optString("sendUserId"))) {
                copy.put("sendUserRealName", doctor.optString("realName")).put("sendUserHead", doctor.optString("head"));
            }
        }
        return copy;
    }

    /** The letter counts of the old home screen: its content is JSON text, userPaysNum the unpaid bills. */
    static Object getLetters(Request r) throws Exception {
        int unpaid = WalletActions.unpaidBills(AccountActions.sessionUser(r).optString("userId"));
        return new JSONObject().put("content", new JSONObject().put("userPaysNum", String.valueOf(unpaid)).toString());
    }

    /**
     * The new-user activity (flag 1): its image while the user holds a usable new-user voucher
     * (WalletActions), else nothing to show.
     */
    static Object involved(Request r) throws Exception {
        String userId = AccountActions.sessionUser(r).optString("userId");
        if (!involved.optString("flag").equals(r.need("flag"))) {
            throw new Failure("1010", "没有该活动");
        }
        JSONObject shown = new JSONObject();
        return WalletActions.holdsNewUserVoucher(userId) ? shown.put("img", involved.optString("img")) : shown;
    }

    /**
     * With a keyword: the doctors and hospitals each of whose words is found in their names,
     * departments, titles, hospitals or expertise (a hospital: name, type, address). Without one:
     * the newest experts (PortalActions).
     */
    static Object queryDoctorAndMedIntion(Request r) throws Exception {
        String keyword = r.params.optString("keyword").trim();
        if (keyword.isEmpty()) {
            return PortalActions.queryDoctorAndMedIntion(r);
        }
        String[] words = keyword.split("\\s+");
        return new JSONObject().put("doctors", matching(PortalActions.doctors(), words,
                "realName", "dept", "title", "hospital", "expertise"))
                .put("hospitals", matching(hospitals(), words, "MName", "MTypeCN", "MAddress"));
    }

    /** The hospitals of DoctorActions' data. */
    private static JSONArray hospitals() {
        if (hospitals == null) {
            hospitals = ((JSONObject) Backend.seed("doctor_extras.json")).optJSONArray("hospitals");
        }
        return hospitals;
    }

    private static JSONArray matching(JSONArray items, String[] words, String... fields) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            StringBuilder text = new StringBuilder();
            for (String field : fields) {
                text.append(item.optString(field)).append('\n');
            }
            boolean all = true;
            for (String word : words) {
                all &= text.indexOf(word) >= 0;
            }
            if (all) {
                found.put(item);
            }
        }
        return found;
    }
}
