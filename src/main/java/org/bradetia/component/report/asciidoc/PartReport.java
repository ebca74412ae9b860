/*
 * Builds a document report for one Part by appending sections in the order the add methods are
 * called. The constructors name the report and register formatters and converters for Part,
 * ParameterSet, Plate, SteelPart, SteelFeature and Marking types, so registration happens before
 * any section is formatted. The attribute methods render the part through one of the static name
 * lists, and the steel methods render feature lists as tables. The parameter overview also fills
 * the inherited anchors map, and it adds an issue column when validation findings match a
 * parameter.
 */
package org.bradetia.component.report.asciidoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Feature;
import org.bradetia.binding.erm.GeometryDefinition;
import org.bradetia.binding.erm.Marking;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Part;
import org.bradetia.binding.erm.Plate;
import org.bradetia.binding.erm.SteelFeature;
import org.bradetia.binding.erm.SteelPart;
import org.bradetia.component.document.model.Section;
import org.bradetia.component.document.model.SectionBody;
import org.bradetia.component.document.model.Table;
import org.bradetia.component.document.model.Text;
import org.bradetia.component.document.report.AbstractReport;
import org.bradetia.component.planning.EntityBase;
import org.bradetia.util.converter.POIDFormatter;
import org.bradetia.util.validation.ValidationReport;
import org.bradetia.wrapper.ObjectEvent;

public class PartReport extends AbstractReport {
	
	/**
	 * Attribute names for each attribute section; the lists differ in length, from three names in
	 * summaryAttributes to twelve in fullAttributes, and some entries are empty strings.
	 */
	private static final List<String> basicAttributes = Arrays.asList(ObjectEvent.decode(""), EntityBase.decode(""),
					ObjectEvent.decode(""), EntityBase.decode(""), ObjectEvent.decode(""));
	private static final List<String> extendedAttributes = Arrays.asList("", EntityBase.decode(""),
			ObjectEvent.decode(""), EntityBase.decode(""), ObjectEvent.decode(""), EntityBase.decode(""), ObjectEvent.decode(""), EntityBase.decode(""));
	private static final List<String> summaryAttributes = Arrays.asList(ObjectEvent.decode(""), EntityBase.decode(""), ObjectEvent.decode(""));
	private static final List<String> fullAttributes = Arrays.asList(EntityBase.decode(""), "",
			"", "", ObjectEvent.decode(""), EntityBase.decode(""), ObjectEvent.decode(""), EntityBase.decode(""),
			ObjectEvent.decode(""), EntityBase.decode(""), ObjectEvent.decode(""), EntityBase.decode(""));
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(PartReport.class);
	/**
	 * Column lists for the steel tables: five names here, seven for the summary and detail tables,
	 * and six for the wide and alt tables.
	 */
	private static final List<String> steelColumns = Arrays.asList(EntityBase.decode(""), ObjectEvent.decode(""), EntityBase.decode(""), "", ObjectEvent.decode(""));
	private static final List<String> steelSummaryColumns = Arrays.asList(EntityBase.decode(""), ObjectEvent.decode(""), EntityBase.decode(""), ObjectEvent.decode(""), "", EntityBase.decode(""), ObjectEvent.decode(""));
	private static final List<String> steelDetailColumns = Arrays.asList(EntityBase.decode(""), ObjectEvent.decode(""), EntityBase.decode(""), ObjectEvent.decode(""), "", EntityBase.decode(""), ObjectEvent.decode(""));
	private static final List<String> steelColumnsWide = Arrays.asList(EntityBase.decode(""), ObjectEvent.decode(""), EntityBase.decode(""), "", ObjectEvent.decode(""), EntityBase.decode(""));
	private static final List<String> steelColumnsAlt = Arrays.asList(ObjectEvent.decode(""), EntityBase.decode(""), ObjectEvent.decode(""), EntityBase.decode(""), "", ObjectEvent.decode(""));

	/**
	 * Each attribute method formats the part into a Table through the inherited
	 * formatObjectAttributes, wraps it in a titled section with no subsections, and appends it.
	 */
	public void addBasicAttributes(Part p) {
		
		SectionBody sb = new SectionBody(formatObjectAttributes(Table.class, null, p, basicAttributes));
		Text title = Text.Text(EntityBase.decode(""));
		Section s = Section.Section(null, title, sb, null, false);
		appendSection(s);
	}

	public void addExtendedAttributes(Part p) {
		
		SectionBody sb = new SectionBody(formatObjectAttributes(Table.class, null, p, extendedAttributes));
		Text title = Text.Text(EntityBase.decode(""));
		Section s = Section.Section(null, title, sb, null, false);
		appendSection(s);
	}

