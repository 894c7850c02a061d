/*
 * Delivers dialog show and hide requests to an activity, holding them back while paused.
 * handleMessage either buffers a copy of each incoming message when paused or processes it at
 * once. resume clears the flag and re-sends the buffered copies in arrival order, so they come
 * back through handleMessage. Callers must set an activity and build messages with the dialog
 * helpers, since processing acts only on MSG_WHAT messages whose arg1 is show or hide and whose
 * obj is a DialogFragment.
 */
package k2m.koli.utils

import android.app.Activity
import android.os.Handler
import android.os.Message
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import k2m.koli.MainScreenActivity
import java.util.Vector

class PauseHandler : Handler() {

    var isPaused: Boolean = false
        private set
    /**
     * Copies of messages received while paused, oldest first.
     */
    internal val messageQueueBuffer = Vector<Message>()
    private var activity: Activity? = null

    fun createMessage(what: Int, arg1: Int, obj: Any): Message {
        val message = Message()
        message.what = what
        message.arg1 = arg1
        message.obj = obj
        return message
    }

    fun createShowDialogMessage(obj: Any): Message {
        val message = Message()
        message.what = MSG_WHAT
        message.arg1 = MSG_SHOW_DIALOG
        message.obj = obj
        return message
    }

    fun createHideDialogMessage(obj: Any): Message {
        val message = Message()
        message.what = MSG_WHAT
        message.arg1 = MSG_HIDE_DIALOG
        message.obj = obj
        return message
    }

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun resume() {
        isPaused = false
        // Each buffered copy is re-posted; if pause is called again before they are handled,
        // handleMessage buffers them anew.
        while (messageQueueBuffer.size > 0) {
            val msg = messageQueueBuffer.elementAt(0)
            messageQueueBuffer.removeElementAt(0)
            sendMessage(msg)
        }
    }

    fun pause() {
        isPaused = true
    }

    /**
     * Always returns true, so every message arriving while paused is kept.
     */
    protected fun storeMessage(msg: Message): Boolean {
        return true
    }

    protected fun processMessage(msg: Message) {
        // For a MainScreenActivity, the static current instance is used in its place when
        // non-null.
        if (activity is MainScreenActivity && MainScreenActivity._instance != null) {
            activity = MainScreenActivity._instance as Activity
        }
        val localActivity = activity

        Log.v(TAG(this), "Process Message $msg")

        if (localActivity != null) {
            if (msg.what == MSG_WHAT) {
                Log.v(TAG(this), "MSG_WHAT " + msg.what + ", msg.agr1 " + msg.arg1)
                when (msg.arg1) {
                    MSG_SHOW_DIALOG -> {
                        Log.v(TAG(this), "show dialog  " + msg.obj)
                        // The activity must be a FragmentActivity or this cast throws.
                        val fm = (localActivity as FragmentActivity).supportFragmentManager
                        if (msg.obj is DialogFragment) {
                            Log.v(TAG(this), "show")
                            val df = msg.obj as? DialogFragment
                            if (df != null)
                                df.show(fm, df.tag)
                        }
                    }
                    MSG_HIDE_DIALOG -> {
                        Log.v(TAG(this), "hide dialog " + msg.obj)
                        val fm = (localActivity as FragmentActivity).supportFragmentManager
                        if (msg.obj is DialogFragment) {
                            Log.v(TAG(this), "hide")
                            val df = msg.obj as? DialogFragment
                            if (df != null) {
                                // Exceptions from dismissing are discarded.
                                try {
                                    df.dismissAllowingStateLoss()
                                } catch (e: Exception) {
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    override fun handleMessage(msg: Message) {
        if (this.isPaused) {
            if (storeMessage(msg)) {
                val msgStore = Message()
                // A copy is kept because the looper recycles the original once handleMessage
                // returns.
                msgStore.copyFrom(msg)
                messageQueueBuffer.add(msgStore)
            }
        } else {
            processMessage(msg)
        }
    }

    companion object {

        /**
         * what marks dialog messages; arg1 then picks show (2) or hide (3).
         */
        const val MSG_WHAT = 1
        const val MSG_SHOW_DIALOG = 2
        const val MSG_HIDE_DIALOG = 3
    }
}
