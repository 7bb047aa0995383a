/*
 * Consumes a source stream once, starting at construction, and forwards each value into a shared
 * subject so later consumers subscribe to the subject rather than to the source. Values travel
 * from subscribeToSource through emit into subject, and an error of the source ends subject with
 * it, so consumers hear of it. Consumers attach through subscribe or subscribeOn, and their
 * subscriptions are collected in disposables.
 */
package com.lanlatro.aipeilian.recorder;

import androidx.lifecycle.LifecycleObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

/**
 * 先订阅上游数据并转发给 subject，消费者再从 subject 订阅
 *
 * @param <T> 数据类型
 */
public class RxPreLoader<T> implements LifecycleObserver {
    private Observable<T> source;
    private Disposable disposable;
    private CompositeDisposable disposables = new CompositeDisposable();
    private BehaviorSubject<T> subject;
    private RxPreLoader(Observable<T> source) {
        this.source = source;
        subject = BehaviorSubject.create();
        // The emitter callback runs subscribeToSource, so consuming the source begins as soon as
        // the preloader is constructed, before any consumer calls subscribe.
        Observable.<T>create(emitter -> {
            onEvent(emitter);
        }).subscribeOn(Schedulers.io())
                .subscribe(subject);
    }
    private void onEvent(ObservableEmitter emitter) throws Exception{
        subscribeToSource();
    }

    private void emit(Object value) throws Exception {
        // Reads subject into a local so the null check and the onNext call use the same reference.
        BehaviorSubject<T> under = subject;
        if (under != null) {
            under.onNext((T) value);
        }
    }
    private void subscribeToSource() {
        //先去消费，获取数据
        source.subscribeOn(Schedulers.io())
                .subscribe(pcm -> {
                    emit(pcm);
                }, e -> subject.onError(e));
    }
    public static <R> RxPreLoader<R> of(Observable<R> source) {
        return new RxPreLoader<>(source);
    }
    public Disposable subscribeOn(Scheduler scheduler, Consumer<T> onNext, Consumer<Throwable> onError) {
        disposable = subject.observeOn(scheduler).subscribe(onNext,onError);
        // Recreates the container when it has been disposed, so a new subscription is never added
        // to a container that is already disposed.
        if (disposables == null || disposables.isDisposed()) {
            disposables = new CompositeDisposable();
        }
        //资源回收
        disposables.add(disposable);
        return disposable;
    }
    public Disposable subscribe(Consumer<T> onNext, Consumer<Throwable> onError) {
        return subscribeOn(AndroidSchedulers.mainThread(), onNext, onError);
    }
}