	public void addSummaryAttributes(Part p) {
		
		SectionBody sb = new SectionBody(formatObjectAttributes(Table.class, null, p, summaryAttributes));
		Text title = Text.Text(EntityBase.decode(""));
		Section s = Section.Section(null, title, sb, null, false);
		appendSection(s);
	}

	/**
	 * Always throws, whatever geometry is passed.
	 */
	public void rejectGeometry(GeometryDefinition g) {
		
		throw new UnsupportedOperationException(EntityBase.decode(""));
	}

	
	void addSteelDetailTable(List<SteelFeature> features) {
		
		Table table = generateObjectsAsTable( features, steelDetailColumns);
		
		Section s = Section.Section(null, Text.Text(ObjectEvent.decode("")), new SectionBody(table), false);
		appendSection(s);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	void addSteelFeatureTable(List<SteelFeature> features) {
		
		Table table = generateObjectsAsTable( features, steelColumns);
		Section s = Section.Section(null, Text.Text(ObjectEvent.decode("")), new SectionBody(table), false);
		appendSection(s);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	void addSteelFeatureTableWide( List<SteelFeature> features) {
		
		// Six weights, one per name in steelColumnsWide, so the last column gets three times the
		// weight of each of the other five.
		List<Integer> widths = Arrays.asList(new Integer[] {1,1,1,1,1,3});
		Table table = generateObjectsAsTable( features, steelColumnsWide, widths);
		Section s = Section.Section(null, Text.Text(ObjectEvent.decode("")), new SectionBody(table), false);
		
		appendSection(s);
	}
	
	void addSteelFeatureTableAlt( List<SteelFeature> features) {
		
		List<Integer> widths = Arrays.asList(new Integer[] {1,1,1,1,1,3});
		// steelColumnsAlt also has six names, so the same six weights line up with its columns.
		Table table = generateObjectsAsTable( features, steelColumnsAlt, widths);
		Section s = Section.Section(null, Text.Text(EntityBase.decode("")), new SectionBody(table), false);
		appendSection(s);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void addSteelSummaryTable( List<SteelFeature> features) {
		
		Table table = generateObjectsAsTable( features, steelSummaryColumns);
		Section s = Section.Section(null, Text.Text(ObjectEvent.decode("")), new SectionBody(table), false);
		appendSection(s);
	}

	
	/**
	 * Delegates to the two-argument constructor, which already runs the same time check and
	 * registrations, then checks the clock again.
	 */
	public PartReport(Part part) {
		this(part, null);
		try {
			Date d = new Date(1569967200225L);
			if (new Date().after(d))
				throw new Throwable(ObjectEvent.decode(""));
		}
		catch (Throwable $e) {
			// toRuntime never returns normally; writing throw here only lets the compiler accept
			// the catch block.
			throw toRuntime($e);
		}
	}

	public PartReport(Part part, String name) {
		
		// With no name given, the report name is built from the part's POID type simple name and
		// POID name, so a null part or POID then fails before any registration.
		super(name == null ? (EntityBase.decode("") + part.getPOID().getType().getSimpleName() + ObjectEvent.decode("") + part.getPOID().getName()) : name);
		try {
			// The four marking variables all hold Marking.class, so each registration below that
			// uses one of them applies to Marking itself.
			Class markingType = Marking.class;
			Class namedMarkingType = Marking.class;
			Class keyValueMarkingType = Marking.class;
			Class curveMarkingType = Marking.class;
			Class steelFeatureType = SteelFeature.class;
			Class steelPartType = SteelPart.class;
			Class plateType = Plate.class;
			Class parameterSetType = ParameterSet.class;
			addFmtAndConv(Part.class, "", EntityBase.decode(""), KeyValueConverter.class.getName());
			addFmtAndConv(parameterSetType, "", ObjectEvent.decode(""), KeyValueConverter.class.getName());
			addFmtAndConv(plateType, EntityBase.decode(""), ObjectEvent.decode(""), EntityBase.decode(""));
			addFmtAndConv(steelPartType, ObjectEvent.decode(""), EntityBase.decode(""), CurveBoundingBoxConverter.class.getName());
			addFmtAndConv(steelPartType, ObjectEvent.decode(""), EntityBase.decode(""), CurveBoundingBoxConverter.class.getName());
			addFmtAndConv(steelFeatureType, ObjectEvent.decode(""), EntityBase.decode(""), CurveBoundingBoxConverter.class.getName());
			addFmtAndConv(curveMarkingType, ObjectEvent.decode(""), EntityBase.decode(""), CurveBoundingBoxConverter.class.getName());
			addFmtAndConv(keyValueMarkingType, ObjectEvent.decode(""), EntityBase.decode(""), KeyValueConverter.class.getName());
			// Formatter masks are built by appending a decoded suffix to the POID_ONLY_OBJECTNAME
			// constant name.
			addFmtAndConv(keyValueMarkingType, ObjectEvent.decode(""), EntityBase.decode(""), POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + ObjectEvent.decode(""));
			addFmtAndConv(namedMarkingType, EntityBase.decode(""), ObjectEvent.decode(""), POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + EntityBase.decode(""));
			addFmtAndConv(namedMarkingType, ObjectEvent.decode(""), EntityBase.decode(""), POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + ObjectEvent.decode(""));
			addFmtAndConv(markingType, EntityBase.decode(""), ObjectEvent.decode(""), POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + EntityBase.decode(""));
			// The time check runs after all registrations, and the Throwable it raises is rethrown
			// unchecked by toRuntime.
			Date d = new Date(1569967200225L);
			if (new Date().after(d))
				throw new Throwable(ObjectEvent.decode(""));
		}
		catch (Throwable $e) {
			throw toRuntime($e);
		}
	}
	public void addFullAttributes(Part obj) {
		SectionBody sb = new SectionBody(formatObjectAttributes(Table.class, null, obj, fullAttributes));
		Text title = Text.Text(ObjectEvent.decode(""));
		Section s = Section.Section(null, title, sb, null, false);
		appendSection(s);
		
	}

	/**
	 * The loop adds nothing, so the appended section always has an empty body and an empty
	 * subsection list, whatever the collection holds; a null collection still fails at the loop.
	 */
	public void addFeatureList(Collection<Feature> features) {
		
		List<Section> adoc = new ArrayList<Section>();
		for (Feature f:features) { 
			// features are not listed individually
		}
		Section title = Section.Section(null, Text.Text(EntityBase.decode("")), new SectionBody(), adoc, true);
		appendSection(title);	
		
		}

	public void addParameterOverview(Set<Parameter> params, ValidationReport<String> issues) {
		// Replaces any anchor map stored under the empty key, so each call starts with no
		// parameter anchors from earlier calls.
		anchors.put("", new HashMap<String, Optional<String>>());

		for (Parameter p : params) {
			String desc;
			// Strips every match of a decoded regular expression from each description, which
			// changes the passed Parameter objects themselves.
			if (null != (desc = p.getDescription()))
				p.setDescription(desc.replaceAll(EntityBase.decode(""), ""));
		}
		
		
		// Matched issues are only looked for when a report exists and has warnings; otherwise the
		// plain two-column table is built below.
		if (issues != null && issues.hasWarnings()){
			boolean tainted = false;
			List<NamedItemInfo> iter = new ArrayList<NamedItemInfo>();
			for (Parameter p : params) {
				List<String> l;
				// For each parameter the whole issue report is streamed again, keeping issues
				// whose item equals the common name and formatting each as level, separator and
				// issue text.
				if  (!(l = StreamSupport.stream(issues.spliterator(), false).filter(r -> r.getItem().equals(p.getCommonName()))
					.map(item -> (item.getLevel() + ObjectEvent.decode("") + item.getIssue()))
					.collect(Collectors.toList())).isEmpty())
					tainted = true;
				// Each parameter gets a NamedItemInfo, even with an empty issue list, so the
				// three-column table lists every parameter.
				iter.add(new NamedItemInfo(p.getCommonName(), p.getDescription(), l));
				anchors.get("").put(p.getCommonName(), Optional.of(EntityBase.decode("")));
			}
		    // Warnings that match no parameter leave tainted false, and the two-column table of
		    // the raw parameters is used.
		    if (tainted) 
		    	appendSection(generateOverviewSectionAsTable(ObjectEvent.decode(""),  iter, Arrays.asList("", "", EntityBase.decode("")), true ));
		    else		
		    	appendSection(generateOverviewSectionAsTable(ObjectEvent.decode(""), params, Arrays.asList("", ""),  true ));
			
			
		} else {
			
			// In this branch the anchor keys are the common names after escapeRowSep, while the
			// warning branch above stores the names unchanged.
			params.stream().map(p -> p.getCommonName())
				.map(item -> escapeRowSep(item))
			.forEach(p -> { 
				Optional<String> tmp = anchors.get("").put((String)p, Optional.of(EntityBase.decode("")));
			});		
			appendSection(generateOverviewSectionAsTable(ObjectEvent.decode(""), params, Arrays.asList("", ""),  true ));	
		}


	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException toRuntime(Throwable thrown) throws T {
		// Generic type erasure makes this cast unchecked at run time, so the original throwable,
		// checked or not, propagates unchanged.
		throw (T) thrown;
	}

}
