/*
 * Binds the three single-character code fields of an activity, gives each a back-reference to the
 * group, and reads or writes the code across them in order.
 */
package unnamed;

import android.app.Activity;

import com.obnezo.app.util.CodeEditText;
import com.lanrodex.bobsled.R;

public final class CodeInputGroup {

    public CodeEditText secondInput;
    public CodeEditText thirdInput;
    public CodeEditText firstInput;

    public CodeInputGroup(Activity activity) {
        this.firstInput = (CodeEditText) activity.findViewById(R.id.code0_input);
        this.firstInput.group = this;
        this.secondInput = (CodeEditText) activity.findViewById(R.id.code1_input);
        this.secondInput.group = this;
        this.thirdInput = (CodeEditText) activity.findViewById(R.id.code2_input);
        this.thirdInput.group = this;
    }

    public final String getCode() {
        return new StringBuilder().append(this.firstInput.getText()).append(this.secondInput.getText()).append(this.thirdInput.getText()).toString();
    }

    public final void setCode(String code) {
        // Anything but a non-null three-character string is ignored; "482" puts 4, 8 and 2 into
        // the first, second and third fields and then moves focus to the end of the third.
        if (code != null && code.length() == 3) {
            this.firstInput.setText(code.substring(0, 1));
            this.secondInput.setText(code.substring(1, 2));
            this.thirdInput.setText(code.substring(2, 3));
            this.thirdInput.focusAtEnd();
        }
    }
}
