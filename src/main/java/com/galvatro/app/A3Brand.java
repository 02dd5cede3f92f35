/*
 * Shows the brand list from BrandManager.getAc in a grid. Tapping a brand returns it to the caller
 * under the extra "Brand2", with result code 1, and closes the screen.
 */
package com.galvatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tellelia.app.Adapter.BrandAdapter;
import com.tellelia.app.bean.Brand2;
import com.tellelia.app.bean.BrandManager;

import java.util.List;

public class A3Brand extends CountActivity implements AdapterView.OnItemClickListener {

    private GridView infoGv;
    private List<Brand2> brandlist;
    private BrandAdapter brandadapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a3_brand);
        BrandManager bm = new BrandManager();
        brandlist = bm.getAc();
        initView();
    }

    private void initView() {
        infoGv = (GridView) findViewById(R.id.grid);
        infoGv.setOnItemClickListener(this);
        brandadapter = new BrandAdapter(A3Brand.this, brandlist);
        infoGv.setAdapter(brandadapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra("Brand2", brandlist.get(position));
        // Result code 1 rather than RESULT_OK, so the caller must check for 1.
        setResult(1, intent);
        finish();
    }

    public void click(View v) {
        if (v.getId() == R.id.headbar_left_btn) {
            // Closing this way sets no result, so the caller gets RESULT_CANCELED.
            finish();
        }
    }
}
