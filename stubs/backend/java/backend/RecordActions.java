/*
 * Serves the record requests from two in-memory lists that register fills once from the seed, and
 * register also binds the six handlers to their trade codes. Every handler first calls
 * AccountActions.sessionUser, then reads its parameters from the Request. Listing filters by
 * userId, sorts by the createDate text from newest to oldest and cuts pages of PAGE items through
 * page, which hands out copies, so editing a listed item leaves the stored one unchanged. find
 * looks items up by seqId and fails with code 1006, and doctor matches a consultation's doctorId
 * against PortalActions.doctors, giving an empty object when nothing matches. New records take
 * their seqId from a counter that starts one above the largest seeded seqId.
 */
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
 * Part of the replacement backend (see Backend): uploaded files, the users' health records (own
 * entries, and checkups with an inputer) and the consultation records the doctors write, each
 * with its bill (payId; payStatus "1" unpaid, "2" paid). Seeded from records.json.
 */
public final class RecordActions {

    static final int PAGE = 10;

    private static final List<JSONObject> RECORDS = new ArrayList<JSONObject>();
    private static final List<JSONObject> CONSULTATIONS = new ArrayList<JSONObject>();
    private static long nextSeqId;

    private RecordActions() {
    }

    static void register() {
        JSONObject seed = (JSONObject) Backend.seed("records.json");
        JSONArray records = seed.optJSONArray("healthRecords");
        for (int i = 0; i < records.length(); i++) {
            RECORDS.add(records.optJSONObject(i));
            nextSeqId = Math.max(nextSeqId, records.optJSONObject(i).optLong("seqId") + 1);
        }
        JSONArray consultations = seed.optJSONArray("consultations");
        for (int i = 0; i < consultations.length(); i++) {
            CONSULTATIONS.add(consultations.optJSONObject(i));
        }
        Backend.action(Dict.TRS_CODE.UPLOAD_FILE, RecordActions::uploadFile);
        Backend.action(Dict.TRS_CODE.FIND_USER_HEALTH_RECORDS, RecordActions::findUserHealthRecords);
        Backend.action(Dict.TRS_CODE.SAVE_USER_HEALTH_RECORDS, RecordActions::saveUserHealthRecords);
        Backend.action(Dict.TRS_CODE.DEL_USER_HEALTH_RECORDS_BY_ID, RecordActions::delUserHealthRecord);
        Backend.action(Dict.TRS_CODE.FIND_ALL_DOCTOR_RECORD_HISTORY, RecordActions::findAllDoctorRecordHistory);
        Backend.action(Dict.TRS_CODE.QUERY_DOCTOR_RECORD_HISTORY, RecordActions::queryDoctorRecordHistory);
    }

    /** Keeps the part "upfile" and answers the address it is served at. */
    static Object uploadFile(Request r) throws Exception {
        AccountActions.sessionUser(r);
        byte[] file = r.files.get("upfile");
        if (file == null || file.length == 0) {
            throw new Failure("1000", "缺少上传文件");
        }
        boolean png = file.length > 3 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G';
        return new JSONObject().put("imgURL", Backend.store(file, png ? "png" : "jpg"));
    }

    /** The user's records, newest first, a page at a time. */
    static Object findUserHealthRecords(Request r) throws Exception {
        AccountActions.sessionUser(r);
        return page(of(RECORDS, r.need("userId")), r.params.optInt("pageNo", 1));
    }

