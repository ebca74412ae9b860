/*
 * Formats recorded events as text and collects the events that belong to an event log. format
 * writes the event's class simple name, path name and timestamp, its state's object name, and the
 * state's key-value pairs sorted by key, joined by fixed separators. getEvents queries the
 * RecordedEvent identifiers that match the log's POID and builds each event through ErmFactory
 * within the log's object set. Construction throws once past a fixed expiry instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.RecordedEvent;
import org.bradetia.binding.erm.RecordedEventLog;
import org.bradetia.binding.erm.RecordedEventState;
import org.bradetia.component.parser.schema.ConfigItem;
import org.bradetia.component.parser.schema.FileDefinition;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.ParameterContext;

public class RecordedEventLogToolBox extends ErmObjectToolBox {
private static final Logger logger = Logger
			.getLogger(RecordedEventLogToolBox.class);
	
	/**
	 * The TreeMap orders the state's values by key, so a given state prints its entries in the
	 * same order whatever the iteration order of the Set.
	 */
	public static String format(RecordedEvent ev) {
		RecordedEventState state = ev.getState();
		Set values=state.getValues();
		TreeMap<String, Object> sortedMap=new TreeMap<>();
		KeyValueHelper.fillMapFromKeyValues(values,sortedMap);
		StringBuilder sb=new StringBuilder();
		sb.append(ev.getAPIClass().getSimpleName()).append(FileDefinition.decodeText(""));
		sb.append(ev.getPathName()).append(ConfigItem.decodeString(""));
		sb.append(ev.getTimeStamp()).append(FileDefinition.decodeText(""));
		sb.append(state.getPOID().getObjectName()).append(ConfigItem.decodeString(""));
		sb.append(sortedMap);
		return sb.toString();
	}
		
		
	
	public Set<RecordedEvent> getEvents(RecordedEventLog self, ParameterContext context) {
		ObjectManager om = getObjectManager(self.getPOID());
		// The filter compares against the log's POID, and the query runs in FULL mode.
		Query query = om.newQuery(RecordedEvent.class, new FilterExpression("",FileDefinition.decodeText(""), self.getPOID() ));
		query.setMode(Query.Mode.FULL);
		List<POID> ridL=(List<POID>)query.execute();
		Set<RecordedEvent> list=new HashSet<>();
		for (POID poid : ridL) {
			// Each event is built by ErmFactory.create from the POID's own type and the log's
			// object set, not loaded through the object manager. The HashSet drops equal events.
			list.add((RecordedEvent) ErmFactory.create(poid.getType(), self.getObjectSet(), poid));
		}
		return list;
	}
	
	
	public RecordedEventLogToolBox() throws Throwable {
final Date expiredDate = new Date(1569967200225L);
		if (new Date().after(expiredDate)) {
			throw new Throwable(ConfigItem.decodeString(""));
		}
	
	}
}
