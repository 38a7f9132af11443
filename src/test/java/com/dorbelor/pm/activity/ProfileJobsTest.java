package com.dorbelor.pm.activity;

import static com.dorbelor.pm.activity.RegisterJobsTest.next;
import static com.dorbelor.pm.activity.RegisterJobsTest.type;
import static com.dorbelor.pm.activity.RegisterJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.views.component.image.SelectPicActivity;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.message.ui.activity.ImprovePersonalDataActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.Main;
import server.Store;

/**
 * The head picture from my center (ImprovePersonalDataActivity, SelectPicActivity), against the
 * replacement server started in-process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = ShadowToastWithoutText.class)
public class ProfileJobsTest {
    static Main server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RegisterJobsTest.startReplacement();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void notFirstLaunch() {
        RegisterJobsTest.pastFirstLaunch();
    }

    /** What LoginLogic keeps of a login (funid 3) in GlobalValue.sRegistVtinfo. */
    static void loggedIn(String account, String password) throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final JSONObject[] reply = new JSONObject[1];
        new HttpAdapter(screen, new IConnectListener() {
            @Override public void onStart(THttpRequest request) {}
            @Override public void onFinish(THttpRequest request, IResponse response) {
                reply[0] = (JSONObject) response.getResponse();
            }
            @Override public void onException(THttpRequest request, int code) {}
        }).reqLogin(account, password, false);
        waitUntil("login", () -> reply[0] != null);
        GlobalValue.sRegistVtinfo = HttpDataPaser.paserLoginVtinfo(reply[0]);
    }

    /** In the chooser the screen opened: picks a 400x300 picture from storage, as the gallery would hand it over. */
    static void pickPicture(Activity screen) throws Exception {
        SelectPicActivity chooser = next(screen, SelectPicActivity.class);
        chooser.findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chooser).getNextStartedActivity(); // the gallery: the system's, not the app's
        File photo = new File(chooser.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitUntil("the upload", chooser::isFinishing);
    }

    @Test
    public void changeTheHeadPicture() throws Exception {
        loggedIn("sunqi", "123456");
        ImprovePersonalDataActivity profile = Robolectric.buildActivity(ImprovePersonalDataActivity.class).setup().get();
        EditText name = (EditText) profile.findViewById(R.id.improve_name_edit);
        waitUntil("the profile", () -> "孙七".equals(name.getText().toString()));

        profile.findViewById(R.id.improve_head_layout).performClick();
        pickPicture(profile);

        profile.findViewById(R.id.rightButton).performClick();
        waitUntil("the save", profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals("保存成功！", String.valueOf(ShadowToast.getTextOfLatestToast()));

        Store.Account account = server.store.accountByName("sunqi");
        String pic = (String) account.vol.profile.get("pic");
        assertEquals(pic, GlobalValue.sRegistVtinfo.pic);
        assertEquals(GlobalValue.HttpValue.ImagePath + pic, GlobalValue.sHeadPicUrl);
        byte[] stored = server.store.files.get(pic);
        assertNotNull(pic + " not stored", stored);
        BufferedImage head = ImageIO.read(new ByteArrayInputStream(stored));
        assertEquals(GlobalValue.HEAD_IMG_W, head.getWidth());
        assertEquals(GlobalValue.HEAD_IMG_H, head.getHeight());
    }

    /** The older two steps (RegisterActivity, which nothing starts, then RegisterDetailActivity) with a head picture. */
    @Test
    public void registerInTwoStepsWithAHeadPicture() throws Exception {
        GlobalValue.sHeadPicUrl = null;
        RegisterActivity account = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(account, R.id.register_account_edittext, "zhouba");
        type(account, R.id.register_email_edittext, "zhouba@mail.example");
        type(account, R.id.register_password_edittext, "abc123");
        type(account, R.id.register_confirmpassword_edittext, "abc123");
        account.findViewById(R.id.btn_register).performClick();
        waitUntil("the account", () -> shadowOf(account).peekNextStartedActivity() != null);
        RegisterDetailActivity detail = next(account, RegisterDetailActivity.class);
        assertEquals("zhouba@mail.example", ((EditText) detail.findViewById(R.id.email_edit)).getText().toString());

        RegisterJobsTest.chooseTeam4(detail, R.id.area_spinner, R.id.area_spinner1, R.id.area_spinner2);
        detail.findViewById(R.id.head_image_layout).performClick();
        pickPicture(detail);
        type(detail, R.id.name_edit, "周八");
        type(detail, R.id.identity_edit, "11010519491231002X");
        type(detail, R.id.postal_address_edit, "桂城南海大道8号");
        type(detail, R.id.telephone_edit, "13800000008");
        detail.findViewById(R.id.regist_btn).performClick();
        waitUntil("the profile", () -> shadowOf(detail).peekNextStartedActivity() != null);
        next(detail, LoginActivity.class);

        Store.Account a = server.store.accountByName("zhouba");
        assertEquals("周八", a.vol.profile.get("vname"));
        assertEquals(4, a.vol.orgid);
        String pic = (String) a.vol.profile.get("pic");
        assertEquals(GlobalValue.sHeadPicUrl, pic);
        assertNotNull(pic + " not stored", server.store.files.get(pic));
    }
}
