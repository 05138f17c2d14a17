package com.drabenix.tlapi.webservice;

import java.util.Arrays;

import javax.activation.DataHandler;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ServiceDesc;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;

/**
 * The RPC provider of ExtendedDataHandlerWebService. Axis tries the overloads of an operation in
 * the order that reflection gives, and takes a string argument for a DataHandler parameter that it
 * then can't pass; so the overloads that take a DataHandler are tried last, after echo(String).
 */
public final class DataHandlerLastRPCProvider extends RPCProvider
{
	public void initServiceDesc(SOAPService service, MessageContext msgContext) throws AxisFault
	{
		super.initServiceDesc(service, msgContext);
		ServiceDesc description = service.getServiceDescription();
		OperationDesc[] operations = (OperationDesc[]) description.getOperations().toArray(new OperationDesc[0]);
		for (int i = 0; i < operations.length; i++)
		{
			if (Arrays.asList(operations[i].getMethod().getParameterTypes()).contains(DataHandler.class))
			{
				description.removeOperationDesc(operations[i]);
				description.addOperationDesc(operations[i]);
			}
		}
	}
}
