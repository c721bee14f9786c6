package com.fennorix.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {
    private Button login;
    private Button signup;
    private TextView copyright;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        login = (Button) findViewById(R.id.login);
        signup = (Button) findViewById(R.id.signup);
        copyright = (TextView) findViewById(R.id.copyright);

        Typeface typeface_medium = Typeface.createFromAsset(getAssets(), "fonts/montserrat_medium.ttf");
        Typeface typeface_regular = Typeface.createFromAsset(getAssets(), "fonts/montserrat_regular.ttf");

        copyright.setTypeface(typeface_regular);
        login.setTypeface(typeface_medium);
        signup.setTypeface(typeface_medium);
    }

    /**
     * Explicit intent with no extras.
     */
    public void main_signup(View view) {
        Intent i = new Intent(MainActivity.this, SignupUserActivity.class);
        startActivity(i);
    }

    public void main_login(View view) {
        Intent i = new Intent(MainActivity.this, LoginUserActivity.class);
        startActivity(i);
    }
}
