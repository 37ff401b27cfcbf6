/*
 * Holds one PublishSubject for the whole process. A subscriber gets only the events published
 * after it subscribed, and keeps getting them until it disposes the returned Disposable.
 */
package com.mobile.android.kidojo.util

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

/**
 * App-wide event bus: a screen publishes an object and every current subscriber receives it.
 */
object RxBus {
    private val publisher = PublishSubject.create<Any>()

    fun publish(event: Any) {
        publisher.onNext(event)
    }

    fun subscribe(consumer: Consumer<Any>): Disposable = publisher.subscribe(consumer)
}
