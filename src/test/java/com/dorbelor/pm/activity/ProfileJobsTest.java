/*
 * Covers changing the head picture and profile fields from my center, and registering through the
 * older two-step screens with a head picture. The flows run through the host from AccountJobs. The
 * gallery is never opened for real: pick writes a PNG to the cache directory and hands its file
 * URI back as the result of the pick intent the screen started. After each flow the test checks
 * the server store's account record, its stored files and the app's GlobalValue fields, so the
 * assertions cover both what the client sent and what it kept.
 */
package com.dorbelor.pm.activity;

import static com.dorbelor.pm.activity.AccountJobs.toast;
import static com.dorbelor.pm.activity.AccountJobs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.views.component.image.SelectPicActivity;
import com.message.ui.activity.ImprovePersonalDataActivity;
import com.message.ui.activity.MainActivity;
import com.pelnodor.BaseApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.Store;

/**
 * The head picture: from my center (ImprovePersonalDataActivity, SelectPicActivity) and in the
 * older two-step registration, through the real classes with stubs/server and the app's services.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AccountJobs {

    /** A 400x300 picture in storage, as the gallery hands it over to the screen that asked for it. */
    static void pick(Activity screen) throws Exception {
        // The same file name is rebuilt for the background assertion in the first test, so it must
        // not change here alone.
        File photo = new File(screen.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult answers an intent the screen has already started for a result, so the
        // action, data and type here must match what the screen started. The result carries only
        // the file URI of the picture.
        Intent gallery = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** In the open chooser: picks a picture from storage. */
    void pickPicture(SelectPicActivity chooser) throws Exception {
        chooser.findViewById(R.id.btn_pick_photo).performClick();
        pick(chooser);
        // The chooser finishes only after the upload, so this waits up to 10 s for it.
        host.waitFor("the upload", 10000, chooser::isFinishing);
    }

    /** sunqi logs in and opens his profile from my center's head picture; returns my center's home screen. */
    Activity openTheProfileFromMyCenter() throws Exception {
        AppHost.logIn(host.launchPastTheGuide(), "sunqi", "123456");
        // Logging in reaches the server and the messaging service, so the wait allows 30 s.
        host.waitFor("the home screen", 30000, () -> host.top() instanceof MainActivity);
        Activity home = host.top();
        home.findViewById(R.id.main_tab_mycenter).performClick();
        host.settle();
        home.findViewById(R.id.userinfo_mycenter_headIcon).performClick();
        host.settle();
        Activity profile = host.top();
        assertTrue(profile instanceof ImprovePersonalDataActivity);
        EditText name = (EditText) profile.findViewById(R.id.improve_name_edit);
        // The profile screen is used only once the server's name has filled the name field. Saving
        // earlier could send a form that is still empty.
        host.waitFor("the profile", 10000, () -> "孙七".equals(name.getText().toString()));
        // Returns the home screen, not the profile. Callers read the profile from host.top() and
        // use home to tell when saving has returned there.
        return home;
    }

    @Test
    public void changeTheHeadPictureAndTheBackgroundFromMyCenter() throws Exception {
        Activity home = openTheProfileFromMyCenter();
        Activity profile = host.top();

        profile.findViewById(R.id.improve_head_layout).performClick();
        host.settle();
        pickPicture((SelectPicActivity) host.top());
        host.waitFor("back at the profile", 5000, () -> host.top() == profile);
        // The right button saves the profile, and a successful save closes it back to my center.
        profile.findViewById(R.id.rightButton).performClick();
        host.waitFor("back at my center", 10000, () -> host.top() == home);
        assertEquals("保存成功！", toast());

        Store.Account account = store().accountByName("sunqi");
        String pic = (String) account.vol.profile.get("pic");
        // The picture name the server stored must also be the one in the app's login record. The
        // URL the app shows is ImagePath followed by that name.
        assertEquals(pic, GlobalValue.sRegistVtinfo.pic);
        assertEquals(GlobalValue.HttpValue.ImagePath + pic, GlobalValue.sHeadPicUrl);
        byte[] stored = store().files.get(pic);
        assertNotNull(pic + " not stored", stored);
        BufferedImage head = ImageIO.read(new ByteArrayInputStream(stored));
        // The stored picture has the app's head size, not the 400x300 that was picked, so the app
        // resized it before upload.
        assertEquals(GlobalValue.HEAD_IMG_W, head.getWidth());
        assertEquals(GlobalValue.HEAD_IMG_H, head.getHeight());

        // my center's background: a picture from the gallery, kept for the account
        home.findViewById(R.id.userinfo_mycenter_edit).performClick();
        // Clicking edit must have started the same gallery pick intent from home, or receiveResult
        // has nothing to answer.
        pick(home);
        String background = "file://" + new File(home.getCacheDir(), "photo.png").getPath();
        host.waitFor("the background", 10000, () -> background.equals(
                BaseApplication.getInstance().getSharedPreferences().getString("sunqi_center_bg", null)));
    }

    /** A landline with its area code and a space, saved from my center's profile. */
    @Test
    public void saveALandlineWithItsAreaCodeFromMyCenter() throws Exception {
        Activity home = openTheProfileFromMyCenter();
        Activity profile = host.top();

        type(profile, R.id.improve_telephone_edit, "0757 86281234");
        profile.findViewById(R.id.rightButton).performClick();
        host.waitFor("back at my center", 10000, () -> host.top() == home);
        assertEquals("保存成功！", toast());
        // The landline is stored verbatim, with its space, so the app's check accepts that format.
        assertEquals("0757 86281234", store().accountByName("sunqi").vol.profile.get("telephone"));
    }

    /** The older two steps (RegisterActivity, which nothing starts, then RegisterDetailActivity) with a head picture. */
    @Test
    public void registerInTwoStepsWithAHeadPicture() throws Exception {
        // Clearing the URL first means the equality at the end can only pass if this registration
        // set it.
        GlobalValue.sHeadPicUrl = null;
        RegisterActivity account = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(account, R.id.register_account_edittext, "zhouba");
        type(account, R.id.register_email_edittext, "zhouba@mail.example");
        type(account, R.id.register_password_edittext, "abc123");
        type(account, R.id.register_confirmpassword_edittext, "abc123");
        account.findViewById(R.id.btn_register).performClick();
        // Registering the account answers on another thread. The detail screen starts only after
        // that, so the wait is for a started intent.
        host.waitFor("the account", 10000, () -> shadowOf(account).peekNextStartedActivity() != null);
        RegisterDetailActivity detail = Robolectric.buildActivity(RegisterDetailActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        // The email typed in step one arrives through the intent's extras.
        assertEquals("zhouba@mail.example", ((EditText) detail.findViewById(R.id.email_edit)).getText().toString());

        chooseTeam4(detail, R.id.area_spinner, R.id.area_spinner1, R.id.area_spinner2);
        detail.findViewById(R.id.head_image_layout).performClick();
        Intent choose = shadowOf(detail).getNextStartedActivity();
        assertEquals(SelectPicActivity.class.getName(), choose.getComponent().getClassName());
        // The chooser is built from the intent the detail screen started, so its upload result
        // goes back to the detail screen.
        pickPicture(Robolectric.buildActivity(SelectPicActivity.class, choose).setup().get());
        type(detail, R.id.name_edit, "周八");
        type(detail, R.id.identity_edit, "11010519491231002X");
        type(detail, R.id.postal_address_edit, "桂城南海大道8号");
        type(detail, R.id.telephone_edit, "13800000008");
        detail.findViewById(R.id.regist_btn).performClick();
        host.waitFor("the profile", 10000, detail::isFinishing);
        // A finished registration closes the detail screen and starts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        Store.Account a = store().accountByName("zhouba");
        assertEquals("周八", a.vol.profile.get("vname"));
        // The team that chooseTeam4 picks is stored as organisation 4.
        assertEquals(4, a.vol.orgid);
        String pic = (String) a.vol.profile.get("pic");
        assertEquals(GlobalValue.sHeadPicUrl, pic);
        assertNotNull(pic + " not stored", store().files.get(pic));
    }
}
