/*
 * Hosts a WebView that loads a fixed portal address, with a clickable banner image below it.
 * onCreate first checks connectivity and shows the no-internet view if offline; otherwise it
 * configures the WebView client, settings and cookies, then calls loadWebView and showAd.
 * loadWebView does its check on a one-shot background executor and posts the result to the main
 * thread, either directly or through checkProxiesAndLoad when proxyEnabled is set. The banner
 * cycles through the shared main-looper handler: showAd schedules the close button, hideAd slides
 * the banner away and schedules showAd again, and onDestroy clears that handler.
 */
package me.oblarex.StarZ888;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    private final String url = "https://portal.example/L?tag=TAG_ID&site=SITE_ID&ad=AD_ID";
    /**
     * Opened outside the WebView through ACTION_VIEW when the banner is tapped.
     */
    private final String adClickUrl = "https://offers.example/?promo=PROMO_ID&target=register";
    /**
     * Keyed by host, so onReceivedHttpAuthRequest can find credentials for the host that asks;
     * checkProxiesAndLoad also tries these values in the map's iteration order.
     */
    private Map<String, ProxyServer> proxyServers = new HashMap<>();
    private final boolean proxyEnabled = false;
    /**
     * Carries the delayed banner work; onDestroy removes everything posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private ImageView adImageView;

    private View noInternetView;
    private Button closeAdButton;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        noInternetView = findViewById(R.id.no_internet);

        // On this early return the WebView and banner views are never looked up, so webView stays
        // null, which onBackPressed checks for.
        if (!isNetworkAvailable()) {
            noInternetView.setVisibility(View.VISIBLE);
            return;
        }

        webView = findViewById(R.id.webView);
        adImageView = findViewById(R.id.adImageView);
        closeAdButton = findViewById(R.id.closeAdButton);

        adImageView.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adClickUrl))));
        closeAdButton.setOnClickListener(v -> hideAd());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                // The chooser is asynchronous and the request stays pending until the callback
                // proceeds or, when the chooser is dismissed, cancels it. Only RSA keys are
                // offered, and no issuer, host, port or preselected alias is passed.
                KeyChain.choosePrivateKeyAlias(MainActivity.this, new KeyChainAliasCallback() {
                    @Override
                    public void alias(String alias) {
                        // alias is null when the user dismisses the chooser
                        if (alias != null) {
                            try {
                                PrivateKey key = KeyChain.getPrivateKey(MainActivity.this, alias);
                                X509Certificate[] chain = KeyChain.getCertificateChain(MainActivity.this, alias);

                                request.proceed(key, chain);
                            } catch (KeyChainException | InterruptedException e) {

                            }

                        } else {
                            request.cancel();
                        }
                    }
                }, new String[]{"RSA"}, null, null, -1, null);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load instead of continuing.
                handler.cancel();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The host must equal a map key exactly; any other host gets cancel, so the auth
                // challenge fails.
                if (proxyServers.containsKey(host)) {
                    handler.proceed(proxyServers.get(host).getUsername(), proxyServers.get(host).getPassword());
                } else {
                    Log.e("onReceivedHttpAuthReq", "Прокси сервер не найден");
                    handler.cancel();
                }
            }

        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this needs the webView found above.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        loadWebView();
        showAd();
    }


    @Override
    public void onDestroy() {
        // A null token removes every pending callback, so the delayed showAd and close-button
        // posts never touch views after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Back first walks the page history; the system back runs only with no history or when the
        // WebView was never set up.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void loadWebView() {
        // A new single-thread executor per call; shutdown right after submitting still lets the
        // queued task run, then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Toast.makeText(this, "Проверка доступа в интернет", Toast.LENGTH_LONG).show();
        if (proxyEnabled) {
            executor.execute(() -> checkProxiesAndLoad(mainHandler));
            executor.shutdown();
            return;
        }
        Log.w("loadWebView", "Прокси выключен");
        executor.execute(() -> {
            // Connectivity is checked again off the main thread; the result sits in a local so the
            // posted lambda can read it.
            boolean isNetworkAv = isNetworkAvailable();
            Log.w("loadWebView", "isNetworkAvailable: " + isNetworkAv);
            // The WebView and views are touched only on the main thread, hence the post.
            mainHandler.post(() -> {
                if (isNetworkAv) {
                    Log.w("loadWebView", "Загрузка WebView");
                    webView.loadUrl(url);
                } else {
                    noInternetView.setVisibility(View.VISIBLE);
                }
            });
        });
        executor.shutdown();
    }

    // Loads the page once one of the known proxies passes the connectivity test
    private void checkProxiesAndLoad(Handler mainHandler) {
        ProxyServer workingProxy = null;
        // The first proxy whose test passes wins, and HashMap order is unspecified. With an empty
        // map the loop never runs, workingProxy stays null and the no-internet view and toast
        // appear.
        for (ProxyServer proxyServer : proxyServers.values()) {
            if (setProxyAndTest(proxyServer)) {
                workingProxy = proxyServer;
                break;
            }

        }
        ProxyServer finalWorkingProxy = workingProxy;
        mainHandler.post(() -> {
            if (finalWorkingProxy != null) {
                Log.w("loadWebView", "finalWorkingProxy != null. Загружаем WebView");
                webView.loadUrl(url);
            } else {
                Log.w("loadWebView", "finalWorkingProxy == null");
                noInternetView.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Нет доступных прокси-серверов", Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean setProxyAndTest(ProxyServer proxyServer) {
        // A single rule sends the https scheme through host:port.
        ProxyConfig proxyConfig = new ProxyConfig.Builder()
                .addProxyRule(proxyServer.host + ":" + proxyServer.port, "https")
                .build();
        // The override applies to WebView traffic; the executor passed runs nothing, and the
        // listener only logs.
        ProxyController.getInstance().setProxyOverride(proxyConfig,
                command -> {},
                () -> Log.w("MainActivity", "WebView")
        );
        try {
            URL url = new URL("https://1.1.1.1");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // For username "u" and password "p", "u:p" encodes to "dTpw" and the header becomes
            // "Basic dTpw"; NO_WRAP keeps it on one line, and getBytes uses the platform default
            // charset.
            String auth = "Basic " + Base64.encodeToString(
                    (proxyServer.getUsername() + ":" + proxyServer.getPassword()).getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty("Proxy-Authorization", auth);
            // getResponseCode performs the request; only 200 counts as working, so redirects and
            // error codes fail the test, and any IOException such as a timeout or refusal returns
            // false.
            int responseCode = connection.getResponseCode();
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }


    private void showAd() {

        adImageView.setVisibility(View.VISIBLE);
        adImageView.setClickable(true);

        // The cast requires the WebView's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        // The WebView is placed above the banner, and addRule with 0 clears bottom alignment so
        // the two rules don't conflict.
        params.addRule(RelativeLayout.ABOVE, R.id.adImageView);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        webView.setLayoutParams(params);

        // 300000 ms is five minutes before the close button appears.
        handler.postDelayed(() -> closeAdButton.setVisibility(View.VISIBLE), 300000);

    }

    @SuppressLint("ClickableViewAccessibility")
    private void hideAd() {

        Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.animka);

        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Hiding the button as the slide starts stops a second tap from starting another
                // hide and posting another showAd.
                closeAdButton.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                adImageView.setVisibility(View.GONE);
                adImageView.setClickable(false);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                // Reverses showAd: 0 clears ABOVE and the one-argument addRule turns
                // ALIGN_PARENT_BOTTOM on, so the WebView reaches the bottom again.
                params.addRule(RelativeLayout.ABOVE, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                webView.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        adImageView.startAnimation(slideDownAnimation);

        // 360000 ms is six minutes, counted from the tap rather than the animation end; showAd
        // then schedules the close button again, so the cycle repeats.
        handler.postDelayed(this::showAd, 360000);

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null with no default network, and isConnected is false while a
        // network is still connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
