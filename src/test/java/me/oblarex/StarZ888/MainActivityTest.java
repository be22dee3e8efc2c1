/*
 * Checks MainActivity's behaviour under Robolectric: what the WebView loads and how it is set up,
 * the no-network screen, the timed ad banner and its close button, back navigation, and how the
 * WebViewClient answers SSL errors, HTTP auth and client-certificate requests. Each test first
 * calls start, which builds the activity through setup and pumps the main looper until a URL is
 * loaded or the no-internet view shows. The handlers are hand-written fakes that record each call
 * they receive in a list, so the assertions compare those lists.
 */
package me.oblarex.StarZ888;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.security.IKeyChainAliasCallback;
import android.security.KeyChain;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Compared with equals, so any change to the query parameters or to their order makes
     * opensPortalWithItsSettings fail.
     */
    private static final String PORTAL = "https://portal.example/L?tag=TAG_ID&site=SITE_ID&ad=AD_ID";

    /**
     * Kept so that a test can drive the later lifecycle steps (pause, stop, destroy) on the same
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    // Starts the activity and waits, with a bound, until the background check has posted back.
    private void start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        View noInternet = activity.findViewById(R.id.no_internet);
        // Bound of 500 tries of 10 ms, about five seconds. The loop ends early on either outcome
        // of the check, a loaded URL or a visible no-internet view, so the same helper serves both
        // the online and offline tests. If neither happens, start returns without failing and the
        // later assertions report it.
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null
                && noInternet.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            // idle runs the tasks already queued on the paused main looper; without it a post from
            // the background thread would not run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE for the view with this id.
     */
    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensPortalWithItsSettings() throws InterruptedException {
        start();
        // getTextOfLatestToast sees only the most recent toast, so any toast shown after the check
        // message would make this fail.
        assertEquals("Проверка доступа в интернет", ShadowToast.getTextOfLatestToast());
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        assertTrue(settings.getAllowContentAccess());
        assertTrue(settings.getDomStorageEnabled());
        // CookieManager is a process-wide singleton, so this checks a global setting rather than
        // one tied to this WebView.
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void noNetworkAtLaunchShowsNoInternetAndBackCloses() throws InterruptedException {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the shadow report no connection. It must be set before start
        // so the launch check sees it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        assertEquals(View.VISIBLE, visibility(R.id.no_internet));
        assertEquals(View.GONE, visibility(R.id.adImageView));
        // Null means nothing was loaded while offline.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        // With the no-internet view up, back is expected to finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adBannerComesAndGoes() throws InterruptedException {
        start();
        // The banner sits below the WebView: the ABOVE rule points at the banner and the bottom
        // rule is 0, which means it is unset.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(View.VISIBLE, visibility(R.id.adImageView));
        assertTrue(activity.findViewById(R.id.adImageView).isClickable());
        assertEquals(R.id.adImageView, params.getRule(RelativeLayout.ABOVE));
        assertEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(View.GONE, visibility(R.id.closeAdButton));

        // idleFor advances the paused looper's clock and runs the delayed posts that fall due;
        // five minutes is enough for the close button to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(View.VISIBLE, visibility(R.id.closeAdButton));

        activity.findViewById(R.id.closeAdButton).performClick();
        // Two further seconds let any posts delayed up to that long after the click run before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, visibility(R.id.closeAdButton));
        assertEquals(View.GONE, visibility(R.id.adImageView));
        // Params are read again so the assertions see the current ones. Once the banner is gone,
        // the WebView is pinned to the parent's bottom (RelativeLayout.TRUE) and is no longer
        // placed above the banner.
        params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(0, params.getRule(RelativeLayout.ABOVE));
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));

        // Six minutes on, the banner is shown again, and that schedules a new close-button post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(View.VISIBLE, visibility(R.id.adImageView));

        // onDestroy drops the close button that the returned banner scheduled.
        controller.pause().stop().destroy();
        // If that post were still queued after destroy, these five minutes would run it and show
        // the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(View.GONE, visibility(R.id.closeAdButton));
    }

    @Test
    public void bannerClickOpensOffers() throws InterruptedException {
        start();
        activity.findViewById(R.id.adImageView).performClick();
        // getNextStartedActivity returns the intent passed to startActivity, without launching
        // anything.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://offers.example/?promo=PROMO_ID&target=register"), intent.getData());
    }

    @Test
    public void backGoesBackInHistoryElseCloses() throws InterruptedException {
        start();
        // setCanGoBack fakes history on the shadow; the count of goBack calls shows which branch
        // back took.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // The count stays at 1: with no history, back must finish instead of calling goBack.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void certificateErrorCancelsTheLoad() throws InterruptedException {
        start();
        List<String> calls = new ArrayList<>();
        // The SslError is passed as null, so the client's answer cannot depend on its details; the
        // list records which of the two handler methods it called.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        }, null);
        // Exactly one call, cancel. Proceed would let the WebView load over the failed
        // certificate.
        assertEquals(List.of("cancel"), calls);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void proxyLoginOnlyForKnownHosts() throws Exception {
        start();
        // proxyServers is private, so reflection adds an entry keyed by host name; the test thus
        // depends on that field's name and its Map<String, ProxyServer> type.
        Field field = MainActivity.class.getDeclaredField("proxyServers");
        field.setAccessible(true);
        ((Map<String, ProxyServer>) field.get(activity)).put("proxy.test", new ProxyServer("proxy.test", 3128, "u", "p"));
        List<String> calls = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                calls.add(username + ":" + password);
            }
        };
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A host that is not in the map gets no credentials: proceed is not called.
        client.onReceivedHttpAuthRequest(webView, handler, "other.test", "realm");
        assertEquals(List.of(), calls);
        // For a known host, the stored username and password are handed to proceed, recorded here
        // as u:p.
        client.onReceivedHttpAuthRequest(webView, handler, "proxy.test", "realm");
        assertEquals(List.of("u:p"), calls);
    }

    @Test
    public void clientCertificateStartsRsaChooser() throws Exception {
        start();
        List<String> calls = new ArrayList<>();
        // getKeyTypes and getPrincipals both return null, yet the chooser is asked for RSA keys,
        // so the key type comes from the client rather than from the request.
        shadowOf(webView).getWebViewClient().onReceivedClientCertRequest(webView, new ClientCertRequest() {
            @Override
            public String[] getKeyTypes() {
                return null;
            }

            @Override
            public Principal[] getPrincipals() {
                return null;
            }

            @Override
            public String getHost() {
                return "portal.example";
            }

            @Override
            public int getPort() {
                return 443;
            }

            @Override
            public void proceed(PrivateKey privateKey, X509Certificate[] chain) {
                calls.add("proceed");
            }

            @Override
            public void ignore() {
                calls.add("ignore");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        });
        // The client starts KeyChain's chooser activity; its action and key-type extra are checked
        // as raw values.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", intent.getAction());
        assertArrayEquals(new String[]{"RSA"}, intent.getStringArrayExtra(KeyChain.EXTRA_KEY_TYPES));
        // The request stays unanswered until the chooser replies.
        assertEquals(List.of(), calls);

        // A dismissed chooser answers with no alias, which must end the request.
        ((IKeyChainAliasCallback) intent.getExtras().getBinder("response")).alias(null);
        // Cancel, not ignore, is the expected answer to an empty alias.
        assertEquals(List.of("cancel"), calls);
    }
}
