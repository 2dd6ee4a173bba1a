/*
 * Menu screen for lamp types: three tiles each open LampActivity with an integer "type" extra of
 * 1, 2 or 3, while a fourth settings tile is wired to the same click handler.
 */
package com.jaltato.huodicar.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltato.huodicar.R;

public class LampMainActivity extends AppCompatActivity implements View.OnClickListener{
    private RelativeLayout rixinLayout;
    private RelativeLayout dadengLayout;
    private RelativeLayout cheweiLayout;
    private RelativeLayout setLayout;

    private void initViews(){
        cheweiLayout = findViewById(R.id.lamp_type_chewei);
        rixinLayout = findViewById(R.id.lamp_type_rixin);
        dadengLayout = findViewById(R.id.lamp_type_dadeng);
        // The set tile gets the same listener, but onClick has no case for its id, so tapping it
        // starts nothing.
        setLayout = findViewById(R.id.lamp_type_set);
        cheweiLayout.setOnClickListener(this);
        rixinLayout.setOnClickListener(this);
        dadengLayout.setOnClickListener(this);
        setLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Built for every click and aimed only at LampActivity; the matching case supplies the
        // type value and starts it.
        Intent intent = new Intent(LampMainActivity.this, LampActivity.class);
        switch (v.getId()){
            case R.id.lamp_type_chewei:
                intent.putExtra("type",3);
                startActivity(intent);
                break;
            case R.id.lamp_type_dadeng:
                intent.putExtra("type",2);
                startActivity(intent);
                break;
            case R.id.lamp_type_rixin:
                intent.putExtra("type",1);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lamp_main);
        initViews();
    }
}
