/*
 * Checks the URLs DnsManager gives against a local DNS server. A key with a built-in default gets
 * that default at once and the published URL on a later call. A key known only to DNS gets the DNS
 * value. Keys that are absent, or whose record has no URL, get an error. Before each test the
 * singleton and its static cache are reset. Lookups then go through find, and their answers pile
 * up in one shared list.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The records come from stubs/dnsmasq.conf, started by `mvn -B test`.
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every find call in a test adds to this one list, so each asserted list holds all answers so
     * far. Tests clear it where earlier answers shouldn't count.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void newManager() throws Exception {
        // Clearing the static singleton and cache keeps URLs resolved in one test from leaking
        // into the next.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<>());
    }

    // Asks as the app does, waits for the lookup in the background, then lets the main looper deliver its result.
    private List<String> find(String urlKey) throws Exception {
        DnsManager.getInstance().findUrlFromDns(context, urlKey, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                answers.add(code + " " + message);
            }
        });
        // The serial executor runs one task at a time in queue order. Once this empty task
        // finishes, the lookup queued before it has finished too. If that takes over 60 seconds,
        // get throws and the test fails.
        FutureTask<Void> lookupsDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(lookupsDone);
        lookupsDone.get(60, TimeUnit.SECONDS);
        // Callbacks posted to the main looper run only when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    /**
     * The code comes first, matching how the error callback in find formats its entry.
     */
    private String missing(String urlKey) {
        return "-2 " + context.getString(R.string.dns_missing_url, urlKey, "urls.app-config.example");
    }

    @Test
    public void defaultUrlAtOnceThenPublishedUrl() throws Exception {
        assertEquals(Arrays.asList("https://www.customer-portal.example/"), find(DnsManager.SERVER_URL));
        // The list still holds the first answer, so only the published URL is new.
        assertEquals(Arrays.asList("https://www.customer-portal.example/", "https://dns.customer-portal.example/"),
                find(DnsManager.SERVER_URL));
    }

    @Test
    public void urlOnlyDnsPublishes() throws Exception {
        // helpUrl is expected to come from DNS on the very first call.
        assertEquals(Arrays.asList("https://help.customer-portal.example/"), find("helpUrl"));
    }

    @Test
    public void missingUrlErrors() throws Exception {
        find("unknownUrl");
        // With no active network, the next lookup adds a -1 error with the no-internet message.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList(missing("unknownUrl"),
                "-1 " + context.getString(R.string.networking_noInternet_message)), find("unknownUrl"));
    }

    @Test
    public void recordWithoutUrlCountsAsMissing() throws Exception {
        assertEquals(Arrays.asList(missing("emptyUrl")), find("emptyUrl"));
        find(DnsManager.SERVER_URL);
        answers.clear();
        // A server URL lookup between the two calls doesn't turn the URL-less record into an
        // answer.
        assertEquals(Arrays.asList(missing("emptyUrl")), find("emptyUrl"));
    }

    @Test
    public void defaultStandsWithoutErrorWhenDnsLacksTheKey() throws Exception {
        assertEquals(Arrays.asList("https://www.customer-portal.example/page.php?id=-200"), find(DnsManager.MY_ACCOUNT_URL));
        // Even after a server URL lookup, a key absent from DNS keeps its default and raises no
        // error.
        find(DnsManager.SERVER_URL);
        answers.clear();
        assertEquals(Arrays.asList("https://www.customer-portal.example/page.php?id=-200"), find(DnsManager.MY_ACCOUNT_URL));
    }
}
