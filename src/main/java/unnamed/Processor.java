/*
 * One-method callback that processes an ItemList on behalf of a BackgroundTask2 and may throw.
 */
package unnamed;

public interface Processor
{
	public void process(ItemList items, BackgroundTask2 task) throws Exception;
}
