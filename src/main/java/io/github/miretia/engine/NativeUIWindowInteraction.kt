/*
 * Wraps a window's Window.Callback to track whether a touch gesture is in progress, tell
 * registered listeners when that changes, and report the first drag that passes the touch slop.
 * observe installs one instance per window, records it in a weak map, and returns a function that
 * unregisters; once the last listener leaves, that function restores the previous callback. When
 * contact handlers are registered, each DOWN is captured into an InputReplay and later live events
 * queue behind it. Once every handler agrees, the queue is re-dispatched with timestamps shifted
 * by the wait, while a refusal or the one-second timeout cancels it. observe must run on the main
 * thread.
 */
package io.github.miretia.engine

import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.Window
import android.webkit.WebView

import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.WeakHashMap

/**
 * Every Window.Callback method goes straight to previous except touch dispatch and focus change;
 * root is used only to post and remove timed runnables and to read the display id.
 */
internal class NativeUIWindowInteraction private constructor(
    private val previous: Window.Callback,
    private val touchSlop: Int,
    private val root: View,
) : Window.Callback by previous {
    /**
     * downX and downY are raw screen coordinates of the DOWN, and dx and dy are the raw offset
     * from them; drags built here leave nativeWebView null.
     */
    data class Drag(
        val downX: Float,
        val downY: Float,
        val dx: Float,
        val dy: Float,
        val nativeWebView: WebView? = null,
    )

    /**
     * Gesture state as last announced to listeners; it is changed only through changed().
     */
    private var active = false
    private var downX = 0f
    private var downY = 0f
    /**
     * Set once a drag has been reported or a second pointer has gone down, so each gesture yields
     * at most one drag report.
     */
    private var dragReported = false
    /**
     * True while held events are being re-dispatched, so dispatchTouchEvent neither queues them
     * again nor starts a new contact check.
     */
    private var replaying = false
    /**
     * Non-null while a gesture is held back; live events are then queued instead of dispatched.
     */
    private var pendingInput: InputReplay? = null
    /**
     * The view that claimed the touch through nativeTouch; while it is alive, slop-based drags are
     * not reported to dragListeners.
     */
    private var nativeOwner: WeakReference<View>? = null
    private val listeners = linkedSetOf<(Boolean) -> Unit>()
    /**
     * Keyed by the listener, so the unregister function removes the listener's contact and drag
     * handlers together with it.
     */
    private val contacts = linkedMapOf<(Boolean) -> Unit, (MotionEvent, (Boolean) -> Unit) -> Boolean>()
    private val dragListeners = linkedMapOf<(Boolean) -> Unit, (Drag) -> Unit>()

    companion object {
        // Both the window key and the observer are held weakly; the observer stays alive because
        // it is installed as the window callback.
        private val observers = WeakHashMap<Window, WeakReference<NativeUIWindowInteraction>>()

        fun nativeTouch(view: View, active: Boolean) {
            val observer = observer(view) ?: return
            if (active) {
                observer.nativeOwner = WeakReference(view)
            } else if (observer.nativeOwner?.get() === view) {
                observer.nativeOwner = null
            }
        }

        fun beforeNativeScroll(view: View, drag: Drag) {
            val observer = observer(view) ?: return
            // Iterates over a copy, so listeners may unregister while being called.
            observer.dragListeners.values.toList().forEach { it(drag) }
        }

        private fun observer(view: View): NativeUIWindowInteraction? =
            observers.entries.firstOrNull { it.key.decorView.windowToken === view.windowToken }?.value?.get()

        fun observe(
            window: Window,
            drag: ((Drag) -> Unit)? = null,
            contact: ((MotionEvent, (Boolean) -> Unit) -> Boolean)? = null,
            listener: (Boolean) -> Unit,
        ): () -> Unit {
            check(Looper.myLooper() == Looper.getMainLooper())
            // A second observe on the same window reuses the installed instance instead of
            // wrapping it again.
            val observer = observers[window]?.get() ?: run {
                val callback = requireNotNull(window.callback)
                NativeUIWindowInteraction(
                    callback, ViewConfiguration.get(window.context).scaledTouchSlop, window.decorView,
                ).also {
                    observers[window] = WeakReference(it)
                    window.callback = it
                }
            }
            observer.listeners.add(listener)
            drag?.let { observer.dragListeners[listener] = it }
            contact?.let { observer.contacts[listener] = it }
            // The new listener receives the current state at once, so it never waits for the next
            // change.
            listener(observer.active)
            return {
                observer.listeners.remove(listener)
                observer.dragListeners.remove(listener)
                observer.contacts.remove(listener)
                if (observer.listeners.isEmpty()) {
                    observer.cancelInput()
                    // The previous callback is restored only if this instance is still installed,
                    // so a wrapper added later is not removed.
                    if (window.callback === observer) window.callback = observer.previous
                    if (observers[window]?.get() === observer) observers.remove(window)
                }
            }
        }
    }

    private fun resolveContact(event: MotionEvent): Boolean? {
        // Only a live DOWN starts a check, and only when contact handlers exist; null lets
        // dispatch go ahead normally.
        if (replaying || contacts.isEmpty() || event.actionMasked != MotionEvent.ACTION_DOWN) return null
        val input = InputReplay(event)
        pendingInput = input
        if (resolveContact(input)) return true
        pendingInput = null
        // The DOWN is dispatched live instead, so the copy queued by InputReplay is dropped.
        input.events.removeFirst().recycle()
        return null
    }

    // Holds the gesture back until every contact handler has answered; the input is cancelled after one second.
    private fun resolveContact(input: InputReplay): Boolean {
        val event = input.events.first
        val timeout = Runnable { cancelInput(input) }
        input.timeout = timeout
        root.postDelayed(timeout, 1_000)
        // Starts at 1 as a guard: answers that arrive synchronously during the loop cannot reach
        // zero before every handler is counted, and the completed(true) after the loop removes the
        // guard. Example: A answers at once and B defers, so the count goes 1→2→1→2, the guard
        // brings it to 1, and B's later answer reaches 0.
        var remaining = 1
        var allowed = true
        fun completed(value: Boolean) {
            // Answers that arrive after a cancel, a timeout or a new input are ignored.
            if (pendingInput !== input) return
            allowed = allowed && value
            remaining -= 1
            if (remaining != 0) return
            root.removeCallbacks(timeout)
            input.timeout = null
            // A single refusal cancels the whole gesture.
            if (!allowed) return cancelInput(input)
            input.contactResolved = true
            // Example: if the DOWN was at 1000 ms and resolution ends at 1250 ms, shift becomes
            // 250 and every queued event replays 250 ms after its own timestamp; maxOf keeps shift
            // from shrinking on a later check.
            input.shift = maxOf(input.shift, SystemClock.uptimeMillis() - event.eventTime)
            replay(input)
        }

        var deferred = false
        contacts.values.toList().forEach { contact ->
            remaining += 1
            if (contact(event, ::completed)) {
                deferred = true
            } else {
                completed(true)
            }
        }
        // When no handler deferred, nothing is held; the caller dispatches the DOWN itself.
        if (!deferred) {
            root.removeCallbacks(timeout)
            input.timeout = null
            input.contactResolved = true
            return false
        }
        completed(true)
        return true
    }

    // Re-dispatches the held events, shifted in time by the delay the contact resolution caused.
    private fun replay(input: InputReplay) {
        // Waits while a check is pending or a delayed task is already posted, so each input has at
        // most one scheduled step.
        if (pendingInput !== input || input.timeout != null || input.task != null) return
        val event = input.events.peekFirst() ?: return
        // A new DOWN queued after an UP or CANCEL gets a fresh contact check before it is
        // replayed.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !input.contactResolved && resolveContact(input)) return
        val task = Runnable {
            input.task = null
            if (pendingInput !== input) return@Runnable
            val original = input.events.removeFirst()
            val adjusted = shifted(original, input.shift)
            val completed = adjusted.actionMasked == MotionEvent.ACTION_UP ||
                adjusted.actionMasked == MotionEvent.ACTION_CANCEL
            input.delivered?.recycle()
            // Keeps a copy of the last non-final event delivered, so cancelInput can close the
            // gesture with a CANCEL.
            input.delivered = if (completed) null else MotionEvent.obtain(adjusted)
            if (completed) input.contactResolved = false
            replaying = true
            try {
                dispatchTouchEvent(adjusted)
            } finally {
                replaying = false
                original.recycle()
                adjusted.recycle()
            }
            if (pendingInput !== input) return@Runnable
            // The hold ends only after an UP or CANCEL empties the queue; otherwise the next
            // queued event is scheduled.
            if (completed && input.events.isEmpty()) pendingInput = null else replay(input)
        }
        // Example: an event at 1100 ms with shift 250, at 1300 ms now, waits 50 ms; a delay of
        // zero or less runs the task at once.
        val delay = event.eventTime + input.shift - SystemClock.uptimeMillis()
        if (delay <= 0) task.run() else {
            input.task = task
            root.postDelayed(task, delay)
        }
    }

    private fun cancelInput(input: InputReplay? = pendingInput) {
        if (input == null || pendingInput !== input) return
        pendingInput = null
        input.task?.let(root::removeCallbacks)
        input.timeout?.let(root::removeCallbacks)
        // Queued events are recycled without being dispatched.
        input.events.forEach(MotionEvent::recycle)
        input.events.clear()
        input.delivered?.let { delivered ->
            delivered.action = MotionEvent.ACTION_CANCEL
            replaying = true
            try {
                dispatchTouchEvent(delivered)
            } finally {
                replaying = false
                delivered.recycle()
            }
        }
        input.delivered = null
        changed(false)
    }

    // Copies the event with all its history, moving every timestamp forward by shift.
    private fun shifted(event: MotionEvent, shift: Long): MotionEvent {
        val count = event.pointerCount
        val properties = Array(count) { index ->
            MotionEvent.PointerProperties().also { event.getPointerProperties(index, it) }
        }
        val coordinates = Array(count) { MotionEvent.PointerCoords() }
        // Coordinates are built in raw space and moved back by offsetLocation after the copy, so
        // the copy's local and raw positions match the original.
        val offsetX = event.rawX - event.x
        val offsetY = event.rawY - event.y

        fun addCoordinates(history: Int) {
            coordinates.forEachIndexed { index, value ->
                if (history < event.historySize) {
                    event.getHistoricalPointerCoords(index, history, value)
                } else {
                    event.getPointerCoords(index, value)
                }
                value.x += offsetX
                value.y += offsetY
            }
        }
        // An index equal to historySize stands for the current sample rather than a historical
        // one.
        fun historicalTime(history: Int) = shift + if (history < event.historySize) {
            event.getHistoricalEventTime(history)
        } else {
            event.eventTime
        }

        // The copy starts with the oldest historical sample, and the loop below appends the rest,
        // ending with the current one.
        addCoordinates(0)
        // Only the API 34 overload accepts a display id and a classification.
        val copy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            MotionEvent.obtain(
                event.downTime + shift,
                historicalTime(0),
                event.action,
                count,
                properties,
                coordinates,
                event.metaState,
                event.buttonState,
                event.xPrecision,
                event.yPrecision,
                event.deviceId,
                event.edgeFlags,
                event.source,
                root.display?.displayId ?: 0,
                event.flags,
                event.classification,
            )!!
        } else {
            MotionEvent.obtain(
                event.downTime + shift,
                historicalTime(0),
                event.action,
                count,
                properties,
                coordinates,
                event.metaState,
                event.buttonState,
                event.xPrecision,
                event.yPrecision,
                event.deviceId,
                event.edgeFlags,
                event.source,
                event.flags,
            )
        }
        for (history in 1..event.historySize) {
            addCoordinates(history)
            copy.addBatch(historicalTime(history), coordinates, event.metaState)
        }
        copy.offsetLocation(-offsetX, -offsetY)
        return copy
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // While an input is held, every live event is copied into its queue and reported as
        // handled.
        if (!replaying) pendingInput?.let { input ->
            input.events += MotionEvent.obtain(event)
            replay(input)
            return true
        }
        resolveContact(event)?.let { return it }
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = event.rawX
            downY = event.rawY
            dragReported = false
            changed(true)
        }
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) dragReported = true
        // Only single-pointer moves are checked, and only before any second pointer has gone down.
        if (active && !dragReported && event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1) {
            val dx = event.rawX - downX
            val dy = event.rawY - downY
            // Squares are compared to skip a square root: with slop 8 the limit is 64, so dx 6 and
            // dy 6 (72) count as a drag.
            if (dx * dx + dy * dy > touchSlop * touchSlop) {
                dragReported = true
                if (nativeOwner?.get() == null) dragListeners.values.toList().forEach { it(Drag(downX, downY, dx, dy)) }
            }
        }
        var handled = false
        try {
            handled = previous.dispatchTouchEvent(event)
            return handled
        } finally {
            // The gesture ends on UP, on CANCEL, or on a DOWN that nothing handled.
            if (
                event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL ||
                (event.actionMasked == MotionEvent.ACTION_DOWN && !handled)
            ) {
                changed(false)
            }
        }
    }

    private fun changed(value: Boolean) {
        if (active == value) return
        active = value
        // A native claim lasts only as long as the gesture.
        if (!active) nativeOwner = null
        listeners.toList().forEach { it(active) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Losing focus drops any held input and ends the gesture, because its remaining events may
        // never arrive.
        if (!hasFocus) {
            cancelInput()
            changed(false)
            nativeOwner = null
        }
        previous.onWindowFocusChanged(hasFocus)
    }

    /**
     * events holds the events still to replay, with the DOWN first; task and timeout are the
     * runnables posted on root, and delivered is the last event already replayed.
     */
    private class InputReplay(event: MotionEvent) {
        val events = ArrayDeque<MotionEvent>().apply { add(MotionEvent.obtain(event)) }
        var shift = 0L
        var contactResolved = false
        var task: Runnable? = null
        var timeout: Runnable? = null
        var delivered: MotionEvent? = null
    }
}
