// Stand-in for the other web hosts: gps.device-config.example:8099 password.txt, the SIM portal (api./m.sim-portal.example) and the *.example:8099 pages.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Answers the non-/apis/ paths for FleetPlatform's HTTP server (paths arrive with "//" collapsed). */
class WebHosts {

    /** Pages the app opens in its web view, by path. */
    private static final Map<String, String> PAGES = Map.of(
            "/", "服务中心",
            "/bind_hini_index.html", "绑定说明",
            "/userAgreement.html", "用户协议",
            "/userfile.html", "隐私政策",
            "/wxtuisong.html", "微信推送",
            "/user_book.html", "用户手册",
            "/common_problem_index.html", "常见问题",
            "/common_update_index.html", "升级说明");

    private final JSONObject data;
    private final List<JSONObject> orders = new ArrayList<>();

    WebHosts(JSONObject data) {
        this.data = data;
    }

    /** Renew orders made so far (all unpaid). */
    synchronized List<JSONObject> orders() {
        return new ArrayList<>(orders);
    }

    synchronized FleetPlatform.Reply answer(String method, String path, Map<String, String> q) throws JSONException {
        if (!"GET".equals(method))
            return FleetPlatform.Reply.text(405, "GET only");
        if (path.equals("/data-ao/password.txt"))
            return new FleetPlatform.Reply(200, "text/plain;charset=utf-8",
                    new JSONObject().put("huodi", data.getJSONObject("deviceConfig").getString("huodi")).toString()
                            .getBytes(StandardCharsets.UTF_8));
        if (path.equals("/v1/card"))
            return card(q);
        if (path.equals("/v1/purchase"))
            return packages(q);
        if (path.startsWith("/renew/order/"))
            return renew(path.substring("/renew/order/".length()), q);
        // Any path ending in .png, on any host, gets a 32x32 PNG of one colour taken from the low
        // 24 bits of the path's hash, so no image path gives 404 here.
        if (path.endsWith(".png"))
            return new FleetPlatform.Reply(200, "image/png", UpdateFtpServer.png(path.hashCode() & 0xffffff, 32, 32));
        String title = PAGES.get(path);
        if (title == null && path.matches("/[^/]+/online_server\\.html"))
            title = "在线客服";
        if (title == null)
            return FleetPlatform.Reply.text(404, "no page " + path);
        // Each page holds only its title as a heading and one line naming the path.
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>Stand-in page for " + path + ".</p></body></html>";
        return new FleetPlatform.Reply(200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static FleetPlatform.Reply sim(int code, String msg, Object result) throws JSONException {
        return FleetPlatform.Reply.json(new JSONObject().put("code", code).put("msg", msg).put("result", result));
    }

    /** The card with number cNo; its box must be the one given as token. Null result means the reply is in error. */
    private JSONObject cardOf(Map<String, String> q) throws JSONException {
        JSONArray cards = data.getJSONObject("sim").getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject c = cards.getJSONObject(i);
            if (c.getString("iccid").equals(q.get("cNo")))
                return c;
        }
        return null;
    }

    private FleetPlatform.Reply card(Map<String, String> q) throws JSONException {
        JSONObject c = cardOf(q);
        if (c == null)
            return sim(1, "卡号不存在", new JSONObject());
        if (!c.getString("boxId").equals(q.get("token")))
            return sim(2, "卡号与设备不匹配", new JSONObject());
        JSONObject r = new JSONObject();
        for (String k : new String[]{"opState", "aDate", "invDate", "cState", "lPFlow", "sdState"})
            r.put(k, c.get(k));
        return sim(0, "ok", r);
    }

    private FleetPlatform.Reply packages(Map<String, String> q) throws JSONException {
        JSONObject c = cardOf(q);
        if (c == null)
            return sim(1, "卡号不存在", new JSONObject());
        if (!c.getString("boxId").equals(q.get("token")))
            return sim(2, "卡号与设备不匹配", new JSONObject());
        return sim(0, "ok", new JSONObject().put("1", data.getJSONObject("sim").getJSONArray("packages")));
    }

    /** A renew order is a purchase: it is recorded and answered as created and not paid. */
    private FleetPlatform.Reply renew(String boxId, Map<String, String> q) throws JSONException {
        JSONArray cards = data.getJSONObject("sim").getJSONArray("cards");
        boolean known = false;
        for (int i = 0; i < cards.length(); i++)
            known |= cards.getJSONObject(i).getString("boxId").equals(boxId);
        if (!known)
            return sim(1, "设备不存在", new JSONArray());
        JSONObject pkg = null;
        JSONArray pkgs = data.getJSONObject("sim").getJSONArray("packages");
        for (int i = 0; i < pkgs.length(); i++)
            if (String.valueOf(pkgs.getJSONObject(i).getLong("pkgNo")).equals(q.get("pkgNo")))
                pkg = pkgs.getJSONObject(i);
        if (pkg == null)
            return sim(2, "套餐不存在", new JSONArray());
        int count;
        try {
            count = Integer.parseInt(q.getOrDefault("count", ""));
        } catch (NumberFormatException e) {
            count = 0;
        }
        if (count < 1)
            return sim(3, "数量错误", new JSONArray());
        // Orders stay in memory only and are numbered in creation order: the first is SO100001,
        // the second SO100002, and so on; amount is price times count, so a price of 30 with count
        // 2 gives 60.
        JSONObject order = new JSONObject(pkg.toString())
                .put("orderNo", "SO" + (100001 + orders.size())).put("boxId", boxId).put("count", count)
                .put("effImm", q.getOrDefault("effImm", "0")).put("amount", pkg.getDouble("price") * count)
                .put("payState", 0).put("payStateText", "未支付").put("paid", false);
        orders.add(order);
        return sim(0, "订单已创建，待支付", new JSONArray().put(new JSONArray().put(order)));
    }
}
