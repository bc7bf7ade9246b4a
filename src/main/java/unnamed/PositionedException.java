/*
 * Exception whose message combines optional info, a Location position and a cause, for example
 * "bad (position:12) ". Its printStackTrace prints that message and then the cause's trace.
 */
package unnamed;

public final class PositionedException extends Exception
{
	public Throwable cause;

	public PositionedException(String message)
	{
		super(message);
	}

	public PositionedException(String info, Location location, Throwable cause)
	{
		super(
			((info == null)? "" : info + " ") +
			((location == null)? "" : "(position:" + location.getPosition() + ") ") + (cause == null? "": "caused by: " + cause));

		this.cause = cause;
	}

	public final void printStackTrace()
	{
		if (cause == null)
		{
			super.printStackTrace();
		}
		else
		{
			synchronized (System.err)
			{
				System.err.println(super.getMessage() + "; nested exception is:");
				cause.printStackTrace();
			}
		}
	}
}
