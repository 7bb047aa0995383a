/*
 * Adapts an androidx Lifecycle to the g_2 interface. It wraps the Lifecycle in a
 * LifecycleEventsObservable, which b() exposes, and pairs it with the end-event function that c()
 * returns. a() reads the current event from that observable. d() hands the whole provider to
 * h.l.a.q.h_2.c. The factories g, e and f all end in the private constructor: g takes the
 * lifecycle from an owner, e fixes one end event, and f accepts any mapping.
 */
package com.uber.autodispose.android.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import h.l.a.n_2;
import h.l.a.q.d_2;
import h.l.a.q.e_2;
import h.l.a.q.g_2;

public final class b implements g_2<Lifecycle.Event> {

  private final LifecycleEventsObservable b_3;
  private final d_2<Lifecycle.Event> a_4;

  static {
    // Maps each lifecycle event to the event that ends it; not stored anywhere.
    d_2<Lifecycle.Event> defaultEndEvents =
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
              // throws e_2 naming that last event.
              throw new e_2("Lifecycle has ended! Last event was " + event);
          }
        };
  }

  private b(Lifecycle observable, d_2<Lifecycle.Event> endFunction) {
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
      Lifecycle observable, d_2<Lifecycle.Event> endFunction) {
    return new b(observable, endFunction);
  }

  public static b g(
      LifecycleOwner owner, Lifecycle.Event event) {
    return e(owner.getLifecycle(), event);
  }

  @Override
  public i.c.h_2<Lifecycle.Event> b() {
    return b_3;
  }

  @Override
  public d_2<Lifecycle.Event> c() {
    return a_4;
  }

  @Override
  public i.c.d_2 d() {
    return h.l.a.q.h_2.c(this);
  }

  @Override
  public Lifecycle.Event a() {
    // l0() is called on every read, before m0() supplies the returned event.
    b_3.l0();
    return b_3.m0();
  }

  private static class b_2 implements d_2<Lifecycle.Event> {

    private final Lifecycle.Event a;

    b_2(Lifecycle.Event event) {
      this.a = event;
    }

    @Override
    public Lifecycle.Event apply(Lifecycle.Event lastEvent)
        throws n_2 {
      // The stored event is returned and lastEvent is ignored.
      return a;
    }
  }
}
