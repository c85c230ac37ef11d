package game.net;

import java.io.DataInputStream;
import java.io.IOException;

/**
* Receives the results of gateway exchanges.
*/
 interface ResponseHandler
 {
	 /**
	  * Called after the server has sent a new id and the state has been saved.
	  */
	 public abstract void onUpdate();


	 /**
	  * Called when an error occurs during communication.
	  * 
	  * @param obj null for an error reported by the server, otherwise a
	  *            string with the error code and description
	  */
	 public abstract void onError(Object obj);


	 /**
	  * Called when the server sends data.
	  * 
	  * @param in The input stream containing the server response data
	  * @throws IOException If an error occurs while reading from the stream
	  */
	 public abstract void onData(DataInputStream in) throws IOException;
 }
