/*
 * Lets the user pick a brand for the device type passed in the intent. Type 10 uses a fixed list
 * from CameraUtil, with pull-to-refresh turned off. Any other type loads brands from the server,
 * and pulling down clears the list and loads it again. brandlist is shared with the adapter, which
 * is told of changes in each callback. Tapping an item returns the Brand under the extra "Brand",
 * with result code 1.
 */
package com.galvatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tellelia.app.Adapter.BrandChangeAdapter;
import com.tellelia.app.bean.Brand;
import com.tellelia.app.net.CallBack0;
import com.tellelia.app.net.RS;
import com.tellelia.app.net.SocketCommand;
import com.tellelia.app.util.CameraUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class A3BrandChange extends CountActivity implements AdapterView.OnItemClickListener {

    private GridView infoGv;
    private int DeviceTypeId;
    /**
     * The adapter holds this same list object. Changes show up only after notifyDataSetChanged.
     */
    private ArrayList<Brand> brandlist=new ArrayList<>();
    private BrandChangeAdapter brandadapter;

    private PullToRefreshGridView mPullRefreshGridView;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a3_brand_change);
        // A missing extra gives 0, which takes the server branch.
        DeviceTypeId = getIntent().getIntExtra("DeviceTypeId", 0);

        initView();
    }

    private void initView() {
        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);

        // Device type 10 never calls the server, and pulling to refresh is disabled.
        if (DeviceTypeId == 10) {
            mPullRefreshGridView.setMode(PullToRefreshBase.Mode.DISABLED);
            CameraUtil camerautil = new CameraUtil();
            brandlist.addAll(camerautil.getFactoryTypeList());
        } else {
            mPullRefreshGridView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
                        @Override
                        public void onPullDownToRefresh(
                                PullToRefreshBase<GridView> refreshView) {
                            // The list is cleared before the request, so a reload replaces the old
                            // items instead of adding to them.
                            brandlist.clear();
                            getBrandInfo();
                        }
                        @Override
                        public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                        }
                    });
            getBrandInfo();
        }
        mPullRefreshGridView
                .setReleaseLabel(getResources().getString(R.string.to_refresh_reloaddown_brand));

        infoGv = (GridView) mPullRefreshGridView.getRefreshableView();
        infoGv.setOnItemClickListener(this);
        // Created after the request has started. This is safe because the callback updates
        // brandlist itself and then notifies the adapter.
        brandadapter = new BrandChangeAdapter(A3BrandChange.this, brandlist);
        infoGv.setAdapter(brandadapter);
    }

    private void getBrandInfo() {
        sDialog();
        CallBack0<JSONArray> cb = new CallBack0<JSONArray>() {

            @Override
            public void serverError() {
                brandadapter.notifyDataSetChanged();
                mPullRefreshGridView.onRefreshComplete();
                showDataError(cur);
            }

            @Override
            public void netError() {
                brandadapter.notifyDataSetChanged();
                mPullRefreshGridView.onRefreshComplete();
                showNetError(cur);
            }

            @Override
            public void timeOut() {
                brandadapter.notifyDataSetChanged();
                mPullRefreshGridView.onRefreshComplete();
                showTimeout(cur);
            }

            @Override
            public void callResultCode(int resultCode) {
                brandadapter.notifyDataSetChanged();
                mPullRefreshGridView.onRefreshComplete();
                // 40008 is not reported as an error. It only closes the dialog, leaving the list
                // as it is.
                if (40008 == resultCode) {
                    dDialog();
                } else {
                    showApiError(cur, resultCode);
                }
            }

            @Override
            public void callBack(JSONArray body, Message me) throws Exception {
                // Items are numbered from 1 in server order. A missing Name becomes "", but a
                // missing BrandCode or LOGO makes getString throw, and entries added before that
                // one stay in the list.
                for (int i = 0; i < body.length(); i++) {
                    JSONObject temp = body.optJSONObject(i);
                    Brand b = new Brand(i + 1);
                    b.name = temp.optString("Name");
                    b.BrandCode = temp.getString("BrandCode");
                    b.logo = temp.getString("LOGO");
                    brandlist.add(b);
                }
            }

            @Override
            public void callFinish(Message me) {
                dDialog();
                brandadapter.notifyDataSetChanged();
                mPullRefreshGridView.onRefreshComplete();
            }

        };
        // The request carries the fixed language "zh-CN" and the device type.
        com.tellelia.app.util.T.net(new RS(handler, 1, 10,
                SocketCommand.getAS23("zh-CN", DeviceTypeId), cb));

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra("Brand", brandlist.get(position));
        // Result code 1 rather than RESULT_OK, so the caller must check for 1.
        setResult(1, intent);
        finish();
    }

    public void click(View v) {
        if (v.getId() == R.id.headbar_left_btn) {
            finish();
        }
    }
}
