/*
 * Builds a process report from a process model on top of AbstractReport, one appended section per
 * add method call. The constructor registers attribute replacements and format and converter specs
 * for the model classes before any section is built. The parameter, activity, transition and
 * participant methods each turn a set of model objects into an overview table through
 * generateOverviewSectionAsTable, and add a validation-message column only when at least one item
 * has a matching report entry. Before building a table they fill the inherited anchors or links
 * maps, keyed by column attribute with item names as inner keys; addActivityDetails does the same
 * per activity and adds one subsection with an attribute table and an image for each. Every
 * constructor shown here, including the nested row and converter classes, throws once the clock
 * passes a fixed instant.
 */
package org.bradetia.component.report.process;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Participant;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.component.codec.resource.text.TextDecoder;
import org.bradetia.component.document.model.Image;
import org.bradetia.component.document.model.Section;
import org.bradetia.component.document.model.SectionBody;
import org.bradetia.component.document.model.SectionBodyItem;
import org.bradetia.component.document.model.Table;
import org.bradetia.component.document.model.Text;
import org.bradetia.component.document.model.TextLink;
import org.bradetia.component.document.report.AbstractReport;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.component.strings.StringDecoder;
import org.bradetia.framework.ApplicationContext;
import org.bradetia.util.KeyValueHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.config.CommandOptions;
import org.bradetia.util.converter.Converter;
import org.bradetia.util.converter.ConverterHelper;
import org.bradetia.util.converter.POIDFormatter;
import org.bradetia.util.validation.ValidationReport;

/**
 * Sections appear in the order the add methods are called. addParametersList and
 * addParticipantList both replace the same "commonName" anchors map, so only the later call's
 * entries remain.
 */
public class ProcessReport extends AbstractReport
{
    private static final Logger log = Logger.getLogger( ProcessReport.class );

    /**
     * Attributes shown in each activity's detail table. addActivityDetails also uses this list as
     * the set of links maps it clears before formatting each activity.
     */
    private static final List<String> activityDetailAttrs = Arrays.asList(
            NormalData.decode( "" ),
            "commonName",
            "aliases",
            "description",
            StringDecoder.decode( "" ),
            NormalData.decode( "" ),
            "parameters",
            StringDecoder.decode( "" ),
            NormalData.decode( "" ),
            StringDecoder.decode( "" )
    );

    /**
     * The replacements and specs are registered first, so they are in place before any add method
     * or getFmtSpec/getConvSpec lookup formats an attribute.
     */
    public ProcessReport( String processName )
    {
        // A null process name is replaced by a decoded default title instead of being passed to
        // the base constructor.
        super( processName != null ? processName : NormalData.decode( "" ) );

        // Registers a replacement on ActivityTemplate's "parameters" attribute; addActivityDetails
        // later reads that same attribute as a ParameterSet and links its members.
        addReplace(ActivityTemplate.class, "parameters", StringDecoder.decode( "" ), NormalData.decode( "" ));

        addReplace(ActivityTemplate.class, StringDecoder.decode( "" ), NormalData.decode( "" ), StringDecoder.decode( "" ));

        // Each registration pairs an attribute with a format and a POIDFormatter mask, so
        // referenced objects are rendered by their object name only.
        addFmtAndConv(ProcessTemplate.class,
                NormalData.decode( "" ),
                StringDecoder.decode( "" ),
                POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + NormalData.decode( "" ));

        addFmtAndConv(ProcessTemplate.class,
                StringDecoder.decode( "" ),
                NormalData.decode( "" ),
                POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + StringDecoder.decode( "" ));

        addFmtAndConv(ProcessTemplate.class,
                NormalData.decode( "" ),
                StringDecoder.decode( "" ),
                POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + NormalData.decode( "" ));

        addFmtAndConv(Transition.class,
                "from",
                StringDecoder.decode( "" ),
                POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + NormalData.decode( "" ));

        addFmtAndConv(Transition.class,
                "",
                StringDecoder.decode( "" ),
                POIDFormatter.PoidMask.POID_ONLY_OBJECTNAME.name() + NormalData.decode( "" ));

        // The converter is given by class name, so each alias KeyValue of a process template
        // renders through NameAliasExtractor as its "name" value, or as an empty string.
        addFmtAndConv(ProcessTemplate.class,
                "aliases",
                StringDecoder.decode( "" ),
                NameAliasExtractor.class.getName() );

        // The same alias conversion applies to ActivityInfo rows, whose aliases field holds the
        // activity's KeyValue aliases.
        addFmtAndConv(ActivityInfo.class,
                "aliases",
                NormalData.decode( "" ),
                NameAliasExtractor.class.getName() );

        // stop working after the built-in expiry date
        Date expiry = new Date( 1569967200225L );
        // The check runs after all registrations, so a constructor call past the fixed instant
        // throws and no report object is returned.
        if ( new Date().after( expiry ) )
        {
            // sneakyThrow lets a checked Throwable leave a constructor that declares no throws
            // clause.
            throw sneakyThrow( new Throwable( StringDecoder.decode( "" ) ) );
        }
    }


