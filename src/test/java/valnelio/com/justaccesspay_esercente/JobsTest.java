/*
 * Robolectric tests drive each screen on its own against JepServer on a local port, checking which
 * activity it starts and what it leaves in the JEP_E preferences. Before each test, setUp starts a
 * fresh server on a new free port and makes AsyncTask background work run at once on the calling
 * thread. The helpers start, touchTag and charge build a screen the way the app reaches it, then
 * advance the main looper so that posted results and delayed starts run. Screens pass data only
 * through preferences, so tests seed those keys directly instead of walking through earlier
 * screens.
 */
package valnelio.com.justaccesspay_esercente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** One test a job, through the activities as the app joins them, against stubs/JepServer.java. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The tests expect the server data to enable this ANDROID_ID with service BAR_CENTRALE.
     */
    static final String DEVICE = "a1b2c3d4e5f60718";

    /** Starts the stand-in server on a free port of 127.0.0.1 and points the SERVER setting at it. */
    static void startServer() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket is closed again so that JepServer
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // JepServer is in the default package, so it is loaded by name, and main is static, so the
        // target is null. The cast to Object passes the array as the single argument rather than
        // spreading it as varargs. main returns once the server has started.
        Class.forName("JepServer").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {String.valueOf(port), "stubs/jep.properties"});
        prefs().edit().putString("SERVER", "http://127.0.0.1:" + port).commit();
        // an AsyncTask's background work runs as soon as it is started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * These are the same file name and mode the activities use. Robolectric gives each test a
     * fresh application, so the file starts empty in every test.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("JEP_E", Context.MODE_PRIVATE);
    }

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    /**
     * getNextStartedActivity removes the oldest recorded start from the queue and gives null when
     * there is none, so each start can be read only once.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * This moves the paused main looper's clock forward and runs every message due within that
     * time, such as onPostExecute or a delayed activity start.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String start(String androidId) {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(3000);
        return next(main);
    }

    @Test
    public void startOpensPaymentForAnEnabledDeviceAndNotEnabledOtherwise() {
        assertEquals(PagamentoActivity.class.getName(), start(DEVICE));
        assertEquals(DEVICE, prefs().getString("DEVICEID", null));
        assertEquals("BAR_CENTRALE", prefs().getString("SERVIZIO", null));

        // This id has no device entry on the server, so the screen that reports a device as not
        // enabled opens.
        assertEquals(NoAuthActivity.class.getName(), start("0123456789abcdef"));

        // Nothing serves port 1, so the request fails, and a device that would otherwise be
        // enabled still ends on NoAuthActivity.
        prefs().edit().putString("SERVER", "http://127.0.0.1:1").commit();
        assertEquals(NoAuthActivity.class.getName(), start(DEVICE));
    }

    @Test
    public void notEnabledShowsDeviceIdAndOkCloses() {
        prefs().edit().putString("DEVICEID", DEVICE).commit();
        NoAuthActivity activity = Robolectric.buildActivity(NoAuthActivity.class).setup().get();

        assertEquals(DEVICE, ((TextView) activity.findViewById(R.id.noauth_txt1)).getText().toString());
        activity.findViewById(R.id.noauth_okButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paymentStoresAmountAndDescriptionAndOpensTagScreen() {
        PagamentoActivity activity = Robolectric.buildActivity(PagamentoActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.pagamento_importo)).setText("12.50");
        ((EditText) activity.findViewById(R.id.pagamento_descrizione)).setText("Pranzo");
        activity.findViewById(R.id.pagamento_okButton).performClick();

        assertEquals("12.50", prefs().getString("IMPORTO", null));
        assertEquals("Pranzo", prefs().getString("DESCRIZIONE", null));
        assertEquals(GettagActivity.class.getName(), next(activity));
    }

    /**
     * Turning on FEATURE_NFC gives GettagActivity an NFC adapter for the foreground dispatch it
     * enables on resume. setup runs through onResume before the tag intent arrives by newIntent.
     * idleFor(0) then runs the posted onPostExecute.
     */
    private static GettagActivity touchTag(byte... id) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<GettagActivity> controller = Robolectric.buildActivity(GettagActivity.class).setup();
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id));
        idleFor(0);
        return controller.get();
    }

    @Test
    public void knownTagStoresCustomerAndOpensPinScreen() {
        // The seven bytes become "04A1B2C3D4E5F6" and are sent as "04a1b2c3d4e5f6", the TAG
        // expected below.
        GettagActivity activity = touchTag((byte) 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6);

        assertEquals("04a1b2c3d4e5f6", prefs().getString("TAG", null));
        assertEquals("Mario", prefs().getString("NOME", null));
        assertEquals("Rossi", prefs().getString("COGNOME", null));
        assertEquals("50.00", prefs().getString("SALDO", null));
        assertEquals("1234", prefs().getString("PIN", null));
        assertEquals(InsertPinActivity.class.getName(), next(activity));
    }

    @Test
    public void unknownTagKeepsTheScreenWaiting() {
        // The bytes 0x01 and 0x02 become the id "0102", which the server answers with "tag":null.
        GettagActivity activity = touchTag((byte) 0x01, (byte) 0x02);

        assertEquals("Tag non riconosciuto", ((TextView) activity.findViewById(R.id.gettag_text1)).getText().toString());
        assertNull(next(activity));
        assertNull(prefs().getString("TAG", null));
    }

    /**
     * Seeds a customer whose PIN is 1234 and a charge of 12.50. It then types pin, taps OK and
     * gives the request and result 300 ms of looper time.
     */
    private static InsertPinActivity charge(String saldo, String pin) {
        prefs().edit().putString("TAG", "04a1b2c3d4e5f6").putString("NOME", "Mario").putString("COGNOME", "Rossi")
                .putString("SALDO", saldo).putString("PIN", "1234").putString("IMPORTO", "12.50")
                .putString("DESCRIZIONE", "Pranzo al bar").putString("SERVIZIO", "BAR_CENTRALE").commit();
        InsertPinActivity activity = Robolectric.buildActivity(InsertPinActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.insertPin_pin1)).setText(pin);
        activity.findViewById(R.id.insertPin_okButton).performClick();
        idleFor(300);
        return activity;
    }

    @Test
    public void chargeWithTheRightPinLowersTheBalanceOnTheServer() {
        InsertPinActivity activity = charge("50.00", "1234");
        // a second tap finds OK off, so the customer is charged once
        assertFalse(activity.findViewById(R.id.insertPin_okButton).isEnabled());
        // 50.00 minus 12.50 leaves 37.50. The second charge gives 25.00 only because JepServer
        // kept the lowered balance in memory and subtracted from it again.
        assertEquals("37.50", prefs().getString("SALDO", null));
        assertEquals("Pagamento effettuato", prefs().getString("RISP", null));
        assertEquals(EndActivity.class.getName(), next(activity));

        charge("37.50", "1234");
        assertEquals("25.00", prefs().getString("SALDO", null));
    }

    @Test
    public void chargeWithAWrongPinKeepsTheBalanceAndNoAnswerStillEnds() {
        // 0000 does not match the stored 1234, so the server answers "PIN errato" and leaves the
        // balance as it was.
        InsertPinActivity activity = charge("50.00", "0000");
        assertEquals("50.00", prefs().getString("SALDO", null));
        assertEquals("PIN errato", prefs().getString("RISP", null));
        assertEquals(EndActivity.class.getName(), next(activity));

        // With no server reachable there is no answer, yet the charge still moves on to
        // EndActivity.
        prefs().edit().putString("SERVER", "http://127.0.0.1:1").commit();
        assertEquals(EndActivity.class.getName(), next(charge("50.00", "1234")));
    }

    @Test
    public void chargeAboveTheBalanceAsksForNoPinAndGoesBackToPayment() {
        // The charge of 12.50 exceeds the balance of 5.00, so the PIN field is hidden and RISP is
        // never written.
        InsertPinActivity activity = charge("5.00", "");

        assertEquals("Saldo insufficiente", ((TextView) activity.findViewById(R.id.insertPin_text1)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.insertPin_pin1).getVisibility());
        assertEquals(PagamentoActivity.class.getName(), next(activity));
        assertNull(prefs().getString("RISP", null));
    }

    @Test
    public void resultShowsAnswerAndBalanceAndOkStartsTheNextPayment() {
        prefs().edit().putString("RISP", "Pagamento effettuato").putString("SALDO", "37.50").commit();
        EndActivity activity = Robolectric.buildActivity(EndActivity.class).setup().get();

        assertEquals("Pagamento effettuato", ((TextView) activity.findViewById(R.id.end_text1)).getText().toString());
        assertEquals("Saldo attuale: 37.50 euro", ((TextView) activity.findViewById(R.id.end_text2)).getText().toString());
        activity.findViewById(R.id.end_okButton).performClick();
        assertEquals(PagamentoActivity.class.getName(), next(activity));
    }
}
