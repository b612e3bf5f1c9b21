/*
 * Adds to BaseAuth a token from an outside provider, saved and restored with the base state.
 * doPushAuth writes the token under EXTERNAL_TOKEN and then lets the subclass add its own fields.
 * doPullAuth reads the token back, as null if absent, before calling doPull.
 */
package lt.cyvania.visitvilnius.auth;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExternalAuth extends BaseAuth {

    public static final String EXTERNAL_TOKEN= "external_token";
    public String externalToken;


    public ExternalAuth() {
        super();
    }

    public ExternalAuth(JSONObject jo) throws JSONException{
        super(jo);
    }

    @Override
    protected void doPushAuth(SharedPreferences.Editor editor){
        editor.putString(EXTERNAL_TOKEN, externalToken);
        doPush(editor);
    }

    /**
     * Receives the same editor right after the token has been put into it.
     */
    protected abstract void doPush(SharedPreferences.Editor editor);

    @Override
    protected void doPullAuth(SharedPreferences prefs){
        externalToken = prefs.getString(EXTERNAL_TOKEN, null);
        doPull(prefs);
    }

    protected abstract void doPull(SharedPreferences prefs);

}
