/*
 * Tests account creation and password reset through the real screens and the test server.
 * Registration opens from the drawer with the typed email carried over. It rejects a mismatched
 * confirmation before any request, creates the user, and sends extra_reload back so the drawer
 * shows the new login. Other cases cover a taken email answered after a rotation, and the
 * forgot-password form's checks and its delayed close.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Backend;

public class RegisterTest extends AccountTestBase {

    @Test
    public void registerFromTheDrawerLogsInAndViewAppReloadsTheDrawer() throws Exception {
        knownLocation();
        MainActivity main = openMain();
        type(main, R.id.editTextEmail, "nuevo@example.com");
        click(main, R.id.buttonRegister);
        IntentForResult toRegister = shadowOf(main).getNextStartedActivityForResult();

        RegisterActivity register = open(RegisterActivity.class, toRegister.intent);
        assertEquals("nuevo@example.com", text(register, R.id.editTextEmail));
        type(register, R.id.editTextPassword, "clave12");
        // Mismatched confirmation must be caught on the device; the null check below proves
        // nothing reached the server.
        type(register, R.id.editTextConfirmPassword, "clave13");
        click(register, R.id.buttonRegister);
        assertEquals(string(R.string.error_password_match), shownMessage());
        assertEquals(null, serverUser("nuevo@example.com"));

        type(register, R.id.editTextConfirmPassword, "clave12");
        click(register, R.id.buttonRegister);
        // Success is signalled by a dialog offering `layoutViewDiDi`, which appears only after the
        // server answers.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.layoutViewDiDi) != null);
        // With no name entered, the stored name is the part of the email before "@".
        assertEquals("nuevo", serverUser("nuevo@example.com").getString("name"));
        assertEquals("clave12", serverUser("nuevo@example.com").getString("password"));

        ShadowDialog.getLatestDialog().findViewById(R.id.layoutViewDiDi).performClick();
        assertTrue(register.isFinishing());
        Intent result = shadowOf(register).getResultIntent();
        assertTrue(result.getBooleanExtra("extra_reload", false));
        shadowOf(main).receiveResult(toRegister.intent, shadowOf(register).getResultCode(), result);
        waitFor(() -> main.findViewById(R.id.layoutLoggedIn).getVisibility() == View.VISIBLE
                && text(main, R.id.textViewName).equals("nuevo"));
    }

    /** The answer comes after a rotation; its message's timer ends with the screen. */
    @Test
    public void registerWithATakenEmailShowsUserExists() {
        knownLocation();
        // The email is passed as extra_email, the same way the drawer passes it. The test server
        // already has this user.
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(app, RegisterActivity.class).putExtra("extra_email", "luis@example.com")).setup();
        RegisterActivity register = controller.get();
        type(register, R.id.editTextPassword, "otra");
        type(register, R.id.editTextConfirmPassword, "otra");
        register.findViewById(R.id.buttonRegister).performClick();
        // Recreating before the answer arrives checks that the reply still reaches the new
        // instance and shows its message.
        controller.recreate();
        waitForMessage(R.string.error_user_exists);
        assertFalse(controller.get().isFinishing());

        controller.get().finish();
        controller.pause().stop().destroy();
        // The screen is destroyed first, and then the main looper is run 5 seconds ahead so the
        // message's timer fires with no screen left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void forgotPasswordValidatesSendsTheResetAndCloses() throws Exception {
        knownLocation();
        MainActivity main = openMain();
        click(main, R.id.textViewForgotPassword);
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, started(main, ForgotPasswordActivity.class));

        // "sofia@example" has no dot after "@", so the format check rejects it before any request.
        type(forgot, R.id.editTextEmail, "sofia@example");
        click(forgot, R.id.buttonSend);
        assertEquals(string(R.string.error_email_format), shownMessage());

        type(forgot, R.id.editTextEmail, "nadie@example.com");
        click(forgot, R.id.buttonSend);
        waitForMessage(R.string.error_user_not_found);
        // An unknown email must leave no reset record on the server.
        assertEquals(0, Backend.state().getJSONArray("password_resets").length());

        type(forgot, R.id.editTextEmail, "sofia@example.com");
        click(forgot, R.id.buttonSend);
        waitForMessage(R.string.password_reset_sent);
        JSONArray resets = Backend.state().getJSONArray("password_resets");
        assertEquals("sofia@example.com", resets.getJSONObject(0).getString("email"));
        assertFalse(forgot.isFinishing());
        // The screen closes on its own after the success message's timer, which runs out within 5
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(forgot.isFinishing());
    }
}
