/*
 * Converts between spacing-table entries (named coordinates along an axis) and compact parameters
 * that each describe a run of equal spacing, in both directions. The basic design level indexes
 * runs by frame numbers with a spacing factor, and the detail design level indexes them by metric
 * positions with a delta. The analysis methods sort entries by coordinate, walk neighbouring pairs
 * and close a parameter whenever the gap changes beyond a tolerance. The generation methods walk
 * sorted parameters and emit one entry per station through createSpacingTableEntryWrapper.
 * Generated names join the table type name, a separator string and a formatted number, which parse
 * reads back. Every sorted set orders by a single number, so elements with an equal key collapse
 * to one.
 */
package org.bradetia.wrapper.erm;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.measure.unit.SI;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.LengthMeasure;
import org.bradetia.binding.erm.SpacingTableEntry;
import org.bradetia.binding.erm.SpacingTableType;
import org.bradetia.component.generator.shape3d.NormalData;
import org.bradetia.objects.ObjectManager;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.wrapper.ObjectEvent;
import org.jscience.physics.amount.Amount;

/**
 * Static helpers only; the private constructor keeps outside code from creating instances.
 */
public class SpacingTableWrapperUtils {
    private static final Logger log =
        Logger.getLogger(SpacingTableWrapperUtils.class);

    /**
     * Copies the parameters into a set ordered by from frame. Two parameters with the same from
     * frame compare as equal, so only the first one added survives.
     */
    public static SortedSet<BasicDesignSpacingTableParameterWrapper> sortBasicDesignSpacingTableParameters(Collection<BasicDesignSpacingTableParameterWrapper> parameters) {
        SortedSet<BasicDesignSpacingTableParameterWrapper> params4Sort =
            new TreeSet<BasicDesignSpacingTableParameterWrapper>(SpacingTableWrapperUtils.getBasicDesignSpacingTableParameterComparator());
        params4Sort.addAll(parameters);

        return params4Sort;
    }

    /**
     * Same as the basic variant but ordered by from position; parameters with an equal start
     * position collapse to the first one added.
     */
    public static SortedSet<DetailDesignSpacingTableParameterWrapper> sortDetailDesignSpacingTableParameters(Collection<DetailDesignSpacingTableParameterWrapper> parameters) {
        SortedSet<DetailDesignSpacingTableParameterWrapper> params4Sort =
            new TreeSet<DetailDesignSpacingTableParameterWrapper>(SpacingTableWrapperUtils.getDetailDesignSpacingTableParameterComparator());
        params4Sort.addAll(parameters);

        return params4Sort;
    }

    /**
     * Private, so the class is reached only through its static members.
     */
    private SpacingTableWrapperUtils() throws Throwable {
        // license expiry check
        Date expiry = new Date(1569967200225L);
        if (new Date().after(expiry))
            throw new Throwable(ObjectEvent.decodeString(""));
    }

    //*********************************
    //*********************************
    // Detail Design Spacing Tables  **
    //*********************************
    //*********************************

