/*
 * Collects a company record with two picked images, stores it in a local SQLite queue and sends
 * the queue to the server one record at a time. A submit click inserts the row, clears the form
 * and calls sendQueue. sendQueue loads the oldest row into Bean's static fields and posts it
 * through ParseController. onComplete deletes that row by Bean.id and calls sendQueue again, so
 * the chain stops when the queue is empty or a send does not complete. Opening the screen also
 * starts the chain, so rows left from an offline submit go out later.
 */
package com.torlato;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.torlato.database.Bean;
import com.torlato.database.SqlLiteDbHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class SubmitActivity extends AppCompatActivity implements AsyncTaskCompleteListener {

    EditText edt_company_name, edt_state, edt_name, edt_phone, edt_email;
    Button btn_image1, btn_image2, btn_submit;
    /**
     * Content URIs from the picker; both must be set before submit, and both are reset to null
     * after each insert.
     */
    Uri image1, image2;
    /**
     * Sent with every queued record; the preference fallback below defaults to "", so after
     * onCreate it is never null.
     */
    String token;
    Map<String, String> param;
    int post = Request.Method.POST;
    boolean isProgress = true;
    SqlLiteDbHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit);

        // After a login the token comes as an extra; when login was skipped it is in MyPrefs.
        token = getIntent().getStringExtra("token");
        if (token == null) {
            token = getSharedPreferences(MainActivity.MyPREFERENCES, Context.MODE_PRIVATE).getString("token", "");
        }

        edt_company_name = findViewById(R.id.edt_company_name);
        edt_state = findViewById(R.id.edt_state);
        edt_name = findViewById(R.id.edt_name);
        edt_phone = findViewById(R.id.edt_phone);
        edt_email = findViewById(R.id.edt_email);
        btn_image1 = findViewById(R.id.btn_image1);
        btn_image2 = findViewById(R.id.btn_image2);
        btn_submit = findViewById(R.id.btn_submit);
        btn_image1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage(1);
            }
        });
        btn_image2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage(2);
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDetailComplete(edt_company_name, edt_state, edt_name, edt_phone, edt_email)) {
                    // The text fields are checked first, so missing images are reported only once
                    // all five fields are filled.
                    if (image1 == null || image2 == null) {
                        Toast.makeText(SubmitActivity.this, R.string.err_images, Toast.LENGTH_LONG).show();
                    } else {
                        // The row is stored before any network call, so it survives an offline or
                        // failed send; images are kept as URI strings and are read only when the
                        // row is sent.
                        dbHelper.insertData(edt_company_name.getText().toString(), edt_state.getText().toString(),
                                edt_name.getText().toString(), edt_phone.getText().toString(),
                                edt_email.getText().toString(), image1.toString(), image2.toString());
                        for (EditText field : new EditText[]{edt_company_name, edt_state, edt_name, edt_phone, edt_email}) {
                            field.setText("");
                        }
                        image1 = image2 = null;
                        // Sends the oldest queued row, which is this one only if nothing older is
                        // still waiting.
                        sendQueue();
                    }
                }
            }
        });

        // Must be opened before the sendQueue call below; the click listener above uses it too,
        // but it can only fire after onCreate has returned.
        dbHelper = new SqlLiteDbHelper(this).open();
        // Records queued while offline are sent when the screen opens again.
        sendQueue();
    }

    /**
     * The request code tells onActivityResult which slot gets the chosen URI.
     */
    private void pickImage(int requestCode) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick keeps whatever URI the slot already held; any request code other than 1
        // fills image2.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1) {
                image1 = data.getData();
            } else {
                image2 = data.getData();
            }
        }
    }

    /**
     * Like MainActivity's check: only the first empty field gets an error.
     */
    private boolean isDetailComplete(EditText... fields) {
        // Fields are checked in argument order: with only the company name filled, state gets the
        // error while name, phone and email stay unmarked.
        for (EditText field : fields) {
            if (field.getText().length() == 0) {
                field.setError(getResources().getString(R.string.err_field));
                return false;
            }
        }
        return true;
    }

    // Sends the oldest queued record; onComplete removes it and sends the next.
    private void sendQueue() {
        // Nothing is sent on an empty queue, which is also how the chain started by onComplete
        // ends.
        if (dbHelper.dataCount() > 0) {
            // Fills Bean's static fields with the oldest row; onComplete later reads Bean.id, so
            // nothing may reload Bean between this send and its answer.
            dbHelper.getDataBean();
            // Hashtable throws on a null value, so every entry here must be non-null; encodeImage
            // gives "" rather than null for that reason.
            param = new Hashtable<String, String>();
            param.put("token", token);
            param.put("company_name", Bean.company_name);
            param.put("state", Bean.state);
            param.put("name", Bean.name);
            param.put("phone", Bean.phone);
            param.put("email", Bean.email);
            param.put("image1", encodeImage(Bean.image1));
            param.put("image2", encodeImage(Bean.image2));
            // The listener passed here is this activity, whose onComplete receives the answer.
            new ParseController(Util.submit_url, SubmitActivity.this, post, Bean.id, isProgress, param);
        }
    }

    // Base64 of the bytes behind a content URI; empty when it can't be read.
    private String encodeImage(String uri) {
        try {
            InputStream in = getContentResolver().openInputStream(Uri.parse(uri));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the stream in 8 KB chunks until read returns -1 at the end.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // NO_WRAP keeps the Base64 text on one line; a 3-byte image becomes 4 characters.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onComplete(JSONObject json, int viewid) {
        // Only this path removes a row, so a send that never completes leaves the record queued
        // for the next sendQueue call.
        dbHelper.removeFirstData(Bean.id);
        Toast.makeText(SubmitActivity.this, R.string.record_sent, Toast.LENGTH_SHORT).show();
        sendQueue();
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate.
        dbHelper.close();
        super.onDestroy();
    }
}
