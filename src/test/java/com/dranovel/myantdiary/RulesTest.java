/*
 * Checks the Functions helpers and the level unlock tables under Robolectric, because some of them
 * need Android resources and views. Most tests are tables of input and expected output. The text
 * block tests build a bare activity, add a block through Functions.crearTexto, and click its bold
 * button, which is found by its position in the view tree.
 */
package com.dranovel.myantdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on: Functions (numbers, levels, hashes, dates, text formatting) and the level unlocks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    // ---- Functions.format ----

    @Test
    public void formatShortensToAUnitWithOneDecimalBelowTenUnits() {
        // Below 1000 the number is shown whole; from 1000 on it is divided into k, M, G or E.
        assertEquals("0", Functions.format(0));
        assertEquals("999", Functions.format(999));
        assertEquals("1k", Functions.format(1000));
        // 1234 / 1000 = 1.234, and one decimal is kept below ten units, giving "1.2k".
        assertEquals("1.2k", Functions.format(1234));
        assertEquals("9.9k", Functions.format(9999));      // cut, not rounded
        assertEquals("12k", Functions.format(12345));      // no decimal from ten units on
        assertEquals("999k", Functions.format(999_999));
        // 1_500_000 reaches the M unit, so it becomes 1.5M.
        assertEquals("1.5M", Functions.format(1_500_000));
        assertEquals("2G", Functions.format(2_000_000_000L));
    }

    @Test
    public void formatKeepsTheSignOfNegativesIncludingMinValue() {
        assertEquals("-1.5k", Functions.format(-1500));
        assertEquals("-999", Functions.format(-999));
        // Long.MAX_VALUE is about 9.22 × 10^18, which is the E unit and gives 9.2.
        assertEquals("9.2E", Functions.format(Long.MAX_VALUE));
        // Long.MIN_VALUE cannot be negated within a long, because its negation overflows back to
        // itself, so this case checks that the sign is handled without that overflow.
        assertEquals("-9.2E", Functions.format(Long.MIN_VALUE));
    }

    // ---- Functions.getLevel ----

    @Test
    public void levelThresholdsAreCumulativeAndCappedAt100() {
        // Negative points still give level 1, the lowest level.
        assertEquals(1, Functions.getLevel(-5));
        assertEquals(1, Functions.getLevel(10));
        assertEquals(2, Functions.getLevel(11));        // 11 points for the first step
        assertEquals(2, Functions.getLevel(23));
        // Each step costs 2 points more than the one before it: 11, 13, 15, so the thresholds are
        // 11, 24 and 39.
        assertEquals(3, Functions.getLevel(24));        // 11 + 13
        assertEquals(4, Functions.getLevel(39));        // 11 + 13 + 15
        // One point separates level 99 from 100, and no value, up to Long.MAX_VALUE, goes past
        // 100.
        assertEquals(99, Functions.getLevel(78_287_438));
        assertEquals(100, Functions.getLevel(78_287_439));
        assertEquals(100, Functions.getLevel(Long.MAX_VALUE));
    }

    // ---- Functions.MD5 ----

    @Test
    public void md5IsLowercaseHexWithZeroPaddedBytes() {
        // Known digests check for lowercase output and two hex digits for every byte.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Functions.MD5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Functions.MD5("abc"));   // holds the byte 0x01
    }

    // ---- Functions.formatearFecha / formatearRegistro ----

    @Test
    public void datesAreReadOrGiveNullWhenBad() {
        Date fecha = Functions.formatearFecha("2021-03-04 10:20:30");
        assertEquals(1614853230000L, fecha.getTime());              // read as UTC
        // formatearRegistro prints the same input as day/month/year.
        assertEquals("04/03/2021", Functions.formatearRegistro("2021-03-04 10:20:30"));
        assertNull(Functions.formatearFecha("not a date"));
        // An input already in day/month/year form does not match the expected pattern, so the
        // result is null.
        assertNull(Functions.formatearRegistro("04/03/2021"));
    }

    // ---- Functions.getRelativeTime ----

    @Test
    public void relativeTimeIsJustNowWithinAMinuteEitherSideOfNow() {
        Context context = RuntimeEnvironment.getApplication();
        String justNow = context.getString(R.string.just_now);
        // now is read once, so the ±50 s cases stay 10 s inside the one-minute window even if the
        // calls run a little later.
        long now = System.currentTimeMillis();
        assertEquals(justNow, Functions.getRelativeTime(new Date(now - 50_000), context).toString());
        assertEquals(justNow, Functions.getRelativeTime(new Date(now + 50_000), context).toString());
        // Five minutes either side falls outside the window and must give a real relative time.
        assertNotEquals(justNow, Functions.getRelativeTime(new Date(now - 5 * 60_000), context).toString());
        assertNotEquals(justNow, Functions.getRelativeTime(new Date(now + 5 * 60_000), context).toString());
    }

    // ---- Functions text block: formatting a selection ----

    @Test
    public void boldTurnsOnForTheSelectionAndOffAgain() {
        EditText text = textBlock();
        text.setText("hello big world");
        // Characters 6 to 9 cover "big".
        text.setSelection(6, 9);
        boldButton(text).performClick();
        // The HTML round trip leaves a line break at the end; the words stay in place.
        assertEquals("hello big world", text.getText().toString().trim());
        // Only the selected word carries a bold span.
        assertEquals("big", boldText(text));

        // Clicking bold again on the same range turns the style off.
        text.setSelection(6, 9);
        boldButton(text).performClick();
        assertEquals("hello big world", text.getText().toString().trim());
        assertEquals("", boldText(text));
    }

    @Test
    public void anEmptySelectionAsksToSelectText() {
        EditText text = textBlock();
        text.setText("hello");
        // A collapsed selection at offset 2 has no text to format.
        text.setSelection(2);
        boldButton(text).performClick();
        // The main looper is run so the posted toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text.getContext().getString(R.string.select_text), ShadowToast.getTextOfLatestToast());
        assertEquals("", boldText(text));
    }

    /** A text block as ActivityCrearDia adds it, in a screen holding only the blocks' container. */
    private EditText textBlock() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout contenido = new LinearLayout(activity);
        // The container gets the id the block code looks for, so the screen holds nothing else.
        contenido.setId(R.id.crear_diario_dia_contenido);
        contenido.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(contenido);
        return (EditText) Functions.crearTexto(activity);
    }

    private static android.view.View boldButton(EditText text) {
        ViewGroup block = (ViewGroup) text.getParent();
        // The toolbar is the first child of the block's second child, and bold is its first
        // button, so changing the block layout breaks this lookup.
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) block.getChildAt(1)).getChildAt(0);
        return toolbar.getChildAt(0);
    }

    private static String boldText(EditText text) {
        Spanned s = text.getText();
        StringBuilder bold = new StringBuilder();
        // Text under each bold StyleSpan is appended; other styles are skipped, and several bold
        // runs would be joined into one string.
        for (StyleSpan span : s.getSpans(0, s.length(), StyleSpan.class))
            if (span.getStyle() == Typeface.BOLD)
                bold.append(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)));
        return bold.toString();
    }

    // ---- DesbloqueosNivel and Desbloqueo ----

    @Test
    public void eachLevelAllowsItsBlockCounts() {
        assertTrue(DesbloqueosNivel.estaDesbloqueado(1, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 1));
        // One text block is allowed from level 1, a second only from level 5.
        assertFalse(DesbloqueosNivel.estaDesbloqueado(4, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 2));
        assertTrue(DesbloqueosNivel.estaDesbloqueado(5, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 2));
        // Even level 100 allows at most 11 text blocks, as the maximum below confirms.
        assertFalse(DesbloqueosNivel.estaDesbloqueado(100, Desbloqueo.CANTIDAD_BLOQUE_TEXTO, 12));
        assertTrue(DesbloqueosNivel.estaDesbloqueado(12, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, 3));
        assertFalse(DesbloqueosNivel.estaDesbloqueado(18, Desbloqueo.CANTIDAD_BLOQUE_IMAGEN, 4));
        // Video blocks unlock at level 10 and YouTube blocks at level 7.
        assertFalse(DesbloqueosNivel.estaDesbloqueado(9, Desbloqueo.CANTIDAD_BLOQUE_VIDEO, 1));
        assertTrue(DesbloqueosNivel.estaDesbloqueado(10, Desbloqueo.CANTIDAD_BLOQUE_VIDEO, 1));
        assertFalse(DesbloqueosNivel.estaDesbloqueado(6, Desbloqueo.CANTIDAD_BLOQUE_YOUTUBE, 1));
        assertTrue(DesbloqueosNivel.estaDesbloqueado(7, Desbloqueo.CANTIDAD_BLOQUE_YOUTUBE, 1));
        assertEquals(11, DesbloqueosNivel.obtenerMaximoValor(100, Desbloqueo.CANTIDAD_BLOQUE_TEXTO));
        assertEquals(4, DesbloqueosNivel.obtenerMaximoValor(100, Desbloqueo.CANTIDAD_BLOQUE_VIDEO));
    }

    @Test
    public void videoSizeGrowsWithTheLevel() {
        // 0 MB below level 10 means no video at all; the limit then rises in steps up to 200 MB at
        // level 100.
        assertEquals(0, DesbloqueosNivel.obtenerMaximoValor(9, Desbloqueo.PESO_VIDEO));
        assertEquals(30, DesbloqueosNivel.obtenerMaximoValor(10, Desbloqueo.PESO_VIDEO));
        assertEquals(75, DesbloqueosNivel.obtenerMaximoValor(49, Desbloqueo.PESO_VIDEO));
        assertEquals(100, DesbloqueosNivel.obtenerMaximoValor(50, Desbloqueo.PESO_VIDEO));
        assertEquals(200, DesbloqueosNivel.obtenerMaximoValor(100, Desbloqueo.PESO_VIDEO));
    }

    @Test
    public void aLevelUpListsWhatItUnlocks() {
        // The result is indexed by the Desbloqueo constants and holds an entry only for the kinds
        // that change between the two levels.
        Desbloqueo[] from9to12 = DesbloqueosNivel.buscarDesbloqueados(9, 12);
        assertEquals("3 bloques de texto por post.", from9to12[Desbloqueo.CANTIDAD_BLOQUE_TEXTO].toString());
        assertEquals("3 imágenes por post.", from9to12[Desbloqueo.CANTIDAD_BLOQUE_IMAGEN].toString());
        assertEquals("1 video por post.", from9to12[Desbloqueo.CANTIDAD_BLOQUE_VIDEO].toString());
        // YouTube unlocks at level 7, which is outside this range, so its slot is null.
        assertNull(from9to12[Desbloqueo.CANTIDAD_BLOQUE_YOUTUBE]);
        assertEquals("Máximo de 30MB por video.", from9to12[Desbloqueo.PESO_VIDEO].toString());
        assertEquals("1 video de YouTube por post.",
                DesbloqueosNivel.buscarDesbloqueados(6, 7)[Desbloqueo.CANTIDAD_BLOQUE_YOUTUBE].toString());
        // The same level on both ends unlocks nothing, so every slot is null.
        for (Desbloqueo d : DesbloqueosNivel.buscarDesbloqueados(12, 12)) assertNull(d);
    }
}
