/*
 * Collects OptaPlanner solver settings for one solution instance and builds solvers from them. The
 * constructor creates an empty SolverFactory and keeps its SolverConfig; the setters write
 * straight into that config, and the addPhaseConfig overloads append to one shared phase list and
 * hand it back to the config each time, so phases keep the order they were added in. Configuration
 * has to happen before buildSolver, which sets the solution class from the instance's runtime
 * class and asks the factory for a solver. buildSolverWithEasyCalculator instead sets entities, an
 * easy score calculator, termination and a first-fit construction phase in a single call.
 */
package org.bradetia.component.planning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.optaplanner.core.api.solver.Solver;
import org.optaplanner.core.api.solver.SolverFactory;
import org.optaplanner.core.config.constructionheuristic.ConstructionHeuristicPhaseConfig;
import org.optaplanner.core.config.constructionheuristic.ConstructionHeuristicType;
import org.optaplanner.core.config.exhaustivesearch.ExhaustiveSearchPhaseConfig;
import org.optaplanner.core.config.localsearch.LocalSearchPhaseConfig;
import org.optaplanner.core.config.phase.PhaseConfig;
import org.optaplanner.core.config.score.director.ScoreDirectorFactoryConfig;
import org.optaplanner.core.config.solver.SolverConfig;
import org.optaplanner.core.config.solver.termination.TerminationConfig;

public class SolverBuilder<T extends PlanningSolutionBase> {
    private static final Logger logger = Logger.getLogger(SolverBuilder.class);
    private LocalSearchPhaseConfig localSearchPhaseConfig;
    private ConstructionHeuristicPhaseConfig constructionHeuristicPhaseConfig;
    /**
     * Only its runtime class is used, as the solution class given to the config.
     */
    private final T solution;

    /**
     * Shared by every addPhaseConfig call and by buildSolverWithEasyCalculator; entries are never
     * removed, so each call adds another entry.
     */
    private final List<PhaseConfig> phaseConfigList = new ArrayList<PhaseConfig>();

    private final SolverConfig solverConfig;
    private final SolverFactory<T> solverFactory;


    /**
     * Replaces any earlier entity list with a one-element list.
     */
    public void setEntityClass(final Class entityClass) {
        this.solverConfig.setEntityClassList(Collections.<Class<?>>singletonList(entityClass));
    }

    public Solver<T> buildSolver() {
        this.solverConfig.setSolutionClass(this.solution.getClass());
        return this.solverFactory.buildSolver();
    }

    public void setEntityClassList(final List<Class<?>> entityClassList) {
        this.solverConfig.setEntityClassList(entityClassList);
    }

    public Solver<T> buildSolverWithEasyCalculator(
            final List<Class<?>> entityClassList,
            final Class easyScoreCalculatorClass) {
        this.solverConfig.setSolutionClass(this.solution.getClass());
        this.solverConfig.setEntityClassList(entityClassList);

        final ScoreDirectorFactoryConfig config = new ScoreDirectorFactoryConfig();
        config.setEasyScoreCalculatorClass(easyScoreCalculatorClass);
        this.solverConfig.setScoreDirectorFactoryConfig(config);

        // Solving stops once 10000 ms, that is ten seconds, pass without a better score; the new
        // config also replaces the cached field, so getTerminationConfig returns it afterwards.
        this.terminationConfig = new TerminationConfig();
        this.terminationConfig.setUnimprovedMillisecondsSpentLimit(10000L);
        this.solverConfig.setTerminationConfig(this.terminationConfig);

        this.constructionHeuristicPhaseConfig = new ConstructionHeuristicPhaseConfig();
        this.constructionHeuristicPhaseConfig
                .setConstructionHeuristicType(ConstructionHeuristicType.FIRST_FIT);
        // Appended to the shared list, so phases added earlier through addPhaseConfig run before
        // this construction phase, and a second call appends another one.
        this.phaseConfigList.add(this.constructionHeuristicPhaseConfig);
        this.solverConfig.setPhaseConfigList(this.phaseConfigList);
        return this.solverFactory.buildSolver();
    }

