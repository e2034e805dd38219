/*
 * Provides the chat input field. It reports clicks, send actions, back presses and text length to
 * a single ChatEditTextListener. It also passes each changed range to MainActivity.replaceEmojis
 * with an emoji size read from resources. Without a listener, each event is dropped or left to
 * default handling.
 */
package com.obnezo.app.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obnezo.app.MainActivity;
import com.lanrodex.bobsled.R;

public class ChatEditText extends EditText {
   ChatEditTextListener listener;
   private float emojiTextSize;

   public ChatEditText(Context context) {
      super(context);
      this.init(context);
   }

   public ChatEditText(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.init(context);
   }

   public ChatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.init(context);
   }

   @Override
   public boolean onDragEvent(DragEvent event) {
      boolean result;
      switch(event.getAction()) {
      case 1:
         // On ACTION_DRAG_STARTED the field accepts the drag only if it offers plain text; every
         // other drag event gets the default handling.
         result = event.getClipDescription().hasMimeType("text/plain");
         break;
      default:
         result = super.onDragEvent(event);
      }

      return result;
   }

   private void init(Context context) {
      this.emojiTextSize = context.getResources().getDimension(R.dimen.emoji_chatedit);
      this.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            if (ChatEditText.this.listener != null) {
               ChatEditText.this.listener.onEditTextClicked();
            }

         }
      });
      this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean isSendByEnter = actionId == EditorInfo.IME_ACTION_SEND;
            // Only the send action goes to the listener. Returning false for everything else lets
            // the editor apply its default handling.
            return !isSendByEnter || ChatEditText.this.listener == null ? false : ChatEditText.this.listener.onEditorSend();
         }
      });
   }

   @Override
   public boolean onCheckIsTextEditor() {
      // Always reports itself as a text editor, so an input method can attach to it.
      return true;
   }

   public void setInput(CharSequence input) {
      this.setText(input);
      // Moves the cursor to the end of the new text; null or empty input skips the selection.
      if (!TextUtils.isEmpty(input)) {
         this.setSelection(input.length(), input.length());
      }

   }

   @Override
   public boolean dispatchKeyEventPreIme(KeyEvent event) {
      // Back key presses reach the listener before the input method handles them, and the
      // listener's result decides whether the event is consumed. Other keys, or having no
      // listener, get the default dispatch.
      return KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN && this.listener != null ? this.listener.onBackKeyPressed() : super.dispatchKeyEventPreIme(event);
   }

   public void setChatEditTextListener(ChatEditTextListener listener) {
      this.listener = listener;
   }

   @Override
   protected void onTextChanged(CharSequence text, int start, int before, int count) {
      // Works on the editable from getText, with start and count marking the inserted range, and
      // then reports the full length.
      MainActivity.replaceEmojis(this.getContext(), this.getText(), start, count, this.emojiTextSize);
      if (this.listener != null) {
         this.listener.onTextLengthChanged(text.length());
      }

   }
}
