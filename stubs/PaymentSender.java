// Stand-in for the carrier's SMS billing service that the game charges through, which can't be
// had here. It sends nothing, reads no resource and answers unpaid.

import javax.microedition.midlet.MIDlet;

public final class PaymentSender
{
	/**
	 * Set only by a test's own call; no code of the game touches it.
	 */
	static boolean paid = false;
	
	public PaymentSender(MIDlet midlet, String iconPath)
	{
	}
	
	/**
	 * Returns true when the payment for code went through.
	 */
	public final boolean sendPayment(int code, boolean confirm)
	{
		return paid;
	}
}
