/*
 * Shows the add-printers screen; creating it only inflates the activity_add_printers layout, with
 * no other logic or state.
 */
package com.bratatix.cpprintservice.PrintService;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.cpprintservice.R;

public class AddPrintersActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_printers);
    }
}
