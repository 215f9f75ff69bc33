/*
 * Translates a key into display text from a JSON asset picked by the default locale:
 * "string-zh.json" for zh-CN, "string-en.json" for anything else. The parsed table and the locale
 * it was built for sit in static fields, and the file is reloaded only when nothing is cached or
 * the locale has changed.
 */
package com.ixritec.cashier.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStringUtil {
    private static String TAG = "GetStringUtil ->";
    /**
     * Shared by every call; it stays null until an asset parses.
     */
    private static JSONObject codes = null;
    private static String mLanguag = null;

    // Looks up args as a key in the language's asset file; returns args itself when no text is found
    public static String getString(Context context, String args) {
        Log.d(TAG, "getString, code = " + args);
        if (args.isEmpty()) {
            return "";
        }

        Locale locale = Locale.getDefault();
        // Language and country only, e.g. "zh-CN", so a script such as Hans does not change it.
        String nowLanguage = locale.getLanguage() + "-" + locale.getCountry();
        Log.d(TAG, "之前系统语言：" + mLanguag + ", 当前系统语言：" + nowLanguage);
        // Example: the cache was built for "zh-CN", the device switches to "en-US", and the next
        // call loads the English file.
        if (codes == null || !nowLanguage.equals(mLanguag)) {
            String content;
            if (nowLanguage.equals("zh-CN")) {
                content = getFileContentFromAsset(context, "string-zh.json");
            } else {
                content = getFileContentFromAsset(context, "string-en.json");
            }
            try {
                // An empty string from a failed read throws here too, so the old table stays in
                // place.
                codes = new JSONObject(content);
                // Set only after a good parse, so a failed load is tried again on the next call.
                mLanguag = nowLanguage;
            } catch (JSONException e) {
                Log.e(TAG, "json字符串转json对象失败");
                e.printStackTrace();
            }
        }
        if (codes != null) {
            try {
                // A missing key throws and is caught below, so the key itself is returned.
                String result = codes.getString(args);
                if (!result.isEmpty()) {
                    args = result;
                }
            } catch (JSONException e) {
                Log.e(TAG, "json解析失败");
                e.printStackTrace();
            }
        }
        return args;
    }

    private static String getFileContentFromAsset(Context context, String fileName) {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        StringBuilder sb = null;
        try {
            inputStream = context.getResources().getAssets().open(fileName);
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            sb = new StringBuilder();
            // readLine drops the line breaks, so the lines are joined with nothing between them.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e) {
            Log.d(TAG, "从assets读取文件失败");
            e.printStackTrace();
            // An empty result makes the caller's JSON parse fail rather than cache a blank table.
            return "";
        }
        return sb.toString();
    }
}
