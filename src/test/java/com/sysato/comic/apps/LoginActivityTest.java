/*
 * Drives the login screen, plus the register and find-password screens reached from it, and checks
 * both the app's session and the stub server. logInScreen opens the Person tab, taps its login
 * button and returns the LoginActivity that the tap started. The tests build each activity
 * themselves, so the register test hands RegisterActivity's result back to LoginActivity with
 * giveResult. The Facebook and Google tests set the signed-in account before tapping, and every
 * third-party test calls ThirdPartyManager.loadVendors on the login screen before tapping a vendor
 * button.
 */
package com.sysato.comic.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bravovio.thirdparty.ThirdPartyManager;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.mangadaily.comic.R;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.UserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** Login (name and password, Facebook, Google), register and find password, from the Person tab's login button. */
public class LoginActivityTest extends AccountTestBase {

    @Test
    public void loginKeepsTokenAndProfileAndSyncsCloudFavorites() throws Exception {
        // mika followed a comic on another device
        String other = post(PassportApi.PATH_LOGIN, null, "name=mika&password=harbor123").getString("access_token");
        // A favorite is merged on the server under a separate token for the same account; the
        // final wait expects comic 2 among the local favorites, which can only come from this
        // server-side merge.
        post(ComicApi.PATH_FAVORITE_MERGE, other, "data=2:1:0:100,");

        // The login is started from the Person tab and must finish with RESULT_OK and the
        // account's nickname in the session.
        LoginActivity login = logIn(personTab().get(), "mika", "harbor123");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Mika", UserSession.getInstance().nickname);
        // The profile is fetched with the token the app saved in its prefs, which shows that the
        // stored token is valid on the server.
        assertEquals("mika@mail.example", post(ComicApi.PATH_USER_PROFILE, UserPrefs.getUserToken(app()), "")
                .getJSONObject("data").getString("email"));
        // Syncing the favorites finishes after the login returns, so the test polls for it.
        waitFor(() -> FavoriteManager.getFavoriteIds(app()).contains(2));
    }