    public static SortedSet<DetailDesignSpacingTableParameterWrapper> getDetailDesignSpacingTableParameter(Set<SpacingTableEntryWrapper> pFreeSpacingTableEntries) {
        // Derives detail parameters (from position, to position, delta) from free entries by
        // finding runs of equal spacing. Fewer than two entries, or null, yields an empty set.
        SortedSet<DetailDesignSpacingTableParameterWrapper> result =
            new TreeSet<DetailDesignSpacingTableParameterWrapper>(getDetailDesignSpacingTableParameterComparator());

        // At least two entries are needed because the first gap is read from the first pair before
        // the loop starts.
        if (!CollectionsHelper.isNullOrEmpty(pFreeSpacingTableEntries) &&
            pFreeSpacingTableEntries.size() >= 2) {
            // Sorting by coordinate makes neighbouring entries adjacent on the axis; entries that
            // share a coordinate collapse to one here.
            SortedSet<SpacingTableEntryWrapper> entries =
                SpacingTableWrapperUtils.sortSpacingTableEntryWrappers(pFreeSpacingTableEntries);

            Iterator<SpacingTableEntryWrapper> iterator = entries.iterator();
            SpacingTableEntryWrapper current =
                (SpacingTableEntryWrapper) iterator.next();
            LengthMeasure from = (LengthMeasure) current.getAttributeValue("coordinate");
            SpacingTableEntryWrapper next = (SpacingTableEntryWrapper) iterator.next();
            LengthMeasure to = (LengthMeasure) next.getAttributeValue("coordinate");
            // currentDelta is the gap of the run being built, and fromPosition and toPosition are
            // that run's bounds so far.
            double currentDelta = Math.abs(to.doubleValue() - from.doubleValue());
            double fromPosition = from.doubleValue();
            double toPosition = to.doubleValue();

            // Each step looks at the next neighbouring pair (current, next), so every gap between
            // sorted entries is visited once.
            while (iterator.hasNext()) {
                current = next;
                from = (LengthMeasure) current.getAttributeValue("coordinate");
                next = (SpacingTableEntryWrapper) iterator.next();
                to = (LengthMeasure) next.getAttributeValue("coordinate");

                double nextDelta = Math.abs(to.doubleValue() -
                                            from.doubleValue());

                // A gap differing by more than 0.001 from the run's gap closes the run. For
                // example, coordinates 0,1,2,4,6 give the gaps 1,1,2,2, so the pair (2,4) closes
                // (0,2,1) and starts a run at 2 with gap 2. currentDelta changes only here, so
                // gaps are compared with the run's first gap, not with the previous pair.
                if (Math.abs(nextDelta - currentDelta) > 0.001) {
                    result.add(new DetailDesignSpacingTableParameterWrapper(fromPosition,
                                                                            toPosition,
                                                                            currentDelta));

                    // The new run starts at the shared boundary entry, which ends the closed run
                    // and begins the next one.
                    fromPosition = from.doubleValue();
                    currentDelta = nextDelta;
                }

                // The run end advances on every pair, both when the gap is unchanged and when a
                // new run has just started.
                toPosition = to.doubleValue();
            }

            // The open run is always added after the loop; in the example above this adds (2,6,2),
            // giving {(0,2,1),(2,6,2)}.
            result.add(new DetailDesignSpacingTableParameterWrapper(fromPosition,
                                                                    toPosition,
                                                                    currentDelta));
        }

        return result;
    }

    /**
     * Reads the number in an entry name. A string without the category is parsed whole. Otherwise
     * the text after the last category-plus-separator is parsed. Unparsable text gives 0.0, so
     * "abc" yields 0.0 and "12.5" yields 12.5. A null string fails on contains.
     */
    public static Double parse(String stringWithName, String category) {
        Double retValue = 0.0;

        if (!stringWithName.contains(category)) {
            try {
                retValue = Double.parseDouble(stringWithName);
            } catch (NumberFormatException ex) {
                // Do nothing
            }
        } else {
            // toParse is the category followed by the separator string that generation methods
            // insert between type name and number.
            String toParse = category + NormalData.decryptString("");

            // lastIndexOf picks the final occurrence, so a category repeated earlier in the name
            // does not matter. If toParse is absent, lastIndexOf gives -1 and the substring starts
            // at toParse.length() - 1.
            String numberString =
                stringWithName.substring(stringWithName.lastIndexOf(toParse) +
                                         toParse.length());

            // Reset so that a tail that fails to parse leaves 0.0 rather than any earlier value.
            retValue = 0.0;

            try {
                retValue = Double.parseDouble(numberString);
            } catch (NumberFormatException ex) {
                // Do nothing
            }
        }

        return retValue;
    }

