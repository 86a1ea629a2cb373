/*
 * A single screen for drawing a signature, then saving or sharing it as an image file. A floating
 * action menu appears only once the canvas reports that drawing has started, and it hides again on
 * clear. Save and share both go through checkPermissions. It either runs the operation at once, or
 * it requests external-storage write access using the operation type as the request code.
 * onRequestPermissionsResult reads that code back to resume the right operation. saveSignature
 * writes a JPEG and a PNG copy, registers them with the media scanner and posts a notification for
 * the JPEG. It returns the PNG's URI, which shareSignature sends through a chooser.
 */
package com.zalvetra.sign.pdf.justsign;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

public class MainActivity extends AppCompatActivity {

    private FloatingActionMenu mFabMain;
    private FloatingActionButton mFabShare, mFabSign, mFabDownload;
    private SignaturePadInk mViewSignatureCanvas;
    /**
     * Reassigned by every saveSignature call to the PNG in the JustSign folder; signatureFileJPG
     * is the JPEG counterpart.
     */
    private File signatureFile;
    private File signatureFileJPG;
    /**
     * Both values act as the operation selector passed to checkPermissions and as the permission
     * request code, so the chosen operation survives the system permission dialog.
     */
    private static final int OPERATION_TYPE_SAVE = 1001;
    private static final int OPERATION_TYPE_SHARE = 1002;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        //region Setup Floating Action Buttons
        // initialize fab buttons
        mFabMain = findViewById(R.id.fab_main);

