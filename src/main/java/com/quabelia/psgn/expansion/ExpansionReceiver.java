/*
 * Callback pair that delivers expansion results or signals that none came.
 */
package com.quabelia.psgn.expansion;

public interface ExpansionReceiver {
	void receiveExpansions(PSGNExpansion[] expansions);
	void cantReceiveExpansions();
}
