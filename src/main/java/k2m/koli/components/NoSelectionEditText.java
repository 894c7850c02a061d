/*
 * EditText that, on non-smartphone devices, keeps the soft keyboard hidden on touch unless
 * allowSoftKeyboard is set, and on every device forces the cursor to the end so no range can be
 * selected. It also keeps an error flag with a right-side error icon, reported only while the view
 * is visible.
 */
package k2m.koli.components;

import android.app.Service;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.utils.Utils;

/**
 * Specjalny edittext który nie pozwala na:
 * -zaznaczanie tekstu
 * -wywołanie klawiatury
 * ale pozwala znaleźć się w polu aby wyświetlić tekst i wybrać wartość z listboxa
 */
public class NoSelectionEditText extends EditText {

    public NoSelectionEditText(Context context) {
        super(context);
        // Non-smartphone devices keep a text input class and selectable text, so the field can
        // take focus while touches suppress the keyboard.
        if (!MainScreenActivity.smartphone) {
            setRawInputType(InputType.TYPE_CLASS_TEXT);
            setTextIsSelectable(true);
        }
    }

    public NoSelectionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!MainScreenActivity.smartphone) {
            setRawInputType(InputType.TYPE_CLASS_TEXT);
            setTextIsSelectable(true);
        }
    }

    public NoSelectionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!MainScreenActivity.smartphone) {
            setRawInputType(InputType.TYPE_CLASS_TEXT);
            setTextIsSelectable(true);
        }
    }

    /**
     * Defaults to false; only matters on non-smartphone devices, where smartphones show the
     * keyboard regardless.
     */
    boolean allowSoftKeyboard;

    public boolean isAllowSoftKeyboard() {
        return allowSoftKeyboard;
    }

    public void setAllowSoftKeyboard(boolean allowSoftKeyboard) {
        this.allowSoftKeyboard = allowSoftKeyboard;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Default touch handling runs first, so focus and cursor placement happen before the
        // keyboard decision.
        super.onTouchEvent(event);

        Context context = getContext();
        // Non-smartphone devices without permission have the keyboard hidden; otherwise it is
        // shown only when the input type is non-zero, as 0 means no text input.
        if (context != null && !MainScreenActivity.smartphone && !allowSoftKeyboard) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
            if (imm != null) {

                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        } else {
            if ((MainScreenActivity.smartphone || allowSoftKeyboard) && getInputType() != 0) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Service.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }

        Editable editable = getText();
        if (editable != null)
            setSelection(editable.length());

        // Always consumes the touch.
        return (true);
    }

    /**
     * Disables select-all so that no text gets selected.
     */
    @Override
    public void selectAll() {

    }
    /**
     * Block any attempt to select/highlight text by simply forcing the selection to end of text each time
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd)
    {
        // Selections other than a caret at the end are moved there. With "12" and a drag to 0–2,
        // setSelection(2,2) re-enters this method, which then passes 2,2 to super.
        CharSequence text = getText();
        if (text != null) {
            if (selStart != text.length() || selEnd != text.length()) {
                setSelection(text.length(), text.length());
                return;
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }


    // ustawia ikonę błedu dla pola
    boolean error=false;

    public void setError(boolean hasError) {
        // The bounds are set explicitly because setCompoundDrawables draws the drawable at its own
        // bounds: a 20dp square on the right.
        Drawable dr = getResources().getDrawable(R.drawable.ico_error);
        dr.setBounds(new Rect(0, 0, Utils.convertDpToPixel(20, getContext()), Utils.convertDpToPixel(20, getContext())));

        this.error = hasError;
        if (hasError)
            setCompoundDrawables(null, null, dr, null);
        else
            setCompoundDrawables(null, null, null, null);
    }

    @Override
    public void setActivated(boolean activated) {
        // A missing platform method is caught and logged instead of crashing the view.
        try {
            super.setActivated(activated);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTextIsSelectable(boolean activated) {
        try {
            super.setTextIsSelectable(activated);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
    }

    /**
     * Invisible or gone fields report no error regardless of the stored flag.
     */
    public boolean hasError() {
        return getVisibility() == VISIBLE && error;
    }
}
