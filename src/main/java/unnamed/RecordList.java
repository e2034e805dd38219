/*
 * Wraps a mutable list of records that same-package code fills directly.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class RecordList {
  final List<Record> records = new ArrayList<>();

}
