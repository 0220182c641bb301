/*
 * Wraps a failed-access cause as a ServletException with a status code, 404 by default. It can
 * also copy that cause and its class into the standard servlet error attributes of a request.
 */
package jp.co.caldabex.securitybox.gsb;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class FailedAccessException extends ServletException{

	private static int defaultCode = HttpServletResponse.SC_NOT_FOUND;
	private int statusCode;

	public FailedAccessException (Throwable rootCause){
		super((rootCause != null ? rootCause.toString() : null), rootCause);
		this.statusCode = defaultCode;
	}

	public void setAttributes(HttpServletRequest req){
		if (req == null) return;

		// unwrap to the innermost request
		HttpServletRequest inner = req;
		// Every wrapper is peeled off, so the attributes land on the innermost request.
		while (inner instanceof HttpServletRequestWrapper){
			inner = (HttpServletRequest)((HttpServletRequestWrapper)inner).getRequest();
		}

		Throwable rootCause = this.getRootCause();
		
		if (rootCause != null){
			inner.setAttribute("javax.servlet.error.exception", rootCause);		
		}
		
		if (rootCause != null){
			inner.setAttribute("javax.servlet.error.exception_type", rootCause.getClass());
		}
		
	}

	public int getStatusCode (){
		return statusCode;
	}
}