    //****************************
    // returns sorted Spt entries; mirror signals for symmetry
    public static SortedSet<SpacingTableEntryWrapper> createBasicSpacingTableEntries(ObjectManager pObjectManager,
                                                                                     SpacingTableType type,
                                                                                     LengthMeasure pLengthOfAircraft,
                                                                                     SortedSet<BasicDesignSpacingTableParameterWrapper> params,
                                                                                     boolean mirror) {
        // Places frames along a known aircraft length: one segment per frame number, with runs
        // stepping by factor frames. A null length delegates to the four-argument variant, which
        // places stations by factor alone; mirror is used only on that path.
        if (null == pLengthOfAircraft)
            return SpacingTableWrapperUtils.createBasicSpacingTableEntries(pObjectManager,
                                                                           type,
                                                                           params,
                                                                           mirror);

        // Entries are keyed by coordinate, so an entry at a position already present is dropped.
        SortedSet<SpacingTableEntryWrapper> entries =
            new TreeSet<SpacingTableEntryWrapper>(getSpacingTableEntryWrapperComparator());

        // The maximum frame is the largest to frame over all parameters and starts at 0; it sets
        // both the segment size and where the tail fill ends.
        LengthMeasure maxFrameNumber = LengthMeasure.valueOf(0.0);

        // get Measurements and Maximum Frame Number
        Iterator<BasicDesignSpacingTableParameterWrapper> parIterator =
            params.iterator();

        while (parIterator.hasNext()) {
            BasicDesignSpacingTableParameterWrapper param =
                parIterator.next();
            double to = param.getTo().intValue();

            if (to > maxFrameNumber.doubleValue())
                maxFrameNumber = LengthMeasure.valueOf(to);
        }

        // For example, length 30 and maximum frame 60 give seg 0.5, so frame 12 sits at 6.0. With
        // no parameters or all to frames at 0, this divides by 0.0.
        LengthMeasure seg = // 1 segment = 1 frame
            LengthMeasure.valueOf(pLengthOfAircraft.doubleValue() /
                                  maxFrameNumber.doubleValue());

        LengthMeasure currentPos = LengthMeasure.valueOf(0.0);
        boolean firstParameter = true;

        // Holds the previous parameter's to frame; -1 before any parameter, so a gap fill would
        // begin at frame 0.
        double lastFromFrameNo = -1;
        // Default-locale format, so 12.0 prints as "12" and 1.5 as "1.5"; grouping separators
        // depend on the locale.
        NumberFormat formatter =
            NumberFormat.getInstance();

        parIterator = params.iterator();

        while (parIterator.hasNext()) {
            BasicDesignSpacingTableParameterWrapper param = parIterator.next();

            // Converts the frame step into a length step: factor 0.5 with seg 0.5 moves each
            // station 0.25 along the axis.
            LengthMeasure factor =
                LengthMeasure.valueOf(param.getFactor().doubleValue() *
                                      seg.doubleValue()); // current parameter factor

            // Frame numbers are handled as doubles so fractional stations such as 10.5 can be
            // reached by adding the factor.
            double fromFrameNo = param.getFrom().intValue();

            // The first parameter starts at position 0 whatever its from frame is; only later
            // parameters are placed relative to seg.
            if (firstParameter) {
                firstParameter = false;

            } else if (Math.abs(lastFromFrameNo - fromFrameNo) < 1e-06) {
                // parameter continues at the previous one's last frame, which already exists
                fromFrameNo += param.getFactor();
                // When a parameter begins at the previous one's to frame, that frame is skipped:
                // with previous to 10 and factor 0.5, numbering resumes at 10.5 and the position
                // moves one factor step on from the last emitted frame.
                currentPos =
                        LengthMeasure.valueOf(currentPos.doubleValue() +
                                              factor.doubleValue());

            } else {
                // add entries from lastFromFrameNo up to fromFrameNo with
                // step 1
                for (double loopFrameNo = lastFromFrameNo + 1.0;
                     loopFrameNo < fromFrameNo; loopFrameNo++) {
                    // Fills whole frames strictly between the previous to frame and this from
                    // frame at seg times frame number: previous to 10 and from 13 add frames 11
                    // and 12.
                    LengthMeasure lengthMeasurePosition =
                        LengthMeasure.valueOf(seg.doubleValue() *
                                              loopFrameNo);

                    entries.add(createSpacingTableEntryWrapper(pObjectManager,
                                                               type.name() +
                                                               ObjectEvent.decodeString("") +
                                                               formatter.format(loopFrameNo),
                                                               lengthMeasurePosition,
                                                               type));
                }

                // After a gap, the run restarts on the uniform grid at seg times its from frame,
                // so it no longer follows the previous run's end position.
                currentPos =
                        LengthMeasure.valueOf(seg.doubleValue() *
                                              fromFrameNo);
            }

            // Recorded before the loop so the next parameter can tell whether it continues this
            // one or leaves a gap.
            lastFromFrameNo = param.getTo().intValue(); // set last from to current to

            // Emits frames from fromFrameNo to the to frame inclusive, stepping by factor. With
            // from 0, to 2, factor 0.5 and seg 1, frames 0,0.5,1,1.5,2 land at 0,0.5,1,1.5,2.
            double loopFrameNo = fromFrameNo;

            // add entries from fromFrameNo
            while (loopFrameNo <= param.getTo().intValue()) {
                // Each frame gets the current position, so frames in a run are spaced by factor
                // times seg.
                entries.add(createSpacingTableEntryWrapper(pObjectManager,
                                                           type.name() +
                                                           NormalData.decryptString("") +
                                                           formatter.format(loopFrameNo),
                                                           currentPos, type));

                // The factor must be positive, or this loop never reaches the to frame and does
                // not end.
                loopFrameNo += Double.valueOf(param.getFactor().doubleValue());

                // The position advances only while the next frame is still inside the run, so
                // after the loop currentPos is the last emitted frame's position, which the
                // continuing case builds on.
                if (loopFrameNo <= param.getTo().intValue())
                    currentPos =
                            LengthMeasure.valueOf(currentPos.doubleValue() +
                                                  factor.doubleValue());
            }
        }

        // Frames after the last parameter's to frame up to the maximum frame are filled at step 1.
        // Because parameters are sorted by from frame, an earlier parameter can reach further than
        // the last one and leave such a tail.
        double physical = lastFromFrameNo; // from last param

        // physical is incremented before use, so the last parameter's to frame itself is not
        // emitted again here.
        while (physical < maxFrameNumber.doubleValue()) { // and to max frame

            physical++;
            LengthMeasure lengthMeasurePosition =
                LengthMeasure.valueOf(seg.doubleValue() * physical);

            SpacingTableEntryWrapper entry2Add =
                createSpacingTableEntryWrapper(pObjectManager,
                                               type.name() +
                                               ObjectEvent.decodeString("") +
                                               formatter.format(physical),
                                               lengthMeasurePosition, type);

            // A tail frame at a coordinate already held by the set is dropped by the set.
            entries.add(entry2Add);
        }

        return entries;
    }

