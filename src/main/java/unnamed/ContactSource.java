/*
 * Interface for a named item that can be refreshed and reports its creation time as a long.
 */
package unnamed;

public interface ContactSource
{
	String getName();

	void setName(String name);

	void refresh();

	long getCreated();
}
