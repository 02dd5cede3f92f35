/*
 * Backs a ListView of security devices kept in the shared list D.listSecurity. Each row shows the
 * device name, an icon that is colored when the device is reachable and gray otherwise, and a push
 * checkbox. The row's position is stored as the row view's id, and the click handlers walk up from
 * the clicked view to that row to find the device again. One touch listener shared by all rows
 * lets a row be dragged left to uncover a delete button. That button asks for confirmation, calls
 * the owning ASecurity's sDialog and starts the delete through D2.
 */
package com.tellelia.app.Adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaria.uhome.dialog.DialogUtils;
import com.tellelia.app.entity.Control;
import com.tellelia.app.entity.Device2;
import com.tellelia.app.util.D;
import com.tellelia.app.util.D2;
import com.tellelia.app.util.Img;
import com.galvatro.app.ASecurity;
import com.galvatro.app.R;

public class SecurityAdapter extends BaseAdapter
{

    /**
     * The owning screen. It is the Context for inflating rows and building dialogs, and it
     * receives push status changes and the sDialog call before a delete.
     */
    private ASecurity con;
    private LayoutInflater  inflater;

    public SecurityAdapter(ASecurity con)
    {
        super();
        this.con = con;
        this.inflater = LayoutInflater.from(con);
    }

    @Override
    public int getCount()
    {
        // Count and items come straight from the static D.listSecurity, so a change to that list
        // shows on screen only after notifyDataSetChanged is called.
        return D.listSecurity.size();
    }

    @Override
    public Object getItem(int position)
    {
        return D.listSecurity.get(position);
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
            // Row views are only built here, so each listener is attached once per row view. After
            // that it serves whatever position the recycled row shows.
            convertView = inflater.inflate(R.layout.item_a_security, null);
            c = new ViewHolder();
            c.move = convertView.findViewById(R.id.move_ll);
            c.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            c.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            c.cb_push = (CheckBox) convertView.findViewById(R.id.cb_push);
            c.tv_del = convertView.findViewById(R.id.tv_delete);
            convertView.setTag(c);
            c.cb_push.setOnClickListener(cbClick);
            c.tv_del.setOnClickListener(delclick);
            c.move.setOnTouchListener(touch);
            c.move.setOnClickListener(editclick);
            
        }
        else
        {
            c = (ViewHolder) convertView.getTag();
        }
        // The position stored as the id is what cbClick, showDelDialog and the touch listener read
        // back. It is set on every bind because a recycled row changes position.
        convertView.setId(position);
        Device2 dev = D.listSecurity.get(position);

        c.tv_name.setText(dev.DeviceName);
        // The icon is colored when the device is reachable locally or its control status equals
        // the 在线 ordinal, and gray in every other case.
        if (dev.con.isLocalOnline || dev.con.status == Control.Status.在线.ordinal())
        {
            c.iv_icon.setImageBitmap(Img.getDeviceBack(dev.DeviceTypeId));
        }
        else
        {
            c.iv_icon.setImageBitmap(Img.getDeviceBackGray(dev.DeviceTypeId));
        }

        // Only a status of exactly 1 shows as checked; any other value shows unchecked, matching
        // the 1 or 0 that cbClick writes back.
        c.cb_push.setChecked(dev.status == 1);