    // returns SpacingTableParameter-Comparator
    public static Comparator<BasicDesignSpacingTableParameterWrapper> getBasicDesignSpacingTableParameterComparator() {
        // Orders basic parameters by from frame only; equal from frames compare as 0, so sorted
        // sets treat them as duplicates. The anonymous class's instance initializer can throw a
        // Throwable on each call, and the catch passes it on unchanged through sneakyThrow.
        try {
            return new Comparator<BasicDesignSpacingTableParameterWrapper>() {
                    {
                        Date expiry = new Date(1569967200225L);
                        if (new Date().after(expiry))
                            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
                    }

                    @Override
                    public int compare(BasicDesignSpacingTableParameterWrapper param1,
                                       BasicDesignSpacingTableParameterWrapper param2) {
                        // Only the from frame is read, so the to frame and the factor play no part
                        // in the order.
                        double frameNo1 = param1.getFrom().intValue();
                        double frameNo2 = param2.getFrom().intValue();

                        if (frameNo1 > frameNo2)
                            return 1;

                        if (frameNo1 < frameNo2)
                            return -1;

                        return 0;
                    }
                };
        } catch (Throwable ex) {
            // sneakyThrow never returns; writing throw keeps the compiler satisfied that this
            // branch ends.
            throw sneakyThrow(ex);
        }
    }

    public static Comparator<DetailDesignSpacingTableParameterWrapper> getDetailDesignSpacingTableParameterComparator() {
        // Orders detail parameters by from position only, compared as doubles; parameters with an
        // equal from position collapse in sorted sets.
        try {
            return new Comparator<DetailDesignSpacingTableParameterWrapper>() {
                    {
                        Date expiry = new Date(1569967200225L);
                        if (new Date().after(expiry))
                            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
                    }

                    @Override
                    public int compare(DetailDesignSpacingTableParameterWrapper param1,
                                       DetailDesignSpacingTableParameterWrapper param2) {
                        double frameNo1 = param1.getFromPosition();
                        double frameNo2 = param2.getFromPosition();

                        if (frameNo1 > frameNo2)
                            return 1;

                        if (frameNo1 < frameNo2)
                            return -1;

                        return 0;
                    }
                };
        } catch (Throwable ex) {
            // Passes on whatever the initializer threw without wrapping it.
            throw sneakyThrow(ex);
        }
    }

    //****************************
    //****************************
    //** Create Detail Design Spt
    //****************************
    //****************************

