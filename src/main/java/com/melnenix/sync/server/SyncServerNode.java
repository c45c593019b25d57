package com.melnenix.sync.server;

import com.melnenix.sync.common.dataAccess.Table;

import java.net.URL;

/** A class that models a DataSync+ Server */
@Table(name = "SYNC_SERVERNODE")
public class SyncServerNode {
	
	private URL nodeLocation;
	/**
	 * Until the setters run, the location is null and the node is not the transmitter.
	 */
	private boolean isTransmitter;

	/**
	 * @return boolean whether this node is the transmitter
	 */
	public boolean isTransmitter(){
		return this.isTransmitter;
	}

	/**
	 * @return URL location of node
	 */
	public URL getLocation(){
		return this.nodeLocation;
	}

	/**
	 * @param nodeLocation	URL of node
	 */
	public void setLocation(URL nodeLocation){
		this.nodeLocation = nodeLocation;
	}

	/**
	 * @param isTransmitter boolean if node is transmitter
	 */
	public void setTransmitter(boolean isTransmitter) {
		this.isTransmitter = isTransmitter;

	}

}
