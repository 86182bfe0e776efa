/*
 * Robolectric tests that drive the login and submit screens against StubServer, which is started
 * once per class on the port in Util.base_url. The helpers build on each other: login fills and
 * clicks the login form, loggedIn waits for the resulting intent, and submit fills the record and
 * uses pick to feed two images of known size through a registered content stream. The network is
 * switched through the ConnectivityManager shadow, and the queue is checked with a fresh
 * SqlLiteDbHelper. StubServer's static tokens and records persist across tests, which is why
 * results are read from the end of records.
 */
package com.torlato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpServer;
import com.torlato.database.Bean;
import com.torlato.database.SqlLiteDbHelper;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow switches the default network off and on so the app's network check can be driven.
     */
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @BeforeClass
    public static void startServer() throws Exception {
        // The port comes from Util.base_url, so the app and the server agree (8765 there); start
        // reads stubs/users.csv as a relative path, so the working directory must contain stubs.
        StubServer.start(URI.create(Util.base_url).getPort());
    }

    // Volley answers on the main looper: idle it until the answer came, 5 s at most.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Returns without failing on timeout, so every caller asserts its condition again
        // afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns right after the click; the server's answer arrives later and must be awaited with
     * waitFor.
     */
    MainActivity login(String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.edt_userName.setText("demo@torlato.com");
        activity.edt_password.setText(password);
        activity.btn_login.performClick();
        return activity;
    }

    Intent loggedIn() throws InterruptedException {
        login("secret");
        // peek is used in the condition so the intent isn't consumed; getNextStartedActivity below
        // then takes it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The intent supplies the token extra; images of 3 and 4 bytes are picked so the server's
     * record can be checked as "3 bytes" and "4 bytes".
     */
    SubmitActivity submit(Intent intent) {
        SubmitActivity activity = Robolectric.buildActivity(SubmitActivity.class, intent).setup().get();
        activity.edt_company_name.setText("Acme");
        activity.edt_state.setText("Goa");
        activity.edt_name.setText("Ann");
        activity.edt_phone.setText("555");
        activity.edt_email.setText("ann@acme.com");
        pick(activity, activity.btn_image1, 3);
        pick(activity, activity.btn_image2, 4);
        activity.btn_submit.performClick();
        return activity;
    }

    void pick(SubmitActivity activity, Button button, int size) {
        Uri uri = Uri.parse("content://images/" + size);
        // Registers a stream of size zero bytes under the URI so encodeImage can later read it
        // through the content resolver.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[size]));
        button.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Feeds the URI back with RESULT_OK as if chosen in the picker; the request code carried
        // by the picker intent decides which slot onActivityResult fills.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    int queued() {
        // Opens a new helper on every call so each count reads the current table.
        return new SqlLiteDbHelper(app).open().dataCount();
    }

    @Test
    public void loginScreenShowsItsForm() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.edt_userName.isShown() && activity.edt_password.isShown() && activity.btn_login.isShown());
    }

    @Test
    public void loginStoresTokenAndOpensSubmit() throws Exception {
        Intent next = loggedIn();
        SharedPreferences prefs = app.getSharedPreferences(MainActivity.MyPREFERENCES, Context.MODE_PRIVATE);
        assertEquals(SubmitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs.getBoolean("isLogin", false));
        assertNotNull(next.getStringExtra("token"));
        assertEquals(prefs.getString("token", null), next.getStringExtra("token"));
    }

    @Test
    public void emptyFieldGetsErrorEmailFirstAndNothingIsSent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The empty form flags only the user name, because MainActivity stops at the first empty
        // field.
        activity.btn_login.performClick();
        assertNotNull(activity.edt_userName.getError());
        assertNull(activity.edt_password.getError());
        activity.edt_userName.setText("demo@torlato.com");
        activity.btn_login.performClick();
        assertNotNull(activity.edt_password.getError());
        // No dialog at all shows that no request was started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() throws Exception {
        login("wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(!app.getSharedPreferences(MainActivity.MyPREFERENCES, Context.MODE_PRIVATE).getBoolean("isLogin", false));
    }

    @Test
    public void answerThatIsNotJsonClosesDialogWithMessage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The status is taken from the path, so "/500" answers 500, and the body is always the
            // two bytes "OK", which are not JSON.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        server.start();
        String[] statuses = {"200", "500"};
        for (int i = 0; i < statuses.length; i++) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            new ParseController("http://localhost:" + server.getAddress().getPort() + "/" + statuses[i],
                    activity, Request.Method.POST, 0, true, new Hashtable<>());
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
            // One toast per request: the count is 1 after the 200 case and 2 after the 500 case.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.bad_response), ShadowToast.getTextOfLatestToast());
        }
        server.stop(0);
    }

    @Test
    public void noNetworkShowsMessageAndSendsNothing() {
        // Login checks connectivity before sending, so the toast is already there without waitFor.
        shadowOf(cm).setDefaultNetworkActive(false);
        login("secret");
        assertEquals(app.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedLoginOpensSubmitAtOnce() {
        // A stored isLogin flag alone is enough for MainActivity to open SubmitActivity and finish
        // itself.
        app.getSharedPreferences(MainActivity.MyPREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("isLogin", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SubmitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void submitSendsRecordWithImagesAndEmptiesQueue() throws Exception {
        submit(loggedIn());
        waitFor(() -> queued() == 0);
        assertEquals(0, queued());
        assertEquals(app.getString(R.string.record_sent), ShadowToast.getTextOfLatestToast());
        List<String> records = StubServer.records;
        // records is static and grows across tests, so only the last entry is checked, and only
        // its tail, because the entry starts with "record N:".
        assertTrue(records.get(records.size() - 1).endsWith(
                "company_name=Acme state=Goa name=Ann phone=555 email=ann@acme.com image1=3 bytes image2=4 bytes"));
    }

    @Test
    public void incompleteRecordIsNotQueued() {
        SubmitActivity activity = Robolectric.buildActivity(SubmitActivity.class).setup().get();
        activity.edt_company_name.setText("Acme");
        activity.btn_submit.performClick();
        assertNotNull(activity.edt_state.getError());
        assertNull(activity.edt_name.getError());
        activity.edt_state.setText("Goa");
        activity.edt_name.setText("Ann");
        activity.edt_phone.setText("555");
        activity.edt_email.setText("ann@acme.com");
        activity.btn_submit.performClick();
        assertEquals(app.getString(R.string.err_images), ShadowToast.getTextOfLatestToast());
        assertEquals(0, queued());
    }

    @Test
    public void offlineRecordStaysQueuedUntilNextOpen() throws Exception {
        Intent intent = loggedIn();
        shadowOf(cm).setDefaultNetworkActive(false);
        // The row is inserted before the network check fails, so it stays in the queue.
        submit(intent);
        assertEquals("Network is not available!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, queued());
        shadowOf(cm).setDefaultNetworkActive(true);
        // A fresh screen with the network back runs sendQueue from onCreate and drains the row.
        Robolectric.buildActivity(SubmitActivity.class, intent).setup();
        waitFor(() -> queued() == 0);
        assertEquals(0, queued());
    }

    @Test
    public void rejectedRecordShowsServerMessageAndStaysQueued() throws Exception {
        // The server never issued "expired", so it answers 401 and the record is not removed.
        submit(new Intent().putExtra("token", "expired"));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unknown token", ShadowToast.getTextOfLatestToast());
        assertEquals(1, queued());
    }

    @Test
    public void queueGivesOldestFirstAndRemovesById() {
        SqlLiteDbHelper db = new SqlLiteDbHelper(app).open();
        db.insertData("A", "s", "n", "p", "e", "i1", "i2");
        db.insertData("B", "s", "n", "p", "e", "i1", "i2");
        assertEquals(2, db.dataCount());
        // getDataBean yields one row at a time, the oldest, and copies it into Bean's static
        // fields.
        assertEquals(1, db.getDataBean().size());
        assertEquals("A", Bean.company_name);
        // Removal goes by Bean.id, so the next getDataBean gives B; once both are removed the list
        // is empty.
        db.removeFirstData(Bean.id);
        db.getDataBean();
        assertEquals("B", Bean.company_name);
        assertEquals(1, db.dataCount());
        db.removeFirstData(Bean.id);
        assertTrue(db.getDataBean().isEmpty());
    }
}
