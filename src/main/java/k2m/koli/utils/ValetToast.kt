/*
 * Builds a Toast with a custom layout whose text styling follows the current theme and logs the
 * text shown.
 */
package k2m.koli.utils

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import k2m.koli.MainScreenActivity
import k2m.koli.R

class ValetToast {

    companion object {
        internal val TAG = "ValetToast"

        fun makeText(context: Context?, text: CharSequence, duration: Int): Toast {
            // A null context falls back to the stored MainScreenActivity instance.
            val activityContext: Context = context ?: MainScreenActivity._instance as Context

            val inflater = LayoutInflater.from(activityContext)
            // Inflated with no parent, so the layout root's own size params are not applied.
            val layout = inflater.inflate(R.layout.valet_toast,  null)

            val textV = layout.findViewById<View>(R.id.text) as TextView
            textV.text = text

            if (Config.getTheme() == R.style.Theme_Dark)
            {
                // Three colors at 0, 0.7 and 1 give a vertical gradient from the top of the text
                // to a height of textV.height.
                val colors = intArrayOf(0xffffd34e.toInt(), 0xffffbd01.toInt(), 0xff826001.toInt())
                val positions = floatArrayOf(0f, 0.7f, 1f)
                val textShader = LinearGradient(0f,0f, 0f,
                    textV.height.toFloat(), colors, positions, Shader.TileMode.CLAMP)
                val paint = textV.paint
                paint.shader = textShader
                textV.setBackgroundResource(R.drawable.toast)
            }
            else {
                textV.setTextColor(Color.BLACK)
                textV.setBackgroundColor(Color.WHITE)
            }

            val toast = Toast.makeText(activityContext, text, duration)
            // Overrides the duration argument, so every toast uses LENGTH_LONG.
            toast.duration = Toast.LENGTH_LONG
            // The custom layout replaces the view Toast.makeText created, so its text shows
            // instead of the default one.
            toast.view = layout
            Log.v(TAG, text.toString())
            return toast
        }
    }
}