    /**
     * The body starts with a table of the activityDetailAttrs values, and one centred image of the
     * activity is appended after it.
     */
    private SectionBody createActivityImageBody( ActivityTemplate input )
    {
        final SectionBody body = new SectionBody( formatObjectAttributes(Table.class, null, input, activityDetailAttrs ));

        // The application context is optional here; without it commandOptions stays null and the
        // default directory is used.
        CommandOptions commandOptions = null;
        try
        {
            commandOptions = ApplicationContext.getInstance().getCommandOptions();
        }
        catch ( IllegalStateException e )
        {
            // no application context: keep the default image directory
        }

        // Default image directory, replaced only when a matching command option is found below.
        File attrDir = new File( StringDecoder.decode( "" ) );
        if ( commandOptions != null )
        {
            // The option map may have no entry for this key or an empty Optional, and both are
            // checked before the value is used.
            Optional<File> fileOption = commandOptions.getOptionMap().get(NormalData.decode( "" ));
            String optionPath;
            // The option is used only when its absolute path contains the decoded marker. The
            // assignment inside the condition captures that path for the substring below.
            if (fileOption != null && fileOption.isPresent() && (optionPath = fileOption.get().getAbsolutePath()).contains(StringDecoder.decode( "" )) )
            {
                // The new directory is the option path cut at its last '/' plus a decoded suffix.
                // For example, "/work/out/report.x" becomes "/work/out" followed by the suffix.
                attrDir = new File( optionPath.substring(0, optionPath.lastIndexOf('/')) + NormalData.decode( "" ) );
                // Creates the directory and any missing parents before image paths are built from
                // it.
                attrDir.mkdirs();
                attrDir.mkdir();
            }
        }


        // getAbsolutePath resolves the default directory against the current working directory.
        String path = attrDir.getAbsolutePath();
        // A separator suffix is added only to a non-empty path, so an empty directory string
        // yields a bare file name.
        if ( !path.isEmpty() )
        {
            path += StringDecoder.decode( "" );
        }

        // The image title is a prefix plus the common name. The file is directory + common name +
        // suffix, so two activities with the same name point at the same file.
        Image image = new Image(NormalData.decode( "" )+input.getCommonName(),
                Paths.get( path + input.getCommonName() + StringDecoder.decode( "" )));

        image.setAlternativeText( input.getCommonName() );
        image.setImagePosition( Image.POSITION.CENTER );
        image.setTitlePosition( Image.TITLE_POSITION.TOP_LEFT );
        // The image is drawn at 0.75 of the available width.
        image.setScaleWidth( 0.75 );
        // Added after the table, so the image follows the attribute rows in the section body.
        body.bodyItems.add( image );

        return body;
    }


