/*
 * Connects a numeric keypad's ten digits, its bottom-corner key and its clear key to a callback.
 * The corner key (buttonOK) changes label and role with the layout: in PLUS and DOT it types its
 * label like a digit, and in OK and CLR it calls keyboardNumpadOK. enableButtons can limit which
 * digits can be pressed.
 */
package k2m.koli;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

public class KeyboardNumpad {
	public static final int LAYOUT_PLUS = 0;
	public static final int LAYOUT_OK = 1;
	public static final int LAYOUT_CLR = 2;
	public static final int LAYOUT_DOT = 3;

	private KeyboardNumpadCallback callback;

	private int keyboardLayout;

	private Button[] keyboardButtons;
	private Button buttonClear;

	/**
	 * buttonOKLayout is unboxed, so passing null throws NullPointerException.
	 */
	public KeyboardNumpad(View view, KeyboardNumpadCallback callback, Integer buttonOKLayout) {
		this.callback = callback;
		this.keyboardLayout = buttonOKLayout;

		// Indexes 0 to 9 hold the digits, so each index equals its digit, which enableButtons
		// relies on. Index 10 holds the corner key.
		keyboardButtons = new Button[11];
		keyboardButtons[0] = (Button) view.findViewById(R.id.button0);
		keyboardButtons[1] = (Button) view.findViewById(R.id.button1);
		keyboardButtons[2] = (Button) view.findViewById(R.id.button2);
		keyboardButtons[3] = (Button) view.findViewById(R.id.button3);
		keyboardButtons[4] = (Button) view.findViewById(R.id.button4);
		keyboardButtons[5] = (Button) view.findViewById(R.id.button5);
		keyboardButtons[6] = (Button) view.findViewById(R.id.button6);
		keyboardButtons[7] = (Button) view.findViewById(R.id.button7);
		keyboardButtons[8] = (Button) view.findViewById(R.id.button8);
		keyboardButtons[9] = (Button) view.findViewById(R.id.button9);
		keyboardButtons[10] = (Button) view.findViewById(R.id.buttonOK);
		buttonClear = (Button) view.findViewById(R.id.buttonClear);

		setKeyboardLayout(buttonOKLayout);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Button button = (Button) v;

				if (button.getId() == R.id.buttonOK) {
					// In the CLR layout the key reads "Clr" but still calls keyboardNumpadOK, not
					// a delete.
					if ((keyboardLayout == LAYOUT_PLUS) || (keyboardLayout == LAYOUT_DOT)) {
						callback.keyboardNumpadAddChar(button.getText().toString());
					} else {
						callback.keyboardNumpadOK();
					}
				} else {
					callback.keyboardNumpadAddChar(button.getText().toString());
				}
			}
		};

		buttonClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.keyboardNumpadDeleteChar();
			}
		});

		buttonClear.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				callback.keyboardNumpadDeleteCharLongPress();
				// Returning false leaves the long press unconsumed, so Android also delivers the
				// normal click on release and keyboardNumpadDeleteChar runs after the long-press
				// callback.
				return false;
			}
		});

		for (int i = 0; i < keyboardButtons.length; i++) {
			keyboardButtons[i].setOnClickListener(listener);
		}
	}

	/**
	 * A value other than the four constants is stored but leaves the label unchanged, and onClick
	 * then treats the key as OK.
	 */
	public void setKeyboardLayout(int layout) {
		this.keyboardLayout = layout;

		if (keyboardLayout == LAYOUT_OK) {
			keyboardButtons[10].setText("OK");
		} else if (keyboardLayout == LAYOUT_PLUS) {
			keyboardButtons[10].setText("+");
		} else if (keyboardLayout == LAYOUT_CLR) {
			keyboardButtons[10].setText("Clr");
		} else if (keyboardLayout == LAYOUT_DOT) {
			keyboardButtons[10].setText(".");
		}
	}

	/**
	 * A null list enables all ten digits. A list first disables every digit, then enables only the
	 * listed ones, skipping null entries; for example, [1, 3] leaves only 1 and 3 usable. Values
	 * must be 0 to 9, or the array index fails. The corner key is never changed.
	 */
	public void enableButtons(ArrayList<Integer> enumButtonsNumberList) {
		if (keyboardButtons != null) {
			for (int i = 0; i < 10; i++) {
				if (enumButtonsNumberList != null) {
					keyboardButtons[i].setEnabled(false);
				} else {
					keyboardButtons[i].setEnabled(true);
				}
			}

			if (enumButtonsNumberList != null) {
				for (int i = 0; i < enumButtonsNumberList.size(); i++) {
					if (enumButtonsNumberList.get(i) != null) {
						keyboardButtons[enumButtonsNumberList.get(i)].setEnabled(true);
					}
				}
			}

		}
	}

	public interface KeyboardNumpadCallback {
		void keyboardNumpadAddChar(String number);

		void keyboardNumpadDeleteChar();

		void keyboardNumpadDeleteCharLongPress();

		void keyboardNumpadOK();
	}
}
