/*
 * onCreate requires the session's deviceId and iccid, then starts the card query and the package
 * query side by side. Each listener implements both success methods of HttpSimInfoListener but
 * fills in only the one its request answers. packages and packageNames stay index-aligned, so a
 * row click maps to the package map at the same position. Picking a row opens the reused confirm
 * dialog, whose confirm calls renew; a successful order shows its lines and queries the card state
 * again.
 */
package com.jaltato.huodicar.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.views.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SIM card renewal of the bound device (MineFragment, device mode 1): the card's state from the SIM
 * portal (getSimInfo), its packages (getSimPackages), and a renew order for a chosen package
 * (getRenewPackages, one period). A renew order is a purchase on the portal: this screen shows the
 * order the portal answers and the card state it reports afterwards; it never marks anything paid.
 */
public class XufeiActivity extends BaseActivity {

    private TextView cardText;
    private TextView orderText;
    /**
     * Package maps as received. packageNames holds their display text at the same indexes and
     * backs the list adapter.
     */
    private final ArrayList<HashMap<String, Object>> packages = new ArrayList<>();
    private final ArrayList<String> packageNames = new ArrayList<>();
    private ArrayAdapter<String> packageAdapter;
    /**
     * Created once and reused. Each showRenewDialog call replaces its text and listener, so
     * confirm renews the package picked last.
     */
    private CustomDialog renewDialog;

    private void initViews() {
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("流量续费");
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cardText = findViewById(R.id.xufei_card_info);
        orderText = findViewById(R.id.xufei_order);
        ListView packageList = findViewById(R.id.xufei_packages);
        packageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, packageNames);
        packageList.setAdapter(packageAdapter);
        packageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a row index that has no matching package map.
                if (position < packages.size()) {
                    showRenewDialog(packages.get(position));
                }
            }
        });
    }

    /**
     * A missing key prints "null". For example, {name=A, price=10} gives "A  ¥10".
     */
    private static String packageText(HashMap<String, Object> pkg) {
        return pkg.get("name") + "  ¥" + pkg.get("price");
    }

    private void loadSimInfo() {
        cardText.setText("查询中...");
        // Runs on start and again after each successful renew; the card text reads "querying"
        // until the reply arrives.
        HttpManager.getInstance(app).getSimInfo(app.session.deviceId, app.session.iccid, new HttpResultListener.HttpSimInfoListener() {
            @Override
            public void success(ArrayList<HashMap<String, Object>> list) {
            }

            @Override
            public void success_Siminfo(HashMap<String, Object> simInfo) {
                // The card number comes from the session, not from the reply. Missing reply keys
                // show as "null".
                cardText.setText("卡号：" + app.session.iccid
                        + "\n状态：" + simInfo.get("cState")
                        + "\n激活日期：" + simInfo.get("aDate")
                        + "\n到期日期：" + simInfo.get("invDate")
                        + "\n剩余流量：" + simInfo.get("lPFlow") + "MB");
            }

            @Override
            public void fail(String msg) {
                cardText.setText("查询失败：" + msg);
            }
        });
    }

    private void loadPackages() {
        HttpManager.getInstance(app).getSimPackages(app.session.deviceId, app.session.iccid, new HttpResultListener.HttpSimInfoListener() {
            @Override
            public void success(ArrayList<HashMap<String, Object>> list) {
                // Both lists are cleared and refilled together before the adapter is notified,
                // which keeps their indexes aligned. An empty reply also clears the rows shown and
                // toasts that there are no packages.
                packages.clear();
                packageNames.clear();
                packages.addAll(list);
                for (HashMap<String, Object> pkg : list) {
                    packageNames.add(packageText(pkg));
                }
                packageAdapter.notifyDataSetChanged();
                if (list.isEmpty()) {
                    Toast.makeText(XufeiActivity.this, "暂无可续费套餐", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void success_Siminfo(HashMap<String, Object> simInfo) {
            }

            @Override
            public void fail(String msg) {
                Toast.makeText(XufeiActivity.this, "套餐查询失败：" + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showRenewDialog(final HashMap<String, Object> pkg) {
        if (renewDialog == null) {
            renewDialog = new CustomDialog(this);
            renewDialog.setDialogTitle("续费");
            renewDialog.setConfirmText("确定");
            renewDialog.setCancelText("取消");
        }
        renewDialog.setContentText("续费套餐：" + packageText(pkg));
        renewDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
            @Override
            public void onCancelClick() {
            }

            @Override
            public void onConfirmClick() {
                renew(pkg);
            }

            @Override
            public void onTextTitleClick() {
            }
        });
        // A dialog that is already showing is updated in place and not shown again.
        if (!renewDialog.isShowing()) {
            renewDialog.show();
        }
    }

    private void renew(HashMap<String, Object> pkg) {
        // The package number must arrive as a Long. A missing value, or any other type such as an
        // Integer or a String, returns silently without a request.
        Object pkgNo = pkg.get("pkgNo");
        if (!(pkgNo instanceof Long)) {
            return;
        }
        orderText.setText("提交中...");
        HttpManager.getInstance(app).getRenewPackages(app.session.deviceId, (Long) pkgNo, 1, 0, new HttpResultListener.HttpSimInfoListener() {
            @Override
            public void success(ArrayList<HashMap<String, Object>> orders) {
                // The order the portal created; its payment is the portal's business.
                StringBuilder text = new StringBuilder("续费订单已提交");
                // Each returned order is formatted with packageText, so its name and price keys
                // are read; an empty reply shows only the submitted line.
                for (HashMap<String, Object> order : orders) {
                    text.append("\n").append(packageText(order));
                }
                orderText.setText(text.toString());
                // Queries the card again so the state after the order replaces the old one.
                loadSimInfo();
            }

            @Override
            public void success_Siminfo(HashMap<String, Object> simInfo) {
            }

            @Override
            public void fail(String msg) {
                orderText.setText("续费失败：" + msg);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xufei);
        ImmersionBar.with(this).init();
        initViews();
        // The card number comes from the unit over Bluetooth (ICCID query).
        if (TextUtils.isEmpty(app.session.deviceId) || TextUtils.isEmpty(app.session.iccid)) {
            cardText.setText("未获取到SIM卡号，请连接蓝牙后重试");
            return;
        }
        loadSimInfo();
        loadPackages();
    }
}