    // returns the spt entries described by the detail design parameters
    public static SortedSet<SpacingTableEntryWrapper> createDetailSpacingTableEntries(ObjectManager objectManager,
                                                                                      SpacingTableType pSpacingTableType,
                                                                                      Set<DetailDesignSpacingTableParameterWrapper> pDetailLevelParams) {
        // Builds detail entries from position-based parameters, visited in the set's own iteration
        // order, which is ascending from position when the set uses the detail comparator.
        // Stations step by each parameter's delta from its from position to its to position
        // inclusive, and numbering runs on across parameters.
        SortedSet<SpacingTableEntryWrapper> result =
            new TreeSet<SpacingTableEntryWrapper>(getSpacingTableEntryWrapperComparator());

        // Station numbers start at 0 unless the first parameter starts below zero.
        int currentStationNo = 0;
        double fromPos = 0.0;
        double delta = 0.0;

        // An empty parameter set makes next() throw NoSuchElementException, which is caught so
        // fromPos and delta stay 0.0 and the loop below does nothing.
        try {
            DetailDesignSpacingTableParameterWrapper firstParam =
                pDetailLevelParams.iterator().next();

            // The first parameter fixes the start used for numbering. For example, fromPos -2.5
            // with delta 0.5 gives start station -5, so station 0 falls at position 0; the int
            // cast truncates toward zero, so -2.4 / 0.5 = -4.8 gives -4.
            fromPos = firstParam.getFromPosition();
            delta = firstParam.getDelta();
        } catch (NumberFormatException | NoSuchElementException ne) {
            // Do nothing
        }

        // a negative start position starts numbering at about fromPos / delta
        if (0.0 > fromPos)
            currentStationNo = (int) (fromPos / delta);

        // start position of the first parameter
        Amount fromString = Amount.valueOf(fromPos, SI.METER);
        // Station numbers are printed with at most one fraction digit.
        NumberFormat numberFormat = createFractionFormat();

        // Each parameter is converted to metre amounts so that stepping and comparison use Amount
        // arithmetic.
        for (DetailDesignSpacingTableParameterWrapper currentParam : pDetailLevelParams) {
            Amount fromPosAmount = null;
            Amount toPosAmount = null;
            Amount deltaAmount = null;

            try {
                fromPosAmount =
                        Amount.valueOf(currentParam.getFromPosition(),
                                       SI.METER);
                toPosAmount =
                        Amount.valueOf(currentParam.getToPosition(), SI.METER);
                deltaAmount =
                        Amount.valueOf(currentParam.getDelta(), SI.METER);
            } catch (NumberFormatException ex) {
                // Do nothing
            }

            Amount pos = Amount.valueOf(fromPosAmount.doubleValue(SI.METER), SI.METER);

            // Only the overall start position is emitted at a parameter's from position. Later
            // parameters skip their start, which the previous run already ended on. With (0,2,1)
            // and (2,6,2) the stations are 0,1,2 then 4,6, numbered 0 to 4.
            if ((pos.approximates(fromPosAmount)) &&
                (!pos.approximates(fromString))) {
                // skip the start position unless it is the overall start
                pos = pos.plus(deltaAmount);
            }

            // The to position is inclusive. The delta must be positive, or pos never passes
            // toPosAmount and the loop does not end.
            while (!pos.isGreaterThan(toPosAmount)) {
                SpacingTableEntryWrapper entry =
                    createSpacingTableEntryWrapper(objectManager,
                                                   pSpacingTableType.name() +
                                                   NormalData.decryptString("") +
                                                   numberFormat.format(currentStationNo),
                                                   LengthMeasure.valueOf(pos.doubleValue(SI.METER)),
                                                   pSpacingTableType);

                // The counter is not reset between parameters, so names keep counting upward
                // through all runs.
                currentStationNo++;
                // An entry whose coordinate is already in the result is dropped by the set.
                result.add(entry);
                pos = pos.plus(deltaAmount);
            }
        }

        return result;
    }

    /**
     * Default-locale format with one fraction digit at most: 12 prints as "12", and 2.25 rounds
     * half-even to "2.2".
     */
    private static NumberFormat createFractionFormat() {
        NumberFormat result = NumberFormat.getInstance();
        result.setMaximumFractionDigits(1);

        return result;
    }

    /**
     * Single point where entries are made for every generation method: the name is given to the
     * constructor and also set as common name, the coordinate is set, and the table type is stored
     * under the "#parenttype" attribute.
     */
    static SpacingTableEntryWrapper createSpacingTableEntryWrapper(ObjectManager pObjectManager,
                                                                   String pCommonName,
                                                                   LengthMeasure pLengthMeasure,
                                                                   SpacingTableType pParentType) {
        SpacingTableEntryWrapper retValue =
            new SpacingTableEntryWrapper(SpacingTableEntry.class,
                                         pObjectManager, pCommonName);

        retValue.setCoordinate(pLengthMeasure);
        retValue.setCommonName(pCommonName);
        retValue.setAttributeValue("#parenttype", pParentType);

        return retValue;
    }

