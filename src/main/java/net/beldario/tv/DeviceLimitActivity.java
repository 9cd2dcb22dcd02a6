/*
 * Full-screen notice shown after a device-limit logout. The saved detail JSON from
 * DeviceLimit.pending fills in the plan, the device count, the device that caused the logout with
 * its time, and reseller contact text. Missing or JSON-null fields fall back to defaults or hide
 * their row. Every way out (the login button or Back) goes through goLogin. goLogin clears the
 * pending detail before opening LoginActivity in a new task.
 */
package net.beldario.tv;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Tela exibida quando a sessão é derrubada por exceder o limite de aparelhos. Explica o
 * motivo (com o aparelho que a derrubou), mostra o plano contratado e como regularizar,
 * e leva de volta ao login.
 */
public class DeviceLimitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_limit);

        SpannableString logo = new SpannableString("XYZ TV");
        // Colors characters 4 to 6 of the logo text, which is the "TV" part of "XYZ TV".
        logo.setSpan(new ForegroundColorSpan(0xFFF20D25), 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.dl_logo)).setText(logo);

        JSONObject detail = DeviceLimit.pending(this);
        // An empty object lets every optX call below take its default when nothing is pending.
        if (detail == null) detail = new JSONObject();

        // Missing, zero or negative values become 1 and select the singular label. A value of 3
        // selects the plural label formatted with 3.
        int max = Math.max(1, detail.optInt("maxDevices", 1));
        String devLabel = max == 1 ? getString(R.string.dl_one_device) : getString(R.string.dl_n_devices, max);
        String plan = detail.optString("plan", "");
        // optString returns the text "null" for a JSON null value, so that text is treated as no
        // plan.
        if ("null".equals(plan)) plan = "";
        ((TextView) findViewById(R.id.dl_plan)).setText(plan.isEmpty() ? devLabel : plan + " · " + devLabel);

        int count = detail.optInt("devices", 0);
        // A count of 0 or less, including a missing field, hides the whole row instead of showing
        // "0".
        if (count > 0) {
            ((TextView) findViewById(R.id.dl_devices)).setText(String.valueOf(count));
        } else {
            findViewById(R.id.dl_devices_row).setVisibility(View.GONE); // oculta a linha de aparelhos
        }

        String devName = detail.optString("deviceName", "");
        // When the name is missing or JSON null, a label derived from the platform code is shown
        // instead.
        if (devName.isEmpty() || "null".equals(devName)) {
            devName = platformName(detail.optString("platform", ""));
        }
        String at = timeOf(detail.optString("at", ""));
        ((TextView) findViewById(R.id.dl_last)).setText(at.isEmpty() ? devName : devName + " · " + at);

        JSONObject support = detail.optJSONObject("support");
        // Reseller text is used only when the flag is true and a phone number is present.
        // Otherwise the layout's default hint stays.
        boolean reseller = support != null && support.optBoolean("reseller", false)
                && !support.optString("phone", "").isEmpty();
        final String resName = reseller ? support.optString("name", "") : "";
        final String resPhone = reseller ? support.optString("phone", "") : "";
        if (reseller) {
            ((TextView) findViewById(R.id.dl_hint)).setText(getString(R.string.dl_hint_reseller, resName, resPhone));
        }

        Button login = findViewById(R.id.dl_login);
        login.setOnClickListener(v -> goLogin());

        // Replaces step 1 with the plans message, hides steps 2 and 3 and moves focus back to the
        // login button.
        findViewById(R.id.dl_plans).setOnClickListener(v -> {
            ((TextView) findViewById(R.id.dl_step1_num)).setText("+");
            ((TextView) findViewById(R.id.dl_step1)).setText(
                    reseller ? getString(R.string.dl_plans_info_reseller, resName, resPhone)
                             : getString(R.string.dl_plans_info));
            findViewById(R.id.dl_step2_row).setVisibility(View.GONE);
            findViewById(R.id.dl_step3_row).setVisibility(View.GONE);
            login.requestFocus();
        });

        // Sets the initial focus so a remote's D-pad starts on the login button.
        login.requestFocus();
    }

    /** O "voltar" também leva ao login. */
    @Override
    public void onBackPressed() {
        goLogin();
    }

    private void goLogin() {
        // Clearing first removes the pending detail, so the foreground callback in DeviceLimit
        // does not reopen this screen when LoginActivity starts.
        DeviceLimit.clear(this);
        Intent i = new Intent(this, LoginActivity.class);
        // CLEAR_TASK drops every activity under this one, so Back from login cannot return to a
        // logged-out screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private String platformName(String platform) {
        switch (platform == null ? "" : platform) {
            case "android":   return "Android";
            case "androidtv": return "App XYZ TV";
            case "ios":       return "iPhone / iPad";
            case "browser":   return "Web";
            // Any unknown or empty platform code gets the generic device label.
            default:          return getString(R.string.dl_other_device);
        }
    }

    /** Hora curta local do instante ISO em UTC ("" se inválido). */
    private static String timeOf(String at) {
        if (at == null || at.isEmpty() || "null".equals(at)) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the first 19 characters are parsed, which drops fractional seconds and any zone
            // suffix. The text is read as UTC and then formatted as a short time in the device's
            // default zone and locale.
            Date d = in.parse(at.length() >= 19 ? at.substring(0, 19) : at);
            return d == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
        } catch (Exception e) {
            // A malformed timestamp yields "", so the last-device line shows only the name.
            return "";
        }
    }
}
