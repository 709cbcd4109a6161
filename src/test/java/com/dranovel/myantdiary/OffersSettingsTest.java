/*
 * Drives the settings screen and the screens it opens under Robolectric against a local test
 * server, checking both the widgets and the records the server stores. Each test signs in an
 * account through the base class, builds one activity, clicks a view, and then builds the next
 * screen from the intent that the click started, so the screens are chained by hand. Server data
 * is shaped before a screen loads: accountData writes fields for the signed-in account, and post
 * adds a device record. Assertions on the server store after the UI steps confirm that the
 * requests reached the server.
 */
package com.dranovel.myantdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import localserver.Store;

/** Offers of a business account, and settings and notification settings. */
public class OffersSettingsTest extends AppTestBase {

    // ---- offers ----

    @Test
    public void businessAccountCreatesListsOpensAndDeletesAnOffer() throws Exception {
        String readerUid = signIn("reader");
        // The device is tied to the reader's uid, which the offer form later shows as a subscriber
        // count of "1".
        post("device", "device_token", "reader-device", "firebase_uid", readerUid);   // one offers subscriber
        signIn("shop");
        // This must come after signIn("shop") because accountData keys the entry on the current
        // user's email.
        accountData("role", "basic");

        ActivityAjustes ajustes = Robolectric.buildActivity(ActivityAjustes.class).setup().get();
        View misOfertas = ajustes.findViewById(R.id.card_view_anuncios);
        // The offers card starts hidden and appears for this account only after the basic role has
        // loaded, so the click waits for it.
        waitFor(() -> misOfertas.getVisibility() == View.VISIBLE);
        misOfertas.performClick();
        // next hands over the intent the click started, so the offers list is built with whatever
        // extras the settings screen put in it.
        ActivityAnuncio anuncio = Robolectric.buildActivity(ActivityAnuncio.class, next(ajustes)).setup().get();
        View vacio = anuncio.findViewById(R.id.anuncio_vacio);
        waitFor(() -> vacio.getVisibility() == View.VISIBLE);

        anuncio.findViewById(R.id.anuncio_crear).performClick();
        Intent crearIntent = next(anuncio);
        ActivityCrearOferta crear = Robolectric.buildActivity(ActivityCrearOferta.class, crearIntent).setup().get();
        TextView suscriptores = crear.findViewById(R.id.oferta_crear_sub_count);
        // Waiting for "1" makes sure the device posted above was counted before the offer is
        // published.
        waitFor(() -> "1".equals(suscriptores.getText().toString()));
        fillOffer(crear, "Half-price nests");
        shadowOf(crear).clickMenuItem(R.id.action_publicar);
        // The form finishes after publishing, and only then is the store checked for exactly one
        // offer.
        waitFor(crear::isFinishing);
        assertEquals(1, server.store().offers().size());

        // Robolectric does not deliver the closed form's result by itself, so it is fed to the
        // list here, after which the new row is expected to appear.
        shadowOf(anuncio).receiveResult(crearIntent, Activity.RESULT_CANCELED, null);
        RecyclerView lista = anuncio.findViewById(R.id.recycler_view);
        // firstRow forces a layout on each call, because the list has no child views until it is
        // measured and laid out.
        waitFor(() -> firstRow(lista) != null);
        View fila = firstRow(lista);
        assertEquals("Half-price nests", ((TextView) fila.findViewById(R.id.card_oferta_titulo)).getText().toString());
        assertEquals(View.GONE, vacio.getVisibility());

        fila.performClick();
        ActivityOferta oferta = Robolectric.buildActivity(ActivityOferta.class, next(anuncio)).setup().get();
        TextView titulo = oferta.findViewById(R.id.oferta_titulo);
        waitFor(() -> "Half-price nests".equals(titulo.getText().toString()));
        assertEquals("Two for one, this week only", ((TextView) oferta.findViewById(R.id.oferta_descripcion)).getText().toString());

        // The delete button is on the same row view, which is still attached because the detail
        // screen was built as a separate activity.
        fila.findViewById(R.id.card_oferta_eliminar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The empty-list view coming back and the store emptying together show that the server
        // deleted the offer.
        waitFor(() -> vacio.getVisibility() == View.VISIBLE);
        assertTrue(server.store().offers().isEmpty());
    }

    /**
     * With no role written into the server data, the account is treated as a plain one.
     */
    @Test
    public void plainAccountIsRefusedAnOffer() throws Exception {
        signIn("plain");
        ActivityAjustes ajustes = Robolectric.buildActivity(ActivityAjustes.class).setup().get();
        Spinner idioma = ajustes.findViewById(R.id.spinner_idioma);
        waitFor(() -> idioma.getOnItemSelectedListener() != null);                // the account has loaded
        // The offers card stays hidden for a plain account.
        assertEquals(View.GONE, ajustes.findViewById(R.id.card_view_anuncios).getVisibility());

        // The form is built without an intent, as if it were reached directly and not from the
        // settings card.
        ActivityCrearOferta crear = Robolectric.buildActivity(ActivityCrearOferta.class).setup().get();
        String noShop = crear.getString(R.string.no_shop);
        waitFor(() -> noShop.equals(ShadowToast.getTextOfLatestToast()));          // the subscriber count is refused
        // A refused subscriber request leaves the count text empty.
        assertEquals("", ((TextView) crear.findViewById(R.id.oferta_crear_sub_count)).getText().toString());

        // The toast count is taken before publishing so the wait below sees a new toast even
        // though its text matches the earlier no_shop toast.
        int toasts = ShadowToast.shownToastCount();
        fillOffer(crear, "Not a shop");
        shadowOf(crear).clickMenuItem(R.id.action_publicar);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);                    // and so is the offer
        assertEquals(noShop, ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().offers().isEmpty());
        // A refused offer keeps the form open, so nothing typed is lost.
        assertFalse(crear.isFinishing());
    }

