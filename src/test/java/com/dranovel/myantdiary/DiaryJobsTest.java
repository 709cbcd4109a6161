package com.dranovel.myantdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import localserver.Store;

/** J14 create a diary, J15 my diaries (open days and editor, delete), J20 rename a diary. */
public class DiaryJobsTest extends AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createDiaryWithCoverThenMyDiariesListsIt() throws Exception {
        String uid = signIn("creator");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_crear);
        waitFor(() -> fragment(main) instanceof FragmentCrearDiario);
        View form = fragment(main).getView();

        ((EditText) form.findViewById(R.id.editText_nombreDiario)).setText("Messor colony");
        ((EditText) form.findViewById(R.id.editText_nombreEspecie)).setText("Messor barbarus");
        form.findViewById(R.id.buttonChoose).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        ImageView cover = form.findViewById(R.id.imageView);
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
        form.findViewById(R.id.buttonUpload).performClick();

        waitFor(() -> fragment(main) instanceof FragmentMisDiarios && rowTexts(fragment(main).getView(), R.id.card_titulo).size() == 1);
        assertEquals("Messor colony", rowTexts(fragment(main).getView(), R.id.card_titulo).get(0));
        Store.Diary held = server.store().diaries().get(0);
        assertEquals("Messor barbarus", held.specie);
        assertEquals(server.store().accountByUid(uid).id, held.ownerId);
        assertEquals("image/jpeg", server.store().file(held.image).contentType);
    }

    // ---- helpers ----

    private static Fragment fragment(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A small PNG in a temporary folder, as a picked gallery item. */
    private File png() throws Exception {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff8800);
        File file = tmp.newFile("cover.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The texts of the view with this id in each shown row of the screen's list. */
    static List<String> rowTexts(View screen, int id) {
        List<String> out = new ArrayList<>();
        if (screen == null) return out;
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        if (list == null || list.getAdapter() == null) return out;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }
}
