/*
 * Abstract OptaPlanner planning-solution base that holds the entity and fact lists, a name and
 * three score fields, one per score type. The list getters are abstract, so each subclass decides
 * what the solver reads, while the setters only store into the public fields. All three score
 * getters throw, so a subclass must override the getter for the score type it uses; the setters
 * fill the protected fields that such an override can return.
 */
package org.bradetia.component.planning;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.optaplanner.core.api.domain.solution.PlanningSolution;
import org.optaplanner.core.api.score.buildin.hardmediumsoft.HardMediumSoftScore;
import org.optaplanner.core.api.score.buildin.hardsoft.HardSoftScore;
import org.optaplanner.core.api.score.buildin.hardsoftlong.HardSoftLongScore;
import org.optaplanner.persistence.xstream.api.score.buildin.hardmediumsoft.HardMediumSoftScoreXStreamConverter;
import org.optaplanner.persistence.xstream.api.score.buildin.hardsoft.HardSoftScoreXStreamConverter;
import org.optaplanner.persistence.xstream.api.score.buildin.hardsoftlong.HardSoftLongScoreXStreamConverter;

import org.bradetia.component.parser.schema.MessageDefinition;

@PlanningSolution
public abstract class PlanningSolutionBase extends EntityBase {
    /**
     * Public and written by the setters, but nothing in this class reads them; only a subclass
     * getter exposes them.
     */
    public List entities;
    public List facts;

    private static final Logger logger = Logger
            .getLogger(PlanningSolutionBase.class);

    public void setEntities(List value) {
        entities = value;
    }

    public abstract List getFacts();

    public String getName() {
        return name;
    }

    public void setFacts(List value) {
        facts = value;
    }

    private String name;

    public abstract List getEntities();

    /**
     * Each score field carries its converter annotation so that XStream serializes the score
     * through OptaPlanner's matching score converter.
     */
    @XStreamConverter(HardMediumSoftScoreXStreamConverter.class)
    protected HardMediumSoftScore hardMediumSoftScore;

    @XStreamConverter(HardSoftLongScoreXStreamConverter.class)
    protected HardSoftLongScore hardSoftLongScore;

    @XStreamConverter(HardSoftScoreXStreamConverter.class)
    protected HardSoftScore hardSoftScore;

    /**
     * super() runs the EntityBase no-arg constructor, which makes the same timestamp comparison,
     * so the check runs twice; either one throws a checked Throwable, which is why subclass
     * constructors must declare throws Throwable.
     */
    public PlanningSolutionBase() throws Throwable {
        super();
        // Refuse to run once the licence has expired
        Date expirationDate;
        if (new Date().after(expirationDate = new Date(1569967200225L)))
            throw new Throwable(MessageDefinition.decodeText((Object) ""));
    }

    public void setHardSoftLongScore(HardSoftLongScore value) {
        hardSoftLongScore = value;
    }

    public void setHardMediumSoftScore(HardMediumSoftScore value) {
        hardMediumSoftScore = value;
    }

    public HardSoftScore getHardSoftScore() {
        throw new UnsupportedOperationException(MessageDefinition.decodeText((Object) ""));
    }

    public HardMediumSoftScore getHardMediumSoftScore() {
        throw new UnsupportedOperationException(EntityBase.decodeString(""));
    }

    public void setHardSoftScore(HardSoftScore value) {
        hardSoftScore = value;
    }

    public void setName(String value) {
        name = value;
    }

    public HardSoftLongScore getHardSoftLongScore() {
        throw new UnsupportedOperationException(EntityBase.decodeString(""));
    }
}
