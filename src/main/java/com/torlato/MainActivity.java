/*
 * Shows a login form and, after a successful login, opens SubmitActivity with the returned token.
 * On creation it reads the isLogin flag from the MyPrefs preferences and goes straight to
 * SubmitActivity when it is set. A tap on the login button reads and clears both fields and
 * validates them with isDetailComplete. When a network is connected, it posts email and password
 * to Util.login_url through ParseController. ParseController calls back onComplete with the parsed
 * JSON, and onComplete stores the flag and token and starts the next screen.
 */
package com.torlato;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AsyncTaskCompleteListener {

    EditText edt_userName, edt_password;
    Button btn_login;
    Map<String, String> param;
    /**
     * Volley method codes; post is handed to ParseController as its service_code, which becomes
     * the HTTP method of the login request.
     */
    int post = Request.Method.POST, get = Request.Method.GET;
    int viewid;
    /**
     * Holds both the isLogin flag and the token, so onCreate and onComplete must use the same file
     * name.
     */
    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * True makes ParseController show a non-cancelable progress dialog while the login request
     * runs.
     */
    boolean isProgress = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // isLogin is set only in onComplete. Once it is stored as true, the login form is skipped
        // and SubmitActivity opens.
        boolean isLogin = sharedpreferences.getBoolean("isLogin", false);
        if (isLogin) {
            Intent i = new Intent(MainActivity.this, SubmitActivity.class);
            startActivity(i);
            // finish() only schedules the close, so the rest of onCreate still runs and wires up the form.
            // finish() keeps Back from coming back here.
            finish();
        }

        edt_userName = findViewById(R.id.edt_user_name);
        edt_password = findViewById(R.id.edt_password);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userName = edt_userName.getText().toString();
                String password = edt_password.getText().toString();
                edt_userName.setText("");
                edt_password.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Hides the keyboard so the error hint or toast that follows is not covered.
                imm.hideSoftInputFromWindow(btn_login.getWindowToken(), 0);
                // A blank field stops here with an inline error and sends nothing.
                if (isDetailComplete(userName, password)) {
                    // Checked here so an offline tap shows this screen's own message;
                    // ParseController checks again before sending.
                    if (ParseController.isNetworkAvailable(MainActivity.this)) {
                        param = new Hashtable<String, String>();
                        param.put("email", userName);
                        param.put("password", password);
                        new ParseController(Util.login_url, MainActivity.this, post, viewid, isProgress, param);
                    } else {
                        Toast.makeText(MainActivity.this, R.string.network_error_message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Reports true only when neither field is empty, checking the user name first so at most one
     * error shows per tap. For example, with both fields empty only the user name error is set. A
     * null argument is not treated as empty.
     */
    private boolean isDetailComplete(String userName, String password) {
        boolean is_complete = false;
        if ((userName != null) && (userName.length() == 0)) {
            edt_userName.setError(getResources().getString(R.string.err_user_name));
        } else if ((password != null) && (password.length() == 0)) {
            edt_password.setError(getResources().getString(R.string.err_password));
        } else {
            is_complete = true;
        }
        return is_complete;
    }

    @Override
    public void onComplete(JSONObject json, int viewid) {
        // the response carries the session token, so it is not printed
        System.out.println("------ response received");
        try {
            // Each get call throws JSONException when its key is missing. When that happens
            // nothing is stored, the login screen stays open and says so.
            String accessToken = json.getString("token");
            String isSuccess = json.getString("success");
            // All six user fields must be present for the login to go ahead, even those that are
            // not stored.
            JSONObject jsonUser = json.getJSONObject("user");
            String userId = jsonUser.getString("id");
            String userRole = jsonUser.getString("role");
            String phone = jsonUser.getString("phone");
            String updated_at = jsonUser.getString("updated_at");
            String email = jsonUser.getString("email");
            String name = jsonUser.getString("name");
            SharedPreferences.Editor editor = sharedpreferences.edit();
            // The flag is set only with a token, so the next launch skips login with one stored.
            if (accessToken.length() > 0) {
                editor.putBoolean("isLogin", true);
                editor.putString("token", accessToken);
                Intent i = new Intent(MainActivity.this, SubmitActivity.class);
                i.putExtra("token", accessToken);
                startActivity(i);
                finish();
            }
            // commit writes synchronously. With an empty token nothing was put, so nothing changes
            // and the form stays open.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.bad_response, Toast.LENGTH_LONG).show();
        }
    }
}
