// Stand-in for hadilq's LiveEvent: a MediatorLiveData whose observers get only the values set after
// they began to observe, each value once per observer.
package com.hadilq.liveevent

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

class LiveEvent<T> : MediatorLiveData<T>() {

    private val wrappers = mutableListOf<ObserverWrapper<T>>()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val wrapper = ObserverWrapper(observer)
        wrappers.add(wrapper)
        super.observe(owner, wrapper)
    }

    override fun removeObserver(observer: Observer<in T>) {
        // LiveData itself removes the wrapper (owner destroyed, removeObservers); callers pass the
        // original observer.
        val removed = wrappers.filter { it === observer || it.observer === observer }
        wrappers.removeAll(removed)
        removed.forEach { super.removeObserver(it) }
        if (removed.isEmpty()) super.removeObserver(observer)
    }

    override fun setValue(t: T?) {
        wrappers.forEach { it.pending = true }
        super.setValue(t)
    }

    private class ObserverWrapper<T>(val observer: Observer<in T>) : Observer<T> {
        var pending = false

        override fun onChanged(t: T) {
            if (pending) {
                pending = false
                observer.onChanged(t)
            }
        }
    }
}
