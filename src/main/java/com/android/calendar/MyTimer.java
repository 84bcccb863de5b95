/*
 * Runs handleTimeout on a java.util.Timer background thread after timeout milliseconds, once or
 * repeatedly at that period, passing back the object given when scheduling. The constructor starts
 * the timer at once. reSchedule drops the current task and timer and starts new ones, and cancel
 * stops both.
 */
package com.android.calendar;

import java.util.Timer;
import java.util.TimerTask;

public abstract class MyTimer
{
  /** TimerTask context */
  Task iTimerTask;
  /** Timer */
  Timer iTimer;
  
  /** Creates a new instance of MyTimer */
  protected MyTimer(long timeout, Object passback, boolean repeat)
  {
      iTimerTask = new Task(this, passback);
      iTimer = new Timer();
      if (repeat) iTimer.schedule(iTimerTask, timeout, timeout);
      else iTimer.schedule(iTimerTask, timeout);
  }
  
  
  protected void reSchedule(long timeout, Object passback, boolean repeat)
  {
  	if (iTimerTask != null)
  	{
  		iTimerTask.cancel();
  	}
  	iTimerTask = new Task(this, passback);
	  if (iTimer != null)
	  {
	  	iTimer.cancel();
	  }
	  // A cancelled Timer cannot schedule again, so a new Timer is created each time.
	  iTimer = new Timer();
	  if (repeat) iTimer.schedule(iTimerTask, timeout, timeout);
    else iTimer.schedule(iTimerTask, timeout);
  }
  
  
  public abstract void handleTimeout(Object param);
  
  public void cancel()
  {
      if (iTimerTask != null)
      {
          iTimerTask.cancel();
          // close clears the task's passback reference.
          iTimerTask.close();
          iTimerTask = null;
          if (iTimer != null)
          {
            iTimer.cancel();
            iTimer = null;
          }
      }
  }
  
  public class Task extends TimerTask
  {
      private MyTimer iTimer;
      private Object iObject;
      
      public Task(MyTimer aTimer, Object aObject)
      {
          iTimer = aTimer;
          iObject = aObject;
      }
      
      public void close()
      {
          iObject = null;
      }
      
      public void run()
      {
          iTimer.handleTimeout(iObject);
      }
  }
}