        return convertView;
    }


    /**
     * Cached child views of one row, kept as the row's tag. move is the sliding front layer, and
     * tv_del is the delete button it uncovers.
     */
    private class ViewHolder
    {
        LinearLayout move;
        ImageView iv_icon;
        TextView  tv_name,tv_del;
        CheckBox cb_push;
    }


    private View.OnClickListener cbClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The checkbox sits two levels below the row, so the grandparent's id is the device's
            // position in D.listSecurity.
            int id = ((View) v.getParent().getParent()).getId();
            // By the time onClick runs the checkbox has already toggled, so its new state is sent
            // as 1 when checked and 0 otherwise.
            con.setDeviceStatus(id, ((CheckBox) v).isChecked() ? 1 : 0);
        }
    };

    private View.OnClickListener editclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

        }
    };
    private View.OnClickListener delclick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The delete button's parent is the row, whose id gives the position that
            // showDelDialog looks up.
            showDelDialog((View) v.getParent());
        }
    };

    public void showDelDialog(final View v)
    {
        // The device object is taken once here, and it is that same object the confirm step
        // deletes.
        final Device2 dev = D.listSecurity.get(v.getId());
        final DialogUtils dialog = DialogUtils.createDialog(con, -861274106);
        dialog.setMessage(con.getResources().getString(R.string.to_delete_device) + dev.DeviceName + "?");
        dialog.setClickListener(new DialogUtils.BtnOnClickListener()
        {

            @Override
            public void onConfirm()
            {
                // On confirm the row's sliding layer is put back at left 0, closing the row,
                // before the dialog is dismissed and the delete request starts.
                final View move = v.findViewById(R.id.move_ll);
                move.layout(0, move.getTop(), move.getWidth(), move.getBottom());
                dialog.dismiss();
                con.sDialog();
                new D2().deleteServiceDevice(dev);
            }
        });
        dialog.show();
    }

    /**
     * A single instance is set on every row's sliding layer, so these fields are shared by all
     * rows and describe only the gesture in progress. curTouch is the position of the row touched
     * last, or -1 when no row is remembered as open.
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
                    if (curTouch != -1 && curTouch != par.getId())
                    {
                        ListView lv = (ListView) par.getParent();
                        if (curTouch < lv.getChildCount())
                        {
                            ViewHolder c = (ViewHolder) lv.getChildAt(curTouch).getTag();

                            if (c != null && c.move.getLeft() < 0)
                            {
                                // A different row was left slid open, so it is snapped back to
                                // left 0 and animated in from -width over 200 ms.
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
                    // width is this row's delete button width. It is the farthest the row may
                    // slide left and the base of the snap threshold on release.
                    width = ((ViewHolder) ((View) v.getParent()).getTag()).tv_del.getWidth();
                    // If this row is already open, the tap only closes it. The event is consumed
                    // so no click fires, and isClosing makes the rest of the gesture be ignored.
                    if (v.getLeft() < 0)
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
                        // reaches the move view's click listener.
                        return false;
                    }
                case MotionEvent.ACTION_MOVE:
                    // Once a gesture has been judged vertical, the rest of its moves are passed
                    // on, leaving the ListView free to scroll.
                    if (isUp)
                    {
                        return false;
                    }

                    cury = (int) event.getY();

                    if (isFirstMove)
                    {
                        // On the first move, a vertical screen travel of more than 4 px while the
                        // local y is within 4 px of the row's top marks the gesture as vertical.
                        if (Math.abs(event.getRawY() - start_y) > 4 && Math.abs(cury) < 4)
                        {
                            isUp = true;
                            return false;
                        }
                    }
                    isFirstMove = false;
                    if (!isFirstMove && cury > v.getTop() && cury < v.getBottom() && !isClosing)
                    {
                        // movex is the horizontal travel since the press. The row follows only
                        // leftward drags strictly between -2 and -width. For example, with a 120
                        // px button a drag of -50 puts the left edge at -50, while -130 leaves the
                        // row where the last accepted move put it.
                        movex = (int) (event.getRawX() - start_x);
                        if (movex < -2 && movex > -width)
                        {
                            // The ListView and its parent are asked not to intercept, so the
                            // sideways drag is not taken over as a scroll.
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
                    if (isMove && !isClosing)
                    {
                        v.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                        v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                        // On release the row snaps at a third of width. With width 120 the
                        // threshold is -40, so a left of -30 closes to 0 and a left of -60 opens
                        // to -120.
                        if (v.getLeft() > -width / 3)
                        {
                            // The animation starts at the old left, relative to the new layout, so
                            // the row glides from where it was released. When opening, width +
                            // left (120 - 60 = 60) does the same from the new left of -120.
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
                        // Consuming the release after a drag keeps it from also firing the row's
                        // click.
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

}
