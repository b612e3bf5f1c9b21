/*
 * Builds Volley requests for the app's backend and adds them to a shared RequestQueue. Most calls
 * wrap their parameters with makeRequest into a JSON envelope holding the method name, the
 * parameters and the API key, and all of these go to the single API_URL. The two *Post order calls
 * instead send name-value pairs in a POST to a per-action URL. Each public call returns what the
 * queue's add gives back, or null when building the JSON fails. Parsing the reply is left to the
 * request class chosen per call. getMyPurchaseList first reads the user's locally stored order
 * packages through the content resolver and sends them along with the token.
 */
package lt.cyvania.visitvilnius.services;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.auth.AnonymousAuth;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.auth.ExternalAuth;
import lt.cyvania.visitvilnius.auth.NativeAuth;
import lt.cyvania.visitvilnius.model.ObjectGraph;
import lt.cyvania.visitvilnius.model.OrderGraph;
import lt.cyvania.visitvilnius.model.OrderPackages;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    /**
     * API version used in the request URL
     */
    public static final String API_VERSION = "v1";
    /**
     * Sent as the os_type value in registerUser.
     */
    private static final int OS_TYPE = 2;

    /**
     * Every JSON envelope request is sent to this base URL; the *Post order calls append an action
     * name to it, e.g. API_URL + "create-order".
     */
    private static final String API_URL = "https://api.citytour.example/" + API_VERSION + "/";

    /**
     * Added by makeRequest to the params of every JSON envelope, but not to the name-value pairs
     * of the *Post calls.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Every request built here is added to this queue, and cancelAll forwards to it, so cancelling
     * matches by tag or filter regardless of which code queued the request.
     */
    private final RequestQueue mQueue;
    /**
     * Used for device ids, for the content resolver in getOrders and as the Context handed to
     * every request object.
     */
    public Context mContext;


    public Api(Context context, RequestQueue queue) {
        mQueue = queue;
        mContext = context;
    }

    //LIST OF WEB ACTIONS
    private static final String WS_CREATE_USER = "create_user";
    /**
     * These action names go into the envelope's method field; only create-order and
     * update-order-status are also used as URL path suffixes.
     */
    private static final String WS_LOGIN_USER = "login-user";
    private static final String WS_UPDATE_USER = "update-user";
    private static final String WS_LOGIN_EXTERNAL_USER = "login-external-user";
    private static final String WS_LOGOUT_USER = "logout-user";
    private static final String WS_REMIND_PASSWORD = "reset-password";
    private static final String WS_GET_MY_PURCHASE_LIST = "get-my-purchase-list";
    private static final String WS_REGISTER_USER = "register-user";
    private static final String WS_GET_DATA_BUNDLE = "get-data-bundle";
    private static final String WS_CREATE_ORDER = "create-order";
    private static final String WS_UPDATE_ORDER_STATUS = "update-order-status";

    //LIST OF WEB ERROR STRINGS
    /* BAD REQUEST! */
    public static final String ERROR_BAD_PARAMS = "BAD_PARAMS";
    /* USER EXISTS */
    public static final String ERROR_USER_EXISTS = "USER_EXISTS";
    /* BAD TOKEN */
    public static final String ERROR_BAD_TOKEN = "BAD_TOKEN";
    /* TOKEN IS EMPTY */
    public static final String ERROR_TOKEN_IS_EMPTY = "TOKEN_IS_EMPTY";
    /* AUTHENTIFICATION FAILED */
    public static final String ERROR_AUTHENTIFICATION_FAILED = "AUTHENTIFICATION_FAILED";
    /* FIRST NAME */
    public static final String ERROR_BAD_FIRST_NAME = "BAD_FIRST_NAME";
    /* LAST NAME */
    public static final String ERROR_BAD_LAST_NAME = "BAD_LAST_NAME";
    /* EMAIL */
    public static final String ERROR_BAD_EMAIL = "BAD_EMAIL";
    /* PASSWORD */
    public static final String ERROR_BAD_PASSWORD = "BAD_PASSWORD";
    /* PHONE NO */
    public static final String ERROR_BAD_PHONE_NO = "BAD_PHONE_NO";
    /* AGE OF BIRTH */
    public static final String ERROR_BAD_AGE = "BAD_AGE";
    /* GENDER */
    public static final String ERROR_BAD_GENDER = "BAD_GENDER";
    /* DB ERROR */
    public static final String ERROR_DB_ERROR = "DB_ERROR";
    /* BAD REQUEST ID VALUE */
    public static final String BAD_REQUEST_ID = "BAD_REQUEST_ID";

    public void cancelAll(Object tag) {
        mQueue.cancelAll(tag);
    }

    public void cancelAll(RequestQueue.RequestFilter filter) {
        mQueue.cancelAll(filter);
    }

    public Request<?> getDataBundle(Response.Listener<ObjectGraph> listener,
            Response.ErrorListener errorListener) {

        // The bundle call has no parameters of its own, so the params object carries only the
        // api_key added by makeRequest.
        final JSONObject paramsToSend = makeRequest(WS_GET_DATA_BUNDLE, new JSONObject());

        Request<ObjectGraph> request = new ObjectGraphRequest(mContext, API_URL, paramsToSend, listener,
                errorListener);

        return mQueue.add(request);

    }

    /**
     * Sends the e-mail, the value of getPasswordSha1 instead of the raw password, and the device
     * id; the auth type of nativeAuth is passed on to AuthRequest together with the envelope.
     */
    public Request<?> loginUser(final NativeAuth nativeAuth, Response.Listener<BaseAuth> listener, Response.ErrorListener errorListener) {
        Request<?> request = null;

        try {
            JSONObject params = new JSONObject();
            params.put("email", nativeAuth.email);
            params.put("password", nativeAuth.getPasswordSha1());
            params.put("device_id", nativeAuth.getDeviceId(mContext));

            final JSONObject paramsToSend = makeRequest(WS_LOGIN_USER, params);

            AuthRequest loginUser = new AuthRequest(mContext, nativeAuth.getUserAuthType(),
                    API_URL, paramsToSend,
                    listener, errorListener);
            request = mQueue.add(loginUser);

        } catch (JSONException e) {
            // On this path nothing is queued, null is returned and neither listener is called; the
            // same holds for every envelope-building method here, so callers must handle a null
            // Request.
            AppLog.e(e);
        }

        return request;
    }

    /**
     * Sends the full profile and device id under the create_user action; updateUser sends the same
     * fields plus the token.
     */
    public Request<?> createUser(final NativeAuth nativeAuth, Response.Listener<BaseAuth> listener, Response.ErrorListener errorListener) {
        Request<?> request = null;

        try {
            JSONObject params = new JSONObject();
            params.put("first_name", nativeAuth.firstName);
            params.put("last_name", nativeAuth.lastName);
            params.put("email", nativeAuth.email);
            params.put("password", nativeAuth.getPasswordSha1());
            params.put("phone_no", nativeAuth.phoneNo);
            params.put("birth_date", nativeAuth.birthDate);
            params.put("gender", nativeAuth.gender);
            params.put("device_id", nativeAuth.getDeviceId(mContext));

            final JSONObject paramsToSend = makeRequest(WS_CREATE_USER, params);

            AuthRequest nativeAuthRequest = new AuthRequest(mContext, nativeAuth.getUserAuthType(),
                    API_URL, paramsToSend,
                    listener, errorListener);
            request = mQueue.add(nativeAuthRequest);

        } catch (JSONException e) {
            AppLog.e(e);
        }

        return request;
    }

    /**
     * Same field set as createUser with the session token from nativeAuth added.
     */
    public Request<?> updateUser(final NativeAuth nativeAuth, Response.Listener<BaseAuth> listener, Response.ErrorListener errorListener) {
        Request<?> request = null;

        try {
            JSONObject params = new JSONObject();
            params.put("first_name", nativeAuth.firstName);
            params.put("last_name", nativeAuth.lastName);
            params.put("email", nativeAuth.email);
            params.put("password", nativeAuth.getPasswordSha1());
            params.put("phone_no", nativeAuth.phoneNo);
            params.put("birth_date", nativeAuth.birthDate);
            params.put("gender", nativeAuth.gender);
            params.put("device_id", nativeAuth.getDeviceId(mContext));
            params.put("token", nativeAuth.token);

            final JSONObject paramsToSend = makeRequest(WS_UPDATE_USER, params);

            AuthRequest nativeAuthRequest = new AuthRequest(mContext, nativeAuth.getUserAuthType(),
                    API_URL, paramsToSend,
                    listener, errorListener);
            request = mQueue.add(nativeAuthRequest);

        } catch (JSONException e) {
            AppLog.e(e);
        }

        return request;
    }

    /**
     * Accepts any BaseAuth subtype: only its token and device id are sent, and its own auth type
     * is passed to AuthRequest.
     */
    public Request<?> logoutUser(BaseAuth baseAuth, Response.Listener<BaseAuth> listener, Response.ErrorListener errorListener) {
        Request<?> request = null;

        try {
            JSONObject params = new JSONObject();
            params.put("token", baseAuth.token);
            params.put("device_id", baseAuth.getDeviceId(mContext));

            final JSONObject paramsToSend = makeRequest(WS_LOGOUT_USER, params);

            AuthRequest logoutRequest = new AuthRequest(mContext, baseAuth.getUserAuthType(),
                    API_URL, paramsToSend,
                    listener, errorListener);
            request = mQueue.add(logoutRequest);

        } catch (JSONException e) {
            AppLog.e(e);
        }

        return request;
    }

    /**
     * Only the e-mail is sent, and the reply reaches the listener as the raw JSONObject from
     * JsonRequest rather than as a parsed model.
     */
    public Request<?> remindPassword(String email, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Request<?> request = null;

        try {
            JSONObject params = new JSONObject();
            params.put("email", email);

            final JSONObject paramsToSend = makeRequest(WS_REMIND_PASSWORD, params);

            JsonRequest remindRequest = new JsonRequest(mContext, API_URL, paramsToSend,
                    listener, errorListener);
            request = mQueue.add(remindRequest);

        } catch (JSONException e) {
            AppLog.e(e);
        }

        return request;
    }

    /**
     	Sends token, device id, e-mail and auth type
    */
    public Request<?> loginExternalUser(final ExternalAuth externalAuth, Response.Listener<ExternalAuth> listener, Response.ErrorListener errorListener) {
        Request<?> request = null;

        try {
            JSONObject params = new JSONObject();
            params.put("token", externalAuth.externalToken);
            params.put("device_id", externalAuth.getDeviceId(mContext));
            params.put("email", externalAuth.email);
            // The auth type is both sent to the server and handed to AuthExternalRequest, which
            // accepts only 1 and 2 when parsing the reply.
            params.put("auth_type", externalAuth.getUserAuthType());

            final JSONObject paramsToSend = makeRequest(WS_LOGIN_EXTERNAL_USER, params);

            AuthExternalRequest externalUser = new AuthExternalRequest(mContext, externalAuth.getUserAuthType(),
                    API_URL, paramsToSend,
                    listener, errorListener);
            request = mQueue.add(externalUser);

        } catch (JSONException e) {
            AppLog.e(e);
        }

        return request;
    }

    /*
     * Method: get-my-purchase-list
		JSONObject params
		params[‘token’] – sent token
		params[“orders”] - array of orders
		params[“orders”][‘id’] - order id
		params[“orders”][‘packages’] – array of packages
		params[“orders”][‘packages’][‘id’] – order package id
		params[“orders”][‘packages’][‘status’] -  order package status
		params[“orders”][‘packages’][‘activation_date’] – package activation time
     */
    public Request<?> getMyPurchaseList(BaseAuth baseAuth, boolean hideResponse,
            Response.Listener<OrderGraph> listener,
            Response.ErrorListener errorListener) {
        Request<?> request = null;

        try {
            JSONObject params = new JSONObject();
            params.put("token", baseAuth.token);
            // getOrders returns null when the user has no stored packages; in org.json, putting a
            // null value removes the key, so the orders field is then absent rather than an empty
            // array.
            params.put("orders", getOrders(baseAuth.email));

            final JSONObject paramsToSend = makeRequest(WS_GET_MY_PURCHASE_LIST, params);

            OrderGraphRequest purchaseListRequest = new OrderGraphRequest(mContext, API_URL, baseAuth.email,
                    hideResponse, paramsToSend, listener,
                    errorListener);
            request = mQueue.add(purchaseListRequest);

        } catch (JSONException e) {
            AppLog.e(e);
        }

        return request;
    }

    /**
     * Groups one user's locally stored order packages by order id and serialises them as [{id,
     * packages:[{id, status, activation_date}]}]. Returns null when the query yields no cursor,
     * when the cursor is empty, or when building the JSON fails.
     */
    private JSONArray getOrders(String email) {
        ContentResolver cr = mContext.getContentResolver();
        // The query always uses the English-language URI, whatever the app's locale.
        Uri uri = OrderPackages.languageUri("en");
        String where = "user_email = ?";
        // String.valueOf turns a null e-mail into the literal "null", so the selection argument
        // itself is never null.
        Cursor cursor = cr.query(uri, null, where, new String[]{String.valueOf(email)}, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                HashMap<Integer, ArrayList<OrderPackages>> orders = new HashMap<>();

                while (cursor.moveToNext()) {
                    OrderPackages pack = OrderPackages.newInstance(cursor);
                    // Order ids are narrowed to int for the map key. Example: rows (order 5,
                    // package 10), (order 5, package 11) and (order 7, package 12) give 5 -> [10,
                    // 11] and 7 -> [12].
                    if (orders.containsKey((int) pack.orderId)) {
                        orders.get((int) pack.orderId).add(pack);
                    } else {
                        ArrayList<OrderPackages> packList = new ArrayList<>();
                        packList.add(pack);
                        orders.put((int) pack.orderId, packList);
                    }
                }
                // The cursor is closed before serialising starts; the empty branch below closes it
                // as well.
                cursor.close();

                try {
                    JSONArray jArr = new JSONArray();

                    // HashMap key order decides the order of the output array, so orders need not
                    // appear in query order; packages inside one order keep cursor order.
                    Set<Integer> ordersIds = orders.keySet();
                    for (Integer orderId : ordersIds) {
                        JSONObject orderJson = new JSONObject();
                        JSONArray packagesJsonArr = new JSONArray();
                        ArrayList<OrderPackages> packages = orders.get(orderId);
                        for (OrderPackages ordPack : packages) {
                            JSONObject packJson = new JSONObject();
                            packJson.put("id", ordPack.id);
                            packJson.put("status", ordPack.packageStatus);
                            packJson.put("activation_date", ordPack.activationDate);
                            packagesJsonArr.put(packJson);
                        }
                        orderJson.put("id", orderId);
                        orderJson.put("packages", packagesJsonArr);
                        //Adding to list of orders
                        jArr.put(orderJson);
                    }

                    return jArr;
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppLog.e(e);
                }
            } else {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Wraps params into {method, params, id} and adds api_key to the caller's own params object
     * rather than to a copy. If a put fails, the error is logged and the partly filled envelope is
     * still returned.
     */
    public JSONObject makeRequest(String command, JSONObject params) {
        JSONObject request = new JSONObject();
        try {
            request.put("method", command);

            params.put("api_key", API_KEY); //put the key in every message
            request.put("params", params);
            // In org.json, putting a null value removes the key, so the sent envelope has no id
            // member at all.
            request.put("id", null);
        } catch (JSONException e) {
            AppLog.e(e);
        }
        return request;
    }


    /**
     * Starts off payment process
     */
    public Request<?> createNewOrderPost(long packageID, long requestID, int paymentType, BaseAuth baseAuth,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Request<?> request = null;

        String url = API_URL + WS_CREATE_ORDER;

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", baseAuth.token));
        params.add(new BasicNameValuePair("package_id", "" + packageID));
        params.add(new BasicNameValuePair("request_id", "" + requestID));
        params.add(new BasicNameValuePair("payment_type", "" + paymentType));

        JsonRequest postRequest = new JsonRequest(mContext, Request.Method.POST,
                url, params, listener, errorListener);
        request = mQueue.add(postRequest);

        return request;
    }

    /**
     * Reports whether the payment with the given request id was completed
     */
    public Request<?> updateOrderStatusPost(long requestID, boolean isCompleted, BaseAuth baseAuth,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Request<?> request = null;

        String url = API_URL + WS_UPDATE_ORDER_STATUS;

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", baseAuth.token));
        params.add(new BasicNameValuePair("request_id", "" + requestID));
        // The boolean becomes "1" for completed and "0" otherwise; updateOrderStatus sends the
        // same values as JSON numbers.
        params.add(new BasicNameValuePair("status", "" + (isCompleted ? 1 : 0)));

        JsonRequest postRequest = new JsonRequest(mContext, Request.Method.POST,
                url, params, listener, errorListener);
        request = mQueue.add(postRequest);

        return request;
    }

    /**
     * Starts off payment process
     */
    public Request<?> createNewOrder(long packageID, long requestID, int paymentType, BaseAuth baseAuth,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Request<?> request = null;

        try {
            JSONObject params = new JSONObject();
            params.put("token", baseAuth.token);
            // The ids stay numbers in the JSON here, unlike the string values of
            // createNewOrderPost.
            params.put("package_id", packageID);
            params.put("request_id", requestID);
            params.put("payment_type", paymentType);

            final JSONObject paramsToSend = makeRequest(WS_CREATE_ORDER, params);

            JsonRequest createOrderRequest = new JsonRequest(mContext, API_URL, paramsToSend,
                    listener, errorListener);
            request = mQueue.add(createOrderRequest);

        } catch (JSONException e) {
            AppLog.e(e);
        }

        return request;
    }

    /**
     * Reports whether the payment with the given request id was completed
     */
    public Request<?> updateOrderStatus(long requestID, boolean isCompleted, BaseAuth baseAuth,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Request<?> request = null;

        try {
            JSONObject params = new JSONObject();
            params.put("token", baseAuth.token);
            params.put("request_id", requestID);
            // 1 for a completed payment, 0 otherwise.
            params.put("status", (isCompleted ? 1 : 0));

            final JSONObject paramsToSend = makeRequest(WS_UPDATE_ORDER_STATUS, params);

            JsonRequest createOrderRequest = new JsonRequest(mContext, API_URL, paramsToSend,
                    listener, errorListener);
            request = mQueue.add(createOrderRequest);

        } catch (JSONException e) {
            AppLog.e(e);
        }

        return request;
    }


    /**
     * Registers the device for an anonymous user. Both preference flags are sent as 1 or 0,
     * os_type is the constant OS_TYPE, and the locale and push token are sent as given.
     */
    public Request<?> registerUser(AnonymousAuth anonymousAuth, String pushToken,
            boolean shouldReceiveNews, boolean shouldReceiveEvents, String locale,
            Response.Listener<BaseAuth> listener, Response.ErrorListener errorListener) {

        Request<?> request = null;

        try {
            JSONObject params = new JSONObject();
            params.put("device_id", anonymousAuth.getDeviceId(mContext));
            params.put("device_name", anonymousAuth.getDeviceName());
            params.put("push_token", pushToken);
            params.put("os_type", OS_TYPE);
            params.put("os_version", anonymousAuth.getOSVersion());
            params.put("receive_news", (shouldReceiveNews ? 1 : 0));
            params.put("receive_events", (shouldReceiveEvents ? 1 : 0));
            params.put("locale", locale);

            final JSONObject paramsToSend = makeRequest(WS_REGISTER_USER, params);

            AuthRequest authRequest = new AuthRequest(mContext, anonymousAuth.getUserAuthType(),
                    API_URL, paramsToSend,
                    listener, errorListener);

            request = mQueue.add(authRequest);

        } catch (JSONException e) {
            AppLog.e(e);
        }

        return request;
    }

}
