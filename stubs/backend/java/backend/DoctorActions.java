package backend;

import com.calbetor.client.phone.net.Dict;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Backend.Failure;
import backend.Backend.Request;

/**
 * Part of the replacement backend (see Backend): doctors (doctors.json, shared with PortalActions),
 * their hospitals, the patients' evaluations with their tags, and each user's favourite doctors
 * (doctor_extras.json). A doctor's rating (evaluationNum, evaluationValueSum) follows from its
 * evaluations.
 */
public final class DoctorActions {

    static final int PAGE_SIZE = 10;
    private static final String ALL_DEPTS = "全部科室";
    /** The evaluation tags, by the key doctorOpinionTag counts them under. */
    private static final String[][] TAGS = {{"zyrz", "专业认真"}, {"kznx", "看诊耐心"}, {"qqyh", "亲切友好"},
            {"hybz", "很有帮助"}, {"bzbd", "帮助不大"}, {"jdbxx", "解答不详细"}};

    private static JSONArray doctors;
    private static final Map<Integer, JSONObject> HOSPITALS = new HashMap<Integer, JSONObject>();
    private static final List<JSONObject> EVALUATIONS = new ArrayList<JSONObject>();
    /** Favourite doctor ids by user id, in the order they were collected. */
    private static final Map<String, List<Integer>> FAVOURITES = new HashMap<String, List<Integer>>();
    private static int nextSeqId;

    private DoctorActions() {
    }

    static void register() {
        doctors = PortalActions.doctors();
        JSONObject seed = (JSONObject) Backend.seed("doctor_extras.json");
        JSONArray hospitals = seed.optJSONArray("hospitals");
        for (int i = 0; i < hospitals.length(); i++) {
            HOSPITALS.put(hospitals.optJSONObject(i).optInt("MId"), hospitals.optJSONObject(i));
        }
        JSONArray evaluations = seed.optJSONArray("evaluations");
        for (int i = 0; i < evaluations.length(); i++) {
            EVALUATIONS.add(evaluations.optJSONObject(i));
            nextSeqId = Math.max(nextSeqId, evaluations.optJSONObject(i).optInt("seqId") + 1);
        }
        JSONObject favourites = seed.optJSONObject("favourites");
        for (Iterator<String> users = favourites.keys(); users.hasNext(); ) {
            String user = users.next();
            List<Integer> ids = new ArrayList<Integer>();
            for (int i = 0; i < favourites.optJSONArray(user).length(); i++) {
                ids.add(favourites.optJSONArray(user).optInt(i));
            }
            FAVOURITES.put(user, ids);
        }
        for (int i = 0; i < doctors.length(); i++) {
            rate(doctors.optJSONObject(i));
        }
        Backend.action(Dict.TRS_CODE.QUERY_DOCTOR_LIST, DoctorActions::queryDoctorList);
        Backend.action(Dict.TRS_CODE.GET_DOCTOR_INFO_BY_ID, DoctorActions::getDoctorInfoById);
        Backend.action(Dict.TRS_CODE.GET_MED_INFO_BY_ID, DoctorActions::getMedInfoById);
        Backend.action(Dict.TRS_CODE.FIND_DOCTOR_OPINION, DoctorActions::findDoctorOpinion);
        Backend.action(Dict.TRS_CODE.SAVE_DOCTOR_OPINION, DoctorActions::saveDoctorOpinion);
        Backend.action(Dict.TRS_CODE.SAVE_USER_FAVORITES_DOCTOR, DoctorActions::saveUserFavoritesDoctor);
    }