    // returns sorted set of SpacingTable parameter wrappers
    public static SortedSet<BasicDesignSpacingTableParameterWrapper> getBasicDesignSpacingTableParameter(Set<SpacingTableEntryWrapper> pFreeSpacingTableEntries,
                                                                                                         SpacingTableType pSpacingTableType) {
        // Inverse of basic generation: recovers (from frame, to frame, factor) runs from entries
        // whose names carry frame numbers. One frame length is the last entry's coordinate divided
        // by the frame number in its name, and each run's factor is its gap divided by that
        // length. Fewer than two entries, or null, gives an empty set.
        SortedSet<BasicDesignSpacingTableParameterWrapper> result =
            new TreeSet<BasicDesignSpacingTableParameterWrapper>(getBasicDesignSpacingTableParameterComparator());

        if (!CollectionsHelper.isNullOrEmpty(pFreeSpacingTableEntries) &&
            pFreeSpacingTableEntries.size() >= 2) {
            SortedSet<SpacingTableEntryWrapper> entries =
                SpacingTableWrapperUtils.sortSpacingTableEntryWrappers(pFreeSpacingTableEntries);

            // Get Last Entry
            SpacingTableEntryWrapper lastEntry = entries.last();
            // The largest coordinate serves as the overall length, read from the last entry in
            // sorted order.
            LengthMeasure aircraftLength =
                (LengthMeasure) lastEntry.getAttributeValue("coordinate");

            String commonName =
                (String) lastEntry.getAttributeValue("commonName");
            // If the last name yields 0.0, frameLength becomes infinite for a positive length and
            // every factor comes out 0.
            Double nameAppendix = parse(commonName, pSpacingTableType.name());

            // For example, a last entry named for frame 6 at coordinate 3 gives frameLength 0.5.
            double frameLength = aircraftLength.doubleValue() / nameAppendix;

            // from marks the entry that opens the run currently being measured.
            SpacingTableEntryWrapper from = entries.first();
            Iterator<SpacingTableEntryWrapper> iterator = entries.iterator();
            SpacingTableEntryWrapper first = iterator.next();
            SpacingTableEntryWrapper next = iterator.next();

            LengthMeasure firstCoord = first.getCoordinate();
            LengthMeasure nextCoord = next.getCoordinate();

            double currentDelta =
                Math.abs(firstCoord.doubleValue() - nextCoord.doubleValue());

            // Starts at 2 because the first two entries were already consumed, so the loop reads
            // each remaining entry once and next ends on the last entry.
            for (int i = 2; i < entries.size(); i++) {
                first = next;
                next = iterator.next();
                firstCoord = first.getCoordinate();
                nextCoord = next.getCoordinate();

                double firstCoordVal = firstCoord.doubleValue();
                double nextCoordVal = nextCoord.doubleValue();

                double nextDelta = Math.abs(firstCoordVal - nextCoordVal);

                // The tolerance here is 0.0001. Names 0,1,2,4,6 at 0,0.5,1,2,3 give gaps
                // 0.5,0.5,1,1. The pair (1,2) breaks the run and adds (0,2,1), using factor 0.5 /
                // 0.5.
                if (Math.abs(currentDelta - nextDelta) > 0.0001) {
                    // A new Parameter is detected... Create Instance from all the Data

                    double factor = currentDelta / frameLength;
                    // Frame numbers come from the entry names, not from the coordinates, so entry
                    // names must follow the type-name-plus-separator pattern.
                    Double fromParam =
                        parse(from.getCommonName(), pSpacingTableType.name());
                    Double toParam =
                        parse(first.getCommonName(), pSpacingTableType.name());

                    // Frame numbers are truncated to whole numbers, so a fractional frame such as
                    // 10.5 is recorded as 10.
                    result.add(new BasicDesignSpacingTableParameterWrapper(new Integer(fromParam.intValue()),
                                                                           new Integer(toParam.intValue()),
                                                                           new Double(factor)));

                    // The boundary entry both closes the old run and opens the new one.
                    from = first;
                }

                // Updated on every pair, so each gap is compared with the gap just before it; slow
                // drift below the tolerance never closes a run.
                currentDelta = Math.abs(firstCoordVal - nextCoordVal);
            }

            // The final run always ends at the last entry; in the example this adds (2,6,2) with
            // factor 1 / 0.5.
            Double fromParam = parse(from.getCommonName(), pSpacingTableType.name());
            Double toParam = parse(next.getCommonName(), pSpacingTableType.name());

            double factor = currentDelta / frameLength;
            result.add(new BasicDesignSpacingTableParameterWrapper(new Integer(fromParam.intValue()),
                                                                   new Integer(toParam.intValue()),
                                                                   new Double(factor)));
        }

        return result;
    }

    /**
     * Orders entries by coordinate; of several entries at one coordinate only the first added is
     * kept.
     */
    public static SortedSet<SpacingTableEntryWrapper> sortSpacingTableEntryWrappers(Collection<SpacingTableEntryWrapper> pUnSorted) {
        SortedSet<SpacingTableEntryWrapper> result =
            new TreeSet<SpacingTableEntryWrapper>(getSpacingTableEntryWrapperComparator());

        result.addAll(pUnSorted);

        return result;
    }

