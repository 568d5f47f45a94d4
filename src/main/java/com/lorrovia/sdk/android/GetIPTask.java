/*
 * Wraps an AsyncTask that calls AtomManager.getIpAddress on a background thread and hands the
 * result to an IPListener on the main thread in onPostExecute. The Server constructor only takes
 * the server's host. The arguments given to execute are ignored, since the host is fixed at
 * construction.
 */
package com.lorrovia.sdk.android;

import android.os.AsyncTask;

import com.lorrovia.sdk.android.data.model.speedtest.Server;

/**
 * Resolves a server host to its IPv4 address off the main thread.
 */
class GetIPTask {

    interface IPListener {
        /**
         * Receives the address, or "" when the host could not be resolved.
         */
        void onIP(String ip);
    }

    static class GetIPTaskAsyncTask extends AsyncTask<String, String, String> {
        private final String host;
        private final IPListener listener;

        GetIPTaskAsyncTask(Server server, IPListener listener) {
            this(server.getHost(), listener);
        }

        GetIPTaskAsyncTask(String host, IPListener listener) {
            this.host = host;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            return AtomManager.getIpAddress(host);
        }

        @Override
        protected void onPostExecute(String ip) {
            listener.onIP(ip);
        }
    }
}
