/*
 * Holds one deferred action and runs it when executed as a Runnable: the constructor stores an
 * integer kind that selects one of 29 numbered branches in run(), and any other kind falls to a
 * menu-popup default. The two Object fields hold that branch's receiver and argument, and each
 * branch casts them to the types it expects. The branches cover trigger registration, work
 * scheduling, a batching coroutine worker, end-icon text watchers, socket acks and engine
 * transports, decoding an XHR polling payload, an HTTP/2 reader loop and a service connection
 * result. Some branches create further instances of this class and run or re-dispatch them.
 */
package app.tasks;

import analytics.AnalyticsLogger;
import analytics.AnalyticsService;
import analytics.TriggerUri;

import apiclient.ServiceConnectionTask;

import apimanager.ApiConnection;
import apimanager.ApiKey;
import apimanager.ApiManager;

import app.coroutines.BoundedDispatcher;

import app.layout.FrameReader;
import app.layout.Http2Session;

import app.scheduling.PrefsHelper;

import auth.AccountAccessor;

import callbacks.CallbackAdapter;

import clients.ApiClient;

import delay.DelayedScheduleTracker;

import dispatch.CapabilityCache;
import dispatch.ExecutionDispatcher;
import dispatch.ListenJob;

import endicon.ClearTextIconDelegate;
import endicon.ClearTextWatcher;
import endicon.DropdownIconDelegate;
import endicon.DropdownListener;
import endicon.EndIconAttachListener;
import endicon.PasswordToggleIconDelegate;

import events.EventHub;
import events.EventListener;

import fontload.FontRequestHolder;

import fonts.TypefaceCallback;

import frames.Base64Tables;
import frames.EnginePacket;

import functional.ValueConsumer;

import greedy.ConstraintScheduler;

import ids.WorkIds;

import kotlin.jvm.internal.Intrinsics;

import menu.MenuPresenter;
import menu.OverflowPopup;

import network.socket.PauseCountdownListener;
import network.socket.PollingTransport;
import network.socket.SocketEventListener;
import network.socket.TransportCallback;
import network.socket.WebSocketTransport;
import network.socket.XhrPollingTransport;

import packets.SocketPacket;

import queue.ItemQueue;
import queue.QueuedItem;

import registration.TriggerRegistrationCallback;

import results.ConnectResult;

import serial.SerialRunner;

import sockets.AckCallback;
import sockets.ManagedSocket;

import text.ScreenshotResult;

import transport.EngineTransport;

import util.IoUtils;

import workcore.WorkConstraints;
import workcore.WorkLogger;

import workspec.WorkSpecRecord;

import android.graphics.Typeface;
import android.util.Log;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.datastore.preferences.protobuf.b0_2;

import io.socket.engineio.client.EngineIOException;
import io.socket.engineio.client.Transport$ReadyState;

import java.io.IOException;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import kotlin.coroutines.EmptyCoroutineContext;

import okhttp3.internal.http2.ErrorCode;

import okio.ByteString;

import org.json.JSONArray;

/*
Dispatch-Runner class that executes a queued Runnable or delegated callback.
*/
public final class TaskDispatcher implements Runnable {
  /**
   * Selects the branch of run() and of toString(); it is fixed at construction, so the meaning of
   * target and payload is also fixed.
   */
  public final int kind;

  /**
   * Receiver of the action for the chosen kind, such as a callback, transport, scheduler or
   * listener; each branch casts it without a type check.
   */
  public final Object target;

  /**
   * Argument of the action; it is not final because the batching worker branch replaces it with
   * the next task it takes.
   */
  public Object payload;

  /**
   * Stores the fields in (kind, payload, target) order; the four-argument constructor below takes
   * them in a different order.
   */
  public TaskDispatcher(int kind, Object payload, Object target) {
      this.kind = kind;
      this.payload = payload;
      this.target = target;
  }

  /**
   * Runs the wrapped Runnable and then, in a finally block, asks the serial runner held in payload
   * to schedule its next task. Because this happens while holding that runner's lock, a task that
   * throws still lets the queue advance.
   */
  private final void runAndRelease() {
    try {
      ((Runnable)this.target).run();
    } finally {
      synchronized(((SerialRunner)this.payload).lock) {
        ((SerialRunner)this.payload).scheduleNext();
      }
    }
  }