    /**
     * Appends the parameter overview table. The description cleanup changes the Parameter objects
     * passed in, so the caller's model keeps the shortened descriptions.
     */
    public void addParametersList( final Set<Parameter> parameters,
                                   final ValidationReport<String> validationReport )
    {
        // Starts a fresh "commonName" anchors map, dropping entries left by an earlier
        // addParametersList or addParticipantList call.
        anchors.put( "commonName", new HashMap<>() );

        // remove the matched sequences from the descriptions
        for ( Parameter next : parameters )
        {
            if ( next.getDescription() != null )
            {
                // replaceAll treats the decoded pattern as a regular expression and deletes every
                // match.
                next.setDescription(
                        next.getDescription().replaceAll( StringDecoder.decode( "" ), "" ) );
            }
        }

        Section section;

        boolean hasVals = false;
        // The message column is only considered when the report exists and has warnings; otherwise
        // the table has just name and description.
        if ( validationReport != null && validationReport.hasWarnings() )
        {
            List<Object> paramInfoList = new ArrayList<>();

            for ( Parameter next : parameters )
            {
                final String commonName = next.getCommonName();
                // Each report entry whose item equals the parameter's name becomes "level +
                // separator + issue". The report is streamed again for every parameter, so the
                // work grows as parameters times entries.
                final List<String> messages = StreamSupport.stream( validationReport.spliterator(), false )
                        .filter( r -> r.getItem().equals( commonName ) )
                        .map( r -> (String)(r.getLevel() + StringDecoder.decode( "" ) + r.getIssue() ))
                        .collect( Collectors.toList() );

                // One message on any parameter is enough to switch the whole table to three
                // columns.
                if ( messages.size() > 0 )
                {
                    hasVals = true;
                }
                // Rows are collected for every parameter, including those with no messages, which
                // get an empty list.
                paramInfoList.add( new NamedItemInfo( commonName, next.getDescription(), messages ) );

                // In this branch the anchor key is the unescaped common name.
                anchors.get( "commonName" ).put( next.getCommonName(),Optional.of( StringDecoder.decode( "" ) ) );

            }

            // For example, three parameters with warnings only on unrelated items leave hasVals
            // false, and the table falls back to the two-column form built from the Parameter
            // objects.
            if ( hasVals )
            {
                section = generateOverviewSectionAsTable(NormalData.decode( "" ), paramInfoList,
                        Arrays.asList("commonName", "description", StringDecoder.decode( "" )), true);

                appendSection(section);
            }
            else
            {
                // The collected NamedItemInfo rows are not used here; the Parameter objects
                // themselves become the rows.
                section = generateOverviewSectionAsTable(NormalData.decode( "" ), parameters,
                        Arrays.asList("commonName", "description"), true);

                appendSection(section);
            }
        }
        else
        {
            // Without warnings, each name is passed through escapeRowSep before it is used as an
            // anchor key.
            parameters.stream().map( Parameter::getCommonName )
                    .map( c -> escapeRowSep( c ) )
                    .forEach(c -> {
                        Optional<String> old=anchors.get("commonName").put(c, Optional.of(NormalData.decode( "" )));
                    }
            );
            section = generateOverviewSectionAsTable(NormalData.decode( "" ), parameters,
                    Arrays.asList("commonName", "description"), true);

            appendSection(section);
        }
    }




    /**
     * Appends the activity overview table. Each name cell links to the target given by getLink for
     * the same name that addActivityDetails passes to getAnchor.
     */
    public void addActivitiesList( final Set<ActivityTemplate> activities,
                                   final ValidationReport<String> validationReport )
    {
        // Row objects are ActivityInfo instances, whose fields supply the column values.
        Collection<ActivityInfo> activityInfoList = new ArrayList<>();
        ActivityInfo activityInfo;
        if ( validationReport != null && validationReport.hasWarnings() )
        {
            boolean hasVals = false;

            for ( ActivityTemplate next : activities )
            {
                final String commonName = next.getCommonName();
                // Report entries with a null item are dropped before the name comparison.
                final List<String> messages = StreamSupport.stream( validationReport.spliterator(), false )
                        .filter( r -> r.getItem() != null )
                        .filter( r -> r.getItem().equals(commonName) )
                        .map( r -> (String)(r.getLevel() + NormalData.decode( "" ) + r.getIssue() ))
                        .collect( Collectors.toList() );

                // The name cell is a Text carrying both the link and the visible common name.
                Text from = Text.Text(getLink( next.getCommonName() ), next.getCommonName());
                activityInfo = new ActivityInfo(from,  next.getAliases(), next.getDescription(), messages );
                activityInfoList.add( activityInfo );
                // Any activity with at least one message switches the table to four columns.
                if ( messages.size() > 0 )
                {
                    hasVals = true;
                }
            }

            Section section;
            if ( hasVals )
            {
                section = generateOverviewSectionAsTable(StringDecoder.decode( "" ), activityInfoList,
                        Arrays.asList("commonName", "aliases", "description",
                                NormalData.decode( "" )), true);

                appendSection(section);
            }
            else
            {
                // When no activity has messages, the rows are rebuilt with null message lists and
                // the three-column form is used.
                activityInfoList = new ArrayList<>();
                for ( ActivityTemplate next : activities )
                {
                    Text from =Text.Text(getLink( next.getCommonName() ), next.getCommonName());
                    activityInfo = new ActivityInfo(from,  next.getAliases(), next.getDescription(), null );
                    activityInfoList.add( activityInfo );
                }

                section = generateOverviewSectionAsTable(StringDecoder.decode( "" ), activityInfoList,
                        Arrays.asList("commonName", "aliases", "description"), true);

                appendSection(section);
            }
        }
        else
        {
            // Without warnings the rows are built once, with null messages.
            for ( ActivityTemplate next : activities )
            {
                Text from = Text.Text(getLink(next.getCommonName()),next.getCommonName());
                activityInfo = new ActivityInfo(from,  next.getAliases(), next.getDescription(), null );
                activityInfoList.add( activityInfo );
            }

            Section section = generateOverviewSectionAsTable(NormalData.decode( "" ), activityInfoList,
                    Arrays.asList("commonName", "aliases", "description"), true);

            appendSection(section);
        }
    }




