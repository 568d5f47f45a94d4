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
            this(server != null ? server.getHost() : null, listener);
        }

        GetIPTaskAsyncTask(String host, IPListener listener) {
            this.host = host;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            return host != null ? AtomManager.getIpAddress(host) : "";
        }

        @Override
        protected void onPostExecute(String ip) {
            if (listener != null) listener.onIP(ip);
        }
    }
}
