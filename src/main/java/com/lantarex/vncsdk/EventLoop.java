/*
 * Runs the native event loop on the calling thread while other threads queue Runnables or ask it
 * to stop. run alternates nativeRun with draining workQueue. runOnLoop, stop and thread interrupts
 * all reach nativeStop through wakeup, so the loop regains control. A shared AtomicBoolean carries
 * the stop request. InterruptHandler reuses AbstractSelector's begin and end so that
 * Thread.interrupt calls that same wakeup, and interrupts leave run as an InterruptedException.
 */
package com.lantarex.vncsdk;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelector;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class EventLoop
{
  static
  {
    Library.ensureLoaded();
  }

  public static void run()
    throws InterruptedException
  {
    try
    {
      // begin() makes an interrupt of this thread call wakeup(); the end() call in the finally
      // block undoes that.
      interruptHandler.registerStart();
      // Thread.interrupted clears the flag as it tests it, so an interrupt that arrived before run
      // is consumed and reported here.
      if (Thread.interrupted())
      {
        throw new InterruptedException();
      }
      // getAndSet(false) reads and clears the request in one step: if stop() ran before run(), run
      // returns before nativeRun, and a later run starts clear.
      while (!stopLoop.getAndSet(false))
      {
        nativeRun();
        if (Thread.interrupted())
        {
          throw new InterruptedException();
        }
        for (;;)
        {
          // Tasks run on this thread only after nativeRun returns, oldest first, with an interrupt
          // check after each one.
          Runnable r = workQueue.poll();
          if (r == null)
          {
            break;
          }
          r.run();
          if (Thread.interrupted())
          {
            throw new InterruptedException();
          }
        }
      }
    }
    finally
    {
      shouldStop();
      interruptHandler.registerEnd();
    }
  }

  public static void runOnLoop(Runnable r)
  {
    if (r == null)
    {
      throw new NullPointerException();
    }
    // The task is enqueued before wakeup, so the woken loop finds it when it drains the queue.
    workQueue.add(r);
    wakeup();
  }

  public static boolean shouldStop()
  {
    return nativeShouldStop();
  }

  public static void stop()
  {
    stopLoop.set(true);
    wakeup();
  }

// Private:

  private static void wakeup()
  {
    nativeStop();
  }

  private static native void nativeRun();
  private static native boolean nativeShouldStop();
  private static native void nativeStop();

  private EventLoop() { }

  private static final AtomicBoolean stopLoop = new AtomicBoolean();

  private static final ConcurrentLinkedQueue<Runnable> workQueue = new ConcurrentLinkedQueue<>();

  private static final InterruptHandler interruptHandler = new InterruptHandler();

  public static class InterruptHandler extends AbstractSelector
  {
    public InterruptHandler()
    {
      super(null);
    }

    @Override
    public void implCloseSelector()
    {
    }

    @Override
    public  Set<SelectionKey> keys()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public SelectionKey register(AbstractSelectableChannel channel, int ops, Object attachment)
    {
      throw new UnsupportedOperationException();
    }

    public void registerEnd()
    {
      end();
    }

    public void registerStart()
    {
      begin();
    }

    @Override
    public  int select()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public  int select(long timeout)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public  int selectNow()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public  Set<SelectionKey> selectedKeys()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public  Selector wakeup()
    {
      EventLoop.wakeup();
      return this;
    }
  }
}
