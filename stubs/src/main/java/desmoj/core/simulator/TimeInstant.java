package desmoj.core.simulator;

public class TimeInstant {
}