    /**
     * Row object for the activity table. Its public final fields supply the column values, and the
     * aliases field is rendered through the NameAliasExtractor registration.
     */
    public static class ActivityInfo
    {
        /**
         * A linked Text rather than a String, so the table cell carries the link to the activity's
         * detail subsection.
         */
        public final Text commonName;
        public final Collection<KeyValue> aliases;
        public final String description;
        /**
         * Null when the table is built without a message column.
         */
        public final List<String> validationMessages;

        /**
         * Private, so rows are only created by ProcessReport's own methods.
         */
        private ActivityInfo( Text commonName, Collection<KeyValue> aliases, String description, List<String> messages )
        {
            this.commonName = commonName;
            this.aliases = aliases;
            this.description = description;
            this.validationMessages = messages;
            // The same expiry check as the report constructor, run for every row created.
            Date expiry = new Date( 1569967200225L );
            if ( new Date().after( expiry ) )
            {
                throw sneakyThrow( new Throwable( "LICENSE HAS EXPIRED ON 2019/10/02!" ) );
            }
        }
    }



    /**
     * Appends the transition overview table. The from cell of each row carries an anchor for the
     * transition and a link to its source.
     */
    public void addTransitionsList( final Set<Transition> transitions,
                                    final ValidationReport<String> validationReport )
    {

        // Three links maps are reset on every call, one for source names, one for target names and
        // one for condition tokens.
        links.put( "from", new HashMap<>() );
        links.put( "", new HashMap<> () );
        links.put( NormalData.decode( "" ), new HashMap<>());

        Collection<TransitionInfo> transitionInfoList = new ArrayList<>();
        TransitionInfo tInfo;
        if ( validationReport != null && validationReport.hasWarnings() )
        {
            boolean hasVals = false;

            // Escaped source and target names are registered with an empty Optional, while
            // condition tokens below get a decoded value.
            transitions.stream().map( t -> t.getFrom().getCommonName() )
                    .map( c -> escapeRowSep( c ) )
                    .forEach(c -> {
                        Optional<String> old=links.get("from").put(c, Optional.empty());
                    }
            );

            transitions.stream().map( t -> t.getTo().getCommonName() )
                    .map( c -> escapeRowSep( c ) )
                    .forEach(c -> {
                        Optional<String> old=links.get("").put(c, Optional.empty());
                    }
            );

            // Each non-empty condition is split into tokens. Empty tokens are dropped, a substring
            // replacement is applied, and each escaped token is registered as a link key.
            transitions.stream().map( Transition::getCondition )
                    .filter( StringHelper::isNotEmpty )
                    .map( s -> Arrays.asList(s.split( "" )) )
                    .flatMap( Collection::stream )
                    .filter( s -> !s.isEmpty() )
                    .map( s -> s.replace( StringDecoder.decode( "" ),NormalData.decode( "" )) )

                    .map( c -> escapeRowSep( c ) )
                    .forEach(c -> {
                        Optional<String> old=links.get(NormalData.decode( "" )).put(c, Optional.of(StringDecoder.decode( "" )));
                    }
            );

            for ( Transition next : transitions )
            {

                // A report entry matches when its item text contains the source name directly
                // followed by the target name. For from "A" and to "B", any item whose text
                // contains "AB" is kept.
                final List<String> messages = StreamSupport.stream( validationReport.spliterator(), false )
                        .filter( r -> r.getItem().toString()
                                .contains( next.getFrom().getCommonName() +
                                        next.getTo().getCommonName() ) )
                        .map( r -> (String)(r.getLevel() + StringDecoder.decode( "" ) + r.getIssue() ))
                        .collect( Collectors.toList() );
                TextLink link = new TextLink();
                // The row's anchor id is built from the source and target names joined together,
                // the same concatenation the message filter searches for.
                link.setAnchor(getId(next.getFrom().getCommonName()+""+next.getTo().getCommonName(), false));
                TextLink toLink = new TextLink();
                // The second TextLink points at the id of the source name alone, linking the row
                // to its source activity.
                toLink.setTarget(getId(next.getFrom().getCommonName(),false));
                Text fileName = Text.Text(link, toLink, next.getFrom().getCommonName());
                // The condition string is passed raw; TransitionInfo splits it into a token list.
                tInfo = new TransitionInfo(fileName, next.getTo().getCommonName(), next.getCondition(), messages );
                transitionInfoList.add( tInfo );
                if ( messages.size() > 0 )
                {
                    hasVals = true;
                }
            }

            Section section;
            // Four columns only when some transition has messages; otherwise the message lists
            // stay in the rows but no column is requested.
            if ( hasVals )
            {
                section = generateOverviewSectionAsTable(StringDecoder.decode( "" ), transitionInfoList,
                        Arrays.asList("from", "", NormalData.decode( "" ),
                                StringDecoder.decode( "" )), true);

                appendSection(section);
            }
            else
            {
                section = generateOverviewSectionAsTable(NormalData.decode( "" ), transitionInfoList,
                        Arrays.asList("from", "", StringDecoder.decode( "" )), true);

                appendSection(section);
            }
        }
        else
        {
            // Without warnings, the same link registrations are made as in the branch above.
            transitions.stream().map( t -> t.getFrom().getCommonName() )
                    .map( c -> escapeRowSep( c ) )
                    .forEach(c -> {
                        Optional<String> old=links.get("from").put(c, Optional.empty());
                    }
            );
            transitions.stream().map( t -> t.getTo().getCommonName() )
                    .map( c -> escapeRowSep( c ) )
                    .forEach(c -> {
                        Optional<String> old=links.get("").put(c, Optional.empty());
                    }
            );

            transitions.stream().map( Transition::getCondition )
                    .filter( StringHelper::isNotEmpty )
                    .map( s -> Arrays.asList(s.split( "" )) )
                    .flatMap( Collection::stream )
                    .filter( s -> !s.isEmpty() )
                    .map( s -> s.replace( NormalData.decode( "" ),StringDecoder.decode( "" )) )
                    .map( c -> escapeRowSep( c ) )
                    .forEach(c -> {
                        Optional<String> old=links.get(NormalData.decode( "" )).put(c, Optional.of(StringDecoder.decode( "" )));
                    }
            );

            // Rows carry null message lists because no message column is shown.
            for ( Transition next : transitions )
            {
                TextLink link = new TextLink();
                link.setAnchor(getId(next.getFrom().getCommonName()+""+next.getTo().getCommonName(), false));
                TextLink toLink = new TextLink();
                toLink.setTarget(getId(next.getFrom().getCommonName(),false));
                Text fileName = Text.Text(link, toLink, next.getFrom().getCommonName());
                tInfo = new TransitionInfo(fileName, next.getTo().getCommonName(), next.getCondition(), null );
                transitionInfoList.add( tInfo );
            }

            Section section = generateOverviewSectionAsTable(StringDecoder.decode( "" ), transitionInfoList,
                    Arrays.asList("from", "", NormalData.decode( "" )), true);

            appendSection(section);

        }
    }



