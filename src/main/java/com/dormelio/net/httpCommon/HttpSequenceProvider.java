package com.dormelio.net.httpCommon;

/**
 *	Hands out the sequence numbers of the JINX requests of one session.
 */
public interface HttpSequenceProvider
{
	/**
	 *	Get the next sequence number.
	 *	@return	int		the number for the next request.
	 */
	public int nextSequenceNo();
}
