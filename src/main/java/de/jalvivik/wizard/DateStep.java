/*
 * Lets the user pick a date between a hundred and ten years back from now and stores it in the
 * wizard values as an eight-digit year-month-day string. saveValue and restoreValue convert
 * between that string and the picker's year, month and day fields.
 */
package de.jalvivik.wizard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import de.jalvivik.monorail.BasicActivity;
import de.jalvivik.monorail.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateStep extends Step<DateStep, ViewGroup> {
    private BasicActivity activity;
    private DatePicker picker;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

    @Override
    void onCreateView (BasicActivity activity) {
        this.activity = activity;
        ViewGroup step = (ViewGroup) View.inflate(activity, R.layout.wizard_date, null);
        picker = step.findViewById(R.id.datePicker);
        // The calendar starts at the current moment and is moved back ten years for the maximum,
        // then a hundred years for the minimum, keeping today's month and day both times.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.set(Calendar.YEAR, year - 10);
        picker.setMaxDate(calendar.getTimeInMillis());
        calendar.set(Calendar.YEAR, year - 100);
        picker.setMinDate(calendar.getTimeInMillis());
        // DatePicker months start at 0, so this preselects January 1st of twenty years ago, which
        // lies inside the allowed window.
        picker.updateDate(year - 20, 0, 1);

        inputView = step;
    }

    @Override
    void onShow () {
        super.onShow();
        // The activity is only set in onCreateView, so this guards a call to onShow that comes
        // before the view exists.
        if (activity != null) {
            activity.hideKeyboard();
        }
    }

    @Override
    String saveValue () {
        final int year = picker.getYear();
        final int month = picker.getMonth();
        final int day = picker.getDayOfMonth();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return format.format(calendar.getTime());
    }

    @Override
    void restoreValue (String value) {
        if (value.length() == 8) {
            picker.updateDate(
                    Integer.parseInt(value.substring(0, 4)),
                    Integer.parseInt(value.substring(4, 6))-1,
                    Integer.parseInt(value.substring(6, 8)));

        }
    }
}
