/*
 * Decides whether the device is online by trying up to three connections in turn and reporting one
 * boolean. A caller constructs it with a TaskCallback and executes it; doInBackground runs
 * isOnline off the UI thread and onPostExecute hands the result to the callback. A probe is tried
 * only when the one before throws an IOException, so a false result from the HTTP probe ends the
 * check without the last socket attempt.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;

/**
 * Runs isOnline on a background thread and passes its result to callback.onResult on the UI
 * thread. It never calls onTaskStarted or onTaskCancelled.
 */
public class ConnectivityChecker extends AsyncTask<Void, Void, Boolean>
{
    private final TaskCallback<Boolean> callback;

    public ConnectivityChecker(TaskCallback<Boolean> callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        return isOnline();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        callback.onResult(result);
    }

    /**
     * Checks for internet connectivity by connecting to Google's public DNS, then Google's
     * generate_204 endpoint, then a fallback host.
     */
    public boolean isOnline()
    {
        try
        {
            // Use Google's DNS server (8.8.8.8)
            Socket socket = new Socket();

            InetSocketAddress socketAddress = new InetSocketAddress(AppSettings.connectivityHost, AppSettings.connectivityPort);

            // Connects with a 2000 ms timeout; a timeout or refusal throws and moves on to the
            // HTTP probe.
            socket.connect(socketAddress, 2000);
            socket.close();
            return true;
        }
        catch (IOException e1)
        {
            try
            {
                URL url = new URL("http://clients3.google.com/generate_204");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(2000);
                urlc.setReadTimeout(2000);
                urlc.connect();

                // getContentLength is -1 when the length is unknown, so a 204 with an empty or
                // unsized body counts as online, while a 200 reply returns false.
                return urlc.getResponseCode() == 204 &&
                        (urlc.getContentLength() == 0 || urlc.getContentLength() == -1);
            }
            catch (IOException e2)
            {
                try
                {
                    Socket socket = new Socket();
                    SocketAddress socketAddress = new InetSocketAddress("www.tracker-vendor.example", 80);

                    socket.connect(socketAddress, 5000); // 5s timeout
                    socket.close();
                    return true;
                }
                catch (IOException e)
                {
                    Log.e("Connect Error", "Error converting result " + e.toString());
                }
            }
            // Reached only when all three probes have thrown.
            return false;
        }

    }
}
