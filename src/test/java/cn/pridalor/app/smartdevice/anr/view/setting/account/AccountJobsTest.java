/*
 * Drives the account flows end to end under Robolectric. Each test launches the app through
 * AppRun, taps and types on the account activities, and checks the toasts, screens and shared
 * preferences that follow, while AccountServer, OssServer and LockServer run on local ports for
 * the whole class. Accounts and bindings a test needs beforehand are made directly through AccSvr,
 * and each verify code is read with AccountServer.getLastCode for the number or address it went
 * to. The helpers pair each intent from nextStarted with the activity opened from it and pass
 * results back with receiveResult, so callers keep that intent. The servers outlive each test, so
 * every test uses its own usernames.
 */
package cn.pridalor.app.smartdevice.anr.view.setting.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoMD5;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.AccSvr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneConstants;
import cn.pridalor.app.smartdevice.anr.view.MainAct;
import cn.pridalor.app.smartdevice.anr.view.setting.SettingTermsOfServiceAct;
import stubs.account.AccountServer;
import stubs.lock.LockServer;
import stubs.oss.OssServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs as a user does them, from the app's start through the account screens and
 * AccSvr to the account server stand-in (with the cloud storage, time and lock stand-ins that a
 * signed-in user's data is loaded from and synced with). The verify codes are read where the user
 * would: what the server's SMS and e-mail gateway delivered to the number or address.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Class-level folder, created before startServers runs and removed after the last test; its
     * "cloud" subfolder is OssServer's storage root, which the sign-out test reads directly.
     */
    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();
    /**
     * A class rule, so AppRun's time server is up before any test and stopped after all of them.
     */
    @ClassRule
    public static final ExternalResource TIME_SERVER = AppRun.timeServer();

    /**
     * Shared by the tests and helpers: getLastCode supplies verify codes, and setReplyPieces and
     * setCodeLifetime alter replies for one test and are restored in a finally block.
     */
    private static AccountServer s_acc;
    private static OssServer s_oss;
    private static LockServer s_lock;

    @BeforeClass
    public static void startServers() throws Exception {
        // Each server is built first and started only after all three exist.
        s_acc = new AccountServer(AccountServer.PORT);
        // The OSS port is whatever follows the first colon of Config.HOST_OSS_SVR, so "host:9000"
        // gives "9000"; with no colon, indexOf gives -1 and substring(0) keeps the whole string
        // for parseInt.
        String strOssPort = Config.HOST_OSS_SVR.substring(Config.HOST_OSS_SVR.indexOf(':') + 1);
        // newFolder("cloud") puts the bucket under s_tmp's root, the same place the sign-out test
        // reads as s_tmp.getRoot() plus "cloud/SmartLED/…".
        s_oss = new OssServer(Integer.parseInt(strOssPort), s_tmp.newFolder("cloud").getPath(),
                Config.OSS_BUCKET, Config.OSS_ACCESS_KEY, Config.OSS_SECRET_KEY);
        s_lock = new LockServer(LockServer.PORT, LockServer.LEASE);
        AppRun.startWhenFree(s_acc::start);
        AppRun.startWhenFree(s_oss::start);
        AppRun.startWhenFree(s_lock::start);
    }

    @AfterClass
    public static void stopServers() {
        s_acc.stop();
        s_oss.stop();
        s_lock.stop();
    }

    /**
     * Releases the app's state after each test, so the next test starts with no signed-in user or
     * loaded devices.
     */
    @After
    public void tearDown() {
        MainApp.releaseClearly();
    }

    // ---- the jobs ---------------------------------------------------------------------------

    @Test
    public void signUpAfterReadingTheTermsLandsOnTheMainScreen() {
        // On the sign-in screen tv2 leads to sign-up; tv1 leads to the password reset in the reset
        // tests.
        Activity signIn = AppRun.launch();
        signIn.findViewById(R.id.tv2).performClick();
        // The intent is kept because back later needs it to hand the sign-up screen's result to
        // the sign-in screen.
        Intent toSignUp = AppRun.nextStarted(5000);
        Activity signUp = AppRun.open(toSignUp);

        signUp.findViewById(R.id.tv1).performClick();
        Activity terms = AppRun.open(AppRun.nextStarted(5000));
        assertEquals(SettingTermsOfServiceAct.class, terms.getClass());
        assertEquals("file:///android_asset/www/TermsOfService.html",
                shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        // The terms page is closed and its finish processed before typing, so the next nextStarted
        // sees only what sign-up starts.
        terms.finish();
        AppRun.endFinished();

        type(signUp, R.id.et1, "new@example.com");
        type(signUp, R.id.et2, "secret123");
        ((CheckBox) signUp.findViewById(R.id.chk1)).setChecked(true);
        signUp.findViewById(R.id.submit).performClick();
        // Waits until sign-up finishes and delivers its result to sign-in; the main screen opened
        // next is what sign-in starts after that.
        back(signIn, toSignUp, signUp);
        waitToast(R.string.acc_signUp_msg_signUpSuccess);

        Activity main = AppRun.open(AppRun.nextStarted(5000));
        assertEquals(MainAct.class, main.getClass());
        assertTrue(MainApp.getLcc().getUserSharedPrefs().getSignIn());
        // A new account's main screen holds three scene nodes; the sign-out test counts from that
        // base.
        assertEquals(3, MainApp.getLcc().getDeviceMgr().getSceneNodes().size());
    }

    /** Signing out flushes the user's records and stops his devices; the next user sees his own. */
    @Test
    public void signOutAndSignInAsAnotherUser() {
        signUp("ann@example.com", "annpass1");
        signUp("bob@example.com", "bobpass1");
        // Both accounts exist on the server, but only the first is signed in here.
        Activity main = AppRun.launchSignedIn("ann@example.com", "annpass1");
        DeviceMgr devMgr = MainApp.getLcc().getDeviceMgr();
        devMgr.createScene("Ann's reading", SceneConstants.XL_SCENE_TYPE.CUSTOM);
        // createScene completes asynchronously, so the test waits for the count to go from three
        // to four.
        AppRun.waitFor(() -> devMgr.getSceneNodes().size() == 4, 5000);
        Activity mgr = openAccountScreen(main);

        // btn1 on the account screen signs out: the sign-in screen is started and both the main
        // and account screens are finishing.
        mgr.findViewById(R.id.btn1).performClick();
        Activity signIn = AppRun.open(AppRun.nextStarted(10000));
        assertEquals(AccSignInAct.class, signIn.getClass());
        assertTrue(main.isFinishing() && mgr.isFinishing());
        AppRun.endFinished();
        assertFalse(MainApp.getLcc().getUserSharedPrefs().getSignIn());
        assertTrue(devMgr.getSceneNodes().isEmpty());
        // The user's local and cloud folders are named by AlgoMD5 of the username, so both paths
        // are built from that hash.
        String strAnnMD5 = AlgoMD5.getMD54String("ann@example.com");
        String[] up = new File(String.format(Config.PATH_USER_LOCAL_PATCH_UP, strAnnMD5)).list();
        String[] cloud = new File(s_tmp.getRoot(), "cloud/SmartLED/" + strAnnMD5 + "/patch").list();
        // && binds tighter than ||, so this passes if either the local upload folder or the cloud
        // patch folder is non-empty, whether or not the upload has finished; File.list gives null
        // for a missing folder.
        assertTrue("Ann's records are in a patch", up != null && up.length > 0 || cloud != null && cloud.length > 0);

        type(signIn, R.id.et1, "bob@example.com");
        type(signIn, R.id.et2, "bobpass1");
        signIn.findViewById(R.id.submit).performClick();
        // The longer wait covers signing in and loading the second user's data before the main
        // screen starts.
        Activity mainBob = AppRun.open(AppRun.nextStarted(20000));
        waitToast(R.string.acc_signIn_msg_signInSuccess);
        assertEquals(MainAct.class, mainBob.getClass());
        assertEquals("bob@example.com", MainApp.getLcc().getUserSharedPrefs().getUsername());
        // The same DeviceMgr instance now holds only the second user's three default scenes, not
        // the first user's custom one.
        assertEquals(3, devMgr.getSceneNodes().size());
        assertFalse(AppRun.describe(mainBob).contains("Ann's reading"));
    }

    @Test
    public void bindPhoneAndEmailOnTheAccountScreen() {
        signUp("cat@example.com", "catpass1");
        Activity main = AppRun.launchSignedIn("cat@example.com", "catpass1");
        Activity mgr = openAccountScreen(main);
        // With nothing bound, the phone row (2) and the e-mail row (3) both read "Bind".
        waitRow(mgr, 2, "Bind");
        waitRow(mgr, 3, "Bind");

        // A first bind sends one code, to the new value, so there is a single receiver.
        bindOrChange(mgr, 2, "13812345678", "catpass1", "13812345678");
        // The row masks the number: "13812345678" shows as "138****5678"; for the address,
        // "cat.home" shows as "ca****me" before the domain.
        waitRow(mgr, 2, "138****5678");
        bindOrChange(mgr, 3, "cat.home@example.net", "catpass1", "cat.home@example.net");
        waitRow(mgr, 3, "ca****me@example.net");

        // what the server holds, as the screen loads it when opened again
        mgr.finish();
        AppRun.endFinished();
        // A freshly opened account screen reads its rows from the server, so matching values prove
        // the binds were stored there.
        Activity mgrAgain = openAccountScreen(main);
        waitRow(mgrAgain, 2, "138****5678");
        waitRow(mgrAgain, 3, "ca****me@example.net");
    }

    /** A change is verified twice: with a code to the bound value, then one to the new value. */
    @Test
    public void changePhoneAndEmailOnTheAccountScreen() {
        signUp("dan@example.com", "danpass1");
        // Bound through AccSvr beforehand, so the account screen opens with both rows already
        // masked.
        bind("dan@example.com", "danpass1", "13900001111", "dan@example.org");
        Activity main = AppRun.launchSignedIn("dan@example.com", "danpass1");
        Activity mgr = openAccountScreen(main);
        waitRow(mgr, 2, "139****1111");

        // A change lists two receivers, the bound number then the new one; bindOrChange waits for
        // the "code sent" toast before using the second code.
        bindOrChange(mgr, 2, "13722223333", "danpass1", "13900001111", "13722223333");
        waitRow(mgr, 2, "137****3333");
        bindOrChange(mgr, 3, "dan.new@example.org", "danpass1", "dan@example.org", "dan.new@example.org");
        waitRow(mgr, 3, "da****ew@example.org");

        mgr.finish();
        AppRun.endFinished();
        Activity mgrAgain = openAccountScreen(main);
        waitRow(mgrAgain, 2, "137****3333");
        waitRow(mgrAgain, 3, "da****ew@example.org");
    }

    @Test
    public void changePasswordThenSignInWithTheNewOne() {
        signUp("eve@example.com", "evepass1");
        Activity mgr = openAccountScreen(AppRun.launchSignedIn("eve@example.com", "evepass1"));
        // Row 1 of the account screen opens the change-password screen; et1 takes the old password
        // and et2 and et3 the new one twice.
        tapRow(mgr, 1);
        Intent toChange = AppRun.nextStarted(5000);
        Activity change = AppRun.open(toChange);
        type(change, R.id.et1, "evepass1");
        type(change, R.id.et2, "evepass2");
        type(change, R.id.et3, "evepass2");
        change.findViewById(R.id.submit).performClick();
        back(mgr, toChange, change);
        waitToast(R.string.acc_changePwd_msg_submitSuccess);

        // Signing out from the same account screen brings up the sign-in screen to try both
        // passwords.
        mgr.findViewById(R.id.btn1).performClick();
        Activity signIn = AppRun.open(AppRun.nextStarted(10000));
        AppRun.endFinished();
        type(signIn, R.id.et1, "eve@example.com");
        type(signIn, R.id.et2, "evepass1");
        signIn.findViewById(R.id.submit).performClick();
        // The old password is refused; only et2 is retyped before the retry.
        waitToast(R.string.acc_svrMsg_passwordError);
        type(signIn, R.id.et2, "evepass2");
        signIn.findViewById(R.id.submit).performClick();
        assertEquals(MainAct.class, AppRun.open(AppRun.nextStarted(20000)).getClass());
    }

    /** The page opens with the code already sent; after the countdown a resent code works. */
    @Test
    public void resetAForgottenPasswordByPhone() {
        signUp("fay@example.com", "faypass1");
        bind("fay@example.com", "faypass1", "13544445555", null);
        Activity signIn = AppRun.launch();
        signIn.findViewById(R.id.tv1).performClick();
        Intent toReset = AppRun.nextStarted(5000);
        // The reset page takes the username and the new password twice before any code is sent.
        Activity reset = AppRun.open(toReset);
        type(reset, R.id.et1, "fay@example.com");
        type(reset, R.id.et2, "faypass2");
        type(reset, R.id.et3, "faypass2");
        reset.findViewById(R.id.submit).performClick();
        Intent toVerify = AppRun.nextStarted(10000);
        Activity verify = AppRun.open(toVerify);
        // The verify page opens already addressed to the bound phone, shown masked.
        assertEquals("135****5555", text(verify, R.id.receiver));
        // Kept to show that the resent code differs from the first.
        String strFirstCode = s_acc.getLastCode("13544445555");

        // a minute later the page offers to send the code again
        waitOutCountdown(verify);
        // The resend control works only after waitOutCountdown has ended the countdown and its
        // text reads "Resend".
        verify.findViewById(R.id.resend).performClick();
        waitToast(R.string.acc_svrMsg_verifyCodeSent);
        String strCode = s_acc.getLastCode("13544445555");
        assertNotEquals(strFirstCode, strCode);

        type(verify, R.id.et1, strCode);
        verify.findViewById(R.id.submit).performClick();
        // The verify page closes into the reset page, which then closes into sign-in and shows the
        // success toast.
        back(reset, toVerify, verify);
        // Stops the closed page's countdown so it cannot run into the next test.
        waitOutCountdown(verify);
        back(signIn, toReset, reset);
        waitToast(R.string.acc_resetPwd_msg_submitSuccess);
        // A direct AccSvr sign-in with the new password returns 0, the same result the helpers
        // require of a successful sign-up or bind.
        assertEquals(0, MainApp.getLcc().getAccSvr().signIn("fay@example.com", "faypass2"));
    }

    /** With both bound the code goes to the phone first; the user switches to his mailbox. */
    @Test
    public void resetAForgottenPasswordByEmail() {
        signUp("gil@example.com", "gilpass1");
        bind("gil@example.com", "gilpass1", "13866667777", "gil@example.org");
        Activity signIn = AppRun.launch();
        signIn.findViewById(R.id.tv1).performClick();
        Intent toReset = AppRun.nextStarted(5000);
        Activity reset = AppRun.open(toReset);
        type(reset, R.id.et1, "gil@example.com");
        type(reset, R.id.et2, "gilpass2");
        type(reset, R.id.et3, "gilpass2");
        reset.findViewById(R.id.submit).performClick();
        Intent toVerify = AppRun.nextStarted(10000);
        Activity verify = AppRun.open(toVerify);
        assertEquals("138****7777", text(verify, R.id.receiver));

        // The menu item moves the receiver to the e-mail address, which sends a fresh code and
        // shows the "code sent" toast.
        shadowOf(verify).clickMenuItem(R.id.menu_1);
        waitToast(R.string.acc_svrMsg_verifyCodeSent);
        // A three-letter local part shows as "gi****l", not split into two and two like longer
        // names.
        assertEquals("gi****l@example.org", text(verify, R.id.receiver));
        type(verify, R.id.et1, s_acc.getLastCode("gil@example.org"));
        verify.findViewById(R.id.submit).performClick();
        back(reset, toVerify, verify);
        waitOutCountdown(verify);
        back(signIn, toReset, reset);
        waitToast(R.string.acc_resetPwd_msg_submitSuccess);
        assertEquals(0, MainApp.getLcc().getAccSvr().signIn("gil@example.com", "gilpass2"));
    }

    /** The user first types an account with nothing bound, then his own: the code goes to his phone. */
    @Test
    public void resetAForgottenPasswordAfterAnotherAccount() {
        signUp("mia@example.com", "miapass1");
        signUp("ned@example.com", "nedpass1");
        bind("ned@example.com", "nedpass1", "13533334444", null);
        Activity signIn = AppRun.launch();
        signIn.findViewById(R.id.tv1).performClick();
        Activity reset = AppRun.open(AppRun.nextStarted(5000));
        type(reset, R.id.et2, "nedpass2");
        type(reset, R.id.et3, "nedpass2");
        // The first account has nothing bound, so the reset page shows the notBind toast and stays
        // open for the second username.
        submitFor(reset, "mia@example.com");
        waitToast(R.string.acc_resetPwd_msg_notBind);
        submitFor(reset, "ned@example.com");
        Activity verify = AppRun.open(AppRun.nextStarted(10000));
        assertEquals("135****4444", text(verify, R.id.receiver));
        // The test ends here, but the countdown is still stopped so it cannot redraw during the
        // next test's start.
        waitOutCountdown(verify);
    }

    // ---- what the jobs rest on ----------------------------------------------------------------

    @Test
    public void signInRefusesAWrongPasswordAndAnUnknownAccount() {
        signUp("hal@example.com", "halpass1");
        Activity signIn = AppRun.launch();
        type(signIn, R.id.et1, "hal@example.com");
        type(signIn, R.id.et2, "halpass9");
        signIn.findViewById(R.id.submit).performClick();
        waitToast(R.string.acc_svrMsg_passwordError);
        // Only the username changes; the wrong password "halpass9" stays in et2 and goes with the
        // unknown account.
        type(signIn, R.id.et1, "nobody@example.com");
        signIn.findViewById(R.id.submit).performClick();
        waitToast(R.string.acc_svrMsg_notExistAcc);
        assertFalse(MainApp.getLcc().getUserSharedPrefs().getSignIn());
    }

    /**
     * Over a poor network: the connection breaks off before the reply's body, and the user is told
     * the network failed; he tries again, and the reply's body comes a moment after its header.
     */
    @Test
    public void signInOverAPoorNetwork() {
        signUp("max@example.com", "maxpass1");
        // The first reply setting breaks the connection before the body, so the sign-in that
        // follows fails with the network error.
        s_acc.setReplyPieces(0, false);
        try {
            Activity signIn = AppRun.launch();
            type(signIn, R.id.et1, "max@example.com");
            type(signIn, R.id.et2, "maxpass1");
            signIn.findViewById(R.id.submit).performClick();
            waitToast(R.string.acc_svrMsg_networkError);
            assertFalse(MainApp.getLcc().getUserSharedPrefs().getSignIn());
            // The second setting delays the body after its header, and the same screen's retry
            // succeeds.
            s_acc.setReplyPieces(200, true);
            signIn.findViewById(R.id.submit).performClick();
            waitToast(R.string.acc_signIn_msg_signInSuccess);
        } finally {
            // The finally restores the server's reply setting even when an assertion fails, so
            // later tests get normal replies.
            s_acc.setReplyPieces(-1, true);
        }
        // The main screen opens only after the retried sign-in succeeded.
        assertEquals(MainAct.class, AppRun.open(AppRun.nextStarted(20000)).getClass());
    }

    @Test
    public void signUpRefusesABadAddressAShortPasswordAndATakenAccount() {
        signUp("ivy@example.com", "ivypass1");
        Activity signIn = AppRun.launch();
        signIn.findViewById(R.id.tv2).performClick();
        Activity signUp = AppRun.open(AppRun.nextStarted(5000));
        ((CheckBox) signUp.findViewById(R.id.chk1)).setChecked(true);
        // The checks come in order: a username without "@" is refused, then the three-letter
        // password, and only then does the server refuse the taken account.
        type(signUp, R.id.et1, "ivy.example.com");
        type(signUp, R.id.et2, "ivypass2");
        signUp.findViewById(R.id.submit).performClick();
        waitToast(R.string.acc_msg_usernameFormatWrong);
        type(signUp, R.id.et1, "ivy@example.com");
        type(signUp, R.id.et2, "ivy");
        signUp.findViewById(R.id.submit).performClick();
        waitToast(R.string.acc_msg_pwdLengthIsInvalid);
        type(signUp, R.id.et2, "ivypass2");
        signUp.findViewById(R.id.submit).performClick();
        waitToast(R.string.acc_svrMsg_repeatAcc);
        // Every refusal leaves the sign-up screen open.
        assertFalse(signUp.isFinishing());
        // The first account's password still works, so the refused sign-up changed nothing on the
        // server.
        assertEquals(0, MainApp.getLcc().getAccSvr().signIn("ivy@example.com", "ivypass1"));
    }

    @Test
    public void bindRefusesANumberHeldByAnotherAccount() {
        signUp("jon@example.com", "jonpass1");
        // The number is bound to the first account before the second account tries to take it.
        bind("jon@example.com", "jonpass1", "13600008888", null);
        signUp("kim@example.com", "kimpass1");
        Activity mgr = openAccountScreen(AppRun.launchSignedIn("kim@example.com", "kimpass1"));
        tapRow(mgr, 2);
        Activity bind = AppRun.open(AppRun.nextStarted(5000));
        type(bind, R.id.et1, "13600008888");
        type(bind, R.id.et2, "kimpass1");
        bind.findViewById(R.id.submit).performClick();
        waitToast(R.string.acc_svrMsg_repeatPhone);
        // The refused bind leaves the bind screen open for another number.
        assertFalse(bind.isFinishing());
    }

    @Test
    public void verifyRefusesAWrongAndAnExpiredCode() throws Exception {
        signUp("lee@example.com", "leepass1");
        Activity mgr = openAccountScreen(AppRun.launchSignedIn("lee@example.com", "leepass1"));
        tapRow(mgr, 3);
        Activity bind = AppRun.open(AppRun.nextStarted(5000));
        type(bind, R.id.et1, "lee@example.org");
        type(bind, R.id.et2, "leepass1");
        bind.findViewById(R.id.submit).performClick();
        Activity verify = AppRun.open(AppRun.nextStarted(10000));
        String strCode = s_acc.getLastCode("lee@example.org");
        // Picks a code sure to differ from the one sent: "654321" if the real code is "123456",
        // otherwise "123456".
        type(verify, R.id.et1, strCode.equals("123456") ? "654321" : "123456");
        verify.findViewById(R.id.submit).performClick();
        waitToast(R.string.acc_svrMsg_verifyCodeWrong);

        // back on the bind screen the user asks again, and takes too long with the new code
        verify.finish();
        AppRun.endFinished();
        waitOutCountdown(verify);
        // With the code lifetime cut to 1, the new code has lapsed by the time it is submitted
        // after the sleep, so the server answers overtime.
        s_acc.setCodeLifetime(1);
        try {
            bind.findViewById(R.id.submit).performClick();
            Activity verify2 = AppRun.open(AppRun.nextStarted(10000));
            Thread.sleep(10);
            type(verify2, R.id.et1, s_acc.getLastCode("lee@example.org"));
            verify2.findViewById(R.id.submit).performClick();
            waitToast(R.string.acc_svrMsg_verifyCodeOvertime);
            assertFalse(verify2.isFinishing());
            waitOutCountdown(verify2);
        } finally {
            // Restores the class-wide lifetime so later tests' codes do not lapse.
            s_acc.setCodeLifetime(AccountServer.CODE_LIFETIME);
        }
        // Neither attempt bound the address, so asking for the blurred e-mail returns the
        // notExistEmail string id.
        assertEquals(R.string.acc_svrMsg_notExistEmail,
                MainApp.getLcc().getAccSvr().requestBlurEmailAddress("lee@example.com"));
    }

    // ---- the user's hands ---------------------------------------------------------------------

    /** An account the user made before (on the server only). */
    private static void signUp(String strUsername, String strPassword) {
        // Works on the server through a fresh AccSvr, without any screen; 0 is the success result.
        assertEquals(0, new AccSvr(null).signUp(strUsername, strPassword));
    }

    /** Binds a phone number and/or an e-mail address with the codes the server sent there. */
    private static void bind(String strUsername, String strPassword, String strPhone, String strEmail) {
        AccSvr accSvr = new AccSvr(null);
        if (strPhone != null) {
            // Each request is followed at once by its verify call with the code the server just
            // sent to that receiver.
            assertEquals(0, accSvr.bindPhoneNumber(strUsername, strPassword, strPhone));
            assertEquals(0, accSvr.bindPhoneNumberVerify(strUsername, strPassword, s_acc.getLastCode(strPhone)));
        }
        if (strEmail != null) {
            assertEquals(0, accSvr.bindEmailAddress(strUsername, strPassword, strEmail));
            assertEquals(0, accSvr.bindEmailAddressVerify(strUsername, strPassword, s_acc.getLastCode(strEmail)));
        }
    }

    /** From the main screen's drawer header to the account screen, its rows loaded. */
    private static Activity openAccountScreen(Activity main) {
        // Tapping the drawer header opens the account screen.
        main.findViewById(R.id.nav_header).performClick();
        Activity mgr = AppRun.open(AppRun.nextStarted(5000));
        assertEquals(AccManagerAct.class, mgr.getClass());
        // Rows 2 and 3 read "Loading…" until the server's values arrive; both must change before a
        // test reads them.
        AppRun.waitFor(() -> !rowText(mgr, 2).equals("Loading…") && !rowText(mgr, 3).equals("Loading…"), 10000);
        return mgr;
    }

    /**
     * Taps the phone (2) or e-mail (3) row, enters the value and the account password, and
     * submits each code the server then sends, to the receivers in turn.
     */
    private static void bindOrChange(Activity mgr, int nRow, String strValue, String strPassword,
                                     String... receivers) {
        tapRow(mgr, nRow);
        Intent toBind = AppRun.nextStarted(5000);
        Activity bind = AppRun.open(toBind);
        type(bind, R.id.et1, strValue);
        type(bind, R.id.et2, strPassword);
        bind.findViewById(R.id.submit).performClick();
        Intent toVerify = AppRun.nextStarted(10000);
        Activity verify = AppRun.open(toVerify);
        // Before each later code the loop waits for the "code sent" toast that the previous submit
        // caused.
        for (int i = 0; i < receivers.length; ++i) {
            if (i > 0) {
                waitToast(R.string.acc_svrMsg_verifyCodeSent);
            }
            // Clearing the toast record first means only a toast from this submit can satisfy the
            // next wait.
            ShadowToast.reset();
            type(verify, R.id.et1, s_acc.getLastCode(receivers[i]));
            verify.findViewById(R.id.submit).performClick();
        }
        // The verify page finishes into the bind screen, its countdown is ended, the success toast
        // is awaited, and the bind screen finishes into the account screen.
        back(bind, toVerify, verify);
        waitOutCountdown(verify);
        waitToast(R.string.acc_verify_msg_success);
        back(mgr, toBind, bind);
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity act, int nId, String str) {
        ((TextView) act.findViewById(nId)).setText(str);
    }

    /** The account typed on the reset page, then its submit. */
    private static void submitFor(Activity reset, String strUsername) {
        type(reset, R.id.et1, strUsername);
        reset.findViewById(R.id.submit).performClick();
    }

    private static String text(Activity act, int nId) {
        return ((TextView) act.findViewById(nId)).getText().toString();
    }

    /** The right-hand text of an account screen row. */
    private static String rowText(Activity mgr, int nRow) {
        RecyclerView rv = mgr.findViewById(R.id.recyclerView);
        // getChildAt counts attached child views, so row numbers match list positions only while
        // the list shows its rows from the top.
        return ((TextView) rv.getChildAt(nRow).findViewById(R.id.tv2)).getText().toString();
    }

    private static void waitRow(Activity mgr, int nRow, String str) {
        try {
            // On timeout waitFor throws AssertionError; the assertEquals in the catch reports the
            // expected and actual row text instead.
            AppRun.waitFor(() -> rowText(mgr, nRow).equals(str), 5000);
        } catch (AssertionError e) {
            assertEquals(str, rowText(mgr, nRow));
        }
    }

    /** A tap on a list row, as the finger gives it. */
    private static void tapRow(Activity act, int nRow) {
        // Delegates to AppRun.tapRow on the screen's recyclerView.
        AppRun.tapRow(act.findViewById(R.id.recyclerView), nRow);
    }

    /** Lets the app run until the started screen closes, and gives its result to its caller. */
    private static void back(Activity caller, Intent started, Activity callee) {
        // Sign-out and sign-in behind a finishing screen can take a while, so this wait is the
        // longest in the file.
        AppRun.waitFor(callee::isFinishing, 30000);
        // Delivers the callee's result code and result intent to the caller as if it had returned
        // on a phone, then processes the finished activity.
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        AppRun.endFinished();
    }

    /**
     * Lets the verify page's minute pass (its own counter runs out, and the page stops its
     * countdown). The countdown goes on after the page has closed, as on a phone; left running, it
     * would redraw the page during the next test's start, where Robolectric runs the main looper
     * before that test's application exists.
     */
    private static void waitOutCountdown(Activity verify) {
        try {
            // Sets the page's private m_nInterval to 1 so the countdown runs out at once instead
            // of over a minute.
            Field field = AccVerifyAct.class.getDeclaredField("m_nInterval");
            field.setAccessible(true);
            field.setInt(verify, 1);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test at once instead of waiting out the
            // real countdown.
            throw new AssertionError(e);
        }
        // The countdown has stopped once the resend control reads "Resend".
        AppRun.waitFor(() -> "Resend".equals(text(verify, R.id.resend)), 5000);
    }

    private static void waitToast(int nResId) {
        // Resolves the string id to the shown text, since ShadowToast compares text.
        String str = MainApp.getApp().getString(nResId);
        try {
            // showedToast matches any toast shown since the last reset, not only the latest.
            AppRun.waitFor(() -> ShadowToast.showedToast(str), 20000);
        } catch (AssertionError e) {
            // On timeout the error names the expected text and the latest toast's text.
            throw new AssertionError("no toast \"" + str + "\"; the last was \""
                    + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }
}
