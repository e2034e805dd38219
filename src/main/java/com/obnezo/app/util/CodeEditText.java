/*
 * Chains up to three text inputs of a code group so focus moves between them as the user types. A
 * non-empty input forwards focus to the next one, and the Next editor action does the same.
 * advanceIfEmpty steps back from an empty input to the previous one. Every jump goes through
 * focusAtEnd, which puts the caret after any existing text. Without a group, none of these jumps
 * happen.
 */
package com.obnezo.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import unnamed.CodeInputConnection;
import unnamed.CodeInputGroup;

/**
 * An EditText that moves the focus between the inputs of a code group.
 */
public class CodeEditText extends EditText {
    /**
     * Moves focus backward: an empty third input hands focus to the second, and an empty second
     * input hands it to the first. The first input, a non-empty input and a view without a group
     * do nothing.
     */
    public static void advanceIfEmpty(CodeEditText cet) {
        if (cet.group != null && cet.length() == 0) {
            if (cet == cet.group.thirdInput) {
                cet.group.secondInput.focusAtEnd();
            } else if (cet == cet.group.secondInput) {
                cet.group.firstInput.focusAtEnd();
            }
        }
    }

    // The group this text view is part of, if any.
    public CodeInputGroup group;

    public CodeEditText(Context context) {
        super(context);
        setupListeners();
    }

    public CodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    public CodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListeners();
    }

    /**
     * Shared by all three constructors. A tap also goes through focusAtEnd, so the caret ends up
     * after the current text rather than where the user touched.
     */
    private void setupListeners() {
        setOnClickListener((View v) -> focusAtEnd());
        setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (group != null) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        if (this == group.firstInput) {
                            group.secondInput.focusAtEnd();
                        } else if (this == group.secondInput) {
                            group.thirdInput.focusAtEnd();
                        }
                        break;
                }
            }

            // Returning false leaves the action unconsumed, so the framework's default handling
            // still runs after the focus jump. Action ids other than Next are ignored.
            return false;
        });
    }

    /**
     * Focus is requested first so the selection applies to the focused view. Both selection ends
     * at length() give an empty selection, which is a caret after the last character.
     */
    public final void focusAtEnd() {
        requestFocus(FOCUS_DOWN);
        setSelection(length(), length());
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // onTextChanged can run from the superclass constructor before group is assigned, so this
        // null check is needed. Any non-empty text moves focus on, whether typed or pasted; the
        // third input keeps focus.
        if (group != null) {
            if (text.length() > 0) {
                if (this == group.firstInput) {
                    group.secondInput.focusAtEnd();
                } else if (this == group.secondInput) {
                    group.thirdInput.focusAtEnd();
                }
            }
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Wrap the default input connection with this view as the callback target.
        return new CodeInputConnection(this, super.onCreateInputConnection(editorInfo));
    }
}
