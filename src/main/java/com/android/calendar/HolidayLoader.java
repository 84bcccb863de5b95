package com.android.calendar;

import android.content.Context;
import android.os.AsyncTask;

import de.jollyday.Holiday;
import de.jollyday.HolidayManager;
import de.jollyday.ManagerParameters;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Computes in the background, with jollyday, the public holidays of one year for a comma-separated
 * list of countries (ISO 3166 alpha-3 codes), and gives them, by date, to the callback.
 */
public class HolidayLoader extends AsyncTask<String, Void, ArrayList<HolidayLoader.Data>> {

    public interface callback {
        /** On the UI thread; code is the list of countries asked for. */
        void giveHolidays(String code, ArrayList<Data> list);
    }

    /** A holiday: its country's code, its name, its first and last day (midnight, home zone). */
    public static class Data {
        public String country;
        public String desc;
        public long date;
        public long endDate;
    }

    private final callback mCallback;
    private final int mYear;
    private final Context mContext;
    private String mCodes;

    public HolidayLoader(callback cb, int year, Context context) {
        mCallback = cb;
        mYear = year;
        // The application context, so a running task keeps no activity alive.
        mContext = context.getApplicationContext();
    }

    @Override
    protected ArrayList<Data> doInBackground(String... codes) {
        // Only the first argument is used; it is kept to hand back in onPostExecute.
        mCodes = codes[0];
        return load(mContext, mYear, mCodes);
    }

    @Override
    protected void onPostExecute(ArrayList<Data> list) {
        mCallback.giveHolidays(mCodes, list);
    }

    /** The official holidays in year of the countries in codes, by date; unknown codes: none. */
    static ArrayList<Data> load(Context context, int year, String codes) {
        ArrayList<Data> list = new ArrayList<Data>();
        // Calendar in the home zone, so every date becomes midnight there, as EventLoader expects
        // when it turns dates into days.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(Utils.getTimeZone(context, null)));
        // Codes are not trimmed, so " DEU" matches no country and is skipped.
        for (String code : codes.split(",")) {
            String iso2 = null;
            // Looks up the alpha-2 code whose alpha-3 form equals code; jollyday is given the
            // lowercase alpha-2 code.
            for (String c : Locale.getISOCountries()) {
                if (new Locale("", c).getISO3Country().equals(code)) {
                    iso2 = c.toLowerCase(Locale.US);
                    break;
                }
            }
            if (iso2 == null) {
                continue;
            }
            HolidayManager m = HolidayManager.getInstance(ManagerParameters.create(iso2));
            for (Holiday h : m.getHolidays(year)) {
                if (h.getType().isOfficialHoliday()) {
                    LocalDate d = h.getDate();
                    // clear resets the time fields left by the previous holiday, so the result is
                    // exactly midnight.
                    cal.clear();
                    // Calendar months start at 0 and LocalDate months at 1.
                    cal.set(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
                    Data data = new Data();
                    data.country = code;
                    data.desc = h.getDescription();
                    // Each holiday lasts one day, so its last day equals its first.
                    data.date = data.endDate = cal.getTimeInMillis();
                    list.add(data);
                }
            }
        }
        // The sort is stable, so holidays on the same date keep the order of the countries in
        // codes.
        Collections.sort(list, new Comparator<Data>() {
            public int compare(Data a, Data b) {
                return Long.compare(a.date, b.date);
            }
        });
        return list;
    }
}
