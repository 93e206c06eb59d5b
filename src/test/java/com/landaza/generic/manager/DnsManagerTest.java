/*
 * Tests DnsManager's URL lookup against a local dnsmasq process, which serves TXT records for
 * urls.provider.example to dnsjava's default resolver. Each test calls findUrlFromDns through find
 * with a Recorder as the callback. It then drains the pending refresh with finishRefresh before
 * checking what the Recorder received. DnsManager's static state is reset before each test and
 * queued refreshes are finished after it, so no answer leaks between tests.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.ResolverConfig;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private static final String DNS_API_URL = "https://dns.example/gestion/api/v2";
    private static final String DNS_ONLY_URL = "https://dns.example/help";
    private static Process dnsmasq;

    private final Context context = RuntimeEnvironment.getApplication();

    /* Debian's dnsmasq serves the TXT records of urls.provider.example on a free port of 127.0.0.1. */
    @BeforeClass
    public static void startDnsServer() throws Exception {
        // Port 0 lets the OS pick a free port, and the socket is closed so that dnsmasq can bind
        // it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // These options keep dnsmasq from reading system files, so it answers only the TXT records
        // given here, each written as a key, a bar and a URL.
        dnsmasq = new ProcessBuilder("dnsmasq", "--no-daemon", "--no-resolv", "--no-hosts", "--conf-file=/dev/null",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--port=" + port,
                "--txt-record=urls.provider.example,serverAPIUrl|" + DNS_API_URL,
                "--txt-record=urls.provider.example,helpUrl|" + DNS_ONLY_URL,
                "--txt-record=urls.provider.example,emptyUrl|",
                "--txt-record=urls.provider.example,plainUrl|http://dns.example/")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // dnsmasq also listens on TCP, so a connect succeeds once it is ready; the test fails
        // after about 100 tries of 50 ms, or as soon as the process exits.
        for (int attempt = 0; ; attempt++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue("dnsmasq did not start", attempt < 100 && dnsmasq.isAlive());
                Thread.sleep(50);
            }
        }
        // dnsjava reads the dns.server property, and refresh reloads its configuration so that
        // lookups go to dnsmasq.
        System.setProperty("dns.server", "127.0.0.1:" + port);
        ResolverConfig.refresh();
    }

    @AfterClass
    public static void stopDnsServer() throws Exception {
        dnsmasq.destroyForcibly();
        dnsmasq.waitFor();
    }

    /* Each test starts from a new DnsManager, whose cache holds the defaults alone. */
    @Before
    public void resetInstance() throws Exception {
        // Both fields are static, so without this reset a URL fetched in an earlier test would be
        // answered at once from the cache.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
    }

    @After
    public void finishRefresh() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so the count-down runs only after
        // every refresh queued before it. Idling the main looper then delivers the callbacks
        // posted to the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cachedKeyIsAnsweredAtOnceThenRefreshedFromDns() throws Exception {
        // A cached key is answered before the call returns, without waiting for DNS.
        assertEquals(List.of("https://www.customer.example/gestion/api/v1"), find(DnsManager.SERVER_API_URL).urls);
        finishRefresh();
        assertEquals(List.of(DNS_API_URL), find(DnsManager.SERVER_API_URL).urls);
        assertEquals(List.of("https://www.customer.example/"), find(DnsManager.SERVER_URL).urls);
        // No answer comes at once, so the empty record never entered the cache.
        assertEquals(List.of(), find("emptyUrl").urls);
    }

    @Test
    public void keyOnlyInDnsIsAnsweredOnceTheLookupReturns() throws Exception {
        Recorder recorder = find("helpUrl");
        finishRefresh();
        assertEquals(List.of(DNS_ONLY_URL), recorder.urls);
    }

    @Test
    public void missingKeyIsReportedByError() throws Exception {
        Recorder connected = find("unknownUrl");
        finishRefresh();
        // A key missing from the TXT records, with a network present, fails with -2 and a message
        // naming the key and the domain.
        assertEquals(-2, connected.code);
        assertEquals(context.getString(R.string.dns_missing_url, "unknownUrl", "urls.provider.example"), connected.message);

        // With no active network info, the same key fails with -1 instead.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Recorder offline = find("unknownUrl");
        finishRefresh();
        assertEquals(-1, offline.code);
        assertEquals(context.getString(R.string.networking_noInternet_message), offline.message);
    }

    @Test
    public void recordWithEmptyOrPlainHttpValueCountsAsMissing() throws Exception {
        for (String urlKey : List.of("emptyUrl", "plainUrl")) {
            Recorder recorder = find(urlKey);
            finishRefresh();
            // A bare bar or an http value is rejected: there is no URL and code -2, just as for a
            // missing key.
            assertEquals(List.of(), recorder.urls);
            assertEquals(-2, recorder.code);
        }
    }

    /* No server listens on port 53 of the loopback address, so the key that dnsmasq holds is not found. */
    @Test
    public void prepareSendsTheLookupToTheNetworkDnsServers() throws Exception {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setDnsServers(Collections.singletonList(InetAddress.getLoopbackAddress()));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
        Recorder recorder = find("helpUrl");
        finishRefresh();
        // Other tests find helpUrl through dnsmasq, so -2 here shows the lookup went to the
        // loopback server set on the network.
        assertEquals(-2, recorder.code);
    }

    private Recorder find(String urlKey) {
        Recorder recorder = new Recorder();
        DnsManager.getInstance().findUrlFromDns(context, urlKey, recorder);
        return recorder;
    }

    private static class Recorder implements GetUrlCallback {
        /**
         * Every URL passed to onUrlFound is kept in order, so a key answered twice would show two
         * entries.
         */
        final List<String> urls = new ArrayList<>();
        String message;
        /**
         * Stays 0 until onError is called, and the last error overwrites earlier ones.
         */
        int code;

        @Override
        public void onUrlFound(String url) {
            urls.add(url);
        }

        @Override
        public void onError(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }
}
