/*
 * Consumes a source stream once, starting at construction, and forwards each value into a shared
 * subject so later consumers subscribe to the subject rather than to the source. Values travel
 * from subscribeToSource through emit into subject. Consumers attach through subscribe or
 * subscribeOn, and their subscriptions are collected in disposables.
 */
package com.lanlatro.aipeilian.recorder;

import androidx.lifecycle.k_2;

import i.c.h_2;
import i.c.j_2;
import i.c.o_2;
import i.c.s.a;
import i.c.s.b;
import i.c.u.e_2;

/**
 * 先订阅上游数据并转发给 subject，消费者再从 subject 订阅
 *
 * @param <T> 数据类型
 */
public class RxPreLoader<T> implements k_2 {
    private h_2<T> source;
    private b disposable;
    private a disposables = new a();
    private i.c.z.a<T> subject;
    private RxPreLoader(h_2<T> source) {
        this.source = source;
        subject = i.c.z.a.n0();
        // The emitter callback runs subscribeToSource, so consuming the source begins as soon as
        // the preloader is constructed, before any consumer calls subscribe.
        h_2.r(emitter -> {
            onEvent(emitter);
        }).b0(i.c.y.a.c())
                .a(subject);
    }
    private void onEvent(j_2 emitter) throws Exception{
        subscribeToSource();
    }

    private void emit(Object value) throws Exception {
        // Reads subject into a local so the null check and the onNext call use the same reference.
        i.c.z.a<T> under = subject;
        if (under != null) {
            under.onNext((T) value);
        }
    }
    private void subscribeToSource() {
        //先去消费，获取数据
        source.b0(i.c.y.a.c())
                .X(pcm -> {
                    emit(pcm);
                }, e -> e.printStackTrace());
    }
    public static <R> RxPreLoader<R> of(h_2<R> source) {
        return new RxPreLoader<>(source);
    }
    public b subscribeOn(o_2 scheduler, e_2<T> onNext, e_2<Throwable> onError) {
        disposable = subject.N(scheduler).X(onNext,onError);
        // Recreates the container when it has been disposed, so a new subscription is never added
        // to a container that is already disposed.
        if (disposables == null || disposables.isDisposed()) {
            disposables = new a();
        }
        //资源回收
        disposables.b(disposable);
        return disposable;
    }
    public b subscribe(e_2<T> onNext, e_2<Throwable> onError) {
        return subscribeOn(i.c.r.b.a.a(), onNext, onError);
    }
}
