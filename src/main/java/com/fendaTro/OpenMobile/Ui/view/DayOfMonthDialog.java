package com.fendaTro.OpenMobile.Ui.view;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;

/**
 * Shows a fixed grid of day numbers. A tap highlights that cell, reports its zero-based position
 * to the listener and closes the dialog.
 */
public class DayOfMonthDialog extends Dialog implements AdapterView.OnItemClickListener
{
    private GridView gridView;
    private Context context;
    /**
     * Static, so every instance shares it. It starts at -1, and getView overwrites it with an
     * item's color whenever the stored value is negative.
     */
    private static int defaultTextColor = -1;
    /**
     * Zero-based grid position, written by highlightDay and onItemClick.
     */
    private int selectedDay;


    public DayOfMonthDialog(Context context)
    {
        super(context);

        this.context = context;
        gridView = (GridView)getLayoutInflater().inflate(R.layout.day_of_month_grid_view, null);
        setContentView(gridView);

        gridView.setAdapter(new DayAdapter());
        gridView.setOnItemClickListener(this);

        setTitle(R.string.select_dom);
    }
    
    private OnDaySelectedListener listener;
    
    // Returns "" when the child view for the given index is not attached to the grid
    public String getItemText(int day)
    {
    	// day is a child index, not a day number: index 0 is the cell showing "1".
    	String text = ((TextView)gridView.getChildAt(day))!=null?((TextView)gridView.getChildAt(day)).getText().toString() :"";
    	return text;
    }

    public void setOnSelectedListener(OnDaySelectedListener listener)
    {
        this.listener = listener;
    }

    public void setSelectedDay(int dayOfMonth)
    {
    	highlightDay(dayOfMonth);
    }
    
    /**
     * Negative values are ignored and leave the old highlight and selectedDay in place. An index
     * with no attached child still clears every highlight and is still stored.
     */
    private void highlightDay(int dayOfMonth)
    {
    	if(dayOfMonth >= 0)
    	{
    	clearHighlights();
    	TextView selectedTextView = (TextView)gridView.getChildAt(dayOfMonth);
    	if(selectedTextView != null){
    		selectedTextView.setTextColor(context.getResources().getColor(R.color.dom_text_highlight_color));
    	}
    	selectedDay = dayOfMonth;
    	}
    }
    
    private void clearHighlights()
    {
        // Only attached children are reset, and each one is cast to TextView.
        for(int i = 0; i < gridView.getChildCount(); i++)
        {
            TextView currTextView = (TextView)gridView.getChildAt(i);
            currTextView.setTextColor(defaultTextColor);
        }

    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // Any other view type does nothing: no highlight, no listener call, no dismiss.
        if (view instanceof TextView)
        {
            // unhighlight whatever is currently highlighted
            TextView textView = (TextView)view;
            clearHighlights();
            textView.setTextColor(context.getResources().getColor(R.color.dom_text_highlight_color));
            selectedDay = position; // set currently selected day
            if (listener != null)
                listener.onItemSelected(position);
            // Runs after the listener, so the listener sees the dialog still showing.
            dismiss();
        }
    }

    /**
     * Static 28-cell data that never changes, so observers are not kept.
     */
    class DayAdapter implements ListAdapter
    {

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public boolean isEnabled(int i)
        {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            // don't complain about anything

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            // don't complain about anything

        }

        @Override
        public int getCount()
        {
            // Fixed count, so positions always run from 0 to 27.
            return 28;
        }

        @Override
        public Object getItem(int position)
        {
            // just return a new instance of an Integer set to position
            return new Integer(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0; // no specific values for different item views we have only one.
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // create a new view for the nth day of month. This is most likely a text view
            TextView dayView = (TextView)getLayoutInflater().inflate(R.layout.day_of_month_item, null);

            // keep track of the default text color from the layout. That way if we want to unhighlight whatever
            // currently is not highlighted, we can just set it to this default color.
            if (defaultTextColor < 0)
                defaultTextColor = dayView.getCurrentTextColor();

            // The text in the text view itself is always just the day value
            if (position + 1 == selectedDay)
                dayView.setTextColor(context.getResources().getColor(R.color.dom_text_highlight_color));
            // Labels are one-based, so position 0 shows "1" and position 27 shows "28".
            dayView.setText("" + (position+1));

            return dayView;
        }

        @Override
        public int getViewTypeCount()
        {
            // No different view types.
            return 1;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isEmpty()
        {
            return false;
        }

    }

    public interface OnDaySelectedListener
    {
        void onItemSelected(int dayOfMonth);
    }
}