    /**
     * With "recommend": the recommended doctors. Else one page (pageNo) of the doctors, or with
     * flag 1 of the signed-in user's favourites, filtered by dept and by city and district.
     */
    static Object queryDoctorList(Request r) throws Exception {
        List<Integer> favourites = favourites(r.userId);
        if (r.params.has("recommend")) {
            JSONArray recommended = new JSONArray();
            for (int i = 0; i < doctors.length(); i++) {
                if ("1".equals(doctors.optJSONObject(i).optString("recommend"))) {
                    recommended.put(view(doctors.optJSONObject(i), favourites));
                }
            }
            return new JSONObject().put("recommend", recommended);
        }
        boolean onlyFavourites = "1".equals(r.params.optString("flag"));
        if (onlyFavourites) {
            AccountActions.sessionUser(r);
        }
        String dept = r.params.optString("dept").trim();
        String city = r.params.optString("city").trim();
        String district = r.params.optString("district").trim();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < doctors.length(); i++) {
            JSONObject doctor = doctors.optJSONObject(i);
            if ((!onlyFavourites || favourites.contains(doctor.optInt("userId")))
                    && (dept.isEmpty() || dept.equals(ALL_DEPTS) || dept.equals(doctor.optString("dept")))
                    && (city.isEmpty() || city.equals(doctor.optString("city")))
                    && (district.isEmpty() || district.equals(doctor.optString("district")))) {
                found.add(view(doctor, favourites));
            }
        }
        int pageNo = Math.max(1, r.params.optInt("pageNo", 1));
        return new JSONObject().put("doctors", page(found, pageNo)).put("totalCount", found.size())
                .put("pageNo", pageNo).put("pageSize", PAGE_SIZE);
    }

    /** One doctor with its profile, price, hospital and whether the signed-in user collected it. */
    static Object getDoctorInfoById(Request r) throws Exception {
        JSONObject doctor = doctor(r.need("userId"));
        JSONObject view = view(doctor, favourites(r.userId));
        JSONObject hospital = HOSPITALS.get(doctor.optInt("MId"));
        view.put("flag", String.valueOf(view.getInt("flag")));
        view.put("doctorInfo", new JSONObject().put("academicAch", doctor.optString("academicAch"))
                .put("price", doctor.optString("price")));
        view.put("MName", hospital == null ? "" : hospital.getString("MName"));
        view.put("MId", hospital == null ? "" : hospital.get("MId"));
        view.put("explainCN", hospital == null ? "" : hospital.getString("MTypeCN"));
        return view;
    }

    /** A hospital (medicalInstitution) and its doctors (List). */
    static Object getMedInfoById(Request r) throws Exception {
        JSONObject hospital = HOSPITALS.get(r.params.optInt("MId"));
        if (hospital == null) {
            throw new Failure("1012", "医院不存在");
        }
        List<Integer> favourites = favourites(r.userId);
        JSONArray list = new JSONArray();
        for (int i = 0; i < doctors.length(); i++) {
            if (doctors.optJSONObject(i).optInt("MId") == hospital.getInt("MId")) {
                list.put(view(doctors.optJSONObject(i), favourites));
            }
        }
        return new JSONObject().put("medicalInstitution", hospital).put("List", list);
    }

    /**
     * One page of a doctor's evaluations, newest first: all of them, or with notEmpty or the tag
     * "有内容" those with a text, or those given the tag; with the counts of each tag over all of them.
     */
    static Object findDoctorOpinion(Request r) throws Exception {
        int doctorId = doctor(r.need("doctorId")).getInt("userId");
        String tag = r.params.optString("tag").trim();
        boolean withText = r.params.has("notEmpty") || tag.equals("有内容");
        List<JSONObject> found = new ArrayList<JSONObject>();
        int[] counts = new int[TAGS.length];
        for (JSONObject evaluation : EVALUATIONS) {
            if (evaluation.optInt("doctorId") != doctorId) {
                continue;
            }
            JSONObject text = text(evaluation);
            List<String> tags = tags(text);
            for (int t = 0; t < TAGS.length; t++) {
                counts[t] += tags.contains(TAGS[t][1]) ? 1 : 0;
            }
            boolean tagged = tag.isEmpty() || tag.equals("有内容") || tag.equals("全部评价") || tags.contains(tag);
            if (tagged && (!withText || !text.optString("content").trim().isEmpty())) {
                found.add(evaluation);
            }
        }
        Collections.sort(found, (a, b) -> b.optString("createDate").compareTo(a.optString("createDate")));
        JSONObject counted = new JSONObject();
        for (int t = 0; t < TAGS.length; t++) {
            counted.put(TAGS[t][0], String.valueOf(counts[t]));
        }
        int pageNo = Math.max(1, r.params.optInt("pageNo", 1));
        int pageCount = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        return new JSONObject().put("List", page(found, pageNo)).put("totalCount", found.size())
                .put("pageCount", pageCount).put("nextPageNo", pageNo < pageCount ? pageNo + 1 : pageNo)
                .put("doctorOpinionTag", counted);
    }

    /** Keeps the signed-in user's evaluation (stars 0-5 and the text) of a doctor. */
    static Object saveDoctorOpinion(Request r) throws Exception {
        JSONObject user = AccountActions.sessionUser(r);
        JSONObject doctor = doctor(r.need("doctorId"));
        double value;
        try {
            value = Double.parseDouble(r.need("evaluationValue"));
        } catch (NumberFormatException e) {
            throw new Failure("1000", "评分无效");
        }
        if (value < 0 || value > 5) {
            throw new Failure("1000", "评分无效");
        }
        String videoId = r.params.isNull("videoId") ? "" : r.params.optString("videoId");
        EVALUATIONS.add(new JSONObject().put("seqId", nextSeqId++).put("doctorId", doctor.getInt("userId"))
                .put("userId", user.optLong("userId")).put("videoId", videoId).put("evaluationValue", value)
                .put("evaluationText", r.params.optString("evaluationText")).put("createDate", Backend.now()));
        rate(doctor);
        return null;
    }

    /** Adds the doctor to the signed-in user's favourites (once). */
    static Object saveUserFavoritesDoctor(Request r) throws Exception {
        AccountActions.sessionUser(r);
        int doctorId = doctor(r.need("doctorId")).getInt("userId");
        List<Integer> favourites = FAVOURITES.get(r.userId);
        if (favourites == null) {
            favourites = new ArrayList<Integer>();
            FAVOURITES.put(r.userId, favourites);
        }
        if (!favourites.contains(doctorId)) {
            favourites.add(doctorId);
        }
        return null;
    }

    private static JSONObject doctor(String id) throws Failure {
        for (int i = 0; i < doctors.length(); i++) {
            if (doctors.optJSONObject(i).optString("userId").equals(id)) {
                return doctors.optJSONObject(i);
            }
        }
        throw new Failure("1011", "医生不存在");
    }

    private static List<Integer> favourites(String userId) {
        List<Integer> favourites = FAVOURITES.get(userId);
        return favourites == null ? Collections.<Integer>emptyList() : favourites;
    }

    /** A doctor as the lists show it: flag 1 when the user collected it. */
    private static JSONObject view(JSONObject doctor, List<Integer> favourites) throws JSONException {
        JSONObject view = new JSONObject(doctor.toString());
        return view.put("flag", favourites.contains(doctor.optInt("userId")) ? 1 : 0);
    }

    /** Sets the doctor's count and sum of stars from its evaluations. */
    private static void rate(JSONObject doctor) {
        int count = 0;
        double sum = 0;
        for (JSONObject evaluation : EVALUATIONS) {
            if (evaluation.optInt("doctorId") == doctor.optInt("userId")) {
                count++;
                sum += evaluation.optDouble("evaluationValue", 0);
            }
        }
        try {
            doctor.put("evaluationNum", count).put("evaluationValueSum", Math.round(sum));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored text [{"content":…,"tag":…}] as its object (empty when it is not one). */
    private static JSONObject text(JSONObject evaluation) {
        String text = evaluation.optString("evaluationText").trim();
        try {
            return new JSONObject(text.substring(1, text.length() - 1));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The tags: a JSON array, or a list written as text ("[a, b]"), or none (""). */
    private static List<String> tags(JSONObject text) {
        List<String> tags = new ArrayList<String>();
        JSONArray array = text.optJSONArray("tag");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                tags.add(array.optString(i).trim());
            }
        } else {
            for (String tag : text.optString("tag").replace("[", "").replace("]", "").split(",")) {
                if (!tag.trim().isEmpty()) {
                    tags.add(tag.trim().replace("\"", ""));
                }
            }
        }
        return tags;
    }

    private static JSONArray page(List<JSONObject> items, int pageNo) {
        int from = Math.min(items.size(), (pageNo - 1) * PAGE_SIZE);
        return new JSONArray(items.subList(from, Math.min(items.size(), from + PAGE_SIZE)));
    }
}
