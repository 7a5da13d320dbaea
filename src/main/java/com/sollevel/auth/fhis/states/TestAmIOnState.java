/*
 * Checks whether the device is online by fetching a lookup URL and searching the response body for
 * any configured expected string. It retries every three seconds until a string matches or the
 * attempts run out. onEnter resets the attempt counter, caches the URL, expected-response list and
 * accumulator from the base state, and starts the first request. That request uses the error code
 * from the entering event's TestAmIOnPayload. Each response either posts a result event through
 * postResult or schedules another request.
 */
package com.sollevel.auth.fhis.states;

import com.sollevel.auth.fhis.payload.TestAmIOnPayload;
import com.sollevel.auth.fhis.events.TestAmIOnResultEvt;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http2.HttpClientFactory;
import com.sollevel.http2.HttpResponse2;
import com.sollevel.http2.ResponseHandler;
import com.sollevel.accumulator.GroupAccumulator;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

public class TestAmIOnState extends FhisBaseState {
	private int attemptCount;
	private String lookupUrl;
	private ArrayList<AmIOnEntry> amIOnList;
	private GroupAccumulator fhisAccumulator;

	public TestAmIOnState(StateMachine sm) {
		this("FHISTestAmIOnState: ", sm);
	}

	public TestAmIOnState(String baseName, StateMachine sm) {
		super(baseName, sm);
	}

	private void startTestAmIOn(final int errorCode) {
		ConnectionLog.i(ownerName, baseName, "startTestAmIOn: "
				+ "errorCode = ", errorCode);
		// The success and error callbacks share this counter, so a failed request followed by an
		// unmatched body counts as two attempts against either limit.
		attemptCount++;

		OMHttpClient client = new HttpClientFactory().getApacheInstance("");
		client.setAllowHtmlRedirect(true);
		client.setFollowHttpRedirects(true);
		client.sendHttpRequest(lookupUrl, 0,
				null, new ResponseHandler() {
					@Override
					public void onSuccess(HttpResponse2 response) {
						ConnectionLog.d(ownerName, baseName, "AmIon success");
						String responseBody = response.getResponseBody();
						if (responseBody == null || amIOnList == null)
							return;
						
						// If the list is empty, the loop never runs and neither a result nor a
						// retry is posted.
						for (int i =0; i < amIOnList.size(); i++){
							if (responseBody.contains(amIOnList.get(i).getResponse())) {
								// each request code has its own success code
								if (errorCode == -1) {
									postResult(22000);
									ConnectionLog.i(ownerName, baseName, 
											"onSuccess - FHIS_LOGIN_SUCCEEDED with ", 22000);
								}
								else if (errorCode == 22101) {
									postResult(22100);
									ConnectionLog.i(ownerName, baseName, 
											"onSuccess - FHIS_LOGIN_SUCCEEDED with ", 22100);
								}
								else if (errorCode == 22201) {
									postResult(22200);
									ConnectionLog.i(ownerName, baseName, 
											"onSuccess - FHIS_LOGIN_SUCCEEDED with ", 22200);
								}
								else if (errorCode == 22301) {
									postResult(22300);
									ConnectionLog.i(ownerName, baseName, 
											"onSuccess - FHIS_LOGIN_SUCCEEDED with ", 22300);
								}
								return;
							} else if (i == amIOnList.size() - 1) {
								ConnectionLog.d(ownerName, baseName, "onSuccess - responsebody do not match retry");
								// The sixth unmatched body posts 22005 when no error code was
								// supplied, and otherwise posts the original error code.
								if (attemptCount >= 6) {
									if (errorCode == -1) {
										postResult(22005);
									}
									else {
										postResult(errorCode);
									}
								}
								else {
									postDelayed(new Runnable() {
										@Override
										public void run() {
											startTestAmIOn(errorCode);
										}
									}, 3000);
								}
							}
						}
					}


					@Override
					public void onError(HttpResponse2 response) {

							// Failed requests give up sooner, after the second attempt, using the
							// same failure codes as unmatched bodies.
							if (attemptCount >= 2) {
								ConnectionLog.d(ownerName, baseName, "AmIon fail");
								if (errorCode == -1) {
									postResult(22005);
								}
								else {
									postResult(errorCode);
								}
							} else {
								postDelayed(new Runnable() {
									@Override
									public void run() {
										startTestAmIOn(errorCode);
									}
								}, 3000);
							}

					}

				}, false, 10);
	}

	private void postResult(int resultCode) {
		// Only 22000 is recorded as connected; the 22100, 22200 and 22300 success codes still
		// record "0".
		String connected = "0";

		if (resultCode == 22000) {
			connected = "1";
		}

		addAuthenticationResult(resultCode, connected);
		TestAmIOnResultEvt evt = new TestAmIOnResultEvt(resultCode);
		evt.setAccumulator(fhisAccumulator);
		super.postEvent(evt);
	}

	@Override
	public void onEnter() {
		super.onEnter();
		attemptCount = 0;
		lookupUrl = super.getLookUpUrl();
		amIOnList = super.getAmIOnList();
		fhisAccumulator = super.getFhisAccumulator();
		startTestAmIOn(((TestAmIOnPayload)getPayload()).getmErrorCode());
	}
}
