// Stand-in for PayPal's IPN verification (the post-back of a received notification to PayPal's /cgi-bin/webscr):
// this installation is connected to no PayPal account, so every notification is answered INVALID, as PayPal
// answers one it did not send, and the web app's own path for an unverified IPN runs.
package com.paypal.ipn;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IPNVerificationServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		response.getWriter().write("INVALID");
	}
}
