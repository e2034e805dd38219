/*
 * get_next_message polls VxClientProxy and waits on the class monitor until handle_notification
 * wakes it; an interrupt stops the wait and returns null.
 */
package com.lanrodex.bobsled.service;

import com.lanrodex.service.VxClientProxy;
import com.lanrodex.service.vx_message_base_t;

public class MessageQueue {

	public static synchronized void handle_notification() {
		MessageQueue.class.notify();
	}

	public static synchronized vx_message_base_t get_next_message() {
		vx_message_base_t msg;
		while ((msg = VxClientProxy.get_next_message_no_wait()) == null) {
			try {
				MessageQueue.class.wait();
			} catch (InterruptedException e) {
				break;
			}
		}
		return msg;
	}
}
