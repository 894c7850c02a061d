/*
 * Wires an on-screen QWERTY keyboard to a callback. The constructor looks up the letter, digit,
 * delete and space buttons under a root view and gives them all one shared click listener. That
 * listener sends Delete presses to the delete method and space presses as a single space. Any
 * other button sends its own label text as the character to add.
 */
package k2m.koli;

import android.view.View;
import android.widget.Button;

public class KeyboardQwerty {
    public KeyboardQwerty(final View rootView, KeyboardQwertyCallback callback) {
        this.callback = callback;
        View.OnClickListener onClick;
        // The order of this array only sets the order in which listeners are attached. It does not
        // affect what a key sends, because a key's character is read from its label at click time.
        // Each id must exist under rootView, or the loop below gets a null button.
        Button[] buttons = {
                (Button) rootView.findViewById(R.id.buttonQ),
                (Button) rootView.findViewById(R.id.buttonW),

                (Button) rootView.findViewById(R.id.buttonE),
                (Button) rootView.findViewById(R.id.buttonR),

                (Button) rootView.findViewById(R.id.buttonT),

                (Button) rootView.findViewById(R.id.buttonY),
                (Button) rootView.findViewById(R.id.buttonU),

                (Button) rootView.findViewById(R.id.buttonI),
                (Button) rootView.findViewById(R.id.buttonO),

                (Button) rootView.findViewById(R.id.buttonP),

                (Button) rootView.findViewById(R.id.buttonA),
                (Button) rootView.findViewById(R.id.buttonS),

                (Button) rootView.findViewById(R.id.buttonD),
                (Button) rootView.findViewById(R.id.buttonF),

                (Button) rootView.findViewById(R.id.buttonG),

                (Button) rootView.findViewById(R.id.buttonH),
                (Button) rootView.findViewById(R.id.buttonJ),

                (Button) rootView.findViewById(R.id.buttonK),
                (Button) rootView.findViewById(R.id.buttonL),

                (Button) rootView.findViewById(R.id.buttonZ),

                (Button) rootView.findViewById(R.id.buttonX),
                (Button) rootView.findViewById(R.id.buttonC),

                (Button) rootView.findViewById(R.id.buttonV),
                (Button) rootView.findViewById(R.id.buttonB),

                (Button) rootView.findViewById(R.id.buttonN),
                (Button) rootView.findViewById(R.id.buttonM),

                (Button) rootView.findViewById(R.id.Delete),

                (Button) rootView.findViewById(R.id.b1),
                (Button) rootView.findViewById(R.id.b2),

                (Button) rootView.findViewById(R.id.b3),

                (Button) rootView.findViewById(R.id.b4),
                (Button) rootView.findViewById(R.id.b5),

                (Button) rootView.findViewById(R.id.b6),

                (Button) rootView.findViewById(R.id.b7),
                (Button) rootView.findViewById(R.id.b8),

                (Button) rootView.findViewById(R.id.b9),
                (Button) rootView.findViewById(R.id.b0),

                (Button) rootView.findViewById(R.id.space)
        };

        onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button) view;
                // Delete and space are matched by looking their views up again and comparing, so
                // their labels are never read. Space sends " " whatever its label says.
                if (view.equals(rootView.findViewById(R.id.Delete)))
                {
                    KeyboardQwerty.this.callback.keyboardQwertDeleteChar();
                    return;
                }
                if (view.equals(rootView.findViewById(R.id.space)))
                {
                    KeyboardQwerty.this.callback.keyboardQwertyAddChar(" ");
                    return;
                }
                // Letter and digit keys send their displayed text. For example, a key labelled "Q"
                // adds "Q", so changing a label changes what is typed.
                KeyboardQwerty.this.callback.keyboardQwertyAddChar(btn.getText().toString());
            }
        };

        // Set onclick listeners
        for (Button btn : buttons) {
            btn.setOnClickListener(onClick);
        }
    }

    //#region Callback

    public interface KeyboardQwertyCallback {
        /**
         * Receives one character per key press, either a label's text or a single space.
         */
        void keyboardQwertyAddChar(String character);
        /**
         * Called for the Delete key instead of the add method; nothing is added in that case.
         */
        void keyboardQwertDeleteChar();
    }

    /**
     * Set first in the constructor, before any listener is attached, so a click handled later
     * calls this callback.
     */
    private KeyboardQwerty.KeyboardQwertyCallback callback;

    //#endregion Callback
}
