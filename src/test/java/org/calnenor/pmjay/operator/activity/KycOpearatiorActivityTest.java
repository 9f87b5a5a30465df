/*
 * Drives KycOpearatiorActivity and VerifyActivity under Robolectric against a StubServer that is
 * started fresh on port 443 for every test, so its sms map, kycRecords and metaTransactions start
 * empty each time. Each test opens the screen through open(), which waits for the bank names to
 * load, and then fills fields and clicks buttons through small helpers. ekyc() runs bankDetails(),
 * aadhaar(), the auth-type spinner and the consent box in that order before it presses the eKYC
 * button. The face and fingerprint paths also need plays() to register an RD capture app, and a
 * reply fed back through receiveResult. Outcomes are read from view errors and visibility, toasts,
 * started intents, shared preferences and what the server recorded.
 */
package org.calnenor.pmjay.operator.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.calnenor.pmjay.Await;
import org.calnenor.pmjay.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class KycOpearatiorActivityTest {
    /**
     * Capture reply fed back to the activity: a success Resp plus a Data element with text. The
     * server's faceauth and bioauth endpoints MIME-Base64-decode the pidData field and return the
     * resident's data only if it contains <PidData and a non-empty Data element, so stripping Data
     * turns this into a failed match.
     */
    private static final String PID = "<PidData><Resp errCode=\"0\" errInfo=\"Success\"/><Skey ci=\"20301231\">c2tleQ==</Skey>"
            + "<Hmac>aG1hYw==</Hmac><Data type=\"X\">ZGF0YQ==</Data></PidData>";
    /**
     * Tests read OTPs from its sms map or plant them there, and inspect the records it stored.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps data from leaking between tests; kycRecords.get(0) and the
        // cscid CSC100001 rely on starting from empty lists.
        server = StubServer.start(443);
    }

    @After
    public void tearDown() {
        // Stops with no delay so that the next test's setUp can bind port 443 again.
        server.stop();
    }

    private static KycOpearatiorActivity open() throws Exception {
        // The mobile extra is the operator's number; it comes back later as MobNo for
        // VerifyActivity and as the number the login OTP is sent to.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KycOpearatiorActivity.class)
                .putExtra("mobile", "9000000001").putExtra("cscid", "CSC1");
        KycOpearatiorActivity a = Robolectric.buildActivity(KycOpearatiorActivity.class, intent).setup().get();
        // Waiting for the bank adapter lets the bank-name request finish before a test types a
        // bank; the first test then expects two names.
        Await.until(() -> ((AutoCompleteTextView) a.findViewById(R.id.bankNameDd)).getAdapter() != null);
        return a;
    }

    private static TextView view(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Writes the four bank fields in screen order: bank name, IFSC, account number and its repeat.
     */
    private static void set(Activity a, String bank, String ifsc, String account, String again) {
        view(a, R.id.bankNameDd).setText(bank);
        view(a, R.id.bankIfscEt).setText(ifsc);
        view(a, R.id.bankAccNumEt).setText(account);
        view(a, R.id.reBankAccNumEt).setText(again);
    }

    private static void bankDetails(KycOpearatiorActivity a) throws Exception {
        AutoCompleteTextView bank = a.findViewById(R.id.bankNameDd), ifsc = a.findViewById(R.id.bankIfscEt);
        bank.setText("State Bank of India");
        // Calls the bank field's item-click listener as a pick of position 0, with no parent or
        // view, and then waits for the IFSC field to get its list of codes for that bank.
        bank.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Await.until(() -> ifsc.getAdapter() != null);
        // Position 1 of the IFSC list must be SBIN0005678, the code typed next, so the bank and
        // code that follow are ones the screen knows.
        assertEquals("SBIN0005678", ifsc.getAdapter().getItem(1));
        set(a, "State Bank of India", "SBIN0005678", "1234567890", "1234567890");
    }

    /** Types the number digit by digit and waits out the screen's one-second check. */
    private static void aadhaar(Activity a, String number) {
        EditText field = a.findViewById(R.id.editUdi);
        field.setText("");
        // Appending one character at a time runs the field's text-change handling once per key, as
        // typing would; the grouped result is checked as 2345 6789 0124.
        for (char digit : number.toCharArray()) field.append(String.valueOf(digit));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Bank details, Aadhaar, auth type and consent, then the eKYC button. */
    private static void ekyc(KycOpearatiorActivity a, String number, int authType) throws Exception {
        // authType is the ekyc_spinner position; the tests use 1 for mobile OTP, 2 for face and 3
        // for fingerprint.
        bankDetails(a);
        aadhaar(a, number);
        ((Spinner) a.findViewById(R.id.ekyc_spinner)).setSelection(authType);
        // Runs the main-looper tasks that the spinner selection queued before the consent box is
        // ticked.
        shadowOf(Looper.getMainLooper()).idle();
        view(a, R.id.termConditionCheckBox).performClick();
        a.findViewById(R.id.btnEKyc).performClick();
    }

    private static void detailsShown(Activity a) throws Exception {
        // Success on every auth path ends the same way: the submit section appears and the
        // authentication section is hidden.
        Await.until(() -> a.findViewById(R.id.llsubmitDetails).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.authenticationLayout).getVisibility());
    }

    private static void plays(String action) {
        // Registers in Robolectric's package manager an activity in.gov.uidai.rd.Capture that
        // answers the given action, so an implicit intent for that action resolves; the face and
        // fingerprint tests first run without it to reach the not-installed branches.
        ComponentName app = new ComponentName("in.gov.uidai.rd", "in.gov.uidai.rd.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // The default category is needed because implicit intents passed to startActivity only
        // match filters that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The Face RD app's part: it takes the PidOptions and hands back a PidData. */
    private static void faceCapture(KycOpearatiorActivity a) {
        // Takes the intent the activity started for capture, which also removes it from the
        // shadow's queue.
        Intent capture = shadowOf(a).getNextStartedActivity();
        assertTrue(capture.getStringExtra("request").contains("<Param name=\"txnId\""));
        // Answers as the capture app would, with PID under the response extra.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("response", PID));
    }

    @Test
    public void bankNamesLoadAndTheBankDetailsAreCheckedInOrder() throws Exception {
        KycOpearatiorActivity a = open();
        // Two entries, one for each bank that the server's bank/names call lists.
        assertEquals(2, ((AutoCompleteTextView) a.findViewById(R.id.bankNameDd)).getAdapter().getCount());
        // Each row holds bank, IFSC, account, repeated account, the id name of the field that
        // should carry the error, and the expected text. Rows add one field at a time, so each row
        // checks that the first empty or bad field is reported; for example, row three has a known
        // bank and an empty IFSC, so bankIfscEt gets "Please enter IFSC code".
        String[][] steps = {
                {"", "", "", "", "bankNameDd", "Please enter bank name"},
                {"No Such Bank", "", "", "", "bankNameDd", "Please enter valid bank name"},
                {"State Bank of India", "", "", "", "bankIfscEt", "Please enter IFSC code"},
                {"State Bank of India", "XXXX0000000", "", "", "bankIfscEt", "Please enter valid IFSC code"},
                {"State Bank of India", "SBIN0001234", "", "", "bankAccNumEt", "Please enter account number"},
                {"State Bank of India", "SBIN0001234", "12345", "", "reBankAccNumEt", "Please enter account number"},
                {"State Bank of India", "SBIN0001234", "12345", "12346", "reBankAccNumEt", "Please enter correct account number"}};
        bankDetails(a);
        for (String[] step : steps) {
            set(a, step[0], step[1], step[2], step[3]);
            // Clears old errors first so an error left by an earlier click cannot satisfy this
            // row's assertion.
            for (int id : new int[]{R.id.bankNameDd, R.id.bankIfscEt, R.id.bankAccNumEt, R.id.reBankAccNumEt}) view(a, id).setError(null);
            a.findViewById(R.id.btnsubmitEkyc).performClick();
            // getIdentifier turns the id name in step[4] into its R.id value.
            TextView field = view(a, a.getResources().getIdentifier(step[4], "id", a.getPackageName()));
            assertEquals(step[5], String.valueOf(field.getError()));
            if (step[5].contains("valid")) assertEquals("", field.getText().toString()); // an unknown bank or IFSC is cleared
        }
    }

    @Test
    public void aadhaarIsGroupedAndVerhoeffChecked() throws Exception {
        KycOpearatiorActivity a = open();
        // 234567890124 and 234567890123 differ only in the last digit, the check digit; the first
        // is accepted with no error, the second gets the Aadhaar error.
        aadhaar(a, "234567890124");
        assertEquals("2345 6789 0124", view(a, R.id.editUdi).getText().toString());
        assertNull(view(a, R.id.editUdi).getError());
        aadhaar(a, "234567890123");
        assertEquals("Please Enter Valid Aadhaar", String.valueOf(view(a, R.id.editUdi).getError()));
    }

    @Test
    public void mobileOtpEkycWithCountdownResendAndAWrongOtp() throws Exception {
        KycOpearatiorActivity a = open();
        ekyc(a, "234567890124", 1);
        Await.until(() -> a.findViewById(R.id.etotp).getVisibility() == View.VISIBLE && view(a, R.id.timertv).getText().length() > 0);
        // The server masks the mobile as XXXXXX plus the number from index 6 on, so 9876543210
        // shows as XXXXXX3210 in the timer text.
        assertTrue(view(a, R.id.timertv).getText().toString().contains("XXXXXX3210"));
        String first = server.sms.get("9876543210");
        // Moves the main-looper clock on by 181 seconds, after which the resend button must be
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertEquals(View.VISIBLE, a.findViewById(R.id.resendOtpBtn).getVisibility());
        a.findViewById(R.id.resendOtpBtn).performClick();
        // Resending stores a new random OTP under the same number; waiting until it differs from
        // the first shows that the resend reached the server.
        Await.until(() -> !first.equals(server.sms.get("9876543210")));
        String otp = server.sms.get("9876543210");

        // Picks an OTP that cannot equal the real one: 111111 when the real OTP is 000000,
        // otherwise 000000.
        view(a, R.id.etotp).setText(otp.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.btnEKyc).performClick();
        Await.until(() -> "Entered Invalid OTP.".equals(ShadowToast.getTextOfLatestToast()));
        // The rejected OTP is cleared from the field before the right one is typed.
        assertEquals("", view(a, R.id.etotp).getText().toString());
        view(a, R.id.etotp).setText(otp);
        a.findViewById(R.id.btnEKyc).performClick();
        detailsShown(a);
    }

    @Test
    public void faceEkycAsksToInstallTheRdAppOrSendsItsReply() throws Exception {
        KycOpearatiorActivity a = open();
        ekyc(a, "234567890124", 2);
        // No activity answers the face capture action yet, so the click shows a dialog whose
        // message starts with "FaceRD App is not installed".
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("FaceRD App is not installed"));
        plays("in.gov.uidai.rdservice.face.CAPTURE");
        a.findViewById(R.id.btnEKyc).performClick();
        faceCapture(a);
        detailsShown(a);
    }

    @Test
    public void fingerprintEkycNeedsADeviceAndTheRdService() throws Exception {
        KycOpearatiorActivity a = open();
        ekyc(a, "234567890124", 3);
        // With no USB device attached, noDeviceLbl is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.noDeviceLbl).getVisibility());
        UsbManager usb = (UsbManager) a.getSystemService(Context.USB_SERVICE);
        // Creates a UsbDevice without its constructor, sets its name by reflection and registers
        // it with the shadow UsbManager as attached, so the activity finds a device.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        a.findViewById(R.id.btnEKyc).performClick();
        assertEquals(a.getString(R.string.checkRdService), ShadowToast.getTextOfLatestToast());
        plays("in.gov.uidai.rdservice.fp.CAPTURE");
        a.findViewById(R.id.btnEKyc).performClick();
        Intent capture = shadowOf(a).getNextStartedActivity();
        // For fingerprint, the options travel in PID_OPTIONS and must ask for one finger.
        assertTrue(capture.getStringExtra("PID_OPTIONS").contains("fCount=\"1\""));
        // Without the Data element the server's bioauth check fails and answers status false with
        // authErrCode 300, which gives the mismatch toast; the full PID then succeeds.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("PID_DATA", PID.replaceAll("<Data.*</Data>", "")));
        Await.until(() -> "Biometric data did not match.".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("PID_DATA", PID));
        detailsShown(a);
    }

    @Test
    public void submitStoresTheRecordAndOpensTheLoginOtpOrShowsAFailure() throws Exception {
        KycOpearatiorActivity a = open();
        // Registered before ekyc, so the face click goes straight to capture; the same
        // registration serves activity b later in this test.
        plays("in.gov.uidai.rdservice.face.CAPTURE");
        ekyc(a, "234567890124", 2);
        faceCapture(a);
        detailsShown(a);
        a.findViewById(R.id.btnsubmitEkyc).performClick();
        Await.until(() -> shadowOf(a).peekNextStartedActivity() != null && !server.metaTransactions.isEmpty());
        Intent verify = shadowOf(a).getNextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("9000000001", verify.getStringExtra("MobNo"));
        assertTrue(server.kycRecords.get(0).contains("\"accountNumber\":\"1234567890\""));
        // The server returns cscid as CSC followed by 100000 plus the count of stored records, so
        // this first record gives CSC100001, which the activity saves under OPeratorCscId in the
        // PMJAY preferences.
        assertEquals("CSC100001", a.getSharedPreferences("PMJAY", 0).getString("OPeratorCscId", ""));
        // The server only puts a number into sms when it sends an OTP, so this shows a login OTP
        // went to the operator's mobile.
        assertNotNull(server.sms.get("9000000001"));

        KycOpearatiorActivity b = open(); // this resident's record has no district
        ekyc(b, "345678901238", 2);
        faceCapture(b);
        detailsShown(b);
        b.findViewById(R.id.btnsubmitEkyc).performClick();
        // updatekyc answers FAILURE when aadhaar_districtname is empty, and the screen reports
        // that with this toast.
        Await.until(() -> "Update Api failed Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aBirthYearAloneIsSubmittedAsTheYear() throws Exception {
        KycOpearatiorActivity a = open(); // this resident's record gives only the year of birth
        plays("in.gov.uidai.rdservice.face.CAPTURE");
        ekyc(a, "456789012341", 2);
        faceCapture(a);
        detailsShown(a);
        a.findViewById(R.id.btnsubmitEkyc).performClick();
        Await.until(() -> !server.kycRecords.isEmpty());
        // Day and month go as empty strings and the year as 1990; the server only requires
        // aadhaar_dob_y to be non-empty.
        assertTrue(server.kycRecords.get(0).contains("\"aadhaar_dob_d\":\"\",\"aadhaar_dob_m\":\"\",\"aadhaar_dob_y\":\"1990\""));
    }

    @Test
    public void verifyActivityChecksTheLoginOtp() throws Exception {
        // Plants the login OTP directly; otp/verify returns status true only when the sent otp
        // equals the sms entry for that mobile.
        server.sms.put("9000000001", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyActivity.class).putExtra("MobNo", "9000000001");
        VerifyActivity v = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
        assertTrue(view(v, R.id.tvMobile).getText().toString().contains("9000000001"));
        view(v, R.id.etOtp).setText("654321");
        v.findViewById(R.id.btnVerify).performClick();
        Await.until(() -> "Invalid OTP, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", view(v, R.id.etOtp).getText().toString());
        view(v, R.id.etOtp).setText("123456");
        v.findViewById(R.id.btnVerify).performClick();
        // A matching OTP finishes VerifyActivity with an "OTP verified" toast.
        Await.until(v::isFinishing);
        assertEquals("OTP verified", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetRestartsAndBackCloses() throws Exception {
        KycOpearatiorActivity a = open();
        // Reset finishes this screen and starts a new KycOpearatiorActivity carrying the same
        // mobile extra.
        a.findViewById(R.id.btnReset).performClick();
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(KycOpearatiorActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("9000000001", restart.getStringExtra("mobile"));
        KycOpearatiorActivity b = open();
        b.findViewById(R.id.backBtn).performClick();
        assertTrue(b.isFinishing());
    }
}