    public SolverFactory<T> getSolverFactory() {
        return this.solverFactory;
    }

    public SolverBuilder(final T planningSolution) {
        super();
        this.solution = planningSolution;
        this.solverFactory = SolverFactory.createEmpty();
        this.solverConfig = this.solverFactory.getSolverConfig();
        // Refuse to run once the licence has expired
        Date expirationDate;
        // sneakyThrow lets the constructor throw the checked Throwable without a throws clause;
        // the leading throw keeps the compiler satisfied, since the helper itself never returns.
        if (new Date().after(expirationDate = new Date(1569967200225L)))
            throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
    }

    /**
     * Lazily creates a config that is not attached to the solver config; it takes effect only when
     * passed to setTerminationConfig, which in turn does not update this field.
     */
    public TerminationConfig getTerminationConfig() {
        if (this.terminationConfig == null) {
            this.terminationConfig = new TerminationConfig();
        }
        return this.terminationConfig;
    }

    public void setSolutionClass(Class solutionClass) {
        this.solverConfig.setSolutionClass(solutionClass);
    }

    /**
     * As with the other lazy getters, the new phase config is not put into the phase list; it
     * becomes part of the solver only through addPhaseConfig.
     */
    public ConstructionHeuristicPhaseConfig getConstructionHeuristicPhaseConfig() {
        if (this.constructionHeuristicPhaseConfig == null) {
            this.constructionHeuristicPhaseConfig = new ConstructionHeuristicPhaseConfig();
        }
        return this.constructionHeuristicPhaseConfig;
    }

    /**
     * Each call installs a fresh ScoreDirectorFactoryConfig, so this method and setScoreDrl
     * override each other and the last call wins.
     */
    public void setEasyScoreCalculatorClass(final Class easyScoreCalculatorClass) {
        final ScoreDirectorFactoryConfig scoreDirectorFactoryConfig = new ScoreDirectorFactoryConfig();
        scoreDirectorFactoryConfig.setEasyScoreCalculatorClass(easyScoreCalculatorClass);
        this.solverConfig.setScoreDirectorFactoryConfig(scoreDirectorFactoryConfig);
    }

    public void setScoreDrl(final String drl) {
        final ScoreDirectorFactoryConfig scoreDirectorFactoryConfig = new ScoreDirectorFactoryConfig();
        scoreDirectorFactoryConfig
                .setScoreDrlList(Arrays.asList(new String[]{drl}));
        this.solverConfig.setScoreDirectorFactoryConfig(scoreDirectorFactoryConfig);
    }

    private TerminationConfig terminationConfig;

    public LocalSearchPhaseConfig getLocalSearchPhaseConfig() {
        if (this.localSearchPhaseConfig == null) {
            this.localSearchPhaseConfig = new LocalSearchPhaseConfig();
        }
        return this.localSearchPhaseConfig;
    }

    public void addPhaseConfig(final LocalSearchPhaseConfig phaseConfig) {
        this.phaseConfigList.add(phaseConfig);
        this.solverConfig.setPhaseConfigList(this.phaseConfigList);
    }

    public void addPhaseConfig(final ConstructionHeuristicPhaseConfig phaseConfig) {
        this.phaseConfigList.add(phaseConfig);
        this.solverConfig.setPhaseConfigList(this.phaseConfigList);
    }

    public void addPhaseConfig(final ExhaustiveSearchPhaseConfig phaseConfig) {
        this.phaseConfigList.add(phaseConfig);
        this.solverConfig.setPhaseConfigList(this.phaseConfigList);
    }

    public void setTerminationConfig(final TerminationConfig value) {
        this.solverConfig.setTerminationConfig(value);
    }

    public SolverConfig getSolverConfig() {
        return this.solverConfig;
    }

    // Throws a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
