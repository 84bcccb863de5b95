/*
 * Collects location fixes from the GPS and network providers and reports them to a callback with
 * the caller's userValue, forwarding only fixes more accurate than any sent so far. start
 * registers both providers and arms a one-shot timer; a fix cancels the timer, and if the timer
 * fires before any fix the callback gets ERROR_TIMEOUT. After more than five fixes the listener
 * re-registers at a slower rate. stop cancels the timer and removes all updates, and relies on
 * start having fetched the LocationManager.
 */
package com.android.calendar;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class AsyncLocationListener implements LocationListener, OneShotIdTimer.Callback
{
	public static final int ERROR_NO_PROVIDERS = -1;
	public static final int ERROR_TIMEOUT = -2;

	/**
	 * Period passed to OneShotIdTimer; 600 * 100 is 60000.
	 */
	public static final int TIME_OUT = 600 * 100;
	private static final String[] locationProviders = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	
	public interface callback
	{
		public void giveLocation( int value, double x, double y, double accuracy );
		public void sendError( int value, int e );
	}
	
	LocationManager mlocManager;
	/**
	 * userValue is echoed back unchanged in every callback; locationCounter counts fixes since
	 * start.
	 */
	int userValue, locationCounter;

	callback ourCallback;
	OneShotIdTimer timer;
    /**
     * Set once any fix has arrived, which suppresses the timeout error.
     */
    boolean sent = false;
    double accuracy = 100000;
	Activity mActivity;
	
	public AsyncLocationListener( Activity c, int inUserValue, callback inCallback )
	{
		ourCallback = inCallback;
		userValue = inUserValue;
		mActivity = c;
	}

	/**
	 * Changes where later fixes and errors go without restarting the updates.
	 */
	public void setUserAndCallback(int inUserValue, callback inCallback)
	{
		userValue = inUserValue;
		ourCallback = inCallback;
	}
	
	/**
	 * Registers this listener with each provider in turn, with minTime in milliseconds and
	 * minDistance in metres. A provider that throws, for example for lack of permission, is
	 * skipped so the other can still report.
	 */
	private void requestUpdates( long minTime, float minDistance )
	{
		mlocManager = ( LocationManager) mActivity.getSystemService( Context.LOCATION_SERVICE);
		for ( int i = 0; i < locationProviders.length; i++ )
		{
			try
			{
				Logger.LogMessage(Logger.INFO1, "Requesting updates from " + locationProviders[ i ] );
				mlocManager.requestLocationUpdates( locationProviders[ i ], minTime, minDistance, this);
			}
			catch ( SecurityException e )
			{
				Logger.LogMessage(Logger.ERROR, "Threw " + e + " in exception" );
			}
			catch ( Exception e )
			{ }
		}
	}

	/**
	 * Removes every registration, then re-registers with at least 5000 ms and 5 m between updates.
	 */
	private void lessenUpdates()
	{
		mlocManager.removeUpdates( this );
		requestUpdates( 5000, 5 );
	}
	
	public void start()
	{
		locationCounter = 0;
		// Each run reports its own fixes and timeout, whatever an earlier run got.
		sent = false;
		accuracy = 100000;
		// Zero minimum time asks for fixes as often as a provider gives them, with at least 5 m of
		// movement between them.
		requestUpdates( 0, 5);
		timer = new OneShotIdTimer( TIME_OUT, this, 0 );
	}

	public void stop()
	{
		stopTimer();
		mlocManager.removeUpdates(this);
	}

	/**
	 * The sixth fix and every later one call lessenUpdates again, so the listener re-registers on
	 * each of them.
	 */
	public void onLocationChanged(Location loc)
	{
		stopTimer();
		sendLocation( loc );
		locationCounter++;
		if ( locationCounter > 5 )
		{
			lessenUpdates();
		}
        sent = true;
	}

	private void stopTimer()
	{
		if ( timer != null )
			timer.cancel();
	}
	
	/**
	 * accuracy starts at 100000 m at each start, so the first fix is normally sent; later fixes
	 * with equal or worse accuracy are dropped.
	 */
	private void sendLocation( Location loc )
    {      // get the most accurate
        double acc = loc.getAccuracy();
        if ( acc < accuracy )
        {
            accuracy = acc;
            if ( ourCallback != null )
                ourCallback.giveLocation(userValue, loc.getLongitude(), loc.getLatitude(), accuracy);
        }
	}

	/**
	 * Errors are dropped once any fix was delivered, so a late timeout never follows a location.
	 */
	private void sendError( int error )
	{
		if ( ourCallback != null && !sent)
            ourCallback.sendError( userValue, error);
	}

	public void onProviderDisabled(String provider)
	{
		Logger.LogMessage(Logger.INFO1, provider + " disabled" );
	}

	public void onProviderEnabled(String provider)
	{
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		Logger.LogMessage(Logger.INFO1, provider + " status is " + status );
	}


	/**
	 * Timer expiry; value is the id 0 given when the timer was made and is not read.
	 */
	public void oneShotCallback( int value )
	{
		stopTimer();
		sendError( ERROR_TIMEOUT );
	}
	
	/**
	 * Registers one provider with no minimum time or distance from the UI thread, so updates
	 * arrive through that thread's looper, and arms a fresh timeout.
	 */
	private void startLooking( final String lProvider )
	{
		Logger.LogMessage(Logger.INFO1, "Using " + lProvider );
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mlocManager.requestLocationUpdates( lProvider, 0, 0, AsyncLocationListener.this );					
				}
				catch ( SecurityException e )
				{
					
				}
			}
		};
		mActivity.runOnUiThread( r );
		timer = new OneShotIdTimer( TIME_OUT, this, 0 );
	}
}
