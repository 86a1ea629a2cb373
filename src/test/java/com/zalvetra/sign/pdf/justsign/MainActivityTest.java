/*
 * Drives MainActivity under Robolectric through its signature canvas, floating action menu,
 * toolbar menu and storage permission flow. setUp points external storage at one folder, removes
 * files left by earlier tests and brings the activity to the resumed state. Each test then draws a
 * stroke with synthetic touches, clicks views or menu items, and idles the main looper so posted
 * work runs. It then checks visibility, started intents, toasts, notifications and files. The save
 * and share paths are checked through the JPEG and PNG files they write and the FileProvider
 * content URIs they hand out.
 */
package com.zalvetra.sign.pdf.justsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This must equal the authority of the app's FileProvider, or getUriForFile throws and the
     * expected URIs can't be built.
     */
    private static final String AUTHORITY = "com.zalvetra.sign.pdf.justsign.provider";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private FloatingActionMenu mFabMain;
    /**
     * These are the paths where the activity is expected to write its JPEG and PNG, under the
     * shadow external storage.
     */
    private File mJpeg;
    private File mPng;

    @Before
    public void setUp() {
        // FileProvider keeps its roots for the whole process, so every test uses one storage folder.
        File storage = new File("target/external-storage").getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        mJpeg = new File(storage, "JustSign/signature.jpeg");
        mPng = new File(storage, "JustSign/signature.png");
        // The block folders are deleted first because File.delete fails on a non-empty folder;
        // return values are ignored, so files that don't exist cause no problem.
        for (File file : new File[]{new File(mJpeg, "block"), new File(mPng, "block"), mJpeg, mPng}) {
            file.delete();
        }
        // setup() runs create, start, post-create and resume and makes the window visible, so the
        // views are laid out and the menu exists.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mFabMain = mActivity.findViewById(R.id.fab_main);
    }

    private void draw() {
        View canvas = mActivity.findViewById(R.id.signature_canvas);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; one down,
        // move and up form a single stroke from (10,10) to (60,40).
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idling one second of looper time runs posted callbacks and lets short animations finish
        // before the assertions.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void selectMenuItem(int id) {
        Toolbar toolbar = mActivity.findViewById(R.id.main_toolbar);
        // performIdentifierAction invokes the item as a tap would, with no flags.
        toolbar.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private int visibility(int id) {
        return mActivity.findViewById(id).getVisibility();
    }

    private Intent nextStartedActivity() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private ShadowActivity.PermissionsRequest lastPermissionRequest() {
        return shadowOf(mActivity).getLastRequestedPermission();
    }

    private Uri contentUri(File file) {
        return FileProvider.getUriForFile(mActivity, AUTHORITY, file);
    }

    private void assertSharedPng() {
        // Sharing is expected to wrap an ACTION_SEND intent in a chooser, with the PNG's content
        // URI as the stream.
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Signature", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(contentUri(mPng), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private void assertSaved() {
        assertTrue(mJpeg.length() > 0);
        assertTrue(mPng.length() > 0);
        // The PNG path must have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mPng.getAbsolutePath()));
        NotificationManager manager =
                (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the one the save posts, and its content intent must view the JPEG
        // through the provider.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Signature saved", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(contentUri(mJpeg), view.getData());
    }

    private int menuIconResource() {
        ImageView icon = mFabMain.getMenuIconView();
        // Robolectric's drawable shadow reports which resource id the menu icon was created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithToolbarTipAndEmptyCanvas() {
        // The options menu lands in the toolbar only when it is the support action bar.
        Toolbar toolbar = mActivity.findViewById(R.id.main_toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.menu_erase));
        // The title display flag must be off, so the toolbar shows no title.
        assertEquals(0, mActivity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertEquals(View.VISIBLE, visibility(R.id.frameLayout));
        assertEquals(View.VISIBLE, visibility(R.id.iv_close_tip));
        assertEquals(View.VISIBLE, visibility(R.id.iv_empty_state));
        // With no stroke drawn yet, the action menu stays invisible.
        assertEquals(View.INVISIBLE, visibility(R.id.fab_main));
    }

    @Test
    public void drawingHidesEmptyStateAndShowsActionMenu() {
        draw();
        assertEquals(View.INVISIBLE, visibility(R.id.iv_empty_state));
        assertEquals(View.VISIBLE, visibility(R.id.fab_main));
    }

    @Test
    public void eraseClosesMenuAndClearsCanvas() {
        draw();
        // open(false) skips the animation, but the looper still idles so the open state settles
        // before the erase.
        mFabMain.open(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(mFabMain.isOpened());
        selectMenuItem(R.id.menu_erase);
        assertFalse(mFabMain.isOpened());
        assertEquals(View.VISIBLE, visibility(R.id.iv_empty_state));
        assertEquals(View.INVISIBLE, visibility(R.id.fab_main));
    }

    @Test
    public void saveWritesJpegAndPngAndNotifies() {
        // Granting the permission up front makes the click go straight to saving instead of
        // requesting it.
        shadowOf(mActivity.getApplication()).grantPermissions(STORAGE);
        draw();
        click(R.id.fab_download);
        assertSaved();
        assertEquals("Saved signature to your gallery", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSavesThenOffersPng() {
        shadowOf(mActivity.getApplication()).grantPermissions(STORAGE);
        draw();
        click(R.id.fab_share);
        assertTrue(mJpeg.exists());
        assertSharedPng();
    }

    @Test
    public void failedWritesAreReportedWithoutCrashing() {
        shadowOf(mActivity.getApplication()).grantPermissions(STORAGE);
        draw();
        // A folder that holds a file can't be replaced, so that write fails.
        new File(mJpeg, "block").mkdirs();
        click(R.id.fab_download);
        // The PNG is still written although the JPEG write failed, and no notification is posted.
        assertTrue(mPng.length() > 0);
        NotificationManager manager =
                (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        // Blocking the PNG as well makes both save and share report failure.
        mPng.delete();
        new File(mPng, "block").mkdirs();
        click(R.id.fab_download);
        assertEquals("Could not save signature", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.fab_share);
        assertEquals("Could not save signature", ShadowToast.getTextOfLatestToast());
        // A failed save must stop share before any chooser starts.
        assertEquals(null, nextStartedActivity());
    }

    @Test
    public void withoutPermissionSaveAsksForIt() {
        draw();
        click(R.id.fab_download);
        // Save asks with request code 1001 and share uses 1002, as the rationale and result tests
        // show.
        assertEquals(1001, lastPermissionRequest().requestCode);
        assertEquals(STORAGE, lastPermissionRequest().requestedPermissions[0]);
        assertFalse(mPng.exists());
    }

    @Test
    public void afterRefusalRationaleDialogYesAsks() {
        // Telling the shadow that a rationale is due makes share show the explanation dialog
        // instead of requesting at once.
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        draw();
        click(R.id.fab_share);
        assertEquals(null, lastPermissionRequest());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(mActivity.getString(R.string.show_permission_dlg_text), message.getText().toString());
        // The positive button is what triggers the request; idling lets the dialog's click handler
        // run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1002, lastPermissionRequest().requestCode);
    }

    @Test
    public void grantedPermissionGoesOnWithSaveOrShare() {
        draw();
        String[] permissions = {STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // Calling the result callback directly plays the system's answer: code 1001 resumes save
        // and 1002 resumes share.
        mActivity.onRequestPermissionsResult(1001, permissions, granted);
        assertSaved();
        // After a granted request, the toast omits the gallery wording of the direct save.
        assertEquals("Saved signature", ShadowToast.getTextOfLatestToast());
        mActivity.onRequestPermissionsResult(1002, permissions, granted);
        assertSharedPng();
    }

    @Test
    public void refusedPermissionSaysDenied() {
        draw();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        mActivity.onRequestPermissionsResult(1001, new String[]{STORAGE}, denied);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Empty permission and result arrays must also count as a refusal.
        mActivity.onRequestPermissionsResult(1002, new String[0], new int[0]);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertFalse(mPng.exists());
        assertEquals(null, nextStartedActivity());
    }

    @Test
    public void signOpensExportWhoseButtonOpensWebsite() {
        draw();
        click(R.id.fab_sign);
        Intent export = nextStartedActivity();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        // Sign must not write the signature files.
        assertFalse(mPng.exists());
        // The intent started by sign builds the export activity, so its button can be tested in
        // turn.
        ExportActivity exportActivity = Robolectric.buildActivity(ExportActivity.class, export).setup().get();
        exportActivity.findViewById(R.id.btn_open_website).performClick();
        Intent web = shadowOf(exportActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(Constants.SIGNEASY_WEBSITE), web.getData());
    }

    @Test
    public void privacyAndTermsOpenTheirPages() {
        selectMenuItem(R.id.privacy);
        Intent privacy = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse(Constants.SIGNEASY_PRIVACY_POLICY_URL), privacy.getData());
        selectMenuItem(R.id.terms);
        assertEquals(Uri.parse(Constants.SIGNEASY_TERM_SERVICE_URL), nextStartedActivity().getData());
    }

    @Test
    public void closingTipHidesItUntilRecreated() {
        click(R.id.iv_close_tip);
        assertEquals(View.GONE, visibility(R.id.frameLayout));
        // recreate() rebuilds the activity, and the tip shows again, so its dismissal is not kept
        // across recreation.
        mActivity = mController.recreate().get();
        assertEquals(View.VISIBLE, visibility(R.id.frameLayout));
    }

    @Test
    public void menuIconShowsClearWhileOpenAndDoneWhileClosed() {
        draw();
        // This open is animated, so the icon is checked only after a second of looper time lets
        // the animation finish.
        mFabMain.open(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(R.drawable.ic_clear_white_24px, menuIconResource());
        mFabMain.close(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(R.drawable.ic_done_white_24px, menuIconResource());
    }
}
