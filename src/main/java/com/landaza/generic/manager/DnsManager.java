/*
 * Resolves named service URLs by keeping one static key-to-URL map, seeded with built-in defaults,
 * and refreshing it from DNS TXT records. A caller asks findUrlFromDns for a key. If the map
 * already holds a non-empty value, the callback fires at once, yet a background task still queries
 * the TXT name, parses each "key|value" string and hands the result back on the main thread. The
 * callback fires once: with the stored value, with the refreshed value, or with an error code. The
 * map is shared by all callers; entries are added or overwritten but never removed.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    public final static String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public final static String SERVER_API_URL = "serverAPIUrl";
    public final static String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public final static String SERVER_URL = "serverUrl";
    public final static String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public final static String MEY_CLUB_URL = "meyclubUrl";
    public final static String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Seeded by getInstance on first creation; each refresh that contains the requested key merges
     * its entries here.
     */
    private static Map<String, String> cache = new HashMap<>();

    private static DnsManager instance;
    /**
     * Extra attempts lookupForTXT makes after an empty answer, so up to 11 lookups are made in
     * all.
     */
    private static final int retryCount = 10;

    private DnsManager() {
    }

    public static DnsManager getInstance() {
        // Defaults are seeded only when the instance is first built, so later calls never reset
        // values a refresh has written.
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }


    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {

        // Marks that the stored value was already delivered, so the refresh afterwards only
        // updates the map.
        Boolean completionCalled = false;
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        // Copied into a final local because the anonymous callback below can only capture final or
        // effectively final variables.
        final Boolean finalCompletionCalled = completionCalled;
        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> cache) {
                // The whole refreshed map is merged only if it holds a non-empty value for this
                // key; otherwise nothing from it is kept.
                if (cache.containsKey(urlKey) && !TextUtils.isEmpty(cache.get(urlKey))) {
                    updateCache(cache);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(cache.get(urlKey));
                    }
                } else if (!finalCompletionCalled) {
                    // Error codes: -2 when online but the TXT records lack the key, -1 when the
                    // device has no connection.
                    if (NetworkUtils.isConnected(context)) {
                        callback.onError(context.getString(R.string.dns_missing_url, urlKey, "urls.app-config.example"), -2);
                    } else {
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                    }
                }
            }


        };
        // The lookup runs off the main thread, and onRefreshFinished runs from onPostExecute on
        // the main thread.
        new DnsSpotifyAsyncTask(refreshCallback).execute(new Pair<>(context, "urls.app-config.example"));
    }

    private static void addDefaultUrlsToCache() {

        Map<String, String> cache = new HashMap<>();

        // Each isEmpty test is on a non-empty literal, so all seven defaults go into the map.
        if (!TextUtils.isEmpty("https://www.customer-portal.example/login_site.php#creation?webViewMode=1")) {
            cache.put(ACCOUNT_CREATION_URL, "https://www.customer-portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.customer-portal.example/gestion/api/v1")) {
            cache.put(SERVER_API_URL, "https://www.customer-portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.customer-portal.example/")) {
            cache.put(SERVER_URL, "https://www.customer-portal.example/");
        }
        if (!TextUtils.isEmpty("https://www.customer-portal.example/gestion/api/v1.1")) {
            cache.put(SERVER_API_URL_ANONYMOUS, "https://www.customer-portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.customer-portal.example/oublie_login.php?webViewMode=1")) {
            cache.put(FORGET_PASSWORD_URL, "https://www.customer-portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.customer-portal.example/meyclub_autoconnect.php")) {
            cache.put(MEY_CLUB_URL, "https://www.customer-portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.customer-portal.example/page.php?id=-200")) {
            cache.put(MY_ACCOUNT_URL, "https://www.customer-portal.example/page.php?id=-200");
        }
        updateCache(cache);
    }

    private static void updateCache(Map<String, String> newCache) {
        cache.putAll(newCache);
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback callback) {
            mRefreshDnsCallback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... pairs) {
            String queryTerm = pairs[0].second;
            if (queryTerm == null) {
                return new HashMap<>();
            }

            List<String> stringList = lookupForTXT(pairs[0].first, queryTerm, retryCount);
            if (stringList == null) {
                return new HashMap<>();
            }

            Map<String, String> newCache = new HashMap<>();

            for (String str : stringList) {

                str = str.replace("\"", "");
                String[] records = str.split("\\|");
                if (records.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + str);
                } else if (records.length < 2) {
                    newCache.put(records[0], "");
                } else {
                    newCache.put(records[0], records[1]);
                }
            }
            return newCache;
        }


        @Override
        protected void onPostExecute(Map<String, String> urls) {
            super.onPostExecute(urls);
            // Runs on the main thread, so the callback may touch the UI.
            mRefreshDnsCallback.onRefreshFinished(urls);
        }

        private List<String> lookupForTXT(final Context context, String query, int count) {
            Log.i("DNS", "performLookup for " + query);

            // A name of three characters or fewer gives null, which doInBackground turns into an
            // empty map.
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> parsedResults = new ArrayList<String>();

            // A new Cache for each attempt keeps a retry from reusing answers from the attempt
            // before.
            Cache cache = new Cache();
            try {

                Lookup l = new Lookup(query, Type.TXT);

                SimpleResolver sr = new SimpleResolver();
                sr.setTCP(true);


                l.setCache(cache);
                l.setResolver(sr);

                LookupExtKt.prepare(l, context);

                // Returns null when the lookup produced no answer; the list then stays empty and
                // the retry below applies.
                Record[] recs = l.run();

                if (recs != null) {

                    Log.i("DNS", "Number of records found: " + recs.length);
                    for (int i = 0; i < recs.length; i++) {
                        Log.i("DNS", recs[i].rdataToString());
                        parsedResults.add(recs[i].rdataToString());
                    }

                }

            } catch (TextParseException e) {

                // Each failure is only logged; control falls through so the empty result can be
                // retried.
                Log.i("DNS", "TextParseException: " + e.toString());

            } catch (UnknownHostException e1) {

                Log.i("DNS", "Resolver not found: " + e1.toString());

            } catch (Exception e2) {

                Log.i("DNS", "UnknownException: " + e2.getMessage());

            }

            // This will clear the previous cache, so we have a fresh query
            cache.clearCache();

            // With retryCount 10, count runs 10, 9, … 0; the attempt at 0 returns its list even if
            // empty, never null.
            if (parsedResults.isEmpty()) {
                if (count > 0) {
                    return lookupForTXT(context, query, count - 1);
                }
            }

            return parsedResults;
        }

    }

}
