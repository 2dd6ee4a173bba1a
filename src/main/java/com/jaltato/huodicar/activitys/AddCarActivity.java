/*
 * Sets up a form for entering a car and shows the device id bound through the BLE tool. onCreate
 * fetches the BLE tool and the database singleton, then calls initView to find the widgets and
 * build the back dialog, and then initListener to fill texts and attach click handlers. Pressing
 * the add button logs each step, checks the owner of each record in cars when the list is set and
 * the plate field is not empty, and finishes the activity in every case.
 */
package com.jaltato.huodicar.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.RecordInfo;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.views.BackDialog;

import java.util.ArrayList;

public class AddCarActivity extends BaseActivity implements BackDialog.OnDialogActionClickListener{
    //车辆号输入框
    private EditText et_car_number;

    //车辆颜色
    private EditText et_car_color;

    //车辆型号信息
    private TextView car_logo;

    //绑定设备号
    private TextView tv_device_number;

    //品牌图标图片
    private ImageView iv_car_logo;

    //车辆图标图片
    private ImageView iv_car_number;

    //白条中的增添车 文字部分
    private TextView title_white_bar;

    //白条中的关闭按钮
    private ImageView iv_close;

    //增添车辆信息 底部按钮
    private Button bt_add_car;
    /**
     * Taken from the application in onCreate before initListener runs, because initListener reads
     * the bound id from it.
     */
    private BleCTools bleTool;

    //先用Record表中的owner来判断这个车辆有没有被添加过
    private ArrayList<RecordInfo> cars;
    private DbManager database;
    private BackDialog backDialog;
    /**
     * Holds the plate text as it was when initView ran, so later typing in et_car_number does not
     * change it.
     */
    private String platebumber;

    /**
     * Called by the back dialog's cancel action, so choosing the not-save option closes the
     * screen.
     */
    public void onCancelClick() {
        finish();
    }

    public void onConfirmClick() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car);
        // Must be set before initListener, which calls getBindId on it to fill tv_device_number.
        bleTool = app.getBleTools();
        //增删改查数据库
        database = DbManager.getInstance(this);
        // initView has to run first, because initListener calls setText and setOnClickListener on
        // the fields it assigns.
        initView();
        initListener();
    }

    private void initListener() {
        title_white_bar.setText("添加车辆信息");
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_device_number.setText(bleTool.getBindId());

        bt_add_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.info("AddCarActivity" , "点击按钮");
                // TextUtils.isEmpty treats both null and zero-length text as empty, so with no
                // plate entered the checks are skipped and the screen just closes.
                if (!TextUtils.isEmpty(et_car_number.getText())) {
                    LogUtils.info("AddCarActivity" , "此时输入框不为空");
                    if (cars == null) {
                        LogUtils.info("AddCarActivity" , "此时数据库为空");
                    } else {
                        LogUtils.info("AddCarActivity" , "第二个else");
                        // Shows the duplicate-plate toast once for each record whose owner is not
                        // empty, so three such records give three toasts; records with an empty
                        // owner are only logged.
                        for (int i = 0; i < cars.size(); i++) {
                            LogUtils.info("AddCarActivity" , "" + cars.get(i).getOwner());
                            if (!TextUtils.isEmpty(cars.get(i).getOwner())) {
                                LogUtils.info("AddCarActivity" , "" + platebumber);
                                Toast.makeText(AddCarActivity.this , "已经存在这个车牌号了，" + "请勿重复输入",Toast.LENGTH_SHORT).show();
                            } else {
                                LogUtils.info("AddCarActivity" , "第三个else");
                            }
                        }
                    }
                }
                // Runs whatever the checks found, so the activity closes after every click,
                // including after a duplicate toast.
                finish();
            }
        });

    }

    private void initView() {
        et_car_number = (EditText) findViewById(R.id.et_car_number);
        et_car_color = (EditText) findViewById(R.id.et_car_color);
        car_logo = (TextView) findViewById(R.id.car_logo);
        tv_device_number = (TextView) findViewById(R.id.tv_device_number);
        iv_car_logo = (ImageView) findViewById(R.id.iv_car_logo);
        title_white_bar = (TextView) findViewById(R.id.title_white_bar);
        iv_close = (ImageView) findViewById(R.id.close);
        bt_add_car = (Button) findViewById(R.id.bt_add_car);
        platebumber = et_car_number.getText().toString();

        //弹出窗口相关变量
        if (backDialog == null) {
            // Built only once thanks to the null check; its cancel and confirm buttons call back
            // into onCancelClick and onConfirmClick on this activity.
            backDialog = new BackDialog(this);
            backDialog.setContent("是否保存草稿？");
            backDialog.setCancelText("不保存");
            backDialog.setConfirmText("保存并退出");
            backDialog.setActionListener(this);
        }
    }
}
