/*
 * Single-method callback that hands an HttpRequest2 back to its implementer.
 */
package com.sollevel.http;

public interface HttpCallback
{
	public void httpInterfaceCallback(HttpRequest2 req);
}
