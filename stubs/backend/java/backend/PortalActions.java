package backend;

import com.calbetor.client.phone.net.Dict;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Backend.Reply;
import backend.Backend.Request;

/**
 * Part of the replacement backend (see Backend): what the app fetches while starting. The version
 * check (versions.json), the doctor config (dronline_config.json), the newest experts and
 * medicines (doctors.json, medicines.json), and the portal's service settings and banner, icon,
 * advertisement and bank lists (portal.json) with their images, which are drawn here as plain
 * coloured PNGs, and the portal's pages that BrowserActivity opens (the *.html files).
 */
public final class PortalActions {

    static final String PORTAL = "/app/v1/android/";
    private static final int NEWEST = 5;

    private static JSONObject portal;
    private static JSONArray versions;
    private static JSONObject doctorConfig;
    private static JSONArray doctors;
    private static JSONArray medicines;

    private PortalActions() {
    }

    static void register() {
        portal = (JSONObject) Backend.seed("portal.json");
        versions = (JSONArray) Backend.seed("versions.json");
        doctorConfig = (JSONObject) Backend.seed("dronline_config.json");
        doctors = (JSONArray) Backend.seed("doctors.json");
        medicines = (JSONArray) Backend.seed("medicines.json");
        Backend.raw(Dict.TRS_CODE.GET_APP_VERSION, PortalActions::appVersion);
        Backend.raw("dronline_config.json", PortalActions::dronlineConfig);
        Backend.raw("/app/v1/config.php", PortalActions::config);
        Backend.raw(PORTAL + "banner", PortalActions::banner);
        Backend.raw(PORTAL + "icon", PortalActions::icon);
        Backend.raw(PORTAL + "advertisement", PortalActions::advertisement);
        Backend.raw(PORTAL + "banks", PortalActions::banks);
        Backend.raw(PORTAL + "images/", PortalActions::image);
        Backend.action(Dict.TRS_CODE.QUERY_DOCTOR_AND_MED_INTION, PortalActions::queryDoctorAndMedIntion);
        for (String page : new String[] {"privacy_policy.html", "copyright_information.html", "user_agreement.html", "about_app.html"}) {
            Backend.raw("/" + page, r -> new Reply(200, "text/html; charset=utf-8", Backend.data(page)));
        }
    }

    /** The seeded doctors (for the actions of later issues). */
    public static JSONArray doctors() {
        return doctors;
    }

    /**
     * Plain, unwrapped: empty when the client's version is the newest of its channel and flag;
     * else the newest release, forced when any newer release is.
     */
    static Reply appVersion(Request r) throws JSONException {
        int version = r.params.optInt("version");
        JSONObject newest = null;
        boolean forced = false;
        for (int i = 0; i < versions.length(); i++) {
            JSONObject release = versions.getJSONObject(i);
            if (release.optString("channel").equals(r.params.optString("channel"))
                    && release.optString("flag").equals(r.params.optString("flag"))
                    && release.optInt("versionCode") > version) {
                forced |= "1".equals(release.optString("forcedUpdate"));
                if (newest == null || release.optInt("versionCode") > newest.optInt("versionCode")) {
                    newest = release;
                }
            }
        }
        if (newest == null) {
            return Reply.text("");
        }
        return Reply.text(new JSONObject().put("updateDescription", newest.optString("updateDescription"))
                .put("forcedUpdate", forced ? "1" : "0").put("remark", newest.optString("remark")).toString());
    }

    static Reply dronlineConfig(Request r) {
        return Reply.text(doctorConfig.toString());
    }

    /** The portal's service settings (free consultations, the register dialog's image). */
    static Reply config(Request r) throws JSONException {
        return Reply.text(portal.getJSONObject("config").toString());
    }

    static Reply banner(Request r) throws JSONException {
        return current("banners");
    }

    static Reply icon(Request r) throws JSONException {
        return current("icons");
    }

    static Reply advertisement(Request r) throws JSONException {
        return current("advertisement");
    }

    static Reply banks(Request r) throws JSONException {
        return Reply.text(portal.getJSONArray("banks").toString());
    }

    /** A list's entries that have not ended yet. */
    private static Reply current(String list) throws JSONException {
        JSONArray all = portal.getJSONArray(list);
        JSONArray current = new JSONArray();
        String now = Backend.now();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("end").compareTo(now) >= 0) {
                current.put(all.getJSONObject(i));
            }
        }
        return Reply.text(current.toString());
    }

    /** An image the portal data names: a solid PNG whose colour follows from its path. */
    static Reply image(Request r) throws Exception {
        if (!Backend.seeded(r.path)) {
            return null;
        }
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((r.path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    /** The newest expert doctors and medicines, newest first. */
    static Object queryDoctorAndMedIntion(Request r) throws JSONException {
        return new JSONObject().put("doctors", newest(doctors)).put("medicines", newest(medicines));
    }

    private static JSONArray newest(JSONArray items) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            list.add(items.optJSONObject(i));
        }
        Collections.sort(list, (a, b) -> b.optString("createDate").compareTo(a.optString("createDate")));
        return new JSONArray(list.subList(0, Math.min(NEWEST, list.size())));
    }
}
