/*
 * Resolves named service URLs for callers by reading key|URL pairs from DNS TXT records, falling
 * back on a static in-memory cache that is seeded with default URLs. findUrlFromDns answers from
 * the cache at once when it can, then always starts a DnsSpotifyAsyncTask. That task fetches TXT
 * records over TCP with retries, parses them into a map and hands it back on completion. The
 * refresh callback then merges the non-empty values into the shared cache and, if the caller has
 * not been answered yet, reports the URL or an error.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    private static final int retryCount = 10;
    private static DnsManager instance = null;
    /**
     * Shared by every caller and by the background refresh. It only ever gains or overwrites
     * entries with non-empty values, so a key seeded at startup never disappears.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {
    }

    /**
     * The defaults are loaded only when the first instance is created, so lookups made through
     * this instance always start with a filled cache.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    public void findUrlFromDns(Context context, final String urlKey, final GetUrlCallback callback) {
        // True when the cached value lets the caller be answered right away. In that case the
        // refresh below only updates the cache and never calls the callback a second time.
        final boolean finalCompletionCalled = cache.get(urlKey) != null;
        /*
        * look for url in cache
        * if it is present in cache, call onUrlFound with value and update in background
        * else report an error if the refreshed entries do not contain the url
        * in both case execute DnsSpotifyAsyncTask
        * */
        if (finalCompletionCalled) {
            callback.onUrlFound(cache.get(urlKey));
        }

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> urls) {
                // A key that is absent, or that was mapped to "" by the parser because its value
                // was not https, counts as not found. This early return also skips updateCache, so
                // other keys that came back in the same refresh are not stored.
                if (!urls.containsKey(urlKey) || TextUtils.isEmpty(urls.get(urlKey))) {
                    if (!finalCompletionCalled) {
                        // The error code tells the two failures apart: -2 when the device is
                        // online but the record lacks the key, and -1 when there is no connection.
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "urls.provider.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                    return;
                }
                updateCache(urls);
                if (!finalCompletionCalled) {
                    callback.onUrlFound(urls.get(urlKey));
                }
            }
        };

        DnsSpotifyAsyncTask dnsAsyncTask = new DnsSpotifyAsyncTask(refreshDnsCallback);
        //noinspection unchecked
        dnsAsyncTask.execute(new Pair(context, "urls.provider.example"));
    }

    /*
    * Add all default url in cache.
    * */
    private static void addDefaultUrlsToCache() {
        Map<String, String> cacheTmp = new HashMap<>();
        cacheTmp.put(ACCOUNT_CREATION_URL, "https://www.customer.example/login_site.php#creation?webViewMode=1");
        cacheTmp.put(SERVER_API_URL, "https://www.customer.example/gestion/api/v1");
        cacheTmp.put(SERVER_URL, "https://www.customer.example/");
        cacheTmp.put(SERVER_API_URL_ANONYMOUS, "https://www.customer.example/gestion/api/v1.1");
        cacheTmp.put(FORGET_PASSWORD_URL, "https://www.customer.example/oublie_login.php?webViewMode=1");
        cacheTmp.put(MEY_CLUB_URL, "https://www.customer.example/meyclub_autoconnect.php");
        cacheTmp.put(MY_ACCOUNT_URL, "https://www.customer.example/page.php?id=-200");

        // Goes through updateCache so the seeding follows the same skip-empty rule as DNS results.
        updateCache(cacheTmp);
    }

    private static void updateCache(Map<String, String> urls) {
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            // Skipping empty values keeps a known good URL in the cache when DNS returns a
            // rejected or blank value for that key.
            if (!TextUtils.isEmpty(entry.getValue()))
                cache.put(entry.getKey(), entry.getValue());
        }
    }


    /*
    * AsyncTask that look for url key-Value defined in dns TXT entry
    * Result looks like:
    *   serverUrl|https://www.server.example,
    *   serverAPIUrl|https://www.server.example/gestion/api/v1
    *   accountCreationUrl|https://www.server.example/page.php?mode=webview,
    *   serverAPIUrl_anonymous|https://www.server.example/gestion/api/v1.1
    *   forgetPasswordUrl|https://www.server.example/oublie_login.php?mode=webview
    */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        /**
         * Receives the parsed map in onPostExecute, which AsyncTask runs on the main thread.
         */
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback callback) {
            mRefreshDnsCallback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            String urlId = params[0].second;
            // A null name gives an empty map. The refresh callback then treats every key as
            // missing.
            if (urlId == null) {
                return new HashMap<>();
            }
            List<String> results = lookupForTXT(params[0].first, urlId, retryCount);
            Map<String, String> urlMap;

            if (results != null) {
                urlMap = new HashMap<>();
                Iterator<String> iterator = results.iterator();

                while (iterator.hasNext()) {
                    String text = iterator.next();
                    String[] keyAndUrl = text.replace("\"", "").split("\\|");
                    // Guards against split returning no pieces, which happens for a text made only
                    // of separators.
                    if (keyAndUrl.length < 1) {
                        Log.e("DNS", "Incorrect record format : " + text);
                        continue;
                    }
                    // if url is empty or not https, put an empty value in HashMap
                    if (keyAndUrl.length < 2 || !keyAndUrl[1].startsWith("https://")) {
                        urlMap.put(keyAndUrl[0], "");
                        continue;
                    }
                    urlMap.put(keyAndUrl[0], keyAndUrl[1]);
                }
            } else {
                // A null result, meaning the name was too short, becomes an empty map so the
                // callback always gets a non-null map.
                urlMap = new HashMap<>();
            }

            return urlMap;
        }



        @Override
        protected void onPostExecute(Map<String, String> results) {
            super.onPostExecute(results);
            mRefreshDnsCallback.onRefreshFinished(results);
        }

        /*
       * Return the TXT records of "url", retrying while none are found
       * Result looks like:
       *   serverUrl|https://www.server.example,
       *   serverAPIUrl|https://www.server.example/gestion/api/v1
       *   accountCreationUrl|https://www.server.example/page.php?mode=webview,
       *   serverAPIUrl_anonymous|https://www.server.example/gestion/api/v1.1
       *   forgetPasswordUrl|https://www.server.example/oublie_login.php?mode=webview
       */
        private List<String> lookupForTXT(Context context, String url, int retryCount) {
            Log.i("DNS", "performLookup for " + url);
            // A name of three characters or fewer returns null before any query is sent.
            if (url.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> texts = new ArrayList<>();
            // Each attempt builds its own resolver cache, so no answer carries over from one try
            // to the next.
            Cache cache = new Cache();

            try {
                Lookup lookup = new Lookup(url, Type.TXT);
                SimpleResolver simpleResolver = new SimpleResolver();
                // Queries go over TCP rather than UDP.
                simpleResolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(simpleResolver);
                LookupExtKt.prepare(lookup, context);
                Record[] dnsAnswers = lookup.run();
                if (dnsAnswers != null) {
                    Log.i("DNS", "Number of records found: " + dnsAnswers.length);
                    for (Record dnsAnswer : dnsAnswers) {
                        Log.i("DNS", dnsAnswer.rdataToString());
                        texts.add(dnsAnswer.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                // Every failure is only logged. It leaves texts empty, which triggers the retry
                // below.
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cache.clearCache();

            // The retry is recursive with no delay between attempts. Starting from retryCount 10,
            // that is at most 11 lookups before an empty list is returned.
            if (texts.isEmpty() && retryCount > 0) {
                return lookupForTXT(context, url, retryCount - 1);
            }
            return texts;
        }
    }
}
