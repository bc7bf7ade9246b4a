package unnamed;

/**
 * Simple holder for a text value.
 */
public final class TextHolder
{
	/**
	 * Primary text value slot.
	 */
	public String value;


	/**
	 * Runs once when the class is first initialized; the instance it builds is not kept anywhere.
	 */
	static
	{
		new TextHolder();
	}


	/**
	 * Create a text holder with the given value. The second argument is
	 * not stored.
	 *
	 * @param value primary value slot
	 * @param title ignored
	 */
	public TextHolder(String value, String title)
	{
		this.value = value;
	}


	/**
	 * Create an empty text holder.
	 */
	public TextHolder()
	{
	}


}
