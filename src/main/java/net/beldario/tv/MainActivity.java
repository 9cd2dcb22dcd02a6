package net.beldario.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Contenedor nativo de la aplicación web.
 *
 * La WebView carga la URL remota y el frontend se renderiza como en el navegador.
 *
 * Manejo explícito de teclas de mando:
 *  - DPAD + center  -> navegación DOM nativa de Chromium.
 *  - Back (KEYCODE_BACK): retrocede en el historial web; si no hay, sale de la app.
 *
 * Conectividad: si la carga falla muestra un mensaje y permite reintentar con OK.
 */
public class MainActivity extends Activity {

    private static final String START_URL = "https://tv.tvprovider.example";
    private static final String TAG = "NOVATV";

    private WebView web;
    private TextView status;
    private boolean pageLoaded;
    /** Set when the main page fails; the finish that follows a failed load keeps the error shown. */
    private boolean pageFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Mantener la pantalla encendida mientras la app está en primer plano.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = findViewById(R.id.webview);
        status = findViewById(R.id.status);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);                       // app SPA: requiere JS
        s.setDomStorageEnabled(true);                       // localStorage / sesión
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);      // autoplay sin gesto del usuario
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // User-agent distintivo para que el backend identifique la app nativa.
        s.setUserAgentString(s.getUserAgentString() + " NOVATV-AndroidTV/1.0.0");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Safe Browsing can only be set from API 26 on.
            s.setSafeBrowsingEnabled(true);
        }

        // Cookies de sesión habilitadas para la WebView.
        CookieManager.getInstance().setAcceptCookie(true);
        // Since Lollipop, WebView rejects third-party cookies unless they are allowed per WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This is reset on every navigation, so OK acts as retry only until the new page
                // finishes.
                pageLoaded = false;
                pageFailed = false;
                status.setVisibility(View.VISIBLE);
                status.setText("Cargando Nova TV…");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageFailed) return;
                pageLoaded = true;
                status.setVisibility(View.GONE);
                // Foco al contenido para que el mando navegue el documento.
                view.requestFocus();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // From API 23 the request-based overload below reports errors, so this one only
                // acts on older devices and the message is not set twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return; // usa la firma nueva
                pageFailed = true;
                status.setVisibility(View.VISIBLE);
                String desc = description == null ? "Error de red" : description;
                status.setText("Error: " + desc + "\nReintenta (OK) o Back para salir");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the retry message; failing images or scripts are
                // ignored.
                if (request.isForMainFrame()) {
                    pageFailed = true;
                    status.setVisibility(View.VISIBLE);
                    String desc = (error != null && error.getDescription() != null)
                            ? error.getDescription().toString() : "Error de red";
                    status.setText("Error: " + desc + "\nReintenta (OK) o Back para salir");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Solo se cargan los hosts propios; el resto (y sin host) se bloquea.
                String host = request.getUrl().getHost();
                // Returning true cancels the navigation. For example, tvprovider.example and
                // a.tvprovider.example load, while example.com and URLs without a host are
                // blocked.
                return host == null || !host.endsWith("tv.tvprovider.example")
                        && !host.equals("tvprovider.example") && !host.endsWith(".tvprovider.example");
            }
        });

        web.setWebChromeClient(new WebChromeClient());

        // Restaurar estado si hay (rotación, etc.) o cargar la URL por primera vez.
        if (savedInstanceState != null) {
            // This brings back the back/forward history saved in onSaveInstanceState instead of
            // reloading the start URL.
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl(START_URL);
        }
    }

    /**
     * Manejo de teclas de mando.
     *  - Back -> historial web primero; si no hay historial -> salir de la app.
     *  - "Reintentar" en caso de fallo de carga.
     * El resto de teclas mueve el foco al documento web.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    finish();
                }
                // Back is always consumed; with no web history it closes the activity.
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Reintentar si falló la carga; en otro caso navegar el DOM.
                if (!pageLoaded && status.getVisibility() == View.VISIBLE) {
                    web.reload();
                    return true;
                }
                return web.requestFocus(View.FOCUS_DOWN) || super.onKeyDown(keyCode, event);

            // Any other key counts as handled once focus moves into the WebView; volume, media and
            // other system keys are left to the system.
            default:
                if (event.isSystem()) return super.onKeyDown(keyCode, event);
                // Pasa el foco al WebView para que navegue el DOM.
                return web.requestFocus(View.FOCUS_FORWARD)
                        || super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        web.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        if (pageLoaded) web.requestFocus(); // devolver foco al documento al volver
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // The WebView is destroyed before super.onDestroy(), and the field is nulled so a
            // second call skips it.
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