    // ---- settings ----

    @Test
    public void chosenLanguageIsSavedAndShownAgain() {
        String uid = signIn("speaker");
        ActivityAjustes ajustes = Robolectric.buildActivity(ActivityAjustes.class).setup().get();
        Spinner idioma = ajustes.findViewById(R.id.spinner_idioma);
        waitFor(() -> idioma.getOnItemSelectedListener() != null);
        // settle lets the pending loads finish before the resend card is checked.
        settle();
        assertEquals(View.GONE, ajustes.findViewById(R.id.card_view_resend).getVisibility());   // verified account

        // The position is looked up by the localised display name, so the test does not depend on
        // the order of the spinner items.
        int espanol = languagePosition(idioma, ajustes.getString(R.string.idioma_es));
        idioma.setSelection(espanol);
        // Selecting an item should send the language code to the server, so the test waits on the
        // stored value rather than on the widget.
        waitFor(() -> "es".equals(server.store().accountByUid(uid).lang));

        ActivityAjustes otra = Robolectric.buildActivity(ActivityAjustes.class).setup().get();
        Spinner idioma2 = otra.findViewById(R.id.spinner_idioma);
        // A fresh activity that reads the account back must select the same position.
        waitFor(() -> idioma2.getSelectedItemPosition() == espanol);
    }

    @Test
    public void unverifiedAccountCanResendTheVerification() throws Exception {
        signIn("unverified");
        // active 0 makes the account unverified in the server data, and that is what shows the
        // resend card.
        accountData("active", 0);
        ActivityAjustes ajustes = Robolectric.buildActivity(ActivityAjustes.class).setup().get();
        View reenviar = ajustes.findViewById(R.id.card_view_resend);
        waitFor(() -> reenviar.getVisibility() == View.VISIBLE);
        reenviar.performClick();
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        // The expected toast is built from the email of the Firebase user signed in above.
        waitFor(() -> ShadowToast.showedToast("Verification email sent to " + email));
    }

    @Test
    public void logoutSignsOutAndOpensLogin() {
        signIn("leaving");
        ActivityAjustes ajustes = Robolectric.buildActivity(ActivityAjustes.class).setup().get();
        ajustes.findViewById(R.id.card_view_logout).performClick();
        // Logging out must start the login screen, sign the user out of Firebase, and finish the
        // settings screen.
        Intent login = next(ajustes);
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(ajustes.isFinishing());
    }

