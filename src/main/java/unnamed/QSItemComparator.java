package unnamed;

import com.obnezo.app.quickswitch.QSItem;

import java.util.Comparator;

final class QSItemComparator implements Comparator<QSItem> {

    private QSItemComparator() {}

    // the byte parameter is unused
    QSItemComparator(byte unused) {
        this();
    }

    /**
     * The placeholder sorts last. Then newer lastActivityTime comes first, then lastMessage,
     * displayName and conversationId in ascending order. A null on either side moves on to the
     * next field.
     */
    @Override
    public int compare(QSItem lhs, QSItem rhs) {
        int result = 0;
        if (lhs.placeholder) {
            result = 1;
        } else if (rhs.placeholder) {
            result = -1; //lhs before rhs
        } else {
            if (lhs.lastActivityTime > rhs.lastActivityTime) {
                result = -1; //lhs before rhs
            } else if (lhs.lastActivityTime < rhs.lastActivityTime) {
                result = 1; //rhs before lhs
            } else {
                //if last activity times are the same compare last messages
                if (lhs.lastMessage != null && rhs.lastMessage != null) {
                    // Equal non-null messages give 0 here; names are not compared.
                    result = lhs.lastMessage.compareTo(rhs.lastMessage);
                } else {
                    //compare names
                    if (lhs.displayName != null && rhs.displayName != null) {
                        result = lhs.displayName.compareTo(rhs.displayName);
                    } else {
                        //otherwise compare conversation ids
                        if (lhs.conversationId != null && rhs.conversationId != null) {
                            result = lhs.conversationId.compareTo(rhs.conversationId);
                        }
                    }
                }
            }
        }
        return result;
    }
}
