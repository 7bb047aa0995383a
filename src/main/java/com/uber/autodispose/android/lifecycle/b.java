/*
 * Adapts an androidx Lifecycle to the LifecycleScopeProvider interface. It wraps the Lifecycle in a
 * LifecycleEventsObservable, which lifecycle() exposes, and pairs it with the end-event function that
 * correspondingEvents() returns. peekLifecycle() reads the current event from that observable.
 * requestScope() hands the whole provider to LifecycleScopes.resolveScopeFromLifecycle. The factories g, e and f all end in the private constructor: g takes the
 * lifecycle from an owner, e fixes one end event, and f accepts any mapping.
 */
package com.uber.autodispose.android.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.uber.autodispose.OutsideScopeException;
import com.uber.autodispose.lifecycle.CorrespondingEventsFunction;
import com.uber.autodispose.lifecycle.LifecycleEndedException;
import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

public final class b implements LifecycleScopeProvider<Lifecycle.Event> {

  private final LifecycleEventsObservable b_3;
  private final CorrespondingEventsFunction<Lifecycle.Event> a_4;

  static {
    // Maps each lifecycle event to the event that ends it; not stored anywhere.
    CorrespondingEventsFunction<Lifecycle.Event> defaultEndEvents =
        event -> {
          switch (event) {
            case ON_CREATE:
              return Lifecycle.Event.ON_DESTROY;
            case ON_START:
              return Lifecycle.Event.ON_STOP;
            case ON_RESUME:
              return Lifecycle.Event.ON_PAUSE;
            case ON_PAUSE:
              return Lifecycle.Event.ON_STOP;
            default:
              // Any event not listed, such as ON_STOP or ON_DESTROY, has no end event, so it
              // throws LifecycleEndedException naming that last event.
              throw new LifecycleEndedException("Lifecycle has ended! Last event was " + event);
          }
        };
  }

  private b(Lifecycle observable, CorrespondingEventsFunction<Lifecycle.Event> endFunction) {
    this.b_3 = new LifecycleEventsObservable(observable);
    this.a_4 = endFunction;
  }

  public static b e(
      Lifecycle observable, Lifecycle.Event event) {
    // The end event is fixed here, so e(lifecycle, ON_DESTROY) yields ON_DESTROY whatever the last
    // event was.
    return f(observable, new b_2(event));
  }

  public static b f(
      Lifecycle observable, CorrespondingEventsFunction<Lifecycle.Event> endFunction) {
    return new b(observable, endFunction);
  }

  public static b g(
      LifecycleOwner owner, Lifecycle.Event event) {
    return e(owner.getLifecycle(), event);
  }

  @Override
  public io.reactivex.Observable<Lifecycle.Event> lifecycle() {
    return b_3;
  }

  @Override
  public CorrespondingEventsFunction<Lifecycle.Event> correspondingEvents() {
    return a_4;
  }

  @Override
  public io.reactivex.CompletableSource requestScope() {
    return com.uber.autodispose.lifecycle.LifecycleScopes.resolveScopeFromLifecycle(this);
  }

  @Override
  public Lifecycle.Event peekLifecycle() {
    // backfillEvents() is called on every read, before getValue() supplies the returned event.
    b_3.backfillEvents();
    return b_3.getValue();
  }

  private static class b_2 implements CorrespondingEventsFunction<Lifecycle.Event> {

    private final Lifecycle.Event a;

    b_2(Lifecycle.Event event) {
      this.a = event;
    }

    @Override
    public Lifecycle.Event apply(Lifecycle.Event lastEvent)
        throws OutsideScopeException {
      // The stored event is returned and lastEvent is ignored.
      return a;
    }
  }
}
