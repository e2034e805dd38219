/*
 * Starts an Android drag and drop for a placeholder. It captures the given rectangle of the
 * WebView as a bitmap, wraps a placeholder request and that bitmap in an intent inside ClipData,
 * and starts the drag from the WebView with the bitmap as its shadow. Only POPPER and ATTACHMENT
 * reach the drag, and any other type answers 604. A failed capture also answers 604, while a drag
 * that starts sends no reply from here.
 */
package unnamed;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderContent;
import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderRequest;
import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderType;
import com.obnezo.poppers.sdk.ui.PoppersDraggableItem;

final class DragStartedTask implements Runnable {
    private PoppersJsBridge bridge;
    private PoppersMessagePlaceholderContent content;
    private PoppersMessagePlaceholderType placeholderType;
    private String requestId;

    DragStartedTask(PoppersJsBridge bridge, String requestId, PoppersMessagePlaceholderType placeholderType, PoppersMessagePlaceholderContent content) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.placeholderType = placeholderType;
        this.content = content;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        switch (this.placeholderType) {
            case POPPER:
            case ATTACHMENT: {
                // The request carries the type's content type and the content body, with a null
                // url and a false flag.
                PoppersMessagePlaceholderRequest request = new PoppersMessagePlaceholderRequest(this.requestId, handler.bridgeId,
                        handler.descriptor, this.placeholderType.getContentType(), this.content.body, null, false);
                // The corners (x1, y1) and (x2, y2) come from the parsed content, which the bridge
                // has already checked with validateCoordinates.
                Bitmap bitmap = handler.captureBitmap(this.content.x1, this.content.y1, this.content.x2, this.content.y2);
                if (bitmap == null) {
                    handler.sendErrorWithCode(this.requestId, "Placeholder creation failed", 604);
                    break;
                }
                Intent intent = new Intent();
                intent.putExtra("poppers_draggable_item", new PoppersDraggableItem(request, bitmap));
                ClipData.Item item = new ClipData.Item(intent);
                // The clip has no label and a single MIME type, which is what a drop target can
                // match on.
                ClipData data = new ClipData(null, new String[]{"poppers/draggable_item"}, item);
                DragShadowBuilder shadowBuilder = new DragShadowBuilder(handler.webView, bitmap);
                // startDragAndDrop exists from API 24 (N); older versions use startDrag with the
                // same arguments.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    handler.webView.startDragAndDrop(data, shadowBuilder, null, 0);
                    break;
                }
                handler.webView.startDrag(data, shadowBuilder, null, 0);
                break;
            }
            default:
                handler.sendErrorWithCode(this.requestId, "Not supported by current bridge implementation", 604);
                break;
        }
    }
}
