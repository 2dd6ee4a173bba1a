/*
 * Hosts LocusFragment for message records when the launching intent's type is 1, or track records
 * for any other type, including the default 0; the same type goes to both the fragment and the
 * title.
 */
package com.jaltato.huodicar.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.fragments.LocusFragment;

public class LocusActivity extends BaseActivity {

    private LocusFragment locusFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locus);
        ImmersionBar.with(this).init();
        int type = getIntent().getIntExtra("type",0);

        if(locusFragment == null){
            locusFragment = new LocusFragment(type);
        }

        TextView title = findViewById(R.id.title_white_bar);
        if(type == 1)
            title.setText("消息记录");
        else
            title.setText("轨迹记录");

        ImageView closeView = findViewById(R.id.close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // commitNow attaches the fragment synchronously, so it is in place before onCreate
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment,locusFragment).commitNow();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing in onPause closes the screen whenever it leaves the foreground, so returning
        // needs a fresh launch with the type extra.
        finish();
    }
}
