/*
 * Callbacks for incoming and outgoing packets, each delivered with a Gson instance.
 */
package com.lanvibex.tcp;

import com.google.gson.Gson;

public interface TCPPacketListener {

	//发现推的包
	void onPacketRecviced(Packet packet, Gson gson);

	//主动发送包后会调用这个
	void onPacketSent(Packet packet, Gson gson);
}
