// Stand-in for com.treebo.internetavailabilitychecker.InternetConnectivityListener (not served).
package com.treebo.internetavailabilitychecker;

public interface InternetConnectivityListener {
    void onInternetConnectivityChanged(boolean isConnected);
}
