/*
 * Wraps one Volley StringRequest in a constructor call: the constructor stores the target, casts
 * the activity to AsyncTaskCompleteListener, checks connectivity and sends. When isProgress is
 * set, a non-cancelable ProgressDialog is shown while the request runs and closed when the
 * response or error arrives. Bodies that parse as JSON on success go to the listener, and error
 * bodies with a message are shown as toasts. All instances share one static RequestQueue, created
 * lazily from the application context.
 */
package com.torlato;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one Volley request as soon as it is constructed. The response body is parsed as JSON and
 * handed to the activity's onComplete.
 */
public class ParseController {

    public String url;
    public Activity activity;
    public AsyncTaskCompleteListener listener;
    int viewid;
    int service_code;
    ProgressDialog pdialog;
    Map<String, String> params;
    boolean isProgress;
    static RequestQueue requestQueue;

    public ParseController(String url, Activity activity, int service_code, int viewid, boolean isProgress, Map<String, String> params) {
        this.isProgress = isProgress;
        this.url = url;
        this.activity = activity;
        this.params = params;
        // The cast throws ClassCastException if the activity does not implement
        // AsyncTaskCompleteListener, so only such activities can be passed.
        this.listener = (AsyncTaskCompleteListener) activity;
        this.service_code = service_code;
        this.viewid = viewid;
        // If no network is connected, nothing is sent and onComplete is never called.
        if (isNetworkAvailable(activity)) {
            getdatafromserver();
        } else {
            showToast("Network is not available!!!");
        }
    }

    public void getdatafromserver() {
        // pdialog stays null when isProgress is false, which is why each dismiss below is guarded
        // by the same flag.
        if (isProgress) {
            pdialog = new ProgressDialog(activity);
            pdialog.setCancelable(false);
            pdialog.show();
        }
        // service_code is used as the Volley method, for example Request.Method.POST from
        // MainActivity.
        StringRequest stringRequest = new StringRequest(service_code, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Throws JSONException when the body is not a JSON object, for example a JSON
                    // array or an HTML page; the listener is then skipped and a toast is shown
                    // instead.
                    JSONObject jsonObject = new JSONObject(response);
                    if (isProgress) {
                        // Closed before the callback, since onComplete may start another activity
                        // and finish this one.
                        pdialog.dismiss();
                    }
                    listener.onComplete(jsonObject, viewid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (isProgress) {
                        pdialog.dismiss();
                    }
                    showToast(activity.getString(R.string.bad_response));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // timeouts and connection failures come without a response
                if (error.networkResponse == null) {
                    if (isProgress) {
                        pdialog.dismiss();
                    }
                    // Returns without a toast or callback, so the caller's screen just stays as it
                    // was.
                    return;
                }
                try {
                    // The raw error body bytes are decoded as UTF-8 before parsing.
                    String responseBody = new String(error.networkResponse.data, "utf-8");
                    JSONObject jsonObject = new JSONObject(responseBody);
                    pdialog.dismiss();
                    // Error bodies are expected to look like {"error":{"message":...}}. If they do
                    // not, the JSONException handler closes the dialog and says so.
                    String err = jsonObject.getJSONObject("error").getString("message");
                    Toast.makeText(activity,err, Toast.LENGTH_LONG).show();
                    System.out.println("------- onErrorResponse jsonObject :-" + jsonObject.toString());
                } catch (JSONException e) {
                    System.out.println("------- onErrorResponse :-" + "JSONException");
                    if (isProgress) {
                        pdialog.dismiss();
                    }
                    showToast(activity.getString(R.string.bad_response));
                } catch (UnsupportedEncodingException e) {
                    System.out.println("------- onErrorResponse :-" + "UnsupportedEncodingException");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        // A 5000 ms timeout with 0 retries means a stalled request fails after about 5 seconds
        // with no second attempt; with no retries the backoff multiplier has no effect.
        int socketTimeout = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);

        // One queue serves every request, so its threads are started once.
        if (requestQueue == null) {
            // The application context is used so the shared queue does not hold the first activity
            // that created it.
            requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        requestQueue.add(stringRequest);
    }

    private void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true as soon as any network reports CONNECTED, and false when there is no
     * connectivity service, no network list, or no connected entry.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (NetworkInfo ni : netInfo) {
                    if (ni.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        }
        return false;
    }

}