    /** Adds a record, or with seqDataId changes one the user entered; text or a photo is needed. */
    static Object saveUserHealthRecords(Request r) throws Exception {
        AccountActions.sessionUser(r);
        String userId = r.need("userId");
        String content = r.params.optString("content").trim();
        JSONArray photo = r.params.optJSONArray("photo");
        if (photo == null) {
            photo = new JSONArray();
        }
        if (content.isEmpty() && photo.length() == 0) {
            throw new Failure("1000", "没有保存任何资料");
        }
        JSONObject record;
        String seqDataId = r.params.optString("seqDataId");
        if (seqDataId.isEmpty()) {
            record = new JSONObject().put("seqId", nextSeqId++).put("userId", userId)
                    .put("inputer", "").put("createDate", Backend.now());
            RECORDS.add(record);
        } else {
            record = find(RECORDS, seqDataId);
            if (!record.optString("userId").equals(userId) || !record.optString("inputer").isEmpty()) {
                throw new Failure("1007", "不能修改该记录");
            }
        }
        record.put("content", content).put("photo", photo);
        JSONObject doctor = r.params.optJSONObject("focusUser");
        if (doctor != null) {
            record.put("focusUser", doctor);
        } else {
            record.remove("focusUser");
        }
        return null;
    }

    static Object delUserHealthRecord(Request r) throws Exception {
        AccountActions.sessionUser(r);
        RECORDS.remove(find(RECORDS, r.need("seqId")));
        return null;
    }

    /** The user's consultations, newest first, a page at a time: one line each. */
    static Object findAllDoctorRecordHistory(Request r) throws Exception {
        AccountActions.sessionUser(r);
        JSONObject page = page(of(CONSULTATIONS, r.need("userId")), r.params.optInt("pageNo", 1));
        JSONArray list = page.getJSONArray("List");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            list.put(i, new JSONObject().put("seqId", c.getInt("seqId")).put("realName", doctor(c).optString("realName"))
                    .put("diagnosis", c.optString("diagnosis")).put("evaluationValue", c.optString("evaluationValue"))
                    .put("video", c.optString("video")).put("createDate", c.optString("createDate")));
        }
        return page;
    }

    /** One consultation in full, with its doctor, its patient and its bill's state. */
    static Object queryDoctorRecordHistory(Request r) throws Exception {
        AccountActions.sessionUser(r);
        JSONObject c = new JSONObject(find(CONSULTATIONS, r.need("seqId")).toString());
        JSONObject doctor = doctor(c);
        JSONObject patient = AccountActions.user(c.optString("userId"));
        c.put("realName", doctor.optString("realName")).put("hospital", doctor.optString("hospital"))
                .put("dept", doctor.optString("dept")).put("title", doctor.optString("title"))
                .put("httpHead", doctor.optString("head"))
                .put("userName", patient == null ? "" : patient.optString("realName"));
        // The bill's state is the wallet's: paying the bill in the app pays the consultation.
        String billed = WalletActions.payStatus(c.optString("payId"));
        if (!billed.isEmpty()) {
            c.put("payStatus", billed);
        }
        return new JSONObject().put("List", new JSONArray().put(c));
    }

    private static List<JSONObject> of(List<JSONObject> items, String userId) {
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject item : items) {
            if (item.optString("userId").equals(userId)) {
                mine.add(item);
            }
        }
        Collections.sort(mine, (a, b) -> b.optString("createDate").compareTo(a.optString("createDate")));
        return mine;
    }

    private static JSONObject page(List<JSONObject> items, int pageNo) throws JSONException {
        int from = Math.max(0, (pageNo - 1) * PAGE);
        JSONArray list = new JSONArray();
        for (int i = from; i < Math.min(items.size(), from + PAGE); i++) {
            list.put(new JSONObject(items.get(i).toString()));
        }
        return new JSONObject().put("List", list).put("pageNo", pageNo)
                .put("pageCount", (items.size() + PAGE - 1) / PAGE).put("totalCount", items.size());
    }

    private static JSONObject find(List<JSONObject> items, String seqId) throws Failure {
        for (JSONObject item : items) {
            if (item.optString("seqId").equals(seqId)) {
                return item;
            }
        }
        throw new Failure("1006", "记录不存在");
    }

    private static JSONObject doctor(JSONObject consultation) {
        JSONArray doctors = PortalActions.doctors();
        for (int i = 0; i < doctors.length(); i++) {
            if (doctors.optJSONObject(i).optString("userId").equals(consultation.optString("doctorId"))) {
                return doctors.optJSONObject(i);
            }
        }
        return new JSONObject();
    }
}
