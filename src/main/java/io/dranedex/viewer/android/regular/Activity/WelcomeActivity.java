package io.dranedex.viewer.android.regular.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import io.dranedex.viewer.android.regular.R;

/**
 * Welcome screen, shown once after the first sign-in
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        userDataModel.storePreviewAppearing();

        Button continueButton = (Button) findViewById(R.id.welcome_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent modelsIntent = new Intent(WelcomeActivity.this, ModelListActivity.class);
                modelsIntent.putExtra("downloadFiles", getIntent().getBooleanExtra("downloadFiles", false));
                startActivity(modelsIntent);
                finish();
            }
        });
    }
}