    /**
     * Row object for the transition table. The condition string is split into a list of tokens,
     * and the message list is kept as given.
     */
    public static class TransitionInfo
    {
        public final Text from;
        public final String to;
        /**
         * Null for a null or empty condition, not an empty list.
         */
        public final List<String> condition;
        public final List<String> validationMessages;

        public TransitionInfo( Text from, String to, String condition, List<String> messages )
        {
            this.from = from;
            this.to = to;
            // Splits the condition, drops empty pieces and applies a substring replacement to each
            // token, in the same step order as the link registration in addTransitionsList.
            this.condition = StringHelper.isNullOrEmpty( condition ) ? null :
                    Arrays.asList(condition.split( "" ))
                    .stream()
                    .filter( s -> !s.isEmpty() )
                    .map( s -> s.replace( TextDecoder.decode( "" ),StringDecoder.decode( "" )) )
                    .collect( Collectors.toList() );
            this.validationMessages = messages;
            // The same expiry check runs for every row created.
            Date expiry = new Date( 1569967200225L );
            if ( new Date().after( expiry ) )
            {
                throw sneakyThrow( new Throwable( TextDecoder.decode( "" ) ) );
            }
        }
    }




    /**
     * Appends an overview table of the participants with commonName and description.
     * When the validation report has warnings, a column for validation messages is requested.
     */
    public void addParticipantList( final Set<Participant> participants,
                                    final ValidationReport<String> validationReport )
    {
        // Shares the "commonName" anchors map with addParametersList, so whichever of the two runs
        // later replaces the other's entries.
        anchors.put( "commonName", new HashMap<>() );

        Section section;
        if ( validationReport != null && validationReport.hasWarnings() )
        {
            boolean hasVals = false;
            List<Object> participantInfoList = new ArrayList<>();

            for ( Participant next : participants )
            {
                final String commonName = next.getCommonName();
                // Each entry whose item equals the participant's name becomes "level + separator +
                // issue".
                final List<String> messages = StreamSupport.stream( validationReport.spliterator(), false )
                        .filter( r -> r.getItem().equals(commonName) )
                        .map( r -> (String)(r.getLevel() + NormalData.decode( "" ) + r.getIssue() ))
                        .collect( Collectors.toList() );

                if ( messages.size() > 0 )
                {
                    hasVals = true;
                }
                // Rows are collected for every participant, including those with no messages.
                participantInfoList.add( new NamedItemInfo( commonName, next.getDescription(), messages ) );

                // In this branch the anchor key is the unescaped common name, as in
                // addParametersList.
                anchors.get( "commonName" ).put( next.getCommonName(),Optional.of( StringDecoder.decode( "" ) ) );
            }

            // Three columns only when at least one participant has a message.
            if ( hasVals )
            {
                section = generateOverviewSectionAsTable(NormalData.decode( "" ), participantInfoList,
                        Arrays.asList("commonName", "description", StringDecoder.decode( "" )), true);

                appendSection(section);
            }
            else
            {
                // The collected rows are not used here; the Participant objects themselves become
                // the rows.
                section = generateOverviewSectionAsTable(NormalData.decode( "" ), participants,
                        Arrays.asList("commonName", "description"), true);

                appendSection(section);
            }

        }
        else
        {
            // Without warnings, names are escaped before being stored as anchor keys.
            participants.stream().map( Participant::getCommonName )
                    .map( c -> escapeRowSep( c ) )
                    .forEach(c -> {
                        Optional<String> old=anchors.get("commonName").put(c, Optional.of(StringDecoder.decode( "" )));
                    }
                    );

            section = generateOverviewSectionAsTable(NormalData.decode( "" ), participants,
                    Arrays.asList("commonName", "description"), true);

            appendSection(section);
        }
    }




