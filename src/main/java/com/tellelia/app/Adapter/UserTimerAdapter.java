/*
 * Backs the timer list of an AScene screen, reading rows straight from its timerList. Each row
 * shows a timer's name, time, weekdays and an enabled checkbox. Incomplete timers are drawn half
 * transparent, and toggling them or opening them for edit only shows a warning dialog. Each row's
 * position is kept as the row view's id so click handlers find their timer, and one shared touch
 * listener lets a row be dragged left to uncover its delete button. Edits open A2UserTimerEdit for
 * a result, while enabling and deleting go to AScene's timerEnabled and deleteTimer.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.entity.UserTimer;
import com.galvatro.app.A2UserTimerEdit;
import com.galvatro.app.AScene;
import com.galvatro.app.R;

public class UserTimerAdapter extends BaseAdapter
{

    /**
     * The owning screen. It is the source of timerList, the Context for inflating and dialogs, and
     * the receiver of enable changes, deletes and edit results.
     */
    private AScene con;
    private LayoutInflater  inflater;

    public UserTimerAdapter(AScene context)
    {
        this.con = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return con.timerList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return con.timerList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder c;
        if (convertView == null)
        {
            // Listeners are attached only when a row view is created. They read the position from
            // the row's id on each event, so they work for whatever timer a recycled row shows.
            convertView = inflater.inflate(R.layout.item_usertimer_adapter, null);
            c = new ViewHolder();
            c.name = (TextView) convertView.findViewById(R.id.user_timer_name);
            c.time = (TextView) convertView.findViewById(R.id.user_timer_time);
            c.week = (TextView) convertView.findViewById(R.id.user_timer_week);
            c.move = (LinearLayout) convertView.findViewById(R.id.move_ll);
            c.enabled = (CheckBox) convertView.findViewById(R.id.user_timer_enabled);
            c.tv_del = (TextView)convertView.findViewById(R.id.tv_delete);
            convertView.setTag(c);
            c.tv_del.setOnClickListener(delclick);
            c.enabled.setOnClickListener(enabledClick);
            c.move.setOnTouchListener(touch);
            c.move.setOnClickListener(editclick);
        
        }
        else
        {
            c = (ViewHolder) convertView.getTag();
        }
        // Every bind stores the current position as the row's id, which enabledClick, editclick,
        // delclick and the touch listener read back.
        convertView.setId(position);
        UserTimer timer = con.timerList.get(position);
        c.name.setText(timer.tName);
        c.time.setText(timer.tTime);
        c.week.setText(timer.weekday);
        // The checkbox is always reset from isEnabled here. This is what undoes a toggle on an
        // incomplete timer when enabledClick refreshes the list.
        c.enabled.setChecked(timer.isEnabled);

        if(!timer.isComplete)
        {
            // Alpha is set in both branches because a recycled row would otherwise keep the alpha
            // of the timer it showed before.
            convertView.setAlpha(0.5f);
        }else{
            convertView.setAlpha(1f);
        }

        return convertView;
    }


    /**
     * Views of one row, kept as its tag. move is the sliding layer that covers the delete button
     * tv_del.
     */
    private class ViewHolder
    {
        LinearLayout move;
        TextView name, time, week,tv_del;
        CheckBox enabled;
    }

    /**
     * One instance serves every row's sliding layer, so its fields track only the current gesture.
     * curTouch is the position of the row touched last, or -1 when none is remembered as open.
     */
    private View.OnTouchListener touch = new View.OnTouchListener()
    {
        TranslateAnimation ta;
        
        private int start_x;
        private int start_y;

        private int movex;
        private int cury;
        private boolean isFirstMove;
        private int width;
        private int curTouch = -1;
        
        private boolean isMove;
        private boolean isClosing;
        private boolean isUp;
        
        @SuppressLint("ClickableViewAccessibility")
		@Override
        public boolean onTouch(View v, MotionEvent event)
        {

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    View par = (View) v.getParent();
                    // Touching a different row first closes the row left open (curTouch is its
                    // position, turned into a ListView child index past the header and the rows
                    // scrolled away), animating it back over 200 ms.
                    if(curTouch != -1 && curTouch != par.getId())
                    {
                        ListView lv = (ListView) par.getParent();
                        // For example, curTouch 5 with one header and the first visible position
                        // at 3 gives child 3. A row scrolled off screen yields an index outside 0
                        // to childCount-1 and is skipped.
                        int child = curTouch + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition();
                        if(child >= 0 && child < lv.getChildCount())
                        { 
                            ViewHolder c = (ViewHolder) lv.getChildAt(child).getTag();
                           
                            if(c != null &&  c.move.getLeft() < 0)
                            {
                                c.move.layout(0, v.getTop(), v.getWidth(), v.getBottom());
                                
                                ta = new TranslateAnimation(-width, 0, 0, 0);
                                ta.setDuration(200);
                                c.move.startAnimation(ta);
                            }
                        }
                    }
                    curTouch = par.getId();
                    
                    start_x = (int) event.getRawX();
                    start_y = (int) event.getRawY();
                    // width is the delete button's width. It is the farthest the row may slide and
                    // the base of the release threshold.
                    width = ((ViewHolder)((View)v.getParent()).getTag()).tv_del.getWidth();
                    // If the row is already open, the tap only closes it. It is consumed so no
                    // edit starts, and isClosing makes MOVE and UP ignore the rest.
                    if(v.getLeft() < 0)
                    {
                        v.layout(0, v.getTop(), v.getWidth(), v.getBottom());
                        isClosing = true;
                        ta = new TranslateAnimation(-width, 0, 0, 0);
                        ta.setDuration(200);
                        v.startAnimation(ta);
                        curTouch = -1;
                        return true;
                    }
                    else
                    {
                        isClosing = false;
                        isFirstMove = true; 
                        isUp = false;
                        isMove = false;
                        // A press on a closed row returns false, so a tap with no drag still
                        // reaches editclick.
                        return false;
                    }
                case MotionEvent.ACTION_MOVE:
                    // After a vertical start, the rest of the gesture is left to the ListView.
                    if(isUp)
                    {
                        return false;
                    }
                         
                    cury = (int)event.getY();
                    
                    if(isFirstMove)
                    {
                        // On the first move, more than 4 px of vertical screen travel while the
                        // local y is within 4 px of the row's top marks the gesture as vertical.
                        if(Math.abs(event.getRawY() - start_y) > 4 && Math.abs(cury) < 4)
                        {
                            isUp = true;
                            return false;
                        }
                    }
                    isFirstMove = false;
                    if(!isFirstMove && cury > v.getTop() && cury < v.getBottom() && !isClosing)
                    {
                        // The row follows only leftward drags between -2 and -width, exclusive.
                        // With a 120 px button, a drag of -50 moves the left edge to -50, while
                        // -130 leaves the row where the last accepted move put it.
                        movex = (int) (event.getRawX() - start_x);
                        if(movex < -2 && movex > -width)
                        { 
                            // The ListView and its parent are asked not to intercept, so the
                            // sideways drag is not turned into a scroll.
                            v.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                            v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                            v.layout(movex, 0, v.getWidth() + movex, v.getHeight());
                            isMove = true;
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    isFirstMove = false;
                    if(isMove && !isClosing)
                    {
                        v.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                        v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                        // The snap point is a third of width. With width 120 the threshold is -40,
                        // so a release at left -30 closes the row and one at -60 opens it fully to
                        // -120.
                        if(v.getLeft() > -width / 3)
                        {
                            // Each animation starts at the old left, relative to the new layout,
                            // so the row glides from where it was released. When opening, this is
                            // 120 + (-60) = 60.
                            ta = new TranslateAnimation(v.getLeft(), 0, 0, 0);
                            v.layout(0, 0, v.getWidth(), v.getHeight());
                        }
                        else
                        {
                            ta = new TranslateAnimation(width + v.getLeft(), 0, 0, 0);
                            v.layout(-width, 0, v.getWidth() + -width, v.getHeight());
                        }
                        ta.setDuration(100);
                        v.startAnimation(ta);
                        // The release after a drag is consumed so it does not also count as a
                        // click that opens the editor.
                        return true;
                    }
                    if (isClosing)
                    {
                        return true;
                    }
                    
                    break;
                       
            }
            return false;
        }
    };

    private View.OnClickListener enabledClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The checkbox sits two levels below the row, whose id is the timer's position in
            // timerList.
            int id = ((View) v.getParent().getParent()).getId();
            final UserTimer ut = con.timerList.get(id);
            if(ut.isComplete)
            {
                // For a complete timer, the checkbox's new checked state is passed to
                // con.timerEnabled.
                con.timerEnabled(ut, ((CheckBox) v).isChecked());
            }else{
            
                showTimerNotComplete();
                // The checkbox has already toggled by now. Refreshing rebinds the row from
                // isEnabled and so puts the old state back.
                UserTimerAdapter.this.notifyDataSetChanged();
            }
        }
    };
    
    private View.OnClickListener editclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            View row = (View) v.getParent();
            final UserTimer ut = con.timerList.get(row.getId());
            if(ut.isComplete)
            {
                // The timer goes to the editor as the UserTimer extra, and the result comes back
                // to con's onActivityResult under request code 2.
                Intent intent = new Intent(con,A2UserTimerEdit.class);
                intent.putExtra("UserTimer", ut);
                con.startActivityForResult(intent, 2);
            }else{
                
                showTimerNotComplete();
            }
        }
    };
    
    private View.OnClickListener delclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            View row = (View) v.getParent();
            // Deletion by position is left entirely to con.
            con.deleteTimer(row.getId());
        }
    };
    
    private void showTimerNotComplete()
    {
         // A new dialog is built on each call, showing the timer_not_complete message.
         DialogUtils commErrorDialog = DialogUtils.createDialog(con, -861274109);
         commErrorDialog.setMessage(R.string.timer_not_complete);
         commErrorDialog.show();
    }
   
}
