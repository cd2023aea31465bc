/*
 * Tests the restore-password screen against the AppServer. A known address gets the server's
 * confirmation in a dialog, and pressing OK closes the screen. An unknown address gets the reason,
 * and the screen stays open. An empty field is flagged with an error on the field itself.
 */
package ru.pelberia.decider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RestorePasswordTest extends ServerTestBase {
    /** Sends the address and presses OK on the server's answer; true when that closed the screen. */
    private static boolean restore(String mail, String expectedMessage) throws Exception {
        RestorePassword screen = Robolectric.buildActivity(RestorePassword.class).setup().get();
        // Clears earlier dialogs so the wait below sees only the dialog this request produces.
        ShadowAlertDialog.reset();
        ((EditText) screen.findViewById(R.id.email)).setText(mail);
        screen.findViewById(R.id.restore_password).performClick();
        // The dialog shows the server's reply, so the test polls until it appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(expectedMessage, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so whatever the OK click posted has run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.isFinishing();
    }

    @Test
    public void knownAddressGetsMessageAndOkClosesScreen() throws Exception {
        // The address belongs to a seeded user, so the reply is the success message.
        assertTrue(restore("bob@example.com", "A new password has been sent to bob@example.com"));
    }

    @Test
    public void unknownAddressShowsReasonAndScreenStays() throws Exception {
        // No seeded user has this address, so the server's reason is shown instead.
        assertFalse(restore("nobody@example.com", "No user has the e-mail nobody@example.com"));
    }

    @Test
    public void emptyAddressIsMarkedOnTheField() {
        RestorePassword screen = Robolectric.buildActivity(RestorePassword.class).setup().get();
        screen.findViewById(R.id.restore_password).performClick();
        EditText email = (EditText) screen.findViewById(R.id.email);
        // getError returns a CharSequence, so it is compared as a String with the
        // error_empty_field text.
        assertEquals(screen.getString(R.string.error_empty_field), String.valueOf(email.getError()));
    }
}