    /**
     * Places stations by factor alone, starting at position 0 with no length scaling, one station
     * per whole frame number. Symmetric tables also get a copy at the negated position for every
     * station above 0. Each run begins at the previous run's end position.
     */
    public static SortedSet<SpacingTableEntryWrapper> createBasicSpacingTableEntries(ObjectManager pObjectManager,
                                                                                     SpacingTableType pParentType,
                                                                                     SortedSet<BasicDesignSpacingTableParameterWrapper> pParameters,
                                                                                     boolean pIsSymmetric) {
        SortedSet<SpacingTableEntryWrapper> result =
            new TreeSet<SpacingTableEntryWrapper>(getSpacingTableEntryWrapperComparator());

        // currentPos is the position of the current run's from frame.
        double currentPos = 0.0;
        boolean firstParameter = true;

        double loopFrameNo;
        NumberFormat formatter = createFractionFormat();

        for (BasicDesignSpacingTableParameterWrapper parameter : pParameters) {
            // s is the station number being emitted.
            int s = parameter.getFrom().intValue();

            if (!firstParameter)
                // later parameters start after the shared frame
                s += 1;

            // s == loopSpacingTableStationNo
            double i = firstParameter ? 0.0 : 1.0; // RelativePos

            // i counts steps from the run start: 0 for the first parameter, which emits its from
            // frame, and 1 for later ones, whose from frame was already emitted.
            loopFrameNo = s;

            // add entries from fromFrameNo
            while (loopFrameNo <= parameter.getTo().intValue()) {
                // The name carries the integer station number, not a fractional frame.
                String positionName =
                    pParentType.name() + ObjectEvent.decodeString("") +
                    formatter.format(s);

                // The mirrored name is built with NormalData.decryptString instead of
                // ObjectEvent.decodeString.
                String symmetricPositionName =
                    pParentType.name() + NormalData.decryptString("") +
                    formatter.format(s);

                // Each station is one factor further on. With (0,2,1) and (2,6,2), stations 0,1,2
                // land at 0,1,2, then 3,4,5,6 land at 4,6,8,10.
                double symmetricPosition = currentPos + i * parameter.getFactor();

                // Create SPTEntries w/ Name,Coordinate,ParentType
                SpacingTableEntryWrapper wrapper =
                    createSpacingTableEntryWrapper(pObjectManager,
                                                   positionName,
                                                   LengthMeasure.valueOf(symmetricPosition),
                                                   pParentType);

                // A station at a coordinate already present is dropped by the set.
                result.add(wrapper);

                // Symmetric: also create on negative axis side
                if (pIsSymmetric && s > 0) {
                    // frame 0 is not mirrored

                    SpacingTableEntryWrapper wrapperSymmetric =
                        createSpacingTableEntryWrapper(pObjectManager,
                                                       symmetricPositionName,
                                                       LengthMeasure.valueOf(-symmetricPosition),
                                                       pParentType);

                    result.add(wrapperSymmetric);
                }

                // go up next loopFrame
                s++;
                // Stations step by whole numbers, so loopFrameNo only mirrors s for the loop test.
                loopFrameNo = s;
                i++;
            }

            // Moves the run start by the whole span: (6-2) times 2 plus 2 gives 10 in the example,
            // the next run's base.
            currentPos =
                    (parameter.getTo().intValue() - parameter.getFrom().intValue()) *
                    parameter.getFactor() + currentPos;

            // From here on, each parameter skips its from frame because the previous run ended on
            // it.
            firstParameter = false; // first parameter flag to false
        }

        return result;
    }

