/*
 * Holds an e-mail login's profile. The JSON constructor reads names, phone, birth date and gender
 * from the server's answer. doPushAuth and doPullAuth store and restore those same five keys in
 * the auth store, next to BaseAuth's token and e-mail. The password stays in memory only and is
 * sent as a hex SHA-1 digest through getPasswordSha1.
 */
package lt.cyvania.visitvilnius.auth;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login with e-mail and password, with the user's profile. The password itself is not stored.
 */
public class NativeAuth extends BaseAuth {

    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String PHONE_NO = "phone_no";
    public static final String BIRTH_DATE = "birth_date";
    public static final String GENDER = "gender";

    public String firstName;
    public String lastName;
    /**
     * Neither doPushAuth nor doPullAuth touches this field, so after pullAuth it is null until the
     * user types again.
     */
    public String password;
    public String phoneNo;
    public String birthDate;
    /** 1 male, 2 female, 0 not given. */
    public int gender;

    public NativeAuth() {
    }

    public NativeAuth(JSONObject jo) throws JSONException {
        super(jo);
        firstName = jo.optString(FIRST_NAME, null);
        lastName = jo.optString(LAST_NAME, null);
        phoneNo = jo.optString(PHONE_NO, null);
        birthDate = jo.optString(BIRTH_DATE, null);
        // optInt gives 0 for a missing or non-numeric gender, which is the "not given" value.
        gender = jo.optInt(GENDER);
    }

    @Override
    protected void doPushAuth(SharedPreferences.Editor editor) {
        editor.putString(FIRST_NAME, firstName);
        editor.putString(LAST_NAME, lastName);
        editor.putString(PHONE_NO, phoneNo);
        editor.putString(BIRTH_DATE, birthDate);
        editor.putInt(GENDER, gender);
    }

    @Override
    protected void doPullAuth(SharedPreferences prefs) {
        firstName = prefs.getString(FIRST_NAME, null);
        lastName = prefs.getString(LAST_NAME, null);
        phoneNo = prefs.getString(PHONE_NO, null);
        birthDate = prefs.getString(BIRTH_DATE, null);
        // The default of 0 makes an empty store read as "not given".
        gender = prefs.getInt(GENDER, 0);
    }

    @Override
    public int getUserAuthType() {
        return 3;
    }

    @Override
    public String getUserInfoField() {
        return firstName + " " + lastName;
    }

    /**
     * The password as the server takes it: hex SHA-1 of its UTF-8 bytes. Null when no password
     * was typed, so a profile update keeps the old one.
     */
    public String getPasswordSha1() {
        if (TextUtils.isEmpty(password)) {
            return null;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest(password.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff makes the byte unsigned so %02x writes two digits: byte -1 becomes 255,
                // written "ff". The 20-byte SHA-1 digest gives 40 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so this path is not expected. It is
            // rethrown unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
