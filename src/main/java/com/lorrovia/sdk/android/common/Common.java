/*
 * Static helpers used across the SDK: JSON and XStream conversion, file and asset reading, private
 * SharedPreferences storage, time-string arithmetic, request-parameter building for VPN
 * properties, and a staged internet check. The check first asks ConnectivityManager whether any
 * network is up, then tries a ping and up to three HTTP URLs, one after another. Each stage runs
 * on background threads and reports 1 or 0 to a main-looper Handler, which starts the next stage
 * or calls ConnectivityInterface. The only shared mutable state is the static device type, which
 * must be set through setDeviceType before getDeviceModelAndroid can report a TV model.
 */
package com.lorrovia.sdk.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lorrovia.core.models.DataCenter;
import com.lorrovia.core.models.IApiUrlModel;
import com.lorrovia.core.models.Protocol;
import com.lorrovia.sdk.android.VPNProperties;
import com.lorrovia.sdk.android.data.model.dynamicUrls.ApiUrls;
import com.lorrovia.sdk.android.data.model.speedtest.Server;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class Common {
// ------------------------------------------Member variables----------------------------------------

    public static final String LIB_NAME = "Xyz";
    public static final String CA_ATOM_LINUX = "[[INLINE]]-----BEGIN CERTIFICATE-----\nMIIE6DCCA9CgAwIBAgIJAMjXFoeo5uSlMA0GCSqGSIb3DQEBCwUAMIGoMQswCQYD\nVQQGEwJISzEQMA4GA1UECBMHQ2VudHJhbDELMAkGA1UEBxMCSEsxGDAWBgNVBAoT\nD1NlY3VyZS1TZXJ2ZXJDQTELMAkGA1UECxMCSVQxGDAWBgNVBAMTD1NlY3VyZS1T\nZXJ2ZXJDQTEYMBYGA1UEKRMPU2VjdXJlLVNlcnZlckNBMR8wHQYJKoZIhvcNAQkB\nFhBtYWlsQGhvc3QuZG9tYWluMB4XDTE2MDExNTE1MzQwOVoXDTI2MDExMjE1MzQw\nOVowgagxCzAJBgNVBAYTAkhLMRAwDgYDVQQIEwdDZW50cmFsMQswCQYDVQQHEwJI\nSzEYMBYGA1UEChMPU2VjdXJlLVNlcnZlckNBMQswCQYDVQQLEwJJVDEYMBYGA1UE\nAxMPU2VjdXJlLVNlcnZlckNBMRgwFgYDVQQpEw9TZWN1cmUtU2VydmVyQ0ExHzAd\nBgkqhkiG9w0BCQEWEG1haWxAaG9zdC5kb21haW4wggEiMA0GCSqGSIb3DQEBAQUA\nA4IBDwAwggEKAoIBAQDluufhyLlyvXzPUL16kAWAdivl1roQv3QHbuRshyKacf/1\nEr1JqEbtW3Mx9Fvr/u27qU2W8lQI6DaJhU2BfijPe/KHkib55mvHzIVvoexxya26\nnk79F2c+d9PnuuMdThWQO3El5a/i2AASnM7T7piIBT2WRZW2i8RbfJaTT7G7LP7O\npMKIV1qyBg/cWoO7cIWQW4jmzqrNryIkF0AzStLN1DxvnQZwgXBGv0CwuAkfQuNS\nLu0PQgPp0PhdukNZFllv5D29IhPr0Z+kwPtrAgPQo+lHlOBHBMUpDT4XChTPeAvM\naUSBsqmonAE8UUHEabWrqYN/kWNHCNkYXMkiVmK1AgMBAAGjggERMIIBDTAdBgNV\nHQ4EFgQU456ijsFrYnzHBShLAPpOUqQ+Z2cwgd0GA1UdIwSB1TCB0oAU456ijsFr\nYnzHBShLAPpOUqQ+Z2ehga6kgaswgagxCzAJBgNVBAYTAkhLMRAwDgYDVQQIEwdD\nZW50cmFsMQswCQYDVQQHEwJISzEYMBYGA1UEChMPU2VjdXJlLVNlcnZlckNBMQsw\nCQYDVQQLEwJJVDEYMBYGA1UEAxMPU2VjdXJlLVNlcnZlckNBMRgwFgYDVQQpEw9T\nZWN1cmUtU2VydmVyQ0ExHzAdBgkqhkiG9w0BCQEWEG1haWxAaG9zdC5kb21haW6C\nCQDI1xaHqObkpTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQCvga2H\nMwOtUxWH/inL2qk24KX2pxLg939JNhqoyNrUpbDHag5xPQYXUmUpKrNJZ0z+o/Zn\nNUPHydTSXE7Z7E45J0GDN5E7g4pakndKnDLSjp03NgGsCGW+cXnz6UBPM5FStFvG\ndDeModeSUyoS9fjk+mYROvmiy5EiVDP91sKGcPLR7Ym0M7zl2aaqV7bb98HmMoBO\nxpeZQinof67nKrCsgz/xjktWFgcmPl4/PQSsmqQD0fTtWxGuRX+FzwvF2OCMCAJg\np1RqJNlk2g50/kBIoJVPPCfjDFeDU5zGaWGSQ9+z1L6/z7VXdjUiHL0ouOcHwbiS\n4ZjTr9nMn6WdAHU2\n-----END CERTIFICATE-----";
    public static final String CA_ATOM_WINDOWS = "[[INLINE]]-----BEGIN CERTIFICATE-----\nMIIEoTCCA4mgAwIBAgIJANysBdFD6U2oMA0GCSqGSIb3DQEBBQUAMIGRMQswCQYD\nVQQGEwJISzELMAkGA1UECBMCSEsxETAPBgNVBAcTCEhvbmdLb25nMRAwDgYDVQQK\nEwdQdXJlVlBOMQswCQYDVQQLEwJJVDEQMA4GA1UEAxMHUHVyZVZQTjEQMA4GA1UE\nKRMHUHVyZVZQTjEfMB0GCSqGSIb3DQEJARYQbWFpbEBob3N0LmRvbWFpbjAeFw0x\nNDA0MTAwNzI5NDlaFw0yNDA0MDcwNzI5NDlaMIGRMQswCQYDVQQGEwJISzELMAkG\nA1UECBMCSEsxETAPBgNVBAcTCEhvbmdLb25nMRAwDgYDVQQKEwdQdXJlVlBOMQsw\nCQYDVQQLEwJJVDEQMA4GA1UEAxMHUHVyZVZQTjEQMA4GA1UEKRMHUHVyZVZQTjEf\nMB0GCSqGSIb3DQEJARYQbWFpbEBob3N0LmRvbWFpbjCCASIwDQYJKoZIhvcNAQEB\nBQADggEPADCCAQoCggEBAJYqtUkQTlf/pHcGXuuII8S3pfI0fwFbs7l/1RP3nX3n\nv1vyuvLi7h0jWsgJU0XM7LJywiRFJ8zsMLH7KZnIg7bscb50GY75WIq7C2NnWnnS\n7zzyCCm2XD/2xZPym2lVRytpnWJbpemSS6Hdz7xI3q2FmixuBa1t5FeKsXfeaGGg\n+ohwLvamnGHJYUYu3Nu0EWVzzy5wgT0c2C5jleGxl3kxRimD8FpnlAVdqyt0ib/f\nf9XanaotSopIHUZmpYjT+udRC2+harlNKvOXYgDRl1mpimCvlzEWpZAo8dyBCxWl\nxlBIT8OA8rimGi1XviknuOlWu2cGi13Ug8mCG0MjOQ0CAwEAAaOB+TCB9jAdBgNV\nHQ4EFgQUt+1vJ2X2ho12PUDhdo2CsSHYXbYwgcYGA1UdIwSBvjCBu4AUt+1vJ2X2\nho12PUDhdo2CsSHYXbahgZekgZQwgZExCzAJBgNVBAYTAkhLMQswCQYDVQQIEwJI\nSzERMA8GA1UEBxMISG9uZ0tvbmcxEDAOBgNVBAoTB1B1cmVWUE4xCzAJBgNVBAsT\nAklUMRAwDgYDVQQDEwdQdXJlVlBOMRAwDgYDVQQpEwdQdXJlVlBOMR8wHQYJKoZI\nhvcNAQkBFhBtYWlsQGhvc3QuZG9tYWluggkA3KwF0UPpTagwDAYDVR0TBAUwAwEB\n/zANBgkqhkiG9w0BAQUFAAOCAQEAAhLQQmkKWJdyGqgMSKOWXSKN2WXTDjIdb9bK\nQ8uHeq0LYCcPoRh8VYJg2X4UWR/KO9pKaG+iZJw4Jqz4GQJjjJLKHfsWwj790ay0\n7U5KT08qmxFaxZUYn663H9b0+Zud1spTsTJjVe1eoRk6IDbbB4OMUzN9zyWEn6er\nxi6llIAjQX1qtlBQasmTAbRtbSsCsZAxL2kXysULIdLrQP0iTgMQqqkv5zvpdEKN\n3ciKCd8OHEhHOlAwA0/DNy3dg3Et0F2hNMDJhqMpxXsbKtGJ/rzGXQF2geEVzLZA\no42I1wBOSZLTX1fO1gl3gAGS9aYg5o31rrpBKzQewitJgIuc+Q==\n-----END CERTIFICATE-----";
    /**
     * Prefix for every log line written by the connectivity handlers below.
     */
    private static final String INTERNET_TAG = "Internet check handleMessage() called with : ";
    /**
     * Stays null until setDeviceType is called; getDeviceModelAndroid reads it to decide between
     * phone and TV names.
     */
    private static String deviceType;
    public static final String DEVICE_TYPE_ANDROID = "android";
    public static final String API_URLS = "API_URLS";

    // ----------------------------------------Public Methods--------------------------------------------

    public static <E> E[] arrayListToArray(List<E> list) {
        if (list != null && list.size() >= 1) {
            E obj = list.get(0);
            try {
                E[] array = (E[]) Array.newInstance(
                        obj.getClass(), list.size());
                for (int i = 0; i < list.size(); i++) {
                    Array.set(array, i, list.get(i));
                }
                return array;
            } catch (Exception e) {
                return null;
            }

        }
        return null;
    }

    /**
     * Only a thrown exception signals "unreachable". A status outside 200–399 still returns
     * normally, and in that case only the log line is skipped. Just the connect timeout is set, so
     * reading the response code waits as long as the connection allows.
     */
    public static void checkUrlReachable(String urlString) throws Exception {
        HttpURLConnection urlc = null;
        try {
            // Connecting to URL
            URL url = new URL(urlString);
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestMethod("GET");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1000);
            urlc.connect();
            int statusCode = urlc.getResponseCode();
            if (statusCode >= 200 && statusCode <= 399) {
                Timber.d("Internet is Available");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The connection is released on both success and failure, because the finally block
            // runs after the rethrow too.
            if (urlc != null)
                urlc.disconnect();
        }
    }


    /**
     * Every line gets a trailing "\n", including the last, so "a\r\nb" becomes "a\nb\n". Closing
     * the reader also closes the caller's stream. Bytes are decoded with the platform default
     * charset.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }


    public static String getABI() {
        String abi;
        try {
            // SUPPORTED_ABIS is read only on API 21 and up and is rendered in Arrays.toString
            // form, for example "[arm64-v8a, armeabi-v7a]". Older devices report the single
            // CPU_ABI string.
            if (Build.VERSION.SDK_INT >= 21) {
                abi = Arrays.toString(Build.SUPPORTED_ABIS);
            } else {
                abi = Build.CPU_ABI;
            }
        } catch (Exception e) {
            // On failure the literal text "null" is returned, not a null reference.
            abi = "null";
        }

        return abi;
    }


    public static String getCurrentTime(Calendar calendar) {
        // Uses the same pattern that getTimesDifferenceInDouble and getTimesDifferenceInInteger
        // parse, so strings from here can be fed back to them. A new formatter is made per call
        // because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return sdf.format(calendar.getTime());
    }

    /**
     * Mirrors Arrays.toString but prints only each data center's id. Ids 3 and 7 give "[3, 7]", an
     * empty list gives "[]", and null gives the text "null".
     */
    public static String getDataCentersAsStringArray(List<DataCenter> dataCenters) {
        if (dataCenters == null)
            return "null";
        int iMax = dataCenters.size() - 1;
        if (iMax == -1)
            return "[]";
        StringBuilder b = new StringBuilder();
        b.append('[');
        // The loop has no exit condition of its own; it ends only at the return when i reaches
        // iMax, which is at least 0 here.
        for (int i = 0; ; i++) {
            b.append(dataCenters.get(i).getId());
            if (i == iMax)
                return b.append(']').toString();
            b.append(", ");
        }
    }


    public static String getDeviceModelAndroid() {
        // The comparison is exact and case-sensitive, so only "androidtv" passed to setDeviceType
        // selects a TV name. A null or any other value falls through to DEVICE_TYPE_ANDROID.
        if (getDeviceType() != null && getDeviceType().equals("androidtv")) {
            String model = Build.MODEL;
            boolean isAmazon = Build.MANUFACTURER.equalsIgnoreCase("amazon");
            // Any model name starting with "BRAVIA", case-insensitive
            boolean isSony = model.regionMatches(true, 0, "BRAVIA", 0, 6);
            // Amazon is checked first, so an Amazon device whose model starts with BRAVIA still
            // reports as fire stick. A model shorter than six characters never matches BRAVIA.
            if (isAmazon) {
                return "android_tv_fire_stick";
            } else if (isSony) {
                return "android_tv_sony";
            } else {
                return "android_tv";
            }
        }
        return DEVICE_TYPE_ANDROID;
    }

    public static String getDeviceType() {
        return deviceType;
    }

    @SuppressWarnings("deprecation")
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.getDisplayName().equalsIgnoreCase("tun0")) {
                    List<InetAddress> addrs = Collections.list(networkInterface.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress();
                            boolean isIPv4 = sAddr.indexOf(':') < 0;

                            if (useIPv4) {
                                if (isIPv4)
                                    return sAddr;
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                    return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // for now eat exceptions
        // An empty string means no matching address, and it is also the result when enumeration
        // throws, for example when getNetworkInterfaces returns null.
        return "";
    }

    /**
     * Serialization errors are logged and turned into null, so callers must handle null rather
     * than catch.
     */
    public static <T> String getJSON(Object objectForJson) {
        try {
            Gson gson = new Gson();
            return gson.toJson(objectForJson);
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }


    /**
     * Gives a JsonElement instead of text; getVpnPropertiesParam stores this tree directly as a
     * map value.
     */
    public static <T> JsonElement getJSONAsTree(Object objectTree) {
        try {
            Gson gson = new Gson();
            return gson.toJsonTree(objectTree);
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }

    public static String getJSONByXStream(Object objectForJson) {
        try {
            // Because of the Jettison driver, toXML emits JSON rather than XML. Any failure yields
            // null.
            XStream xstream = new XStream(new JettisonMappedXmlDriver());
            return xstream.toXML(objectForJson);
        } catch (Exception e) {
            e.getMessage();
            return null;

        }
    }

    /**
     * Malformed JSON or a type mismatch is logged and returned as null instead of being thrown.
     */
    public static <T> T getObjectFromGSON(String json, Class<T> model) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, model);
        } catch (Exception e) {
            Timber.d(e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getObjectFromXStream(String objectForConvert) {
        try {
            XStream xstream = new XStream(new JettisonMappedXmlDriver());
            return (T) xstream.fromXML(objectForConvert);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Matching is case-sensitive: "TCP" comes back unchanged, while "tcp" or any unknown value
     * gives "". A null argument throws NullPointerException from the string switch.
     */
    public static String getProtocolName(String protocol) {
        switch (protocol) {
            case "IKEV":
            case "TCP":
            case "UDP":
                return protocol;
            default:
                return "";
        }
    }

    /**
     * All preference helpers here use one private store named after the package name, so keys
     * written by saveData are read here. A missing key or any failure returns null.
     */
    public static String getSaveData(Context context, String key) {
        try {
            SharedPreferences appSharedPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return appSharedPrefs.getString(key, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the same store through the application context, so it sees what saveBoolean wrote. A
     * missing key gives false. Unlike getSaveData, failures are not caught.
     */
    public static boolean getSavedBoolean(Context context, String key) {
      final   SharedPreferences appSharedPrefs = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return appSharedPrefs.getBoolean(key, false);
    }

    /**
     * The caller owns the returned stream and must close it. A missing asset is logged and gives
     * null.
     */
    public static InputStream getStringFromAssetsFile(Context context, String fileName) {
        try {
            return context.getAssets().open(fileName);
        } catch (IOException e) {
            Timber.d(e);
            return null;
        }
    }

    /**
     * Any read failure returns "", which cannot be told apart from an empty file. Content carries
     * the trailing newline added by convertStreamToString.
     */
    public static String getStringFromFile(File directoryPath, String fileName) {
        try {
            File file = new File(directoryPath, fileName);
            FileInputStream is = new FileInputStream(file);
            String fileString = convertStreamToString(is);
            is.close();
            return fileString;
        } catch (Exception e) {
            Timber.d(e);
            return "";
        }
    }

    /**
     * Same as the directory-and-name overload, but takes one full path.
     */
    public static String getStringFromFile(String path) {
        try {
            File file = new File(path);
            FileInputStream is = new FileInputStream(file);
            String fileString = convertStreamToString(is);
            is.close();
            return fileString;
        } catch (Exception e) {
            Timber.d(e);
            return "";
        }
    }


    /**
     * Returns end minus start in seconds, rounded to two places. Stamps 1,234 ms apart give 1.234,
     * which rounds to 1.23. If the end is earlier the result is negative. An empty argument or an
     * unparsable string gives 0.0.
     */
    public static double getTimesDifferenceInDouble(String startTimeParam, String endTimePram) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        if (TextUtils.isEmpty(startTimeParam) || TextUtils.isEmpty(endTimePram)) {
            return 0.0;
        }

        try {
            double duration = 0;
            Date d2, d1;
            d1 = sdf.parse(startTimeParam);
            d2 = sdf.parse(endTimePram);
            long diff = d2.getTime() - d1.getTime();
            duration = diff / (double) (1000);
            return roundOffDoubleValue(duration);
        } catch (Exception e) {
            Timber.d(e);
            return 0.0;
        }
    }

    /**
     * Integer division truncates toward zero, so 1,999 ms gives 1 and -1,500 ms gives -1. Empty or
     * unparsable input gives 0.
     */
    public static int getTimesDifferenceInInteger(String startTimeParam, String endTimeParm) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        if (TextUtils.isEmpty(startTimeParam) || TextUtils.isEmpty(endTimeParm)) {
            return 0;
        }

        try {
            int duration = 0;
            Date d2, d1;

            d1 = sdf.parse(startTimeParam);
            d2 = sdf.parse(endTimeParm);

            long diff = d2.getTime() - d1.getTime();
            duration = (int) (diff / (1000));

            return duration;
        } catch (Exception e) {
            Timber.d(e);
            return 0;
        }
    }

    /**
     * Builds request parameters, mostly as strings. The "" + concatenation turns a null id or slug
     * into the text "null". A null argument returns an empty map. If a getter throws partway, the
     * map is returned with only the keys added so far.
     */
    public static HashMap<String, Object> getVpnPropertiesParam(VPNProperties vpnProperties) {
        HashMap<String, Object> params = new HashMap<>();
        try {
            if (vpnProperties != null) {
                // Only one location key set is sent, in this order of precedence: city (with its
                // country slug), then country, then channel.
                if (vpnProperties.getCity() != null) {
                    params.put("sCountrySlug", "" + vpnProperties.getCity().getCountry());
                    params.put("iCityId", "" + vpnProperties.getCity().getId());
                } else if (vpnProperties.getCountry() != null) {
                    params.put("sCountrySlug", "" + vpnProperties.getCountry().getCountry());
                } else if (vpnProperties.getChannel() != null) {
                    params.put("iChannelId", "" + vpnProperties.getChannel().getId());
                }

                // This is only the starting value. Each protocol that reports multiport overwrites
                // it with "1", and nothing sets it back to "0".
                params.put("iMultiPort", vpnProperties.isMultiPortEnabled() ? "1" : "0");

                if (vpnProperties.getProtocol() != null) {
                    params.put("sProtocolSlug1", vpnProperties.getProtocol().getProtocol());
                    setMultiPortSupportedProtocol(params, vpnProperties.getProtocol());
                }

                if (vpnProperties.getSecondaryProtocol() != null) {
                    params.put("sProtocolSlug2", vpnProperties.getSecondaryProtocol().getProtocol());
                    setMultiPortSupportedProtocol(params, vpnProperties.getSecondaryProtocol());
                }

                if (vpnProperties.getTertiaryProtocol() != null) {
                    params.put("sProtocolSlug3", "" + vpnProperties.getTertiaryProtocol().getProtocol());
                    setMultiPortSupportedProtocol(params, vpnProperties.getTertiaryProtocol());
                }

                // Data centers are sent only when optimization is on. Arrays.toString renders them
                // as "[a, b]".
                if (vpnProperties.isUseOptimization() && vpnProperties.getDataCenters() != null) {
                    params.put("sDataCenters", Arrays.toString(vpnProperties.getDataCenters()));
                }

                // Unlike the other values, the filter is stored as a JsonElement tree. It is
                // skipped when its NAS identifier is empty.
                if (vpnProperties.getServerFilter() != null && !vpnProperties.getServerFilter().getNasIdentifier().isEmpty()) {
                    params.put("sServerFilter", getJSONAsTree(vpnProperties.getServerFilter()));
                }

                // Sent on every call with non-null properties.
                params.put("iMcs", "1");

            }
        } catch (Exception e) {
            Timber.d(e);
        }

        return params;
    }

    /**
     * Runs a fallback chain: ping the public DNS, then the primary, secondary and tertiary URLs.
     * The first success reports true; only when all four fail is false reported. Each stage may
     * wait up to timeOutMs, so the worst case is about four timeouts plus polling slack. The
     * callback fires exactly once per call.
     */
    public static void internetConnectivityAvailable(
            final Context context,
            final int timeOutMs,
            IApiUrlModel apiUrlsModel,
            final ConnectivityInterface connectivityInterfaceCallBack
    ) {
        // The cast assumes the model is an ApiUrls; any other IApiUrlModel throws
        // ClassCastException here.
        ApiUrls apiUrls = (ApiUrls) apiUrlsModel;
        // Result of the tertiary URL check
        Handler tertiaryUrlHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Last stage, so failure here is the final "not browsing" verdict.
                if (msg.what != 1) {
                    Timber.d(INTERNET_TAG + " not connected");
                    connectivityInterfaceCallBack.isBrowsing(false);
                } else {
                    connectivityInterfaceCallBack.isBrowsing(true);
                    Timber.d(INTERNET_TAG + " connected");
                }
            }
        };

        // Result of the primary URL check
        Handler primaryUrlHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 1) {
                    Timber.d(INTERNET_TAG + " not connected");
                    // This Handler has no explicit Looper. It is created inside handleMessage,
                    // which runs on the main thread, so it binds to the main looper like the
                    // others.
                    isNetworkAvailable(apiUrls.getInternetAvailabilitySecondaryUrl(), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what != 1) {
                                isNetworkAvailable(apiUrls.getInternetAvailabilityTertiaryUrl(), tertiaryUrlHandler, timeOutMs);
                                Timber.d(INTERNET_TAG + " not connected");
                            } else {
                                connectivityInterfaceCallBack.isBrowsing(true);
                                Timber.d(INTERNET_TAG + " connected");
                            }
                        }
                    }, timeOutMs);
                } else {
                    connectivityInterfaceCallBack.isBrowsing(true);
                    Timber.d(INTERNET_TAG + " connected");
                }
            }
        };

        // Result of the public DNS ping
        Handler publicDnsHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 1) {
                    isNetworkAvailable(apiUrls.getInternetAvailabilityPrimaryUrl(), primaryUrlHandler, timeOutMs);
                    Timber.d(INTERNET_TAG + " not connected");
                } else {
                    connectivityInterfaceCallBack.isBrowsing(true);
                    Timber.d(INTERNET_TAG + " connected");
                }
            }
        };

        // With no active network the callback runs at once on the caller's thread. Every other
        // outcome is delivered on the main thread.
        if (!isConnected(context)) {

            connectivityInterfaceCallBack.isBrowsing(false);
        } else {
            isNetworkAvailableWithPing(apiUrls.getInternetAvailabilityPublicDns(), publicDnsHandler, timeOutMs);
        }
    }

    /**
     * A network that is still connecting counts as connected. A missing ConnectivityManager or no
     * active network gives false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Only the current thread's stack is scanned, so a call from a thread started by a test
     * returns false.
     */
    public static boolean isJUnitTest() {
        StackTraceElement[] list = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : list) {
            if (element.getClassName().startsWith("org.junit."))
                return true;
        }
        return false;
    }

    /**
     * The outer thread polls a flag set by an inner worker thread and sends 1 or 0 to the handler.
     * The message is always sent, even after an interrupt, because it sits in finally. The worker
     * is not stopped on timeout and may keep running.
     */
    static void isNetworkAvailable(final String url, final Handler handler, final int timeout) {
        new Thread() {
            // Volatile because the worker thread writes it while the polling thread reads it.
            private volatile boolean responded = false;

            @Override
            public void run() {
                // Thread for the URL check.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            checkUrlReachable(url);
                            responded = true;
                        } catch (Exception e) {
                            responded = false;
                        }

                    }
                }.start();

                // Polling runs in 100 ms steps, so the real wait rounds up. A timeout of 250
                // sleeps three times and gives up at 300 ms. A timeout of 0 skips the loop and
                // reports 0 at once unless the worker already finished.
                int timer = 0;
                try {
                    while (!responded && timer < timeout) {
                        Thread.sleep(100);

                        if (!responded)
                            timer = timer + 100;
                    }
                } catch (InterruptedException e) {

                } finally {
                    if (responded) {
                        handler.sendEmptyMessage(1); //success
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        }.start();
    }


    //Sends 1 to the handler if the ping succeeds within the timeout, otherwise 0
    static void isNetworkAvailableWithPing(final String url, final Handler handler, final int timeout) {
        new Thread() {
            private volatile boolean responded = false;

            @Override
            public void run() {

                // Thread for Ping.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // A non-null result from pingIp is the only success signal.
                            responded = pingIp(url) != null;
                        } catch (Exception e) {
                            Timber.d(e);
                            responded = false;
                        }

                    }
                }.start();

                int timer = 0;
                try {
                    while (!responded && timer < timeout) {
                        Thread.sleep(100);
                        if (!responded)
                            timer = timer + 100;
                    }
                } catch (InterruptedException e) {
                    Timber.d(e);
                } finally {
                    if (responded) {
                        handler.sendEmptyMessage(1); //success
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        }.start();
    }


    /**
     * Returns true whenever Gson reads the text into JSONObject without throwing. Null input
     * returns false without parsing.
     */
    public static boolean isValidJsonObject(String responseJosn) {
        if (responseJosn == null)
            return false;
        try {
            Gson gson = new Gson();
            gson.fromJson(responseJosn, JSONObject.class);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same as getJSON, but failures give "" instead of null.
     */
    public static String objectToString(Object objectParam) {
        try {
            Gson gson = new Gson();
            return gson.toJson(objectParam);
        } catch (Exception e) {
            Timber.d(e);
            return "";
        }


    }

    /**
     * Clears the configuration on the caller's Server object before serializing, so the change
     * stays on that object after the call. Other objects are serialized unchanged.
     */
    public static String objectToStringForServer(Object objectParam) {
        try {
            if (objectParam != null && objectParam instanceof Server) {
                ((Server) objectParam).setConfiguration(null);
            }
            Gson gson = new Gson();
            return gson.toJson(objectParam);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Blocks until the ping process exits; its output is never read. Exit code 0 maps to a
     * non-null message, any other code to null. The argument is joined into the command text as
     * given.
     */
    public static String pingIp(String url) throws Exception {
        String result = null;
        int exitCode;
        //Getting the runtime reference and running ping command
        Process process = Runtime.getRuntime().exec("/system/bin/ping -c 1 " + url);
        //Getting the ping command response
        exitCode = process.waitFor();
        process.destroy();


        if (exitCode == 0) {
            Timber.d("Ping is working");
            result = "Internet is working";
        } else {
            Timber.d("Ping is not working");
            result = null;
        }

        return result;
    }

    /**
     * Turns a comma list into "from-to" ranges. "80, 443-445" gives ["80-80", "443-445"]. Input
     * with no comma returns an empty list, even a single port like "80". "80," does work, because
     * split drops the trailing empty item and gives ["80-80"].
     */
    public static List<String> portManipulation(String ports) {
        List<String> portsList = new ArrayList<String>();
        if (ports != null && !ports.equals("") && ports.contains(",")) {
            String[] portArray = ports.split(",");
            for (String port : portArray) {
                if (port.contains("-")) {
                    portsList.add(port.trim());
                } else {
                    port = port.trim();
                    portsList.add(port + "-" + port);
                }
            }
        }

        return portsList;
    }


    /**
     * Logs at info level under the given tag. Unlike getJSON, serialization errors are not caught.
     */
    public static <T> void printJSON(String tag, Object object) {
        Gson gson = new Gson();
        String json = gson.toJson(object);
        Timber.tag(tag).i(json);
    }

    /**
     * BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly below that,
     * rounds to 2.67. NaN or infinity makes the constructor throw, and that gives 0.0.
     */
    public static double roundOffDoubleValue(double value) {
        try {
            BigDecimal bd = new BigDecimal(value);
            bd = bd.setScale(2, RoundingMode.HALF_UP);

            return bd.doubleValue();
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * apply() writes to disk asynchronously. The in-memory value is visible at once to
     * getSavedBoolean.
     */
    public static void saveBoolean(Context context, String key, boolean data) {
        SharedPreferences appSharedPrefs = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        appSharedPrefs.edit().putBoolean(key, data).apply();
    }

    /**
     * Same private store as getSaveData. apply() commits asynchronously, and failures are only
     * logged.
     */
    public static void saveData(Context context, String key, String data) {
        try {
            SharedPreferences appSharedPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            appSharedPrefs.edit().putString(key, data).apply();
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Shared static state. It must be set before getDeviceModelAndroid can return a TV model.
     */
    public static void setDeviceType(String deviceTypeParam) {
        deviceType = deviceTypeParam;
    }

    /**
     * Only ever raises iMultiPort to "1". A non-multiport protocol leaves the current value as it
     * is.
     */
    private static void setMultiPortSupportedProtocol(HashMap<String, Object> vpnPropertyParams, Protocol protocol) {
        try {
            if (protocol.isMultiport()) {
                vpnPropertyParams.put("iMultiPort", "1");
            }
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Sorts entries by ascending value. Collections.sort is stable, so ties keep the input map's
     * iteration order. {a=2.5, b=0.5} yields b then a. A null value throws out of the comparator,
     * and nothing here catches it.
     */
    public static HashMap<String, Float> sortHasMapByValue(HashMap<String, Float> passedMap) {
        List<Map.Entry<String, Float>> mapValues = new LinkedList<>(passedMap.entrySet());
        Comparator comparator = new Comparator<Map.Entry<String, Float>>() {

            @Override
            public int compare(Map.Entry<String, Float> o1, Map.Entry<String, Float> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        };
        Collections.sort(mapValues, comparator);

        // A LinkedHashMap keeps the sorted insertion order, even though callers see it through the
        // HashMap return type.
        LinkedHashMap<String, Float> sortedMap = new LinkedHashMap<>();

        for (Map.Entry<String, Float> entry : mapValues) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;

    }


    public static boolean validateIPv4Address(String ipAddress) {
        if (TextUtils.isEmpty(ipAddress))
            return false;
        String PATTERN = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
        return ipAddress.matches(PATTERN);
    }


    public static String getAppVersion(){
        // A fixed string, not read from package metadata.
        return "3.3.3";
    }

    /**
     * A constant; callers always get false.
     */
    public static boolean isDebugMode(){
        return false;
    }

    /**
     * Receives the final verdict of internetConnectivityAvailable, called once per check.
     */
    public interface ConnectivityInterface {
        void isBrowsing(boolean status);
    }

    /**
     * Serializes using the given declared type. Unlike the single-argument getJSON, errors
     * propagate to the caller.
     */
    public static <T> String getJSON(Object objectForJson, Class<T> type) {
        Gson gson = new Gson();
        return gson.toJson(objectForJson, type);
    }

}
