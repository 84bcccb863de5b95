/*
 * Runs a Geocoder lookup off the main thread. A Request holds either an address string or a
 * coordinate pair. doInBackground uses the first request passed to execute and queries by name or
 * by location. onPostExecute then hands the list and that request's id to the Callback. An
 * IOException yields a null list.
 */
package com.android.calendar.planet;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.android.calendar.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AddressLookup extends AsyncTask<AddressLookup.Request, Void, List<Address>> {

    Geocoder gc;
    Callback callback;
    /**
     * Set in the background from the request and read in onPostExecute, which AsyncTask runs
     * afterwards.
     */
    int      requestId;

    public static class Request {
        boolean isString;
        String  address;
        double  latitude;
        double  longitude;
        int     maxRequests;
        int     requestId;

        public Request(String ad, int maxRequests, int id) {
            isString    = true;
            address     = ad;
            this.maxRequests = maxRequests;
            requestId = id;
        }
        /**
         * Takes longitude before latitude, while Geocoder.getFromLocation takes latitude first.
         */
        public Request(double longitude, double latitude, int maxRequests, int id) {
            isString = false;
            this.latitude = latitude;
            this.longitude = longitude;
            this.maxRequests = maxRequests;
            requestId = id;
        }
    };

    public interface Callback {
        void giveList(int requestId, List<Address> list);
    }

    public AddressLookup(Context c, Callback cal) {
        Locale locale = Locale.getDefault();
        // The default locale is used for both the log and the Geocoder, so results follow the
        // device language and region.
        Logger.LogMessage(Logger.INFO1, "Using " + locale.getCountry() + " as locale for geocoder");
        gc = new Geocoder(c, locale);
        callback = cal;
    }

    @Override
    protected List<Address> doInBackground(Request... req) {
        List<Address> list;
        // Only req[0] is read; extra requests are ignored, and calling with none throws
        // ArrayIndexOutOfBoundsException.
        Request re = req[0];
        requestId = re.requestId;
        try {
            if (re.isString) {
                // maxRequests is passed as Geocoder's maxResults limit.
                list = gc.getFromLocationName(re.address, re.maxRequests);
            } else {
                list = gc.getFromLocation(re.latitude, re.longitude, re.maxRequests);
            }
        } catch (IOException io) {
            Log.e("xxx", "Excpetion " + io);
            list = null;
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<Address> list) {
        // With no callback the result is dropped.
        if (callback != null) {
            callback.giveList(requestId, list);
        }
    }
}
