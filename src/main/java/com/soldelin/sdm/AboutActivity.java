/*
 * Shows an about screen whose version label is the app_version string followed by a fixed version
 * number. Tapping the about view closes the activity. A button, styled through HeaderLayoutHelper,
 * opens the news app through JsonHelper.
 */
package com.soldelin.sdm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;

public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdm_about);

        View v = findViewById(R.id.about);
        TextView version = (TextView)findViewById(R.id.app_version);
        String sVersion = getResources().getString(R.string.app_version) + " 1.5.4";
        version.setText(sVersion);

        // The whole about view acts as a close target. Clicks on children that handle clicks
        // themselves, such as the news button, are consumed there and don't finish the activity.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button newsAppButton = (Button)findViewById(R.id.btn_news_app);
        HeaderLayoutHelper.applyFont(newsAppButton, 2, this);

        newsAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonHelper.openNewsApp(AboutActivity.this);
            }
        });
    }
}
