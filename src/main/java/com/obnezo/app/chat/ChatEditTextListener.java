/*
 * Callbacks a ChatEditText sends for clicks, sends, back and length.
 */
package com.obnezo.app.chat;

public interface ChatEditTextListener {
   void onTextLengthChanged(int length);

   void onEditTextClicked();

   boolean onEditorSend();

   boolean onBackKeyPressed();
}
