/*
 * Tests starting, listing and validating multi-doctor (MDT) requests through the app's screens
 * against the stub server. Gallery stands in for the phone's MediaStore, so the photo chooser
 * lists PNG files that picture writes under the app's files directory. invite opens the hospital
 * picker from one doctor row and picks a hospital and department. mdt seeds stored requests
 * directly. The first test follows a whole request from a patient chat through both form steps,
 * then checks the stored "mdts", "mdt_photos" and "messages" rows.
 */
package com.alvitra.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvitra.R;
import com.alvitra.activity.BaseWebViewForPayActivity;
import com.alvitra.activity.ConversationDetailActivity;
import com.alvitra.activity.FindDoctorByHospitalActivity;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MyMDTHistoryActivity;
import com.alvitra.activity.PhotoChooseActivity;
import com.alvitra.activity.ReleaseMDTFirstStepActivity;
import com.alvitra.activity.ReleaseMDTSecondStepActivity;
import com.alvitra.fragment.MDTFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ChatApi;
import stubserver.PatientApi;

@RunWith(RobolectricTestRunner.class)
public class MdtTest extends A11Support {

    /** The phone's picture gallery (MediaStore), holding the pictures a test puts there. */
    public static class Gallery extends ContentProvider {
        public static final List<String> PATHS = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : PATHS) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }
    }

    /**
     * Writes a 40x40 PNG into a DCIM folder under the app's files directory and returns its path
     * for Gallery.PATHS.
     */
    static String picture(String name) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    void invite(ReleaseMDTSecondStepActivity step, int row, String hospital, String department) throws Exception {
        ListView doctors = step.findViewById(R.id.list);
        // A fresh row view is built for the given position and its hospital-and-department area
        // clicked, which starts the picker.
        doctors.getAdapter().getView(row, null, doctors).findViewById(R.id.hospital_and_department_layout).performClick();
        FindDoctorByHospitalActivity picker = nextActivity();
        pick(picker, hospital, department);
        // Picking a hospital and department must close the picker and hand the choice back to that
        // row.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void startsAnMdtRequestWithPhotosAndTwoInvitedDoctors() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        me.put("doctor_name", "张医生");
        hospital("协和医院", "心内科");
        hospital("人民医院", "影像科");
        Gallery.PATHS.clear();
        Gallery.PATHS.add(picture("a.png"));
        Gallery.PATHS.add(picture("b.png"));
        // Registered under the "media" authority, so MediaStore image queries reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The chooser needs read access to external storage before it can list the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        long patient = PatientApi.addPatient(server.store, me.getLong("pk"), "钱五", "13655551111").getLong("patient_pk");
        // The patient's message creates the conversation row that opens the chat.
        ChatApi.newMessage(server.store, new JSONObject().put("from_user", "pat_" + patient).put("to_user", "doc_" + me.getLong("pk"))
                .put("actual_sender", "pat_" + patient).put("type", "TXT").put("text", "医生你好").put("doctor_pk", me.getLong("pk")));

        // From the chat with the patient: its more panel.
        MainActivity main = launchMain();
        ListView conversations = main.findViewById(android.R.id.list);
        waitUntil(() -> rowOf(conversations, "医生你好") >= 0);
        clickRow(conversations, "医生你好");
        Activity chatScreen = nextActivity();
        chatScreen.findViewById(R.id.input_attach_layout).performClick();
        waitUntil(() -> chatScreen.findViewById(R.id.add_mdt) != null);
        chatScreen.findViewById(R.id.add_mdt).performClick();
        ReleaseMDTFirstStepActivity first = nextActivity();
        assertEquals("钱五", ((TextView) first.findViewById(R.id.patient_name_tv)).getText().toString());
        GridView photos = first.findViewById(R.id.photo_grid_view);
        // The first grid cell opens the photo chooser.
        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        PhotoChooseActivity choose = nextActivity();
        GridView gallery = choose.findViewById(R.id.grid_view);
        assertEquals(2, gallery.getAdapter().getCount());
        gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.status_icon).performClick();
        gallery.getAdapter().getView(1, null, gallery).findViewById(R.id.status_icon).performClick();
        choose.findViewById(R.id.right).performClick();
        // Each chosen picture is uploaded as an "mdt_photos" row. settle then lets the grid
        // redraw.
        waitUntil(() -> server.store.all("mdt_photos").size() == 2);
        settle();
        // After two photos the grid has three items, one more than the photos chosen.
        assertEquals(3, photos.getAdapter().getCount());

        ((EditText) first.findViewById(R.id.age_et)).setText("45");
        ((EditText) first.findViewById(R.id.phone_num_et)).setText("13912345678");
        ((EditText) first.findViewById(R.id.desease_info_et)).setText("胸痛三天");
        // Choosing female is stored as patient_sex "F".
        first.findViewById(R.id.female_tv).performClick();
        first.findViewById(R.id.next_step_btn).performClick();
        ReleaseMDTSecondStepActivity second = nextActivity();
        invite(second, 0, "协和医院", "心内科");
        // Adds a second doctor row, which invite fills at position 1.
        second.findViewById(R.id.add_doctor_btn).performClick();
        invite(second, 1, "人民医院", "影像科");
        second.findViewById(R.id.commit_btn).performClick();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The chat with the patient opens over the main screen.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConversationDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("pat_" + patient, chat.getStringExtra("CHAT_ID"));
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        JSONObject mdt = server.store.all("mdts").get(0);
        assertEquals("钱五", mdt.getString("patient_name"));
        assertEquals("F", mdt.getString("patient_sex"));
        assertEquals(2, mdt.getJSONArray("photo_pks").length());
        assertEquals("影像科", mdt.getJSONArray("invitations").getJSONObject(1).getString("department_name"));
        // The patient also receives a message of type "MDT" about the request.
        assertEquals("MDT", server.store.first("messages", "to_user", "pat_" + patient).getString("type"));
    }

    /**
     * Seeds a pending request by `by` with one invitation to 协和医院心内科 and a page URL built from the
     * patient name.
     */
    JSONObject mdt(JSONObject by, String patient, String intro) throws Exception {
        return server.store.insert("mdts", new JSONObject().put("doctor_pk", by.getLong("pk")).put("patient_name", patient)
                .put("patient_age", 60).put("patient_sex", "M").put("disease_intro", intro).put("status", "PND")
                .put("url", "http://127.0.0.1/wap/mdt/" + patient + "/").put("invitations", new JSONArray()
                        .put(new JSONObject().put("hospital_name", "协和医院").put("department_name", "心内科"))));
    }

    @Test
    public void theMdtPageListsRequestsToJoinAndTheHistoryListsMineAndJoinedOnes() throws Exception {
        JSONObject me = loggedInDoctor("VRF");
        JSONObject wang = doctor("王医生", -1, "");
        mdt(wang, "钱五", "咳嗽两周");
        JSONObject joined = mdt(wang, "孙六", "骨折");
        // An application row ties this doctor to the 骨折 request, so its row is marked "已申请" and it
        // shows under joined ones.
        server.store.insert("mdt_applications", new JSONObject().put("mdt_pk", joined.getLong("pk")).put("doctor_pk", me.getLong("pk")));
        mdt(me, "赵四", "头痛");
        mdt(me, "周七", "失眠");
        MainActivity main = launchMain();
        // The page was a tab of the main screen ("mdt"); it is put there as its tab did.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main, new MDTFragment(), "mdt").commit();
        waitUntil(() -> main.findViewById(R.id.release_mdt_btn) != null
                && rowOf(main.findViewById(R.id.list), "咳嗽两周") >= 0);
        ListView open = main.findViewById(R.id.list);
        assertTrue(texts(row(open, "咳嗽两周")).contains("协和医院心内科"));
        assertTrue(texts(row(open, "骨折")).contains("已申请"));
        // This doctor's own requests are left out of the open list.
        assertEquals(-1, rowOf(open, "头痛"));

        main.findViewById(R.id.right).performClick();
        MyMDTHistoryActivity history = nextActivity();
        waitUntil(() -> rowOf(history.findViewById(R.id.list), "赵四") >= 0);
        assertTrue(rows(history.findViewById(R.id.list)).contains("周七"));
        // The history's first tab lists only this doctor's own requests; tab 1 lists only the one
        // joined.
        assertEquals(-1, rowOf(history.findViewById(R.id.list), "钱五"));
        ((TabHost) history.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitUntil(() -> rowOf(history.findViewById(R.id.list), "骨折") >= 0);
        assertEquals(1, ((ListView) history.findViewById(R.id.list)).getAdapter().getCount());
        clickRow(history.findViewById(R.id.list), "骨折");
        Activity page = nextActivity();
        assertTrue(page instanceof BaseWebViewForPayActivity);
        // A joined request opens the web page screen with the request's stored url.
        assertEquals(joined.getString("url"), page.getIntent().getStringExtra("arg_url"));
    }

    @Test
    public void aRecycledDoctorRowKeepsTheRemarkOfTheInvitationItShowedBefore() throws Exception {
        loggedInDoctor("VRF");
        hospital("协和医院", "心内科");
        // The second step is started directly with the extras the first step would pass.
        ReleaseMDTSecondStepActivity second = start(ReleaseMDTSecondStepActivity.class, new Intent()
                .putExtra("arg_patient_name", "钱五").putExtra("arg_patient_age", "45").putExtra("arg_patient_sex", "F")
                .putExtra("arg_patient_phone_num", "13912345678").putExtra("arg_desease_intro", "胸痛"));
        invite(second, 0, "协和医院", "心内科");
        second.findViewById(R.id.add_doctor_btn).performClick();
        ListView doctors = second.findViewById(R.id.list);
        // The remark is typed into the row view built for position 0.
        View row = doctors.getAdapter().getView(0, null, doctors);
        ((EditText) row.findViewById(R.id.remark_et)).setText("请看心电图");
        // The list reuses the row for the second invitation, as it does on a scroll.
        doctors.getAdapter().getView(1, row, doctors);
        second.findViewById(R.id.commit_btn).performClick();
        waitUntil(() -> !server.store.all("mdts").isEmpty());
        assertEquals("请看心电图", server.store.all("mdts").get(0).getJSONArray("invitations").getJSONObject(0).getString("remark"));
    }

    @Test
    public void anMdtRequestNeedsAValidAgeAndPhoneAndAnInvitedHospital() throws Exception {
        loggedInDoctor("VRF");
        ReleaseMDTFirstStepActivity first = start(ReleaseMDTFirstStepActivity.class, new Intent()
                .putExtra("arg_patient_name", "钱五").putExtra("arg_patient_pk", 7L).putExtra("arg_from_type", "type_conversation"));
        ((EditText) first.findViewById(R.id.age_et)).setText("045");
        ((EditText) first.findViewById(R.id.phone_num_et)).setText("1391234567");
        // Next stays disabled while the disease description is empty.
        assertTrue(!first.findViewById(R.id.next_step_btn).isEnabled());
        ((EditText) first.findViewById(R.id.desease_info_et)).setText("胸痛");
        first.findViewById(R.id.next_step_btn).performClick();
        // Checks run one at a time: first the age message, then, once the age is fixed, the phone
        // message.
        waitUntil(() -> showsDialog(first, "年龄不正确"));
        dialog(first).dismiss();
        ((EditText) first.findViewById(R.id.age_et)).setText("45");
        first.findViewById(R.id.next_step_btn).performClick();
        waitUntil(() -> showsDialog(first, "手机号不正确"));
        dialog(first).dismiss();
        ((EditText) first.findViewById(R.id.phone_num_et)).setText("13912345678");
        first.findViewById(R.id.next_step_btn).performClick();
        ReleaseMDTSecondStepActivity second = nextActivity();

        second.findViewById(R.id.commit_btn).performClick();
        // Committing without any hospital and department picked shows a prompt instead of sending.
        waitUntil(() -> showsDialog(second, "请填写所需医生医院和科室~"));
        second.findViewById(R.id.qpgjk_protocol_img).performClick();
        // Tapping the protocol image disables commit, and no request was ever stored.
        assertTrue(!second.findViewById(R.id.commit_btn).isEnabled());
        assertTrue(server.store.all("mdts").isEmpty());
    }
}
