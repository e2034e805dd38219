/*
 * Callback receiving the Sticker a user picks from a sticker grid.
 */
package unnamed;

public interface StickerSelectionListener {

    void onStickerSelected(Sticker sticker);

}
