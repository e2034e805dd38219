/*
 * Tracks the drawer's position and its transitions between open and closed.
 */
package unnamed;

public enum DrawerState {
  CLOSED,
  OPENING,
  OPENED,
  CLOSING
}
