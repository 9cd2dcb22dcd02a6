/*
 * Part of the stand-in for the app's own backend (StubServer): TV presence and the "send to TV"
 * command queue, the app-update check and file, and crash-report upload.
 */
package net.beldario.tv.stub;

import java.util.Deque;

import org.json.JSONObject;

final class DeviceRoutes extends Area {
    DeviceRoutes(StubServer s) { super(s); }

    @Override Object handle(Req r) {
        if (r.on("POST", "/api/devices/presence")) {
            JSONObject u = user(r);
            String id = r.body.optString("device_id");
            if (id.isEmpty()) throw fail(400, "error", "device_id required");
            st().presence.put(id, put(pick(r.body, "device_id", "device_name", "platform", "model", "app_version", "state"),
                    "user", u.optString("username"), "at", iso(now())));
            return o();
        }
        if (r.on("GET", "/api/devices/commands/next")) {
            JSONObject u = user(r);
            String id = r.q.getOrDefault("device_id", "");
            if (id.isEmpty()) throw fail(400, "error", "device_id required");
            // Each queued command is handed out once.
            return o("command", st().queue(u.optString("username"), id).poll());
        }
        if (r.on("POST", "/api/devices/*/commands")) {
            JSONObject u = user(r);
            JSONObject seen = st().presence.get(r.arg(0));
            if (seen == null || !seen.optString("user").equals(u.optString("username"))) throw notFound();
            String kind = r.body.optString("kind");
            JSONObject payload = r.body.optJSONObject("payload");
            if (!kind.matches("channel|movie|episode") || payload == null) throw fail(400, "error", "kind and payload required");
            if (kind.equals("channel") ? st().channel(payload.optString("channelId")) == null
                    : st().playable(kind, payload.optLong("id")) == null) throw notFound();
            long id = st().nextCommandId++;
            Deque<JSONObject> q = st().queue(u.optString("username"), r.arg(0));
            q.add(o("id", id, "kind", kind, "sentBy", u.optString("displayName"), "payload", payload));
            return o("id", id);
        }
        if (r.on("GET", "/api/app/version")) {
            return put(pick(st().app, "versionName", "versionCode", "fileSize", "releaseNotes", "mandatory", "sha256"),
                    "downloadUrl", "/api/app/download");
        }
        if (r.on("GET", "/api/app/download")) return new Raw(200, "application/vnd.android.package-archive", st().apk);
        if (r.on("POST", "/api/crash-reports")) {
            if (r.body.optString("text").isEmpty()) throw fail(400, "error", "text required");
            JSONObject report = pick(r.body, "text", "version_name", "version_code", "model", "sdk", "at");
            try { put(report, "user", user(r).optString("username")); } catch (Fail anonymous) { /* token optional */ }
            st().crashReports.add(report);
            return o("ok", true);
        }
        return null;
    }
}
