/*
 * Signs a user in and routes to the next screen. Credentials come from the form or from intent
 * extras. Otherwise a stored session is revalidated instead of asking for credentials. Network
 * work runs on the single worker thread io, and results come back to the UI thread through
 * runOnUiThread, where the busy state and the error text are updated. After a token is saved in
 * session, ensureProfile decides between BrowseActivity and ProfilesActivity, and this activity
 * then finishes.
 */
package net.beldario.tv;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla de login.
 *
 * Acepta un intent con extras autoLogin/user/pass o recupera una sesión
 * existente sin pedir credenciales.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * One worker thread, so login and session checks run one at a time in the order they were
     * queued, never on the UI thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private Session session;

    private EditText userField;
    private EditText passField;
    private Button loginButton;
    private ProgressBar progress;
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The API base override is honored only when the app is built debuggable; otherwise the
        // extra is ignored.
        if (debuggable && getIntent() != null && getIntent().hasExtra("lwg_api_base")) {
            Api.useDebugServer(this, getIntent().getStringExtra("lwg_api_base"));
        }
        session = new Session(this);
        setContentView(R.layout.activity_login);

        userField = findViewById(R.id.login_user);
        passField = findViewById(R.id.login_password);
        loginButton = findViewById(R.id.login_button);
        progress = findViewById(R.id.login_progress);
        errorView = findViewById(R.id.login_error);

        loginButton.setOnClickListener(v -> submit());

        // Autologin: llegó user/pass por intent.
        if (autoLogin(getIntent())) {
            return;
        }

        // Si ya hay sesión guardada, ir directo.
        if (session.isLoggedIn()) {
            // Inputs are disabled before resuming, so the form cannot be submitted while the saved
            // token is checked.
            showBusy(true);
            resumeSession();
        } else {
            userField.requestFocus();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        autoLogin(intent);
    }

    /** Si el intent trae autoLogin, prellena y envía las credenciales. */
    private boolean autoLogin(Intent intent) {
        // Returns false and leaves the form untouched unless the boolean extra autoLogin is true.
        if (intent == null || !intent.getBooleanExtra("autoLogin", false)) {
            return false;
        }
        userField.setText(intent.getStringExtra("user"));
        passField.setText(intent.getStringExtra("pass"));
        // Removing these extras from the intent object means a second call with the same intent
        // returns false, so the password is submitted once; the user extra stays.
        intent.removeExtra("pass"); // usar una sola vez
        intent.removeExtra("autoLogin");
        submit();
        return true;
    }

    /** Autentica user+password. */
    private void submit() {
        // Only the username is trimmed; the password is sent exactly as typed. If either is empty,
        // no request is made.
        String username = userField.getText().toString().trim();
        String password = passField.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.login_error_required));
            return;
        }

        showBusy(true);
        hideError();
        // The request and the profile calls after it block, so they run on io; every UI change
        // inside is posted back with runOnUiThread.
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("username", username)
                        .put("password", password)
                        .put("device", DeviceIds.forLogin(this));
                JSONObject res = Api.post("/api/auth/login", body, null, null);

                // A missing or empty token counts as a failed login even though no ApiException
                // was thrown.
                String token = res.optString("token", null);
                JSONObject user = res.optJSONObject("user");

                if (token == null || token.isEmpty()) {
                    // Respuesta sin token: mensaje de error del servidor.
                    String serverError = null;
                    // The error text is taken from error.message, then from a plain error string,
                    // then the generic message; at each step an empty value or the literal text
                    // "null" counts as missing.
                    JSONObject errObj = res.optJSONObject("error");
                    if (errObj != null) serverError = errObj.optString("message", null);
                    if (serverError == null || serverError.isEmpty() || "null".equals(serverError)) {
                        serverError = res.optString("error", null);
                    }
                    if (serverError == null || serverError.isEmpty() || "null".equals(serverError)) {
                        serverError = getString(R.string.state_error_generic);
                    }
                    final String msg = serverError;
                    runOnUiThread(() -> { showBusy(false); showError(msg); });
                    return;
                }

                // Guarda token + usuario y continúa al gate de perfil / navegación.
                int userId = user != null ? user.optInt("id", 0) : 0;
                String u = user != null ? user.optString("username", username) : username;
                String dn = user != null ? user.optString("displayName", null) : null;
                if (dn == null || dn.isEmpty() || "null".equals(dn)) dn = u;
                // The token must be saved before ensureProfile, which reads it from session for
                // its requests.
                session.saveLogin(token, userId, u, dn);

                // ensureProfile runs here on the worker thread; goToBrowse and goToProfiles post
                // the navigation to the UI thread themselves.
                if (ensureProfile()) {
                    goToBrowse();
                } else {
                    goToProfiles();
                }
            } catch (Api.ApiException ex) {
                runOnUiThread(() -> {
                    showBusy(false);
                    // For a 403, PayActivity.openIfExpired is asked first with the response body
                    // and the credentials; when it returns true, no error is shown.
                    if (ex.status == 403 && PayActivity.openIfExpired(this, ex.body, username, password)) {
                        return; // pago expirado -> lo gestiona PayActivity
                    }
                    showError(loginMessage(ex));
                });
            } catch (Exception ex) {
                // Any other failure, including one thrown by ensureProfile, shows the generic
                // message.
                runOnUiThread(() -> { showBusy(false); showError(getString(R.string.state_error_generic)); });
            }
        });
    }

    /** Sesión existente: valida el token y resuelve el perfil. */
    private void resumeSession() {
        io.execute(() -> {
            try {
                // The response is not read; the call only checks that the saved token is still
                // accepted, because any exception is caught below.
                Api.get("/api/auth/me", session.token(), null);
                if (ensureProfile()) {
                    goToBrowse();
                } else {
                    goToProfiles();
                }
            } catch (Exception e) {
                // Token inválido o caducado -> volver a pedir credenciales.
                session.clear();
                runOnUiThread(() -> { showBusy(false); userField.requestFocus(); });
            }
        });
    }

    /**
     * Lógica del gate de perfil:
     * - 0 perfiles  -> crea uno "Principal" automáticamente y continúa.
     * - >1 perfiles -> requiere pasar por la pantalla de selección.
     * - 1 perfil    -> lo selecciona y continúa.
     * @return true si hay perfil resuelto y se puede ir a browse; false si toca elegir.
     */
    private boolean ensureProfile() throws Exception {
        JSONObject res = Api.get("/api/profiles", session.token(), null);
        JSONArray profiles = res.optJSONArray("profiles");

        // The checks run in this order. More than one profile returns false before anything is
        // saved, so ProfilesActivity picks one. Example: three profiles gives false, while an
        // empty or missing list creates a profile.
        if (profiles != null && profiles.length() > 1) {
            return false; // varios perfiles -> el usuario debe elegir
        }
        if (profiles == null || profiles.length() == 0) {
            // Ninguno: crea "Principal" automáticamente.
            JSONObject created = Api.post("/api/profiles",
                    new JSONObject().put("name", "Principal").put("avatar_key", "p1:rojo"),
                    session.token(), null);
            // The new profile's id comes from optInt, so a response without an id stores "0". The
            // created profile is never marked as kids.
            session.setProfile(String.valueOf(created.optInt("id")),
                    created.optString("name", "Principal"),
                    created.optString("avatar_key", "p1:rojo"), false);
            return true;
        }
        // Exactamente 1 -> selección automática.
        JSONObject p = profiles.optJSONObject(0);
        // Language is applied from the profile only on this single-profile path.
        Lang.fromProfile(this, p);
        session.setProfile(String.valueOf(p.optInt("id")), p.optString("name", null),
                p.optString("avatar_key", null), p.optBoolean("is_kids"));
        return true;
    }

    private void goToProfiles() {
        runOnUiThread(() -> {
            startActivity(new Intent(this, ProfilesActivity.class));
            // finish removes the login screen so Back does not return to it; goToBrowse does the
            // same.
            finish();
        });
    }

    private void goToBrowse() {
        runOnUiThread(() -> {
            startActivity(new Intent(this, BrowseActivity.class));
            finish();
        });
    }

    /** Mapea códigos habituales del backend a un mensaje legible. */
    private String loginMessage(Api.ApiException ex) {
        // 401 maps to invalid credentials, 403 to blocked, and any other status to the generic
        // message.
        if (ex.status == 401) return getString(R.string.login_error_invalid);
        if (ex.status == 403) return getString(R.string.login_error_blocked);
        return getString(R.string.state_error_generic);
    }

    private void showBusy(boolean busy) {
        // While busy, the button and both fields are disabled so the form cannot be submitted
        // again.
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!busy);
        userField.setEnabled(!busy);
        passField.setEnabled(!busy);
    }

    private void showError(String msg) {
        errorView.setText(msg);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() { errorView.setVisibility(View.GONE); }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued tasks and interrupts a running one.
        io.shutdownNow();
    }
}
