/*
 * Sales screen that loads no content. Each time it is created it shows a centred custom toast,
 * with the logo made visible, saying that no sales or discounts were found. The other public
 * methods are navigation handlers that take a View so the layout can bind them. Each starts
 * another screen without closing this one, except salesDiscounts.
 */
package com.fennorix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class SalesDiscountsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sales_discounts);

        // Inflated without a parent because the view is handed to Toast.setView and never added to
        // this screen.
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_one, null);
        ImageView logo = layout.findViewById(R.id.circle_logo);
        logo.setVisibility(View.VISIBLE);
        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        text.setText("We didn't find any sales/discounts.\n Check back later.");
        Toast toast = new Toast(getApplicationContext());
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
        toast.show();
    }

    public void changeUserSettings(View view) {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), EditProfileActivity.class);
        startActivity(i);
    }

    public void goHome(View view) {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), HomeActivity.class);
        startActivity(i);
    }

    public void viewMyFeed(View view) {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), MyFeedActivity.class);
        startActivity(i);
    }

    public void uploadContent(View view) {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), UploadPhotoActivity.class);
        startActivity(i);
    }

    /**
     * Starts a fresh copy of this screen and finishes the current one, so the toast shows again
     * and the stack gains no extra entry.
     */
    public void salesDiscounts(View view) {
        Intent i = new Intent();
        i.setClass(getApplicationContext(), SalesDiscountsActivity.class);
        startActivity(i);

        finish();
    }
}
