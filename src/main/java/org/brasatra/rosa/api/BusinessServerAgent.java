/*
 * Sets out the contract for request and response calls: a SignalTransaction sends one request
 * object and gives a SignalReactor either the reply, parsed into the given class, or a failure
 * code, together with the caller's context.
 */
package org.brasatra.rosa.api;

import org.brasatra.idiom.Detachable;

/**
 * Sends request beans to the business server and parses its JSON replies.
 */
public interface BusinessServerAgent {

	public SignalTransaction createSignalTransaction();

	/**
	 * One request/response exchange; detach() cancels it and stops any further reactor call.
	 */
	public interface SignalTransaction extends Detachable {
		/**
		 * Sends request and parses the reply into respClass; reactor (may be null) is called on
		 * the agent's loop. policy may be null (defaults).
		 */
		public <CTX, RESP> void start(final Object request, final CTX ctx, final Class<RESP> respClass,
				final SignalReactor<CTX, RESP> reactor, final TransactionPolicy policy);
	}

	/**
	 * RESP is the class passed as respClass to start.
	 */
	public interface SignalReactor<CTX, RESP> {
		public void onResponseReceived(final CTX ctx, final RESP response) throws Exception;

		public void onTransactionFailure(final CTX ctx, final int failureReason) throws Exception;
	}
}
