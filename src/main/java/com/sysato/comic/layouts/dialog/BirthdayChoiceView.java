/*
 * Shows a birthday picker with three wheels for year, month and day, plus a title, confirm and
 * cancel buttons over a background image. initViews inflates the layout and fills each wheel from
 * list fields that later lookups index into; the month and day wheels loop, the year wheel does
 * not. onMeasure computes every child rectangle once and onLayout places children into them, so
 * createRects and loadDimensions must have run before the first measure. The day list is rebuilt
 * when the month changes, or when the year changes while February is selected, but only after
 * setWheelListeners is called.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.mangadaily.comic.R;
import com.sysato.comic.layouts.CustomLayoutView;
import com.sysato.comic.view.wheelview.adapter.ArrayWheelAdapter;
import com.sysato.comic.view.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BirthdayChoiceView extends CustomLayoutView {
    private ImageView bgView;
    private TextView titleView;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private TextView sureView;
    private TextView cancelView;

    private Rect backgroundRect;
    private Rect sureRect;
    private Rect cancelRect;
    private Rect titleRect;
    private Rect yearRect;
    private Rect monthRect;
    private Rect dayRect;

    private int totalWidth;
    private int totalHeight;

    private int titleWidth;
    private int titleHeight;
    private int padding;
    private int minButtonWidth;

    private int wheelWidth;
    private int wheelHeight;

    private int sureWidth;
    private int sureHeight;

    private int cancelWidth;
    private int cancelHeight;

    /**
     * Backing lists for the wheels. Each populate method refills its list in place and hands that
     * same object to the wheel, so a position reported by a wheel indexes straight into the
     * matching list.
     */
    private List<String> years;
    private List<String> months;
    private List<String> days;

    public BirthdayChoiceView(Context context) {
        this(context, null);
    }

    public BirthdayChoiceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_person_birthday_choice,this);

        bgView = (ImageView) findViewById(R.id.bg_view);
        titleView = (TextView) findViewById(R.id.title_view);
        yearWheel = (WheelView) findViewById(R.id.year_modify_view);
        monthWheel = (WheelView) findViewById(R.id.month_modify_view);
        dayWheel = (WheelView) findViewById(R.id.day_modify_view);
        sureView = (TextView) findViewById(R.id.sure_view);
        cancelView = (TextView) findViewById(R.id.cancel_view);

        // Five visible rows; onMeasure uses five times the year wheel's wrap-content height as the
        // height of every wheel.
        yearWheel.setWheelSize(5);
        yearWheel.setSkin(WheelView.Skin.None);
        yearWheel.setStyle(getWheelViewStyle());
        yearWheel.setWheelAdapter(new ArrayWheelAdapter<>(context));
        yearWheel.setWheelData(populateYears());

        monthWheel.setWheelSize(5);
        monthWheel.setLoop(true);
        monthWheel.setSkin(WheelView.Skin.None);
        monthWheel.setStyle(getWheelViewStyle());
        monthWheel.setWheelAdapter(new ArrayWheelAdapter<>(context));
        monthWheel.setWheelData(populateMonths());

        dayWheel.setWheelSize(5);
        dayWheel.setLoop(true);
        dayWheel.setSkin(WheelView.Skin.None);
        dayWheel.setStyle(getWheelViewStyle());
        dayWheel.setWheelAdapter(new ArrayWheelAdapter<>(context));
        // The first day list is built from the first year and month entries, the current year and
        // month 1, so it starts with 31 days; after this it is only rebuilt through refreshDays.
        dayWheel.setWheelData(populateDays(Integer.parseInt(years.get(0)), Integer.parseInt(months.get(0))));

        // set default date
        setDate(-1, -1, -1);
    }

    /**
     * Must be called separately from initViews: until it runs, moving the year or month wheel
     * leaves the day list unchanged. Only year and month get listeners, because the day choice
     * does not change the other two lists.
     */
    public void setWheelListeners() {
        yearWheel.setOnWheelItemSelectedListener(yearChangeListener);
        monthWheel.setOnWheelItemSelectedListener(monthChangeListener);
    }

    private WheelView.WheelViewStyle getWheelViewStyle() {
        WheelView.WheelViewStyle style = new WheelView.WheelViewStyle();
        style.textScale = 1.4f;
        style.backgroundColor = android.R.color.transparent;
        return style;
    }

    /**
     * Builds 100 entries from the current year downward, so index 0 is the current year Y and
     * index 99 is Y-99; setDate relies on this descending order to turn a year into an index.
     */
    private List<String> populateYears() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        if (years == null) {
            years = new ArrayList<String>();
        } else {
            years.clear();
        }
        for (int i = 0; i < 100; i++) {
            years.add(String.valueOf(year - i));
        }
        return years;
    }

    private List<String> populateMonths() {
        if (months == null) {
            months = new ArrayList<String>();
        } else {
            months.clear();
        }
        for (int i = 1; i <= 12; i++) {
            months.add(String.valueOf(i));
        }
        return months;
    }

    /**
     * Fills 1..n, where n comes from getDaysInMonth; for example February gives 29 entries in a
     * leap year and 28 otherwise.
     */
    private List<String> populateDays(int year, int month) {
        if (days == null) {
            days = new ArrayList<String>();
        } else {
            days.clear();
        }
        for (int i = 1; i <= getDaysInMonth(year, month); i++) {
            days.add(String.valueOf(i));
        }
        return days;
    }

    @Override
    public void initSizes(Context context) {

    }

    @Override
    public void loadDimensions(Context context) {
        Resources resource = context.getResources();
        padding = (int) resource.getDimension(R.dimen.dialog_padding);
        minButtonWidth = (int) resource.getDimension(R.dimen.dialog_btn_min_width);
    }

    @Override
    public void createRects(Context context) {
        backgroundRect = new Rect();
        titleRect = new Rect();
        yearRect = new Rect();
        monthRect = new Rect();
        dayRect = new Rect();
        sureRect = new Rect();
        cancelRect = new Rect();
    }

    /**
     * Joins the selected entries as year-month-day without zero padding, so the 8th of March comes
     * back as Y-3-8.
     */
    public String getChoiceResult() {
        return years.get(yearWheel.getCurrentPosition()) + "-" +
                months.get(monthWheel.getCurrentPosition()) + "-" +
                days.get(dayWheel.getCurrentPosition());
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        layoutInRect(titleView,titleRect);
        layoutInRect(yearWheel,yearRect);
        layoutInRect(monthWheel,monthRect);
        layoutInRect(dayWheel,dayRect);
        layoutInRect(bgView,backgroundRect);

        layoutInRect(sureView,sureRect);
        layoutInRect(cancelView,cancelRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes and rectangles are computed only on the first pass that finds the base class's
        // measured size unset. Later passes reuse the first width and only re-measure children at
        // the stored sizes.
        if(measuredWidth == 0 || measuredHeight == 0) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            measureWrapContent(titleView);
            titleWidth = titleView.getMeasuredWidth();
            titleHeight = titleView.getMeasuredHeight();

            measureWrapContent(yearWheel);
            // The three wheels share the width inside the side padding equally: with width 1080
            // and padding 48, each gets (1080 - 96) / 3 = 328. Integer division drops any
            // remainder.
            wheelWidth = (measuredWidth - padding * 2)/3;
            wheelHeight = yearWheel.getMeasuredHeight() * 5;

            measureWrapContent(sureView);
            sureWidth = Math.max(sureView.getMeasuredWidth(), minButtonWidth);
            sureHeight = sureView.getMeasuredHeight();

            measureWrapContent(cancelView);
            cancelWidth = Math.max(cancelView.getMeasuredWidth(), minButtonWidth);
            cancelHeight = cancelView.getMeasuredHeight();

            totalWidth = measuredWidth;
            // Five paddings in all: one above the title, one between title and wheels, two between
            // wheels and buttons, and one below the buttons. With padding 48, title 60, wheels 500
            // and buttons 120 and 100, this gives 240 + 60 + 500 + 120 = 920.
            totalHeight = padding * 4 + titleHeight + wheelHeight + padding + Math.max(sureHeight, cancelHeight);
            measuredHeight = totalHeight;

            backgroundRect.left = 0;
            backgroundRect.right = backgroundRect.left + totalWidth;

            backgroundRect.top = 0;
            backgroundRect.bottom = backgroundRect.top + totalHeight;

            titleRect.left = backgroundRect.left + padding;
            titleRect.right = titleRect.left + titleWidth;
            titleRect.top = padding;
            titleRect.bottom = titleRect.top + titleHeight;

            yearRect.left = backgroundRect.left + padding;
            yearRect.right = yearRect.left + wheelWidth;
            yearRect.top = titleRect.bottom + padding;
            yearRect.bottom = yearRect.top + wheelHeight;

            monthRect.left = yearRect.right;
            monthRect.right = monthRect.left + wheelWidth;
            monthRect.top = yearRect.top;
            monthRect.bottom = yearRect.bottom;

            dayRect.left = monthRect.right;
            dayRect.right = dayRect.left + wheelWidth;
            dayRect.top = monthRect.top;
            dayRect.bottom = monthRect.bottom;

            // Buttons are anchored bottom-right. Confirm sits one padding in from the right and
            // bottom edges, and cancel sits one padding to its left on the same bottom line; each
            // is at least minButtonWidth wide.
            sureRect.right = totalWidth - padding;
            sureRect.left = sureRect.right - sureWidth;
            sureRect.bottom = backgroundRect.bottom - padding;
            sureRect.top = sureRect.bottom - sureHeight;

            cancelRect.right = sureRect.left - padding;
            cancelRect.left = cancelRect.right - cancelWidth;
            cancelRect.bottom = sureRect.bottom;
            cancelRect.top = cancelRect.bottom - cancelHeight;
        }

        measureExactly(titleView, titleWidth, titleHeight);
        measureExactly(yearWheel, wheelWidth, wheelHeight);
        measureExactly(monthWheel, wheelWidth, wheelHeight);
        measureExactly(dayWheel, wheelWidth, wheelHeight);

        measureExactly(sureView, sureWidth, sureHeight);
        measureExactly(cancelView, cancelWidth, cancelHeight);

        measureExactly(bgView,totalWidth,totalHeight);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setCancelClickListener(OnClickListener listener) {
        cancelView.setOnClickListener(listener);
    }

    public void setSureClickListener(OnClickListener listener) {
        sureView.setOnClickListener(listener);
    }

    /**
     * Calendar months are zero-based, hence month - 1. Setting day 1 makes the date fall inside
     * that month before its actual maximum day is read.
     */
    private int getDaysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Clamps a remembered index into the new day list. For example, staying on day 31 (index 30)
     * while moving to a 30-day month selects index 29, which is day 30.
     */
    private void setDayPosition(int position) {
        if (position < 0) {
            dayWheel.setSelection(0);
        } else if (position >= days.size()) {
            dayWheel.setSelection(days.size() - 1);
        } else {
            dayWheel.setSelection(position);
        }
    }

    /**
     * A positive year becomes its index by subtracting it from the first, newest entry, so year
     * Y-30 becomes 30. Non-positive values and out-of-range indexes are clamped into 0..99, so -1
     * selects the newest year. Month is clamped to 1..12 and day is raised to at least 1, then
     * both become zero-based indexes, so -1 selects January and the 1st.
     */
    private void setDate(int year, int month, int day) {
        if (year > 0) {
            year = Integer.parseInt(years.get(0)) - year ;
        }
        if (year >= 100) {
            year = 99;
        } else if (year < 0) {
            year = 0;
        }
        yearWheel.setSelectionDelayed(year);
        if (month > 12) {
            month = 12;
        } else if (month < 1) {
            month = 1;
        }
        monthWheel.setSelectionDelayed(month - 1);
        if (day < 1) {
            day = 1;
        }
        dayWheel.setSelectionDelayed(day - 1);
    }

    /**
     * Captures the day index before the list is replaced, so the user keeps the same day wherever
     * the new month has it.
     */
    private void refreshDays(int year, int month) {
        int curDay = dayWheel.getCurrentPosition();
        dayWheel.resetData(populateDays(year, month));
        setDayPosition(curDay);
    }

    /**
     * Rebuilds days from the newly selected month index i and the year wheel's current entry.
     */
    WheelView.OnWheelItemSelectedListener monthChangeListener = new WheelView.OnWheelItemSelectedListener() {
        @Override
        public void onItemSelected(int i, Object o) {
            int year = Integer.parseInt(years.get(yearWheel.getCurrentPosition()));
            int month = Integer.parseInt(months.get(i));
            refreshDays(year, month);
        }
    };

    /**
     * Uses the newly selected year index i, together with the month wheel's current entry, to size
     * the day list.
     */
    WheelView.OnWheelItemSelectedListener yearChangeListener = new WheelView.OnWheelItemSelectedListener() {
        @Override
        public void onItemSelected(int i, Object o) {
            // only February's length depends on the year
            if (monthWheel.getCurrentPosition() >= 0 && monthWheel.getCurrentPosition() == 1) {
                refreshDays(Integer.parseInt(years.get(i)),
                        Integer.parseInt(months.get(monthWheel.getCurrentPosition())));
            }
        }
    };
}
