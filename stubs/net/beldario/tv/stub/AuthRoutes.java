/*
 * Part of the stand-in for the app's own backend (StubServer): sign-in, account, profiles with PINs
 * and kids settings, AI status, and the renewal payment, which is a billing stand-in: orders are
 * never confirmed here (only a test may mark one paid through State.orders).
 */
package net.beldario.tv.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AuthRoutes extends Area {
    private static final int MAX_PIN_TRIES = 5;
    private static final long PIN_LOCK_MS = 5 * 60_000L;

    AuthRoutes(StubServer s) { super(s); }

    @Override Object handle(Req r) throws Exception {
        if (r.on("POST", "/api/auth/login")) return login(r);
        if (r.on("GET", "/api/auth/me")) return me(user(r));
        if (r.on("GET", "/api/ai/status")) {
            JSONObject p = st().plan(user(r)); // a plan's null aiDailyLimit means no limit
            return o("available", p.has("id") && (p.isNull("aiDailyLimit") || p.optInt("aiDailyLimit") > 0));
        }
        if (r.on("POST", "/api/pay/plans")) {
            payer(r);
            List<JSONObject> plans = new ArrayList<>();
            for (JSONObject p : st().plans.values()) plans.add(pick(p, "id", "name", "price", "currency", "days"));
            return o("enabled", true, "plans", plans);
        }
        if (r.on("POST", "/api/pay/checkout")) {
            JSONObject u = payer(r);
            JSONObject plan = st().plans.get(r.body.optInt("plan_id"));
            if (plan == null) throw notFound();
            String id = "ord-" + st().nextOrder++;
            st().orders.put(id, o("order_id", id, "username", u.optString("username"), "plan_id", plan.optInt("id"), "paid", false));
            return o("order_id", id, "url", s.url() + "/pay/" + id);
        }
        if (r.on("GET", "/api/pay/status/*")) return payStatus(r.arg(0));
        if (r.path.equals("/api/profiles") || r.path.startsWith("/api/profiles/")) return profiles(r, user(r));
        return null;
    }

    private JSONObject login(Req r) {
        JSONObject u = st().users.get(r.body.optString("username").trim());
        if (u == null || !u.optString("password").equals(r.body.optString("password")))
            throw fail(401, "error", "Usuario o contraseña incorrectos");
        if ("blocked".equals(u.optString("status")))
            throw fail(403, "code", "ACCOUNT_BLOCKED", "error", o("message", "Cuenta bloqueada"));
        if (st().expired(u)) {
            boolean trial = u.optBoolean("trial");
            throw fail(403, "code", trial ? "TRIAL_EXPIRED" : "ACCOUNT_EXPIRED", "trial", trial,
                    "error", o("message", trial ? "Tu prueba terminó" : "Tu cuenta venció"));
        }
        JSONObject dev = r.body.optJSONObject("device");
        if (dev == null) dev = new JSONObject();
        String device = dev.optString("android_id", "");
        if (device.isEmpty()) device = dev.optString("mac", "");
        if (device.isEmpty()) device = "gen-" + UUID.randomUUID();
        String platform = dev.optString("platform", "android");
        String name = dev.optString("name", "androidtv".equals(platform) ? "Android TV" : platform);
        String token = st().login(u, device, name, platform);
        return o("token", token, "user", o("id", u.optInt("id"), "username", u.optString("username"),
                "displayName", u.optString("displayName")));
    }

    private JSONObject me(JSONObject u) {
        JSONObject p = st().plan(u);
        return o("user", o("id", u.optInt("id"), "username", u.optString("username"), "displayName", u.optString("displayName"),
                "status", u.optString("status", "active"), "email", u.optString("email"), "planId", p.optLong("id"),
                "expiresAt", u.has("expires_ms") ? iso(u.optLong("expires_ms")) : null,
                "maxDevices", p.opt("maxDevices"), "maxSimultaneousStreams", p.opt("maxSimultaneousStreams"),
                "aiDailyLimit", p.opt("aiDailyLimit")));
    }

    /** Payment is offered only to an expired (or trial-ended) account, authenticated by password. */
    private JSONObject payer(Req r) {
        JSONObject u = st().users.get(r.body.optString("username").trim());
        if (u == null || !u.optString("password").equals(r.body.optString("password"))
                || !st().expired(u) || "blocked".equals(u.optString("status")))
            throw fail(401, "error", "unauthorized");
        return u;
    }

    private JSONObject payStatus(String id) {
        JSONObject order = st().orders.get(id);
        if (order == null) throw notFound();
        if (!order.optBoolean("paid")) return o("paid", false);
        JSONObject u = st().users.get(order.optString("username"));
        if (!order.optBoolean("applied")) {
            JSONObject plan = st().plans.get(order.optInt("plan_id"));
            put(u, "expires_ms", now() + plan.optLong("days", 30) * 86_400_000L);
            put(order, "applied", true);
        }
        return o("paid", true, "expiresAt", iso(u.optLong("expires_ms")));
    }

    private Object profiles(Req r, JSONObject u) throws Exception {
        JSONArray list = u.getJSONArray("profiles");
        if (r.on("GET", "/api/profiles")) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject p : list(list)) out.add(pub(p));
            return o("profiles", out, "has_adult_pin", !u.optString("adult_pin").isEmpty());
        }
        if (r.on("POST", "/api/profiles")) {
            int max = st().plan(u).optInt("maxProfiles", 5);
            if (list.length() >= max)
                throw fail(403, "code", "PROFILE_LIMIT", "max", max, "error", o("message", "Llegaste al límite de perfiles de tu plan (" + max + ")"));
            JSONObject p = o("id", st().nextProfileId++, "is_main", list.length() == 0);
            edit(p, r.body);
            list.put(p);
            return pub(p);
        }
        if (r.on("POST", "/api/profiles/verify-adult-pin")) {
            String adult = u.optString("adult_pin");
            if (!adult.isEmpty()) checkPin("adult:" + u.optString("username"), adult, r.body.optString("pin"));
            return o("ok", true);
        }
        if (r.seg.length < 4) return null;
        JSONObject p = null;
        int index = -1;
        for (int i = 0; i < list.length(); i++)
            if (String.valueOf(list.getJSONObject(i).optInt("id")).equals(r.seg[3])) { p = list.getJSONObject(i); index = i; }
        if (p == null) throw notFound();
        int id = p.optInt("id");
        if (r.on("POST", "/api/profiles/*")) { edit(p, r.body); return pub(p); }
        if (r.on("DELETE", "/api/profiles/*")) {
            if (p.optBoolean("is_main")) throw fail(403, "error", "El perfil principal no se puede borrar");
            list.remove(index);
            st().favorites.remove(id);
            st().watchlist.remove(id);
            st().progress.remove(id);
            st().reminders.remove(id);
            return o();
        }
        if (r.on("POST", "/api/profiles/*/pin")) {
            put(p, "pin", fourDigits(r.body.optString("pin")));
            return o("ok", true);
        }
        if (r.on("POST", "/api/profiles/*/pin/remove")) {
            checkPin(id, p.optString("pin"), r.body.optString("current_pin"));
            p.remove("pin");
            return o("ok", true);
        }
        if (r.on("POST", "/api/profiles/*/verify-pin")) {
            if (p.has("pin")) checkPin(id, p.optString("pin"), r.body.optString("pin"));
            return o("ok", true);
        }
        if (r.on("POST", "/api/profiles/*/kids-settings")) {
            JSONObject ks = r.body.optJSONObject("settings");
            if (ks == null) throw fail(400, "error", "settings required");
            put(p, "kids_settings", ks);
            String adult = r.body.optString("new_parental_pin", "");
            if (!adult.isEmpty() && u.optString("adult_pin").isEmpty()) put(u, "adult_pin", fourDigits(adult));
            return o();
        }
        return null;
    }

    private static String fourDigits(String pin) {
        if (!pin.matches("\\d{4}")) throw fail(400, "error", "El PIN debe tener 4 dígitos");
        return pin;
    }

    /** 403 on a wrong PIN; after 5 wrong in a row, 429 for every try during 5 minutes. */
    private void checkPin(Object key, String expected, String pin) {
        long[] f = st().pinFails.computeIfAbsent(key, k -> new long[2]);
        if (f[0] >= MAX_PIN_TRIES && now() - f[1] < PIN_LOCK_MS) throw fail(429, "error", "Demasiados intentos");
        if (!expected.equals(pin)) {
            f[0] = f[0] >= MAX_PIN_TRIES ? 1 : f[0] + 1;
            f[1] = now();
            throw fail(403, "error", "PIN incorrecto");
        }
        f[0] = 0;
    }

    /** Applies the editable fields that the body carries. */
    private static void edit(JSONObject p, JSONObject body) {
        if ((body.has("name") ? body.optString("name") : p.optString("name")).trim().isEmpty())
            throw fail(400, "error", "name required");
        for (String k : new String[]{"name", "avatar_key", "is_kids", "preferred_audio_language", "preferred_subtitle_language", "ui_language"})
            if (body.has(k)) put(p, k, k.equals("name") ? body.optString(k).trim() : body.opt(k));
        if (p.optBoolean("is_kids") && !p.has("kids_settings"))
            put(p, "kids_settings", o("age", "kids", "sports", false, "music", true, "exit_pin", true, "channels", new JSONArray()));
    }

    private static JSONObject pub(JSONObject p) {
        return o("id", p.optInt("id"), "name", p.optString("name"), "avatar_key", p.optString("avatar_key", "p1:rojo"),
                "is_kids", p.optBoolean("is_kids"), "has_pin", p.has("pin"), "is_main", p.optBoolean("is_main"),
                "preferred_audio_language", p.opt("preferred_audio_language"),
                "preferred_subtitle_language", p.opt("preferred_subtitle_language"),
                "ui_language", p.opt("ui_language"), "kids_settings", p.opt("kids_settings"));
    }
}
