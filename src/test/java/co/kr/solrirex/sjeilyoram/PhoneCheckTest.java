package co.kr.solrirex.sjeilyoram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneCheckTest {
    @Before
    public void startService() throws Exception {
        // Each test gets a running service. Stop does nothing when a test has already stopped it.
        PhoneAuthService.start();
    }

    @After
    public void stopService() {
        PhoneAuthService.stop();
    }

    /** Starts the app with the given SIM number and returns files/v6database.db once the check has ended. */
    static JSONObject firstRun(String phone) throws Exception {
        // This is set before the activity starts, because the check runs during that first start.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number(phone);
        MainActivity activity = MainActivityTest.start(new Intent(), true);
        // Without this the record file is read before the check's reply is written.
        Phone.finishPhoneCheck();
        return new JSONObject(new String(Files.readAllBytes(activity.getFileStreamPath("v6database.db").toPath())));
    }

    static boolean isFirst() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("IsFirst", true);
    }

    @Test
    public void registeredPhoneIsRecordedWithItsMemberId() throws Exception {
        JSONObject record = firstRun("+821012345678");
        // "+821012345678" is stored as "01012345678" in both fields: the +82 prefix becomes a
        // leading 0.
        assertEquals("01012345678", record.getString("USE_PHONENUMBER"));
        assertEquals("01012345678", record.getString("USER_ETC10"));
        // The flag is the string "true", not a JSON boolean.
        assertEquals("true", record.getString("USE_AUTH"));
        assertEquals("M1001", record.getString("USE_PID"));
        assertFalse(isFirst());
    }

    @Test
    public void unregisteredPhoneIsNotAuthorised() throws Exception {
        JSONObject record = firstRun("01055554444");
        // An unknown number still writes the record, with "false" and an empty member id.
        assertEquals("false", record.getString("USE_AUTH"));
        assertEquals("", record.getString("USE_PID"));
    }

    @Test
    public void serviceNotAnsweringWritesTheEmptyRecord() throws Exception {
        PhoneAuthService.stop();
        JSONObject record = firstRun("+821012345678");
        // With no reply every field is empty, yet IsFirst is cleared so the next start asks
        // nothing.
        assertEquals("", record.getString("USE_PHONENUMBER"));
        assertEquals("", record.getString("USE_AUTH"));
        assertFalse(isFirst());
    }

    @Test
    public void laterStartAsksNothingAndKeepsTheRecord() throws Exception {
        JSONObject first = firstRun("+821012345678");
        // The second start has no service. An identical record shows it neither asked again nor
        // rewrote the file.
        PhoneAuthService.stop();
        assertEquals(first.toString(), firstRun("+821012345678").toString());
    }
}
