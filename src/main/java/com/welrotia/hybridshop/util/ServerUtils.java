/*
 * Talks to the shop's backend. Each reporting method builds a map of form fields, most of them
 * holding deviceType "android" and the persistent device UUID. It hands the map to AQuery, which
 * sends it to a path under the server_url string resource and later invokes the anonymous
 * callback. The boolean methods return true before any response arrives, so callers learn nothing
 * about delivery from the result, and only initServer and registerDevice act on the response.
 * encrypt and decrypt share one AES scheme keyed through buildKey; initServer uses decrypt to read
 * its reply, and postForm is a separate synchronous POST that also follows an SSL redirect form
 * found in the response.
 */
package com.welrotia.hybridshop.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.welrotia.hybridshop.decoview.MainActivity;
import com.welrotia.hybridshop.decoview.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

public final class ServerUtils
{

    /**
     * Copies the UTF-8 bytes of keyText into a 32-byte array, cutting off or zero-filling, which
     * gives a 256-bit AES key. "hs#abc" fills bytes 0 to 5 and leaves 6 to 31 zero, while a
     * 40-byte text keeps only its first 32 bytes.
     */
    private static SecretKeySpec buildKey(String keyText) throws UnsupportedEncodingException
    {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 0);
        byte[] keyText_bytes = keyText.getBytes("UTF-8");
        System.arraycopy(keyText_bytes, 0, key, 0, keyText_bytes.length < key.length ? keyText_bytes.length : key.length);
        return new SecretKeySpec(key, "AES");
    }

    public static String encrypt(String Password, String PlainText)
    {
        // Unlike decrypt, which returns "" for these inputs, encrypt throws NullPointerException
        // for a null or empty password or text.
        if (Password == null || Password.length() == 0)
            throw new NullPointerException("Please give Password");
        if (PlainText == null || PlainText.length() == 0)
            throw new NullPointerException("Please give text");
        try
        {
            SecretKeySpec secret = buildKey(Password);
            byte[] clearText = PlainText.getBytes("UTF8");
            // encrypt and decrypt build the same fixed IV, so decrypt can reverse encrypt without
            // the IV being sent along; equal text and password therefore always produce equal
            // ciphertext.
            byte[] iv = new byte[16];
            Arrays.fill(iv, (byte) 0);
            IvParameterSpec ivps = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivps);
            // Base64.DEFAULT inserts line breaks into longer output and ends with a newline;
            // decrypt decodes with the same flag.
            String base64Cipher = Base64.encodeToString(cipher.doFinal(clearText), Base64.DEFAULT);

            Logger.logInfo("devuser", "Encrypted: " + PlainText + " -> " + base64Cipher);
            return base64Cipher;
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
        // Reached only after one of the caught crypto exceptions, so the caller gets "" rather
        // than an exception.
        return "";
    }

    public static String decrypt(String Password, String cipherText)
    {
        if (Password == null || Password.isEmpty())
        {
            return "";
        }
        else if (cipherText == null || cipherText.isEmpty())
        {
            return "";
        }

        try
        {
            SecretKeySpec secret = buildKey(Password);
            byte[] iv = new byte[16];
            Arrays.fill(iv, (byte) 0);
            IvParameterSpec ivps = new IvParameterSpec(iv);
            // Input that is not valid Base64 throws IllegalArgumentException here, which none of
            // the catch clauses below handle, so it reaches the caller.
            byte[] encode = Base64.decode(cipherText, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, ivps);
            byte[] decodedValue = cipher.doFinal(encode);
            // Decodes with the platform default charset, which is UTF-8 on Android and matches the
            // UTF-8 bytes encrypt takes.
            String decryptedValue = new String(decodedValue);

            Logger.logInfo("AES", "Decrypted: " + cipherText + " -> " + decryptedValue);
            return decryptedValue;
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /* Requests init info from the server and stores the decrypted result in MainActivity */
    public static boolean initServer(final Context context)
    {
        String serverUrl = context.getResources().getString(R.string.server_url);
        String fullUrl = serverUrl + "/hsinit";

        Map<String, String> info = new HashMap<String, String>();
        info.put("deviceType", "android");
        info.put("uuid", getDeviceUuid(context));
        info.put("model", Build.MODEL);
        // Current time as milliseconds since the epoch, sent as decimal text.
        info.put("date", (new Date().getTime()) + "");

        AQuery aq = new AQuery(context);
        aq.ajax(fullUrl, info, String.class, new AjaxCallback<String>()
        {

            @Override
            public void callback(String url, String data, AjaxStatus loadInfo)
            {
                try
                {
                    String appId = context.getResources().getString(R.string.app_id);
                    // The key is "hs#" followed by app_id, lowercased as a whole: an app_id of
                    // "Shop1" gives "hs#shop1".
                    String privateKey = String.format("hs#%s", appId).toLowerCase();
                    // The reply must be an encrypted JSON array whose first object becomes
                    // MainActivity.serverInfo. A null or undecryptable reply makes decrypt return
                    // "", the JSONArray parse then throws, and serverInfo is set to null.
                    MainActivity.serverInfo = new JSONArray(decrypt(privateKey, data)).getJSONObject(0);
                }
                catch (Exception e)
                {
                    MainActivity.serverInfo = null;
                }

                Logger.logInfo("ServerUtil_InitInfo", loadInfo.getCode() + ":" + loadInfo.getMessage() + "| Result data:" + MainActivity.serverInfo);
            }
        });

        // Returns before the callback runs, so serverInfo may still hold its earlier value when
        // the caller continues.
        return true;
    }

    public static boolean registerDevice(final Context context, final String regId)
    {
        Logger.logDebug("ServerUtils", "registering device (regId = " + regId + ")");

        String serverUrl = context.getResources().getString(R.string.server_url);
        String fullUrl = serverUrl + "/register";

        Map<String, String> info = new HashMap<String, String>();
        info.put("regId", regId);
        info.put("deviceType", "android");
        info.put("pn", "0");
        info.put("uuid", getDeviceUuid(context));
        info.put("model", Build.MODEL);

        AQuery aq = new AQuery(context);
        aq.ajax(fullUrl, info, String.class, new AjaxCallback<String>()
        {

            @Override
            public void callback(String url, String data, AjaxStatus loadInfo)
            {
                Logger.logInfo("ServerUtil_Register", loadInfo.getCode() + ":" + loadInfo.getMessage() + "| Result data:" + data);
                int status = loadInfo.getCode();
                // Only HTTP 200 stores regId under "push_key" in the PUSH_STATUS preferences; any
                // other code leaves the previously stored key in place.
                if (200 == status)
                {
                    SharedPreferences appPrefs = context.getSharedPreferences("PUSH_STATUS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = appPrefs.edit();
                    editor.putString("push_key", regId);
                    editor.commit();

                }
            }
        });

        return true;
    }

    public static boolean registerUser(final Context context, final String userId, String userPassword)
    {
        Logger.logDebug("ServerUtils", "registering user (user_id = " + userId + ")");

        String serverUrl = context.getResources().getString(R.string.server_url);
        String fullUrl = serverUrl + "/regUser";

        Map<String, String> info = new HashMap<String, String>();
        info.put("deviceType", "android");
        info.put("uuid", getDeviceUuid(context));
        info.put("userid", userId);
        info.put("userpass", userPassword);
        // sex, age and zipcode are always sent as empty strings.
        info.put("sex", "");
        info.put("age", "");
        info.put("zipcode", "");

        AQuery aq = new AQuery(context);
        aq.ajax(fullUrl, info, String.class, new AjaxCallback<String>()
        {

            @Override
            public void callback(String url, String data, AjaxStatus loadInfo)
            {
                Logger.logInfo("ServerUtil_RegisterUser", loadInfo.getCode() + ":" + loadInfo.getMessage() + "| Result data:" + data);
            }
        });

        return true;
    }

    /**
     * Sends the same request to /regUser as registerUser, but with userpass as an empty string.
     */
    public static boolean registerUserWithoutPassword(final Context context, final String userId)
    {
        Logger.logDebug("ServerUtils", "registering user (user_id = " + userId + ")");

        String serverUrl = context.getResources().getString(R.string.server_url);
        String fullUrl = serverUrl + "/regUser";

        Map<String, String> info = new HashMap<String, String>();
        info.put("deviceType", "android");
        info.put("uuid", getDeviceUuid(context));
        info.put("userid", userId);
        info.put("userpass", "");
        info.put("sex", "");
        info.put("age", "");
        info.put("zipcode", "");

        AQuery aq = new AQuery(context);
        aq.ajax(fullUrl, info, String.class, new AjaxCallback<String>()
        {

            @Override
            public void callback(String url, String data, AjaxStatus loadInfo)
            {
                Logger.logInfo("ServerUtil_RegisterUser", loadInfo.getCode() + ":" + loadInfo.getMessage() + "| Result data:" + data);
            }
        });

        return true;
    }

    //is_push: push , is_basketpush : basket push
    public static boolean logPayment(final Context context,
            final String orderNo,
            final String price,
            final String count,
            final String isPush,
            final String isBasketPush)
    {
        String serverUrl = context.getResources().getString(R.string.server_url);
        String fullUrl = serverUrl + "/payment";

        Map<String, String> info = new HashMap<String, String>();
        info.put("deviceType", "android");
        info.put("uuid", getDeviceUuid(context));
        info.put("model", Build.MODEL);
        // The order number travels in the "user" field.
        info.put("user", orderNo);
        info.put("price", price);
        info.put("count", count);
        // product and category are read from MainActivity's static fields at call time, so they
        // carry whatever was last assigned there.
        info.put("product", MainActivity.product);
        info.put("category", MainActivity.category);
        info.put("is_push", isPush);
        info.put("is_basketpush", isBasketPush);

        AQuery aq = new AQuery(context);
        aq.ajax(fullUrl, info, String.class, new AjaxCallback<String>()
        {
            @Override
            public void callback(String url, String data, AjaxStatus loadInfo)
            {
                Logger.logInfo("ServerUtil_LogPayment", loadInfo.getCode() + ":" + loadInfo.getMessage() + "| Result data:" + data);
            }
        });

        return true;
    }

    public static boolean logBasket(final Context context,
            final String orderNo,
            final String price,
            final String count,
            final String isPush,
            final String isBasketPush,
            final String basketType)
    {
        // Sends the same fields as logPayment, but to /basket and with basket_type added.
        String serverUrl = context.getResources().getString(R.string.server_url);
        String fullUrl = serverUrl + "/basket";

        Map<String, String> info = new HashMap<String, String>();
        info.put("deviceType", "android");
        info.put("uuid", getDeviceUuid(context));
        info.put("model", Build.MODEL);
        info.put("user", orderNo);
        info.put("price", price);
        info.put("count", count);
        info.put("product", MainActivity.product);
        info.put("category", MainActivity.category);
        info.put("is_push", isPush);
        info.put("is_basketpush", isBasketPush);
        info.put("basket_type", basketType);

        AQuery aq = new AQuery(context);
        aq.ajax(fullUrl, info, String.class, new AjaxCallback<String>()
        {
            @Override
            public void callback(String url, String data, AjaxStatus loadInfo)
            {
                Logger.logInfo("ServerUtil_LogBasket", loadInfo.getCode() + ":" + loadInfo.getMessage() + "| Result data:" + data);
            }
        });

        return true;
    }

    //is_push: push , is_basketpush : basket push
    public static boolean logVisit(final Context context,
            final String isPush,
            final String isBasketPush)
    {
        String serverUrl = context.getResources().getString(R.string.server_url);
        String fullUrl = serverUrl + "/visit";

        Map<String, String> info = new HashMap<String, String>();
        info.put("deviceType", "android");
        info.put("uuid", getDeviceUuid(context));
        info.put("model", Build.MODEL);
        // Both flags are passed on unchanged as strings.
        info.put("is_push", isPush);
        info.put("is_basketpush", isBasketPush);

        AQuery aq = new AQuery(context);
        aq.ajax(fullUrl, info, String.class, new AjaxCallback<String>()
        {
            @Override
            public void callback(String url, String data, AjaxStatus loadInfo)
            {
                Logger.logInfo("ServerUtil_LogVisit", loadInfo.getCode() + ":" + loadInfo.getMessage() + "| Result data:" + data);
            }
        });

        return true;
    }

    public static boolean sendAnalytics(final Context context,
            final String screenName)
    {

        // This url already contains all required info
        String fullUrl = screenName;
        // An empty map, so nothing is added to the request beyond screenName itself.
        Map<String, String> info = new HashMap<String, String>();

        AQuery aq = new AQuery(context);
        aq.ajax(fullUrl, info, String.class, new AjaxCallback<String>()
        {
            @Override
            public void callback(String url, String data, AjaxStatus loadInfo)
            {
                Logger.logInfo("ServerUtil_GoogleAnalytics", loadInfo.getCode() + ":" + loadInfo.getMessage() + "| Result data:" + data);
            }
        });

        return true;
    }

    public static void unregisterDevice(final Context context, final String regId)
    {
        Logger.logDebug("ServerUtils", "unregistering device (regId = " + regId + ")");

        String serverUrl = context.getResources().getString(R.string.server_url);
        String fullUrl = serverUrl + "/unregister";

        Map<String, String> info = new HashMap<String, String>();
        // Sends only regId and uuid, with no deviceType, and leaves the push_key stored by
        // registerDevice untouched.
        info.put("regId", regId);
        info.put("uuid", getDeviceUuid(context));

        AQuery aq = new AQuery(context);
        aq.ajax(fullUrl, info, String.class, new AjaxCallback<String>()
        {

            @Override
            public void callback(String url, String data, AjaxStatus loadInfo)
            {
                Logger.logInfo("ServerUtil_Unregister", loadInfo.getCode() + ":" + loadInfo.getMessage() + "| Result data:" + data);
            }
        });
    }

    /**
     * Uses the same steps and the same "HS_UUID"/"uuid" preference as
     * BroadcastHelper.DeviceUuid.getUuid, so both return one value per install once either has
     * stored it. The order is: stored string, then a name-based UUID of ANDROID_ID, then (when
     * ANDROID_ID equals the constant below) the device ID, then a random UUID.
     */
    public static String getDeviceUuid(Context appContext)
    {
        SharedPreferences sharedPref = appContext.getSharedPreferences("HS_UUID", Context.MODE_PRIVATE);
        String prefName = "uuid";

        UUID uuid = null;
        String uuidString = sharedPref.getString(prefName, null);
        if (uuidString != null)
        {
            uuid = UUID.fromString(uuidString);
        }
        else
        {
            final String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            try
            {
                if (!"9774d56d682e549c".equals(androidId))
                {
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                }
                else
                {
                    final String deviceId = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    // The random branch is the only one that would differ between calls;
                    // committing it below keeps it stable for as long as the preferences remain.
                    uuid = deviceId == null ? UUID.randomUUID() : UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                }
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }

            // commit writes to storage before returning, so the value is persisted when this
            // method returns.
            sharedPref.edit().putString(prefName, uuid.toString()).commit();
        }

        return uuid.toString();
    }

    public static String postForm(String url, String message) throws IOException
    {
        URL u = null;
        try
        {
            u = new URL(url);
        }
        catch (MalformedURLException e)
        {
            // A malformed URL surfaces as IllegalArgumentException rather than IOException.
            throw new IllegalArgumentException("invalid url: " + url);
        }

        // Encoded with the platform default charset. Fixed-length mode needs this byte count, not
        // the character count: "a=é" is 3 characters but 4 bytes in UTF-8.
        byte[] mes = message.getBytes();
        byte[] buffer = new byte[2048];
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) u.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(true);
            conn.setFixedLengthStreamingMode(mes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            OutputStream out = conn.getOutputStream();
            out.write(mes);
            out.close();

            // The body is read in full before the status check. HttpURLConnection throws from
            // getInputStream for statuses of 400 and above, so the check below catches other
            // non-200 codes such as 204.
            int resCode = conn.getResponseCode();
            InputStream in = conn.getInputStream();
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                received.write(buffer, 0, count);
            }
            in.close();

            if (resCode != 200)
            {
                throw new IOException("Post failed with error code " + resCode);
            }
        }
        finally
        {
            if (conn != null)
            {
                // Runs on success and on every exception path, so the connection is released
                // either way.
                conn.disconnect();
            }
        }

        String body = received.toString();
        // An SSL redirect form in the response is followed by posting its encoded string to the form's action
        if (body.contains("sslForm"))
        {
            String formUrl = "";
            String formMessage = "";

            // Takes the first double-quoted value after "action=": a body containing action="P"
            // gives P as formUrl.
            int begin = body.indexOf("action=");
            begin = body.indexOf("\"", begin) + 1;
            int end = body.indexOf("\"", begin);
            formUrl = body.substring(begin, end);

            begin = body.indexOf("sslEncodedString\" value=");
            // 24 is the length of the marker sslEncodedString" value=, so the quote search starts
            // just past it and the text between the next pair of quotes becomes the posted field
            // value.
            begin = body.indexOf("\"", begin + 24) + 1;
            end = body.indexOf("\"", begin);
            formMessage = "sslEncodedString=" + body.substring(begin, end);

            // An empty action value skips the follow-up post.
            if (formUrl != null && formMessage != null && !formUrl.isEmpty())
            {
                // The follow-up response is discarded, and any IOException from it propagates. The
                // method returns the first response's body, and recurses again if the follow-up
                // body also holds "sslForm".
                postForm(formUrl, formMessage);
            }
        }

        return body;
    }
}
