// Stand-in for FirebaseUI's sign-in screen: an email field and a "Sign in" button.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Signing in finishes with RESULT_OK and a result IdpResponse.fromResultIntent reads. Leaving any
 * other way (back) keeps Activity's default: RESULT_CANCELED and no data.
 */
public class KickoffActivity extends Activity {

    static final String EXTRA_THEME = "com.firebase.ui.auth.THEME";
    static final String EXTRA_SIGNED_IN_EMAIL = "com.firebase.ui.auth.SIGNED_IN_EMAIL";

    // Framework ids, so tests can find the views without clashing with the app's own ids.
    public static final int EMAIL_FIELD_ID = android.R.id.input;
    public static final int SIGN_IN_BUTTON_ID = android.R.id.button1;

    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        email = new EditText(this);
        email.setId(EMAIL_FIELD_ID);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);

        Button signIn = new Button(this);
        signIn.setId(SIGN_IN_BUTTON_ID);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        layout.addView(signIn);

        setContentView(layout);
    }

    private void signIn() {
        String address = email.getText().toString().trim();
        if (address.isEmpty()) {
            email.setError("Enter your email");
            return;
        }
        FirebaseAuth.getInstance().signInWithEmailForStandIn(address);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SIGNED_IN_EMAIL, address));
        finish();
    }
}
