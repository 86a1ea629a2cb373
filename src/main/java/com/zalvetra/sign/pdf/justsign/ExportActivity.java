/*
 * Shows the export screen. Its one button starts an ACTION_VIEW intent for the website address
 * held in Constants, so the system picks the app that opens it.
 */
package com.zalvetra.sign.pdf.justsign;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Opened by the sign button: documents are signed on the vendor's website, which its one button
 * opens.
 */
public class ExportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        // The listener is attached after setContentView, since findViewById finds nothing before
        // the layout is inflated.
        findViewById(R.id.btn_open_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent webLink = new Intent(Intent.ACTION_VIEW);
                webLink.setData(Uri.parse(Constants.SIGNEASY_WEBSITE));
                startActivity(webLink);
            }
        });
    }
}
