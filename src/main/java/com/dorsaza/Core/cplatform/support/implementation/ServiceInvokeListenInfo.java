/*
 * Mutable record of request counters and invoke times. All counters start at zero and both dates
 * at construction time.
 */
package com.dorsaza.core.cplatform.support.implementation;

import java.util.Date;

public class ServiceInvokeListenInfo
{
	public int LocalServiceRequests ;
	public int RemoteServiceRequests ;
	public Date FirstInvokeTime = new Date();
	public Date FinalRemoteInvokeTime = new Date();
	public int FaultRemoteServiceRequests ;
	public int SinceFaultRemoteServiceRequests ;
	public int ConcurrentRequests ;
}