    @Test
    public void wrongPasswordShowsServerErrorAndEmptyNameIsNotSent() throws Exception {
        LoginActivity login = logInScreen();
        type(login, R.id.login_user_name, "mika");
        type(login, R.id.login_user_pwd, "harbor124");
        login.findViewById(R.id.login_btn).performClick();
        // The server's error text is shown as a toast, and the screen stays open with no session.
        waitFor(() -> "Wrong name or password.".equals(toast()));
        assertFalse(login.isFinishing());
        assertFalse(UserSession.isLoggedIn());

        // A single space counts as no name. The toast is checked at once, with no wait, which
        // shows the name is refused before any request.
        type(login, R.id.login_user_name, " ");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.login_no_name_text), toast());
    }

    @Test
    public void facebookAndGoogleSignInCancelledStaysLoggedOut() throws Exception {
        LoginActivity login = logInScreen();
        ThirdPartyManager.loadVendors(login);
        login.findViewById(R.id.login_by_facebook).performClick();
        // No Facebook account was set in this test, so the tap ends in the generic third-party
        // error toast.
        waitFor(() -> login.getString(R.string.third_party_sign_in_error).equals(toast()));

        ShadowToast.reset();
        login.findViewById(R.id.login_by_google).performClick();
        // Google sign-in goes through an activity started for a result and is identified by its
        // action; answering with RESULT_CANCELED and no data must produce the same error toast.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        giveResult(login, signIn, Activity.RESULT_CANCELED, null);
        waitFor(() -> login.getString(R.string.third_party_sign_in_error).equals(toast()));
        assertFalse(login.isFinishing());
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void facebookAccountLogsInToServer() throws Exception {
        // The access token expires 3600_000 ms (one hour) after now, so it is still valid when the
        // tap reads it. The profile JSON supplies the id, name and email that the session must end
        // up with.
        AccessToken.setSignedInAccount(new AccessToken("fb-token-1", new Date(System.currentTimeMillis() + 3600_000)),
                new org.json.JSONObject("{\"id\":\"fb-77\",\"name\":\"Aya Sato\",\"email\":\"aya@mail.example\"}"));
        LoginActivity login = logInScreen();
        ThirdPartyManager.loadVendors(login);
        login.findViewById(R.id.login_by_facebook).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Aya Sato", UserSession.getInstance().nickname);
        assertEquals("fb-77", UserSession.getInstance().facebookId);
        assertEquals("aya@mail.example", UserSession.getInstance().email);
    }

    @Test
    public void googleAccountLogsInToServer() throws Exception {
        // After the server login, the account's id and name appear in the session as googleId and
        // nickname.
        GoogleSignInApi.setSignedInAccount(new GoogleSignInAccount("g-5", null, "rin@mail.example", "Rin", null));
        LoginActivity login = logInScreen();
        ThirdPartyManager.loadVendors(login);
        login.findViewById(R.id.login_by_google).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // The result carries an empty intent; the assertions show that the account set above is
        // what reaches the session.
        giveResult(login, signIn, Activity.RESULT_OK, new Intent());
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Rin", UserSession.getInstance().nickname);
        assertEquals("g-5", UserSession.getInstance().googleId);
    }

    /**
     * Stops at the opened login screen with nothing typed, unlike logIn.
     */
    private static LoginActivity logInScreen() {
        PersonActivity person = personTab().get();
        person.findViewById(R.id.login_btn).performClick();
        return follow(person, LoginActivity.class).get();
    }

    @Test
    public void registerLogsInAndReturnsThroughLogin() throws Exception {
        LoginActivity login = logInScreen();
        login.findViewById(R.id.login_to_register).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class).get();
        type(register, R.id.register_user_name, "Nao");
        type(register, R.id.register_user_pwd, "sakura12");
        register.findViewById(R.id.register_btn).performClick();
        waitFor(register::isFinishing);
        // Register finishes with result code 1002 and the session token in "user_token". That same
        // result is then given to the login screen, which must finish and pass the code on.
        assertEquals(1002, shadowOf(register).getResultCode());
        assertEquals(UserSession.getInstance().token, shadowOf(register).getResultIntent().getStringExtra("user_token"));
        assertEquals("Nao", UserSession.getInstance().nickname);
        giveResult(login, shadowOf(login).getNextStartedActivityForResult().intent, 1002, shadowOf(register).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(1002, shadowOf(login).getResultCode());
        // The server accepts the new credentials, so the account exists on the server and not only
        // in the session.
        assertEquals("success", post(PassportApi.PATH_LOGIN, null, "name=Nao&password=sakura12").getString("status"));
    }

    @Test
    public void registerRejectsShortPasswordAndTakenNickname() throws Exception {
        LoginActivity login = logInScreen();
        login.findViewById(R.id.login_to_register).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class).get();
        type(register, R.id.register_user_name, "Nao");
        type(register, R.id.register_user_pwd, "sak12");
        register.findViewById(R.id.register_btn).performClick();
        // The five-character password is rejected locally; the toast is checked with no wait. The
        // eight-character one below passes this check.
        assertEquals(register.getString(R.string.register_pwd_length_error_text), toast());

        type(register, R.id.register_user_name, "Mika");
        type(register, R.id.register_user_pwd, "sakura12");
        register.findViewById(R.id.register_btn).performClick();
        // This nickname already belongs to the existing fixture account, which only the server
        // knows, so the toast is awaited and no session is created.
        waitFor(() -> "This nickname is already taken.".equals(toast()));
        assertFalse(register.isFinishing());
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void findPasswordSendsMailForKnownAddress() throws Exception {
        LoginActivity login = logInScreen();
        login.findViewById(R.id.login_forget_pwd).performClick();
        FindPasswordActivity find = follow(login, FindPasswordActivity.class).get();
        // Three addresses, three outcomes: a malformed one fails locally at once, an unknown one
        // gets the server's error toast, and a known one gets the success toast.
        type(find, R.id.input_text, "mika@");
        find.findViewById(R.id.send_email).performClick();
        assertEquals(find.getString(R.string.email_is_error), toast());

        type(find, R.id.input_text, "nobody@mail.example");
        find.findViewById(R.id.send_email).performClick();
        waitFor(() -> "No account uses this email address.".equals(toast()));

        type(find, R.id.input_text, "mika@mail.example");
        find.findViewById(R.id.send_email).performClick();
        waitFor(() -> find.getString(R.string.send_email_success_change_pwd).equals(toast()));
    }
}
