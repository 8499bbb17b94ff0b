/*
 * Tests the logged-in user's profile screen against the test server. It covers loading the stored
 * user, editing it through the form and the birthday picker, saving, reloading and logging out,
 * including how the result travels back to the main screen. `openProfile` waits for the email
 * field to fill, because the fields are empty until the user has been fetched. Further cases check
 * an expired session and a screen restored from saved state, or recreated while a save is still
 * running.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import cr.didi.didi.util.Prefs;

public class ProfileTest extends AccountTestBase {

    private ProfileActivity openProfile(Intent intent) {
        ProfileActivity profile = open(ProfileActivity.class, intent);
        waitFor(() -> !text(profile, R.id.editTextEmail).isEmpty());
        return profile;
    }

    @Test
    public void profileShowsSavesAndReloadsTheUserThenLogsOut() throws Exception {
        knownLocation();
        logIn("ana@example.com", "secret1");
        MainActivity main = openMain();
        click(main, R.id.layoutProfile);
        // The started-for-result intent is kept so its result can be handed back to `main` at the
        // end.
        IntentForResult toProfile = shadowOf(main).getNextStartedActivityForResult();
        ProfileActivity profile = openProfile(toProfile.intent);
        assertEquals("Ana Mora", text(profile, R.id.editTextName));
        assertEquals("ana@example.com", text(profile, R.id.editTextEmail));
        assertEquals("88887777", text(profile, R.id.editTextPhoneNumber));
        assertEquals("17/05/1990", text(profile, R.id.editTextBirthday));
        assertTrue(((RadioButton) profile.findViewById(R.id.radioFemale)).isChecked());

        // the picker opens on the shown date and writes the picked one back
        click(profile, R.id.editTextBirthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker date = picker.getDatePicker();
        assertEquals(1990, date.getYear());
        // DatePicker months are zero-based, so 4 is May, matching 17/05/1990.
        assertEquals(4, date.getMonth());
        assertEquals(17, date.getDayOfMonth());
        // Month 1 is February, so the picked date is 3 February 1991. The field shows it unpadded
        // as "3/2/1991", the server stores "1991/02/03", and a reload shows "03/02/1991".
        picker.updateDate(1991, 1, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("3/2/1991", text(profile, R.id.editTextBirthday));

        type(profile, R.id.editTextName, "Ana M. Mora");
        type(profile, R.id.editTextPhoneNumber, "88880000");
        click(profile, R.id.radioMale);
        click(profile, R.id.buttonSubmit);
        assertEquals(string(R.string.confirm_save_changes), shownMessage());
        accept();
        waitFor(profile::isFinishing);
        JSONObject ana = serverUser("ana@example.com");
        assertEquals("1991/02/03", ana.getString("birthday"));
        // empty password boxes pass the form and leave the password alone
        assertEquals("secret1", ana.getString("password"));

        ProfileActivity again = openProfile(new Intent(app, ProfileActivity.class));
        assertEquals("Ana M. Mora", text(again, R.id.editTextName));
        assertEquals("88880000", text(again, R.id.editTextPhoneNumber));
        assertEquals("03/02/1991", text(again, R.id.editTextBirthday));
        assertTrue(((RadioButton) again.findViewById(R.id.radioMale)).isChecked());

        click(again, R.id.buttonLogOut);
        assertEquals(string(R.string.confirm_log_out), shownMessage());
        accept();
        assertTrue(again.isFinishing());
        // The default "x" would come back if the key were missing. Getting "" proves logout wrote
        // an empty cookie.
        assertEquals("", Prefs.getString(app, "login_cookie", "x"));
        Intent result = shadowOf(again).getResultIntent();
        assertTrue(result.getBooleanExtra("extra_reload", false));
        // Feeding the result back lets `main` react to extra_reload, which brings back the login
        // form.
        shadowOf(main).receiveResult(toProfile.intent, shadowOf(again).getResultCode(), result);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutLogIn).getVisibility());
    }

    /** With an expired session the profile and notification screens open without the user's data. */
    @Test
    public void screensLoadingTheUserOpenWithAnExpiredSession() {
        knownLocation();
        logIn("ana@example.com", "secret1");
        // Overwrites the cookie from `logIn` with one the server won't accept.
        Prefs.setString(app, "login_cookie", "sid=expired");
        ProfileActivity profile = open(ProfileActivity.class, new Intent(app, ProfileActivity.class));
        // The progress dialog going away marks the failed load as finished. The fields stay empty,
        // and neither screen crashes.
        waitFor(() -> profile.getFragmentManager().findFragmentByTag("progress") == null);
        assertEquals("", text(profile, R.id.editTextEmail));
        NotificationActivity notifications = open(NotificationActivity.class, new Intent(app, NotificationActivity.class));
        waitFor(() -> notifications.getFragmentManager().findFragmentByTag("ProgressDialogFragment") == null);
    }

    /** After the app's process was gone the restored screen loads the user; a rotation while saving still saves and closes. */
    @Test
    public void profileLoadsAfterARestoreAndSavesAcrossARotation() throws Exception {
        knownLocation();
        logIn("ana@example.com", "secret1");
        ActivityController<ProfileActivity> first = Robolectric.buildActivity(ProfileActivity.class).setup();
        waitFor(() -> text(first.get(), R.id.editTextEmail).equals("ana@example.com"));
        Bundle saved = new Bundle();
        // The saved Bundle stands for the state kept when the process is killed. The second
        // controller starts a fresh activity from it, which must fetch the user again.
        first.saveInstanceState(saved);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup(saved);
        waitFor(() -> controller.get().getFragmentManager().findFragmentByTag("progress") == null);
        assertEquals("88887777", text(controller.get(), R.id.editTextPhoneNumber));

        type(controller.get(), R.id.editTextName, "Ana M. Mora");
        click(controller.get(), R.id.buttonSubmit);
        // Confirms the save, then recreates before the request returns. The new instance must
        // still finish once the save completes.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAccept).performClick();
        controller.recreate();
        waitFor(controller.get()::isFinishing);
        assertEquals("Ana M. Mora", serverUser("ana@example.com").getString("name"));
    }
}
