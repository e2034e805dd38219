/*
 * Wraps a CodeEditText's input connection so that a backspace, whether sent as a DEL key event or
 * as a one-character backward deletion, first calls CodeEditText.advanceIfEmpty and is then passed
 * on to the wrapped connection unchanged.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.obnezo.app.util.CodeEditText;

public final class CodeInputConnection extends InputConnectionWrapper {

    private CodeEditText editText;

    public CodeInputConnection(CodeEditText editText, InputConnection target) {
        super(target, true);
        this.editText = editText;
    }

    @Override
    public final boolean sendKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    CodeEditText.advanceIfEmpty(editText);
                    break;
            }
        }
        return super.sendKeyEvent(event);
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Soft keyboards may report backspace this way instead of as a key event; other deletion
        // sizes pass through untouched.
        if (beforeLength == 1 && afterLength == 0) {
            CodeEditText.advanceIfEmpty(editText);
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}
