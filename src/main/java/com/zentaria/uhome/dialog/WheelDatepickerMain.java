/*
 * Drives five numeric wheels for year, month, day, hour and minute, seeded from a default date and
 * read back as text or a Date. The caller assigns the wv_ wheel fields and sets any hide flags,
 * year range or default date, then calls initWheelView. That call fills each wheel's adapter,
 * selects the default values and hides the flagged wheels. Listeners on the year and month wheels
 * rebuild the day wheel so its length matches the selected month. getWheelValue joins the shown
 * wheels into text, and getDatetime parses that text with a pattern built from the same flags.
 */
package com.zentaria.uhome.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WheelDatepickerMain extends WheelMain {
	
	public Context mContext;
	
	public WheelView wv_year;
	public WheelView wv_month;
	public WheelView wv_day;
	public WheelView wv_hour;
	public WheelView wv_mins;

	/**
	 * Declared before start_year so it already exists when that initializer reads the current
	 * year; initWheelView later reuses it to split the default date into fields.
	 */
	private Calendar calendar = Calendar.getInstance();
	private Date mDefaultDate = new Date();
	
	/**
	 * Computed at construction, so with current year Y the range is Y-5 to Y+100. A year wheel
	 * index is the year minus start_year, so changing start_year after initWheelView shifts every
	 * year read back.
	 */
	public int	start_year = calendar.get(Calendar.YEAR) - 5, 
				end_year = start_year + 105;
	
	// Hide flags for each wheel
	private boolean	yearFlag = false, 
					monthFlag = false, 
					dayFlag = false,
					hourFlag = false,
					minsFlag = false;
	
	public WheelDatepickerMain(Context context){
		this.mContext = context;
	}
	public WheelDatepickerMain(Context context, View view){
		this.mContext = context;
		this.mView = view;
	}
	
	/**
	 * @return the start_year
	 */
	public int getStart_year() {
		return start_year;
	}
	/**
	 * @param start_year the start_year to set
	 */
	public void setStart_year(int start_year) {
		this.start_year = start_year;
	}
	/**
	 * @return the end_year
	 */
	public int getEnd_year() {
		return end_year;
	}
	/**
	 * @param end_year the end_year to set
	 */
	public void setEnd_year(int end_year) {
		this.end_year = end_year;
	}
	
	public Date getDefaultDate() {
		return mDefaultDate;
	}
	
	public void setDefaultDate(Date mDefaultDate) {
		// A null argument becomes the current time, so initWheelView always has a date to split.
		mDefaultDate = (mDefaultDate == null)?(new Date()) : mDefaultDate;
		this.mDefaultDate = mDefaultDate;
	}
	
	/**
	 * Read in initWheelView to hide wheels and in getWheelValue and getDatetime to drop fields, so
	 * the wheels are hidden only if this is called before initWheelView.
	 */
	public void setDatepickerHideFlag(boolean yearFlag, boolean monthFlag, boolean dayFlag,boolean hourFlag,boolean minsFlag){
		this.yearFlag = yearFlag;
		this.monthFlag = monthFlag;
		this.dayFlag = dayFlag;
		this.hourFlag = hourFlag;
		this.minsFlag = minsFlag;
	}
	
	@Override
	public View initWheelView(){
		calendar.setTime(mDefaultDate);
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, which matches the month wheel's item index; the shown
		// month 1-12 is the index plus one.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int mins = calendar.get(Calendar.MINUTE);
		
		// Month numbers, as strings, with 31 and 30 days; any month in neither list is February,
		// whose length depends on the leap year.
		final String big[]={"1","3","5","7","8","10","12"};	
		final String little[]={"4","6","9","11"};	
		final List<String> list_big=Arrays.asList(big);	
		final List<String> list_little=Arrays.asList(little);
		// 年
		if(start_year>end_year){
			wv_year.setAdapter(new NumericWheelAdapter(end_year, start_year));
		}else{
			wv_year.setAdapter(new NumericWheelAdapter(start_year, end_year));
		}	
		
		wv_year.setCyclic(true);// 可循环转动
		// The index is the offset from start_year: with start_year Y-5, the year Y is index 5.
		wv_year.setCurrentItem(year - start_year);
		if(this.yearFlag){
			wv_year.setVisibility(View.GONE);
		}
		
		
		// 月	
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setCyclic(true);
		wv_month.setCurrentItem(month);
		if(this.monthFlag){
			wv_month.setVisibility(View.GONE);
		}
		
		// 日
		wv_day.setCyclic(true);
		// Sizes the day wheel for the default month. Month index 3 gives month 4, which is in the
		// 30-day list, so the days run 1 to 30. February gets 29 days when the year divides by 4
		// but not by 100, or divides by 400: 2000 gives 29 and 1900 gives 28.
		if(list_big.contains(String.valueOf(month+1))){
			wv_day.setAdapter(new NumericWheelAdapter(1, 31));
        }else if(list_little.contains(String.valueOf(month+1))){
        	wv_day.setAdapter(new NumericWheelAdapter(1, 30));
        }else{
        	 // 闰年
            if ((year%4==0 && year%100!=0) || year%400==0){
            	wv_day.setAdapter(new NumericWheelAdapter(1, 29));
            }else{
            	wv_day.setAdapter(new NumericWheelAdapter(1, 28));
            }
        }
		// The day adapter starts at 1, so the index is the day minus one.
		wv_day.setCurrentItem(day - 1);
		if(this.dayFlag){
			wv_day.setVisibility(View.GONE);
		}
		
		// On a year change only February's length can differ, but the day adapter is rebuilt for
		// every month. The current day index is read before the rebuild and then clamped to the
		// new last day.
		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Converts the new wheel index back to a year for the leap test.
				int n_year = newValue + start_year;
		        int n_day = wv_day.getCurrentItem();
		        int max_day;
		        if(list_big.contains(String.valueOf(wv_month.getCurrentItem()+1))){
		        	max_day = 31;
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
		        }else if(list_little.contains(String.valueOf(wv_month.getCurrentItem()+1))){
		        	max_day = 30;
		        	wv_day.setAdapter(new NumericWheelAdapter(1, 30));
		        	if(n_day>=30){
		        		wv_day.setCurrentItem(30);
		        	}
		        }else{
		        	 if((n_year%4==0 && n_year%100!=0) || n_year%400==0){
		        		 max_day = 29;
		        		 wv_day.setAdapter(new NumericWheelAdapter(1, 29));
		        	 }else{
		        		 max_day = 28;
		        		 wv_day.setAdapter(new NumericWheelAdapter(1, 28));
		        		
		        	 }
		        }
		        // Day 29 (index 28) in a leap February, moved to a common year, gets max_day 28
		        // and becomes index 27, which is day 28.
		        if(n_day>=max_day){
        			wv_day.setCurrentItem(max_day-1);
        		}
			}
		};
		
		// Does the same rebuild on a month change; the year comes from the year wheel's current
		// index plus start_year.
		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
		        int n_month = newValue + 1;
		        int n_day=wv_day.getCurrentItem();
		        int max_day;
		        if(list_big.contains(String.valueOf(n_month))){
		        	max_day = 31;
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
		        }else if(list_little.contains(String.valueOf(n_month))){
		        	max_day = 30;
		        	wv_day.setAdapter(new NumericWheelAdapter(1, 30));
		        }else{
		        	 if(((wv_year.getCurrentItem()+start_year)%4==0 && (wv_year.getCurrentItem()+start_year)%100!=0) || (wv_year.getCurrentItem()+start_year)%400==0){
		        		 max_day = 29;
		        		 wv_day.setAdapter(new NumericWheelAdapter(1, 29));
		        	 }
		        	 else{
		        		 max_day = 28;
		        		 wv_day.setAdapter(new NumericWheelAdapter(1, 28));
		        	 }
		        }
		        // Day 31 (index 30) followed by a change to month 4 gets max_day 30, so the index
		        // becomes 29, which is day 30.
		        if(n_day>=max_day){
        			wv_day.setCurrentItem(max_day-1);
        		}
			}
		};
		// The listeners are added after the initial day is chosen, so the setup above runs without
		// them attached.
		wv_year.addChangingListener(wheelListener_year);
        wv_month.addChangingListener(wheelListener_month);
       
        // hour
        wv_hour.setAdapter(new NumericWheelAdapter(0, 23));
 		wv_hour.setCyclic(true);// 可循环转动
 		// The hour adapter starts at 0, so the index equals the hour.
 		wv_hour.setCurrentItem(hour);
 		if(this.hourFlag){
			wv_hour.setVisibility(View.GONE);
		}
 		
 		// mins
        wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
 		wv_mins.setCyclic(true);// 可循环转动
 		// Minutes are zero-padded through the %02d format, and the index equals the minute.
 		wv_mins.setCurrentItem(mins);
 		if(this.minsFlag){
			wv_mins.setVisibility(View.GONE);
		}
 		
 		
 		// The size and visible count come from the WheelMain fields, so setTextSize and
 		// setVisibilityItems take effect only if called before this method.
 		wv_year.TEXT_SIZE = mTextSize;
 		wv_year.setVisibleItems(visibilityItems);
 		wv_month.TEXT_SIZE = mTextSize;
 		wv_month.setVisibleItems(visibilityItems);
 		wv_day.TEXT_SIZE = mTextSize;
 		wv_day.setVisibleItems(visibilityItems);
 		wv_hour.TEXT_SIZE = mTextSize;
 		wv_hour.setVisibleItems(visibilityItems);
 		wv_mins.TEXT_SIZE = mTextSize;
 		wv_mins.setVisibleItems(visibilityItems);
 		
 		// Returns the view given to the constructor or to setView; it stays null if neither
 		// supplied one.
 		return this.mView;
	}
	
	@Override
	public String getWheelValue(){
		// Builds the shown fields in the shape yyyy-MM-dd HH:mm when nothing is hidden, or MM-dd
		// HH:mm when the year is hidden. Month and day are their indexes plus one, while hour and
		// minute are the raw indexes.
		StringBuffer sb = new StringBuffer();
		if(!this.yearFlag){
			sb.append((wv_year.getCurrentItem()+start_year)).append("-");
		}
		if(!this.monthFlag){
			sb.append(String.format("%02d",(wv_month.getCurrentItem()+1))).append("-");
		}
		if(!this.dayFlag){
			sb.append(String.format("%02d",(wv_day.getCurrentItem()+1)));
		}
		// The space separating date from time is added only when both the day and the hour are
		// shown.
		if(!this.dayFlag && !this.hourFlag){
			sb.append(" ");
		}
		if(!this.hourFlag){
			sb.append(String.format("%02d",(wv_hour.getCurrentItem()))).append(":");
		}
		if(!this.minsFlag){
			sb.append(String.format("%02d",(wv_mins.getCurrentItem())));
		}
		return sb.toString();
	}
	
	/**
	 * 获取控件选中的时间
	 * 
	 * @return date
	 * @throws ParseException
	 */
	@SuppressLint("SimpleDateFormat")
	public Date getDatetime() throws ParseException{
		// Uses the same flag tests and separators as getWheelValue, so each pattern letter lines
		// up with its field in the text.
		StringBuffer sb = new StringBuffer();
		if(!this.yearFlag){
			sb.append("yyyy").append("-");
		}
		if(!this.monthFlag){
			sb.append("MM").append("-");
		}
		if(!this.dayFlag){
			sb.append("dd");
		}
		if(!this.dayFlag && !this.hourFlag){
			sb.append(" ");
		}
		if(!this.hourFlag){
			sb.append("HH").append(":");
		}
		if(!this.minsFlag){
			sb.append("mm");
		}
		SimpleDateFormat sdf = new SimpleDateFormat(sb.toString());
		// Fields left out of the pattern take SimpleDateFormat's defaults, and text that does not
		// match the pattern throws ParseException.
		return sdf.parse(this.getWheelValue());
	}
}