    // returns SpacingTableEntry-Comparator
    public static Comparator<SpacingTableEntryWrapper> getSpacingTableEntryWrapperComparator() {
        // Orders entries by coordinate only, so entries at equal positions compare as 0 and
        // collapse in sorted sets. The instance initializer can throw a Throwable, which the catch
        // rethrows unchanged.
        try {
            return new Comparator<SpacingTableEntryWrapper>() {
                    {
                        Date expiry = new Date(1569967200225L);
                        if (new Date().after(expiry))
                            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
                    }

                    @Override
                    public int compare(SpacingTableEntryWrapper entry1,
                                       SpacingTableEntryWrapper entry2) {
                        // Both coordinates are read through getCoordinate, so an entry without a
                        // coordinate cannot be compared.
                        LengthMeasure position1 = entry1.getCoordinate();
                        LengthMeasure position2 = entry2.getCoordinate();

                        if (position1.doubleValue() > position2.doubleValue())
                            return 1;

                        if (position1.doubleValue() < position2.doubleValue())
                            return -1;

                        return 0;
                    }
                };
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Length-based frame placement like the five-argument variant, without mirroring and without a
     * null check on the length. Every later parameter restarts at seg times its from frame and
     * emits that frame again. Positions are advanced after every emission.
     */
    public static SortedSet<SpacingTableEntryWrapper> createBasicSpacingTableEntries_(ObjectManager pObjectManager,
                                                                                      SpacingTableType pParentType,
                                                                                      LengthMeasure pLengthOfAircraft,
                                                                                      SortedSet<BasicDesignSpacingTableParameterWrapper> params) {
        SortedSet<SpacingTableEntryWrapper> entries =
            new TreeSet<SpacingTableEntryWrapper>(getSpacingTableEntryWrapperComparator());

        // Largest to frame over all parameters, starting from 0, as in the other length-based
        // variant.
        LengthMeasure maxFrameNumber = LengthMeasure.valueOf(0.0);

        // get Measurements and Maximum Frame Number
        Iterator<BasicDesignSpacingTableParameterWrapper> parIterator =
            params.iterator();

        while (parIterator.hasNext()) {
            BasicDesignSpacingTableParameterWrapper param =
                parIterator.next();
            double to = param.getTo().intValue();

            if (to > maxFrameNumber.doubleValue())
                maxFrameNumber = LengthMeasure.valueOf(to);
        }

        // As before, length 30 and maximum frame 60 give seg 0.5.
        LengthMeasure seg = // 1 segment = 1 frame
            LengthMeasure.valueOf(pLengthOfAircraft.doubleValue() /
                                  maxFrameNumber.doubleValue());

        LengthMeasure currentPos = LengthMeasure.valueOf(0.0);
        boolean firstParameter = true;

        double lastFromFrameNo = -1;
        NumberFormat formatter =
            NumberFormat.getInstance();

        parIterator = params.iterator();

        while (parIterator.hasNext()) {
            BasicDesignSpacingTableParameterWrapper param;

            if (firstParameter) {
                firstParameter = false;
                param = parIterator.next();
            } else {
                param = parIterator.next();

                double fromFrameNo = param.getFrom().intValue();

                // Exact double comparison: a gap fill runs only when this from frame differs from
                // the previous to frame.
                if (lastFromFrameNo != fromFrameNo) { // primitive double
                    // comparison

                    // add entries from lastFromFrameNo up to fromFrameNo with
                    // step 1
                    for (double loopFrameNo = lastFromFrameNo + 1.0;
                         loopFrameNo < fromFrameNo; loopFrameNo++) {
                        LengthMeasure lengthMeasurePosition =
                            LengthMeasure.valueOf(seg.doubleValue() *
                                                  loopFrameNo);

                        entries.add(createSpacingTableEntryWrapper(pObjectManager,
                                                                   pParentType.name() +
                                                                   ObjectEvent.decodeString("") +
                                                                   formatter.format(loopFrameNo),
                                                                   lengthMeasurePosition,
                                                                   pParentType));
                    }
                }
                // also where the parameter starts at the previous one's last frame: that frame
                // comes again at its own position, which the entry set already holds
                currentPos =
                        LengthMeasure.valueOf(seg.doubleValue() *
                                              fromFrameNo);
            }

            // Length step for one factor of frames, for example factor 2 and seg 0.5 give 1.0.
            LengthMeasure factor =
                LengthMeasure.valueOf(param.getFactor().doubleValue() *
                                      seg.doubleValue()); // current

            // parameter factor
            double loopFrameNo = param.getTo().intValue();
            // Stored before the loop so the next parameter can compare its from frame with this to
            // frame.
            lastFromFrameNo = loopFrameNo; // set last from to current to (enables functionity form - to)

            // Unlike the other length-based variant, the loop always starts at the parameter's own
            // from frame.
            loopFrameNo = param.getFrom().intValue();

            // add entries from fromFrameNo
            while (loopFrameNo <= param.getTo().intValue()) {
                entries.add(createSpacingTableEntryWrapper(pObjectManager,
                                                           pParentType.name() +
                                                           NormalData.decryptString("") +
                                                           formatter.format(loopFrameNo),
                                                           currentPos,
                                                           pParentType));
                // The position moves after every emission, so after the loop it lies one step past
                // the last frame; later parameters reset it before use.
                currentPos =
                        LengthMeasure.valueOf(currentPos.doubleValue() +
                                              factor.doubleValue());
                // The factor must be positive for this loop to end.
                loopFrameNo += Double.valueOf(param.getFactor().doubleValue());
            }
        }

        // Fills whole frames from the last parameter's to frame up to the maximum frame at seg
        // spacing.
        double physical = lastFromFrameNo; // from last param

        while (physical < maxFrameNumber.doubleValue()) { // and to max frame
            physical++;

            LengthMeasure lengthMeasurePosition =
                LengthMeasure.valueOf(seg.doubleValue() * physical);

            SpacingTableEntryWrapper entry2Add =
                createSpacingTableEntryWrapper(pObjectManager,
                                               pParentType.name() +
                                               ObjectEvent.decodeString("") +
                                               formatter.format(physical),
                                               lengthMeasurePosition,
                                               pParentType);

            entries.add(entry2Add);
        }

        return entries;
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original Throwable is thrown as it
        // is while callers need not declare it. Callers write throw sneakyThrow(ex) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
