package com.melnenix.sync.server;

import java.net.URL;

/** Interface for server communication to the
 * current transmitter peer */
public interface TransmitterNotificationURLFactory {

		/** Method that returns URL of the
		 * cluster coordinating Server node.
		 * @return URL of the Server node that is coordinating
		 */
	    public URL getTransmitterNotificationURL();

}
