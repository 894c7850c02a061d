/*
 * Autocomplete field that, on non-smartphone devices, keeps the soft keyboard hidden unless
 * allowSoftKeyboard is set, and on every device pins the cursor to the end so text cannot be
 * highlighted. A threshold of 0 is tracked separately, so the dropdown can open on focus with no
 * text typed. It also manages a right-side error icon, an error flag that counts only while
 * visible, and an additional field id stored for callers.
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
import android.widget.AutoCompleteTextView;

import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.utils.Utils;

/**
 * Specjalny edittext który nie pozwala na:
 * -zaznaczanie tekstu
 * -wywołanie klawiatury
 * ale pozwala znaleźć się w polu aby wyświetlić tekst i wybrać wartość z listboxa
 */
public class NoSelectionAutoCompleteEditText extends AutoCompleteTextView {

    /**
     * Id stored and returned for callers; this class never reads it.
     */
    long additionalFieldId;

    public NoSelectionAutoCompleteEditText(Context context) {
        super(context);
        // On non-smartphone devices the field keeps a text input class and is made selectable, so
        // it can take focus while touches hide the keyboard.
        if (!MainScreenActivity.smartphone) {
            setRawInputType(InputType.TYPE_CLASS_TEXT);
            setTextIsSelectable(true);
        }
    }

    public NoSelectionAutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!MainScreenActivity.smartphone) {
            setRawInputType(InputType.TYPE_CLASS_TEXT);
            setTextIsSelectable(true);
        }
    }

    public NoSelectionAutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!MainScreenActivity.smartphone) {
            setRawInputType(InputType.TYPE_CLASS_TEXT);
            setTextIsSelectable(true);
        }
    }

    /**
     * Defaults to false, so on non-smartphone devices a touch hides the keyboard unless a caller
     * enables it.
     */
    boolean allowSoftKeyboard;

    public boolean isAllowSoftKeyboard() {
        return allowSoftKeyboard;
    }

    public void setAllowSoftKeyboard(boolean allowSoftKeyboard) {
        this.allowSoftKeyboard = allowSoftKeyboard;
    }

    private boolean allowZeroThreshold = false;

    @Override
    public boolean enoughToFilter() {
        // With a zero threshold, filtering runs even for empty text, which the platform check
        // would refuse.
        if (allowZeroThreshold)
            return true;
        else
            return super.enoughToFilter();
    }

    @Override
    public void setThreshold(int threshold) {
        // AutoCompleteTextView raises thresholds of 0 or below to 1, so the zero request must be
        // remembered here.
        allowZeroThreshold = threshold == 0;
        super.setThreshold(threshold);
    }


    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // The superclass handles the touch first, so focus and dropdown behaviour still occur
        // before the keyboard is adjusted.
        super.onTouchEvent(event);

        Context context = getContext();
        // Non-smartphone devices without permission get the keyboard hidden; otherwise it is shown
        // only when the input type is non-zero, since 0 means no text input.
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
        // The touch is always reported as consumed.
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
        // Any selection other than a caret at the end is replaced. For "abc" a tap at 1 becomes
        // setSelection(3,3); that re-enters here with 3,3 and then reaches super.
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

    /**
     * setCompoundDrawables uses the drawable's own bounds, so a 20dp square is set before placing
     * it on the right.
     */
    public void setError(boolean hasError) {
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
        // NoSuchMethodError is caught and logged so a platform lacking this method does not crash
        // the view.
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
     * A hidden field never reports an error, even while the flag is set.
     */
    public boolean hasError() {
        return getVisibility() == VISIBLE && error;
    }

    public long getAdditionalFieldId() {
        return additionalFieldId;
    }

    public void setAdditionalFieldId(long additionalFieldId) {
        this.additionalFieldId = additionalFieldId;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // With a zero threshold, gaining focus filters on the current text and posts showDropDown
        // so the list opens after the focus change completes.
        if (allowZeroThreshold)
            if (focused) {
                performFiltering(getText(), 0);
                post(() -> showDropDown());
            }
    }
}