    /**
     * One-way converter that turns an alias KeyValue into display text. It is registered in the
     * ProcessReport constructor by class name rather than as an instance.
     */
    public static class NameAliasExtractor
            implements Converter
    {
        /**
         * Throws a checked Throwable directly past the expiry instant, so it declares throws
         * Throwable instead of using sneakyThrow.
         */
        public NameAliasExtractor() throws Throwable
        {
            Date expiry = new Date( 1569967200225L );
            if ( new Date().after( expiry ) )
            {
                throw new Throwable( TextDecoder.decode( "" ) );
            }
        }


        @Override
        public String getAsString( Object input )
        {
            // The input must be a KeyValue; any other type fails at this cast.
            KeyValue kv = (KeyValue) input;
            // Only the "name" alias is shown. For {name, "Order"} the result is "Order", and for
            // any other key it is "".
            if ( kv.getKey().equals( "name" ) )
            {
                return kv.getValue();
            }

            return "";
        }

        @Override
        public Object getAsObject( String input )
        {
            // Parsing display text back into an alias is not supported.
            throw new UnsupportedOperationException( TextDecoder.decode( "" ) );
        }
    }



    /**
     * Appends one main section whose subsections are the activities, each with a heading that
     * holds an anchor, an attribute table and an image.
     */
    public void addActivityDetails( final Set<ActivityTemplate> activities )
    {
        // Only the first subsection gets false for the Section flag; every later one gets true.
        boolean isFirst = true;

        List<Section> subSections = new ArrayList<>();
        for ( ActivityTemplate nextActivityTemplate : activities )
        {
            // The links maps for the detail attributes are cleared each iteration, so when this
            // activity's table is formatted below they hold only its own values.
            for ( String nextKey : activityDetailAttrs )
            {
                links.put( nextKey, new HashMap<>());
            }

            // A collection-valued attribute is read as POIDs, and each one is rendered with the
            // activity's registered format and converter.
            Object attrVal = ((AttributeAccessor) nextActivityTemplate).getAttributeValue( NormalData.decode( "" ) );
            if ( attrVal instanceof Collection )
            {
                @SuppressWarnings( { "unchecked", "raw" } )
                Collection<POID> input = (Collection<POID>) attrVal;

                String format = getFmtSpec( nextActivityTemplate, StringDecoder.decode( "" ) );

                String converter = getConvSpec( attrVal, nextActivityTemplate, NormalData.decode( "" ) );

                // Collected into a Set, so references that render to the same text give one link
                // key.
                Set<String> values = input.stream()
                        .map( next -> {
                            String temp = ConverterHelper.objectToString(
                                    null,
                                    next,
                                    format,
                                    converter );
                            return temp;
                        } )
                        .collect( Collectors.toSet() );

                // Escaped rendered values become link keys with an empty Optional.
                values.stream()
                        .map( c -> escapeRowSep( c ) )
                        .forEach(c -> {
                            Optional<String> old=links.get(NormalData.decode( "" )).put(c, Optional.empty());
                        }
                        );
            }

            // parameter sets: link every referenced parameter by its escaped name
            Object o = ((AttributeAccessor) nextActivityTemplate).getAttributeValue( StringDecoder.decode( "" ) );
            // Each parameter reference in the set is resolved through the registry of the set's
            // object set, and the parameter's escaped name is stored with a decoded link value.
            if ( o instanceof ParameterSet )
            {
                ParameterSet ps = (ParameterSet)o;
                // A null parameter list is treated as empty, so the loop simply does nothing.
                Optional<List<KeyValue>> params = Optional.ofNullable( ps.getParameters() );

                for ( KeyValue next : params.orElse( Collections.emptyList() ) )
                {
                    // The KeyValue's value is taken as a POID, the key the registry lookup uses.
                    POID poid = KeyValueHelper.getTypedValue( next, POID.class );

                    // The registry lookup result is cast to Parameter.
                    Parameter df = (Parameter)ps.getObjectSet().getRegistry().lookup( poid );
                    final String esc = escapeRowSep( df.getCommonName() );
                    Optional<String> old = links.get(StringDecoder.decode( "" )).put(esc,
                            Optional.of(NormalData.decode( "" )));

                }
            }


            // Same resolution for the "parameters" attribute, whose entries go into the
            // "parameters" links map.
            o = ((AttributeAccessor) nextActivityTemplate).getAttributeValue( "parameters" );
            if ( o instanceof ParameterSet )
            {
                ParameterSet ps = (ParameterSet)o;
                Optional<List<KeyValue>> params = Optional.ofNullable( ps.getParameters() );

                for ( KeyValue next : params.orElse( Collections.emptyList() ) )
                {
                    POID poid = KeyValueHelper.getTypedValue( next, POID.class );

                    Parameter df = (Parameter)ps.getObjectSet().getRegistry().lookup( poid );
                    final String esc = escapeRowSep( df.getCommonName() );
                    final Optional<String> old = links.get("parameters").put(esc,
                            Optional.of(StringDecoder.decode( "" )));

                }
            }

            // A third parameter-set attribute, handled the same way.
            o = ((AttributeAccessor) nextActivityTemplate).getAttributeValue( NormalData.decode( "" ) );
            if ( o instanceof ParameterSet )
            {
                ParameterSet ps = (ParameterSet)o;
                Optional<List<KeyValue>> params = Optional.ofNullable( ps.getParameters() );

                for ( KeyValue next : params.orElse( Collections.emptyList() ) )
                {
                    POID poid = KeyValueHelper.getTypedValue( next, POID.class );

                    Parameter df = (Parameter)ps.getObjectSet().getRegistry().lookup( poid );
                    final String esc = escapeRowSep( df.getCommonName() );
                    final Optional<String> old = links.get( StringDecoder.decode( "" ) ).put(esc,
                            Optional.of(NormalData.decode( "" )));

                }
            }


            // Another POID collection whose rendered values get a decoded link value instead of an
            // empty Optional.
            attrVal = ((AttributeAccessor) nextActivityTemplate).getAttributeValue( StringDecoder.decode( "" ) );
            if ( attrVal instanceof Collection )
            {
                @SuppressWarnings( { "unchecked", "raw" } )
                Collection<POID> input = (Collection<POID>) attrVal;

                String format = getFmtSpec( nextActivityTemplate, NormalData.decode( "" ) );
                String converter = getConvSpec( attrVal, nextActivityTemplate, StringDecoder.decode( "" ) );

                Set<String> values = input.stream()
                        .map( next -> {
                            String temp = ConverterHelper.objectToString(
                                    null,
                                    next,
                                    format,
                                    converter );
                            return temp;
                        } )
                        .collect( Collectors.toSet() );

                values.stream()
                        .map( c -> escapeRowSep( c ) )
                        .forEach(c -> {
                            Optional<String> old=links.get(StringDecoder.decode( "" )).put(c, Optional.of(NormalData.decode( "" )));
                        }
                        );
            }


            // Last POID collection; its rendered values are stored with an empty Optional.
            attrVal = ((AttributeAccessor) nextActivityTemplate).getAttributeValue( NormalData.decode( "" ) );
            if ( attrVal instanceof Collection )
            {
                @SuppressWarnings( { "unchecked", "raw" } )
                Collection<POID> input = (Collection<POID>) attrVal;

                String format = getFmtSpec( nextActivityTemplate, StringDecoder.decode( "" ) );
                String converter = getConvSpec( attrVal, nextActivityTemplate, NormalData.decode( "" ) );

                Set<String> values = input.stream()
                        .map( next -> {
                            String temp = ConverterHelper.objectToString(
                                    null,
                                    next,
                                    format,
                                    converter );
                            return temp;
                        } )
                        .collect( Collectors.toSet() );

                values.stream()
                        .map( c -> escapeRowSep( c ) )
                        .forEach(c -> {
                            Optional<String> old=links.get(NormalData.decode( "" )).put(c, Optional.empty());
                        }
                        );
            }


            // Heading text for the subsection, formatted from the activity's common name.
            Text t = formatObjectAttributeAsText( (AttributeAccessor) nextActivityTemplate, "commonName", nextActivityTemplate.getCommonName(),
                    "", false );
            // The anchor uses the same common name that addActivitiesList passes to getLink.
            TextLink link = getAnchor(nextActivityTemplate.getCommonName());
            // The anchor is inserted before the last item of the heading. For items [label, value]
            // the result is [label, anchor, value].
            t.add(t.getItems().size()-1,link);

            // The body is built now, while the links maps hold this activity's entries.
            Section subSection = Section.Section(t, createActivityImageBody( nextActivityTemplate ), !isFirst, new Section[0] );
            subSections.add( subSection );
            isFirst = false;
        }

        // Appended once after the loop with all subsections and an empty body, so an empty
        // activity set still adds a main section with no subsections.
        Section mainSection = Section.Section(null, Text.Text(StringDecoder.decode( "" )), new SectionBody(new SectionBodyItem[0]), subSections, true);
        appendSection( mainSection );
    }


    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // T is inferred at each call site, so callers need no throws clause, and the erased cast
        // rethrows the given throwable unchanged. The RuntimeException return type only lets
        // callers write "throw sneakyThrow(...)"; the method never returns.
        throw (T) thrown;
    }

}