        mFabShare = findViewById(R.id.fab_share);
        mFabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing saves the files first, so it needs the same write permission as download
                // and follows the same path.
                checkPermissions(OPERATION_TYPE_SHARE);
            }
        });

        mFabSign = findViewById(R.id.fab_sign);
        mFabSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the export screen directly; no permission is checked on this path.
                startActivity(new Intent(MainActivity.this, ExportActivity.class));
            }
        });

        mFabDownload = findViewById(R.id.fab_download);
        mFabDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions(OPERATION_TYPE_SAVE);
            }
        });
        // Hidden at start; the listener below shows it only after the canvas reports a start of
        // signing, so save and share are offered only while there is ink.
        mFabMain.setVisibility(View.INVISIBLE);

        //endregion

        //region Setup Signature Canvas
        mViewSignatureCanvas = findViewById(R.id.signature_canvas);
        final ImageView backgroundImage = findViewById(R.id.iv_empty_state);

        // Keeps the empty-state image and the action menu in opposite visibility: starting to sign
        // hides the image and shows the menu, and clearing reverses both.
        mViewSignatureCanvas.setOnSignedListener(new SignaturePadInk.OnSignedListener() {
            @Override
            public void onStartSign() {
                backgroundImage.setVisibility(View.INVISIBLE);
                mFabMain.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClear() {
                backgroundImage.setVisibility(View.VISIBLE);
                mFabMain.setVisibility(View.INVISIBLE);
            }
        });
        //endregion

        //region Setup Action Bar
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        // Guarded so a layout without this toolbar still loads; getSupportActionBar only returns
        // the bar after setSupportActionBar, so the three calls stay inside the branch.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setElevation(3f);
        }

        //endregion

        //region Setup Tips Area
        ImageView ivCloseTip = findViewById(R.id.iv_close_tip);
        ivCloseTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GONE rather than INVISIBLE, so the tip area stops taking up layout space once
                // dismissed.
                RelativeLayout tipArea = findViewById(R.id.frameLayout);
                tipArea.setVisibility(View.GONE);
            }
        });
        //endregion

        //region Fab change icon
        mFabMain.setIconAnimated(false);
        mFabMain.setClosedOnTouchOutside(true);
        mFabMain.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    mFabMain.getMenuIconView().setImageResource(R.drawable.ic_clear_white_24px);
                } else {
                    mFabMain.getMenuIconView().setImageResource(R.drawable.ic_done_white_24px);
                }
            }
        });

        //endregion

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The menu is closed first, so it is not left expanded while the canvas is cleared.
            case R.id.menu_erase:
                if (mFabMain.isOpened()) {
                    mFabMain.close(true);
                }
                eraseSignature();
                break;
            case R.id.privacy:
                // The page opens in whichever app handles view intents for the parsed address.
                Intent privacyLink = new Intent(Intent.ACTION_VIEW);
                privacyLink.setData(Uri.parse(Constants.SIGNEASY_PRIVACY_POLICY_URL));
                startActivity(privacyLink);
                break;
            case R.id.terms:
                Intent termsLink = new Intent(Intent.ACTION_VIEW);
                termsLink.setData(Uri.parse(Constants.SIGNEASY_TERM_SERVICE_URL));
                startActivity(termsLink);
                break;
            default:

                break;
        }
        // Every item, handled or not, still goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Writes the canvas to a JustSign folder under external storage twice: once as an opaque JPEG
     * and once as a transparent PNG, each replacing an earlier file of the same name. The two
     * writes fail independently. The JPEG result only decides whether a notification appears. The
     * returned value is the PNG's URI, so null means the PNG failed even if the JPEG was written.
     */
    private URI saveSignature() {
        URI savedImageUri = null;
        URI savedImageUriJPG = null;
        String root = Environment.getExternalStorageDirectory().toString();
        File justSignDirectory = new File(root + "/JustSign");
        // The mkdirs result is ignored; if the folder cannot be made, opening the stream below
        // throws, the exception is caught, and that URI stays null.
        justSignDirectory.mkdirs();

        //Save JPEG signature
        signatureFileJPG = new File(justSignDirectory, "signature.jpeg");
        // The earlier copy is removed, so the folder holds only the latest drawing under this
        // name.
        if (signatureFileJPG.exists()) {
            signatureFileJPG.delete();
        }

        try {
            FileOutputStream fos = new FileOutputStream(signatureFileJPG);
            Bitmap bitmapImage = mViewSignatureCanvas.getSignatureBitmap();
            // 100 is the highest JPEG quality; JPEG carries no alpha, so this copy uses the opaque
            // bitmap.
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            Log.d("JUSTSIGN DEBUG", "URI is : " + signatureFileJPG.toURI());
            // Assigned only after the write, flush and close all succeed, so any exception leaves
            // it null.
            savedImageUriJPG = signatureFileJPG.toURI();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Save Transparent PNG image
        signatureFile = new File(justSignDirectory, "signature.png");
        if (signatureFile.exists()) {
            signatureFile.delete();
        }

        try {
            FileOutputStream fos = new FileOutputStream(signatureFile);
            // PNG keeps alpha, so this copy uses the transparent bitmap; the quality argument has
            // no effect for this lossless format.
            Bitmap bitmapImage = mViewSignatureCanvas.getTransparentSignatureBitmap();
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Log.d("JUSTSIGN DEBUG", "URI is : " + signatureFile.toURI());
            savedImageUri = signatureFile.toURI();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Add to Gallery
        MediaScannerConnection.scanFile(this, new String[]{signatureFile.getAbsolutePath(),
                signatureFileJPG.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
            }
        });

        //Show notification after the JPEG version of the signature has been saved.
        if (savedImageUriJPG != null) {
            // The file is exposed through the app's FileProvider authority as a content URI that
            // the viewer opened from the notification can read; this authority string has to match
            // the declared provider, or getUriForFile throws.
            Uri bmpUri = FileProvider.getUriForFile(this, "com.zalvetra.sign.pdf.justsign.provider", new File(savedImageUriJPG));
            showLocalNotification(bmpUri);
        }

        // Sharing uses this value, so the transparent PNG is what gets sent.
        return savedImageUri;
    }

    /**
     * Takes saveSignature's result; null is reported with a toast and nothing is shared.
     */
    private void shareSignature(URI savedImageUri) {
        Uri bmpUri;
        Intent shareIntent;
        if (savedImageUri == null) {
            Toast.makeText(getApplicationContext(), "Could not save signature", Toast.LENGTH_SHORT).show();
            return;
        }
        // Same FileProvider authority as the notification path, giving the receiving app a content
        // URI instead of a raw file path.
        bmpUri = FileProvider.getUriForFile(this, "com.zalvetra.sign.pdf.justsign.provider", new File(savedImageUri));

        shareIntent = new Intent(Intent.ACTION_SEND);
        // The wildcard image type lets any app that accepts images appear in the chooser.
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        try {
            // createChooser makes the system show the picker every time; the catch covers the case
            // where no activity can take the intent.
            startActivity(Intent.createChooser(shareIntent, "Share Signature"));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void eraseSignature() {
        if (mViewSignatureCanvas != null) {
            mViewSignatureCanvas.clear();
        }
    }

    /**
     * Explains why storage access is needed, then repeats the same request with the operation type
     * as request code once the user presses the positive button. No other button is set.
     */
    private void showPermissionsDialog(int operationType) {

        AlertDialog.Builder builder;
        // The custom dialog style is applied only from Lollipop up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.show_permission_title))
                .setMessage(getString(R.string.show_permission_dlg_text))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                operationType);
                    }
                })
                .show();
    }

    /**
     * Entry point for save and share. When write permission is already held, it runs the operation
     * at once and closes the menu. Otherwise it asks either after the rationale dialog or
     * directly, and the operation continues in onRequestPermissionsResult.
     */
    private void checkPermissions(int operationType) {

        // Check if a permission to save a file to external storage is granted or not
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            //We do not have permission
            //Request permission for writing to external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Reached when the platform says a rationale should be shown, which happens after
                // an earlier denial.
                showPermissionsDialog(operationType);

            } else {
                //Ask for permission directly for the first time
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        operationType);
            }

        } else {
            //We have permission to save without asking for it
            if (operationType == OPERATION_TYPE_SHARE) {
                // Saving and sharing run synchronously on the UI thread before the menu closes.
                URI savedImageUri = saveSignature();
                shareSignature(savedImageUri);
                mFabMain.close(true);

            } else {
                URI savedImageUri = saveSignature();
                mFabMain.close(true);
                // The toast reports success or failure from the PNG URI alone.
                Toast.makeText(getApplicationContext(), savedImageUri != null ? "Saved signature to your gallery"
                        : "Could not save signature", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The request code is the operation type passed to requestPermissions, so it picks which
     * operation resumes. An empty grantResults array means the request was cancelled, and it is
     * handled as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case OPERATION_TYPE_SAVE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, do the
                    // Save Signature operation.
                    mFabMain.close(true);
                    // Same save as the direct path, with a shorter success message.
                    URI savedImageUri = saveSignature();
                    Toast.makeText(getApplicationContext(), savedImageUri != null ? "Saved signature"
                            : "Could not save signature", Toast.LENGTH_SHORT).show();

                } else {

                    // permission denied, tell the user.
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
                // Ends save handling; the share case below simply reaches the end of the switch.
                return;
            }
            case OPERATION_TYPE_SHARE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, do the
                    // Share Signature operation.
                    mFabMain.close(true);
                    // Shares only if the PNG save succeeded; otherwise shareSignature shows the
                    // failure toast.
                    URI savedImageUri = saveSignature();
                    shareSignature(savedImageUri);
                } else {

                    // permission denied, tell the user.
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * Posts a notification whose tap opens the saved image in a viewer app. The intent flags grant
     * that app read and write access to the content URI.
     */
    void showLocalNotification(Uri imageUri) {
        // A fixed id means each new save replaces the previous notification instead of adding
        // another.
        int notifyID = 1;
        String CHANNEL_ID = "channel_001";// The id of the channel.
        CharSequence name = "Saved Image";// The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(imageUri, "image/*");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Log.d("JUSTSIGN DEBUG", "URI is : " + imageUri);

        // With FLAG_ONE_SHOT the pending intent can be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), 1122, intent, PendingIntent.FLAG_ONE_SHOT);

        // The builder's channel id must match the channel created below; on Android O and later, a
        // notification on a channel that does not exist is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle("Signature saved")
                .setAutoCancel(true)
                .setContentText("Tap to view your saved signature")
                .setContentIntent(contentIntent);

        Notification notification = notificationBuilder.build();
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. Creating a channel with an id that already exists
        // does not add a duplicate, so running this on every save is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mNotificationManager.createNotificationChannel(mChannel);
        }
        mNotificationManager.notify(notifyID, notification);


    }
}