    @Test
    public void notificationTurnedOffIsFoundOffAfterReopening() {
        String uid = signIn("notified");
        ActivityAjustes ajustes = Robolectric.buildActivity(ActivityAjustes.class).setup().get();
        ajustes.findViewById(R.id.card_view_notifications).performClick();
        Intent notificacionesIntent = next(ajustes);

        ActivityAjustesNotificaciones notificaciones = Robolectric
                .buildActivity(ActivityAjustesNotificaciones.class, notificacionesIntent).setup().get();
        SwitchCompat ofertas = notificaciones.findViewById(R.id.switch_ofertas);
        // The switch stays disabled until the settings have loaded, and a new account's offers
        // notification starts checked.
        waitFor(ofertas::isEnabled);
        assertTrue(ofertas.isChecked());
        ofertas.performClick();
        Store.Account account = server.store().accountByUid(uid);
        // The server stores the setting as the string "0" for off.
        waitFor(() -> "0".equals(account.settings.get("offers")));
        // settle lets the save finish before the activity is finished.
        settle();
        notificaciones.finish();

        // The same intent is reused so the second screen starts exactly as the first did.
        ActivityAjustesNotificaciones otra = Robolectric
                .buildActivity(ActivityAjustesNotificaciones.class, notificacionesIntent).setup().get();
        SwitchCompat ofertas2 = otra.findViewById(R.id.switch_ofertas);
        waitFor(ofertas2::isEnabled);
        assertFalse(ofertas2.isChecked());
        // Turning offers off must leave the news switch on.
        assertTrue(((SwitchCompat) otra.findViewById(R.id.switch_noticias)).isChecked());
    }

    // ---- helpers ----

    /** Sets a data-file field (role, active) of the signed-in account, as the server reads it. */
    private void accountData(String key, Object value) throws Exception {
        // optJSONObject returns null when there is no "accounts" object, so one is created on
        // first use.
        JSONObject accounts = server.data().optJSONObject("accounts");
        if (accounts == null) {
            accounts = new JSONObject();
            server.data().put("accounts", accounts);
        }
        // Each call replaces the account's whole entry with a one-field object, so a second call
        // for the same account drops the key set by the first.
        accounts.put(FirebaseAuth.getInstance().getCurrentUser().getEmail(), new JSONObject().put(key, value));
    }

    private Intent next(Activity from) {
        // peek does not consume the intent, so the wait can check it repeatedly;
        // getNextStartedActivity then removes it, so the next call to next sees the following
        // intent.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Fills the offer form as a user does, the end date through its pickers (next year). */
    private void fillOffer(ActivityCrearOferta crear, String title) {
        ((EditText) crear.findViewById(R.id.oferta_crear_titulo)).setText(title);
        ((EditText) crear.findViewById(R.id.oferta_crear_enlace)).setText("https://shop.example/nests");
        ((EditText) crear.findViewById(R.id.oferta_crear_descripcion)).setText("Two for one, this week only");
        // The end date is picked through the real dialog, and a year ahead, so it lies in the
        // future whenever the test runs.
        crear.findViewById(R.id.oferta_crear_fin_fecha).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        fecha.updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.MARCH, 15);
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView finFecha = crear.findViewById(R.id.oferta_crear_fin_fecha);
        // The date text is filled only after the picker's positive button is handled.
        waitFor(() -> finFecha.getText().length() > 0);
        crear.findViewById(R.id.oferta_crear_fin_hora).performClick();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // A time of 12:30 is expected to show in the field as "12:30".
        hora.updateTime(12, 30);
        hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView finHora = crear.findViewById(R.id.oferta_crear_fin_hora);
        waitFor(() -> "12:30".equals(finHora.getText().toString()));
    }

    /** The list's first row after a layout pass, or null while the list is empty. */
    private static View firstRow(RecyclerView list) {
        // The list is measured at a fixed 1080 by 1920 exactly, so the rows exist without a real
        // drawing pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildCount() > 0 ? list.getChildAt(0) : null;
    }

    /**
     * Compares the toString of each item with the name; a missing language fails the test with
     * that name instead of returning -1.
     */
    private static int languagePosition(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (name.equals(spinner.getItemAtPosition(i).toString())) return i;
        throw new AssertionError("no language " + name);
    }
}
