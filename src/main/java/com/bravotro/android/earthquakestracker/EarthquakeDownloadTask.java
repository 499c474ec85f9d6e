/*
 * Downloads an earthquake JSON feed with an HTTP GET into the temporary file "jsonTemp" in the
 * app's files directory, then streams that file back through a JsonReader to rebuild the shared
 * GcmIntentService.quakes list from the "quakeArr" entries. The list is filled while
 * GcmIntentService's lock is held, and the on-screen list adapter is told when the old entries are
 * cleared. If parsing finished without an exception and the task was not cancelled, the list is
 * saved and the stored resync flag is updated. As an AsyncTask, it runs onPreExecute first, then
 * doInBackground → loadQuakes → fetchQuakes on a worker thread, then onPostExecute → deliverResult
 * with the saved flag.
 */
package com.bravotro.android.earthquakestracker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.JsonReader;
import android.util.Log;

import com.bravotro.android.earthquakestracker.astronomy.MoonPosition;
import com.bravotro.android.earthquakestracker.utils.AppSettings;
import com.bravotro.android.earthquakestracker.utils.DateUtils2;
import com.bravotro.android.earthquakestracker.utils.EarthquakeMarker;
import com.bravotro.android.earthquakestracker.utils.QuakeUtils;
import com.bravotro.android.earthquakestracker.utils.RefreshPrefs;
import com.bravotro.android.earthquakestracker.utils.TaskCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class EarthquakeDownloadTask extends AsyncTask<String, Object, Boolean> {
    
    /**
     * Used for the files directory, openFileInput, the refresh preferences, the moon position and
     * the save.
     */
    private final Context context;
    /**
     * May be null; every callback checks it before use.
     */
    private final TaskCallback<Boolean> listener;
    private final String url;
    
    EarthquakeDownloadTask(Context ctx, TaskCallback<Boolean> cb, String url) {
        this.context = ctx;
        this.listener = cb;
        this.url = url;
    }
    
    /**
     * Has two phases: download to a file, then parse that file. A failed download does not stop
     * the parse phase, which then fails on the missing file. Returns true only when parsing ended
     * without an exception, the task was not cancelled, and saveQuakes reported success in element
     * 0.
     */
    private Boolean fetchQuakes() {
        boolean saved = false;
        // set when the feed reports an "error" entry
        AppSettings.feedReportedError = false;
        // Becomes true once the old list has been cleared or created, and gates the final save.
        boolean refreshUpdated = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 30000 ms, i.e. 30 seconds.
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("GET");
            conn.connect();
            int responseCode = conn.getResponseCode();
            // For error responses, HttpURLConnection's getInputStream throws an IOException, which
            // the outer catch logs.
            InputStream ins = conn.getInputStream();
            if (responseCode == HttpURLConnection.HTTP_OK && ins != null) {
                try {
                    // The body is written to a file rather than parsed off the network, so the
                    // connection can be closed in the finally block before parsing starts.
                    File jsonTemp = new File(context.getFilesDir(), "jsonTemp");
                    // saveStream closes ins itself.
                    saveStream(ins, jsonTemp);
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        FileInputStream input = null;
        JsonReader jsonReader = null;
        File jsonTemp = null;
        try {
            // A missing, truncated or malformed file ends up in the catch below, which sets
            // refreshUpdated to false, so nothing is saved.
            input = context.openFileInput("jsonTemp");
            jsonReader = new JsonReader(new InputStreamReader(input, "UTF-8"));
            jsonReader.beginObject();
            // The lock is held for the whole time the shared list is cleared and refilled.
            GcmIntentService.acquireLock();
            // Each loop checks isCancelled, so a cancel stops reading at the next key; the save
            // step below checks it again.
            while (jsonReader.hasNext() && !isCancelled()) {
                String arrName = jsonReader.nextName();
                // START PARSING DATA
                if (arrName.equals("quakeArr")) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext() && !isCancelled()) {
                        // Each array element gets a fresh Earthquake that its fields fill in.
                        Earthquake quake = new Earthquake();
                        jsonReader.beginObject();
                        while (jsonReader.hasNext() && !isCancelled()) {
                            // the old list is cleared once, on the first field read
                            if (!refreshUpdated) {
                                if (GcmIntentService.quakes != null) {
                                    try {
                                        GcmIntentService.quakes.clear();
                                        // The adapter must be notified on the main thread.
                                        // doInBackground runs on a worker thread, so the
                                        // runOnUiThread branch is the usual one.
                                        if (BaseEqActivity.instance != null && Looper.getMainLooper() != null) {
                                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                                if (BaseEqActivity.instance.listFragment != null && BaseEqActivity.instance.listFragment.adapter != null) {
                                                    BaseEqActivity.instance.listFragment.adapter.notifyDataSetChanged();
                                                }
                                            } else {
                                                BaseEqActivity.instance.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (BaseEqActivity.instance.listFragment != null && BaseEqActivity.instance.listFragment.adapter != null) {
                                                            BaseEqActivity.instance.listFragment.adapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Called when there is no list yet, so that the add further
                                    // down has one.
                                    GcmIntentService.ensureQuakeList();
                                }
                                refreshUpdated = true;
                            }
                            String name = jsonReader.nextName();
                            // Reset for every field. It becomes true only while a "data" field
                            // whose type is neither "empty" nor "error" is read, so at most one
                            // add happens per "data" field.
                            boolean isQuake = false;
                            // The action value is read and dropped.
                            if (name.equals("action")) {
                                jsonReader.nextString();
                            } else if (name.equals("data")) {
                                jsonReader.beginObject();
                                while (jsonReader.hasNext()) {
                                    String jsonName = jsonReader.nextName();
                                    if (jsonName.equals("type")) {
                                        String qType = jsonReader.nextString();
                                        // A type of "empty" leaves isQuake false, so that entry is
                                        // not added.
                                        if (!qType.equals("empty")) {
                                            if (qType.equals("error")) {
                                                AppSettings.feedReportedError = true;
                                                // The "error" type is consumed and the next key
                                                // inside "data" is read; feedReportedError then stops id
                                                // and properties from being read, so they are
                                                // skipped.
                                                continue;
                                            }
                                            isQuake = true;
                                            quake.type = qType;
                                        }
                                    } else if (jsonName.equals("id") && !AppSettings.feedReportedError && isQuake) {
                                        quake.id = jsonReader.nextLong();
                                    } else if (jsonName.equals("properties") && !AppSettings.feedReportedError && isQuake) {
                                        jsonReader.beginObject();
                                        while (jsonReader.hasNext()) {
                                            String nextName = jsonReader.nextName();
                                            switch (nextName) {
                                                case "mag":
                                                    quake.magnitude = jsonReader.nextDouble();
                                                    break;
                                                case "magIni":
                                                    quake.initialMagnitude = jsonReader.nextDouble();
                                                    break;
                                                case "flynn_region":
                                                    // Whether the region is formatted depends on auth
                                                    // having been read earlier in this object. If
                                                    // "flynn_region" comes before "auth", the check sees
                                                    // Earthquake's starting value.
                                                    if (!quake.auth.equals("")) {
                                                        quake.region = QuakeUtils.formatRegion(jsonReader.nextString());
                                                    } else {
                                                        quake.region = jsonReader.nextString();
                                                    }
                                                    break;
                                                case "time":
                                                    // The time string, e.g. "2020-01-02 03:04:05", is
                                                    // parsed as UTC with this pattern.
                                                    quake.time = DateUtils2.parseDateUtc(jsonReader.nextString(), "yyyy-MM-dd HH:mm:ss");
                                                    break;
                                                case "auth":
                                                    quake.auth = jsonReader.nextString();
                                                    break;
                                                case "lat":
                                                    quake.latitude = jsonReader.nextDouble();
                                                    break;
                                                case "lon":
                                                    quake.longitude = jsonReader.nextDouble();
                                                    break;
                                                case "depth":
                                                    quake.depth = jsonReader.nextDouble();
                                                    break;
                                                case "magtype":
                                                    quake.magType = jsonReader.nextString();
                                                    break;
                                                case "lastupdate":
                                                    jsonReader.nextString();
                                                    break;
                                            }
                                        }
                                        jsonReader.endObject();
                                    } else {
                                        jsonReader.skipValue();
                                    }
                                }
                                jsonReader.endObject();
                            }
                            // feedReportedError is static and reset only at the start of
                            // fetchQuakes, so once an "error" entry is seen, no later entry in
                            // this run is added.
                            if (!AppSettings.feedReportedError) {
                                if (isQuake && !isCancelled()) {
                                    // prepare's return value replaces quake, and that value is
                                    // what is validated and stored.
                                    quake = QuakeUtils.prepare(quake);
                                    // This continue moves to the next field of the same element,
                                    // so an invalid quake is never added.
                                    if (!QuakeUtils.isValidQuake(quake)) continue;
                                    if (AppSettings.moonPhaseDisplay) {
                                        double[] moonPosition = MoonPosition.moonElevation(context, quake);
                                        // The first element equal to 1 marks the moon as visible;
                                        // the elevation is stored only in that case. Otherwise
                                        // moonVisible is -1, the same as when moonPhaseDisplay is off.
                                        if (Double.compare(moonPosition[0], 1) == 0) {
                                            quake.moonVisible = (int) moonPosition[0];
                                            quake.moonElevation = moonPosition[1];
                                        } else {
                                            quake.moonVisible = -1;
                                        }
                                    } else {
                                        quake.moonVisible = -1;
                                    }
                                    // Each accepted quake is stored wrapped in an
                                    // EarthquakeMarker.
                                    GcmIntentService.quakes.add(new EarthquakeMarker(quake));
                                }
                            }
                        }
                        jsonReader.endObject();
                    }
                    jsonReader.endArray();
                }
            }
            jsonReader.endObject();
            GcmIntentService.releaseLock();
        } catch (IOException | IllegalStateException | NumberFormatException | OutOfMemoryError e) {
            e.printStackTrace();
            // a feed cut short or malformed mid-way leaves the list partly refilled: not saved
            refreshUpdated = false;
        } finally {
            GcmIntentService.releaseLock();
            if (jsonReader != null) {
                try {
                jsonReader.close();
            } catch (IOException e) {
                e.printStackTrace();
                }
            }
            if (input != null) {
              try {
                  input.close();
              } catch (IOException e) {
                  e.printStackTrace();
              }
            }
            // The temp file is deleted whether or not parsing succeeded, so a later run cannot
            // reparse a stale download; a missing file lands in the catch above.
            jsonTemp = new File(context.getFilesDir(), "jsonTemp");
            jsonTemp.delete();
        }
        // A cancel that arrives after parsing still skips the save, even though the shared list
        // has already been refilled.
        if (refreshUpdated && !isCancelled()) {
            // The lock is held across the flag reset, the alert refresh and the save, so other
            // lock holders cannot change the list while it is written.
            GcmIntentService.acquireLock();
            GcmIntentService.needsResync = false;
            // The stored flag is written as false before saving. If saveQuakes reports failure in
            // element 0, needsResync is set back to true and stored again.
            RefreshPrefs.setNeedsRefresh(context, GcmIntentService.needsResync);
            if (AppSettings.antipodalWatch) {
                QuakeUtils.refreshAlerts(false);
            }
            // Writes the list under the name "eqData". Element 0 of the returned array signals
            // success.
            boolean[] resultsArr = QuakeUtils.saveQuakes(context, "eqData", GcmIntentService.quakes, null);
            GcmIntentService.releaseLock();
            if (!resultsArr[0]) {
                GcmIntentService.needsResync = true;
                RefreshPrefs.setNeedsRefresh(context, GcmIntentService.needsResync);
            } else {
                saved = true;
            }
        }
        return saved;
    }
    
    /**
     * Copies the stream to desFile in 1024-byte chunks. Errors are only logged, so a partial file
     * can remain, and the parse phase then rejects it.
     */
    private void saveStream(InputStream streamToWrite, File desFile) {
        OutputStream output = null;
        try {
            output = new FileOutputStream(desFile);
            byte[] bytes = new byte[1024];
            int c;
            // Stops when read returns -1 at end of stream, or 0.
            while ((c = streamToWrite.read(bytes)) > 0) {
                output.write(bytes, 0, c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) output.close();
                streamToWrite.close();
                } catch (IOException e) {
                        e.printStackTrace();
                }
        }
    }
    
    /**
     * params is ignored; the feed address comes from the constructor.
     */
    protected Boolean loadQuakes(String... params) {
        return fetchQuakes();
    }
    
    /**
     * Runs on the main thread. quakesDownloaded is set even when result is false, and the listener
     * receives the same value fetchQuakes returned.
     */
    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        AppSettings.quakesDownloaded = true;
        if (listener != null) listener.onResult(result);
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Set on the main thread before any background work starts.
        AppSettings.syncing = true;
        if (listener != null) {
            listener.onTaskStarted();
            }
    }
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.onTaskCancelled();
            }
        }
    
    @Override
    protected Boolean doInBackground(String... params) {
        return loadQuakes(params);
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }
}
