/*
 * Static helpers for the app's screens. There are non-cancellable alert dialogs that report the
 * user's choice through RetryCallBack, and readers and writers for the first-run flag and licence
 * string in the default SharedPreferences. Other helpers save a Bitmap as a PNG in a private app
 * directory, format dates, parse JSON with Gson and decode the payload of a JWT. The only shared
 * state is padConfigData, which the one-argument parseJsonData overwrites on every call.
 */
package com.dorlaro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.ReadableArray;
import com.dorlaro.models.PadConfigData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jose4j.base64url.internal.apache.commons.codec.binary.Base64;

public class Utility {


    /**
     * Set only by the one-argument parseJsonData, and null after malformed input.
     */
    private static PadConfigData padConfigData;


    /**
     * The dialog shows message. The positiveLabel and negativeLabel parameters are not used.
     */
    public static void alertForAction(String positiveLabel, String negativeLabel, String message, Context context, RetryCallBack retryCallback) {
        // Not cancellable, so the dialog closes only through a button. Each button dismisses it
        // first, then calls onRetry or onCancel.
        final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                alertDialog.dismiss();
                retryCallback.onRetry();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Deny", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                alertDialog.dismiss();
                retryCallback.onCancel();
            }
        });
        alertDialog.show();
    }

    /**
     * There are no buttons and Back cannot close it, so the 2000 ms timer is its only way to
     * close. new Handler() uses the calling thread's Looper, so this must run on a thread that has
     * one, such as the main thread.
     */
    public static void alertShowMessage(String message, Context context) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();

            }
        }, 2000);

    }

    /**
     * Gives true when the key has never been written, and also when reading throws.
     */
    public static boolean isFirstTime(Context context) {
        boolean isFirstTime = true;
        try {
            isFirstTime = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isFirstTime", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFirstTime;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void setFirstTime(Context context, boolean isFirstTime) {
        try {
            SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            preferenceEditor.putBoolean("isFirstTime", isFirstTime);
            preferenceEditor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes into the app-private directory "imageDir" as fileName plus ".png", replacing an
     * existing file of that name, e.g. "scan1" becomes "scan1.png" there. The path is returned in
     * every case, because exceptions are only printed.
     */
    public static String getFilePath(Bitmap bitmap, Context context, String fileName) {
        ContextWrapper cw = new ContextWrapper(context);
        // Private app directory "imageDir"
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, fileName + ".png");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mypath.getAbsolutePath();
    }

    /**
     * A new SimpleDateFormat is built on each call, because instances are not thread-safe and must
     * not be shared. For example, the pattern "dd/MM" formats the fifth of March as "05/03" in the
     * default time zone and locale.
     */
    public static String getFormateDate(Date date, String formate) {
        DateFormat dateFormat = new SimpleDateFormat(formate);
        return dateFormat.format(date);
    }

    /**
     * Zero-padded year-month-day in the device's default time zone.
     */
    public static String getCurrentDate() {

        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);

    }

    /**
     * positiveLabel labels the positive button and negativeLabel the negative one.
     */
    public static void showPopUp(String message, RetryCallBack onRetryCallBack, Context context, String negativeLabel, String positiveLabel) {
        // Uses the default dialog theme, unlike the alertForAction overloads. Each button
        // dismisses the dialog, then calls onRetry or onCancel.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setMessage(message);

        alertDialog.setCancelable(false);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                onRetryCallBack.onRetry();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                onRetryCallBack.onCancel();
            }
        });


        alertDialog.show();

    }


    /**
     * Saved under the key "Licence" and read back by getLiscence.
     */
    public static void setLiscence(Context context, String licence) {

        try {

            SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            preferenceEditor.putString("Licence", licence);
            preferenceEditor.apply();


        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Gives null when no licence has been saved. Unlike the setter, this is not wrapped in a try
     * block.
     */
    public static String getLiscence(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Licence", null);
    }

    /**
     * One-button dialog: message is the text and buttonLabel labels the button. Pressing the
     * button calls onCancel, not onRetry.
     */
    public static void alertForAction(String buttonLabel, String message, Context context, RetryCallBack retryCallback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                alertDialog.dismiss();
                retryCallback.onCancel();
            }
        });
        alertDialog.show();
    }


    /**
     * Matching is exact and case-sensitive, and the loop goes on after a hit. An empty set gives
     * false, and so does a null macAddress, because equals(null) is false.
     */
    public static boolean checkPadAddress(Set<String> padAddresses, String macAddress) {
        boolean found = false;
        for (String address : padAddresses) {
            if (address.equals(macAddress)) {
                found = true;
            }
        }
        return found;
    }

    /**
     * The result is also cached in the static field, where a later call replaces it. Malformed
     * JSON gives null.
     */
    public static PadConfigData parseJsonData(String jsonString) {
        // Date fields are parsed with millisecond precision and no time-zone part. Disabling HTML
        // escaping only matters when serialising.
        Gson gson = new GsonBuilder().disableHtmlEscaping()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                .create();
        try {
            padConfigData = gson.fromJson(jsonString, PadConfigData.class);
        } catch (JsonSyntaxException e) {
            padConfigData = null;
        }
        return padConfigData;
    }

    /**
     * Unlike the overload above, this caches nothing and lets JsonSyntaxException reach the
     * caller.
     */
    public static <T> T parseJsonData(String jsonString, Class<T> tClass) {
        Gson gson = new GsonBuilder().disableHtmlEscaping()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                .create();
        return gson.fromJson(jsonString, tClass);
    }


    /**
     * Collects the value under key from each map in the array, in array order.
     */
    private static List<String> getPadKey(ReadableArray list, String key) {

        List<String> keyList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            keyList.add(list.getMap(i).getString(key));
        }

        return keyList;

    }


    /**
     * Splits the token on dots, decodes the middle (payload) segment and maps its JSON to
     * UserData. Any exception, such as a token with fewer than three segments or a payload that
     * cannot be parsed, leaves the result null.
     */
    public static UserData getDecodeJWT(String JWTEncoded) {
        UserData userData = null;
        try {
            String[] split = JWTEncoded.split("\\.");

            String claim = split[1];
            String signature = split[2];
            // true selects the URL-safe Base64 alphabet that JWT segments use.
            Base64 base64 = new Base64(true);

            // Bytes are turned into a String with the platform default charset, which is UTF-8 on
            // Android.
            String claims = new String(base64.decode(claim));

            userData = JsonConverter.convertFromStringToObject(claims, UserData.class);

        } catch (Exception e) {
        }
        return userData;

    }

}
