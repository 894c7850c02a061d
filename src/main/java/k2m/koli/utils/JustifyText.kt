package k2m.koli.utils

import android.graphics.Paint
import android.widget.TextView

/**
 * Justifies the text of a TextView: every line but the last of a paragraph is widened to the
 * given width with hair spaces between its words.
 */
object JustifyText {

    private const val HAIR_SPACE = "\u200A"

    fun run(textView: TextView, contentWidth: Float) {
        val paint = textView.paint
        val justified = textView.text.toString().split("\n").joinToString("\n") { paragraph ->
            val lines = breakLines(paragraph, paint, contentWidth)
            lines.mapIndexed { i, line ->
                if (i == lines.size - 1) line else justifyLine(line, paint, contentWidth)
            }.joinToString("\n")
        }
        textView.text = justified
    }

    /**
     * Greedy line breaking at spaces; a word wider than the width gets a line of its own.
     */
    private fun breakLines(paragraph: String, paint: Paint, width: Float): List<String> {
        val lines = ArrayList<String>()
        var line = ""
        for (word in paragraph.split(" ").filter { it.isNotEmpty() }) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (line.isNotEmpty() && paint.measureText(candidate) > width) {
                lines.add(line)
                line = word
            } else {
                line = candidate
            }
        }
        lines.add(line)
        return lines
    }

    private fun justifyLine(line: String, paint: Paint, width: Float): String {
        val words = line.split(" ")
        val hairWidth = paint.measureText(HAIR_SPACE)
        if (words.size < 2 || hairWidth <= 0f) return line
        // The room left on the line, in hair spaces, shared out over the gaps from the left.
        val extra = ((width - paint.measureText(line)) / hairWidth).toInt()
        if (extra <= 0) return line
        val gaps = words.size - 1
        val sb = StringBuilder(words[0])
        for (i in 0 until gaps) {
            sb.append(' ').append(HAIR_SPACE.repeat(extra / gaps + if (i < extra % gaps) 1 else 0))
            sb.append(words[i + 1])
        }
        return sb.toString()
    }
}
