/*
 * A checked exception that carries only a message; callers wrap other failures by their message,
 * so the original cause is not kept.
 */
package com.adventnet.servicedesk;

/**
 * The program's own checked exception; its message is shown to the user.
 */
public class ServiceDeskException extends Exception {
	public ServiceDeskException(String message) {
		super(message);
	}
}
