/*
 * Holds the views of one chat message row, looked up once from the row's view, plus the
 * conversation id and list position it was bound to. The horizontal read-up-to list inside the row
 * is set up lazily by initReadUpToList. That call must run before adapter is used, since adapter
 * stays null until then.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

import jp.wasabeef.recyclerview.animators.LandingAnimator;

class ChatMessageHolder {
    String conversationId;
    ReadUptoAdapter adapter;
    int position;

    View topSpace;
    TextView dateText;
    TextView senderText;
    ImageView statusIcon;
    TextView timeText;
    View dateLayout;
    Button resendButton;
    View unreadBanner;
    View readUpToLayout;
    RecyclerView readUpToView;
    /**
     * Fixed at construction; decides whether the read-up-to list's layout manager stacks its items
     * from the end.
     */
    private boolean stackFromEnd;

    ChatMessageHolder(int position, View view, boolean stackFromEnd) {
        this.position = position;
        this.stackFromEnd = stackFromEnd;
        topSpace = view.findViewById(R.id.top_space);
        dateText = (TextView) view.findViewById(R.id.date);
        senderText = (TextView) view.findViewById(R.id.sender);
        statusIcon = (ImageView) view.findViewById(R.id.status);
        timeText = (TextView) view.findViewById(R.id.time);
        dateLayout = view.findViewById(R.id.date_layout);
        resendButton = (Button) view.findViewById(R.id.resend);
        unreadBanner = view.findViewById(R.id.unread_banner);
        readUpToLayout = view.findViewById(R.id.readupto_layout);
        readUpToView = (RecyclerView) view.findViewById(R.id.readupto_view);
    }

    /**
     * The null check on adapter makes this idempotent: the layout manager, animator and adapter
     * are created only on the first call, and later calls for a recycled row reuse them.
     */
    final void initReadUpToList(Context context) {
        if (adapter == null) {
            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            if (stackFromEnd) {
                layoutManager.setStackFromEnd(true);
            }
            readUpToView.setLayoutManager(layoutManager);
            readUpToView.setItemAnimator(new LandingAnimator());
            adapter = new ReadUptoAdapter(context);
            readUpToView.setAdapter(adapter);
        }
    }
}
