/*
 * registerAcaMigrationListener subscribes a single AcaMigrationListener to
 * OMAcaMigrationResponseEvent on the EventCenter. For each event that carries a response, the
 * listener fills an AcaRecord with the client id and the response name, then hands it to
 * SqmDataCollector.writeSQMRecord. AcaRecord supplies what the writer needs: record type, file
 * name and the diag XML body.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.events.OMAcaMigrationResponseEvent;
import com.sollevel.subscriber.EventSubscriber;

import java.io.File;

/**
 * Keeps one SQM listener for ACA migration results: each result is written as a diag record
 * (payload type "aca") to the SQM directory through SqmDataCollector.
 */
public class AcaMigrationListenerRegistry
{
	private static AcaMigrationListener listener;

	/**
	 * Registers the listener on the first call; later calls keep the registered one.
	 */
	public static synchronized void registerAcaMigrationListener(Context context)
	{
		if (listener == null)
		{
			// The listener keeps the context of the first call for as long as the static field
			// holds it.
			listener = new AcaMigrationListener(context);
			EventCenter.getInstance().subscribe(OMAcaMigrationResponseEvent.class, listener);
		}
	}

	private static class AcaMigrationListener extends EventSubscriber<OMAcaMigrationResponseEvent>
	{
		private final Context context;

		AcaMigrationListener(Context context)
		{
			this.context = context;
		}

		@Override
		public void onEvent(OMAcaMigrationResponseEvent event)
		{
			if (event.getAcaMigrationResponse() != null)
			{
				AcaRecord rec = new AcaRecord();
				rec.setAttribute("extAttr1", ApplicationPrefs.getInstance(context).getClientID());
				rec.setAttribute("response", event.getAcaMigrationResponse().name());
				SqmDataCollector.getInstance(context).writeSQMRecord(rec);
			}
		}
	}

	private static class AcaRecord extends SqmBaseRecord implements SqmRecord
	{
		@Override
		public String getRecType()
		{
			return "aca";
		}

		@Override
		public String getSubRecType()
		{
			// The sub-type is the response name as stored, not XML-escaped.
			return getRawAttribute("response");
		}

		@Override
		public String getFormattedRecord(Context context)
		{
			StringBuffer sb = new StringBuffer();
			addAttribute(sb, "extAttr1");
			// The response is XML-escaped before it goes into the JSON text; extAttr1 is left out
			// when no client id is set.
			return "<diag version=\"1\">" + sb
					+ "<payload payloadType=\"aca\" version=\"1\" timestamp=\"" + System.currentTimeMillis()
					+ "\">{\"aca\":{\"r\":\"" + getAttribute("response") + "\"}}</payload></diag>";
		}

		@Override
		public String getFileName(Context context)
		{
			return new File(context.getDir("SQM", Context.MODE_PRIVATE), "sqm_aca.xml").toString();
		}

		@Override
		public String getSQMLogFileName(Context context)
		{
			return getFileName(context);
		}

		@Override
		public boolean appendFile()
		{
			// Unlike the FHIS record, this returns true, so every result is appended to the one
			// sqm_aca.xml file.
			return true;
		}
	}
}
