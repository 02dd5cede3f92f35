/*
 * Pages through four help images with a row of dot indicators that follows the selected page. When
 * isShowheader is false, the header is hidden and a start button, visible only on the last page,
 * opens AMain and closes this screen.
 */
package com.galvatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tellelia.app.Adapter.ImageSwitchViewPagerAdapter;

import java.util.ArrayList;

/**
 * 帮助
 * 
 * 
 */
public class A2Help extends BaseActivity {
    private ViewPager help_desc_vp;
    private LinearLayout dots_ll;
    /**
     * Each entry gives one page and one dot; the dot loop and the last-page check both use its
     * length.
     */
    private int[] imageResIds = { R.drawable.help1, R.drawable.help2, R.drawable.help3, R.drawable.help4 };
    private ArrayList<View> dotsViews = new ArrayList<View>();
    private boolean isShowheader;
    private Button startBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a2_help);
        help_desc_vp = (ViewPager) findViewById(R.id.help_desc_vp);
        dots_ll = (LinearLayout) findViewById(R.id.help_desc_dots_ll);

        isShowheader = getIntent().getBooleanExtra("isShowheader", true);

        if (!isShowheader) {
            findViewById(R.id.headbar_lt).setVisibility(View.GONE);
            startBtn = (Button) findViewById(R.id.startBtn);
            startBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(A2Help.this, AMain.class));
                    finish();
                }
            });
        }
        // Builds one 10 dp square dot per image, with 3 dp side margins and 10 dp top and bottom;
        // the first dot starts focused to match page 0.
        View dot_view;
        for (int i = 0; i < imageResIds.length; i++) {
            dot_view = new View(this);
            int px = A.dip2px(10.0F);
            LinearLayout.LayoutParams dot_params = new LinearLayout.LayoutParams(px, px);
            dot_params.setMargins(A.dip2px(3.0F), px, A.dip2px(3.0F), px);
            if (i == 0) {
                dot_view.setBackgroundResource(R.drawable.dot_focused_help);
            } else {
                dot_view.setBackgroundResource(R.drawable.dot_normal_help);
            }
            dot_view.setLayoutParams(dot_params);
            dots_ll.addView(dot_view);
            dotsViews.add(dot_view);
        }

        help_desc_vp.setAdapter(new ImageSwitchViewPagerAdapter(this, imageResIds));
        help_desc_vp.setCurrentItem(0);
        help_desc_vp.setOnPageChangeListener(new HelpPageChangeListener());

    }

    @Override
    public void click(View v) {
        switch (v.getId()) {
            case R.id.headbar_left_btn:
                finish();
                break;
            default:

                break;
        }
    }

    /**
     * Moves the focus highlight from the previous dot to the new one; oldPosition starts at 0 to
     * match the initial page.
     */
    private class HelpPageChangeListener implements ViewPager.OnPageChangeListener {
        private int oldPosition = 0;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            dotsViews.get(oldPosition).setBackgroundResource(R.drawable.dot_normal_help);
            dotsViews.get(position).setBackgroundResource(R.drawable.dot_focused_help);
            oldPosition = position;
            // startBtn is only looked up when the header is hidden, so the same guard protects it
            // here. With four images, only position 3 meets position + 1 == 4.
            if (!isShowheader) {
                if (position + 1 == imageResIds.length) {
                    startBtn.setVisibility(View.VISIBLE);
                } else {
                    startBtn.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