  /**
   * Dispatches on kind and casts the fields as that branch requires; a kind paired with fields of
   * other types fails with ClassCastException.
   */
  @Override
  public final void run() {
      switch (this.kind) {
          case 0: {
              // The future's call is wrapped so that an ExecutionException reports only its cause,
              // while runtime exceptions and errors are reported as they are; both return before
              // any success handling.
              TriggerRegistrationCallback callback = (TriggerRegistrationCallback)this.target;
              ResultFuture future = (ResultFuture)this.payload;
              try {
                  b0_2.t(future);
              } catch (ExecutionException executionException) {
                  callback.onFailure(executionException.getCause());
                  return;
              } catch (RuntimeException | Error throwable) {
                  callback.onFailure(throwable);
                  return;
              }
              // Success path: onRegistered is called, two measurement fields are reset, and the
              // logger is checked for initialization before it records the trigger's uri.
              com.google.android.gms.measurement.internal.b_2 measurement = (com.google.android.gms.measurement.internal.b_2)callback.measurement;
              measurement.q();
              callback.onRegistered();
              measurement.j = false;
              measurement.k = 1;
              AnalyticsService service = (AnalyticsService)measurement.a_3;
              AnalyticsLogger logger = service.logger;
              AnalyticsService.checkInitialized(logger);
              TriggerUri trigger = (TriggerUri)callback.trigger;
              logger.info.log(trigger.uri, "Successfully registered trigger URI");
              measurement.P();
              return;
          }
          case 1: {
              // Logs the spec id before handing the same spec to the tracker's scheduler.
              WorkLogger.get().debug(DelayedScheduleTracker.TAG, "Scheduling work " + ((WorkSpecRecord)this.payload).id);
              ((DelayedScheduleTracker)this.target).scheduler.schedule((WorkSpecRecord)this.payload);
              return;
          }
          case 2: {
              // Worker loop: it runs the current task, reports any throwable to the coroutine
              // exception handler instead of letting it escape, and then takes the dispatcher's
              // next task, returning when none is left.
              int runs = 0;
              BoundedDispatcher dispatcher;
              ExecutionDispatcher delegate;
              while (true) {
                  try {
                      ((Runnable)this.payload).run();
                  } catch (Throwable throwable) {
                      CapabilityCache.handleException(EmptyCoroutineContext.INSTANCE, throwable);
                  }
                  dispatcher = (BoundedDispatcher)this.target;
                  Runnable runnable = dispatcher.nextTask();
                  if (runnable == null) {
                      return;
                  }
                  // The next task is stored in payload before the yield check, so a re-dispatched
                  // instance resumes with that task rather than rerunning the finished one.
                  this.payload = runnable;
                  // after 16 tasks in a row, hand this worker back to the delegate if it wants to dispatch
                  if (++runs < 16) {
                      continue;
                  }
                  // From the sixteenth task on, runs keeps growing, so the delegate is asked after
                  // every later task; if it needs to dispatch, the loop stops and this same object
                  // is queued on the delegate.
                  delegate = dispatcher.delegate;
                  if (delegate.needsDispatch(dispatcher)) {
                      break;
                  }
              }
              delegate.dispatch(dispatcher, this);
              return;
          }
          case 3: {
              // The font request may carry no callback, in which case the typeface is dropped.
              TypefaceCallback callback = (TypefaceCallback)((FontRequestHolder)this.payload).callback;
              if (callback == null) break;
              callback.onTypefaceReady((Typeface)this.target);
              break;
          }
          case 4: {
              ((ValueConsumer)this.payload).accept(this.target);
              break;
          }
          // The item is flagged as removed before it leaves the queue's list, so code holding a
          // reference can see it is no longer queued.
          case 5: {
              ((QueuedItem)this.payload).removed = true;
              ((ItemQueue)this.target).items.remove((QueuedItem)this.payload);
              break;
          }
          case 6: {
              // The id in payload is looked up; unknown specs and specs whose constraints equal
              // WorkConstraints.NONE are skipped, so only constrained work gets a listener.
              WorkSpecRecord spec = ((ConstraintScheduler)this.target).workManager.specs.find((String)this.payload);
              if (spec == null || Intrinsics.areEqual(WorkConstraints.NONE, spec.constraints)) break;
              // Both maps are updated under the scheduler's lock with the same WorkIds key, so a
              // stored spec and its listen job are added together.
              synchronized (((ConstraintScheduler)this.target).lock) {
                  ((ConstraintScheduler)this.target).specsById.put(WorkIds.of(spec), spec);
                  ConstraintScheduler scheduler = (ConstraintScheduler)this.target;
                  ListenJob job = androidx.work.impl.constraints.b_2.a(scheduler.tracker, spec, (ExecutionDispatcher)scheduler.taskExecutor.dispatcher, scheduler);
                  ((ConstraintScheduler)this.target).jobsById.put(WorkIds.of(spec), job);
              }
              break;
          }
          case 7: {
              // Serial runner task; see runAndRelease for why the next task is scheduled in
              // finally.
              this.runAndRelease();
              break;
          }
          case 8: {
              // Clear-text icon detach: the delegate's watcher is removed from the field, and then
              // the icon is animated with true.
              EndIconAttachListener listener = (EndIconAttachListener)this.target;
              ClearTextWatcher watcher = ((ClearTextIconDelegate)listener.delegate).textWatcher;
              ((EditText)this.payload).removeTextChangedListener(watcher);
              ((ClearTextIconDelegate)listener.delegate).animateIcon(true);
              break;
          }
          case 9: {
              // The popup state is read once and written to both the icon's checked state and the
              // delegate's cached flag, so the two agree.
              boolean popupShowing = ((AutoCompleteTextView)this.payload).isPopupShowing();
              DropdownListener listener = (DropdownListener)this.target;
              ((DropdownIconDelegate)listener.delegate).setIconChecked(popupShowing);
              ((DropdownIconDelegate)listener.delegate).popupShowing = popupShowing;
              break;
          }
          case 10: {
              // Dropdown icon detach removes that delegate's text watcher from the field.
              DropdownListener watcher = ((DropdownIconDelegate)((EndIconAttachListener)this.target).delegate).textWatcher;
              ((AutoCompleteTextView)this.payload).removeTextChangedListener(watcher);
              break;
          }
          case 11: {
              // Password-toggle icon detach removes that delegate's text watcher from the field.
              DropdownListener watcher = ((PasswordToggleIconDelegate)((EndIconAttachListener)this.target).delegate).textWatcher;
              ((EditText)this.payload).removeTextChangedListener(watcher);
              break;
          }
          case 12: {
              // The first element of the shared sent array is a once-only flag: the first run sets
              // it and sends, and any later run for the same ack returns at once.
              AckCallback ack = (AckCallback)this.target;
              if (ack.sent[0]) break;
              ack.sent[0] = true;
              Object[] args = (Object[])this.payload;
              Logger logger = io.socket.client.f_2.n;
              if (logger.isLoggable(Level.FINE)) {
                  // An empty argument array is passed to the formatter as null so the message
                  // still formats.
                  Object[] formatArgs = args.length != 0 ? args : null;
                  logger.fine(String.format("sending ack %s", formatArgs));
              }
              JSONArray jsonArray = new JSONArray();
              for (Object arg : args) {
                  jsonArray.put(arg);
              }
              // Every argument becomes one JSON array element, and the packet, built with type 3,
              // carries the ack's id so the receiver can match it to its request.
              SocketPacket packet = new SocketPacket(3, jsonArray);
              packet.id = ack.id;
              ack.socket.sendPacket(packet);
              break;
          }
          case 13: {
              // Wraps the text payload in a "message" packet for the engine socket.
              io.socket.engineio.client.c socket = (ManagedSocket)this.target;
              String message = (String)this.payload;
              socket.y(new EnginePacket(message, "message"));
              break;
          }
          case 14: {
              // Same as the text case, but with a byte array payload for a binary message.
              io.socket.engineio.client.c socket = (ManagedSocket)this.target;
              byte[] message = (byte[])this.payload;
              socket.y(new EnginePacket(message, "message"));
              break;
          }
          case 15: {
              // The single listener in the array is registered once for both "upgrade" and
              // "upgradeError", so whichever event comes first reaches it.
              EventListener[] listeners = (EventListener[])this.target;
              EventListener listener = listeners[0];
              EventHub socket = (io.socket.engineio.client.c)this.payload;
              socket.once("upgrade", listener);
              socket.once("upgradeError", listeners[0]);
              break;
          }
          case 16: {
              // Writing requires an OPEN transport; in any other state this throws instead of
              // queuing the packets.
              EngineTransport transport = (EngineTransport)this.target;
              if (transport.readyState != Transport$ReadyState.OPEN) {
                  throw new RuntimeException("Transport not open");
              }
              transport.write((EnginePacket[])this.payload);
              break;
          }
          case 17: {
              // Pause completion: marks the transport PAUSED and then runs the callback held as
              // payload by the pausing instance in target, which is the case 18 instance that
              // created this one.
              PollingTransport.LOGGER.fine("paused");
              ((PollingTransport)this.payload).readyState = Transport$ReadyState.PAUSED;
              ((io.socket.engineio.client.a_2)((TaskDispatcher)this.target).payload).run();
              break;
          }
          case 18: {
              // The state becomes PAUSED at once, before any pending poll or write has finished;
              // onPaused is a kind 17 instance whose target is this instance.
              Transport$ReadyState pausedState = Transport$ReadyState.PAUSED;
              PollingTransport transport = (PollingTransport)this.target;
              transport.readyState = pausedState;
              TaskDispatcher onPaused = new TaskDispatcher(this, transport, 17, false);
              // With no poll in flight and the transport writable, nothing is pending, so
              // completion runs on this thread right away.
              if (!transport.polling && transport.writable) {
                  onPaused.run();
                  break;
              }
              // counts the events still to come before the transport is paused
              int[] pending = {0};
              // Each pending condition raises the shared counter and registers a one-shot listener
              // with it. For example, polling while not writable gives pending 2, waiting for both
              // "pollComplete" and "drain".
              if (transport.polling) {
                  PollingTransport.LOGGER.fine("we are currently polling - waiting to pause");
                  pending[0]++;
                  transport.once("pollComplete", new PauseCountdownListener(0, pending, onPaused));
              }
              if (transport.writable) break;
              PollingTransport.LOGGER.fine("we are currently writing - waiting to pause");
              pending[0]++;
              transport.once("drain", new PauseCountdownListener(1, pending, onPaused));
              break;
          }
          case 19: {
              ((SocketEventListener)this.target).owner.emit("responseHeaders", ((Object[])this.payload)[0]);
              break;
          }
          case 20: {
              Object[] args = (Object[])this.payload;
              // The first argument becomes the cause only if it is an Exception; otherwise the
              // "xhr post error" has no cause.
              Exception exception = args.length > 0 && args[0] instanceof Exception ? (Exception)args[0] : null;
              ((SocketEventListener)this.target).owner.emit("error", new EngineIOException("xhr post error", exception));
              break;
          }
          case 21: {
              Object[] args = (Object[])this.payload;
              // The first argument is cast to String as the raw poll body; a missing argument
              // gives null, which is handled like an empty body.
              Object first = args.length > 0 ? args[0] : null;
              XhrPollingTransport transport = ((SocketEventListener)this.target).owner;
              String data = (String)first;
              Level level = Level.FINE;
              Logger logger = PollingTransport.LOGGER;
              if (logger.isLoggable(level)) {
                  logger.fine("polling got data " + data);
              }
              // Decoded packets pass through this handler; when it returns false, decoding of the
              // rest of the body stops.
              CallbackAdapter packetHandler = new CallbackAdapter(20, transport);
              // The parser's shared c packet is reported alone when the body is empty, and any
              // decoded packet equal to it in type and data also stops the loop.
              EnginePacket errorPacket = io.socket.engineio.parser.a_2.c;
              if (data != null && data.length() != 0) {
                  // packets in one payload are separated by the record separator character
                  for (String encoded : data.split(String.valueOf('\u001e'))) {
                      EnginePacket packet;
                      decoded: {
                          if (encoded == null) {
                              packet = errorPacket;
                          } else {
                              // a leading 'b' marks a base64-encoded binary packet
                              if (encoded.charAt(0) == 'b') {
                                  // Base64 decoding of everything after the 'b'. Capacity is three
                                  // bytes per four characters, rounded down, and the result is
                                  // trimmed at the end if fewer bytes were written.
                                  byte[] input = encoded.substring(1).getBytes();
                                  int length = input.length;
                                  int capacity = length * 3 / 4;
                                  byte[] output = new byte[capacity];
                                  int[] table = Base64Tables.DECODE;
                                  int pos = 0;
                                  int state = 0;
                                  int value = 0;
                                  int out = 0;
                                  // state counts the digits collected in the current group of four
                                  // (0 to 3). States 4 and 5 come after a -2 digit: state 4 needs
                                  // one more -2, and state 5 accepts only -1 digits. A -1 digit is
                                  // skipped in most states, and any other negative digit throws
                                  // "bad base-64".
                                  while (true) {
                                      consumed: {
                                          if (pos < length) {
                                              if (state == 0) {
                                                  // fast path: four characters at a time
                                                  while (true) {
                                                      int next = pos + 4;
                                                      if (next <= length) {
                                                          // Fast path: if all four characters map to
                                                          // non-negative digits, the OR is non-negative and
                                                          // writes three bytes. A negative digit makes the
                                                          // whole value negative, so that group goes to the
                                                          // slow path one character at a time.
                                                          value = table[input[pos] & 0xff] << 18
                                                                  | table[input[pos + 1] & 0xff] << 12
                                                                  | table[input[pos + 2] & 0xff] << 6
                                                                  | table[input[pos + 3] & 0xff];
                                                          if (value >= 0) {
                                                              output[out + 2] = (byte) value;
                                                              output[out + 1] = (byte) (value >> 8);
                                                              output[out] = (byte) (value >> 16);
                                                              out += 3;
                                                              pos = next;
                                                              continue;
                                                          }
                                                      }
                                                      // Input used up exactly at a group boundary goes
                                                      // straight to the final flush.
                                                      if (pos >= length) {
                                                          break consumed;
                                                      }
                                                      break;
                                                  }
                                              }
                                              int next = pos + 1;
                                              int digit = table[input[pos] & 0xff];
                                              if (state != 0) {
                                                  if (state != 1) {
                                                      if (state != 2) {
                                                          if (state != 3) {
                                                              if (state != 4) {
                                                                  if (state == 5 && digit != -1) {
                                                                      break;
                                                                  }
                                                              } else if (digit == -2) {
                                                                  state++;
                                                              } else if (digit != -1) {
                                                                  break;
                                                              }
                                                          } else if (digit >= 0) {
                                                              // The fourth digit completes 24 bits, which are
                                                              // written as three bytes, and the group starts over.
                                                              value = value << 6 | digit;
                                                              output[out + 2] = (byte) value;
                                                              output[out + 1] = (byte) (value >> 8);
                                                              output[out] = (byte) (value >> 16);
                                                              out += 3;
                                                              state = 0;
                                                          } else if (digit == -2) {
                                                              // A -2 digit after three digits ends the group with
                                                              // two bytes from the 18 bits held. For example, four
                                                              // characters of this kind give capacity 3 and out 2,
                                                              // so the output is trimmed to two bytes.
                                                              output[out + 1] = (byte) (value >> 2);
                                                              output[out] = (byte) (value >> 10);
                                                              out += 2;
                                                              state = 5;
                                                          } else if (digit != -1) {
                                                              break;
                                                          }
                                                      } else if (digit < 0) {
                                                          if (digit == -2) {
                                                              // A -2 digit after two digits ends the group with
                                                              // one byte from the 12 bits held and then expects a
                                                              // second -2.
                                                              output[out] = (byte) (value >> 4);
                                                              out++;
                                                              state = 4;
                                                          } else if (digit != -1) {
                                                              break;
                                                          }
                                                      } else {
                                                          value = value << 6 | digit;
                                                          state++;
                                                      }
                                                  } else if (digit < 0) {
                                                      if (digit != -1) {
                                                          break;
                                                      }
                                                  } else {
                                                      value = value << 6 | digit;
                                                      state++;
                                                  }
                                              } else if (digit >= 0) {
                                                  state++;
                                                  value = digit;
                                              } else if (digit != -1) {
                                                  break;
                                              }
                                              pos = next;
                                              continue;
                                          }
                                      }
                                      // End of input: one digit left over (state 1) or a lone -2
                                      // (state 4) throws. Two or three digits left over are
                                      // flushed as one or two bytes, and states 0 and 5 keep out
                                      // as they are.
                                      if (state != 1) {
                                          int end;
                                          if (state != 2) {
                                              if (state != 3) {
                                                  if (state == 4) {
                                                      break;
                                                  }
                                                  end = out;
                                              } else {
                                                  int second = out + 1;
                                                  output[out] = (byte) (value >> 10);
                                                  out += 2;
                                                  output[second] = (byte) (value >> 2);
                                                  end = out;
                                              }
                                          } else {
                                              end = out + 1;
                                              output[out] = (byte) (value >> 4);
                                          }
                                          if (end != capacity) {
                                              byte[] trimmed = new byte[end];
                                              System.arraycopy(output, 0, trimmed, 0, end);
                                              output = trimmed;
                                          }
                                          packet = new EnginePacket(output, "message");
                                          break decoded;
                                      }
                                      break;
                                  }
                                  throw new IllegalArgumentException("bad base-64");
                              }
                              packet = io.socket.engineio.parser.a_2.a(encoded);
                          }
                      }
                      // A packet matching the shared reference is passed to the handler and then
                      // ends the loop, so no later packets in the body are handled.
                      if (errorPacket.type.equals(packet.type) && ((String)errorPacket.data).equals(packet.data)) {
                          packetHandler.handle(errorPacket);
                          break;
                      }
                      if (!packetHandler.handle(packet)) {
                          break;
                      }
                  }
              } else {
                  packetHandler.handle(errorPacket);
              }
              // Unless the transport closed while packets were handled, polling is cleared before
              // "pollComplete" is emitted, which lets a pause waiting in case 18 go ahead; a new
              // poll starts only if the transport is still OPEN.
              if (transport.readyState != Transport$ReadyState.CLOSED) {
                  transport.polling = false;
                  transport.emit("pollComplete");
                  if (transport.readyState == Transport$ReadyState.OPEN) {
                      transport.poll();
                  } else if (logger.isLoggable(Level.FINE)) {
                      logger.fine("ignoring poll - transport state '" + transport.readyState + "'");
                  }
              }
              break;
          }
          case 22: {
              Object[] args = (Object[])this.payload;
              // Same cause rule as the post error, but reported as an "xhr poll error".
              Exception exception = args.length > 0 && args[0] instanceof Exception ? (Exception)args[0] : null;
              ((SocketEventListener)this.target).owner.emit("error", new EngineIOException("xhr poll error", exception));
              break;
          }
          case 23: {
              TransportCallback callback = (TransportCallback)this.target;
              ((WebSocketTransport)callback.target).emit("responseHeaders", (TreeMap)this.payload);
              Transport$ReadyState openState = Transport$ReadyState.OPEN;
              WebSocketTransport webSocketTransport = (WebSocketTransport)callback.target;
              webSocketTransport.readyState = openState;
              webSocketTransport.writable = true;
              webSocketTransport.emit("open");
              break;
          }
          case 24: {
              ((WebSocketTransport)((TransportCallback)this.target).target).emit("packet", io.socket.engineio.parser.a_2.a((String)this.payload));
              break;
          }
          case 25: {
              // A binary frame's bytes are emitted as a "message" packet.
              byte[] bytes = ((ByteString)this.payload).j();
              ((WebSocketTransport)((TransportCallback)this.target).target).emit("packet", new EnginePacket(bytes, "message"));
              break;
          }
          case 26: {
              ((WebSocketTransport)((TransportCallback)this.target).target).emit("error", new EngineIOException("websocket error", (Exception)this.payload));
              break;
          }
          case 27: {
              Http2Session session = (Http2Session)this.target;
              FrameReader reader = (FrameReader)this.payload;
              IOException failure = null;
              // Both codes start as INTERNAL_ERROR, so a non-IO exception or error leaves
              // INTERNAL_ERROR with a null failure when the session is closed.
              ErrorCode connectionCode = ErrorCode.INTERNAL_ERROR;
              ErrorCode streamCode = ErrorCode.INTERNAL_ERROR;
              try {
                  // The preface is read and then frames are read one at a time, with this instance
                  // as handler, until nextFrame returns false. A clean end closes the connection
                  // with NO_ERROR and its streams with CANCEL, and an IOException closes both with
                  // PROTOCOL_ERROR.
                  reader.readPreface(this);
                  while (reader.nextFrame(false, this)) {
                  }
                  connectionCode = ErrorCode.NO_ERROR;
                  streamCode = ErrorCode.CANCEL;
              } catch (IOException exception) {
                  failure = exception;
                  connectionCode = ErrorCode.PROTOCOL_ERROR;
                  streamCode = ErrorCode.PROTOCOL_ERROR;
              } finally {
                  // The session is closed with the chosen codes before the reader is closed
                  // quietly, on every exit path.
                  session.close(connectionCode, streamCode, failure);
                  IoUtils.closeQuietly(reader);
              }
              break;
          }
          case 28: {
              ServiceConnectionTask task = (ServiceConnectionTask)this.target;
              // A result for an API key that no longer has a connection is ignored.
              ApiConnection connection = (ApiConnection)((ApiManager)task.manager).connections.get((ApiKey)task.apiKey);
              if (connection == null) break;
              ConnectResult result = (ConnectResult)this.payload;
              // Status 0 counts as success. A client that requires sign-in is connected only when
              // an account accessor is present, using the task's scopes; otherwise nothing more
              // happens.
              if (result.statusCode == 0) {
                  task.connected = true;
                  ApiClient client = (ApiClient)task.client;
                  if (client.requiresSignIn()) {
                      if (!task.connected) break;
                      AccountAccessor accessor = (AccountAccessor)task.accessor;
                      if (accessor == null) break;
                      client.getRemoteService(accessor, (Set)task.scopes);
                      break;
                  }
                  try {
                      // A client without sign-in uses no accessor and its own scopes; a
                      // SecurityException is logged, disconnects the client and is reported to the
                      // connection as a ConnectResult built with 10.
                      client.getRemoteService(null, client.getScopes());
                  } catch (SecurityException securityException) {
                      Log.e("GoogleApiManager", "Failed to get service from broker. ", securityException);
                      client.disconnect("Failed to get service from broker.");
                      connection.onConnectionFailed(new ConnectResult(10), null);
                  }
                  break;
              }
              // Any non-zero status is passed unchanged to the connection's failure handler.
              connection.onConnectionFailed(result, null);
              break;
          }
          default: {
              // Kinds above 28 land here. The popup is shown only while the menu view exists and
              // is attached to a window; if tryShow fails, it is shown directly when it has an
              // anchor, and the presenter keeps the popup only when one of these paths ran.
              MenuPresenter presenter = (MenuPresenter)this.target;
              if (presenter.menuView != null && presenter.menuView.getWindowToken() != null) {
                  OverflowPopup popup = (OverflowPopup)this.payload;
                  if (popup.tryShow()) {
                      presenter.overflowPopup = popup;
                  } else if (popup.anchor != null) {
                      popup.show(0, 0, false, false);
                      presenter.overflowPopup = popup;
                  }
              }
              // The pending open request is cleared on every path, including when nothing was
              // shown.
              presenter.pendingOpen = null;
              return;
          }
      }
  }

  /**
   * Only kind 0 gets a custom description, naming this class and holding the registration
   * callback; other kinds use Object's default.
   */
  @Override
  public String toString() {
      if (this.kind != 0) return super.toString();

      // describes the callback this task will invoke
      ScreenshotResult screenshotResult = new ScreenshotResult(TaskDispatcher.class.getSimpleName());
      // The new node is linked after the current tail and then becomes the tail, and it holds the
      // callback as its value.
      PrefsHelper prefsHelper = new PrefsHelper(8, false);
      ((PrefsHelper) screenshotResult.tail).next = prefsHelper;
      screenshotResult.tail = prefsHelper;
      prefsHelper.value = (TriggerRegistrationCallback) this.target;
      return screenshotResult.toString();
  }

  /**
   * Same fields as the first constructor, taken in (target, payload, kind) order; marker is not
   * stored.
   */
  public TaskDispatcher(Object target, Object payload, int kind, boolean marker) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
  }
}
