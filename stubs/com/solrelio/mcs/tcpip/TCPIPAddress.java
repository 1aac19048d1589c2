package com.solrelio.mcs.tcpip;

import com.solrelio.mcs.common.IMCSConnectionAddress;

/**
 * Stand-in for the com.solrelio.mcs library: an MTP channel address, named by a port number.
 */
public class TCPIPAddress implements IMCSConnectionAddress {

	private final int m_port;

	public TCPIPAddress(int port) {
		m_port = port;
	}

	public int getPort() {
		return m_port;
	}
}
