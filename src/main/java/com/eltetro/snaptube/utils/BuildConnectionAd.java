/*
 * Creating an instance runs the whole fetch. The constructor launches ConnectTask, whose
 * background step calls buildConnection to choose network or cached text, and whose main-thread
 * step passes that text to parseAdUnitIds before it notifies the listener. The parsed IDs and the
 * status live in fields, so each instance serves one fetch. buffToString reads any source, and for
 * live responses it also rewrites the cache through writeJsonToFile.
 */
package com.eltetro.snaptube.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.eltetro.snaptube.GFX;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches ad unit IDs as JSON on a background task. It caches each network response in private
 * storage and reads that cache when offline, when the request fails, or when the server does not
 * answer 200.
 */
public class BuildConnectionAd {

    /**
     * Set to "DONE" or "FAILED" by parseAdUnitIds.
     */
    protected String status;
    protected Context context;
    protected File file;

    protected URL url = null;

    protected HttpURLConnection connection;
    protected OutputStreamWriter outputStreamWriter;
    protected BufferedReader bufferedReader;
    protected ConnectivityManager connectivityManager;

    protected NetworkInfo activeNetworkInfo;

    /**
     * path is both the cache file name under getFilesDir and the name passed to openFileOutput, so
     * reads and writes hit the same file.
     */
    protected String urlLink, path = "zonekAdsetting.json";

    /**
     * The three IDs are set only as parseAdUnitIds reads them. On a fresh instance they start as
     * null.
     */
    protected String
            LOG = BuildConnectionAd.class.getSimpleName(),
            adMobID,
            bannerAdMob,
            interstitialAdMob;

    public OnAdLoaded onAdLoaded;

    /**
     * The callbacks run on the main thread from onPreExecute and onPostExecute. onAdResult gets
     * the raw text from buildConnection, which may be JSON, an exception string or a marker.
     */
    public interface OnAdLoaded{
        void onAdStartConnect();
        void onAdLoaded(String admob, String banner, String interstitial);
        void onAdResult(String msg);
    }

    public void setOnAdLoaded(OnAdLoaded onAdLoaded){
        this.onAdLoaded = onAdLoaded;
    }

    public BuildConnectionAd(Context context, String urlLink){
        this.context = context;
        this.urlLink = urlLink;
        // The task starts inside the constructor, so the fields are filled on a worker thread and
        // read again in onPostExecute on the main thread.
        new ConnectTask().execute();
    }

    protected class ConnectTask extends AsyncTask<String, String, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (onAdLoaded!=null){
                onAdLoaded.onAdStartConnect();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            return buildConnection();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Parsing runs before the callbacks, so onAdLoaded sees the new IDs. After a failed
            // parse it receives nulls or the earlier values.
            parseAdUnitIds(s);

            if (onAdLoaded!=null){
                onAdLoaded.onAdResult(s);
                onAdLoaded.onAdLoaded(adMobID,bannerAdMob,interstitialAdMob);
            }
        }
    }

    /**
     * Expects an object under the GFX.AdsController key that holds three string entries. A missing
     * key, a non-object value, or text that is not JSON (such as an exception message) ends in
     * FAILED. A failure after the first getString keeps the IDs already assigned.
     */
    protected String parseAdUnitIds(String json) {

        try {
            JSONObject jsonObject = new JSONObject(json);

        JSONObject data = jsonObject.getJSONObject(GFX.AdsController);
        adMobID = data.getString(GFX.AdMobID);
        bannerAdMob = data.getString(GFX.BannerAd);
        interstitialAdMob = data.getString(GFX.InterstitialAd);

            status = "DONE";
            return "DONE";
        } catch (JSONException e) {
            status = "FAILED";
        }

        return "FAILED";
    }

    protected String buildConnection() {

        // Built on every call, so the cache location is known to every branch below, online or
        // not.
        file = new File(context.getFilesDir().getPath() + "/" + path);

        if (checkConnection()) {
            try {
                url = new URL(urlLink);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {
                connection = (HttpURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 10 s to connect and 15 s to read. Going past
                // either surfaces as an IOException from getResponseCode, which the catch below
                // handles.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("GET");
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            }

            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Passing true makes buffToString also write this body into the cache.
                    return buffToString(new InputStreamReader(connection.getInputStream()), true);
                } else {
                    // Fall back to the cached copy when the server answers with an error
                    if (file.exists()) {
                        return buffToString(new FileReader(file), false);
                    } else {
                        // Non-200 with no cache returns a plain marker, which parseAdUnitIds then
                        // treats as FAILED.
                        return "DONE";
                    }
                }
            } catch (IOException e) {
                // A timeout or failed request falls back to the cached copy as well
                try {
                    // If no cache exists, FileReader throws FileNotFoundException and the method
                    // returns "FAILED".
                    return buffToString(new FileReader(file), false);
                } catch (IOException ex) {
                    return "FAILED";
                }
            }finally {
                // Runs after every return inside this try, including the cache reads.
                connection.disconnect();
            }
        }else{
            try {
                // Offline with no cache, this returns the exception's text, and parseAdUnitIds
                // then rejects it.
                return buffToString(new FileReader(file), false);
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            }
        }
    }

    /**
     * MODE_PRIVATE replaces the file's contents, so the cache holds only the most recent 200 body.
     * Write errors are only printed and do not change the text returned to the caller.
     */
    protected void writeJsonToFile(String json, Context context){

        try {
            outputStreamWriter = new OutputStreamWriter(context.openFileOutput(path, Context.MODE_PRIVATE));
            outputStreamWriter.write(json);
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines are joined without their line breaks, so a multi-line body is stored and returned as
     * one line. Closing the BufferedReader also closes the wrapped reader. On a read error the
     * exception text is returned in place of data and nothing is cached.
     */
    protected String buffToString(Reader in, boolean isResponse){
        try {
            bufferedReader = new BufferedReader(in);
            StringBuilder stringBuilder = new StringBuilder();
            String line;

            while ((line = bufferedReader.readLine()) != null){
                stringBuilder.append(line);
            }
            bufferedReader.close();

            if (isResponse) {
                if (!stringBuilder.toString().equals(null)){
                    writeJsonToFile(stringBuilder.toString(), context);
                }
            }

            return stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    /**
     * Returns true for an active Wi-Fi or mobile network whether or not it is connected yet. Other
     * network types count only when connected or connecting. No active network gives false.
     */
    protected boolean checkConnection() {

        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null){
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                return true;
            }else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                return true;
            }else if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()){
                return true;
            }
        }

        return false;
    }
}
